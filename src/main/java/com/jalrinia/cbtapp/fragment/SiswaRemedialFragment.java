/*
 * Shows the signed-in student's exam schedule from the server in a pull-to-refresh list and copies
 * a chosen exam's questions into the local database. onViewCreated reads the session, wires the
 * adapter callbacks and posts the first loadJadwal. loadJadwal fills the itemMapel list that the
 * adapter also holds, or sends the user to the login, maintenance or update screen instead. The
 * sync button path runs through dialog_sinkron into loadSoal, which writes shuffled questions and
 * options tagged "R" and then calls onRefresh to reload the list. The start button opens
 * TokenActivity with the entry's details.
 */
package com.jalrinia.cbtapp.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jalrinia.cbtapp.LoginActivity;
import com.jalrinia.cbtapp.MaintenanceActivity;
import com.jalrinia.cbtapp.R;
import com.jalrinia.cbtapp.UpdateActivity;
import com.jalrinia.cbtapp.adapter.AdapterSiswaRemed;
import com.jalrinia.cbtapp.app.AppController;
import com.jalrinia.cbtapp.data.DataPilihan;
import com.jalrinia.cbtapp.data.DataRemed;
import com.jalrinia.cbtapp.data.DataSoal;
import com.jalrinia.cbtapp.siswa.MenuSiswaActivity;
import com.jalrinia.cbtapp.siswa.TokenActivity;
import com.jalrinia.cbtapp.utils.DBAdapter;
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
 * Implements the refresh listener itself, so both swipe layouts share one onRefresh, and loadSoal
 * reuses it to reload after a sync.
 */
