/*
 * Opens each message screen and reads its txtPesan text. UpdateActivity shows a fixed text,
 * MaintenanceActivity shows its PESAN extra unchanged, and BlockedActivity builds its text around
 * the NAMA extra. The button on TestActivity3 must start the system accessibility settings screen.
 */
package com.jalrinia.cbtapp;

import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Layar pembaruan / perbaikan / aplikasi terlarang, ajakan izin aksesibilitas
@RunWith(RobolectricTestRunner.class)
public class LayarPesanTest {

    /**
     * Every screen tested here must have a TextView with id txtPesan, or this throws.
     */
    private static String pesan(android.app.Activity layar) {
        return ((TextView) layar.findViewById(R.id.txtPesan)).getText().toString();
    }

    @Test
    public void layarPembaruanPerbaikanTerlarang() {
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        // Passing the text as the assertion message shows the actual screen text when the check
        // fails.
        assertTrue(pesan(update), pesan(update).contains("install versi terbaru"));

        Intent perbaikan = new Intent(RuntimeEnvironment.getApplication(), MaintenanceActivity.class)
                .putExtra("PESAN", "Server CBT sedang dalam perbaikan sampai pukul 10.00");
        assertEquals("Server CBT sedang dalam perbaikan sampai pukul 10.00",
                pesan(Robolectric.buildActivity(MaintenanceActivity.class, perbaikan).setup().get()));

        Intent terlarang = new Intent(RuntimeEnvironment.getApplication(), BlockedActivity.class)
                .putExtra("NAMA", "Kalkulator Curang");
        String teks = pesan(Robolectric.buildActivity(BlockedActivity.class, terlarang).setup().get());
        // Both the blocked app's name and the word uninstall must appear.
        assertTrue(teks, teks.contains("Kalkulator Curang") && teks.contains("uninstall"));
    }

    @Test
    public void tombolMembukaPengaturanAksesibilitas() {
        TestActivity3 layar = Robolectric.buildActivity(TestActivity3.class).setup().get();
        layar.findViewById(R.id.allowPermission).performClick();
        // Only the intent action is checked; Robolectric records the started activity rather than
        // opening the settings screen.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(layar).getNextStartedActivity().getAction());
    }
}
