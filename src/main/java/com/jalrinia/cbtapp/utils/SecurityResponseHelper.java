/*
 * Turns server security responses into what the user sees. mapEventType sorts a detector reason
 * string into one of three categories by path or prefix, and buildHumanReason wraps that same
 * string in a message for the matched category. handleVolleyError acts only on 401 and 423
 * responses. It reads an error code and a message from the JSON body, then shows either the
 * session-ended dialog or the account-locked dialog; both are built on the same layout and styled
 * by styleDialogWindow. A 423 also sets the public static shouldRefreshJadwalOnResume flag, which
 * is left for callers to read.
 */
package com.jalrinia.cbtapp.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.jalrinia.cbtapp.LoginActivity;
import com.jalrinia.cbtapp.R;

import org.json.JSONObject;

public final class SecurityResponseHelper {

    /**
     * Set to true only on the 423 path of handleVolleyError, and nothing here ever clears it. It
     * is volatile, so a write made on one thread is seen by reads on another.
     */
    public static volatile boolean shouldRefreshJadwalOnResume = false;

    private SecurityResponseHelper() { }

    /**
     * Maps a detector reason string to a violation event type
     * (DUAL_APPS / APP_CLONER / VIRTUAL_ENV).
     */
    public static String mapEventType(String detectedVmReason) {
        // A null reason falls into VIRTUAL_ENV. buildHumanReason then still returns text, because
        // string concatenation renders the null as "null" inside the parentheses.
        if (detectedVmReason == null) {
            return "VIRTUAL_ENV";
        }
        // The dual-apps paths are checked before the prefixes, so
        // "NON_STANDARD_PATH:/data/user/999/x" is classed as DUAL_APPS, not APP_CLONER.
        if (detectedVmReason.contains("/data/user/999/")
                || detectedVmReason.contains("/data/user/95/")) {
            return "DUAL_APPS";
        }
        // The prefixes must start the string; "x NON_STANDARD_PATH:" falls through to VIRTUAL_ENV.
        if (detectedVmReason.startsWith("NON_STANDARD_PATH:")
                || detectedVmReason.startsWith("SAME_UID_FOREIGN_APP:")) {
            return "APP_CLONER";
        }
        return "VIRTUAL_ENV";
    }

    /**
     * Re-runs mapEventType, so the wording always matches the category mapEventType would report
     * for the same input. The raw reason is appended in parentheses.
     */
    public static String buildHumanReason(String detectedVmReason) {
        String eventType = mapEventType(detectedVmReason);
        if ("DUAL_APPS".equals(eventType)) {
            return "Aplikasi dijalankan melalui Dual Apps / ruang ganda perangkat ("
                    + detectedVmReason + ")";
        }
        if ("APP_CLONER".equals(eventType)) {
            return "Aplikasi kloning / ruang paralel terdeteksi ("
                    + detectedVmReason + ")";
        }
        return "Lingkungan virtual / Virtual Master terdeteksi ("
                + detectedVmReason + ")";
    }

