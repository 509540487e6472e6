/*
 * Shows a student's exam schedule and lets the student start an exam, view a score, or re-download
 * an exam's questions into the local database. onViewCreated reads the session, may ask for the
 * overlay permission, shortens the displayed name, wires the list adapter and then triggers
 * loadJadwal, which fetches the schedule with HMAC-signed, bearer-token GET requests. The schedule
 * response can instead send the user to login, update or maintenance screens. A sync tap goes
 * through dialog_sinkron to loadSoal, which replaces the stored questions and options, shuffles
 * and encrypts them, then calls onRefresh to reload the list. itemMapel is shared between the
 * adapter and both loaders, while itemSoal and itemPilihan are scratch lists refilled on each
 * sync.
 */
package com.jalrinia.cbtapp.fragment;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jalrinia.cbtapp.LoginActivity;
import com.jalrinia.cbtapp.MaintenanceActivity;
import com.jalrinia.cbtapp.R;
import com.jalrinia.cbtapp.UpdateActivity;
import com.jalrinia.cbtapp.adapter.AdapterSiswaJadwal;
import com.jalrinia.cbtapp.app.AppController;
import com.jalrinia.cbtapp.data.DataPilihan;
import com.jalrinia.cbtapp.data.DataSiswaJadwal;
import com.jalrinia.cbtapp.data.DataSoal;
import com.jalrinia.cbtapp.siswa.MenuSiswaActivity;
import com.jalrinia.cbtapp.siswa.TokenActivity;
import com.jalrinia.cbtapp.utils.AESUtils;
import com.jalrinia.cbtapp.utils.DBAdapter;
import com.jalrinia.cbtapp.utils.HmacUtil;
import com.jalrinia.cbtapp.utils.Server;
import com.jalrinia.cbtapp.utils.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the refresh listener of both swipe layouts, so a pull on either the list or the
 * empty view runs onRefresh.
 */
