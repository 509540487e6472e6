/*
 * Fetches the exam schedule from the server and lists it in a RecyclerView with pull-to-refresh.
 * The first load is posted from onViewCreated and later swipes call onRefresh. Both paths clear
 * itemMapel, notify the adapter and call loadJadwal, which sends an authorised GET and refills the
 * same list from the jadwal array. The nested RecyclerTouchListener turns taps into ClickListener
 * calls, and the click handler opens GuruSiswaUjianActivity for the tapped exam.
 */
package com.jalrinia.cbtapp.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jalrinia.cbtapp.R;
import com.jalrinia.cbtapp.adapter.AdapterGuruJadwal;
import com.jalrinia.cbtapp.app.AppController;
import com.jalrinia.cbtapp.data.DataGuruJadwal;
import com.jalrinia.cbtapp.guru.GuruSiswaUjianActivity;
import com.jalrinia.cbtapp.guru.MenuGuruActivity;
import com.jalrinia.cbtapp.utils.DBAdapter;
import com.jalrinia.cbtapp.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuruJadwalFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = MenuGuruActivity.class.getSimpleName();
    String tag_json_obj = "json_obj_req";
    RecyclerView recData;
    AdapterGuruJadwal adapterMapel;
    /**
     * Handed to AdapterGuruJadwal at construction. Each load mutates this list in place and then
     * calls notifyDataSetChanged, and the click handler indexes into it by adapter position.
     */
    List<DataGuruJadwal> itemMapel = new ArrayList<DataGuruJadwal>();
    SwipeRefreshLayout swipe;
    SessionManager sessionManager;
    /**
     * klas starts empty and is replaced by key_rombel; it is sent as ROMBEL with whichever exam is
     * opened.
     */
    String nama,noid,foto, klas="";
    String ACCESS_TOKEN = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guru_jadwal, null);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sessionManager = new SessionManager(getActivity());
        HashMap<String, String> user = sessionManager.getUserDetails();
        noid = user.get("key_nis");
        nama = user.get("key_nama");
        foto = "";
        klas = user.get("key_rombel");
        ACCESS_TOKEN = user.get("key_token");

        recData = (RecyclerView) view.findViewById(R.id.recData);
        swipe = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);

        adapterMapel = new AdapterGuruJadwal(getActivity(), itemMapel);

        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recData.setLayoutManager(mLayoutManager);
        recData.setItemAnimator(new DefaultItemAnimator());
        recData.setAdapter(adapterMapel);
        recData.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), recData, new ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // The tapped row's position selects the entry: position 2 opens the third item's
                // idujian and mapel, together with the same klas used for every row.
                Intent i = new Intent(getActivity(), GuruSiswaUjianActivity.class);
                i.putExtra("ID",itemMapel.get(position).getIdujian());
                i.putExtra("ROMBEL",klas);
                i.putExtra("MAPEL",itemMapel.get(position).getMapel());
                startActivity(i);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        swipe.setOnRefreshListener(this);

        // Posting defers the first load until the view's message queue runs the Runnable, after
        // the view is attached, so the spinner turned on inside loadJadwal can appear.
        swipe.post(new Runnable() {
            @Override
            public void run() {
                itemMapel.clear();
                adapterMapel.notifyDataSetChanged();
                loadJadwal();
            }
        });
    }

    // mengisi daftar jadwal dengan data contoh
    private void loadJadwal2() {
        // Replaces the list with four fixed entries built with the seven-argument constructor and
        // stops the spinner, without any network call.
        itemMapel.clear();
        DataGuruJadwal item = new DataGuruJadwal("1","PAS Ganjil 2020","Bahasa Indonesia","08-11-2020","08:00","10:00","");
        itemMapel.add(item);
        item = new DataGuruJadwal("2","PAS Ganjil 2020","Bahasa Inggris","08-11-2020","11:00","13:00","");
        itemMapel.add(item);
        item = new DataGuruJadwal("3","PAS Ganjil 2020","Matematika","09-11-2020","08:00","10:00","");
        itemMapel.add(item);
        item = new DataGuruJadwal("4","PAS Ganjil 2020","Sejarah","09-11-2020","11:00","13:00","");
        itemMapel.add(item);

        swipe.setRefreshing(false);
    }

    /**
     * method untuk memuat daftar jadwal ujian dari server.
     */
    private void loadJadwal() {
        swipe.setRefreshing(true);

        // The list is emptied as soon as the request is queued; rows appear only once the response
        // arrives, and the spinner stays on until a callback turns it off.
        itemMapel.clear();

        StringRequest strReq = new StringRequest(Request.Method.GET,
                "https://cbt.school.example/user/schedule", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Once the fragment is detached, getActivity() is null and the toasts have no
                // context, so a late reply is ignored.
                if (getActivity() == null) return; // layar sudah ditinggalkan
                Log.d(TAG, "Response: " + response.toString());

                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONArray jsonArray = jObj.getJSONArray("jadwal");

                    // Each entry is parsed in its own try, so a bad entry is skipped with a toast
                    // while the rest are kept: with three entries where the second lacks semester,
                    // two rows are added and one toast is shown.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            DBAdapter db = new DBAdapter(getActivity());
                            JSONObject obj = jsonArray.getJSONObject(i);
                            DataGuruJadwal item = new DataGuruJadwal();
                            item.setIdujian(obj.getString("id"));
                            item.setUjian(obj.getString("nama_ujian")+" "+obj.getString("semester"));
                            item.setMapel(obj.getString("nama_paket_soal"));
                            item.setTanggal(obj.getString("tgl_ujian"));
                            item.setJam_mulai(obj.getString("waktu_mulai"));
                            item.setJam_akhir(obj.getString("waktu_akhir"));
                            item.setStatus(obj.getString("status_ujian"));

                            itemMapel.add(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), "Data Jadwal Tidak Ditemukan", Toast.LENGTH_LONG).show();
                        }
                    }

                    // The adapter is notified once, after the whole array is read. If the body is
                    // not JSON or lacks a jadwal array, the outer catch only stops the spinner and
                    // the list stays empty.
                    adapterMapel.notifyDataSetChanged();
                    swipe.setRefreshing(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                    swipe.setRefreshing(false);
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                Log.e(TAG, "Error: " + error.getMessage());
                // Any Volley failure, including a timeout, ends here; the list stays empty because
                // it was cleared when the request began.
                Toast.makeText(getActivity(), "Data Jadwal Tidak Ditemukan", Toast.LENGTH_LONG).show();
                swipe.setRefreshing(false);
            }
        }) {
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + ACCESS_TOKEN);
                return headers;
            }
        };
        // 200000 ms (200 s) for the first attempt; Volley's default of one retry with backoff
        // multiplier 1 gives the retry up to 400 s.
        strReq.setRetryPolicy(new DefaultRetryPolicy(200000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_json_obj);
    }

    @Override
    public void onRefresh() {
        // Clearing and notifying first removes the old rows at once; loadJadwal clears the list
        // again before sending.
        itemMapel.clear();
        adapterMapel.notifyDataSetChanged();
        loadJadwal();
    }

    /**
     * On recycler view item click
     */
    class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private ClickListener clicklistener;

        //menangkap touch listener dan meneruskannya
        public RecyclerTouchListener(Context context, final RecyclerView recycleView, final ClickListener clicklistener) {

            this.clicklistener = clicklistener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                // Returning true makes gestureDetector.onTouchEvent report true on the finger-up
                // event of a tap, which is the cue for onInterceptTouchEvent to fire onClick. A
                // long press suppresses this call, so it does not also count as a click.
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Finds the row under the press point; a press between rows finds no child and
                    // does nothing.
                    View child = recycleView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clicklistener != null) {
                        clicklistener.onLongClick(child, recycleView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            // Because of the short-circuit, the detector only sees events that land on a row while
            // a listener is set; when such an event completes a tap, onClick gets that row's
            // adapter position.
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && clicklistener != null && gestureDetector.onTouchEvent(e)) {
                clicklistener.onClick(child, rv.getChildAdapterPosition(child));
            }
            // Returning false never claims the gesture, so the RecyclerView keeps scrolling and
            // child views still get their events; this listener only watches.
            return false;
        }

        /**
         * Left empty: RecyclerView only sends onTouchEvent to a listener that intercepted, and
         * this one never does.
         */
        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    /**
     * Callback pair invoked by RecyclerTouchListener; the fragment's implementation opens the exam
     * on onClick and leaves onLongClick empty.
     */
    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }
}
