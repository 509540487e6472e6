/*
 * Shows a teacher the list of students taking one exam in one class group, fetched from the server
 * and refreshed by a swipe gesture. onCreate reads the exam id, class group and subject from the
 * launching intent and the token from the session. It then gives the adapter the shared itemSiswa
 * list and posts the first load. loadSiswa and onRefresh both send the same GET request, and its
 * response refills itemSiswa and notifies the adapter. The swipe spinner is turned on at the start
 * of each load and turned off on every response and error path. Row touches go through
 * RecyclerTouchListener to a ClickListener.
 */
package com.jalrinia.cbtapp.guru;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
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
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jalrinia.cbtapp.R;
import com.jalrinia.cbtapp.adapter.AdapterGuruSiswa;
import com.jalrinia.cbtapp.app.AppController;
import com.jalrinia.cbtapp.data.DataGuruSiswa;
import com.jalrinia.cbtapp.utils.SessionManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuruSiswaUjianActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = GuruSiswaUjianActivity.class.getSimpleName();
    String tag_json_obj = "json_obj_req";
    SessionManager sessionManager;
    String id, rombel, mapel, noid;
    //Untuk ACCESS_TOKEN
    String ACCESS_TOKEN = "";
    //View
    TextView txtJudul;
    RecyclerView recData;
    SwipeRefreshLayout swipe;
    //List
    AdapterGuruSiswa adapterSiswa;
    /**
     * The adapter receives this same list object in onCreate. Loads must therefore refill it in
     * place with clear and add, and then call notifyDataSetChanged. Assigning a new list here
     * would leave the adapter showing the old one.
     */
    List<DataGuruSiswa> itemSiswa = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guru_siswa_ujian);

        id = getIntent().getStringExtra("ID");
        rombel = getIntent().getStringExtra("ROMBEL");
        mapel = getIntent().getStringExtra("MAPEL");

        sessionManager = new SessionManager(this);
        HashMap<String, String> user = sessionManager.getUserDetails();
        noid = user.get("key_nis");
        ACCESS_TOKEN = user.get("key_token");

        txtJudul = findViewById(R.id.txtJudul);
        recData = findViewById(R.id.recData);
        swipe = findViewById(R.id.swipe_refresh_layout);

        // A missing ROMBEL or MAPEL extra shows up as the text "null" in the title, because string
        // concatenation prints null that way.
        txtJudul.setText(rombel + " - " + mapel);

        adapterSiswa = new AdapterGuruSiswa(GuruSiswaUjianActivity.this, itemSiswa);
        LinearLayoutManager layoutManager = new LinearLayoutManager(GuruSiswaUjianActivity.this, LinearLayoutManager.VERTICAL, false);
        recData.setLayoutManager(layoutManager);
        recData.setItemAnimator(new DefaultItemAnimator());
        recData.setAdapter(adapterSiswa);
        // Row taps and long presses are turned into calls on this ClickListener by
        // RecyclerTouchListener.
        recData.addOnItemTouchListener(new RecyclerTouchListener(GuruSiswaUjianActivity.this, recData, new ClickListener() {
            @Override
            public void onClick(View view, int position) {
            }

            @Override
            public void onLongClick(View view, int position) {
                // disini dibuat kosong aja, karena kita gak pakai aksi onLongClick nya
            }
        }));

        swipe.setOnRefreshListener(this);
        // Posting places the first load on the view's message queue, so it runs after onCreate
        // returns and the spinner set in loadSiswa applies to a view that is already laid out.
        swipe.post(new Runnable() {
            @Override
            public void run() {
                itemSiswa.clear();
                adapterSiswa.notifyDataSetChanged();
                loadSiswa();
            }
        });
    }

    /**
     * memuat daftar siswa peserta ujian (id) pada rombel dari server.
     */
    private void loadSiswa() {
        swipe.setRefreshing(true);

        itemSiswa.clear();

        String url;
        try {
            // The exam id goes into the path and the class group into the query string. The class
            // group is URL-encoded so that spaces and symbols survive, for example rombel "X IPA
            // 1" is sent as "X+IPA+1". A null rombel is sent as an empty value.
            url = "https://cbt.school.example/user/siswa_ujian/" + id
                    + "?rombel=" + URLEncoder.encode(rombel == null ? "" : rombel, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support the UTF-8 charset, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }

        StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Response: " + response);

                try {
                    JSONObject jObj = new JSONObject(response);
                    // If the "siswa" key is missing or is not an array, this line throws and
                    // control lands in the outer catch. That catch only stops the spinner, so the
                    // list stays empty.
                    JSONArray jsonArray = jObj.getJSONArray("siswa");

                    // The list is cleared again inside the callback, so if two loads overlap, each
                    // response replaces the rows instead of adding to the other's.
                    itemSiswa.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            // Each row needs id, nama_ujian, nama_paket_soal, nis, nama, status
                            // and nilai, while foto is optional and defaults to an empty string. A
                            // row that lacks a required key is skipped and shows a toast, once for
                            // each bad row, and the remaining rows are still added.
                            JSONObject obj = jsonArray.getJSONObject(i);
                            itemSiswa.add(new DataGuruSiswa(obj.getString("id"),
                                    obj.getString("nama_ujian"), obj.getString("nama_paket_soal"),
                                    obj.getString("nis"), obj.getString("nama"), obj.getString("status"),
                                    obj.getString("nilai"), obj.optString("foto", "")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(GuruSiswaUjianActivity.this, "Data Siswa Tidak Ditemukan", Toast.LENGTH_LONG).show();
                        }
                    }

                    // The adapter is notified once, after all rows have been added, rather than
                    // once per row.
                    adapterSiswa.notifyDataSetChanged();
                    swipe.setRefreshing(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                    swipe.setRefreshing(false);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Any network, HTTP or timeout failure shows the same not-found toast, and the
                // list stays empty as it was cleared at the start of loadSiswa.
                Log.e(TAG, "Error: " + error.getMessage());
                Toast.makeText(GuruSiswaUjianActivity.this, "Data Siswa Tidak Ditemukan", Toast.LENGTH_LONG).show();
                swipe.setRefreshing(false);
            }
        }) {
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The session token is sent as a bearer token. If the session map has no key_token
                // entry, the header reads "Bearer null".
                headers.put("Authorization", "Bearer " + ACCESS_TOKEN);
                return headers;
            }
        };
        // Each attempt may wait up to 200000 ms (200 s) before timing out, and Volley's default
        // retry count and backoff apply.
        strReq.setRetryPolicy(new DefaultRetryPolicy(200000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_json_obj);
    }

    @Override
    public void onRefresh() {
        // The list is cleared and the adapter notified before loading, so old rows disappear while
        // the new request is in flight.
        itemSiswa.clear();
        adapterSiswa.notifyDataSetChanged();
        loadSiswa();
    }

    /**
     * Turns raw touch events on the list into row clicks by feeding events to a GestureDetector.
     * When the detector reports a completed single tap, the row under the finger and its adapter
     * position are passed to the ClickListener.
     */
    class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        private GestureDetector gestureDetector;
        private ClickListener clicklistener;

        public RecyclerTouchListener(Context context, final RecyclerView recycleView, final ClickListener clicklistener) {
            this.clicklistener = clicklistener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true here makes gestureDetector.onTouchEvent return true on the
                    // finger-up of a tap, and onInterceptTouchEvent uses that as its click signal.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // A long press is reported from the detector's own callback, using the row
                    // found under the press point.
                    View child = recycleView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clicklistener != null) {
                        // getChildAdapterPosition can return RecyclerView.NO_POSITION (-1) while
                        // the adapter is updating, so listeners may receive -1.
                        clicklistener.onLongClick(child, recycleView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Because the && chain short-circuits, the detector is fed an event only when a row
            // lies under the touch point and a listener exists.
            if (child != null && clicklistener != null && gestureDetector.onTouchEvent(e)) {
                clicklistener.onClick(child, rv.getChildAdapterPosition(child));
            }
            // Returning false never claims the gesture, so the RecyclerView still scrolls and
            // flings normally.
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
}
