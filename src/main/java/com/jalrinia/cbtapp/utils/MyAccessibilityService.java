/*
 * Accessibility service that reports leaving the app: any event whose source package differs from
 * the app's own sends a CBT_FORCE_LOGOUT broadcast for a receiver elsewhere to act on.
 */
package com.jalrinia.cbtapp.utils;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

public class MyAccessibilityService extends AccessibilityService {

    private static final String TAG = "CBT-ACCESS";
    private String allowedPackage = "com.jalrinia.cbtapp";
    private Handler handler = new Handler();

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Events without a package name cannot be checked, so they are ignored.
        if (event == null || event.getPackageName() == null) return;

        String pkg = event.getPackageName().toString();

        if (!pkg.equals(allowedPackage)) {
            Log.d(TAG, "Keluar aplikasi! Paket: " + pkg);

            // Kirim broadcast global
            Intent i = new Intent("CBT_FORCE_LOGOUT");
            sendBroadcast(i);
        }
    }

    @Override
    public void onInterrupt() {}
}
