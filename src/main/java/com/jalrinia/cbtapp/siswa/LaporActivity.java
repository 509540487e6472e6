/*
 * Lets a student send a problem report to the admin. onCreate fills in the student number, name
 * and class fields from the intent and reads the token from the session. The send button checks
 * that the subject and message are not blank, and only then does kirimPesan post all five fields
 * with a bearer token. A non-cancelable progress dialog covers the form during sending, and the
 * screen closes only when the server reports success.
 */
package com.jalrinia.cbtapp.siswa;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.jalrinia.cbtapp.utils.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LaporActivity extends AppCompatActivity {
    private static final String TAG = LaporActivity.class.getSimpleName();
    String tag_json_obj = "json_obj_req";

    private ProgressDialog progressDialog;
    SessionManager sessionManager;
    String ACCESS_TOKEN = "";

    EditText edtNoid, edtNama, edtKelas, edtMapel, edtPesan;
    Button btnKirim;

    String nis, nama, kelas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lapor);

        sessionManager = new SessionManager(this);
        HashMap<String, String> user = sessionManager.getUserDetails();
        ACCESS_TOKEN = user.get("key_token");

        nis = getIntent().getStringExtra("NIS");
        nama = getIntent().getStringExtra("NAMA");
        kelas = getIntent().getStringExtra("KELAS");

        edtNoid = findViewById(R.id.edtNoid);
        edtNama = findViewById(R.id.edtNama);
        edtKelas = findViewById(R.id.edtKelas);
        edtMapel = findViewById(R.id.edtMapel);
        edtPesan = findViewById(R.id.edtPesan);
        btnKirim = findViewById(R.id.btnKirim);

        // These fields are what gets sent. getParams reads all five EditTexts at send time rather
        // than the intent extras, so any edit made to them changes the report.
        edtNoid.setText(nis);
        edtNama.setText(nama);
        edtKelas.setText(kelas);

        btnKirim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text matches the empty pattern only when the field is blank, so
                // input made only of whitespace is rejected. The subject is checked first, so each
                // press shows at most one toast.
                if (edtMapel.getText().toString().trim().matches("")) {
                    Toast.makeText(LaporActivity.this, "Isi mata pelajaran yang mengamali masalah", Toast.LENGTH_SHORT).show();
                } else if (edtPesan.getText().toString().trim().matches("")) {
                    Toast.makeText(LaporActivity.this, "Isi kendala anda", Toast.LENGTH_SHORT).show();
                } else {
                    kirimPesan();
                }
            }
        });
    }

    private void kirimPesan() {
        progressDialog = new ProgressDialog(LaporActivity.this);
        progressDialog.setMessage("Mengirim Pesan ke Admin");
        progressDialog.show();
        // The dialog blocks the form while a request is pending, and every response and error path
        // below dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                "https://exam-server.example/user/kirim_pesan", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Response: " + response.toString());

                try {
                    JSONObject jObj = new JSONObject(response);
                    // matches("true") requires the whole value to equal true exactly, so "TRUE",
                    // "1" or "false" all count as failure. A missing status key throws, and the
                    // catch reports it as an invalid token.
                    boolean success = jObj.getString("status").matches("true");
                    if (success) {
                        Toast.makeText(LaporActivity.this, "Laporan anda berhasil dikirim", Toast.LENGTH_SHORT).show();
                        // finish() only schedules the activity to close, so the dismiss call below
                        // still runs in this same callback.
                        finish();
                    } else {
                        Toast.makeText(LaporActivity.this, "Tidak dapat mengirim laporan", Toast.LENGTH_SHORT).show();
                    }
                    progressDialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(LaporActivity.this, "Token Tidak Valid", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error: " + error.getMessage());
                // NoConnectionError extends NetworkError in Volley, so this test has to come
                // before the NetworkError branch for its message to be shown.
                if (error instanceof NoConnectionError) {
                    Toast.makeText(LaporActivity.this, "No Connection Error", Toast.LENGTH_LONG).show();
                } else if (error instanceof ServerError) {
                    Toast.makeText(LaporActivity.this, "Server Error", Toast.LENGTH_LONG).show();
                } else if (error instanceof AuthFailureError) {
                    Toast.makeText(LaporActivity.this, "Auth Error", Toast.LENGTH_LONG).show();
                } else if (error instanceof ParseError) {
                    Toast.makeText(LaporActivity.this, "Parse Error", Toast.LENGTH_LONG).show();
                } else if (error instanceof NetworkError) {
                    Toast.makeText(LaporActivity.this, "Network Error, Cek Koneksi Internet", Toast.LENGTH_LONG).show();
                } else if (error instanceof TimeoutError) {
                    Toast.makeText(LaporActivity.this, "Timeout Error", Toast.LENGTH_LONG).show();
                } else {
                    // Other Error
                    Toast.makeText(LaporActivity.this, "Gagal Mengirim Laporan, Coba Ulangi.", Toast.LENGTH_LONG).show();
                }
                progressDialog.dismiss();
            }
        }) {

            @Override
            public Map getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The session token is sent as a bearer token, matching the header used for the
                // other requests in these screens.
                headers.put("Authorization", "Bearer " + ACCESS_TOKEN);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the form-encoded body, so the values are
                // whatever the fields contain at send time, including the editable prefilled ones.
                Map<String, String> params = new HashMap<String, String>();
                params.put("nis", edtNoid.getText().toString());
                params.put("nama", edtNama.getText().toString());
                params.put("kelas", edtKelas.getText().toString());
                params.put("mapel", edtMapel.getText().toString());
                params.put("pesan", edtPesan.getText().toString());

                return params;
            }
        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f)); //Timeout 1 menit, Retry 1x
        // After a 60000 ms timeout there is one retry, and with a multiplier of 1.0 Volley lets
        // that retry wait up to 120000 ms.
        AppController.getInstance().addToRequestQueue(strReq, tag_json_obj);
    }
}
