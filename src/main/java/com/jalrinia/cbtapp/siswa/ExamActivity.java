/*
 * Runs one exam sitting. It loads the questions stored under the key jenis + idujian, shows them
 * one at a time, and writes every answer change and status to the database as it happens. A
 * CountDownTimer starts from getsisawaktu and writes the remaining milliseconds back through
 * updateSisaWaktu on every tick. posisi is the shared cursor: tampilSoal moves it, and
 * pilihJawaban, simpanIsian and simpanStatus all act on the question at posisi. Finishing, running
 * out of time, and a force-logout all cancel the timer before leaving the screen.
 */
package com.jalrinia.cbtapp.siswa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrinia.cbtapp.LoginActivity;
import com.jalrinia.cbtapp.R;
import com.jalrinia.cbtapp.adapter.AdapterSoalJawaban;
import com.jalrinia.cbtapp.adapter.AdapterSoalNomor;
import com.jalrinia.cbtapp.data.DataNomor;
import com.jalrinia.cbtapp.data.DataPilihan;
import com.jalrinia.cbtapp.data.DataSoal;
import com.jalrinia.cbtapp.utils.AESUtils;
import com.jalrinia.cbtapp.utils.DBAdapter;
import com.jalrinia.cbtapp.utils.Module;
import com.jalrinia.cbtapp.utils.NoPasteEditText;
import com.jalrinia.cbtapp.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// Layar ujian: soal satu per satu, jawaban langsung disimpan di sqlite, sisa waktu disimpan tiap detik
public class ExamActivity extends AppCompatActivity {
    TextView txtUjian, txtMapel, txtWaktu, txtNomor;
    WebView wbvSoal;
    ImageView imgSoal;
    RecyclerView recNomor, recJawaban;
    NoPasteEditText edtJawaban;
    Button btnSebelum, btnSesudah, btnSelesai;
    CheckBox chkRagu;

    /**
     * jenis is prepended to idujian to form the key for questions and remaining time.
     * UploadActivity receives this prefixed form as IDUJIAN.
     */
    String nis, idujian, ujian, mapel, jenis, config;
    /**
     * posisi indexes itemSoal and itemNomor in parallel. Both lists have the same size because
     * itemNomor is built from itemSoal.
     */
    int display, posisi = 0;
    /**
     * True while tampilSoal fills edtJawaban itself, so the TextWatcher does not save that text
     * back as a new answer.
     */
    boolean isiJawaban = false;

    SessionManager sessionManager;
    DBAdapter dba = new DBAdapter(this);
    Module module = new Module();
    CountDownTimer timer;

    List<DataSoal> itemSoal = new ArrayList<>();
    List<DataNomor> itemNomor = new ArrayList<>();
    List<DataPilihan> itemPilihan = new ArrayList<>();
    AdapterSoalNomor adapterNomor;
    AdapterSoalJawaban adapterJawaban;

