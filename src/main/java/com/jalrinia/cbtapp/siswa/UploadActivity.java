/*
 * Shows a finished exam's details, collects its locally stored multiple-choice and essay answers
 * from SQLite, and on confirmation posts them with Volley to the upload endpoint using the
 * session's bearer token. onCreate reads the intent extras and session, then runs getWaktu,
 * getJawaban_pg and getJawaban_es; each opens and closes its own database handle and fills fields
 * that getParams later reads. The main button does double duty: when its label is "UNGGAH" it
 * opens the confirmation dialog, and with any other label it marks the exam status 3, deletes the
 * local questions and options, and returns to the menu. A successful upload relabels the button,
 * so the next tap takes that cleanup path.
 */
package com.jalrinia.cbtapp.siswa;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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
import com.jalrinia.cbtapp.R;
import com.jalrinia.cbtapp.app.AppController;
import com.jalrinia.cbtapp.guru.MenuGuruActivity;
import com.jalrinia.cbtapp.utils.DBAdapter;
import com.jalrinia.cbtapp.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends AppCompatActivity {

    ImageView imgBack;
    TextView txtUjian, txtMapel, txtNis, txtNama, txtKeterangan;
    Button btnMulai;

    /**
     * jawabanpg and jawabanessay are built once in onCreate and read again by simpanJawaban and
     * getParams. ACCESS_TOKEN starts empty and is then replaced by the session token.
     */
    String idujian, ujian, mapel, nis, nama, waktu_mulai, waktu_akhir, jenis, jawabanpg, jawabanessay, ACCESS_TOKEN = "";
    /**
     * sisa_waktu is sent as durasi_pengerjaan, and jml_pg as jml_soal_pg. A display value of 1
     * opens HasilActivity after a successful upload.
     */
    int sisa_waktu, jml_pg, display;

    protected Cursor cursor;
    protected SQLiteDatabase db;
    private ProgressDialog progressDialog;
    SessionManager sessionManager;
    /**
     * Built with the activity as its context when the instance is constructed, before onCreate
     * runs.
     */
    DBAdapter dba = new DBAdapter(this);
    private static final String TAG = UploadActivity.class.getSimpleName();
    String tag_json_obj = "json_obj_req";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);

        //getIntent
        idujian = getIntent().getStringExtra("IDUJIAN");
        ujian = getIntent().getStringExtra("NAMAUJIAN");
        mapel = getIntent().getStringExtra("NAMAMAPEL");
        jenis = getIntent().getStringExtra("JENIS");
        // Defaults to 0 when the caller omits the extra, so no result screen is opened unless 1 is
        // passed.
        display = getIntent().getIntExtra("DISPLAY",0);

        // SessionManager
        sessionManager = new SessionManager(UploadActivity.this);
        HashMap<String, String> user = sessionManager.getUserDetails();
        nis = user.get("key_nis");
        nama = user.get("key_nama");
        ACCESS_TOKEN = user.get("key_token");

        // Both values are read once here; the upload sends these snapshots, not values re-read at
        // send time.
        jml_pg = dba.jumlahSoalPg(idujian, nis);
        sisa_waktu = dba.getsisawaktu(idujian, nis);

        imgBack = (ImageView) findViewById(R.id.imgBack);
        txtUjian = (TextView) findViewById(R.id.txtUjian);
        txtMapel = (TextView) findViewById(R.id.txtMapel);
        txtNis = (TextView) findViewById(R.id.txtNis);
        txtNama = (TextView) findViewById(R.id.txtNama);
        txtKeterangan = (TextView) findViewById(R.id.txtKeterangan);
        btnMulai = (Button) findViewById(R.id.btnMulai);

        txtUjian.setText(ujian);
        txtMapel.setText(mapel);
        txtNis.setText(nis);
        txtNama.setText(nama);
        final TextView txtJawabanpg = (TextView) findViewById(R.id.txtJawabanpg);
        final TextView txtJawabanes = (TextView) findViewById(R.id.txtJawabanes);

        // These loaders must run before the setText calls below and before any upload, because
        // simpanJawaban sends the strings they build.
        getWaktu();
        getJawaban_pg();
        getJawaban_es();

        txtJawabanpg.setText(jawabanpg);
        txtJawabanes.setText(jawabanessay);

        //setview
        txtJawabanpg.setVisibility(View.GONE);
        txtJawabanes.setVisibility(View.GONE);

        btnMulai.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // matches() compares the whole uppercased label, so only the exact text "UNGGAH"
                // opens the dialog. "UNGGAH SELESAI, KEMBALI KE MENU" falls to the cleanup branch.
                if (btnMulai.getText().toString().toUpperCase().matches("UNGGAH")) {
                    dialog_unggah();
                }else{
                    dba.updateStatusUjian(idujian, 3, nis);
                    // Removing the jenis text from idujian gives the id the local tables are keyed
                    // by for deletion; for example, "12UH" with jenis "UH" becomes "12".
                    dba.deleteSoalMapel(idujian.replace(jenis, ""), nis, jenis);
                    dba.deleteOpsiMapel(idujian.replace(jenis, ""), nis, jenis);
                    kembaliKeMenu(UploadActivity.this);
                    finish();
                }
            }
        });

        // The back image is hidden, so the button is the only on-screen way out.
        imgBack.setVisibility(View.GONE);
        imgBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(UploadActivity.this, MenuSiswaActivity.class));
                finish();
            }
        });
    }

    // akun guru (remedial dari menu guru) kembali ke menu guru, seperti LoginActivity memilih menu;
    // siswa ke menu siswa yang dibuka ulang
    static void kembaliKeMenu(Activity activity) {
        // Accounts whose session key_akun equals "guru" go back to MenuGuruActivity.
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance forward and closes the activities
        // above it.
        if ("guru".equals(new SessionManager(activity).getUserDetails().get(SessionManager.key_akun))) {
            activity.startActivity(new Intent(activity, MenuGuruActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else {
            // The static student-menu instance is finished and a new one started, so the student
            // menu is rebuilt with the updated exam status.
            MenuSiswaActivity.menusiswaactivity.finish();
            activity.startActivity(new Intent(activity, MenuSiswaActivity.class));
        }
    }

    /**
     * Both times default to "00:00" and keep that value when no tb_ujian row matches this exam and
     * student.
     */
    private void getWaktu(){
        waktu_mulai = "00:00";
        waktu_akhir = "00:00";

        String selectquery = "SELECT * FROM tb_ujian WHERE id = ? AND siswa = ?;";
        db = new DBAdapter(UploadActivity.this).getWritableDatabase();
        cursor = db.rawQuery(selectquery, new String[]{String.valueOf(idujian), String.valueOf(nis)});

        // Each row overwrites the previous one, so when several rows match, the last row's times
        // are kept.
        if (cursor.moveToFirst()) {
            do {
                waktu_mulai = cursor.getString(cursor.getColumnIndex("mulai"));
                waktu_akhir = cursor.getString(cursor.getColumnIndex("akhir"));
            } while (cursor.moveToNext());
        }
        else{
            waktu_mulai = "00:00";
            waktu_akhir = "00:00";
        }
        cursor.close();
        db.close();
    }

    /**
     * Joins the options marked jawaban = 1 to their questions to get each question's type. Option
     * ids are grouped per question in query order, which is why a LinkedHashMap is used. The
     * groups are then joined with ", ".
     */
    private void getJawaban_pg(){
        jawabanpg = "";
        String selectquery= "SELECT o.soal, o.id, s.tipe FROM tb_opsi o INNER JOIN tb_soal s ON o.soal = s.id WHERE o.jawaban = 1 AND o.mapel = ? AND o.siswa = ? ORDER BY o.soal, o.nomor";
        db = new DBAdapter(UploadActivity.this).getWritableDatabase();
        cursor = db.rawQuery(selectquery, new String[]{String.valueOf(idujian), String.valueOf(nis)});

        Map<String, ArrayList<String>> jawaban = new LinkedHashMap<>();
        Map<String, String> tipesoal = new HashMap<>();

        if (cursor.moveToFirst()) {
            do {
                String soal = cursor.getString(cursor.getColumnIndex("soal"));
                String idjawaban = cursor.getString(cursor.getColumnIndex("id"));
                String tipe = cursor.getString(cursor.getColumnIndex("tipe"));

                // A question's type is recorded the first time it appears; later rows for that
                // question only add option ids.
                if (!jawaban.containsKey(soal)) {
                    jawaban.put(soal, new ArrayList<String>());
                    tipesoal.put(soal, tipe);
                }

                jawaban.get(soal).add(idjawaban);
            } while (cursor.moveToNext());

            StringBuilder jawabanBuilder = new StringBuilder();
            boolean isFirstEntry = true;

            for (Map.Entry<String, ArrayList<String>> entry : jawaban.entrySet()) {
                if (!isFirstEntry) {
                    jawabanBuilder.append(", ");
                }

                String soal = entry.getKey();
                String tipe = tipesoal.get(soal);
                ArrayList<String> idjawaban = entry.getValue();

                // Type 3 questions send only the last part of the first answer id
                if (tipe != null && tipe.equals("3")) {
                    // For example, a first id "A-7-2" becomes "2", giving "soal-2"; an id without
                    // a dash is used whole. For any other type, question "5" with options "a" and
                    // "b" becomes "5-[a,b]".
                    String idjawabanfinal = idjawaban.get(0);
                    if (idjawabanfinal.contains("-")) {
                        String[] parts = idjawabanfinal.split("-");
                        idjawabanfinal = parts[parts.length - 1];
                    }
                    jawabanBuilder.append(soal).append("-").append(idjawabanfinal);
                } else {
                    jawabanBuilder.append(soal).append("-[");

                    for (int i = 0; i < idjawaban.size(); i++) {
                        jawabanBuilder.append(idjawaban.get(i));

                        if (i < idjawaban.size() - 1) {
                            jawabanBuilder.append(",");
                        }
                    }
                    jawabanBuilder.append("]");
                }

                isFirstEntry = false;
            }

            jawabanpg = jawabanBuilder.toString();
        }
        else{
            // When no answer rows exist, this placeholder text is what gets uploaded.
            jawabanpg = "Tidak ada jawaban";
        }
        cursor.close();
        db.close();
    }

    /**
     * Reads rows whose soal is 'essay' in nomor order and builds "number@answer" pairs joined by
     * "^". The number is the row id with "essay" removed, trimmed, then stripped of jenis. For
     * example, with jenis "UH", the rows ("essay 1UH", "x") and ("essay 2UH", "y") give "1@x^2@y".
     */
    private void getJawaban_es(){
        jawabanessay = "";
        String selectquery = "SELECT * FROM tb_opsi WHERE soal = 'essay' AND mapel = ? AND siswa = ? ORDER BY nomor";
        db = new DBAdapter(UploadActivity.this).getWritableDatabase();
        cursor = db.rawQuery(selectquery, new String[]{String.valueOf(idujian), String.valueOf(nis)});

        if (cursor.moveToFirst()) {
            // tot marks the first row, so the string does not start with a "^" separator.
            int tot = 0;
            do {
                if (tot == 0) {
                    String nomorsoal = cursor.getString(cursor.getColumnIndex("id")).replace("essay", "").trim().replace(jenis,"");
                    jawabanessay = nomorsoal+"@"+cursor.getString(cursor.getColumnIndex("jawaban"));
                }
                else {
                    String nomorsoal = cursor.getString(cursor.getColumnIndex("id")).replace("essay", "").trim().replace(jenis,"");
                    jawabanessay = jawabanessay + "^" + nomorsoal+"@"+cursor.getString(cursor.getColumnIndex("jawaban"));
                }
                tot++;
            } while (cursor.moveToNext());
        }
        else{
            jawabanessay = "Tidak ada jawaban";
        }
        cursor.close();
        db.close();
    }

    /**
     * The "Ya" button starts the upload and then closes the dialog; "Tidak" only closes it.
     */
    private void dialog_unggah() {
        final Dialog dialog = new Dialog(UploadActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_unggah);

        final Button btnYa = (Button) dialog.findViewById(R.id.btnYa);
        Button btnTd = (Button) dialog.findViewById(R.id.btnTd);

        btnTd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        btnYa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                simpanJawaban();
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Shows a score and status in a dialog. Integer.valueOf throws NumberFormatException if nilai
     * is not a plain integer.
     */
    private void dialog_hasil(String nilai, String status) {
        final Dialog dialog = new Dialog(UploadActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_hasil_upload);

        final TextView txtNilai = (TextView) dialog.findViewById(R.id.txtNilai);
        final TextView txtStatus = (TextView) dialog.findViewById(R.id.txtStatus);
        final Button btnTutup = (Button) dialog.findViewById(R.id.btnTutup);

        txtNilai.setText(nilai);
        txtStatus.setText(status);

        int i = Integer.valueOf(nilai);
        // Scores below 60 turn red and the rest turn green, so "59" is red and "60" is green.
        if (i < 60) {
            txtNilai.setTextColor(Color.parseColor("#D32F2F"));
        }
        else {
            txtNilai.setTextColor(Color.parseColor("#388E3C"));
        }

        btnTutup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    private void simpanJawaban() {
        // Strips the jenis text from the multiple-choice string and stores the result back in the
        // field, so a repeated tap sends the same value.
        jawabanpg = jawabanpg.replace(jenis, "");
        progressDialog = new ProgressDialog(UploadActivity.this);
        progressDialog.setMessage("Mengirim Jawaban ke Server");
        progressDialog.show();
        // The progress dialog cannot be dismissed by the user while the request is in flight. Each
        // response and error path dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://cbt.example/api/v1/upload-jawaban", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Response: " + response.toString());
                try {
                    JSONObject jsonObj = new JSONObject(response);

                    String success = jsonObj.getString("success");
                    // success is read with getString, so a JSON boolean true arrives as the text
                    // "true".
                    if (success.matches("true")) {
                        dba.updateStatusUjian(idujian, 3, nis);
                        Toast.makeText(UploadActivity.this, "Jawaban Berhasil Dikirim", Toast.LENGTH_SHORT).show();
                        // The new label no longer matches "UNGGAH", so the next button tap runs
                        // the cleanup branch in onCreate.
                        btnMulai.setText("UNGGAH SELESAI, KEMBALI KE MENU");
                        if (display==1){
                            // HasilActivity receives the student, exam, jenis and question count,
                            // and this screen is finished.
                            Intent i = new Intent(UploadActivity.this, HasilActivity.class);
                            i.putExtra("NIS",nis);
                            i.putExtra("IDUJIAN",idujian);
                            i.putExtra("JENIS",jenis);
                            i.putExtra("JMLSOALPG",jml_pg);
                            startActivity(i);
                            finish();
                        }
                    }
                    else if (success.matches("false")){
                        String message = jsonObj.getString("message");
                        // The server reports that this exam is already stored. The code treats
                        // this like a success: it sets the local status and relabels the button,
                        // so the student can leave.
                        if (message.matches("Data ujian sudah ada!")){
                            dba.updateStatusUjian(idujian, 3, nis);
                            Toast.makeText(UploadActivity.this, "Jawaban Telah Dikirim", Toast.LENGTH_SHORT).show();
                            btnMulai.setText("UNGGAH SELESAI, KEMBALI KE MENU");
                            if (display==1){
                                Intent i = new Intent(UploadActivity.this, HasilActivity.class);
                                i.putExtra("NIS",nis);
                                i.putExtra("IDUJIAN",idujian);
                                i.putExtra("JENIS",jenis);
                                i.putExtra("JMLSOALPG",jml_pg);
                                startActivity(i);
                                finish();
                            }
                        }
                        else{
                            Toast.makeText(UploadActivity.this, "Gagal Mengirim Jawaban, Silahkan Ulangi", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        Toast.makeText(UploadActivity.this, "Gagal Mengirim Jawaban, Silahkan Ulangi", Toast.LENGTH_SHORT).show();
                    }
                    progressDialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(UploadActivity.this, "Gagal Mengirim Jawaban, Silahkan Ulangi.", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error: " + error.getMessage());
                // In Volley, NoConnectionError is a subclass of NetworkError, so it must be
                // checked first or it would show "Network Error".
                if (error instanceof NoConnectionError) {
                    Toast.makeText(UploadActivity.this, "No Connection Error", Toast.LENGTH_LONG).show();
                } else if (error instanceof ServerError) {
                    Toast.makeText(UploadActivity.this, "Server Error", Toast.LENGTH_LONG).show();
                } else if (error instanceof AuthFailureError) {
                    Toast.makeText(UploadActivity.this, "Auth Error", Toast.LENGTH_LONG).show();
                } else if (error instanceof ParseError) {
                    Toast.makeText(UploadActivity.this, "Parse Error", Toast.LENGTH_LONG).show();
                } else if (error instanceof NetworkError) {
                    Toast.makeText(UploadActivity.this, "Network Error", Toast.LENGTH_LONG).show();
                } else if (error instanceof TimeoutError) {
                    Toast.makeText(UploadActivity.this, "Timeout Error", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(UploadActivity.this, "Gagal Mengirim Jawaban, Coba Ulangi Proses Unggah.", Toast.LENGTH_LONG).show();
                }
                progressDialog.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                String idmapel = idujian.replace(jenis, "");

                params.put("nis", nis);
                params.put("id_ujian", idmapel);
                params.put("waktu_mulai", "");
                params.put("waktu_akhir", "");
                params.put("durasi_pengerjaan", String.valueOf(sisa_waktu));
                params.put("jawaban_pg", jawabanpg);
                params.put("jawaban_essay", jawabanessay);
                params.put("jenis", jenis);
                params.put("jml_soal_pg", String.valueOf(jml_pg));
                return params;
            }

            @Override
            public Map getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer "+ACCESS_TOKEN);
                return headers;
            }
        };

        // Sets a 60-second timeout with one retry and the default backoff. A retried POST may
        // reach the server twice; the "Data ujian sudah ada!" branch treats that duplicate as
        // already sent.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(postRequest, tag_json_obj);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Toast.makeText(UploadActivity.this, "Anda tidak bisa kembali ke Ujian", Toast.LENGTH_SHORT).show();
        return false;
    }
}
