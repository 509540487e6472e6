/*
 * Launches the app's launcher activity under Robolectric after StubServer.pastikanJalan and prints
 * a text dump of the screen. The dump holds the activity's simple name, then each visible
 * TextView's text, then the latest dialog's views if one is showing. It asserts nothing, so it
 * fails only if launching throws.
 */
package com.jalrinia.cbtapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

// The README's start command: the host's part. Starts the manifest's launcher activity under
// Robolectric (the phone) against the stand-in server and prints what the screen shows.
@RunWith(RobolectricTestRunner.class)
public class MulaiAplikasi {

    @Test
    public void jalankan() throws Exception {
        StubServer.pastikanJalan();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class comes from the launcher intent, so this follows whatever activity the manifest
        // marks as the launcher.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> kelas = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity layar = Robolectric.buildActivity(kelas, launcher).setup().get();
        System.out.println("== " + kelas.getSimpleName());
        cetak(layar.findViewById(android.R.id.content));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            cetak(dialog.getWindow().getDecorView());
        }
    }

    /**
     * Depth-first walk. Visibility is checked only on each TextView itself, so text inside a
     * hidden parent is still printed, and an empty field prints its hint in brackets.
     */
    private static void cetak(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView teks = (TextView) view;
            System.out.println(view.getClass().getSimpleName() + ": "
                    + (teks.getText().length() > 0 ? teks.getText() : "[" + teks.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                cetak(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
