/*
 * Robolectric tests that log a student in at the server started by StubServer, open
 * MenuSiswaActivity or MenuActivity, and check the schedule list, question sync into DBAdapter,
 * the remedial tab, a rejected token, maintenance mode and teardown while requests are still held.
 * The helpers baris and sinkron act on rows of a list already laid out by StubServer.daftar,
 * nomorSoalUrut checks how tb_soal numbers a synced exam, and unggah posts answers straight to the
 * server so an exam is already answered before the menu opens. All tests share one server process,
 * so server-side changes such as is_maintenance are reset before a test ends.
 */
package com.jalrinia.cbtapp.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jalrinia.cbtapp.LoginActivity;
import com.jalrinia.cbtapp.MaintenanceActivity;
import com.jalrinia.cbtapp.MenuActivity;
import com.jalrinia.cbtapp.R;
import com.jalrinia.cbtapp.StubServer;
import com.jalrinia.cbtapp.network.models.LoginResponse;
import com.jalrinia.cbtapp.siswa.MenuSiswaActivity;
import com.jalrinia.cbtapp.utils.AESUtils;
import com.jalrinia.cbtapp.utils.DBAdapter;
import com.jalrinia.cbtapp.utils.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;

import android.database.Cursor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

// Jadwal siswa, sinkron soal, remedial dan MenuActivity terhadap server stub (siswa kelas XII IPA 2)
@RunWith(RobolectricTestRunner.class)
public class JadwalTest {

    /**
     * findViewHolderForAdapterPosition only finds rows that have been laid out, so the
     * RecyclerView must come from StubServer.daftar, which measures and lays it out at 1080x4000
     * first.
     */
    private static View baris(RecyclerView rv, int posisi) {
        return rv.findViewHolderForAdapterPosition(posisi).itemView;
    }

    private static void sinkron(RecyclerView rv, int posisi) {
        // The sync button only opens a confirmation dialog; nothing is requested until its btnYa
        // is pressed.
        baris(rv, posisi).findViewById(R.id.btnSinkron).performClick();
        // getLatestDialog works here because the click shows the dialog at once, so the newest
        // dialog is the confirmation.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYa).performClick();
    }

    // tiap nomor sekali, soal uraian (di paket 201 dan 202 yang pertama dari server) di belakang soal pilihan
    private static void nomorSoalUrut(DBAdapter db, String mapel, String nis) {
        // The query gives three columns: the count of distinct numbers, the count of rows, and a
        // flag that is 1 when the highest essay number equals the highest number. A sync of five
        // questions numbered 1 to 5, with the essay at 5, gives (5, 5, 1).
        Cursor c = db.getReadableDatabase().rawQuery("SELECT COUNT(DISTINCT nomor), COUNT(*), "
                + "MAX(CASE WHEN id LIKE '%essay' THEN nomor END) = MAX(nomor) FROM tb_soal WHERE mapel = ? AND siswa = ?",
                new String[]{mapel, nis});
        c.moveToFirst();
        // Equal counts mean no number occurs twice; with a duplicate, five rows might hold only
        // four distinct numbers.
        assertEquals(c.getInt(1), c.getInt(0));
        // With no essay row the comparison in the third column is NULL rather than 1, so this
        // check also requires that an essay was synced.
        assertEquals(1, c.getInt(2));
    }

    private static void unggah(LoginResponse login, String idUjian, String jenis, String jawabanPg) throws Exception {
        // The answer values hold brackets, commas, spaces and '@', so they are URL-encoded before
        // being placed in the form body.
        String form = "nis=" + login.getNis() + "&id_ujian=" + idUjian + "&jenis=" + jenis + "&durasi_pengerjaan=0"
                + "&jml_soal_pg=4&jawaban_essay=" + URLEncoder.encode("2015@-", "UTF-8")
                + "&jawaban_pg=" + URLEncoder.encode(jawabanPg, "UTF-8");
        // Status 200 is required so that the server has stored the answers before the menu reads
        // the schedule.
        assertEquals(200, StubServer.kirim("/api/v1/upload-jawaban", login.getToken(), form));
    }