    // CBT_FORCE_LOGOUT (MyAccessibilityService) dan FLOATING_APP_DETECTED (OverlayDetectionService)
    BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both broadcast actions end the sitting the same way.
            forceLogoutOverlay();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam);

        sessionManager = new SessionManager(this);
        HashMap<String, String> user = sessionManager.getUserDetails();
        nis = user.get("key_nis");

        idujian = getIntent().getStringExtra("IDUJIAN");
        ujian = getIntent().getStringExtra("NAMAUJIAN");
        mapel = getIntent().getStringExtra("NAMAMAPEL");
        jenis = getIntent().getStringExtra("JENIS");
        config = getIntent().getStringExtra("CONFIG");
        // DISPLAY defaults to 0 when absent and is only passed on to UploadActivity.
        display = getIntent().getIntExtra("DISPLAY", 0);

        txtUjian = findViewById(R.id.txtUjian);
        txtMapel = findViewById(R.id.txtMapel);
        txtWaktu = findViewById(R.id.txtWaktu);
        txtNomor = findViewById(R.id.txtNoSoal);
        wbvSoal = findViewById(R.id.wbvSoal);
        imgSoal = findViewById(R.id.imgSoal);
        recNomor = findViewById(R.id.recNomor);
        recJawaban = findViewById(R.id.recJawaban);
        edtJawaban = findViewById(R.id.edtJawaban);
        btnSebelum = findViewById(R.id.btnSebelum);
        btnSesudah = findViewById(R.id.btnSesudah);
        btnSelesai = findViewById(R.id.btnSelesai);
        chkRagu = findViewById(R.id.chkRagu);

        txtUjian.setText(ujian);
        txtMapel.setText(mapel);

        itemSoal.addAll(dba.getSoalUjian(jenis + idujian, nis));
        for (int i = 0; i < itemSoal.size(); i++) {
            // Builds one grid entry per question: display number i + 1, the question id, its
            // stored status, and 0 for not active. The third question, for example, becomes number
            // 3.
            itemNomor.add(new DataNomor(i + 1, itemSoal.get(i).getId(), itemSoal.get(i).getStatus(), 0));
        }

        adapterNomor = new AdapterSoalNomor(itemNomor);
        recNomor.setLayoutManager(new GridLayoutManager(this, 5));
        recNomor.setAdapter(adapterNomor);
        recNomor.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // The listener is attached to each cell as it attaches, and the position is read
                // at click time, so a recycled view opens the question it currently shows.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int nomor = recNomor.getChildAdapterPosition(v);
                        // NO_POSITION is returned when the view has no adapter position at that
                        // moment, and such clicks are ignored.
                        if (nomor != RecyclerView.NO_POSITION) tampilSoal(nomor);
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });

        adapterJawaban = new AdapterSoalJawaban(this, itemPilihan, new AdapterSoalJawaban.DetailsAdapterListener() {
            @Override
            public void selecteOnClick(View v, int position) {
                pilihJawaban(position);
            }

            @Override
            public void detailOnClick(View v, int position) {
                Dialog dialog = new Dialog(ExamActivity.this);
                ImageView imgDetail = new ImageView(ExamActivity.this);
                // Shows the option's image in a plain dialog, using the image string decoded by
                // Module.decodeImage.
                imgDetail.setImageBitmap(module.decodeImage(itemPilihan.get(position).getGambar()));
                dialog.setContentView(imgDetail);
                dialog.show();
            }
        });
        recJawaban.setLayoutManager(new LinearLayoutManager(this));
        recJawaban.setAdapter(adapterJawaban);

        edtJawaban.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Skipped while isiJawaban is true. Otherwise every edit saves the trimmed text
                // immediately.
                if (!isiJawaban) {
                    simpanIsian(s.toString().trim());
                }
            }
        });

        btnSebelum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bounds checks keep posisi within 0 to size - 1.
                if (posisi > 0) tampilSoal(posisi - 1);
            }
        });

        btnSesudah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty list, size - 1 is -1, so this button does nothing.
                if (posisi < itemSoal.size() - 1) tampilSoal(posisi + 1);
            }
        });

        chkRagu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                simpanStatus();
            }
        });

        btnSelesai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_selesai();
            }
        });

        tampilSoal(0);

        // Starts from the remaining milliseconds stored for this exam and ticks every 1000 ms.
        timer = new CountDownTimer(dba.getsisawaktu(jenis + idujian, nis), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The remaining time is written on every tick and cast to int, which holds values
                // up to about 24 days in milliseconds.
                dba.updateSisaWaktu(jenis + idujian, (int) millisUntilFinished, nis);
                long detik = millisUntilFinished / 1000;
                // For example, 3725000 ms gives detik 3725, shown as 01:02:05 (3725 / 3600 = 1,
                // 3725 / 60 % 60 = 2, 3725 % 60 = 5).
                txtWaktu.setText(String.format("%02d:%02d:%02d", detik / 3600, (detik / 60) % 60, detik % 60));
            }

            @Override
            public void onFinish() {
                // Stores zero so the exam is recorded as out of time before moving to upload.
                dba.updateSisaWaktu(jenis + idujian, 0, nis);
                Toast.makeText(ExamActivity.this, "Waktu Ujian Habis", Toast.LENGTH_SHORT).show();
                keUpload();
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("CBT_FORCE_LOGOUT");
        filter.addAction("FLOATING_APP_DETECTED");
        // The registerReceiver overload that takes an export flag is available from API 33
        // (Tiramisu); older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(logoutReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(logoutReceiver, filter);
        }

        // Started last, after the receiver is registered and the first question is shown.
        timer.start();
    }

    private void tampilSoal(int nomor) {
        // With no questions, nothing is shown and posisi stays 0.
        if (itemSoal.isEmpty()) return;
        // The old cell is deactivated before posisi changes. On the first call posisi is already
        // 0, so the same cell is cleared and then set active.
        itemNomor.get(posisi).setAktif(0);
        adapterNomor.notifyItemChanged(posisi);
        posisi = nomor;
        itemNomor.get(posisi).setAktif(1);
        adapterNomor.notifyItemChanged(posisi);

        DataSoal soal = itemSoal.get(posisi);
        txtNomor.setText("Soal No. " + (posisi + 1));

        String teks = soal.getSoal();
        //decrypt soal, soal essay dan remedial tersimpan tanpa enkripsi
        try {
            // Any exception leaves teks unchanged, so text that is not encrypted is shown as
            // stored.
            teks = AESUtils.decrypt(teks);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This style block goes in front of the question HTML so text in the WebView cannot be
        // selected or long-pressed for copying.
        String styleCss = "<style>" +
                "* { -webkit-user-select: none !important; user-select: none !important; -webkit-touch-callout: none !important; }" +
                "body { margin:0; padding:0; }" +
                "</style>";
        wbvSoal.getSettings().setJavaScriptEnabled(true);
        wbvSoal.loadDataWithBaseURL("http://bar", styleCss + teks, "text/html", "utf-8", "");

        String gambar = soal.getGambar();
        // The literal text "null" is treated the same as a missing image.
        if (gambar == null || gambar.isEmpty() || gambar.matches("null")) {
            imgSoal.setVisibility(View.GONE);
        } else {
            imgSoal.setVisibility(View.VISIBLE);
            imgSoal.setImageBitmap(module.decodeImage(gambar));
        }

        // The doubt box follows the saved status of this question and is checked only when that
        // status is 2.
        chkRagu.setChecked(itemNomor.get(posisi).getStatus() == 2);

        // itemPilihan is cleared for every question and refilled only for type 1, so other types
        // show no options.
        itemPilihan.clear();
        // Without this flag, clearing edtJawaban would fire the TextWatcher. Because posisi
        // already points to the new question, that would overwrite its saved answer with an empty
        // string.
        isiJawaban = true;
        edtJawaban.setText("");
        // Type "1" uses the option list. Type "3" reads its text answer from a stored option row.
        // Any other type reads a plain stored answer.
        if (soal.getTipe().matches("1")) {
            itemPilihan.addAll(dba.getOpsiSoal(soal.getId(), nis, config));
            recJawaban.setVisibility(View.VISIBLE);
            edtJawaban.setVisibility(View.GONE);
        } else {
            recJawaban.setVisibility(View.GONE);
            edtJawaban.setVisibility(View.VISIBLE);
            if (soal.getTipe().matches("3")) {
                // jawaban isian tersimpan sebagai opsi "<id_soal>-<jawaban>"
                List<DataPilihan> isian = dba.getOpsiSoal(soal.getId(), nis, config);
                if (!isian.isEmpty()) edtJawaban.setText(isian.get(0).getOpsi());
            } else {
                String jawaban = dba.getJawaban(soal.getId(), nis);
                // "0" marks that no answer is stored, so the field stays empty instead of showing
                // 0.
                if (!jawaban.matches("0")) edtJawaban.setText(jawaban);
            }
        }
        isiJawaban = false;
        // A full refresh is used because the whole option list was replaced.
        adapterJawaban.notifyDataSetChanged();
    }

    private void pilihJawaban(int position) {
        DataSoal soal = itemSoal.get(posisi);
        DataPilihan pilihan = itemPilihan.get(position);

        // Multi-select example: with a limit of 2 and two options already chosen, tapping a chosen
        // option clears it. Tapping a third shows the limit toast and saves nothing.
        if (soal.getJml_opsi_pilih() > 1) {
            int dipilih = 0;
            for (DataPilihan p : itemPilihan) dipilih += p.getJawab();

            if (pilihan.getJawab() == 1) {
                pilihan.setJawab(0);
            } else if (dipilih >= soal.getJml_opsi_pilih()) {
                Toast.makeText(ExamActivity.this, "Pilih Maksimal " + soal.getJml_opsi_pilih() + " Jawaban", Toast.LENGTH_SHORT).show();
                return;
            } else {
                pilihan.setJawab(1);
            }
            // Only the tapped option's row is written, as "1" or "0", and only its view is redrawn
            // with the "UPDATE_COLOR" payload.
            dba.updateJawaban(pilihan.getIdopsi(), String.valueOf(pilihan.getJawab()), nis);
            adapterJawaban.notifyItemChanged(position, "UPDATE_COLOR");
        } else {
            // Single choice: every stored option of the question is reset before the tapped one is
            // set to "1", so at most one stays chosen.
            dba.resetJawaban(soal.getId(), nis);
            dba.updateJawaban(pilihan.getIdopsi(), "1", nis);
            // Only options whose state changes are redrawn. Moving from option 0 to option 2, for
            // example, redraws just those two.
            for (int i = 0; i < itemPilihan.size(); i++) {
                int jawab = i == position ? 1 : 0;
                if (itemPilihan.get(i).getJawab() != jawab) {
                    itemPilihan.get(i).setJawab(jawab);
                    adapterJawaban.notifyItemChanged(i, "UPDATE_COLOR");
                }
            }
        }
        // Status is recomputed after each saved change. The limit-toast path returns before this,
        // so the status stays as it was.
        simpanStatus();
    }

    private void simpanIsian(String jawaban) {
        DataSoal soal = itemSoal.get(posisi);
        if (soal.getTipe().matches("3")) {
            // The stored id begins with jenis, and stripping it gives the bare id. For example,
            // jenis "U" and id "U15" give "15".
            String idsoal = soal.getId().substring(jenis.length());
            // The previous text-answer row is deleted first, so an emptied field leaves no answer
            // row behind.
            dba.deleteOpsiSoal(soal.getId(), nis);
            if (!jawaban.isEmpty()) {
                // The new row's id is idsoal + "-" + jawaban, for example "15-Jakarta", and it is
                // marked chosen with "1". Integer.parseInt requires nomor to be numeric.
                dba.addOpsi(idsoal + "-" + jawaban, Integer.parseInt(soal.getNomor()), idujian, idsoal,
                        jawaban, "", soal.getSuara(), "1", nis, jenis);
            }
        } else {
            // Other non-choice types write the text straight into the question's answer, including
            // empty text.
            dba.updateJawaban(soal.getId(), jawaban, nis);
        }
        simpanStatus();
    }

    // status nomor soal: 0 belum dijawab, 1 dijawab, 2 ragu-ragu
    private void simpanStatus() {
        int status = 0;
        // A checked doubt box overrides any answer. For type 1, any chosen option gives 1; for
        // other types, non-blank text gives 1.
        if (chkRagu.isChecked()) {
            status = 2;
        } else if (itemSoal.get(posisi).getTipe().matches("1")) {
            for (DataPilihan p : itemPilihan) {
                if (p.getJawab() == 1) status = 1;
            }
        } else if (!edtJawaban.getText().toString().trim().isEmpty()) {
            status = 1;
        }
        itemNomor.get(posisi).setStatus(status);
        // The in-memory grid entry and the stored status are updated together, so they match.
        dba.updateStatusSoal(itemSoal.get(posisi).getId(), status, nis);
        adapterNomor.notifyItemChanged(posisi);
    }

    private void dialog_selesai() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Selesai Ujian");
        builder.setMessage("Apakah anda yakin ingin menyelesaikan ujian dan mengunggah jawaban?");
        builder.setPositiveButton("YA", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                keUpload();
            }
        });
        builder.setNegativeButton("TIDAK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // TIDAK only closes the dialog, and the exam continues.
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void keUpload() {
        // Cancelled first so that onFinish cannot call keUpload a second time after the screen
        // leaves.
        timer.cancel();
        Intent intent = new Intent(ExamActivity.this, UploadActivity.class);
        // Passes the prefixed exam key, unlike the raw IDUJIAN extra this screen received.
        intent.putExtra("IDUJIAN", jenis + idujian);
        intent.putExtra("NAMAUJIAN", ujian);
        intent.putExtra("NAMAMAPEL", mapel);
        intent.putExtra("JENIS", jenis);
        intent.putExtra("DISPLAY", display);
        startActivity(intent);
        finish();
    }

    // dipanggil SecureFrameLayout saat sentuhan tertutup jendela lain, dan oleh logoutReceiver
    public void forceLogoutOverlay() {
        // Calls made after the activity has started finishing, such as repeated broadcasts, are
        // ignored.
        if (isFinishing()) return;
        // The timer is cancelled before the session ends, so onFinish cannot also start an upload.
        timer.cancel();
        sessionManager.logout();
        Toast.makeText(ExamActivity.this, "Terdeteksi aplikasi lain saat ujian, silahkan login kembali", Toast.LENGTH_LONG).show();
        startActivity(new Intent(ExamActivity.this, LoginActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        // The timer and receiver were both set up in onCreate. The receiver must be unregistered
        // here, or it keeps a reference to this activity.
        timer.cancel();
        unregisterReceiver(logoutReceiver);
        super.onDestroy();
    }
}
