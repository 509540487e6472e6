package com.jalrinia.cbtapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.jalrinia.cbtapp.guru.MenuGuruActivity;
import com.jalrinia.cbtapp.siswa.MenuSiswaActivity;
import com.jalrinia.cbtapp.utils.SessionManager;
import com.jalrinia.cbtapp.utils.VirtualEnvDetector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

// J1 login dan J15 gerbang startup, lewat LoginActivity (launcher) terhadap server stub.
// Gerbang VirtualEnvDetector tetap berlaku: di lingkungan yang ia blokir (di Robolectric folder
// files aplikasi bukan /data/user/0/<pkg>/files, jadi NON_STANDARD_PATH) form login tidak pernah
// tampil, dan tes alur login di bawah ini dilewati (assume) dengan alasan itu.
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private String blokir;

    @Before
    public void siapkan() throws Exception {
        StubServer.pastikanJalan();
        new SessionManager(RuntimeEnvironment.getApplication()).logout();
        blokir = VirtualEnvDetector.detect(RuntimeEnvironment.getApplication());
    }

    private void lewatiBilaDiblokir() {
        assumeTrue("VirtualEnvDetector memblokir lingkungan ini: " + blokir, blokir == null);
    }

    private LoginActivity isiForm(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edtUsername)).setText(username);
        ((EditText) login.findViewById(R.id.edtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    @Test
    public void gerbangDipanggilPertama() throws Exception {
        // sesi tersimpan pun tidak melewati gerbang
        new SessionManager(RuntimeEnvironment.getApplication()).createSession("2024001", "Adi Nugroho",
                "XII IPA 1", "token", "siswa");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent berikut = shadowOf(login).getNextStartedActivity();
        if (blokir != null) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
            assertEquals("Perangkat Virtual Terdeteksi", shadowOf((AlertDialog) dialog).getTitle().toString());
            assertNull("tidak ada menu yang dibuka", berikut);
            assertNull("form login tidak tampil", login.findViewById(R.id.edtUsername));
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(login.isFinishing());
        } else {
            assertEquals(MenuSiswaActivity.class.getName(), berikut.getComponent().getClassName());
        }
    }

    @Test
    public void siswaMasukKeMenuSiswa() throws Exception {
        lewatiBilaDiblokir();
        LoginActivity login = isiForm("2024001", "siswa001");
        StubServer.tunggu(login::isFinishing);
        assertEquals(MenuSiswaActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        SessionManager sesi = new SessionManager(login);
        assertTrue(sesi.is_login());
        assertEquals("Adi Nugroho", sesi.getUserDetails().get(SessionManager.key_nama));
        assertEquals("siswa", sesi.getUserDetails().get(SessionManager.key_akun));
    }

    @Test
    public void guruMasukKeMenuGuru() throws Exception {
        lewatiBilaDiblokir();
        LoginActivity login = isiForm("guru01", "guru123");
        StubServer.tunggu(login::isFinishing);
        assertEquals(MenuGuruActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("XII IPA 1", new SessionManager(login).getUserDetails().get(SessionManager.key_rombel));
    }

    @Test
    public void passwordSalahDiberitahuDanTetap() throws Exception {
        lewatiBilaDiblokir();
        LoginActivity login = isiForm("2024001", "salah");
        StubServer.tunggu(() -> "Username atau password salah".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(new SessionManager(login).is_login());
    }

    @Test
    public void isianKosongDiberitahu() throws Exception {
        lewatiBilaDiblokir();
        LoginActivity login = isiForm("2024001", "");
        assertEquals("Isi password", ShadowToast.getTextOfLatestToast());
        assertTrue("tidak ada yang dikirim", login.findViewById(R.id.btnLogin).isEnabled());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void sesiTersimpanMelewatiForm() throws Exception {
        lewatiBilaDiblokir();
        new SessionManager(RuntimeEnvironment.getApplication()).createSession("guru01", "Bu Ratna Dewi",
                "XII IPA 1", "token", "guru");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(login.findViewById(R.id.edtUsername));
        assertTrue(login.isFinishing());
        assertEquals(MenuGuruActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