    @Test
    public void jadwalTampilDanSinkronMenyimpanSoalTerenkripsi() throws Exception {
        // Student 2024009 has two schedule rows at the server, and the first one (Kimia) has not
        // been synced yet, so its sync button shows.
        StubServer.masuk("2024009", "siswa009");
        MenuSiswaActivity menu = Robolectric.buildActivity(MenuSiswaActivity.class).setup().get();
        RecyclerView rv = StubServer.daftar(menu, 2);
        assertEquals("Kimia", ((TextView) baris(rv, 0).findViewById(R.id.txtMpel)).getText().toString());
        assertEquals(View.VISIBLE, baris(rv, 0).findViewById(R.id.btnSinkron).getVisibility());

        sinkron(rv, 0);
        DBAdapter db = new DBAdapter(menu);
        // Synced questions are stored under the exam type plus the exam id, so exam 201 of type U
        // is counted under U201.
        StubServer.tunggu(() -> db.jumlahSoal("U201", "2024009") == 5);
        nomorSoalUrut(db, "U201", "2024009");
        // The list is laid out again because the row reached through the earlier layout may still
        // show the state from before the sync.
        rv = StubServer.daftar(menu, 2);
        assertEquals("MULAI UJIAN", ((TextView) baris(rv, 0).findViewById(R.id.txtUjian)).getText().toString());

        Cursor soal = db.getReadableDatabase().rawQuery("SELECT soal FROM tb_soal WHERE id = 'U2011'", null);
        assertTrue(soal.moveToFirst());
        // Question text from the server is HTML, so a stored value without '<' shows that the
        // stored text is not the plain HTML.
        assertFalse(soal.getString(0).contains("<"));
        assertTrue(AESUtils.decrypt(soal.getString(0)).length() > 0);
        Cursor opsi = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM tb_opsi WHERE soal = 'U2013' AND mapel = 'U201'", null);
        opsi.moveToFirst();
        // Question U2013 is expected to keep at least four options after the sync.
        assertTrue(opsi.getInt(0) >= 4);
    }

    @Test
    public void sinkronDitolakServerMenampilkanPesannya() throws Exception {
        // Exam 102 is not open for sync at the server, so the request is refused with a message.
        StubServer.masuk("2024001", "siswa001");
        MenuSiswaActivity menu = Robolectric.buildActivity(MenuSiswaActivity.class).setup().get();
        StubServer.daftar(menu, 3);
        // The schedule fragment is the primary navigation fragment inside nav_host_fragment, so it
        // is reached through the host's child FragmentManager.
        Fragment host = ((FragmentActivity) menu).getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        Fragment jadwal = host.getChildFragmentManager().getPrimaryNavigationFragment();
        // loadSoal is private and the list offers no button for this exam, so it is called by
        // reflection; invoke fails if the shown fragment is not a SiswaJadwalFragment.
        java.lang.reflect.Method loadSoal = SiswaJadwalFragment.class.getDeclaredMethod("loadSoal", String.class, String.class);
        loadSoal.setAccessible(true);
        loadSoal.invoke(jadwal, "102", "Fisika");
        // The wait ends on a dialog that has a txtPesan view, not on any dialog, so the loading
        // dialog shown first is skipped.
        StubServer.tunggu(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txtPesan) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Sinkronisasi soal belum dibuka", ((TextView) info.findViewById(R.id.txtPesan)).getText().toString());
        // A refused sync must leave nothing stored under U102.
        assertEquals(0, new DBAdapter(menu).jumlahSoal("U102", "2024001"));
    }

