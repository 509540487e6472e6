package com.jalrinia.cbtapp.guru;

import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalrinia.cbtapp.R;
import com.jalrinia.cbtapp.adapter.AdapterGuruSiswa;
import com.jalrinia.cbtapp.data.DataGuruSiswa;
import com.jalrinia.cbtapp.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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

        txtJudul.setText(rombel + " - " + mapel);

        adapterSiswa = new AdapterGuruSiswa(GuruSiswaUjianActivity.this, itemSiswa);
        LinearLayoutManager layoutManager = new LinearLayoutManager(GuruSiswaUjianActivity.this, LinearLayoutManager.VERTICAL, false);
        recData.setLayoutManager(layoutManager);
        recData.setItemAnimator(new DefaultItemAnimator());
        recData.setAdapter(adapterSiswa);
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
        swipe.post(new Runnable() {
            @Override
            public void run() {
                itemSiswa.clear();
                adapterSiswa.notifyDataSetChanged();
                loadJadwal2();
            }
        });
    }

    private void loadJadwal2() {
        // Data 2 hanya data Dummy tanpa ada hubungan dengan server.
        itemSiswa.clear();
        itemSiswa.add(new DataGuruSiswa("1",
                "PAS Ganjil 2020", "Bahasa Indonesia",
                "001", "Agung", "Logout", "-", ""));
        itemSiswa.add(new DataGuruSiswa("1",
                "PAS Ganjil 2020", "Bahasa Indonesia",
                "002", "Budi", "Login", "-", ""));
        itemSiswa.add(new DataGuruSiswa("1",
                "PAS Ganjil 2020", "Bahasa Indonesia",
                "003", "Coki", "Sedang Ujian", "-", ""));
        itemSiswa.add(new DataGuruSiswa("1",
                "PAS Ganjil 2020", "Bahasa Indonesia",
                "004", "Deki", "Selesai", "80", ""));

        swipe.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        itemSiswa.clear();
        adapterSiswa.notifyDataSetChanged();
        loadJadwal2();
    }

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