public class SiswaJadwalFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * The log tag is taken from MenuSiswaActivity's simple name, so this fragment's log lines
     * appear under that activity's tag.
     */
    private static final String TAG = MenuSiswaActivity.class.getSimpleName();
    /**
     * Both requests are queued under this tag through AppController.
     */
    String tag_json_obj = "json_obj_req";
    AdapterSiswaJadwal adapterMapel;
    /**
     * Backing list handed to the adapter by reference; loadJadwal fills it in place and each
     * refresh clears it, so notifyDataSetChanged must follow every change.
     */
    List<DataSiswaJadwal> itemMapel = new ArrayList<>();

    RecyclerView recData;
    /**
     * Only one of these is visible at a time: swipe holds the list and swipe_empty holds the
     * empty-state text, chosen after each schedule response.
     */
    SwipeRefreshLayout swipe, swipe_empty;
    TextView txtNama, txtNis;

    String klas = "";
    String ACCESS_TOKEN = "";
    String noid, nama, foto;

    SessionManager sessionManager;
    /**
     * Working list for one sync: multiple-choice and type "3" questions are gathered here,
     * shuffled, then written to the database in that order.
     */
    List<DataSoal> itemSoal = new ArrayList<>();
    /**
     * Options of the current multiple-choice question only; cleared before each question's options
     * are parsed.
     */
    List<DataPilihan> itemPilihan = new ArrayList<>();
    /**
     * Held in a field so both the success and error listeners of loadSoal can dismiss it.
     */
    private ProgressDialog progressDialog;

    /**
     * Filled from the latest schedule response and compared against Server.VERSION to decide
     * between the list, the update screen and the maintenance screen.
     */
    int latest_version = 0;
    int is_maintenance = 0;
    String maintenance = "";
    TextView txtKosong;

    // Properti untuk menyimpan status perangkat
    boolean isAndroidGoDevice = false;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Session values are read once per view creation; ACCESS_TOKEN is what every request sends
        // as the bearer token.
        sessionManager = new SessionManager(getActivity());
        HashMap<String, String> user = sessionManager.getUserDetails();
        noid = user.get("key_nis");
        nama = user.get("key_nama");
        foto = "";
        klas = user.get("key_rombel");
        ACCESS_TOKEN = user.get("key_token");

        // Deteksi Android Go
        ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager is treated the same as a normal device, so the overlay check
        // still runs.
        if (am != null) {
            // isLowRamDevice needs API 19, so older devices keep the default false and are never
            // treated as low-RAM.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                isAndroidGoDevice = am.isLowRamDevice();
            }
        } else {
            isAndroidGoDevice = false;
        }

        // The flag must be settled before checkOverlayPermission runs just below, because that
        // method returns early when it is true.
        if (isAndroidGoDevice) {
            Log.d(TAG, "Android Go terdeteksi → pengecekan overlay akan dilewati.");
        } else {
            Log.d(TAG, "Bukan Android Go → akan melakukan pengecekan overlay.");
        }


        // panggil fungsi pengecekan izin overlay DI SINI
        checkOverlayPermission();

        recData = view.findViewById(R.id.recData);
        swipe = view.findViewById(R.id.swipe_refresh_layout);
        swipe_empty = view.findViewById(R.id.swipe_empty);
        txtKosong = view.findViewById(R.id.txtKosong);
        txtNama = view.findViewById(R.id.txtNama);
        txtNis = view.findViewById(R.id.txtNis);

        // truncate nama lengkap
        int maxLength = 20;
        // Names of 20 or more characters are rebuilt word by word: a word is kept in full while
        // the running letter count, spaces excluded, stays under 20, otherwise only its first
        // letter is added. For word lengths 8, 6, 7, 5 the counts go 8, 14, then 21 gives an
        // initial, and the last word still fits at 19, so the result is word, word, initial, word.
        if (nama.length() >= maxLength) {
            String[] arrayNama = nama.split("\\s+");
            nama = "";
            int hasil_split_nama = 0;
            for (int i = 0; i < arrayNama.length; i++) {
                int panjang = hasil_split_nama + arrayNama[i].length();
                if (panjang < maxLength) {
                    // If the first word alone reaches 20 letters it takes the else branch, so the
                    // result is a space followed by that word's first letter.
                    if (i == 0) {
                        nama = arrayNama[0];
                    } else {
                        nama += " " + arrayNama[i];
                    }
                    hasil_split_nama = panjang;
                } else {
                    // An initial does not add to hasil_split_nama, which lets later short words
                    // still be shown in full.
                    nama += " " + arrayNama[i].substring(0, 1);
                }
            }
        }
        txtNis.setText(noid);
        txtNama.setText(nama);

        // The adapter reports two kinds of taps, start/result and sync, with the row position used
        // to index itemMapel.
        adapterMapel = new com.jalrinia.cbtapp.adapter.AdapterSiswaJadwal(getActivity(), itemMapel, new com.jalrinia.cbtapp.adapter.AdapterSiswaJadwal.DetailsAdapterListener() {
            @Override
            public void mulaiOnClick(View v, int position) {
                // String.matches treats the argument as a regex over the whole string, so only an
                // exact "BELUM UJIAN" status opens the token screen for the exam.
                if (itemMapel.get(position).getStatus().matches("BELUM UJIAN")) {
                    Intent intent = new Intent(getActivity(), TokenActivity.class);
                    intent.putExtra("IDUJIAN", itemMapel.get(position).getIdujian());
                    intent.putExtra("UJIAN", itemMapel.get(position).getUjian());
                    intent.putExtra("MAPEL", itemMapel.get(position).getMapel());
                    intent.putExtra("WAKTU", itemMapel.get(position).getWaktu());
                    intent.putExtra("JUMLAH", itemMapel.get(position).getJumlah_soal_server());
                    intent.putExtra("JENIS", "U");
                    intent.putExtra("DISPLAY", itemMapel.get(position).getIs_score_displayed());
                    startActivity(intent);
                } else {
                    // Finished exams show their scores only when the server flags them as
                    // displayable; otherwise the tap does nothing.
                    if (itemMapel.get(position).getIs_score_displayed() == 1) {
                        int jml_pg = Integer.valueOf(itemMapel.get(position).getJml_pg());
                        int nilai = Integer.valueOf(itemMapel.get(position).getNilai_ujian());
                        int nilai_remed = Integer.valueOf(itemMapel.get(position).getNilai_remed1());
                        int nilai_remed2 = Integer.valueOf(itemMapel.get(position).getNilai_remed2());

                        String status = itemMapel.get(position).getStatus();

                        // Any status other than exactly "SELESAI" is shown as "REMEDIAL" in the
                        // result dialog.
                        if (!status.matches("SELESAI")) {
                            status = "REMEDIAL";
                        }

                        dialog_hasil(itemMapel.get(position).getUjian(), itemMapel.get(position).getMapel(), String.valueOf(nilai), String.valueOf(nilai_remed), String.valueOf(nilai_remed2), status);
                    }
                }
            }

            @Override
            public void sinkronOnClick(View v, int position) {
                // Questions are stored locally under the key "U" plus the exam id and the student
                // number, so this counts what this student already has on the device.
                int jumlahSoal = new DBAdapter(getActivity()).jumlahSoal("U" + itemMapel.get(position).getIdujian(), noid);
                int jumlahSoalServer = itemMapel.get(position).getJumlah_soal_server();
                // The sync dialog appears only when the local and server counts differ and the
                // server allows syncing for that exam; e.g. 38 local against 40 on the server with
                // aktif_sinkron 1 offers a re-download.
                if (jumlahSoal != jumlahSoalServer && itemMapel.get(position).getAktif_sinkron() == 1) {
                    dialog_sinkron(itemMapel.get(position).getIdujian(), itemMapel.get(position).getMapel());
                }
            }
        });

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recData.setLayoutManager(layoutManager);
        recData.setItemAnimator(new DefaultItemAnimator());
        recData.setAdapter(adapterMapel);
        // Both callbacks are empty, so this listener only observes gestures; row actions come from
        // the adapter's own listener.
        recData.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), recData, new ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                //nothing
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        swipe.setOnRefreshListener(this);
        // Posting defers the first load until the layout has been attached, so the refresh
        // indicator set inside loadJadwal can show.
        swipe.post(new Runnable() {
            @Override
            public void run() {
                itemMapel.clear();
                adapterMapel.notifyDataSetChanged();
                loadJadwal();
            }
        });

        // The empty-state layout also refreshes through onRefresh, so the user can retry from the
        // empty screen.
        swipe_empty.setOnRefreshListener(this);
    }

    //tampilkan jadwal ke user
    private void loadJadwal() {
        // Clearing here as well as in the callers keeps a direct call from appending to old rows.
        itemMapel.clear();
        swipe.setRefreshing(true);
        swipe_empty.setRefreshing(true);
        // menampilkan data jadwal
        String url = "https://cbt-be1.school.example/api/v1/ujian/jadwal-ujian";

        StringRequest strReq = new StringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The response can arrive after the fragment has left its activity;
                        // returning here avoids using a null activity and the views.
                        if (getActivity() == null) return; // layar sudah ditinggalkan
                        Log.d(TAG, "Response: " + response.toString());
                        try {

                            JSONObject jObj = new JSONObject(response);

                            // The schedule fields are read only when this key is absent; when it
                            // is present and equals "false", the session is cleared and the
                            // activity is replaced by the login screen.
                            if (jObj.has("isLoggin")) {
                                String isLoggin = jObj.getString("isLoggin");
                                if (isLoggin.matches("false")) {
                                    Toast.makeText(getActivity(), "Waktu sesi sudah berakhir, silahkan login kembali", Toast.LENGTH_SHORT).show();
                                    sessionManager.logout();

                                    startActivity((new Intent(getActivity(), LoginActivity.class)));
                                    getActivity().finish();
                                }
                            } else {
                                // mengecek versi aplikasi
                                latest_version = jObj.getInt("latest_version_cbtzie");
                                is_maintenance = jObj.getInt("is_maintenance");
                                maintenance = jObj.getString("maintenance_message");

                                // The check is exact equality, so a server value either above or
                                // below Server.VERSION sends the user to the update screen.
                                if (Server.VERSION == latest_version) {
                                    // A maintenance flag of 1 replaces this screen with the
                                    // maintenance activity, passing the server's message.
                                    if (is_maintenance == 1) {
                                        Intent intent = new Intent(getActivity(), MaintenanceActivity.class);
                                        intent.putExtra("PESAN", maintenance);
                                        startActivity(intent);
                                        getActivity().finish();
                                    } else {
                                        // mengecek data jadwal siswa
                                        JSONArray json = jObj.getJSONArray("jadwal");
                                        // Rows are added to itemMapel in server order, and that is
                                        // the order the list shows.
                                        for (int i = 0; i < json.length(); i++) {
                                            // A row missing any field throws inside this inner
                                            // try, so that row is skipped while the rest are still
                                            // added.
                                            try {

                                                DBAdapter db = new DBAdapter(getActivity());
                                                JSONObject obj = json.getJSONObject(i);
                                                DataSiswaJadwal dataSiswaJadwal = new DataSiswaJadwal();
                                                dataSiswaJadwal.setIdujian(obj.getString("id"));
                                                dataSiswaJadwal.setUjian(obj.getString("nama_ujian") + " " + obj.getString("semester"));
                                                dataSiswaJadwal.setMapel(obj.getString("nama_paket_soal"));
                                                dataSiswaJadwal.setTanggal(obj.getString("tgl_ujian"));
                                                dataSiswaJadwal.setJam_mulai(obj.getString("waktu_mulai"));
                                                dataSiswaJadwal.setJam_akhir(obj.getString("waktu_akhir"));
                                                dataSiswaJadwal.setWaktu(obj.getInt("alokasi_waktu"));
                                                dataSiswaJadwal.setJumlah_soal_server(obj.getInt("jml_soal"));
                                                // The local count is looked up with the same "U"
                                                // plus id key that sinkronOnClick and loadSoal use.
                                                dataSiswaJadwal.setJumlah_soal_sqlite(db.jumlahSoal("U" + obj.getString("id"), noid));

                                                dataSiswaJadwal.setStatus(obj.getString("status_ujian"));
                                                dataSiswaJadwal.setJml_pg(obj.getInt("jml_pg"));
                                                dataSiswaJadwal.setJml_essay(obj.getInt("jml_essay"));
                                                dataSiswaJadwal.setIs_score_displayed(obj.getInt("is_score_displayed"));
                                                dataSiswaJadwal.setNilai_ujian(obj.getInt("nilai_ujian"));
                                                dataSiswaJadwal.setNilai_remed1(obj.getInt("nilai_remed1"));
                                                dataSiswaJadwal.setNilai_remed2(obj.getInt("nilai_remed2"));
                                                dataSiswaJadwal.setAktif_sinkron(obj.getInt("aktif_sinkron"));

                                                String mapel = obj.getString("nama_paket_soal");
                                                int jsrv = obj.getInt("jml_soal");
                                                int jslt = db.jumlahSoal("U" + obj.getString("id"), noid);

                                                // Every status other than exactly "SELESAI" marks
                                                // the row as remedial.
                                                if (obj.getString("status_ujian").matches("SELESAI")) {
                                                    dataSiswaJadwal.setIs_remed(false);
                                                } else {
                                                    dataSiswaJadwal.setIs_remed(true);
                                                }

                                                itemMapel.add(dataSiswaJadwal);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                swipe.setRefreshing(false);
                                                swipe_empty.setRefreshing(false);
                                            }
                                        }

                                        // Called once after the loop rather than per row, so the
                                        // list redraws a single time for the whole response.
                                        adapterMapel.notifyDataSetChanged();
                                        swipe.setRefreshing(false);
                                        swipe_empty.setRefreshing(false);
                                    }
                                } else {
                                    startActivity((new Intent(getActivity(), UpdateActivity.class)));
                                    getActivity().finish();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Reached when the body is not JSON or a required top-level key is
                            // missing; rows parsed before the failure stay in itemMapel.
                            Toast.makeText(getActivity(), "Gagal Mengambil Jadwal Ujian, Coba Ulangi.", Toast.LENGTH_LONG).show();
                            swipe.setRefreshing(false);
                            swipe_empty.setRefreshing(false);
                        }

                        // This runs after every parsed response, including the redirect branches,
                        // and switches between the list and the empty-state layout.
                        if (itemMapel.isEmpty()) {
                            swipe.setVisibility(View.GONE);
                            swipe_empty.setVisibility(View.VISIBLE);
                            txtKosong.setVisibility(View.VISIBLE);
                        } else {
                            swipe.setVisibility(View.VISIBLE);
                            swipe_empty.setVisibility(View.GONE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                Log.e(TAG, "Error: " + error.getMessage());
                // In Volley NoConnectionError is a subclass of NetworkError, so it must be tested
                // first to get its own message.
                if (error instanceof NoConnectionError) {
                    Toast.makeText(getActivity(), "No Connection Error", Toast.LENGTH_LONG).show();
                } else if (error instanceof ServerError) {
                    Toast.makeText(getActivity(), "Server Error", Toast.LENGTH_LONG).show();
                } else if (error instanceof AuthFailureError) {
                    Toast.makeText(getActivity(), "Auth Error", Toast.LENGTH_LONG).show();
                } else if (error instanceof ParseError) {
                    Toast.makeText(getActivity(), "Parse Error", Toast.LENGTH_LONG).show();
                } else if (error instanceof NetworkError) {
                    Toast.makeText(getActivity(), "Network Error, Cek Koneksi Internet", Toast.LENGTH_LONG).show();
                } else if (error instanceof TimeoutError) {
                    Toast.makeText(getActivity(), "Timeout Error", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), "Gagal Mengambil Jadwal Ujian, Coba Ulangi.", Toast.LENGTH_LONG).show();
                }

                swipe.setRefreshing(false);
                swipe_empty.setRefreshing(false);
            }
        }) {

            @Override
            public Map getHeaders() throws AuthFailureError {
                // HmacUtil builds the signature headers from the URL, and the bearer token is
                // added to the same map on each request.
                Map<String, String> headers = HmacUtil.generateSignatureAndHeaders(url);
                headers.put("Authorization", "Bearer " + ACCESS_TOKEN);

                return headers;
            }
        };

        // 200 seconds per attempt; Volley's default retry count and backoff multiplier apply, so a
        // retry gets a longer timeout than the first try.
        int socketTimeout = 200 * 1000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);
        AppController.getInstance().addToRequestQueue(strReq, tag_json_obj);
    }

    @Override
    public void onRefresh() {
        // Emptying the list before the fetch hides old rows while the new schedule loads.
        itemMapel.clear();
        adapterMapel.notifyDataSetChanged();
        loadJadwal();
    }

    // load ulang soal dari database server
    private void loadSoal(final String idmapel, final String mapel) {
        // Captured by the response listener, which uses it to delete this exam's old questions and
        // options.
        DBAdapter db = new DBAdapter(getActivity());

        // A one-element array so the anonymous listener can increment it; it ends equal to the
        // number of entries in itemSoal.
        final int[] jumlahSoal = {0};

        // Shown before the request and made non-cancelable so the user cannot leave while rows are
        // being rewritten.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Harap Tunggu Proses Sinkronisasi Data");
        progressDialog.show();
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        // Emptied before the request so questions from an earlier sync are not written again.
        itemSoal.clear();
        String url = "https://cbt-be1.school.example/api/v1/ujian/sinkron-soal2?id=" + idmapel;

        StringRequest strReq = new StringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (getActivity() == null) return; // layar sudah ditinggalkan
                        Log.d(TAG, "Response: " + response.toString());
                        try {
                            JSONObject jObj = new JSONObject(response);

                            String status = jObj.getString("status");

                            // A "false" status shows the server's message and leaves the stored
                            // questions untouched.
                            if (status.matches("false")) {
                                dialog_info("INFORMASI", jObj.getString("message"));
                                progressDialog.dismiss();
                            } else {
                                // Deletion happens only after the "soal" array parsed, so a
                                // malformed body leaves the old questions and options in place.
                                JSONArray json = jObj.getJSONArray("soal");
                                // Used to number other question types after every slot the
                                // shuffled questions can take.
                                int jumlahsoalserver = json.length();
                                // soal lama dihapus setelah soal baru diterima
                                db.deleteSemuaSoal("U", idmapel);
                                db.deleteSemuaOpsi("U", idmapel);

                                for (int i = 0; i < json.length(); i++) {
                                    try {
                                        JSONObject obj = json.getJSONObject(i);
                                        String jenisSoal = obj.getString("jenis_soal");

                                        // Questions without jml_opsi_pilih default to one
                                        // selectable option.
                                        int eachJmlOpsi = 1;
                                        if (obj.has("jml_opsi_pilih")) {
                                            eachJmlOpsi = obj.getInt("jml_opsi_pilih");
                                        }
                                        // Types "1" and "3" are collected for shuffling; only type
                                        // "1" also has its options read and stored below.
                                        if (jenisSoal.matches("1") || jenisSoal.matches("3")) {
                                            DataSoal dataSoal = new DataSoal();
                                            dataSoal.setId(obj.getString("id_soal"));
                                            // This number is provisional; the final number comes
                                            // from the position after shuffling.
                                            dataSoal.setNomor(String.valueOf(i + 1));
                                            dataSoal.setMapel(idmapel);
                                            dataSoal.setSoal(obj.getString("soal"));
                                            dataSoal.setGambar(obj.getString("teks_gambar"));
                                            dataSoal.setSuara(mapel); //nama mapel disimpan di kolom suara
                                            dataSoal.setTipe(jenisSoal);
                                            dataSoal.setJawaban_siswa("");
                                            dataSoal.setStatus(0);
                                            dataSoal.setJml_opsi_pilih(eachJmlOpsi);
                                            itemSoal.add(dataSoal);
                                            jumlahSoal[0]++;

                                            // Options are stored right away per question, while
                                            // the question rows themselves are written after the
                                            // shuffle.
                                            if (jenisSoal.matches("1")) {
                                                JSONArray jsonPilihan = json.getJSONObject(i).getJSONArray("opsi");
                                                // itemPilihan is a shared field, so it is emptied
                                                // before each question's options are parsed.
                                                itemPilihan.clear();
                                                for (int j = 0; j < jsonPilihan.length(); j++) {
                                                    try {
                                                        JSONObject objPilihan = jsonPilihan.getJSONObject(j);
                                                        DataPilihan mpilihan = new DataPilihan();
                                                        mpilihan.setIdopsi(objPilihan.getString("id_opsi"));
                                                        mpilihan.setIdsoal(obj.getString("id_soal"));
                                                        mpilihan.setIdmapel(idmapel);
                                                        mpilihan.setOpsi(objPilihan.getString("teks_opsi"));
                                                        mpilihan.setGambar(objPilihan.getString("teks_gambar"));
                                                        mpilihan.setSuara(mapel); //nama mapel disimpan di kolom suara
                                                        itemPilihan.add(mpilihan);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        Toast.makeText(getActivity(), "Data Soal Tidak Ditemukan", Toast.LENGTH_LONG).show();
                                                    }
                                                }

                                                // Shuffling before storing gives each device its own
                                                // option order; position k+1 records that order.
                                                Collections.shuffle(itemPilihan);
                                                for (int k = 0; k < itemPilihan.size(); k++) {
                                                    String opsiEnc = "";
                                                    try {
                                                        // If encryption throws, the option is stored with an
                                                        // empty text.
                                                        opsiEnc = AESUtils.encrypt(itemPilihan.get(k).getOpsi());
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                    // simpan semua opsi soal ke sqlite
                                                    DBAdapter opsi = new DBAdapter(getActivity());
                                                    // Option text is stored encrypted, and the "0" and
                                                    // "U" arguments match the values used for the
                                                    // question rows.
                                                    opsi.addOpsi(itemPilihan.get(k).getIdopsi(),
                                                            k + 1, idmapel, itemPilihan.get(k).getIdsoal(),
                                                            opsiEnc, itemPilihan.get(k).getGambar(), itemPilihan.get(k).getSuara(), "0", noid, "U");
                                                }

                                            }
                                        } else {
                                            // Any other type is written immediately and
                                            // unshuffled, with an "essay" suffix on its id and a
                                            // placeholder option row using the same id and number.
                                            DBAdapter essay = new DBAdapter(getActivity());
                                            // Offsetting by the server count keeps these numbers
                                            // past all shuffled ones: with 10 items, one at index
                                            // 8 becomes number 19 while the shuffled questions use
                                            // at most 1 to 10.
                                            essay.addSoal(obj.getString("id_soal") + "essay",
                                                    jumlahsoalserver + i + 1,
                                                    idmapel,
                                                    obj.getString("soal"),
                                                    obj.getString("teks_gambar"),
                                                    "",
                                                    obj.getString("jenis_soal"),
                                                    "0",
                                                    noid, "U", 1);
                                            essay.addOpsi(obj.getString("id_soal") + "essay",
                                                    jumlahsoalserver + i + 1,
                                                    idmapel,
                                                    "essay",
                                                    "", "", "", "0", noid, "U");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(getActivity(), "Data Soal Tidak Ditemukan", Toast.LENGTH_LONG).show();
                                    }
                                }

                                // The shuffled order becomes the question order this student sees,
                                // numbered from 1.
                                Collections.shuffle(itemSoal);
                                int jumlahsoalsiswa = jumlahSoal[0];

                                // The loop bound is the counter from the parse loop, which equals
                                // itemSoal.size().
                                for (int i = 0; i < jumlahsoalsiswa; i++) {

                                    String soalEnc = "";
                                    try {
                                        soalEnc= AESUtils.encrypt(itemSoal.get(i).getSoal());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Question text is stored encrypted; the subject name travels
                                    // in the suara column, as set during parsing.
                                    DBAdapter db = new DBAdapter(getActivity());
                                    db.addSoal(itemSoal.get(i).getId(),
                                            i + 1,
                                            idmapel,
                                            soalEnc,
                                            itemSoal.get(i).getGambar(),
                                            itemSoal.get(i).getSuara(),
                                            itemSoal.get(i).getTipe(),
                                            "0",
                                            noid,
                                            "U",
                                            itemSoal.get(i).getJml_opsi_pilih());
                                }
                                progressDialog.dismiss();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                        }
                        // Runs after both the success and the parse-failure paths, so the schedule
                        // and its local counts are reloaded; network errors do not reach this
                        // call.
                        onRefresh();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                Log.e(TAG, "Error: " + error.getMessage());
                // This chain has no final else, so errors of other types dismiss the progress
                // dialog without a message.
                if (error instanceof NoConnectionError) {
                    Toast.makeText(getActivity(), "No Connection Error", Toast.LENGTH_LONG).show();
                } else if (error instanceof ServerError) {
                    Toast.makeText(getActivity(), "Server Error", Toast.LENGTH_LONG).show();
                } else if (error instanceof AuthFailureError) {
                    Toast.makeText(getActivity(), "Auth Error", Toast.LENGTH_LONG).show();
                } else if (error instanceof ParseError) {
                    Toast.makeText(getActivity(), "Parse Error", Toast.LENGTH_LONG).show();
                } else if (error instanceof NetworkError) {
                    Toast.makeText(getActivity(), "Network Error", Toast.LENGTH_LONG).show();
                } else if (error instanceof TimeoutError) {
                    Toast.makeText(getActivity(), "Timeout Error", Toast.LENGTH_LONG).show();
                }

                // Dismissing here releases the non-cancelable progress dialog after any network
                // error.
                progressDialog.dismiss();
            }
        }) {

            @Override
            public Map getHeaders() throws AuthFailureError {
                Map<String, String> headers = HmacUtil.generateSignatureAndHeaders(url);
                headers.put("Authorization", "Bearer " + ACCESS_TOKEN);

                return headers;
            }
        };

        int socketTimeout = 200 * 1000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);
        AppController.getInstance().addToRequestQueue(strReq, tag_json_obj);
    }

    /***
     * dialog informasi dengan judul dan pesan
     **/
    private void dialog_info(final String informasi, final String pesan) {
        // Untitled custom dialog from dialog_info; its single button only closes it. loadSoal uses
        // it to show the server's message.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_info);

        Button ok = dialog.findViewById(R.id.btnOk);
        TextView txtJudul = dialog.findViewById(R.id.txtJudul);
        TextView txtPesan = dialog.findViewById(R.id.txtPesan);
        txtJudul.setText(informasi);
        txtPesan.setText(pesan);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /***
     * dialog konfirmasi sinkronisasi soal
     **/
    private void dialog_sinkron(final String idmapel, final String mapel) {
        // Asks for confirmation before a sync, because loadSoal deletes and rewrites this exam's
        // stored questions.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_sinkron);

        Button ya = dialog.findViewById(R.id.btnYa);
        Button tidak = dialog.findViewById(R.id.btnTd);

        tidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        // The sync request is started before the dialog closes; progress is then shown by
        // loadSoal's own dialog.
        ya.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadSoal(idmapel, mapel);
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /***
     * dialog hasil nilai ujian dan remedial
     **/
    private void dialog_hasil(final String ujian, final String mapel, String nilai_ujian, String nilai_remed1, String nilai_remed2, String status) {
        // Every value arrives as a string already converted by mulaiOnClick; status is either
        // "SELESAI" or "REMEDIAL".
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_hasil_ujian_remed);

        TextView txtUjian = dialog.findViewById(R.id.txtUjian);
        TextView txtMapel = dialog.findViewById(R.id.txtMapel);
        TextView txtNilai = dialog.findViewById(R.id.txtNilai);
        TextView txtRemed1 = dialog.findViewById(R.id.txtRemedial1);
        TextView txtRemed2 = dialog.findViewById(R.id.txtRemedial2);
        TextView txtStatus = dialog.findViewById(R.id.txtStatus);
        Button btnBack = dialog.findViewById(R.id.btnTutup);

        txtUjian.setText(ujian);
        txtMapel.setText(mapel);
        txtNilai.setText(nilai_ujian);
        txtRemed1.setText(nilai_remed1);
        txtRemed2.setText(nilai_remed2);
        txtStatus.setText(status);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated without a parent; all later setup is done in onViewCreated on the
        // returned view.
        return inflater.inflate(R.layout.fragment_siswa_jadwal, null);
    }

    /**
     * Row click contract used by RecyclerTouchListener; the position comes from
     * getChildAdapterPosition.
     */
    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    /**
     * Turns raw touches on the RecyclerView into tap and long-press callbacks for the row under
     * the finger.
     */
    class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private ClickListener clicklistener;

        public RecyclerTouchListener(Context context, final RecyclerView recycleView, final ClickListener clicklistener) {

            this.clicklistener = clicklistener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes the detector report the tap-up as handled, which is how
                    // onInterceptTouchEvent recognises a tap.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // The row under the press point is looked up at press time; presses between
                    // rows find no child and are ignored.
                    View child = recycleView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clicklistener != null) {
                        clicklistener.onLongClick(child, recycleView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // onClick fires only when the event lands on a row and the detector reports a
            // completed single tap.
            if (child != null && clicklistener != null && gestureDetector.onTouchEvent(e)) {
                clicklistener.onClick(child, rv.getChildAdapterPosition(child));
            }
            // Never intercepting leaves every event to the rows, so buttons inside them still get
            // their own clicks.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }

    }

    /**
     * Returns true only when the given service class of this app appears in the enabled
     * accessibility services list; a missing AccessibilityManager yields false.
     */
    public boolean isAccessibilityServiceEnabled(Context context, Class<? extends AccessibilityService> service) {
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (am == null) return false;

        List<AccessibilityServiceInfo> enabledServices =
                am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);

        // The flattened form is "package/class", the same format AccessibilityServiceInfo.getId
        // returns, so the two can be compared as strings.
        ComponentName expectedComponentName = new ComponentName(context, service);
        String expectedFlatName = expectedComponentName.flattenToString();

        // FEEDBACK_ALL_MASK asks for services of every feedback type, so the match does not depend
        // on how the service is categorised.
        for (AccessibilityServiceInfo enabledService : enabledServices) {
            if (expectedFlatName.equals(enabledService.getId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Opens the system accessibility settings page, leaving the user to enable a service there.
     */
    private void redirectToAccessibilitySettings() {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        // NEW_TASK lets the settings screen start as its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Runs from onViewCreated, after the low-RAM flag is set.
     */
    private void checkOverlayPermission() {
        // Cek apakah perangkat adalah Android Go. Jika iya, hentikan.
        if (isAndroidGoDevice) {
            Log.d(TAG, "Skip checkOverlayPermission() karena Android Go");
            return;
        }

        // Jika bukan Android Go, baru jalankan logika pengecekan overlay di bawah ini.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getActivity())) {
            // canDrawOverlays exists from API 23; on older versions no check is made and no dialog
            // is shown.
            showPermissionDialog();
        }
    }

    /**
     * Non-cancelable prompt with two exits: open the overlay settings page or close the activity.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Izin Dibutuhkan");
        builder.setMessage("Aplikasi ini memerlukan izin 'Tampilkan di Atas Aplikasi Lain' agar dapat berfungsi. Aktifkan izin ini di pengaturan. Jika tidak, aplikasi akan ditutup.");

        builder.setPositiveButton("Buka Pengaturan", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Arahkan ke halaman pengaturan untuk izin "Tampilkan di atas aplikasi lain"
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getActivity().getPackageName()));
                // The "package:" URI opens the overlay setting for this app directly instead of
                // the full list.
                startActivity(intent);
                dialog.cancel();
            }
        });

        builder.setNegativeButton("Keluar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(getActivity(), "Aplikasi ditutup karena izin tidak diaktifkan.", Toast.LENGTH_SHORT).show();
                // Finishing the host activity also removes this fragment.
                getActivity().finish(); // Menutup activity
            }
        });

        // Back and outside taps do not dismiss it, so one of the two buttons must be chosen.
        builder.setCancelable(false); // Wajib klik salah satu tombol
        builder.create().show();
    }
}
