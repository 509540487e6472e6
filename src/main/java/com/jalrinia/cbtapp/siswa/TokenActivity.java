/*
 * Shows the details of one exam passed in by Intent, takes an access token typed by the student,
 * and checks it against the server with the session's bearer credentials. On a "true" status it
 * records the exam through DBAdapter and hands over to ExamActivity. On creation it also downloads
 * config rows, replaces the local copy with them, and then looks for installed apps listed under
 * "blocked_app", opening BlockedActivity for the first match. Both requests share the
 * progressDialog field. Every resume re-checks the overlay permission, which can prompt the user
 * or close the screen.
 */
package com.jalrinia.cbtapp.siswa;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.jalrinia.cbtapp.BlockedActivity;
import com.jalrinia.cbtapp.R;
import com.jalrinia.cbtapp.app.AppController;
import com.jalrinia.cbtapp.utils.DBAdapter;
import com.jalrinia.cbtapp.utils.Module;
import com.jalrinia.cbtapp.utils.NoPasteEditText;
import com.jalrinia.cbtapp.utils.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenActivity extends AppCompatActivity {
    Button btnMulai;
    TextView txtUjian, txtMapel, txtWaktu, txtJumlah;
    NoPasteEditText edtToken;
    /**
     * Filled from Intent extras and SessionManager in onCreate. The network callbacks read them
     * later, so onCreate must run before any request is queued.
     */
    String nis, ujian, mapel, idujian, jenis, imgserver;
    int display, waktu, jumlah;
    SessionManager sessionManager;
    Module module = new Module();
    /**
     * Replaced by each of cekConfig and cekToken. Callbacks read the field when they run, so they
     * dismiss whichever dialog was created last.
     */
    private ProgressDialog progressDialog;
    private boolean accessibilityDialogShown = false;
    private static final String TAG = TokenActivity.class.getSimpleName();
    String tag_json_obj = "json_obj_req";
    /**
     * Holds the most recently created instance, assigned in onCreate.
     */
    public static Activity tokenactivity;
    NotificationManager notificationManager;
    DBAdapter dba = new DBAdapter(this);
    /**
     * Starts empty and is overwritten from the session in onCreate. It is sent as "Bearer <token>"
     * on both requests.
     */
    String blokapp, ACCESS_TOKEN = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_token);
        tokenactivity = this;
        sessionManager = new SessionManager(this);

        HashMap<String, String> user = sessionManager.getUserDetails();
        nis = user.get("key_nis");
        ACCESS_TOKEN = user.get("key_token");

        idujian = getIntent().getStringExtra("IDUJIAN");
        ujian = getIntent().getStringExtra("UJIAN");
        mapel = getIntent().getStringExtra("MAPEL");
        // getIntExtra falls back to 0 when an extra is absent, so a missing duration shows as "0
        // Menit" and is stored as 0 ms.
        waktu = getIntent().getIntExtra("WAKTU", 0);
        jumlah = getIntent().getIntExtra("JUMLAH", 0);
        display = getIntent().getIntExtra("DISPLAY", 0);
        jenis = getIntent().getStringExtra("JENIS");

        txtUjian = findViewById(R.id.txtUjian);
        txtMapel = findViewById(R.id.txtMapel);
        txtWaktu = findViewById(R.id.txtWaktu);
        txtJumlah = findViewById(R.id.txtJumlah);
        edtToken = findViewById(R.id.edtToken);
        btnMulai = findViewById(R.id.btnMulai);

        // Long-press, text selection and keyboard suggestions are all turned off, so the token has
        // to be typed character by character.
        edtToken.setLongClickable(false);
        edtToken.setTextIsSelectable(false);
        edtToken.setFocusableInTouchMode(true);
        edtToken.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // The autofill API only exists from Android O, hence the version guard.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            edtToken.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);

        // Returning false from onCreateActionMode stops the cut/copy/paste toolbar from ever
        // appearing.
        edtToken.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });

        txtUjian.setText(ujian);
        txtMapel.setText(mapel);
        txtWaktu.setText(String.valueOf(waktu) + " Menit");
        txtJumlah.setText(String.valueOf(jumlah) + " Soal");

        btnMulai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // matches("") on the trimmed text is true only for an empty string. A token of
                // only spaces therefore shows the "Isi Token" toast and sends nothing.
                if (edtToken.getText().toString().trim().matches("")) {
                    Toast.makeText(TokenActivity.this, "Isi Token", Toast.LENGTH_SHORT).show();
                } else {
                    cekToken();
                }
            }
        });

        ImageView imgBack = findViewById(R.id.imgBack);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });

        // Runs on every creation, behind a non-cancelable dialog, before the student can press the
        // start button.
        cekConfig();
    }

    /**
     * Posts the exam id, token, type and student number, then either starts the exam or reports
     * the server's status or error as a toast.
     */
    private void cekToken() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Memeriksa Token Ujian");
        progressDialog.show();
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        // Volley delivers both listeners on the main thread, so the toasts and activity launches
        // inside them are allowed.
        StringRequest strReq = new StringRequest(Request.Method.POST, "https://cbt.example/api/v1/cek-token", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Response: " + response.toString());
                try {
                    JSONObject jObj = new JSONObject(response);
                    // getString also converts a JSON boolean, so both true and "true" pass the
                    // exact full-string match below. Any other value is shown to the user as-is.
                    String hasil = jObj.getString("status");

                    if (hasil.matches("true")) {
                        module.getTime();
                        // Converts minutes to milliseconds, e.g. 90 becomes 90 × 60 × 1000 =
                        // 5,400,000. This stays within int range only below about 35,791 minutes.
                        dba.addUjian(idujian, mapel, waktu * 60 * 1000, module.getTime(), "00:00", nis, jenis);
                        // Extra names differ from the incoming ones: UJIAN becomes NAMAUJIAN and
                        // MAPEL becomes NAMAMAPEL. CONFIG is passed as an empty string.
                        Intent intent = new Intent(TokenActivity.this, ExamActivity.class);
                        intent.putExtra("IDUJIAN", idujian);
                        intent.putExtra("NAMAUJIAN", ujian);
                        intent.putExtra("NAMAMAPEL", mapel);
                        intent.putExtra("JENIS", jenis);
                        intent.putExtra("CONFIG", "");
                        intent.putExtra("DISPLAY", display);

                        startActivity(intent);
                        // Finishing removes the token screen, so pressing back from the exam
                        // cannot return here.
                        finish();
                    } else {
                        Toast.makeText(TokenActivity.this, hasil, Toast.LENGTH_SHORT).show();
                    }

                    progressDialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(TokenActivity.this, "Token Tidak Valid", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error: " + error.getMessage());
                // In Volley, NoConnectionError is a subclass of NetworkError, so it must be tested
                // first or an offline device would show "Network Error".
                if (error instanceof NoConnectionError) {
                    Toast.makeText(TokenActivity.this, "No Connection Error", Toast.LENGTH_LONG).show();
                } else if (error instanceof ServerError) {
                    Toast.makeText(TokenActivity.this, "Server Error", Toast.LENGTH_LONG).show();
                } else if (error instanceof AuthFailureError) {
                    Toast.makeText(TokenActivity.this, "Auth Error", Toast.LENGTH_LONG).show();
                } else if (error instanceof ParseError) {
                    Toast.makeText(TokenActivity.this, "Parse Error", Toast.LENGTH_LONG).show();
                } else if (error instanceof NetworkError) {
                    Toast.makeText(TokenActivity.this, "Network Error", Toast.LENGTH_LONG).show();
                } else if (error instanceof TimeoutError) {
                    Toast.makeText(TokenActivity.this, "Timeout Error", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(TokenActivity.this, "Gagal Mengambil Token Ujian, Coba Ulangi.", Toast.LENGTH_LONG).show();

                }
                progressDialog.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id_ujian", idujian);
                params.put("token", edtToken.getText().toString().trim().toUpperCase());
                params.put("jenis", jenis);
                params.put("nis", nis);
                return params;
            }

            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + ACCESS_TOKEN);
                return headers;
            }
        };

        // Allows one retry. With a multiplier of 1.0, Volley doubles the timeout for that retry
        // (60 s then 120 s), so an error can take up to about three minutes to appear.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                60000, // 60 detik timeout
                1,
                1.0f
        ));

        AppController.getInstance().addToRequestQueue(strReq, tag_json_obj);
    }

    /**
     * Clears the local config and refills it from the server. Only after a successful parse does
     * it run cekApp. Any exception while setting up ends the activity.
     */
    private void cekConfig() {
        try {
            DBAdapter adapter = new DBAdapter(this);
            // The local rows are deleted before the request is sent. If the request fails, the
            // store stays empty and cekApp is never reached.
            adapter.jumlahConfig();
            adapter.deleteConfigAll();

            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Memulai Ujian");
            progressDialog.show();
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);

            StringRequest strReq = new StringRequest(Request.Method.GET, "https://cbt.example/user/cek", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d(TAG, "Response: " + response.toString());
                    try {
                        JSONObject jObj = new JSONObject(response);
                        // A reply without a "config" array throws here, so the outer catch
                        // dismisses the dialog and the app check is skipped.
                        JSONArray jsonConfig = jObj.getJSONArray("config");

                        for (int i = 0; i < jsonConfig.length(); i++) {
                            // The per-row try lets one malformed row be skipped while the
                            // remaining rows are still stored.
                            try {
                                JSONObject row = jsonConfig.getJSONObject(i);

                                dba.addConfig(row.getString("id"), row.getString("config_name"),
                                        row.getString("config_setting"));

                                String config_name = row.getString("config_name");
                                String config_setting = row.getString("config_setting");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Must come after the loop, because cekApp reads "blocked_app" back from
                        // the rows just stored.
                        cekApp();
                        progressDialog.dismiss();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Error: " + error.getMessage());
                    progressDialog.dismiss();
                }
            }) {
                @Override
                public Map getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", "Bearer " + ACCESS_TOKEN);
                    return headers;
                }
            };

            strReq.setRetryPolicy(new DefaultRetryPolicy(
                    60000, // 60 detik timeout
                    1,
                    1.0f
            ));
            AppController.getInstance().addToRequestQueue(strReq, tag_json_obj);
        } catch (Exception err) {
            Toast.makeText(this, "Uninstall Aplikasi dan Install Versi Baru", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    // Config "blocked_app" holds comma-separated "name-package" entries
    public void cekApp() {
        // For "A-com.a,B-com.b" this yields "A-com.a" and "B-com.b", and each is then split into a
        // display name and a package.
        String[] coba = dba.getConfig("blocked_app").split(",");
        List<String> listapp = new ArrayList<>(Arrays.asList(coba));

        for (int i = 0; i < listapp.size(); i++) {
            String projects[] = listapp.get(i).split("-");
            if (projects.length < 2) continue; // entri tanpa "nama-package" dilewati
            List<String> projectList = new ArrayList<String>(Arrays.asList(projects));

            for (int j = 0; j < projectList.size(); j++) {
                // Only the first two parts are used, so "A-com.a-x" checks package "com.a".
                String nama = projectList.get(0);
                String pack = projectList.get(1);

                if (module.appInstalledOrNot(pack, TokenActivity.this)) {
                    // Pushing both indexes past their bounds ends both loops at the first
                    // installed match. As a result, only one BlockedActivity is started.
                    j = projectList.size() + 1;
                    i = listapp.size() + 1;

                    Intent blocked = new Intent(this, BlockedActivity.class);
                    blocked.putExtra("NAMA", nama);
                    startActivity(blocked);
                }
            }
        }
    }

    /**
     * Checks the overlay permission only on API 23 and above, where Settings.canDrawOverlays
     * exists. Low-RAM devices are skipped entirely and never see the dialog.
     */
    private void checkOverlayPermission() {
        // Izin Overlay hanya diperlukan untuk API Android 6.0 (API level 23) ke atas
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Cek apakah izin sudah diberikan
            if (!((ActivityManager) getSystemService(ACTIVITY_SERVICE)).isLowRamDevice()) {
                // When the permission is missing, the non-cancelable dialog leaves only two ways
                // out: open settings or leave.
                if (!Settings.canDrawOverlays(this)) {
                    // Jika izin belum diberikan, buat dan tampilkan dialog
                    showPermissionDialog();
                }
            }
        }
        // Untuk Android di bawah API 23, izin sudah diberikan saat instalasi, jadi tidak ada yang perlu dilakukan.
    }

    /**
     * The positive button opens the overlay settings page for this package. Returning from that
     * page triggers onResume, which checks again and shows the dialog again if the permission is
     * still off.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Izin Dibutuhkan");
        builder.setMessage("Aplikasi ini memerlukan izin 'Tampilkan di Atas Aplikasi Lain' agar dapat berfungsi. " +
                "Aktifkan izin ini di pengaturan. Jika tidak, aplikasi akan ditutup.");
        builder.setPositiveButton("Buka Pengaturan", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Membawa pengguna ke halaman pengaturan izin
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                // The "package:" URI makes settings open directly on this app's entry rather than
                // the full list.
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        });
        builder.setNegativeButton("Keluar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Menutup aplikasi jika pengguna menolak
                Toast.makeText(TokenActivity.this, "Aplikasi ditutup karena izin tidak diaktifkan.", Toast.LENGTH_SHORT).show();
                // Closes only this activity, not other screens of the app.
                finish();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkOverlayPermission();
    }
}
