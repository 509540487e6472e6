/*
 * Shows a blocking screen that names the forbidden app passed in the "NAMA" extra, using a generic
 * word when the extra is absent.
 */
package com.jalrinia.cbtapp;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

// aplikasi terlarang terpasang di perangkat (extra NAMA): harus dihapus sebelum ujian
public class BlockedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked);

        String nama = getIntent().getStringExtra("NAMA");
        // A null, empty or whitespace-only extra falls back to the generic word, so the message
        // never shows an empty app name.
        if (nama == null || nama.trim().isEmpty()) {
            nama = "terlarang";
        }
        TextView txtPesan = findViewById(R.id.txtPesan);
        txtPesan.setText("Aplikasi " + nama + " terdeteksi di perangkat anda. Hapus (uninstall) aplikasi "
                + nama + " terlebih dahulu untuk dapat mengikuti ujian.");
    }
}
