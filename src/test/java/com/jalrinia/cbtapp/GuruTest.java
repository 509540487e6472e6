/*
 * Robolectric tests that drive the teacher menu end to end. Each test logs in through
 * StubServer.masuk, builds MenuGuruActivity and gets the list from StubServer.daftar, then reads
 * rows with teks or taps them with ketuk. Screens are chained by taking the intent one activity
 * started and building the next activity from it, so extras set by one screen reach the next. The
 * remedial test reuses ExamTest helpers for syncing, answering and uploading.
 */
package com.jalrinia.cbtapp;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jalrinia.cbtapp.guru.GuruSiswaUjianActivity;
import com.jalrinia.cbtapp.guru.MenuGuruActivity;
import com.jalrinia.cbtapp.siswa.ExamActivity;
import com.jalrinia.cbtapp.siswa.ExamTest;
import com.jalrinia.cbtapp.siswa.UploadActivity;
import com.jalrinia.cbtapp.utils.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Jadwal guru dan siswa sebuah ujian, akun dan logout: menu guru terhadap server stub
// (guru01 mengajar XII IPA 1: ujian 101, 102, 103; siswa 2024001-2024008)
@RunWith(RobolectricTestRunner.class)
public class GuruTest {

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so this throws
     * a NullPointerException for positions off screen.
     */
    static String teks(RecyclerView rv, int posisi, int id) {
        return ((TextView) rv.findViewHolderForAdapterPosition(posisi).itemView.findViewById(id)).getText().toString();
    }

    // ketukan jari pada baris (daftar ini memakai OnItemTouchListener, bukan OnClickListener)
    static void ketuk(RecyclerView rv, int posisi) {
        // The centre of the row is computed in RecyclerView coordinates, e.g. a row with top 200
        // and height 100 gives y = 250.
        View baris = rv.findViewHolderForAdapterPosition(posisi).itemView;
        float x = baris.getLeft() + baris.getWidth() / 2f;
        float y = baris.getTop() + baris.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A DOWN and then an UP 50 ms later at the same point go to the RecyclerView itself, which
        // is what its item touch listener needs to see a tap; performClick on the row would not
        // reach it.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void jadwalGuruDanSiswaUjian() throws Exception {
        StubServer.masuk("guru01", "guru123");
        MenuGuruActivity menu = Robolectric.buildActivity(MenuGuruActivity.class).setup().get();
        RecyclerView rv = StubServer.daftar(menu, 3);
        assertEquals("Matematika", teks(rv, 0, R.id.txtMpel));
        assertEquals("02-12-2024", teks(rv, 0, R.id.txtTanggal));
        assertEquals("07:30", teks(rv, 0, R.id.txtJamMulai));
        assertEquals("09:00", teks(rv, 0, R.id.txtJamAkhir));
        assertEquals("Bahasa Indonesia", teks(rv, 2, R.id.txtMpel));

        // Index 2 is the third exam, so the started intent must carry ID "103" and the class's
        // rombel.
        ketuk(rv, 2);
        Intent buka = shadowOf(menu).getNextStartedActivity();
        assertEquals(GuruSiswaUjianActivity.class.getName(), buka.getComponent().getClassName());
        assertEquals("103", buka.getStringExtra("ID"));
        assertEquals("XII IPA 1", buka.getStringExtra("ROMBEL"));

        // Built from the intent the menu started, so it sees the same ID and ROMBEL extras.
        GuruSiswaUjianActivity siswa = Robolectric.buildActivity(GuruSiswaUjianActivity.class, buka).setup().get();
        RecyclerView rvSiswa = StubServer.daftar(siswa, 8);
        assertEquals("XII IPA 1 - Bahasa Indonesia", ((TextView) siswa.findViewById(R.id.txtJudul)).getText().toString());
        assertEquals("2024001", teks(rvSiswa, 0, R.id.txtNoid));
        assertEquals("Adi Nugroho", teks(rvSiswa, 0, R.id.txtNama));
        // A student with no attempt shows this status and "-" as the score.
        assertEquals("Belum Ujian", teks(rvSiswa, 0, R.id.txtStatus));
        assertEquals("-", teks(rvSiswa, 0, R.id.txtNilai));
        assertEquals("Hendra Saputra", teks(rvSiswa, 7, R.id.txtNama));
    }

    @Test
    public void akunGuruDanLogout() throws Exception {
        StubServer.masuk("guru02", "guru456");
        MenuGuruActivity menu = Robolectric.buildActivity(MenuGuruActivity.class).setup().get();
        ((BottomNavigationView) menu.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_guru_akun);
        // Runs pending main-thread work so the account fragment swapped in by the navigation is
        // attached before its views are looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("guru02", ((TextView) menu.findViewById(R.id.txtNoid)).getText().toString());
        assertEquals("Pak Slamet Riyadi", ((TextView) menu.findViewById(R.id.txtNama)).getText().toString());
        assertEquals("XII IPA 2", ((TextView) menu.findViewById(R.id.txtKelas)).getText().toString());

        menu.findViewById(R.id.txtLogout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming the logout dialog must open LoginActivity, finish the menu and clear the
        // saved session.
        dialog.findViewById(R.id.btnYa).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.isFinishing());
        assertFalse(new SessionManager(menu).is_login());
    }

    // Remedial dari menu guru: sinkron, token, ujian, unggah, kembali ke menu guru, dialog hasil
    @Test
    public void remedialGuruSinkronUjianDanHasil() throws Exception {
        StubServer.masuk("guru01", "guru123");
        MenuGuruActivity menu = Robolectric.buildActivity(MenuGuruActivity.class).setup().get();
        // The default tab's list is loaded before switching tabs.
        StubServer.daftar(menu, 3);
        ((BottomNavigationView) menu.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_guru_remedial);
        RecyclerView rv = StubServer.daftar(menu, 3);
        assertEquals("Matematika", teks(rv, 0, R.id.txtMpel));
        assertEquals(View.VISIBLE, rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnSinkron).getVisibility());

        // "R101" is exam 101 with the remedial prefix R, the same prefix DBAdapter puts on
        // remedial rows.
        ExamActivity exam = ExamTest.sinkronDanMulai(menu, "R101", "MTK24R");
        ExamTest.keSoal(exam, "7 x 8");
        ExamTest.pilih(exam, "56");
        ExamTest.keSoal(exam, "Akar kuadrat");
        ExamTest.pilih(exam, "9");
        // The third question takes a typed answer instead of a choice.
        ExamTest.keSoal(exam, "3 x 4");
        ((EditText) exam.findViewById(R.id.edtJawaban)).setText("12");
        UploadActivity upload = ExamTest.unggah(ExamTest.selesai(exam).getIntent(), "Jawaban Berhasil Dikirim");
        upload.findViewById(R.id.btnMulai).performClick();
        // Uploading and then pressing btnMulai must lead back to the teacher menu, not the student
        // menu.
        MenuGuruActivity kembali = ExamTest.buka(upload, MenuGuruActivity.class);

        StubServer.daftar(kembali, 3);
        ((BottomNavigationView) kembali.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_guru_remedial);
        // Tapping the exam button on the first remedial row opens a dialog that shows the score
        // with two decimals.
        StubServer.daftar(kembali, 3).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnUjian).performClick();
        assertEquals("75.00", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtNilai)).getText().toString());
    }
}
