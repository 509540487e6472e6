package com.jalrinia.cbtapp;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

// versi aplikasi tidak sama dengan versi terbaru dari server: harus pasang versi baru
public class UpdateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        TextView txtPesan = findViewById(R.id.txtPesan);
        txtPesan.setText("Versi aplikasi CBT anda sudah tidak berlaku. Silahkan hapus aplikasi ini lalu "
                + "install versi terbaru untuk dapat mengikuti ujian.");
    }
}