    @Test
    public void tokenKadaluarsaKembaliKeLogin() throws Exception {
        // masuk is not called here, so the server is started directly before the menu sends the
        // session's token.
        StubServer.pastikanJalan();
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        // The session is written by hand with a token the server does not know, so the first
        // schedule request gets a refusal.
        session.createSession("2024009", "Indah", "XII IPA 2", "token-salah", "siswa");
        MenuSiswaActivity menu = Robolectric.buildActivity(MenuSiswaActivity.class).setup().get();
        // The menu reacts to the refusal by finishing, opening LoginActivity and ending the
        // session.
        StubServer.tunggu(() -> menu.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertFalse(session.is_login());
    }

    @Test
    public void ujianSelesaiMenampilkanNilaiDariServer() throws Exception {
        LoginResponse login = StubServer.masuk("2024011", "siswa011");
        // Uploading answers before the menu opens makes the server report exam 201 as done for
        // 2024011.
        unggah(login, "201", "U", "2011-[20111], 2012-[20121], 2013-[20131,20133], 2014-6");
        MenuSiswaActivity menu = Robolectric.buildActivity(MenuSiswaActivity.class).setup().get();
        RecyclerView rv = StubServer.daftar(menu, 2);
        assertEquals("LIHAT HASIL", ((TextView) baris(rv, 0).findViewById(R.id.txtUjian)).getText().toString());
        baris(rv, 0).findViewById(R.id.btnUjian).performClick();
        Dialog hasil = ShadowDialog.getLatestDialog();
        // The score and status in the dialog come from the server's answer for the uploaded exam.
        assertEquals("100", ((TextView) hasil.findViewById(R.id.txtNilai)).getText().toString());
        assertEquals("SELESAI", ((TextView) hasil.findViewById(R.id.txtStatus)).getText().toString());
    }

    @Test
    public void remedialTampilDanSinkronJenisR() throws Exception {
        LoginResponse login = StubServer.masuk("2024010", "siswa010");
        // These answers for 2024010 differ from the ones in the earlier test, and the remedial tab
        // afterwards lists Kimia for this student.
        unggah(login, "201", "U", "2011-[20112], 2012-[20122], 2013-[20131], 2014-6");
        MenuSiswaActivity menu = Robolectric.buildActivity(MenuSiswaActivity.class).setup().get();
        // Waiting for the schedule tab to load first keeps its answer from arriving after the tab
        // has changed.
        StubServer.daftar(menu, 2);
        ((BottomNavigationView) menu.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_remedial);
        RecyclerView rv = StubServer.daftar(menu, 1);
        assertEquals("Kimia", ((TextView) baris(rv, 0).findViewById(R.id.txtMpel)).getText().toString());

        sinkron(rv, 0);
        DBAdapter db = new DBAdapter(menu);
        // A remedial sync stores under the R prefix, so R201 fills while U201 stays empty.
        StubServer.tunggu(() -> db.jumlahSoal("R201", "2024010") == 5);
        nomorSoalUrut(db, "R201", "2024010");
        assertEquals(0, db.jumlahSoal("U201", "2024010"));
    }

    @Test
    public void menuActivityJadwalDanSinkron() throws Exception {
        // MenuActivity is another menu screen; for 2024012 its second row, Biologi, is the one not
        // synced.
        StubServer.masuk("2024012", "siswa012");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        RecyclerView rv = StubServer.daftar(menu, 2);
        assertEquals("Biologi", ((TextView) baris(rv, 1).findViewById(R.id.txtMpel)).getText().toString());
        assertEquals(View.VISIBLE, baris(rv, 1).findViewById(R.id.btnSinkron).getVisibility());
        // Row 1 is synced here, so rows after the first are checked to work as well.
        sinkron(rv, 1);
        DBAdapter db = new DBAdapter(menu);
        StubServer.tunggu(() -> db.jumlahSoal("U202", "2024012") == 5);
        nomorSoalUrut(db, "U202", "2024012");
        rv = StubServer.daftar(menu, 2);
        assertEquals("MULAI UJIAN", ((TextView) baris(rv, 1).findViewById(R.id.txtUjian)).getText().toString());

        // sinkron yang ditolak server (102 belum dibuka) tidak menghapus soal yang sudah tersimpan
        db.addSoal("1021", 1, "102", "soal", "", "Fisika", "1", "0", "2024012", "U", 1);
        // loadSoal on MenuActivity is private, so reflection calls it with exam 102, which the
        // server refuses.
        java.lang.reflect.Method loadSoal = MenuActivity.class.getDeclaredMethod("loadSoal", String.class, String.class);
        loadSoal.setAccessible(true);
        loadSoal.invoke(menu, "102", "Fisika");
        // The dialog is captured right after the call, while it is the progress dialog, before the
        // refusal replaces it.
        Dialog proses = ShadowDialog.getLatestDialog();
        StubServer.tunggu(() -> !proses.isShowing());
        // The row added by hand is still counted, so the refusal did not remove questions already
        // stored.
        assertEquals(1, db.jumlahSoal("U102", "2024012"));
    }

    @Test
    public void maintenanceMenutupJadwalDanRemedial() throws Exception {
        StubServer.masuk("2024009", "siswa009");
        MenuSiswaActivity menu = Robolectric.buildActivity(MenuSiswaActivity.class).setup().get();
        StubServer.daftar(menu, 2);
        // Maintenance is turned on only after the list has loaded, so the next request made by a
        // tab switch meets it.
        StubServer.setting("is_maintenance", "1");
        try {
            for (int tab : new int[]{R.id.navigation_remedial, R.id.navigation_jadwal}) {
                ((BottomNavigationView) menu.findViewById(R.id.nav_view)).setSelectedItemId(tab);
                // peekNextStartedActivity leaves the intent queued; getNextStartedActivity then
                // removes it, so the second tab waits for a new start.
                StubServer.tunggu(() -> shadowOf(menu).peekNextStartedActivity() != null);
                Intent intent = shadowOf(menu).getNextStartedActivity();
                assertEquals(MaintenanceActivity.class.getName(), intent.getComponent().getClassName());
                assertEquals("Server CBT sedang dalam perbaikan, silahkan coba beberapa saat lagi", intent.getStringExtra("PESAN"));
            }
            // Opening MaintenanceActivity also finishes the menu.
            assertTrue(menu.isFinishing());
        } finally {
            // The flag is turned off in finally because later tests use the same server and would
            // otherwise be refused.
            StubServer.setting("is_maintenance", "0");
        }
    }

    @Test
    public void menuDitutupSebelumJawabanServerTiba() throws Exception {
        LoginResponse login = StubServer.masuk("2024010", "siswa010");
        unggah(login, "201", "U", "2011-[20112], 2012-[20122], 2013-[20131], 2014-6");
        // tahan stops the Volley queue, so the schedule request made during setup waits until
        // lepas.
        StubServer.tahan();
        ActivityController<MenuSiswaActivity> jadwal = Robolectric.buildActivity(MenuSiswaActivity.class).setup();
        // The menu is destroyed before its answer is delivered; lepas then waits until the app has
        // handled every held answer, and the test passes if none of them throws.
        jadwal.pause().stop().destroy();
        StubServer.lepas();

        ActivityController<MenuSiswaActivity> remedial = Robolectric.buildActivity(MenuSiswaActivity.class).setup();
        // The queue is held only after the schedule has loaded, so just the remedial tab's request
        // is kept back.
        StubServer.daftar(remedial.get(), 2);
        StubServer.tahan();
        ((BottomNavigationView) remedial.get().findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_remedial);
        // The looper is run so that the tab switch has queued its request before the activity is
        // destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        remedial.pause().stop().destroy();
        StubServer.lepas();
    }

    @Test
    public void aesBolakBalikDanTolakTeksPolos() throws Exception {
        String enkripsi = AESUtils.encrypt("<p>Ibu kota Indonesia?</p>");
        assertNotEquals("<p>Ibu kota Indonesia?</p>", enkripsi);
        assertEquals("<p>Ibu kota Indonesia?</p>", AESUtils.decrypt(enkripsi));
        // Both an HTML string and a 40-character letters-and-digits string must make decrypt
        // throw.
        for (String polos : new String[]{"<p>Soal remedial</p>", "abcdefghijklmnopqrstuvwxyz0123456789ABCD"}) {
            try {
                AESUtils.decrypt(polos);
                fail("teks polos harus ditolak: " + polos);
            } catch (Exception expected) {
                // AdapterSoalJawaban memakai teks aslinya
            }
        }
    }

    @Test
    public void ujianDanRemedialBerdampingan() {
        // No server is used; rows are written straight into the database through DBAdapter.
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
        for (String jenis : new String[]{"U", "R"}) {
            // The same exam 9 and student s1 get one choice question and one essay under type U
            // and under type R.
            db.addSoal("1", 1, "9", "soal", "", "Kimia", "1", "0", "s1", jenis, 1);
            db.addOpsi("11", 1, "9", "1", "opsi", "", "Kimia", "0", "s1", jenis);
            db.addSoal("2essay", 2, "9", "essay", "", "", "2", "0", "s1", jenis, 1);
            db.addOpsi("2essay", 2, "9", "essay", "", "", "", "0", "s1", jenis);
        }
        assertEquals(2, db.jumlahSoal("U9", "s1"));
        assertEquals(2, db.jumlahSoal("R9", "s1"));
        // jumlahSoalPg counts only the choice question of R9, giving 1, while jumlahSoal counts
        // both rows, giving 2.
        assertEquals(1, db.jumlahSoalPg("R9", "s1"));

        // Deleting exam 9 for type R must leave type U untouched, so U9 still counts 2.
        db.deleteSoalMapel("9", "s1", "R");
        db.deleteOpsiMapel("9", "s1", "R");
        assertEquals(0, db.jumlahSoal("R9", "s1"));
        assertEquals(2, db.jumlahSoal("U9", "s1"));
        // The join expects exactly one U9 option to match a stored question after the R rows are
        // gone.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT o.id FROM tb_opsi o INNER JOIN tb_soal s ON o.soal = s.id WHERE o.mapel = ?", new String[]{"U9"});
        assertEquals(1, c.getCount());
    }
}