    /**
     * Classifies API errors and triggers either a force-logout policy or a security lock alert.
     *
     * @param finishActivityOnLock When true, activity.finish() is invoked after lock alert.
     * @return true when the error has been fully handled and caller should stop; false otherwise.
     */
    public static boolean handleVolleyError(
            final Activity activity,
            VolleyError error,
            final boolean finishActivityOnLock) {

        // Without a network response (for example a timeout or no connection), it returns false
        // and leaves handling to the caller.
        if (activity == null || activity.isFinishing() || error == null || error.networkResponse == null) {
            return false;
        }

        int statusCode = error.networkResponse.statusCode;
        if (statusCode != 401 && statusCode != 423) {
            return false;
        }

        // Empty defaults mean that a missing or unreadable body leads to the fallback texts below.
        String errorCode = "";
        String message = "";

        // A body that is not valid JSON, or an unsupported charset, throws inside this block and
        // is ignored, leaving both fields empty.
        try {
            if (error.networkResponse.data != null) {
                String json = new String(error.networkResponse.data, "UTF-8");
                JSONObject root = new JSONObject(json);
                // The inner optString is evaluated first as the default, so "error_code" wins over
                // "code" and "lock_message" wins over "message" whenever both are present.
                errorCode = root.optString("error_code", root.optString("code", ""));
                message   = root.optString("lock_message",
                                root.optString("message", ""));
            }
        } catch (Exception ignored) {
        }

        if (statusCode == 401) {
            // Any 401 means the session is no longer valid: always show the
            // force-logout dialog so the user is never silently stuck.
            if (message == null || message.trim().isEmpty()) {
                // Only this exact code chooses the proctor-reset text; every other code, including
                // an empty one, gets the other-device text.
                if ("SESSION_RESET_BY_PROCTOR".equals(errorCode)) {
                    message = "Sesi login Anda telah direset oleh proktor. Silakan login kembali.";
                } else {
                    message = "Sesi Anda telah keluar otomatis karena akun ini login di perangkat lain. Silakan login kembali.";
                }
            }
            showForceLogoutDialog(activity, message);
            return true;
        }

        // Reached only for 423, because every 401 returned above.
        if (message == null || message.trim().isEmpty()) {
            message = "Akun Anda sedang terkunci karena pelanggaran keamanan ujian. Silakan hubungi proktor.";
        }
        // Set before the dialog is queued, so the flag is true even when the activity finishes
        // before the dialog can show.
        SecurityResponseHelper.shouldRefreshJadwalOnResume = true;
        showSecurityLockAlert(activity, message, finishActivityOnLock);
        // Returns true at once, even though the dialog is only posted to the UI thread and appears
        // later.
        return true;
    }

    /**
     * isFinishing is checked both here and inside the posted Runnable, because the activity can
     * finish between posting and running. The dialog cannot be cancelled, so its button is the
     * only way out.
     */
    public static void showForceLogoutDialog(final Activity activity, final String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                final Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_info);
                styleDialogWindow(dialog);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);

                TextView tvJudul = dialog.findViewById(R.id.txtJudul);
                TextView tvPesan = dialog.findViewById(R.id.txtPesan);
                Button btnOk = dialog.findViewById(R.id.btnOk);

                if (tvJudul != null) tvJudul.setText("SESI BERAKHIR");
                if (tvPesan != null) tvPesan.setText(message);

                if (btnOk != null) {
                    btnOk.setText("LOGIN ULANG");
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog is dismissed before the activity finishes so its window
                            // is not left attached. The session is cleared before LoginActivity
                            // starts.
                            dialog.dismiss();
                            new SessionManager(activity).logout();
                            Intent intent = new Intent(activity, LoginActivity.class);
                            // CLEAR_TASK together with NEW_TASK makes LoginActivity the root of a
                            // fresh task, so Back cannot return to the screens opened with the old
                            // session.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    });
                }
                dialog.show();
            }
        });
    }

    /**
     * Same posting and isFinishing checks as the logout dialog. Here the caller's message gets a
     * contact-the-proctor sentence appended.
     */
    public static void showSecurityLockAlert(
            final Activity activity,
            final String message,
            final boolean finishActivityOnLock) {

        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                final Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_info);
                styleDialogWindow(dialog);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);

                TextView tvJudul = dialog.findViewById(R.id.txtJudul);
                TextView tvPesan = dialog.findViewById(R.id.txtPesan);
                Button btnOk = dialog.findViewById(R.id.btnOk);

                if (tvJudul != null) tvJudul.setText("AKUN TERKUNCI");
                if (tvPesan != null) {
                    tvPesan.setText(message + "\n\nSilakan hubungi proktor untuk membuka kunci akun Anda.");
                }

                if (btnOk != null) {
                    btnOk.setText("MENGERTI");
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // When the flag is false, the dialog closes and the current activity
                            // stays open.
                            if (finishActivityOnLock) {
                                activity.finish();
                            }
                        }
                    });
                }
                dialog.show();
            }
        });
    }

    /**
     * A transparent window background lets the layout's own drawable show, and MATCH_PARENT width
     * stretches the dialog across the screen. Both callers call it after setContentView.
     */
    public static void styleDialogWindow(Dialog dialog) {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
