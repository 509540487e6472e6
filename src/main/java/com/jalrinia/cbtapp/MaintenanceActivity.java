/*
 * Displays the server's maintenance message from the "PESAN" extra, replacing a missing or blank
 * one with a fixed default text.
 */
package com.jalrinia.cbtapp;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

// server dalam perbaikan: menampilkan pesan dari server (extra PESAN)
public class MaintenanceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance);

        String pesan = getIntent().getStringExtra("PESAN");
        // Whitespace-only text counts as blank, so the default is shown instead of an empty
        // message.
        if (pesan == null || pesan.trim().isEmpty()) {
            pesan = "Server CBT sedang dalam perbaikan, silahkan coba beberapa saat lagi.";
        }
        TextView txtPesan = findViewById(R.id.txtPesan);
        txtPesan.setText(pesan);
    }
}
