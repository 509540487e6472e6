/*
 * Reads every activity declared in the manifest from the package manager and launches each one
 * except LoginActivity. Each launch gets a freshly written session and one shared set of extras. A
 * screen passes when its content view holds a layout with at least one child.
 */
package com.jalrinia.cbtapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.jalrinia.cbtapp.utils.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

// Setiap layar di manifest terbuka dari kelas aplikasi sendiri dan menemukan view layoutnya
@RunWith(RobolectricTestRunner.class)
public class LayarTest {

    @Test
    public void semuaLayarManifestTerbuka() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ActivityInfo[] layar = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // This count must change whenever an activity is added to or removed from the manifest.
        assertEquals(14, layar.length);
        for (ActivityInfo info : layar) {
            if (info.name.endsWith(".LoginActivity")) {
                continue; // berhenti di gerbang VirtualEnvDetector, lihat LoginTest
            }
            // The session is written again before each screen. Classes whose name contains "Guru"
            // get the guru role, and the rest get siswa; the match is case-sensitive, e.g.
            // MenuGuruActivity.
            new SessionManager(RuntimeEnvironment.getApplication()).createSession("2024001", "Adi Nugroho",
                    "XII IPA 1", "token", info.name.contains("Guru") ? "guru" : "siswa");
            // The same extras go to every screen, whether it reads them or not, e.g. JENIS "U".
            Intent intent = new Intent().setClassName(app, info.name)
                    .putExtra("IDUJIAN", "101").putExtra("UJIAN", "PAS").putExtra("NAMAUJIAN", "PAS")
                    .putExtra("MAPEL", "Matematika").putExtra("NAMAMAPEL", "Matematika").putExtra("JENIS", "U")
                    .putExtra("ID", "101").putExtra("ROMBEL", "XII IPA 1").putExtra("NIS", "2024001")
                    .putExtra("NAMA", "Adi Nugroho").putExtra("KELAS", "XII IPA 1").putExtra("PESAN", "Perbaikan");
            @SuppressWarnings("unchecked")
            Class<? extends Activity> kelas = (Class<? extends Activity>) Class.forName(info.name);
            Activity activity = Robolectric.buildActivity(kelas, intent).setup().get();
            ViewGroup isi = activity.findViewById(android.R.id.content);
            assertNotNull(info.name, isi);
            // The first child of content is cast to ViewGroup, so a layout whose root is a single
            // plain View fails with ClassCastException.
            assertTrue(info.name, isi.getChildCount() > 0 && ((ViewGroup) isi.getChildAt(0)).getChildCount() > 0);
        }
    }
}
