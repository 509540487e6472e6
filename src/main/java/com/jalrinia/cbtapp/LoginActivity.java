/*
 * Runs the launch-time gate and the login flow. It first refuses to start in a virtual or cloned
 * environment, then skips the form when SessionManager already holds a login. Otherwise it
 * validates the form, posts the credentials through Retrofit, stores the returned session and
 * opens the teacher or student menu. Network callbacks are moved onto the UI thread before
 * hasilLogin or selesaiMenunggu touch views. login shows the progress dialog and disables the
 * button, and both the response path and the failure path end in selesaiMenunggu, which undoes
 * both.
 */
package com.jalrinia.cbtapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalrinia.cbtapp.guru.MenuGuruActivity;
import com.jalrinia.cbtapp.network.ApiClient;
import com.jalrinia.cbtapp.network.ApiInterface;
import com.jalrinia.cbtapp.network.models.LoginResponse;
import com.jalrinia.cbtapp.siswa.MenuSiswaActivity;
import com.jalrinia.cbtapp.utils.SessionManager;
import com.jalrinia.cbtapp.utils.VirtualEnvDetector;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// layar pertama (launcher): gerbang lingkungan virtual, sesi tersimpan, lalu form login siswa/guru
public class LoginActivity extends AppCompatActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();

    SessionManager sessionManager;
    EditText edtUsername, edtPassword;
    Button btnLogin;
    /**
     * A new dialog is created on each login attempt, and selesaiMenunggu dismisses only the one
     * held here.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // gerbang startup: di lingkungan virtual/kloning dialog blokir tampil dan layar ini ditutup
        if (VirtualEnvDetector.blockIfVirtual(this)) {
            // finish plus return stops onCreate before any view or session is set up.
            finish();
            return;
        }

        sessionManager = new SessionManager(this);
        // A stored session goes straight to the menu for the saved account type. setContentView is
        // never reached on this path, so the view fields stay null while bukaMenu finishes the
        // activity.
        if (sessionManager.is_login()) {
            bukaMenu(sessionManager.getUserDetails().get(SessionManager.key_akun));
            return;
        }

        setContentView(R.layout.activity_login);
        edtUsername = findViewById(R.id.edtUsername);
        edtPassword = findViewById(R.id.edtPassword);
        btnLogin = findViewById(R.id.btnLogin);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The username is trimmed, but the password is sent as typed. It is rejected only
                // when it is blank after trimming, so " abc " is sent with its spaces.
                String username = edtUsername.getText().toString().trim();
                String password = edtPassword.getText().toString();
                if (username.isEmpty()) {
                    Toast.makeText(LoginActivity.this, "Isi username", Toast.LENGTH_SHORT).show();
                } else if (password.trim().isEmpty()) {
                    Toast.makeText(LoginActivity.this, "Isi password", Toast.LENGTH_SHORT).show();
                } else {
                    login(username, password);
                }
            }
        });
    }

    private void login(String username, String password) {
        // The dialog cannot be cancelled by back or by an outside touch, and the button is
        // disabled, so a second request cannot start while one is pending.
        progressDialog = new ProgressDialog(LoginActivity.this);
        progressDialog.setMessage("Harap Tunggu...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        btnLogin.setEnabled(false);

        // Retrofit 2.9 mengantar callback di thread utama hanya bila VM-nya Dalvik/ART; di JVM lain
        // (mis. Robolectric) callback datang di thread OkHttp, jadi tampilan diurus di thread UI
        ApiInterface api = ApiClient.getClient().create(ApiInterface.class);
        api.loginSiswa(username, password).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, final Response<LoginResponse> response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hasilLogin(response);
                    }
                });
            }

            @Override
            public void onFailure(Call<LoginResponse> call, final Throwable t) {
                Log.e(TAG, "Login gagal: " + t.getMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        selesaiMenunggu();
                        Toast.makeText(LoginActivity.this, "Tidak dapat terhubung ke server, cek koneksi internet",
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    private void hasilLogin(Response<LoginResponse> response) {
        selesaiMenunggu();
        LoginResponse body = response.body();
        // Success needs all three: an HTTP 2xx code, a parsed body, and status true in that body.
        // A 2xx reply with status false falls to the else branch and shows the server's message.
        if (response.isSuccessful() && body != null && body.isStatus()) {
            sessionManager.createSession(body.getNis(), body.getNama(), body.getRombel(),
                    body.getToken(), body.getAkun());
            bukaMenu(body.getAkun());
        } else {
            // For a non-2xx reply Retrofit leaves body() null, so a 401 shows "Login gagal (401)".
            // An empty or null server message takes the same fallback.
            String pesan = body != null && body.getMessage() != null && !body.getMessage().isEmpty()
                    ? body.getMessage() : "Login gagal (" + response.code() + ")";
            Toast.makeText(LoginActivity.this, pesan, Toast.LENGTH_LONG).show();
        }
    }

    private void selesaiMenunggu() {
        // The isShowing check avoids dismissing a dialog that is not shown, and the button is
        // re-enabled on every outcome.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        btnLogin.setEnabled(true);
    }

    // akun "guru" ke menu guru, selain itu ke menu siswa
    private void bukaMenu(String akun) {
        // Only the exact string "guru" selects the teacher menu; null or any other value opens the
        // student menu. finish removes the login screen so back does not return to it.
        Class<?> menu = "guru".equals(akun) ? MenuGuruActivity.class : MenuSiswaActivity.class;
        startActivity(new Intent(LoginActivity.this, menu));
        finish();
    }
}
