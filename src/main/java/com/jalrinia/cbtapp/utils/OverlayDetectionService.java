/*
 * Accessibility service that watches system windows for overlays from a short list of chat
 * packages. onServiceConnected asks for window-change events and interactive-window retrieval,
 * which getWindows needs to return the window list. Each event then scans that list and sends a
 * FLOATING_APP_DETECTED broadcast, with the package as an extra, for every matching system window.
 */
package com.jalrinia.cbtapp.utils;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.List;

public class OverlayDetectionService extends AccessibilityService {

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) return;

        // getWindows exists only from Lollipop on, so older devices get null and the event is
        // skipped.
        List<AccessibilityWindowInfo> windows = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? getWindows() : null;

        if (windows == null) return;

        for (AccessibilityWindowInfo window : windows) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && window.getType() == AccessibilityWindowInfo.TYPE_SYSTEM) {

                // Ambil package name overlay
                CharSequence packageName = window.getRoot() != null
                        ? window.getRoot().getPackageName()
                        : null;

                // A window whose root node is unavailable has no package name and is passed over.
                if (packageName != null) {
                    String pkg = packageName.toString();

                    // Hanya overlay dari aplikasi chat berikut yang dilaporkan
                    if (pkg.equals("com.facebook.orca")
                            || pkg.equals("com.whatsapp")
                            || pkg.equals("com.whatsapp.w4b")
                            || pkg.equals("com.facebook.messenger")) {

                        // Overlay Facebook / WhatsApp / Messenger detected
                        Intent broadcast = new Intent("FLOATING_APP_DETECTED");
                        broadcast.putExtra("package", pkg);
                        sendBroadcast(broadcast);
                    }
                }
            }
        }
    }

    @Override
    protected void onServiceConnected() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();

        // Replaces the service configuration with these two event types; without
        // FLAG_RETRIEVE_INTERACTIVE_WINDOWS, getWindows returns an empty list.
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED | AccessibilityEvent.TYPE_WINDOWS_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;

        setServiceInfo(info);

        Log.d("ACCESS_SERVICE", "Service connected!");
    }

    @Override
    public void onInterrupt() {

    }
}
