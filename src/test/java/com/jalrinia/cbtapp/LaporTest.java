/*
 * Checks sending a problem report both from the info tab of MenuGuruActivity and from
 * LaporActivity. An empty required field gives a toast and sends nothing. A filled form gets the
 * success toast once StubServer answers. A reply that arrives after the screen is gone must not
 * break the test.
 */
package com.jalrinia.cbtapp;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jalrinia.cbtapp.guru.MenuGuruActivity;
import com.jalrinia.cbtapp.siswa.LaporActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Laporan ke admin: GuruInfoFragment (menu guru) dan LaporActivity terhadap server stub
@RunWith(RobolectricTestRunner.class)
public class LaporTest {

    @Test
    public void laporDariMenuGuru() throws Exception {
        StubServer.masuk("guru01", "guru123");
        // The controller is kept so the test can later pause, stop and destroy the menu itself.
        ActivityController<MenuGuruActivity> layar = Robolectric.buildActivity(MenuGuruActivity.class).setup();
        MenuGuruActivity menu = layar.get();
        ((BottomNavigationView) menu.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_guru_info);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Bu Ratna Dewi", ((TextView) menu.findViewById(R.id.txtNama)).getText().toString());

        menu.findViewById(R.id.btnKirim).performClick();
        // Nothing has been typed yet, so the mapel check fails first.
        assertEquals("Isi mata pelajaran yang mengamali masalah", ShadowToast.getTextOfLatestToast());

        ((EditText) menu.findViewById(R.id.edtMapel)).setText("Fisika");
        ((EditText) menu.findViewById(R.id.edtPesan)).setText("Soal nomor 3 tidak tampil");
        menu.findViewById(R.id.btnKirim).performClick();
        // Sending is asynchronous, so the test waits for the success toast instead of asserting at
        // once.
        StubServer.tunggu(() -> "Laporan anda berhasil dikirim".equals(ShadowToast.getTextOfLatestToast()));

        // menu ditutup sebelum jawaban server tiba
        StubServer.tahan();
        menu.findViewById(R.id.btnKirim).performClick();
        layar.pause().stop().destroy();
        StubServer.lepas();
    }

    @Test
    public void laporActivity() throws Exception {
        StubServer.masuk("2024003", "siswa003");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LaporActivity.class)
                .putExtra("NIS", "2024003").putExtra("NAMA", "Citra Maharani").putExtra("KELAS", "XII IPA 1");
        LaporActivity lapor = Robolectric.buildActivity(LaporActivity.class, intent).setup().get();
        // The NAMA extra prefills the name field.
        assertEquals("Citra Maharani", ((EditText) lapor.findViewById(R.id.edtNama)).getText().toString());

        ((EditText) lapor.findViewById(R.id.edtMapel)).setText("Matematika");
        lapor.findViewById(R.id.btnKirim).performClick();
        // Mapel is filled but the message is empty, so the second check fires and the screen stays
        // open.
        assertEquals("Isi kendala anda", ShadowToast.getTextOfLatestToast());
        assertFalse(lapor.isFinishing());

        ((EditText) lapor.findViewById(R.id.edtPesan)).setText("Aplikasi keluar sendiri");
        lapor.findViewById(R.id.btnKirim).performClick();
        // LaporActivity finishes after a successful send, so that is the condition waited on.
        StubServer.tunggu(lapor::isFinishing);
        assertEquals("Laporan anda berhasil dikirim", ShadowToast.getTextOfLatestToast());
        assertTrue(lapor.isFinishing());
    }
}
