/*
 * Shows the user's session details above a two-field form (mapel and pesan) and posts it to the
 * server as a report. The send button checks that both fields are non-blank, then kirimPesan shows
 * a non-cancellable progress dialog and queues a Volley POST carrying a bearer token from the
 * session. Both response callbacks dismiss that dialog and toast the outcome. The form values are
 * read from the views only when Volley builds the request body, so what is sent is the screen's
 * contents at that moment.
 */
package com.jalrinia.cbtapp.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jalrinia.cbtapp.R;
import com.jalrinia.cbtapp.app.AppController;
import com.jalrinia.cbtapp.siswa.LaporActivity;
import com.jalrinia.cbtapp.utils.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GuruInfoFragment extends Fragment {
    private static final String TAG = LaporActivity.class.getSimpleName();
    /**
     * A new dialog is created on each send and dismissed from the response or error callback.
     */
    private ProgressDialog progressDialog; //dialog loading
    SessionManager sessionManager;
    String nama,noid,kelas;
    EditText edtMapel,edtPesan;
    Button btnKirim;
    TextView txtNoid, txtNama, txtKelas; //data user
    String tag_json_obj = "json_obj_req";
    /**
     * Filled from key_token in onViewCreated and read by getHeaders when the request is sent.
     */
    String ACCESS_TOKEN = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_siswa_lapor, null);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sessionManager = new SessionManager(getActivity());
        HashMap<String, String> user = sessionManager.getUserDetails();
        ACCESS_TOKEN = user.get("key_token");
        noid = user.get("key_nis");
        nama = user.get("key_nama");
        kelas = user.get("key_rombel");

        txtNoid = (TextView) view.findViewById(R.id.txtNoid);
        txtNama = (TextView) view.findViewById(R.id.txtNama);
        txtKelas = (TextView) view.findViewById(R.id.txtKelas);
        edtMapel = (EditText) view.findViewById(R.id.edtMapel);
        edtPesan = (EditText) view.findViewById(R.id.edtPesan);
        btnKirim = (Button) view.findViewById(R.id.btnKirim);

        txtNoid.setText(noid);
        txtNama.setText(nama);
        txtKelas.setText(kelas);

        btnKirim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // trim() plus matches("") treats whitespace-only input as empty; mapel is checked
                // first, so with both fields blank only the mapel message appears.
                if (edtMapel.getText().toString().trim().matches("")){
                    Toast.makeText(getActivity(), "Isi mata pelajaran yang mengamali masalah", Toast.LENGTH_SHORT).show();
                } else if (edtPesan.getText().toString().trim().matches("")){
                    Toast.makeText(getActivity(), "Isi kendala anda", Toast.LENGTH_SHORT).show();
                }else {
                    kirimPesan();
                }
            }
        });

    }

    private void kirimPesan() {
        progressDialog = new ProgressDialog(getActivity());

        progressDialog.setMessage("Mengirim Pesan ke Admin");
        progressDialog.show();
        // With cancelling disabled, neither the back button nor an outside touch closes the
        // dialog; only the two callbacks dismiss it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                "https://cbt.school.example/user/kirim_pesan", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // getActivity() is null once the fragment is detached, and the toasts need it as a
                // context, so a late reply is dropped here.
                if (getActivity() == null) return; // layar sudah ditinggalkan
                Log.d(TAG, "Response: " + response.toString());

                try {
                    JSONObject jObj = new JSONObject(response);
                    String status = jObj.getString("status");

                    // The match is exact. Android's JSONObject.getString turns a JSON boolean true
                    // into "true", so both true and "true" count as success, while values such as
                    // "1" or "True" take the failure branch.
                    if (status.matches("true")){
                        Toast.makeText(getActivity(), "Laporan anda berhasil dikirim", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "Tidak dapat mengirim laporan", Toast.LENGTH_SHORT).show();
                    }
                    progressDialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(getActivity(), "Token Tidak Valid", Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                Log.e(TAG, "Error: " + error.getMessage());
                // Every Volley failure, including timeouts and HTTP error codes, shows this same
                // message.
                Toast.makeText(getActivity(), "Token Tidak Valid", Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        }) {

            /**
             * Passing form parameters
             * */
            @Override
            protected Map<String, String> getParams() {
                // Values are sent as typed, without the trimming used in validation; nis comes
                // from txtNoid, which shows key_nis.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("nis", txtNoid.getText().toString());
                params.put("nama", txtNama.getText().toString());
                params.put("kelas", txtKelas.getText().toString());
                params.put("mapel", edtMapel.getText().toString());
                params.put("pesan", edtPesan.getText().toString());

                return params;
            }

            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // String concatenation turns a null token into the text "Bearer null".
                headers.put("Authorization", "Bearer " + ACCESS_TOKEN);
                return headers;
            }

        };
        // The first attempt waits up to 200000 ms (200 s). Volley's defaults allow one retry with
        // backoff multiplier 1, which adds the current timeout to itself, so the retry waits up to
        // 400 s.
        strReq.setRetryPolicy(new DefaultRetryPolicy(200000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_json_obj);
    }
}
