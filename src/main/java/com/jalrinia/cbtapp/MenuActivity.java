/*
 * Shows a signed-in student's exam schedule from the server and lets them copy one exam's
 * questions into the local database. onCreate reads the student id, name, class and bearer token
 * from SessionManager, binds the views, then posts a first loadJadwal so it runs with the refresh
 * spinner showing. Pull-to-refresh takes the same path through onRefresh. A row's sync control
 * opens dialog_sinkron, whose confirm button runs loadSoal; that request replaces the stored
 * questions and options for the exam and then calls onRefresh so each row's local question count
 * is read again. The logout icon opens dialog_keluar, which ends the session and returns to
 * LoginActivity.
 */
package com.jalrinia.cbtapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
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
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jalrinia.cbtapp.adapter.AdapterSiswaJadwal;
import com.jalrinia.cbtapp.app.AppController;
import com.jalrinia.cbtapp.data.DataPilihan;
import com.jalrinia.cbtapp.data.DataSiswaJadwal;
import com.jalrinia.cbtapp.data.DataSoal;
import com.jalrinia.cbtapp.siswa.LaporActivity;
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

public class MenuActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = MenuActivity.class.getSimpleName();
    /**
     * Static reference set in onCreate, so it always points at the most recently created instance
     * of this screen.
     */
    public static Activity menuactivity;
    /**
     * Built with this activity as context during field initialisation; loadJadwal reads local
     * question counts through it and loadSoal writes questions and options through it.
     */
    DBAdapter dba = new DBAdapter(this);
    TextView txtNama, txtKlas;
    ImageView imgFoto, imgLgot, imgPsan;
    RecyclerView recData;
    SwipeRefreshLayout swipe;
    String tag_json_obj = "json_obj_req";
    AdapterSiswaJadwal adapterMapel;
    /**
     * Backing list shared with adapterMapel by reference, so every clear or add must be followed
     * by notifyDataSetChanged for the list on screen to match.
     */
    List<DataSiswaJadwal> itemMapel = new ArrayList<>();
    SessionManager sessionManager;
    String noid, nama, foto;
    String klas = "";
    String ACCESS_TOKEN = "";
    /**
     * itemSoal gathers the multiple-choice questions of one whole sync before they are shuffled;
     * itemPilihan is reused for each question and cleared before that question's options are read.
     */
    List<DataSoal> itemSoal = new ArrayList<>();
    List<DataPilihan> itemPilihan = new ArrayList<>();
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        menuactivity = this;

        sessionManager = new SessionManager(this);

        HashMap<String, String> user = sessionManager.getUserDetails();

        noid = user.get("key_nis");
        nama = user.get("key_nama");
        // With an empty path the Glide load below fails, so the error drawable default_profile is
        // what appears.
        foto = "";
        klas = user.get("key_rombel");
        ACCESS_TOKEN = user.get("key_token");

        txtNama = (TextView) findViewById(R.id.txtNama);
        txtKlas = (TextView) findViewById(R.id.txtKlas);
        imgFoto = (ImageView) findViewById(R.id.imgFoto);
        imgLgot = (ImageView) findViewById(R.id.imgLgot);
        imgPsan = findViewById(R.id.imgPsan);
        recData = (RecyclerView) findViewById(R.id.recData);
        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        // Opens the report screen with the student's id, name and class as the NIS, NAMA and KELAS
        // extras.
        imgPsan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MenuActivity.this, LaporActivity.class);
                i.putExtra("NIS", noid);
                i.putExtra("NAMA", nama);
                i.putExtra("KELAS", klas);
                startActivity(i);
            }
        });

        txtNama.setText(nama);
        txtKlas.setText(klas);
        Glide.with(imgFoto.getContext())
                .load(foto)
                .apply(RequestOptions.circleCropTransform()
                        .error(R.drawable.default_profile))
                .into(imgFoto);

        // The adapter receives the same itemMapel list, so position indexes it directly; a sync
        // tap passes that row's exam id and paper name to the confirmation dialog.
        adapterMapel = new AdapterSiswaJadwal(this, itemMapel, new AdapterSiswaJadwal.DetailsAdapterListener() {
            @Override
            public void mulaiOnClick(View v, int position) {

            }

            @Override
            public void sinkronOnClick(View v, int position) {
                dialog_sinkron(itemMapel.get(position).getIdujian(), itemMapel.get(position).getMapel());
            }
        });
        RecyclerView.LayoutManager manager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recData.setLayoutManager(manager);
        recData.setItemAnimator(new DefaultItemAnimator());
        recData.setAdapter(adapterMapel);

        recData.addOnItemTouchListener(new RecyclerTouchListener(this, recData, new ClickListener() {
            @Override
            public void onClick(View view, final int position) {

            }

            @Override
            public void onLongClick(View view, final int position) {

            }

        }));


        swipe.setOnRefreshListener(this);

        /**
         * Showing Swipe Refresh animation on activity create
         * As animation won't start on onCreate, post runnable is used
         */
        swipe.post(new Runnable() {
                       @Override
                       public void run() {
                           // Empties the list and tells the adapter before the request is queued,
                           // so old rows vanish while the spinner runs.
                           itemMapel.clear();
                           adapterMapel.notifyDataSetChanged();
                           loadJadwal();
                       }
                   }
        );

        imgLgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_keluar();
            }
        });

    }

    /**
     * Sends an authorised GET for the schedule and turns each entry of the "jadwal" array into a
     * DataSiswaJadwal row. It switches the spinner on itself, and every outcome (parsed,
     * unparseable body, network error) switches it off again.
     */
    private void loadJadwal() {

        swipe.setRefreshing(true);
        // Cleared here as well as in the callers, so a direct call also starts from an empty list.
        itemMapel.clear();

        String url = "https://cbt-server.example/user/schedule";

        StringRequest strReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "Response: " + response.toString());

                        try {
                            JSONObject root = new JSONObject(response);
                            // A body without a "jadwal" array throws here and goes to the outer
                            // catch, leaving the list empty.
                            JSONArray arr = root.getJSONArray("jadwal");
                            for (int i = 0; i < arr.length(); i++) {
                                // Per-entry try: one entry with a missing or mistyped field is
                                // skipped with a toast, and later entries are still added; several
                                // bad entries give several toasts.
                                try {

                                    JSONObject item = arr.getJSONObject(i);
                                    DataSiswaJadwal mhs = new DataSiswaJadwal();

                                    mhs.setIdujian(String.valueOf(item.getString("id")));
                                    // Exam label joins the exam name and semester with one space,
                                    // so "UTS" and "Ganjil" become "UTS Ganjil".
                                    mhs.setUjian(String.valueOf(item.getString("nama_ujian") + ' ' + item.getString("semester")));
                                    mhs.setMapel(String.valueOf(item.getString("nama_paket_soal")));
                                    mhs.setTanggal(String.valueOf(item.getString("tgl_ujian")));
                                    mhs.setJam_mulai(String.valueOf(item.getString("waktu_mulai")));
                                    mhs.setJam_akhir(String.valueOf(item.getString("waktu_akhir")));
                                    mhs.setWaktu(Integer.valueOf(item.getInt("alokasi_waktu")));
                                    mhs.setJumlah_soal_server(Integer.valueOf(item.getInt("jml_soal")));
                                    // Local count is looked up with the exam id prefixed by "U"
                                    // (id "12" gives "U12") plus the student id, so each row
                                    // carries both the server count jml_soal and the count already
                                    // stored on the device.
                                    mhs.setJumlah_soal_sqlite(dba.jumlahSoal("U" + item.getString("id"), noid));
                                    mhs.setStatus(String.valueOf(item.getString("status_ujian")));
                                    mhs.setAktif_sinkron(item.getInt("aktif_sinkron"));

                                    itemMapel.add(mhs);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(MenuActivity.this, "Data Jadwal Tidak Ditemukan", Toast.LENGTH_LONG).show();
                                }
                            }

                            // notifying list adapter about data changes
                            // so that it renders the list view with updated data
                            adapterMapel.notifyDataSetChanged();
                            swipe.setRefreshing(false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(MenuActivity.this, "Data Jadwal Tidak Ditemukan", Toast.LENGTH_LONG).show();
                            swipe.setRefreshing(false);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error: " + error.getMessage());
                Toast.makeText(MenuActivity.this, "Data Jadwal Tidak Ditemukan", Toast.LENGTH_LONG).show();
                swipe.setRefreshing(false);
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap headers = new HashMap();
                headers.put("Authorization", "Bearer " + ACCESS_TOKEN);
                return headers;
            }

        };

        // The first attempt waits up to 60 seconds and one retry is allowed; a backoff multiplier
        // of 1.0 lets Volley lengthen the retry's timeout.
        int socketTimeout = 60000;//60 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_json_obj);
    }

    /**
     * Runs on pull-to-refresh and at the end of a sync, rebuilding the schedule from the server.
     */
    @Override
    public void onRefresh() {
        itemMapel.clear();
        adapterMapel.notifyDataSetChanged();
        loadJadwal();
    }

    /**
     * Downloads one exam's questions and rewrites them locally. Types "1" and "3" are held in
     * itemSoal, and type "1" also has its options written at once; every other type is written at
     * once as an essay row. After the loop the held questions are shuffled and written numbered 1
     * to cacah[0].
     */
    private void loadSoal(String idmapel, String mapel) {

        // One-element array so the anonymous listener can increment it; a captured local variable
        // itself must stay effectively final.
        int[] cacah = {0};

        progressDialog = new ProgressDialog(MenuActivity.this);
        progressDialog.setMessage("Harap Tunggu Proses Sinkronisasi Data");
        progressDialog.show();
        // Not cancelable, so the user waits until the success, parse-failure or network-error
        // branch dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        itemSoal.clear();

        String url = "https://cbt-server.example/user/sinkron/" + idmapel;

        StringRequest strReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "Response: " + response.toString());

                        try {
                            JSONObject root = new JSONObject(response);
                            JSONArray arr = root.getJSONArray("soal");
                            // soal lama dihapus setelah soal baru diterima
                            dba.deleteSoalMapel(idmapel, noid, "U");
                            for (int i = 0; i < arr.length(); i++) {
                                try {

                                    JSONObject item = arr.getJSONObject(i);

                                    String jsList = item.getString("jenis_soal");

                                    // String.matches tests the whole string as a regex, so only
                                    // exactly "1" or "3" counts; "13" goes to the essay branch.
                                    Boolean cekPilgan =
                                            jsList.matches("1") || jsList.matches("3");

                                    if (cekPilgan) {

                                        DataSoal soal = new DataSoal();
                                        soal.setId(item.getString("id_soal"));
                                        // This number follows server order but is not what gets
                                        // stored; the saved number comes from the position after
                                        // the shuffle.
                                        soal.setNomor(String.valueOf(i + 1));
                                        soal.setMapel(idmapel);
                                        soal.setSoal(item.getString("soal"));
                                        soal.setGambar(item.getString("teks_gambar"));
                                        soal.setSuara("");
                                        soal.setTipe(jsList);
                                        soal.setJawaban_siswa("");
                                        soal.setStatus(0);

                                        itemSoal.add(soal);
                                        cacah[0] += 1;

                                        if (jsList.matches("1")) {

                                            // Only type "1" reads its "opsi" array; a type "3"
                                            // question is stored without option rows here.
                                            JSONArray arrOpsi = arr.getJSONObject(i).getJSONArray("opsi");
                                            itemPilihan.clear();
                                            for (int n = 0; n < arrOpsi.length(); n++) {
                                                try {

                                                    JSONObject jsonDet = arrOpsi.getJSONObject(n);
                                                    DataPilihan pilihan = new DataPilihan();
                                                    pilihan.setIdopsi(jsonDet.getString("id_opsi"));
                                                    pilihan.setIdsoal(item.getString("id_soal"));
                                                    pilihan.setIdmapel(idmapel);
                                                    pilihan.setOpsi(jsonDet.getString("teks_opsi"));
                                                    pilihan.setGambar(jsonDet.getString("teks_gambar"));
                                                    pilihan.setSuara("");

                                                    itemPilihan.add(pilihan);

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    Toast.makeText(MenuActivity.this, "Data Soal Tidak Ditemukan", Toast.LENGTH_LONG).show();
                                                }
                                            }

                                            // Option order is randomised per sync, and the stored
                                            // position h + 1 follows that order, so four options
                                            // get 1 to 4 in random order.
                                            Collections.shuffle(itemPilihan);

                                            for (int h = 0; h < itemPilihan.size(); h++) {

                                                dba.addOpsi(itemPilihan.get(h).getIdopsi(),
                                                        h + 1,
                                                        idmapel,
                                                        itemPilihan.get(h).getIdsoal(),
                                                        itemPilihan.get(h).getOpsi(),
                                                        itemPilihan.get(h).getGambar(),
                                                        itemPilihan.get(h).getSuara(),
                                                        "0",
                                                        noid,
                                                        "U"
                                                );
                                            }

                                        }
                                    } else {

                                        // Essay questions are numbered arr.length() + i + 1, so
                                        // with 10 questions the one at index 7 gets 18, placing
                                        // every essay after the multiple-choice numbers 1 to
                                        // cacah[0].
                                        dba.addSoal(item.getString("id_soal") + "essay",
                                                arr.length() + i + 1,
                                                idmapel,
                                                item.getString("soal"),
                                                item.getString("teks_gambar"),
                                                "",
                                                item.getString("jenis_soal"),
                                                "0",
                                                noid,
                                                "U",
                                                1);

                                        // Each essay also gets one option row with the text
                                        // "essay", sharing its question's id and number.
                                        dba.addOpsi(
                                                item.getString("id_soal") + "essay",
                                                arr.length() + i + 1,
                                                idmapel,
                                                "essay",
                                                "",
                                                "",
                                                "",
                                                "0",
                                                noid,
                                                "U");

                                    }

                                } catch (JSONException e) {
                                    // A malformed question is skipped with a toast and the loop
                                    // continues; if the failure comes after itemSoal.add, the
                                    // question is kept without all its options.
                                    e.printStackTrace();
                                    Toast.makeText(MenuActivity.this, "Data Soal Tidak Ditemukan", Toast.LENGTH_LONG).show();
                                }
                            }

                            // cacah[0] rises with every itemSoal.add, so the loop below visits
                            // each shuffled question once, giving numbers 1 to cacah[0].
                            Collections.shuffle(itemSoal);

                            for (int j = 0; j < cacah[0]; j++) {

                                dba.addSoal(itemSoal.get(j).getId(),
                                        j + 1,
                                        idmapel,
                                        itemSoal.get(j).getSoal(),
                                        itemSoal.get(j).getGambar(),
                                        itemSoal.get(j).getSuara(),
                                        itemSoal.get(j).getTipe(),
                                        "0",
                                        noid,
                                        "U",
                                        1);

                            }

                            progressDialog.dismiss();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                        }
                        // Runs after a parsed or unparseable response, but not on a network error,
                        // so the schedule and its local counts are reloaded after the database may
                        // have changed.
                        onRefresh();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error: " + error.getMessage());
                Toast.makeText(MenuActivity.this, "Data Soal Tidak Ditemukan", Toast.LENGTH_LONG).show();
                // On a network error nothing was deleted, so the questions stored earlier stay in
                // place.
                progressDialog.dismiss();
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap headers = new HashMap();
                headers.put("Authorization", "Bearer " + ACCESS_TOKEN);
                return headers;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_json_obj);
    }

    /**
     * Callbacks that RecyclerTouchListener sends for the row under a tap or a long press, together
     * with that row's adapter position.
     */
    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    /**
     * Feeds every intercepted touch to a GestureDetector. onSingleTapUp returns true, so
     * onTouchEvent returns true on the finger lift of a tap and onClick fires for the row under
     * it; a long press goes through onLongPress to onLongClick.
     */
    class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private ClickListener clicklistener;

        public RecyclerTouchListener(Context context, final RecyclerView recycleView, final ClickListener clicklistener) {
            this.clicklistener = clicklistener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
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
            if (child != null && clicklistener != null && gestureDetector.onTouchEvent(e)) {
                clicklistener.onClick(child, rv.getChildAdapterPosition(child));
            }
            // Returning false means the list never takes over the gesture, so rows and their
            // buttons still receive their own touches.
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
     * Confirmation dialog before a sync. The transparent window background lets the layout's own
     * shape show; confirming starts loadSoal and then closes the dialog, while the other button
     * only closes it.
     */
    private void dialog_sinkron(final String idmapel, final String mapel) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_sinkron);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //--- dialog terdiri btnYa dan btnTd, untuk mengaktifkan keduanya
        Button btnYa = (Button) dialog.findViewById(R.id.btnYa);
        Button btnBatal = (Button) dialog.findViewById(R.id.btnTd);

        btnBatal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadSoal(idmapel, mapel);
                dialog.cancel();
            }
        });
        dialog.show();

    }

    /**
     * Logout confirmation: confirming ends the session, opens LoginActivity and calls finish so
     * this menu leaves the back stack.
     */
    private void dialog_keluar() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_keluar);

        //--- dialog terdiri btnYa dan btnTd, untuk mengaktifkan keduanya
        Button btnYa = (Button) dialog.findViewById(R.id.btnYa);
        Button btnBatal = (Button) dialog.findViewById(R.id.btnTd);

        btnBatal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sessionManager.logout();
                startActivity(new Intent(MenuActivity.this, LoginActivity.class));
                finish();
                dialog.cancel();
            }
        });

        dialog.show();

    }

}
