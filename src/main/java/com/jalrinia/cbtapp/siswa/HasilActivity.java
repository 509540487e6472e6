/*
 * Shows a student's exam score fetched from the server, then clears the local exam data when the
 * student leaves the screen. onCreate reads the student number, exam id, exam type and
 * multiple-choice count from the intent, and the token from the session. It then calls cekNilai,
 * which posts these values and fills the score and message views while a non-cancelable progress
 * dialog covers the screen. The back button updates the local exam record, deletes the stored
 * questions and options for the exam, and returns to the menu.
 */
package com.jalrinia.cbtapp.siswa;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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
import com.jalrinia.cbtapp.utils.DBAdapter;
import com.jalrinia.cbtapp.utils.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HasilActivity extends AppCompatActivity {
    private static final String TAG = HasilActivity.class.getSimpleName();
    String tag_json_obj = "json_obj_req";

    private ProgressDialog progressDialog;
    SessionManager sessionManager;
    String ACCESS_TOKEN;

    DBAdapter dba = new DBAdapter(this);

    TextView txtNilai, txtStatus;
    Button btnKembali;

    String nis, id_ujian, jenis;
    /**
     * Number of multiple-choice questions, which is 0 if the intent has no JMLSOALPG extra.
     */
    int jml_soal_pg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hasil);

        sessionManager = new SessionManager(this);
        HashMap<String, String> user = sessionManager.getUserDetails();
        ACCESS_TOKEN = user.get("key_token");

        nis = getIntent().getStringExtra("NIS");
        id_ujian = getIntent().getStringExtra("IDUJIAN");
        jenis = getIntent().getStringExtra("JENIS");
        jml_soal_pg = getIntent().getIntExtra("JMLSOALPG", 0);

        txtNilai = findViewById(R.id.txtNilai);
        txtStatus = findViewById(R.id.txtStatus);
        btnKembali = findViewById(R.id.btnKembali);

        cekNilai();

        btnKembali.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Local cleanup runs before leaving the screen. Status 3 is stored under the full
                // id_ujian, while the two deletions use the id with the jenis text removed, which
                // is the same id that cekNilai sends to the server.
                dba.updateStatusUjian(id_ujian, 3, nis);
                dba.deleteSoalMapel(id_ujian.replace(jenis, ""), nis, jenis);
                dba.deleteOpsiMapel(id_ujian.replace(jenis, ""), nis, jenis);
                UploadActivity.kembaliKeMenu(HasilActivity.this);
                // finish() removes this result screen after the menu navigation call.
                finish();
            }
        });
    }

    private void cekNilai() {
        progressDialog = new ProgressDialog(HasilActivity.this);
        progressDialog.setMessage("Memeriksa Nilai");
        progressDialog.show();
        // The dialog is non-cancelable, so the screen stays blocked until a callback dismisses it,
        // and every success, parse-failure and error path below calls dismiss.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                "https://exam-server.example/public/api/v1/user/get_score", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Response: " + response.toString());

                try {
                    JSONObject jObj = new JSONObject(response);

                    // The score is set before "message" is read, so a reply that has skor but
                    // lacks message still shows the score before the failure toast appears. A
                    // reply without skor sets neither view.
                    txtNilai.setText(jObj.getString("skor"));
                    txtStatus.setText(jObj.getString("message"));
                    progressDialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(HasilActivity.this, "Gagal Mengambil Nilai.", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error: " + error.getMessage());
                // In Volley, NoConnectionError is a subclass of NetworkError, so it must be tested
                // before the NetworkError branch or its message would never appear.
                if (error instanceof NoConnectionError) {
                    Toast.makeText(HasilActivity.this, "No Connection Error", Toast.LENGTH_LONG).show();
                } else if (error instanceof ServerError) {
                    Toast.makeText(HasilActivity.this, "Server Error", Toast.LENGTH_LONG).show();
                } else if (error instanceof AuthFailureError) {
                    Toast.makeText(HasilActivity.this, "Auth Error", Toast.LENGTH_LONG).show();
                } else if (error instanceof ParseError) {
                    Toast.makeText(HasilActivity.this, "Parse Error", Toast.LENGTH_LONG).show();
                } else if (error instanceof NetworkError) {
                    Toast.makeText(HasilActivity.this, "Network Error", Toast.LENGTH_LONG).show();
                } else if (error instanceof TimeoutError) {
                    Toast.makeText(HasilActivity.this, "Timeout Error", Toast.LENGTH_LONG).show();
                } else {
                    // Other Error
                    Toast.makeText(HasilActivity.this, "Gagal Mengambil Hasil Ujian, Coba Ulangi.", Toast.LENGTH_LONG).show();
                }
                progressDialog.dismiss();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + ACCESS_TOKEN);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("nis", nis);
                // The jenis text is removed from the exam id before sending, for example id_ujian
                // "7AB" with jenis "AB" is sent as "7". replace throws if jenis is null, so the
                // JENIS extra is required.
                params.put("id_ujian", id_ujian.replace(jenis, ""));
                params.put("jenis", jenis);
                params.put("jml_soal_pg", String.valueOf(jml_soal_pg));

                return params;
            }
        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f)); //Timeout 1 menit, Retry 1x
        // With a 60000 ms timeout, one retry and a backoff multiplier of 1.0, Volley adds the
        // timeout times the multiplier before retrying, so the second attempt may wait up to
        // 120000 ms.
        AppController.getInstance().addToRequestQueue(strReq, tag_json_obj);
    }
}
