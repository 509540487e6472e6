package com.jalrinia.cbtapp;

import android.app.AlertDialog;
import android.app.Dialog;

import com.jalrinia.cbtapp.utils.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// J15 gerbang startup lewat LoginActivity (launcher). Gerbang VirtualEnvDetector tetap berlaku:
// di Robolectric folder files aplikasi bukan /data/user/0/<pkg>/files (NON_STANDARD_PATH), jadi
// LoginActivity berhenti di dialog blokir sebelum sesi tersimpan atau form login.
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void gerbangDipanggilPertama() {
        new SessionManager(RuntimeEnvironment.getApplication()).createSession("2024001", "Adi Nugroho",
                "XII IPA 1", "token", "siswa");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals("Perangkat Virtual Terdeteksi", shadowOf((AlertDialog) dialog).getTitle().toString());
        assertNull("tidak ada menu yang dibuka", shadowOf(login).getNextStartedActivity());
        assertNull("form login tidak tampil", login.findViewById(R.id.edtUsername));
        assertTrue(login.isFinishing());
    }
}