public class SiswaRemedialFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = MenuSiswaActivity.class.getSimpleName();
    RecyclerView recData;
    AdapterSiswaRemed adapterRemed;
    String tag_json_obj = "json_obj_req";
    SwipeRefreshLayout swipe;
    SwipeRefreshLayout swipe_empty;
    /**
     * The same list instance is handed to the adapter, so callers clear or fill it in place and
     * then notify the adapter rather than replacing it.
     */
    List<DataRemed> itemMapel = new ArrayList<>();
    SessionManager sessionManager;
    /**
     * Copied from the session in onViewCreated; getHeaders reads ACCESS_TOKEN only when Volley
     * builds each request.
     */
    String klas="";
    String ACCESS_TOKEN="";
    String noid;
    String nama;
    String foto;
    private ProgressDialog progressDialog;
    /**
     * Only question types "1" and "3" collect here during one loadSoal response before being
     * shuffled and written; loadSoal clears it at the start of each sync.
     */
    List<DataSoal> itemSoal = new ArrayList<>();
    /**
     * Reused for each type "1" question: it is cleared, filled with that question's options,
     * shuffled and written before the next question.
     */
    List<DataPilihan> itemPilihan = new ArrayList<>();
    TextView txtKosong;
    /**
     * Overwritten from each schedule response and compared against Server.VERSION to decide
     * whether the list may be shown.
     */
    int latest_version=0;
    int is_maintenance=0;
    String maintenance="";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_siswa_remedial, null);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        // Session values are read once here, so a token that changes later is not seen until the
        // view is recreated.
        sessionManager = new SessionManager(getActivity());
        HashMap<String, String> user = sessionManager.getUserDetails();
        noid = user.get("key_nis");
        nama = user.get("key_nama");
        foto = "";
        klas = user.get("key_rombel");
        ACCESS_TOKEN = user.get("key_token");
        recData = (RecyclerView) view.findViewById(R.id.recData);
        swipe = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipe_empty = (SwipeRefreshLayout) view.findViewById(R.id.swipe_empty);
        txtKosong = (TextView) view.findViewById(R.id.txtKosong);
        // The adapter reports button taps by position, and both callbacks index itemMapel
        // directly, so positions must match the list the adapter was last notified about.
        adapterRemed = new AdapterSiswaRemed(getActivity(), itemMapel, new AdapterSiswaRemed.DetailsAdapterListener() {
            @Override
            public void sinkronOnClick(View v, int position) {
                // Counts the questions stored locally for this exam under the "R"-prefixed id and
                // this student's id.
                int soal_sqlite = new DBAdapter(getActivity()).jumlahSoal("R"+itemMapel.get(position).getIdujian(),noid);
                int soal_server = itemMapel.get(position).getJumlah_soal_server();

                // A sync is offered only when the local count differs from the server's count and
                // the entry allows it; for example 0 stored against 25 on the server with
                // aktif_sinkron 1 opens the dialog, while 25 against 25 does nothing.
                if(soal_sqlite!=itemMapel.get(position).getJumlah_soal_server()){
                    if(itemMapel.get(position).getAktif_sinkron()==1){
                        dialog_sinkron(itemMapel.get(position).getIdujian(),itemMapel.get(position).getMapel());
                    }
                }
            }

            @Override
            public void mulaiOnClick(View v, int position) {
                // String.matches tests the whole string as a regular expression, so only the exact
                // status "BELUM UJIAN" opens the token screen.
                if(itemMapel.get(position).getStatus().matches("BELUM UJIAN")){
                    Intent intent = new Intent(getActivity(), TokenActivity.class);
                    intent.putExtra("IDUJIAN",itemMapel.get(position).getIdujian());
                    intent.putExtra("UJIAN",itemMapel.get(position).getUjian());
                    intent.putExtra("MAPEL",itemMapel.get(position).getMapel());
                    intent.putExtra("WAKTU",itemMapel.get(position).getWaktu());
                    intent.putExtra("JUMLAH",itemMapel.get(position).getJumlah_soal_server());
                    // JENIS "R" matches the prefix and tag that loadSoal uses when writing to the
                    // local database.
                    intent.putExtra("JENIS","R");
                    intent.putExtra("DISPLAY",itemMapel.get(position).getIs_score_displayed());
                    startActivity(intent);
                }else{
                    // For any other status the result dialog appears only when the server allows
                    // scores to be shown; otherwise the tap does nothing.
                    if(itemMapel.get(position).getIs_score_displayed()==1){
                        int jml_pg = Integer.valueOf(itemMapel.get(position).getJml_pg());
                        int nilai_ujian = Integer.valueOf(itemMapel.get(position).getNilai_remed1());
                        String nilai_ujian_string = String.valueOf(nilai_ujian);
                        String status = itemMapel.get(position).getStatus();
                        // Every status other than exactly "SELESAI" is shown as "REMEDIAL" in the
                        // result dialog.
                        if(status.matches("SELESAI")){}else{
                            status = "REMEDIAL";
                        }
                        dialog_hasil(itemMapel.get(position).getUjian(),itemMapel.get(position).getMapel(),nilai_ujian_string,status);
                    }
                }

            }
        });
        // A vertical, non-reversed list.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL,false);
        recData.setLayoutManager(layoutManager);
        recData.setItemAnimator(new DefaultItemAnimator());
        recData.setAdapter(adapterRemed);
        // Both callbacks are empty, so this listener has no visible effect; item actions come from
        // the adapter's own button callbacks.
        recData.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), recData, new ClickListener() {
            @Override
            public void onClick(View view, int position) {

            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
        swipe.setOnRefreshListener(this);
        // Posting defers the first load until the layout has been attached, so the refreshing
        // spinner set inside loadJadwal can actually be shown.
        swipe.post(new Runnable() {
            @Override
            public void run() {
                itemMapel.clear();
                adapterRemed.notifyDataSetChanged();
                loadJadwal();
            }
        });
        // The empty-state layout is a second pull target, letting the user retry when the list is
        // hidden because nothing came back.
        swipe_empty.setOnRefreshListener(this);
    }

    /**
     * Runs one authenticated GET for the schedule; the response either redirects to another screen
     * or rebuilds itemMapel and switches between the list and the empty view.
     */
    private void loadJadwal(){
        // Cleared again here because onRefresh and the posted runnable are not the only way in,
        // and entries must never be appended to a stale list.
        itemMapel.clear();
        swipe.setRefreshing(true);
        swipe_empty.setRefreshing(true);
        final StringRequest strReq = new StringRequest(Request.Method.GET, "https://cbt.example/user/remed_schedule",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // Volley can deliver after the fragment is detached; without this return,
                        // getActivity() calls below would have no activity to use.
                        if (getActivity() == null) return; // layar sudah ditinggalkan
                        Log.d(TAG, "Response: " + response.toString());
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A response carrying isLoggin is treated as a session check only: the
                            // value "false" logs out and opens the login screen, and any other
                            // value adds no entries, so the empty view is shown.
                            if(jsonObject.has("isLoggin")){
                                if(jsonObject.getString("isLoggin").matches("false")){
                                    Toast.makeText(getActivity(),"Waktu sesi sudah berakhir, silahkan login kembali",Toast.LENGTH_SHORT).show();
                                    sessionManager.logout();
                                    startActivity(new Intent(getActivity(), LoginActivity.class));
                                    getActivity().finish();
                                }
                            }else{
                                // All three keys must be present; if one is missing, the outer
                                // catch stops the spinners and the list stays empty.
                                latest_version = jsonObject.getInt("latest_version_cbtzie");
                                is_maintenance = jsonObject.getInt("is_maintenance");
                                maintenance = jsonObject.getString("maintenance_message");

                                // Only an exact version match proceeds; a higher or lower server
                                // version both open UpdateActivity and close this activity.
                                if(Server.VERSION==latest_version){
                                    if(is_maintenance==1){
                                        Intent intent = new Intent(getActivity(), MaintenanceActivity.class);
                                        intent.putExtra("PESAN",maintenance);
                                        startActivity(intent);
                                        getActivity().finish();
                                    }else{
                                        // A missing "jadwal" array is caught by the outer handler,
                                        // leaving the list empty.
                                        JSONArray jsonArray = jsonObject.getJSONArray("jadwal");
                                        for(int i = 0; i < jsonArray.length();i++){
                                            // Each entry has its own try, so one malformed entry
                                            // is skipped while the others are still added; an
                                            // entry is added only after every field was read.
                                            try {
                                                DBAdapter db = new DBAdapter(getActivity());
                                                JSONObject obj = jsonArray.getJSONObject(i);
                                                DataRemed remed = new DataRemed();
                                                remed.setIdujian(obj.getString("id"));
                                                remed.setUjian(obj.getString("nama_ujian")+" "+obj.getString("semester"));
                                                remed.setMapel(obj.getString("nama_paket_soal"));
                                                remed.setTanggal(obj.getString("tgl_ujian"));
                                                remed.setJam_mulai(obj.getString("waktu_mulai"));
                                                remed.setJam_akhir(obj.getString("waktu_akhir"));
                                                remed.setWaktu(obj.getInt("alokasi_waktu"));
                                                remed.setJumlah_soal_server(obj.getInt("jml_soal"));
                                                // The local count is stored with the entry so the
                                                // adapter can compare it with jml_soal without
                                                // querying the database itself.
                                                remed.setJumlah_soal_sqlite(db.jumlahSoal("R"+obj.getString("id"),noid));
                                                remed.setStatus(obj.getString("status_ujian"));
                                                remed.setJml_pg(obj.getInt("jml_pg"));
                                                remed.setIs_score_displayed(obj.getInt("is_score_displayed"));
                                                remed.setNilai_remed1(obj.getInt("nilai_remed"));
                                                remed.setAktif_sinkron(obj.getInt("aktif_sinkron"));
                                                // is_remed is false only for the exact status
                                                // "SELESAI"; every other status, including "BELUM
                                                // UJIAN", sets it true.
                                                if(obj.getString("status_ujian").matches("SELESAI")){
                                                    remed.setIs_remed(false);
                                                }else{
                                                    remed.setIs_remed(true);
                                                }
                                                itemMapel.add(remed);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                swipe.setRefreshing(false);
                                                swipe_empty.setRefreshing(false);
                                            }

                                        }

                                        // One notify after the whole loop rather than per entry,
                                        // since itemMapel was changed in bulk.
                                        adapterRemed.notifyDataSetChanged();
                                        swipe.setRefreshing(false);
                                        swipe_empty.setRefreshing(false);
                                    }
                                }else{
                                    startActivity(new Intent(getActivity(), UpdateActivity.class));
                                    getActivity().finish();
                                }

                            }
                        }catch (JSONException e) {
                            e.printStackTrace();
                            swipe.setRefreshing(false);
                            swipe_empty.setRefreshing(false);
                        }

                        // Runs after every parsed response, including the redirect paths; an empty
                        // list hides the list layout and shows the empty layout with its message.
                        if(itemMapel.isEmpty()){
                            swipe.setVisibility(View.GONE);
                            swipe_empty.setVisibility(View.VISIBLE);
                            txtKosong.setVisibility(View.VISIBLE);
                        }else{
                            swipe.setVisibility(View.VISIBLE);
                            swipe_empty.setVisibility(View.GONE);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Same detach guard as the success path; without an activity the toasts could not
                // be shown.
                if (getActivity() == null) return;
                Log.e(TAG, "Error: " + error.getMessage());
                // The order matters because Volley's NoConnectionError is a subclass of
                // NetworkError; checking NetworkError first would hide the more specific message.
                if (error instanceof NoConnectionError) {
                    Toast.makeText(getActivity(),"No Connection Error",Toast.LENGTH_SHORT).show();
                } else if (error instanceof ServerError) {
                    Toast.makeText(getActivity(),"Server Error",Toast.LENGTH_SHORT).show();
                } else if (error instanceof AuthFailureError) {
                    Toast.makeText(getActivity(),"Auth Error",Toast.LENGTH_SHORT).show();
                } else if (error instanceof ParseError) {
                    Toast.makeText(getActivity(),"Parse Error",Toast.LENGTH_SHORT).show();
                } else if (error instanceof NetworkError) {
                    Toast.makeText(getActivity(),"Network Error, Cek Koneksi Internet",Toast.LENGTH_SHORT).show();
                } else if (error instanceof TimeoutError) {
                    Toast.makeText(getActivity(),"Timeout Error",Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getActivity(), "Gagal Mengambil Jadwal Ujian, Coba Ulangi.", Toast.LENGTH_SHORT).show();
                }
                swipe.setRefreshing(false);
                swipe_empty.setRefreshing(false);
            }
        }){
            // Adds the bearer token to every schedule request; an empty token still sends the
            // header with nothing after "Bearer ".
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer "+ACCESS_TOKEN);
                return headers;
            }

        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(200000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The retry policy above raises the initial timeout to 200000 ms while keeping Volley's
        // default retry count and backoff; the tag groups the request in the shared queue.
        AppController.getInstance().addToRequestQueue(strReq, tag_json_obj);
    }

    @Override
    public void onRefresh() {
        // Hides the empty message first; loadJadwal shows it again only if the new response also
        // yields no entries.
        txtKosong.setVisibility(View.GONE);
        itemMapel.clear();
        adapterRemed.notifyDataSetChanged();
        loadJadwal();
    }

    /**
     * Downloads one exam's questions and replaces the local copy for this student: choice and type
     * "3" questions are shuffled into numbers from 1, each type "1" question's options are
     * shuffled into positions from 1, and other types are stored at once after those numbers.
     */
    private void loadSoal(final String idmapel_ujian, final String mapel) {
        // A one-element array works as a mutable counter that the anonymous listener can
        // increment, since captured locals must be effectively final.
        final int[] jumlahsoal = {0};
        // Not cancelable, so the user cannot leave the sync half done; every success and error
        // path must reach a dismiss.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Harap Tunggu Proses Sinkronisasi Data");
        progressDialog.show();
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // Cleared before the request is sent so questions from an earlier sync are never written
        // again.
        itemSoal.clear();
        final String url = "https://cbt.example/user/sinkron_remed/" + idmapel_ujian;
        final StringRequest strReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        if (getActivity() == null) return; // layar sudah ditinggalkan
                        Log.d(TAG, "Response: " + response.toString());
                        try {
                            JSONObject jObj = new JSONObject(response);
                            // The array is read before the delete below, so a response without
                            // "soal" throws first and leaves the existing local questions
                            // untouched.
                            JSONArray jsonArray = jObj.getJSONArray("soal");
                            // soal lama dihapus setelah soal baru diterima
                            new DBAdapter(getActivity()).deleteSoalMapel(idmapel_ujian, noid, "R");
                            for(int i = 0; i < jsonArray.length(); i++){
                                try{
                                    JSONObject obj = jsonArray.getJSONObject(i);
                                    String tipe = obj.getString("jenis_soal");
                                    DataSoal soal = new DataSoal();
                                    try {
                                        // matches compares the whole string, so only the exact
                                        // types "1" and "3" are collected for shuffling; every
                                        // other type takes the else branch.
                                        if (tipe.matches("1") || tipe.matches("3")) {
                                            jumlahsoal[0]++;
                                            soal.setId(obj.getString("id_soal"));
                                            // This number reflects the server order and is
                                            // replaced by the shuffled position when the question
                                            // is written below.
                                            soal.setNomor(String.valueOf(i+1));
                                            soal.setMapel(idmapel_ujian);
                                            soal.setSoal(obj.getString("soal"));
                                            soal.setGambar(obj.getString("teks_gambar"));
                                            soal.setSuara(mapel);
                                            soal.setTipe(tipe);
                                            soal.setJawaban_siswa("");
                                            soal.setStatus(0);
                                            itemSoal.add(soal);

                                            // Only type "1" questions get option rows here; type
                                            // "3" questions are written without options.
                                            if (tipe.matches("1")) {
                                                JSONArray jsonArrayOpsi = jsonArray.getJSONObject(i).getJSONArray("opsi");
                                                // Cleared per question so one question's options
                                                // never mix with another's.
                                                itemPilihan.clear();
                                                for (int j = 0; j < jsonArrayOpsi.length(); j++ ) {
                                                    try {
                                                        JSONObject object = jsonArrayOpsi.getJSONObject(j);
                                                        DataPilihan pilihan = new DataPilihan();
                                                        pilihan.setIdopsi(object.getString("id_opsi"));
                                                        pilihan.setIdsoal(obj.getString("id_soal"));
                                                        pilihan.setIdmapel(idmapel_ujian);
                                                        pilihan.setOpsi(object.getString("teks_opsi"));
                                                        pilihan.setGambar(object.getString("teks_gambar"));
                                                        pilihan.setSuara(mapel);
                                                        itemPilihan.add(pilihan);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        Toast.makeText(getActivity(),"Data Soal Tidak Ditemukan",Toast.LENGTH_LONG).show();
                                                    }
                                                }

                                                // Shuffling before writing gives each sync its own
                                                // option order; the position y+1 stored with each
                                                // row records that order, for example four options
                                                // get positions 1 to 4.
                                                Collections.shuffle(itemPilihan);

                                                // Each option row carries its question id, so
                                                // shuffling the questions afterwards does not break
                                                // the link between question and options.
                                                for (int y = 0; y < itemPilihan.size(); y++ ) {
                                                    DBAdapter db = new DBAdapter(getActivity());
                                                    db.addOpsi(
                                                            itemPilihan.get(y).getIdopsi(),
                                                            y + 1,
                                                            idmapel_ujian,
                                                            itemPilihan.get(y).getIdsoal(),
                                                            itemPilihan.get(y).getOpsi(),
                                                            itemPilihan.get(y).getGambar(),
                                                            itemPilihan.get(y).getSuara(),
                                                            "0",
                                                            noid,
                                                            "R"
                                                    );
                                                }
                                            }

                                        }else{
                                            // Other types are written immediately with an "essay"
                                            // suffix on the id, so their ids cannot collide with
                                            // the plain ids used for collected questions.
                                            DBAdapter db = new DBAdapter(getActivity());
                                            // Numbering from the array length plus i plus 1 keeps
                                            // these after every shuffled number; with 10 entries,
                                            // an entry at i = 7 gets 18, while shuffled questions
                                            // take at most 1 to 10.
                                            db.addSoal(
                                                    obj.getString("id_soal")+"essay",
                                                    jsonArray.length()+i+1,
                                                    idmapel_ujian,
                                                    obj.getString("soal"),
                                                    obj.getString("teks_gambar"),
                                                    "",
                                                    obj.getString("jenis_soal"),
                                                    "0",
                                                    noid,
                                                    "R",
                                                    1
                                            );
                                            // Writes one placeholder option row with the text
                                            // "essay" under the same suffixed id and number as the
                                            // question.
                                            db.addOpsi(
                                                    obj.getString("id_soal")+"essay",
                                                    jsonArray.length()+i+1,
                                                    idmapel_ujian,
                                                    "essay",
                                                    "",
                                                    "",
                                                    "",
                                                    "0",
                                                    noid,
                                                    "R"
                                            );
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(getActivity(),"Data Soal Tidak Ditemukan",Toast.LENGTH_LONG).show();
                                    }
                                }catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(),"Data Soal Tidak Ditemukan",Toast.LENGTH_LONG).show();
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Dismissed here because parsing stopped early, though the code still
                            // falls through to write what was collected, dismisses again and
                            // refreshes.
                            progressDialog.dismiss();
                        }
                        // Shuffling the collected questions gives this device its own question
                        // order; for example three questions A, B, C may be written as C=1, A=2,
                        // B=3.
                        Collections.shuffle(itemSoal);
                        // The bound takes the smaller of the counter and the list size because the
                        // counter is increased before the fields are read; if a field throws, the
                        // counter is ahead of the list, and using it alone would index past the
                        // end.
                        for (int x = 0; x < Math.min(jumlahsoal[0], itemSoal.size()); x++) {
                            DBAdapter db = new DBAdapter(getActivity());
                            db.addSoal(
                                    itemSoal.get(x).getId(),
                                    x + 1,
                                    idmapel_ujian,
                                    itemSoal.get(x).getSoal(),
                                    itemSoal.get(x).getGambar(),
                                    itemSoal.get(x).getSuara(),
                                    itemSoal.get(x).getTipe(),
                                    "0",
                                    noid,
                                    "R",
                                    1
                            );
                        }
                        // Refreshing after the writes re-reads the local counts, so a completed
                        // sync changes what the sync button reports.
                        progressDialog.dismiss();
                        onRefresh();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                Log.e(TAG, "Error: " + error.getMessage());
                Toast.makeText(getActivity(),"Data Soal Tidak Ditemukan",Toast.LENGTH_LONG).show();
                // No refresh on failure, so the list keeps its previous counts.
                progressDialog.dismiss();
            }
        }){
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer "+ACCESS_TOKEN);
                return headers;
            }

        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(200000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq, tag_json_obj);
    }

    /**
     * Asks for confirmation before a sync; only the yes button starts loadSoal, and either button
     * closes the dialog.
     */
    private void dialog_sinkron(final String idmapel, final String mapel) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_sinkron);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button ya = (Button) dialog.findViewById(R.id.btnYa);

        Button td = (Button) dialog.findViewById(R.id.btnTd);
        td.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        // loadSoal is started before the dialog closes; its own progress dialog then takes over
        // the screen.
        ya.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadSoal(idmapel, mapel);
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Shows a borderless result dialog with the four given texts, closed by its single button.
     */
    private void dialog_hasil(String ujian, String mapel, String nilai_ujian, String status) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_hasil_ujian_remed_2);

        TextView t_ujian = (TextView) dialog.findViewById(R.id.txtUjian);
        TextView t_mapel = (TextView) dialog.findViewById(R.id.txtMapel);
        TextView t_nilai = (TextView) dialog.findViewById(R.id.txtNilai);
        TextView t_status = (TextView) dialog.findViewById(R.id.txtStatus);
        Button btn_tutup = (Button) dialog.findViewById(R.id.btnTutup);

        t_ujian.setText(ujian);
        t_mapel.setText(mapel);
        t_nilai.setText(nilai_ujian);
        t_status.setText(status);

        btn_tutup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Turns raw touches on the list into tap and long-press callbacks for the child view under the
     * finger.
     */
    class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        private GestureDetector gestureDetector;
        private SiswaRemedialFragment.ClickListener clicklistener;

        public RecyclerTouchListener(Context context, final RecyclerView recycleView, final SiswaRemedialFragment.ClickListener clicklistener) {

            this.clicklistener = clicklistener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes the detector report a single tap-up, which is what
                    // triggers onClick in onInterceptTouchEvent.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // A long press reports the item under the press point; touches between items
                    // find no child and are ignored.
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
            // The detector sees every intercepted event, but it returns true on a completed tap,
            // so onClick fires once per tap rather than once per event; the position can be
            // RecyclerView.NO_POSITION if the child is being removed.
            if (child != null && clicklistener != null && gestureDetector.onTouchEvent(e)) {
                clicklistener.onClick(child, rv.getChildAdapterPosition(child));
            }
            // Returning false never takes over the gesture, so scrolling and the item's own
            // buttons still receive their touches.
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
     * Callback pair used by RecyclerTouchListener; both receive the touched child view and its
     * adapter position.
     */
    public static interface ClickListener {
        void onClick(View view, int position);
        void onLongClick(View view, int position);
    }

}
