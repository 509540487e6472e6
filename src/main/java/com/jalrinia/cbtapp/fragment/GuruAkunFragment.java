/*
 * Shows the signed-in user's session details (key_nis, key_nama, key_rombel) on an account screen
 * and offers logout through a confirmation dialog. onViewCreated reads the session, binds the
 * views and wires the logout view. dialog_keluar builds the dialog; its confirm button clears the
 * session, opens LoginActivity and finishes the host activity. The sessionManager field is created
 * in onViewCreated and reused by the confirm handler, so logout only works once the view has been
 * created.
 */
package com.jalrinia.cbtapp.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jalrinia.cbtapp.LoginActivity;
import com.jalrinia.cbtapp.R;
import com.jalrinia.cbtapp.utils.SessionManager;

import java.util.HashMap;

//fragment akun guru
public class GuruAkunFragment extends Fragment{
    SessionManager sessionManager;
    String nama,noid,foto,rombel,nohp;
    ImageView imgFoto;
    TextView txtNoid, txtNama, txtKelas; //data user
    
    View txtLogout; //button
    String ACCESS_TOKEN = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent returns the layout unattached; the fragment framework adds
        // it to the container itself.
        View view = inflater.inflate(R.layout.fragment_siswa_akun, null);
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
        rombel = user.get("key_rombel");
        foto = "";
        nohp = "";

        imgFoto = (ImageView) view.findViewById(R.id.imgFoto);
        txtNoid = (TextView) view.findViewById(R.id.txtNoid);
        txtNama = (TextView) view.findViewById(R.id.txtNama);
        txtKelas = (TextView) view.findViewById(R.id.txtKelas);
        txtLogout = view.findViewById(R.id.txtLogout);

        // Glide loads foto asynchronously and crops it to a circle; if that load fails, the
        // default_profile drawable is shown instead.
        Glide.with(imgFoto.getContext()).load(foto)
                .apply(RequestOptions.circleCropTransform()
                        .error(R.drawable.default_profile))
                .into(imgFoto);

        txtNoid.setText(noid);
        txtNama.setText(nama);
        txtKelas.setText(rombel);

        txtLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_keluar();
            }
        });
    }

    private void dialog_keluar() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_keluar);
        // A transparent window background removes the dialog window's default frame, so only the
        // dialog_keluar layout is visible.
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));

        final Button btnIya = (Button) dialog.findViewById(R.id.btnYa);
        Button btnTidak = (Button) dialog.findViewById(R.id.btnTd);

        btnTidak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();

            }
        });

        btnIya.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order matters: the session is cleared before LoginActivity starts, and finishing
                // the host activity keeps the back button from returning to this screen; the
                // dialog is cancelled last.
                sessionManager.logout();
                startActivity(new Intent(getActivity(), LoginActivity.class));
                getActivity().finish();
                dialog.cancel();
            }
        });

        dialog.show();
    }
}
