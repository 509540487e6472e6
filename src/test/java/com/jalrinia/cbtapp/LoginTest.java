/*
 * Tests LoginActivity in the order of its startup: the VirtualEnvDetector gate, the form checks,
 * the server reply, and skipping the form when a session is saved. Tests that expect the form call
 * StubServer.pastikanJalan first. gerbangDipanggilPertama does not, so it meets the gate. isiForm
 * builds a fresh activity for each attempt.
 */
package com.jalrinia.cbtapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;

import com.jalrinia.cbtapp.guru.MenuGuruActivity;
import com.jalrinia.cbtapp.siswa.MenuSiswaActivity;
import com.jalrinia.cbtapp.utils.SessionManager;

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
import static org.robolectric.Shadows.shadowOf;

// Login dari launcher (dengan path files ponsel, StubServer.jalurPonsel) dan gerbang startup:
// di path lain (Robolectric: /tmp/...) VirtualEnvDetector memblokir sebelum sesi atau form login.
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static LoginActivity isiForm(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edtUsername)).setText(username);
        ((EditText) login.findViewById(R.id.edtPassword)).setText(password);
        // Reset right before the click so getTextOfLatestToast reports only the toast from this
        // attempt.
        ShadowToast.reset();
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    @Test
    public void gerbangDipanggilPertama() {
        // A saved session exists, yet the gate must win: the dialog shows, no menu opens, the
        // layout is never set and the activity finishes.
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

    @Test
    public void loginSiswaLewatForm() throws Exception {
        StubServer.pastikanJalan();
        // A password of one space is treated as empty: a toast appears and nothing is navigated
        // to.
        LoginActivity kosong = isiForm("2024001", " ");
        assertEquals("Isi password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(kosong).getNextStartedActivity());

        LoginActivity salah = isiForm("2024001", "salah");
        // The server rejects the pair; the screen stays open and no session is stored.
        StubServer.tunggu(() -> "Username atau password salah".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(salah).getNextStartedActivity());
        assertFalse(salah.isFinishing());
        assertFalse(new SessionManager(salah).is_login());

        LoginActivity benar = isiForm("2024001", "siswa001");
        StubServer.tunggu(benar::isFinishing);
        assertEquals(MenuSiswaActivity.class.getName(), shadowOf(benar).getNextStartedActivity().getComponent().getClassName());
        // The name from the server reply is saved in the session under key_nama.
        assertEquals("Adi Nugroho", new SessionManager(benar).getUserDetails().get("key_nama"));
    }

    @Test
    public void loginGuruLaluSesiTersimpanMelewatiForm() throws Exception {
        StubServer.pastikanJalan();
        LoginActivity guru = isiForm("guru01", "guru123");
        StubServer.tunggu(guru::isFinishing);
        assertEquals(MenuGuruActivity.class.getName(), shadowOf(guru).getNextStartedActivity().getComponent().getClassName());

        // A second launch after a successful guru login skips the form and goes straight to the
        // menu for the saved role.
        LoginActivity lagi = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull("form tidak tampil", lagi.findViewById(R.id.edtUsername));
        assertEquals(MenuGuruActivity.class.getName(), shadowOf(lagi).getNextStartedActivity().getComponent().getClassName());
    }
}
