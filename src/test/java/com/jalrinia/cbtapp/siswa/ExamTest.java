/*
 * Robolectric tests that take a student through a full exam: sync from the menu, token entry,
 * answering in ExamActivity, finishing into UploadActivity, uploading, and reading the score in
 * HasilActivity, along with timer expiry and the events that end the session. The public helpers
 * are meant to be chained: sinkronDanMulai, then keSoal and pilih, then selesai, unggah and nilai.
 * Each step opens the next activity with buka, which takes the intent the previous activity
 * started, so an intent can be used only once.
 */
package com.jalrinia.cbtapp.siswa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jalrinia.cbtapp.LoginActivity;
import com.jalrinia.cbtapp.R;
import com.jalrinia.cbtapp.StubServer;
import com.jalrinia.cbtapp.utils.DBAdapter;
import com.jalrinia.cbtapp.utils.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

// Ujian, unggah dan nilai, penanganan keamanan terhadap server stub, siswa 2024005-2024008
@RunWith(RobolectricTestRunner.class)
public class ExamTest {

    /**
     * Every RecyclerView is laid out at a fixed 1080x4000 so all rows get view holders; it is laid
     * out again before each lookup because its contents change.
     */
    private static RecyclerView susun(Activity activity, int id) {
        RecyclerView rv = activity.findViewById(id);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    public static <T extends Activity> T buka(Activity dari, Class<T> kelas) {
        // getNextStartedActivity removes the intent from the queue, so each started activity can
        // be opened by buka only once.
        Intent intent = shadowOf(dari).getNextStartedActivity();
        assertEquals(kelas.getName(), intent.getComponent().getClassName());
        // The new activity is built from the same intent, so the extras set by the previous screen
        // reach it.
        return Robolectric.buildActivity(kelas, intent).setup().get();
    }

    // baris jadwal (tab aktif, menu siswa atau guru) disinkron lewat btnSinkron + dialog Ya, lalu MULAI UJIAN dan token
    public static ExamActivity sinkronDanMulai(Activity menu, String id, String token) throws Exception {
        // Only row 0 is synced, so the exam wanted must be the first row of the tab that is
        // showing.
        StubServer.tunggu(() -> ((RecyclerView) menu.findViewById(R.id.recData)).getAdapter().getItemCount() > 0);
        susun(menu, R.id.recData).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnSinkron).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYa).performClick();
        // The nis is read from the session, so this works for whichever student masuk logged in;
        // five questions mark the sync as done.
        StubServer.tunggu(() -> new DBAdapter(menu).jumlahSoal(id, new SessionManager(menu).getUserDetails().get("key_nis")) == 5);
        // The list is refreshed after the sync, so the wait continues until row 0 shows btnUjian.
        StubServer.tunggu(() -> {
            RecyclerView.ViewHolder baris = susun(menu, R.id.recData).findViewHolderForAdapterPosition(0);
            return baris != null && baris.itemView.findViewById(R.id.btnUjian).getVisibility() == View.VISIBLE;
        });
        susun(menu, R.id.recData).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnUjian).performClick();
        TokenActivity tokenActivity = buka(menu, TokenActivity.class);
        TokenTest.isiToken(tokenActivity, token);
        // TokenActivity finishes only after the token has been accepted, and only then has it
        // started ExamActivity.
        StubServer.tunggu(() -> tokenActivity.isFinishing());
        return buka(tokenActivity, ExamActivity.class);
    }

    // lompat lewat kisi nomor sampai soal yang memuat teks itu tampil
    public static void keSoal(ExamActivity exam, String teks) {
        // Only the first five number cells are tried, matching the five questions the sync waited
        // for; fail is reached when none of them shows the text.
        for (int i = 0; i < 5; i++) {
            susun(exam, R.id.recNomor).findViewHolderForAdapterPosition(i).itemView.performClick();
            if (shadowOf((WebView) exam.findViewById(R.id.wbvSoal)).getLastLoadDataWithBaseURL().data.contains(teks)) return;
        }
        fail(teks);
    }

    private static String nomor(ExamActivity exam) {
        return ((TextView) exam.findViewById(R.id.txtNoSoal)).getText().toString();
    }

    public static void pilih(ExamActivity exam, String opsi) {
        RecyclerView rv = susun(exam, R.id.recJawaban);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View item = rv.findViewHolderForAdapterPosition(i).itemView;
            // An option matches when the WebView data ends in '>' followed by the option text, so
            // "56" matches "...>56" but not "...>156".
            if (shadowOf((WebView) item.findViewById(R.id.wbvJawaban)).getLastLoadDataWithBaseURL().data.endsWith(">" + opsi)) {
                item.findViewById(R.id.txtAbcde).performClick();
                return;
            }
        }
        fail(opsi);
    }

    public static UploadActivity unggah(Intent intent, String toast) throws Exception {
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
        // Old toasts are cleared first, so a toast with the same text from an earlier upload
        // cannot end the wait.
        ShadowToast.reset();
        upload.findViewById(R.id.btnMulai).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYa).performClick();
        StubServer.tunggu(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        return upload;
    }

    public static UploadActivity selesai(ExamActivity exam) {
        // Finishing asks for confirmation in an AlertDialog; its positive button starts the move
        // to upload.
        exam.findViewById(R.id.btnSelesai).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is idled so the work posted by the confirmation runs and UploadActivity gets
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        return buka(exam, UploadActivity.class);
    }

    private static String nilai(UploadActivity upload) throws Exception {
        HasilActivity hasil = buka(upload, HasilActivity.class);
        TextView txtNilai = hasil.findViewById(R.id.txtNilai);
        // HasilActivity shows "-" until the server's score arrives.
        StubServer.tunggu(() -> !txtNilai.getText().toString().equals("-"));
        return txtNilai.getText().toString();
    }

    @Test
    public void ujianDijawabDiunggahDanNilaiTampil() throws Exception {
        // Student 2024005 has Matematika (U101) first in the schedule, opened with token MTK24A.
        StubServer.masuk("2024005", "siswa005");
        MenuSiswaActivity menu = Robolectric.buildActivity(MenuSiswaActivity.class).setup().get();
        ExamActivity exam = sinkronDanMulai(menu, "U101", "MTK24A");
        assertEquals("Matematika", ((TextView) exam.findViewById(R.id.txtMapel)).getText().toString());

        keSoal(exam, "7 x 8");
        // A second choice on a single-answer question is made after the first, so the stored
        // answer must be the later choice.
        pilih(exam, "54");
        pilih(exam, "56");
        keSoal(exam, "Akar kuadrat");
        pilih(exam, "8");
        exam.findViewById(R.id.chkRagu).performClick();
        // The text "Soal No. N" minus one gives the adapter position of the flagged question:
        // "Soal No. 3" gives position 2.
        int ragu = Integer.parseInt(nomor(exam).replace("Soal No. ", "")) - 1;
        keSoal(exam, "bilangan prima");
        pilih(exam, "2");
        pilih(exam, "4");
        pilih(exam, "7");
        // A third choice on the two-answer question is refused with this toast.
        assertEquals("Pilih Maksimal 2 Jawaban", ShadowToast.getTextOfLatestToast());
        pilih(exam, "4");
        pilih(exam, "7");
        keSoal(exam, "3 x 4");
        ((EditText) exam.findViewById(R.id.edtJawaban)).setText("11");
        ((EditText) exam.findViewById(R.id.edtJawaban)).setText("12");
        keSoal(exam, "luas lingkaran");
        ((EditText) exam.findViewById(R.id.edtJawaban)).setText("Luas = pi x r x r");
        CardView kotak = susun(exam, R.id.recNomor).findViewHolderForAdapterPosition(ragu).itemView.findViewById(R.id.cardItem);
        // A question marked as in doubt gets this background color in the number grid.
        assertEquals(0xFFFFCA28, kotak.getCardBackgroundColor().getDefaultColor());
        susun(exam, R.id.recNomor).findViewHolderForAdapterPosition(0).itemView.performClick();
        exam.findViewById(R.id.btnSesudah).performClick();
        assertEquals("Soal No. 2", nomor(exam));
        exam.findViewById(R.id.btnSebelum).performClick();
        assertEquals("Soal No. 1", nomor(exam));

        UploadActivity upload = selesai(exam);
        assertEquals("U101", upload.getIntent().getStringExtra("IDUJIAN"));
        assertEquals("1015@Luas = pi x r x r", ((TextView) upload.findViewById(R.id.txtJawabanes)).getText().toString());
        assertTrue(((TextView) upload.findViewById(R.id.txtJawabanpg)).getText().toString().endsWith("U1014-12"));
        // The score for these answers is expected to be 75.
        assertEquals("75", nilai(unggah(upload.getIntent(), "Jawaban Berhasil Dikirim")));

        // A second upload of the same exam is answered with "Jawaban Telah Dikirim" rather than an
        // error.
        UploadActivity kedua = unggah(upload.getIntent(), "Jawaban Telah Dikirim");
        HasilActivity hasil = buka(kedua, HasilActivity.class);
        hasil.findViewById(R.id.btnKembali).performClick();
        // Leaving the results screen deletes the exam's stored questions and returns to the
        // student menu.
        assertEquals(0, new DBAdapter(hasil).jumlahSoal("U101", "2024005"));
        assertEquals(MenuSiswaActivity.class.getName(), shadowOf(hasil).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void waktuHabisMembukaUnggah() throws Exception {
        StubServer.masuk("2024006", "siswa006");
        // The token screen is opened straight from TokenTest.intentToken for exam 103, without
        // going through the menu.
        TokenActivity token = Robolectric.buildActivity(TokenActivity.class, TokenTest.intentToken("103", "U", 1)).setup().get();
        TokenTest.isiToken(token, "BIN24A");
        StubServer.tunggu(() -> token.isFinishing());
        Intent intent = shadowOf(token).getNextStartedActivity();
        ActivityController<ExamActivity> pertama = Robolectric.buildActivity(ExamActivity.class, intent).setup();
        // After 40 seconds the stored remaining time must lie between 15 and 20 seconds, in
        // milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        int sisa = new DBAdapter(token).getsisawaktu("U103", "2024006");
        assertTrue(sisa > 15000 && sisa <= 20000);
        // The first exam screen is destroyed and a new one opens with the same intent, so the
        // timer must resume from the stored time.
        pertama.pause().stop().destroy();

        ExamActivity exam = Robolectric.buildActivity(ExamActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // With up to 20 seconds left, the exam is still open after 15 seconds and has finished
        // after 21.
        assertFalse(exam.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(exam.isFinishing());
        assertEquals("U103", buka(exam, UploadActivity.class).getIntent().getStringExtra("IDUJIAN"));
    }

    @Test
    public void siaranDanSentuhanTertutupMengakhiriSesi() throws Exception {
        // Pass 0 sends CBT_FORCE_LOGOUT, pass 1 sends FLOATING_APP_DETECTED, and pass 2 delivers a
        // touch marked FLAG_WINDOW_IS_OBSCURED.
        for (int cara = 0; cara < 3; cara++) {
            // Each pass logs in again because the previous pass ended the session.
            StubServer.masuk("2024007", "siswa007");
            // The exam row is written directly into the database so ExamActivity can open without
            // a sync.
            new DBAdapter(RuntimeEnvironment.getApplication()).addUjian("101", "Matematika", 600000, "07:30", "00:00", "2024007", "U");
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExamActivity.class).putExtra("IDUJIAN", "101")
                    .putExtra("NAMAUJIAN", "PAS").putExtra("NAMAMAPEL", "Matematika").putExtra("JENIS", "U").putExtra("CONFIG", "");
            ExamActivity exam = Robolectric.buildActivity(ExamActivity.class, intent).setup().get();
            if (cara < 2) {
                exam.sendBroadcast(new Intent(cara == 0 ? "CBT_FORCE_LOGOUT" : "FLOATING_APP_DETECTED"));
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                MotionEvent.PointerProperties jari = new MotionEvent.PointerProperties();
                MotionEvent.PointerCoords titik = new MotionEvent.PointerCoords();
                titik.x = 10;
                titik.y = 10;
                // The touch is a single-pointer ACTION_DOWN at (10, 10) carrying the obscured
                // flag, sent to the root view of the content.
                MotionEvent sentuh = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, new MotionEvent.PointerProperties[]{jari},
                        new MotionEvent.PointerCoords[]{titik}, 0, 0, 1, 1, 0, 0, 0, MotionEvent.FLAG_WINDOW_IS_OBSCURED);
                ((ViewGroup) exam.findViewById(android.R.id.content)).getChildAt(0).dispatchTouchEvent(sentuh);
            }
            assertTrue(exam.isFinishing());
            assertFalse(new SessionManager(exam).is_login());
            // Every pass must finish the exam, end the session and start LoginActivity.
            assertEquals(LoginActivity.class.getName(), shadowOf(exam).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void remedialTokenUjianUnggahNilai() throws Exception {
        StubServer.masuk("2024008", "siswa008");
        Intent ujianU = new Intent(RuntimeEnvironment.getApplication(), UploadActivity.class).putExtra("IDUJIAN", "U101")
                .putExtra("JENIS", "U").putExtra("DISPLAY", 0);
        // Uploading U101 first gives this student a regular result, after which the remedial tab
        // lists exam 101.
        unggah(ujianU, "Jawaban Berhasil Dikirim");

        MenuSiswaActivity menu = Robolectric.buildActivity(MenuSiswaActivity.class).setup().get();
        // Waiting for all three schedule rows keeps the schedule answer from arriving after the
        // tab switch.
        StubServer.tunggu(() -> ((RecyclerView) menu.findViewById(R.id.recData)).getAdapter().getItemCount() == 3);
        ((BottomNavigationView) menu.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_remedial);
        shadowOf(Looper.getMainLooper()).idle();
        // Remedial exam 101 is synced under R101 and opened with token MTK24R.
        ExamActivity exam = sinkronDanMulai(menu, "R101", "MTK24R");
        keSoal(exam, "7 x 8");
        pilih(exam, "56");
        UploadActivity upload = selesai(exam);
        assertEquals("R101", upload.getIntent().getStringExtra("IDUJIAN"));
        // Only one question is answered, and the remedial score is expected to be 25.
        assertEquals("25", nilai(unggah(upload.getIntent(), "Jawaban Berhasil Dikirim")));
    }
}
