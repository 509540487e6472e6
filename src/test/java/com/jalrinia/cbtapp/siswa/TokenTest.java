/*
 * Robolectric tests of TokenActivity against the stub server. One test submits an empty, a wrong
 * and a lowercase correct token; the other installs a package and expects BlockedActivity. Each
 * test calls StubServer.masuk before building the activity, and the two helpers build the
 * launching Intent and submit a token.
 */
package com.jalrinia.cbtapp.siswa;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.EditText;

import com.jalrinia.cbtapp.BlockedActivity;
import com.jalrinia.cbtapp.R;
import com.jalrinia.cbtapp.StubServer;
import com.jalrinia.cbtapp.utils.DBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

// Token ujian terhadap server stub: siswa 2024004, ujian 103 (token BIN24A)
@RunWith(RobolectricTestRunner.class)
public class TokenTest {

    /**
     * Only the exam id, the exam type and the minutes vary between calls; JUMLAH stays 5 and
     * DISPLAY stays 0.
     */
    static Intent intentToken(String idujian, String jenis, int waktu) {
        return new Intent(RuntimeEnvironment.getApplication(), TokenActivity.class).putExtra("IDUJIAN", idujian)
                .putExtra("UJIAN", "PAS Ganjil 2024/2025").putExtra("MAPEL", "Bahasa Indonesia").putExtra("WAKTU", waktu)
                .putExtra("JUMLAH", 5).putExtra("JENIS", jenis).putExtra("DISPLAY", 0);
    }

    /**
     * Types into edtToken and clicks btnMulai, the same path a user takes.
     */
    static void isiToken(TokenActivity token, String isi) {
        ((EditText) token.findViewById(R.id.edtToken)).setText(isi);
        token.findViewById(R.id.btnMulai).performClick();
    }

    @Test
    public void tokenKosongSalahDanBenar() throws Exception {
        StubServer.masuk("2024004", "siswa004");
        TokenActivity token = Robolectric.buildActivity(TokenActivity.class, intentToken("103", "U", 60)).setup().get();
        // A lone space still gets the "Isi Token" toast, so the input is expected to count as
        // empty after trimming.
        isiToken(token, " ");
        assertEquals("Isi Token", ShadowToast.getTextOfLatestToast());

        isiToken(token, "SALAH1");
        StubServer.tunggu(() -> "Token salah".equals(ShadowToast.getTextOfLatestToast()));
        // peek leaves the queue of started activities untouched, and null here means a wrong token
        // started no activity.
        assertEquals(null, shadowOf(token).peekNextStartedActivity());

        // The lowercase form of BIN24A still has to pass, so the token check must ignore case.
        isiToken(token, "bin24a");
        StubServer.tunggu(() -> token.isFinishing());
        Intent exam = shadowOf(token).getNextStartedActivity();
        assertEquals(ExamActivity.class.getName(), exam.getComponent().getClassName());
        assertEquals("103", exam.getStringExtra("IDUJIAN"));
        // 60 minutes become 60 × 60 × 1000 = 3,600,000 ms, read back under the key "U103", which
        // is the type followed by the exam id.
        assertEquals(60 * 60 * 1000, new DBAdapter(token).getsisawaktu("U103", "2024004"));
    }

    @Test
    public void aplikasiTerlarangMembukaBlockedActivity() throws Exception {
        StubServer.masuk("2024004", "siswa004");
        PackageInfo info = new PackageInfo();
        info.packageName = "com.rahasia.chat";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);

        TokenActivity token = Robolectric.buildActivity(TokenActivity.class, intentToken("103", "U", 60)).setup().get();
        StubServer.tunggu(() -> shadowOf(token).peekNextStartedActivity() != null);
        // get consumes the started Intent, so the peeks at the end of the loop only see activities
        // started after this point.
        Intent blocked = shadowOf(token).getNextStartedActivity();
        assertEquals(BlockedActivity.class.getName(), blocked.getComponent().getClassName());
        assertEquals("Chat Rahasia", blocked.getStringExtra("NAMA"));

        // daftar kosong atau entri tanpa "nama-package" dilewati
        DBAdapter dba = new DBAdapter(token);
        for (String daftar : new String[]{"", "Chat Rahasia"}) {
            dba.deleteConfigAll();
            dba.addConfig("1", "blocked_app", daftar);
            // cekApp is rerun by hand after each rewrite of the blocked_app row, so a null peek
            // shows that the entry was skipped.
            token.cekApp();
            assertEquals(null, shadowOf(token).peekNextStartedActivity());
        }
    }
}
