/*
 * Shows the logged-in student's remedial exam schedule, fetched from the server with the session's
 * bearer token into a swipe-to-refresh list. Each row offers two actions. The sync action confirms
 * in a dialog, downloads the exam's questions and stores them in shuffled order in the local
 * database under type "R". The start action either opens the token screen for an exam not yet
 * taken or shows a score dialog. The list `itemMapel` is shared by reference with the adapter, and
 * every finished sync calls `onRefresh` so the rows recount the locally stored questions.
 */
package com.jalrinia.cbtapp.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jalrinia.cbtapp.R;
import com.jalrinia.cbtapp.adapter.AdapterSiswaRemed;
import com.jalrinia.cbtapp.app.AppController;
import com.jalrinia.cbtapp.data.DataPilihan;
import com.jalrinia.cbtapp.data.DataRemed;
import com.jalrinia.cbtapp.data.DataSoal;
import com.jalrinia.cbtapp.siswa.MenuSiswaActivity;
import com.jalrinia.cbtapp.siswa.TokenActivity;
import com.jalrinia.cbtapp.utils.DBAdapter;
import com.jalrinia.cbtapp.utils.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuruRemedialFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = MenuSiswaActivity.class.getSimpleName();
    /**
     * Tag under which both the schedule and question requests are added to the shared Volley
     * queue.
     */
    String tag_json_obj = "json_obj_req";
    /**
     * Same list instance handed to the adapter below, so it is cleared and refilled in place and
     * then only notified, never replaced.
     */
    List<DataRemed> itemMapel = new ArrayList<>();
    AdapterSiswaRemed adapterRemed;
    String klas = "";
    String ACCESS_TOKEN = "";
    SwipeRefreshLayout swipe, swipe_empty;
    RecyclerView recData;
    List<DataSoal> itemSoal = new ArrayList<>();
    List<DataPilihan> itemPilihan = new ArrayList<>();
    /**
     * `noid` comes from the session's `key_nis` and is passed with every local database call, so
     * stored questions and options belong to this student.
     */
    String foto, nama, noid;
    private ProgressDialog progressDialog;
    SessionManager sessionManager;
    TextView txtKosong;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_siswa_remedial, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //mengambil data session siswa
        sessionManager = new SessionManager(getActivity());
        // Session values are read once per view creation; a token change while this fragment is
        // shown is not picked up until the view is rebuilt.
        HashMap<String, String> user = sessionManager.getUserDetails();
        noid = user.get("key_nis");
        nama = user.get("key_nama");
        foto = "";
        klas = user.get("key_rombel");
        ACCESS_TOKEN = user.get("key_token");


        //show view
        recData = view.findViewById(R.id.recData);
        swipe = view.findViewById(R.id.swipe_refresh_layout);
        swipe_empty = view.findViewById(R.id.swipe_empty);
        txtKosong = view.findViewById(R.id.txtKosong);

        // Row callbacks receive an adapter position and read the matching entry of `itemMapel`, so
        // positions stay valid only while the list and adapter are in step.
        adapterRemed = new AdapterSiswaRemed(getActivity(), itemMapel, new AdapterSiswaRemed.DetailsAdapterListener() {
            @Override
            public void sinkronOnClick(View v, int position) {
                // The sync dialog appears only when the local question count differs from the
                // server's multiple-choice count `jml_pg`; when they are equal the tap does
                // nothing.
                if (itemMapel.get(position).getJumlah_soal_sqlite() != itemMapel.get(position).getJml_pg()) {
                    dialog_sinkron(itemMapel.get(position).getIdujian(), itemMapel.get(position).getMapel());
                }
            }

            @Override
            public void mulaiOnClick(View v, int position) {
                // `matches` takes a regular expression that must cover the whole string; this
                // literal has no special characters, so it works as an exact comparison.
                if (itemMapel.get(position).getStatus().matches("BELUM UJIAN")) {
                    Intent iToken = new Intent(getActivity(), TokenActivity.class);
                    iToken.putExtra("IDUJIAN", itemMapel.get(position).getIdujian());
                    iToken.putExtra("UJIAN", itemMapel.get(position).getUjian());
                    iToken.putExtra("MAPEL", itemMapel.get(position).getMapel());
                    iToken.putExtra("WAKTU", itemMapel.get(position).getWaktu());
                    iToken.putExtra("JUMLAH", itemMapel.get(position).getJumlah_soal_server());
                    // "R" marks the exam as remedial for the token screen, the same type string
                    // used when storing and deleting questions locally.
                    iToken.putExtra("JENIS", "R");
                    startActivity(iToken);
                } else {
                    // Percentage is computed as 100 divided by the multiple-choice count, times
                    // the score. For example, with `jml_pg` 40 and `skor_pg` 30 this gives 2.5
                    // times 30, which is 75.0 and shown as LULUS; 20 right out of 40 gives 50.0
                    // and REMEDIAL.
                    float hsl = (float) 100 / Integer.valueOf(itemMapel.get(position).getJml_pg()) * Integer.valueOf(itemMapel.get(position).getSkor_pg());
                    String keterangan = "";
                    if (hsl < 60) {
                        keterangan = "REMEDIAL";
                    } else {
                        keterangan = "LULUS";
                    }
                    // The score is formatted with two decimals using the device's default locale,
                    // so the decimal separator follows that locale.
                    dialog_hasil(itemMapel.get(position).getUjian(), itemMapel.get(position).getMapel(), String.format("%.2f", hsl), keterangan);
                }
            }
        });

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recData.setLayoutManager(layoutManager);
        recData.setItemAnimator(new DefaultItemAnimator());
        recData.setAdapter(adapterRemed);

        // Row taps and long presses are routed to a listener that currently does nothing; the
        // actual row actions come from the adapter callbacks above.
        recData.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), recData, new ClickListener() {
            @Override
            public void onClick(View view, final int position) {
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        swipe.setOnRefreshListener(this);

        // Posting queues the first load on the view's message queue, so it runs after
        // `onViewCreated` returns and the refresh spinner set in `loadJadwal` can be drawn.
        swipe.post(new Runnable() {
            @Override
            public void run() {
                itemMapel.clear();
                adapterRemed.notifyDataSetChanged();
                loadJadwal();
            }
        });

        // The empty-state layout gets the same listener, so pulling on it after an empty result
        // also reloads the schedule.
        swipe_empty.setOnRefreshListener(this);
    }



    /**
     * Starts the spinners on both layouts and then sends an asynchronous GET. The list is filled
     * only in the response callback, so a caller sees it empty right after this returns.
     */
    private void loadJadwal() {
        //menampilkan progres swipe refresh
        swipe.setRefreshing(true);
        swipe_empty.setRefreshing(true);
        itemMapel.clear();


        String req_jadwal = "https://cbt.school.example/user/remed_schedule";
        StringRequest strReq = new StringRequest(Request.Method.GET,
                req_jadwal, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The response can arrive after the fragment has left its activity; returning
                // early avoids creating the database helper and toasts with no context.
                if (getActivity() == null) return; // layar sudah ditinggalkan
                Log.d(TAG, "Response: " + response.toString());

                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONArray jsonArr = jObj.getJSONArray("jadwal");

                    // Each schedule row is parsed in its own try, so a row with a missing or
                    // mistyped field is skipped with a toast while the other rows are still added.
                    for (int i = 0; i < jsonArr.length(); i++) {
                        try {
                            DBAdapter db = new DBAdapter(getActivity());
                            JSONObject jsonObj = jsonArr.getJSONObject(i);
                            DataRemed data = new DataRemed();

                            data.setIdujian(jsonObj.getString("id"));
                            data.setUjian(jsonObj.getString("nama_ujian") + " " + jsonObj.getString("semester"));
                            data.setMapel(jsonObj.getString("nama_paket_soal"));
                            data.setTanggal(jsonObj.getString("tgl_ujian"));
                            data.setJam_mulai(jsonObj.getString("waktu_mulai"));
                            data.setJam_akhir(jsonObj.getString("waktu_akhir"));
                            data.setWaktu(jsonObj.getInt("alokasi_waktu"));
                            data.setJumlah_soal_server(jsonObj.getInt("jml_soal"));
                            // Stored-question count for this row is read from the local database
                            // using "R" plus the exam id and the student id, and `sinkronOnClick`
                            // compares it with `jml_pg`.
                            data.setJumlah_soal_sqlite(db.jumlahSoal("R" + jsonObj.getString("id"), noid));
                            data.setStatus(jsonObj.getString("status_ujian"));
                            data.setJml_pg(jsonObj.getInt("jml_pg"));
                            data.setIs_score_displayed(jsonObj.getInt("is_score_displayed"));
                            data.setAktif_sinkron(jsonObj.getInt("aktif_sinkron"));
                            // Only finished exams carry `skor_pg`. The remedial flag uses the same
                            // percentage as the result dialog, for example 11 out of 20 gives 5
                            // times 11, which is 55 and below 60, so the flag is true.
                            if (jsonObj.getString("status_ujian").matches("SELESAI")) {
                                data.setSkor_pg(jsonObj.getInt("skor_pg"));
                                float hsl = (float) 100 / Integer.valueOf(jsonObj.getInt("jml_pg")) * Integer.valueOf(jsonObj.getInt("skor_pg"));
                                if (hsl < 60) {
                                    data.setIs_remed(true);
                                } else {
                                    data.setIs_remed(false);
                                }
                            } else {
                                data.setIs_remed(false);
                            }
                            itemMapel.add(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), "Data Jadwal Tidak Ditemukan", Toast.LENGTH_LONG).show();
                        }
                    }

                    //notifikasi adanya perubahan data pada adapter
                    adapterRemed.notifyDataSetChanged();
                    //berhenti berputar/refreshing
                    swipe.setRefreshing(false);
                    swipe_empty.setRefreshing(false);

                } catch (JSONException e) {
                    e.printStackTrace();
                    swipe.setRefreshing(false);
                    swipe_empty.setRefreshing(false);
                }

                // Runs after both the success and parse-failure paths, swapping between the list
                // layout and the empty layout; `onRefresh` hides the empty text again before
                // reloading.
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
                // On a network or HTTP error only the spinners stop; the layouts keep their
                // previous visibility.
                if (getActivity() == null) return;
                Log.e(TAG, "Error: " + error.getMessage());
                Toast.makeText(getActivity(), "Data Jadwal Tidak Ditemukan", Toast.LENGTH_LONG).show();
                swipe.setRefreshing(false);
                swipe_empty.setRefreshing(false);
            }
        }) {

            @Override
            public Map getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + ACCESS_TOKEN);
                return headers;
            }

        };

        //menambah waktu loading
        int socketTimeout = 200000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);

        // menambahkan request ke request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_json_obj);
    }

    @Override
    public void onRefresh() {
        txtKosong.setVisibility(View.GONE);
        itemMapel.clear();
        adapterRemed.notifyDataSetChanged();
        loadJadwal();
    }

    //membuat class untuk recyclerTouchListener
    class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private ClickListener clicklistener;

        public RecyclerTouchListener(Context context, final RecyclerView recycleView, final ClickListener clicklistener) {

            this.clicklistener = clicklistener;
            // `onSingleTapUp` returning true makes the detector report a tap, which
            // `onInterceptTouchEvent` turns into `onClick`; long presses are reported from inside
            // the detector.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recycleView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clicklistener != null) {
                        // `getChildAdapterPosition` can return `RecyclerView.NO_POSITION` for a
                        // child that is being removed or animated, and that value is passed on
                        // unchanged.
                        clicklistener.onLongClick(child, recycleView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            // Every touch is fed to the detector, but false is always returned, so the event still
            // reaches the row's own views such as the adapter's buttons.
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && clicklistener != null && gestureDetector.onTouchEvent(e)) {
                clicklistener.onClick(child, rv.getChildAdapterPosition(child));
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    /**
     * Downloads one exam's questions and rewrites its local copy. Multiple-choice and type "3"
     * questions are shuffled and numbered from 1. Each multiple-choice question's options are
     * shuffled and numbered from 1. Other types are stored right away after all shuffled numbers.
     * The progress dialog blocks the screen until a response or error arrives.
     */
    private void loadSoal(final String idmapel, final String mapel) {
        DBAdapter db = new DBAdapter(getActivity());
        // Held in a one-element array so the anonymous response listener can increment it; it ends
        // equal to `itemSoal.size()` because both grow together.
        final int[] jumSoal = {0};

        //progress dialog
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Harap Tunggu Proses Sinkronisasi Data");
        progressDialog.show();
        // The dialog cannot be dismissed by the user, so each response and error path below
        // dismisses it itself.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        itemSoal.clear();
        String from_url = "https://cbt.school.example/user/sinkron_remed/" + idmapel;

        StringRequest strReq = new StringRequest(Request.Method.GET,
                from_url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (getActivity() == null) return; // layar sudah ditinggalkan
                Log.d(TAG, "Response: " + response.toString());

                try {
                    JSONObject jObj = new JSONObject(response);
                    // If the body has no `soal` array, the exception goes to the outer catch
                    // before the delete, so the previously stored questions stay.
                    JSONArray jsonArr = jObj.getJSONArray("soal");
                    // soal lama dihapus setelah soal baru diterima
                    db.deleteSoalMapel(idmapel, noid, "R");

                    for (int i = 0; i < jsonArr.length(); i++) {
                        try {
                            JSONObject jsonObj = jsonArr.getJSONObject(i);
                            String tipe = jsonObj.getString("jenis_soal");

                            // Types "1" and "3" are held back in `itemSoal` so their order can be
                            // shuffled before insertion; type "1" also stores its options now.
                            if (tipe.matches("1") || tipe.matches("3")) {
                                DataSoal dataSoal = new DataSoal();

                                dataSoal.setId(jsonObj.getString("id_soal"));
                                // This number follows the server order and is not used for
                                // storage; `addSoal` later numbers by shuffled position instead.
                                dataSoal.setNomor(String.valueOf(i + 1));
                                dataSoal.setMapel(idmapel);
                                dataSoal.setSoal(jsonObj.getString("soal"));
                                dataSoal.setGambar(jsonObj.getString("teks_gambar"));
                                // The `mapel` name passed into this method is stored in the
                                // `suara` field of both questions and options.
                                dataSoal.setSuara(mapel);
                                dataSoal.setTipe(tipe);
                                dataSoal.setJawaban_siswa("");
                                dataSoal.setStatus(0);
                                itemSoal.add(dataSoal);
                                jumSoal[0]++;

                                if (tipe.matches("1")) {
                                    JSONArray jsonArrOpsi = jsonArr.getJSONObject(i).getJSONArray("opsi");
                                    // Cleared per question because the options list is a field
                                    // reused by every multiple-choice question in the response.
                                    itemPilihan.clear();
                                    for (int s = 0; s < jsonArrOpsi.length(); s++) {
                                        try {
                                            JSONObject jsonObjOpsi = jsonArrOpsi.getJSONObject(s);

                                            DataPilihan dataPilihan = new DataPilihan();
                                            dataPilihan.setIdopsi(jsonObjOpsi.getString("id_opsi"));
                                            dataPilihan.setIdsoal(jsonObj.getString("id_soal"));
                                            dataPilihan.setIdmapel(idmapel);
                                            dataPilihan.setOpsi(jsonObjOpsi.getString("teks_opsi"));
                                            dataPilihan.setGambar(jsonObjOpsi.getString("teks_gambar"));
                                            dataPilihan.setSuara(mapel);

                                            itemPilihan.add(dataPilihan);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Toast.makeText(getActivity(), "Data Soal Tidak Ditemukan", Toast.LENGTH_LONG).show();
                                        }
                                    }

                                    // Option order is shuffled per question and stored with
                                    // positions 1 to n in the shuffled order, along with "0", the
                                    // student id and "R".
                                    Collections.shuffle(itemPilihan);

                                    for (int j = 0; j < itemPilihan.size(); j++) {

                                        DBAdapter dbC = new DBAdapter(getActivity());
                                        dbC.addOpsi(itemPilihan.get(j).getIdopsi(), j + 1, idmapel, itemPilihan.get(j).getIdsoal(), itemPilihan.get(j).getOpsi(), itemPilihan.get(j).getGambar(), itemPilihan.get(j).getSuara(), "0", noid, "R");

                                    }
                                }
                            } else {
                                // For any other type the question is stored immediately with
                                // "essay" appended to its id. Its number is the array length plus
                                // the index plus 1, so with 30 items the one at index 25 becomes
                                // 56, after every shuffled number.
                                DBAdapter dbA = new DBAdapter(getActivity());

                                dbA.addSoal(jsonObj.getString("id_soal") + "essay", jsonArr.length() + i + 1, idmapel, jsonObj.getString("soal"), jsonObj.getString("teks_gambar"), "", jsonObj.getString("jenis_soal"), "0", noid, "R", 1);

                                // A single placeholder option with text "essay" is stored under
                                // the same id and number as the question.
                                dbA.addOpsi(jsonObj.getString("id_soal") + "essay", jsonArr.length() + i + 1, idmapel, "essay", "", "", "", "0", noid, "R");

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), "Data Soal Tidak Ditemukan", Toast.LENGTH_LONG).show();
                        }
                    }
                    // Numbering by `t + 1` after the shuffle makes the stored order 1 to `jumSoal`
                    // follow the shuffled list rather than the server order.
                    Collections.shuffle(itemSoal);
                    for (int t = 0; t < jumSoal[0]; t++) {

                        DBAdapter dbA = new DBAdapter(getActivity());

                        dbA.addSoal(itemSoal.get(t).getId(), t + 1, idmapel, itemSoal.get(t).getSoal(), itemSoal.get(t).getGambar(), itemSoal.get(t).getSuara(), itemSoal.get(t).getTipe(), "0", noid, "R", 1);

                    }

                    progressDialog.dismiss();

                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(getActivity(), "Data Soal Tidak Ditemukan", Toast.LENGTH_LONG).show();
                }
                // Reached after success and after a parse failure, but not after a network error,
                // so the schedule is reloaded and the row's local count is recomputed.
                onRefresh();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                Log.e(TAG, "Error: " + error.getMessage());
                Toast.makeText(getActivity(), "Data Soal Tidak Ditemukan", Toast.LENGTH_LONG).show();
                // Network or HTTP failure leaves the previously stored questions untouched, since
                // the delete happens only in the success path.
                progressDialog.dismiss();
            }
        }) {

            @Override
            public Map getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + ACCESS_TOKEN);
                return headers;
            }

        };

        // menambahkan request ke request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_json_obj);
    }

    /**
     * Confirmation before a sync, because syncing deletes and rewrites this exam's stored
     * questions for the student.
     */
    private void dialog_sinkron(final String idmapel, final String mapel) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_sinkron);

        //membuat agar background nya transparan
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        Button btnY = (Button) dialog.findViewById(R.id.btnYa);
        Button btnT = (Button) dialog.findViewById(R.id.btnTd);

        btnT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        btnY.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sync request is started before the dialog closes; its own progress dialog
                // then takes over the screen.
                loadSoal(idmapel, mapel);
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Displays the values already computed by the caller; the score arrives as the formatted
     * percentage string and `keterangan` is LULUS or REMEDIAL.
     */
    private void dialog_hasil(String ujian, String mapel, String total, String keterangan) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_hasil);
        TextView txtUjian = dialog.findViewById(R.id.txtUjian);
        TextView txtMapel = dialog.findViewById(R.id.txtMapel);
        TextView txtNilai = dialog.findViewById(R.id.txtNilai);
        TextView txtStatus = dialog.findViewById(R.id.txtStatus);
        Button btnTutup = dialog.findViewById(R.id.btnTutup);

        txtUjian.setText(ujian);
        txtMapel.setText(mapel);
        txtNilai.setText(total);
        txtStatus.setText(keterangan);
        btnTutup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.show();
    }
}
