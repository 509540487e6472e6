/*
 * Blocks an exam activity until three device permissions are granted: drawing over other apps, Do
 * Not Disturb policy access, and usage-stats access. They are checked in that fixed order, and
 * checking stops at the first one missing. For the missing permission, a non-cancelable modal is
 * shown. Its settings button runs a per-permission Runnable that opens the matching system page,
 * and its exit button closes the app's task. A single static dialog reference ensures each new
 * modal replaces the previous one, and the reference is cleared once everything passes. This class
 * sets isNavigatingToSettings just before leaving for settings but never resets it.
 */
package com.jalrinia.cbtapp.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrinia.cbtapp.R;

/**
 * Helper final untuk hard-block izin Overlay (SYSTEM_ALERT_WINDOW),
 * DND Access (Do Not Disturb) dan Usage Access.
 *
 * <p>Modal dibangun pakai {@code Activity context}.
 * Tombol "PENGATURAN" membuka halaman izin OS; tombol "KELUAR" menghentikan app
 * via {@code finishAffinity()}.
 */
public final class PermissionGuardHelper {

    /**
     * Static-only helper; no instances.
     */
    private PermissionGuardHelper() {}

    /**
     * Flag yang di-set ke {@code true} saat user diarahkan ke halaman pengaturan
     * OS untuk memberi izin.
     */
    public static volatile boolean isNavigatingToSettings = false;

    /**
     * The one modal this helper tracks. It is static, so it holds an Activity-bound Dialog across
     * calls until it is dismissed, replaced or cleared by a button.
     */
    private static Dialog activeDialog;

    /** @return true bila device termasuk keluarga Android Go (RAM rendah). */
    public static boolean isAndroidGo(Context ctx) {
        // A null context or a pre-KitKat device reports false, because isLowRamDevice only exists
        // from API 19.
        if (ctx == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return false;
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            // A missing service or any exception is treated as "not Go", so the permission checks
            // still run rather than being skipped.
            return am != null && am.isLowRamDevice();
        } catch (Exception ignored) { return false; }
    }

    /** Tutup dialog izin yang lagi tampil (defensive). */
    public static void dismissActiveDialog() {
        try {
            // Wrapped because dismissing a dialog whose activity window is already gone can throw.
            // The reference is cleared either way, so a stale dialog is never dismissed twice.
            if (activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss();
        } catch (Exception ignored) {}
        activeDialog = null;
    }

    /**
     * HARD-BLOCK izin wajib:
     * <ul>
     *   <li>Cancelable = false, canceledOnTouchOutside = false</li>
     *   <li>Tombol "KELUAR" → finishAffinity() (hentikan seluruh app)</li>
     *   <li>Tombol "PENGATURAN" tetap aktif; user diarahkan ke OS page</li>
     * </ul>
     *
     * @return true kalau semua izin sudah OK (boleh lanjut),
     *         false kalau salah satu blocked & modal sudah ditampilkan.
     */
    public static boolean ensureAllPermissions(final Activity activity) {
        // A null or finishing activity reports true, so the caller proceeds instead of trying to
        // show a dialog on a window that is going away.
        if (activity == null || activity.isFinishing()) return true;
        // On low-RAM devices all three checks are skipped entirely and the caller always proceeds.
        if (isAndroidGo(activity)) return true;          // Go: skip sepenuhnya
        // canDrawOverlays and isNotificationPolicyAccessGranted exist only from API 23, so older
        // devices pass without checks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        // ── Cek 1: Overlay (SYSTEM_ALERT_WINDOW) ────────────────────────────
        if (!Settings.canDrawOverlays(activity)) {
            // Only the first missing permission gets a modal. The method returns false at once, so
            // later checks wait for the next call, for example when the activity resumes after the
            // user returns from settings.
            showPermissionDialog(activity,
                    "IZIN OVERLAY DIBUTUHKAN",
                    "Aplikasi ZieCBT memerlukan izin 'Tampilkan di Atas Aplikasi Lain' untuk keamanan ujian.\n\n" +
                    "Aktifkan izin ini di Pengaturan, lalu kembali ke aplikasi.",
                    new Runnable() {
                        @Override public void run() {
                            // Set before startActivity so the flag is already true when this
                            // activity is paused by the settings screen.
                            isNavigatingToSettings = true;
                            Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            // The package URI opens the overlay page scoped to this app rather
                            // than the full list.
                            i.setData(Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivity(i);
                        }
                    });
            return false;
        }

        // ── Cek 2: DND Access (NotificationManager.notificationPolicy) ────────
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // If the notification service is unavailable, the DND check is skipped rather than
        // blocking the user.
        if (nm != null && !nm.isNotificationPolicyAccessGranted()) {
            showPermissionDialog(activity,
                    "IZIN JANGAN GANGGU (DND)",
                    "Aplikasi ZieCBT memerlukan izin 'Jangan Ganggu (Do Not Disturb)' agar notifikasi chat tidak muncul saat ujian berlangsung.\n\n" +
                    "Aktifkan izin untuk ZieCBT di Pengaturan, lalu kembali ke aplikasi.",
                    new Runnable() {
                        @Override public void run() {
                            isNavigatingToSettings = true;
                            // No package data here; the DND access page lists all apps and the
                            // user must find this one.
                            Intent i = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                            activity.startActivity(i);
                        }
                    });
            return false;
        }

        // ── Cek 3: Usage Access (PACKAGE_USAGE_STATS) untuk deteksi aplikasi lain ──
        if (!UsageStatsHelper.hasUsageStatsPermission(activity)) {
            showPermissionDialog(activity,
                    "IZIN AKSES PENGGUNAAN",
                    "Aplikasi ZieCBT memerlukan izin 'Akses Data Penggunaan (Usage Access)' untuk mendeteksi aplikasi lain selama ujian.\n\n" +
                    "Cari ZieCBT di Pengaturan, aktifkan izinnya, lalu kembali ke aplikasi.",
                    new Runnable() {
                        @Override
                        public void run() {
                            isNavigatingToSettings = true;
                            Intent i = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                            // If starting the package-scoped intent throws (for example, no
                            // activity handles it), the fallback opens the general usage-access
                            // list without data.
                            try { i.setData(Uri.parse("package:" + activity.getPackageName())); activity.startActivity(i); }
                            catch (Exception e) { activity.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)); }
                        }
                    });
            return false;
        }

        // ── Semua izin OK: tutup modal yang mungkin sedang tampil ────────
        dismissActiveDialog();
        return true;
    }

    /**
     * Tampilkan modal tanpa bisa di-cancel.
     * Tombol KELUAR → finishAffinity(). Tombol PENGATURAN → OS settings page.
     */
    private static void showPermissionDialog(final Activity activity,
                                              String judul, String pesan,
                                              final Runnable aksi) {
        // Assumes a non-null activity, which ensureAllPermissions guarantees before calling.
        if (activity.isFinishing()) return;
        // Closes any previous permission modal first, so modals never stack when checks run
        // repeatedly.
        dismissActiveDialog();

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The views looked up below must exist in this layout. If an id is absent, the null checks
        // simply leave that text or button untouched.
        dialog.setContentView(R.layout.dialog_sinkron);
        SecurityResponseHelper.styleDialogWindow(dialog);
        // Together with the next line, this disables back-press and outside-touch dismissal, so
        // only the two buttons can close the modal.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        TextView txtJudul = dialog.findViewById(R.id.txtJdul);
        TextView txtPesan = dialog.findViewById(R.id.txtPesan);
        Button btnTidak   = dialog.findViewById(R.id.btnTd);
        Button btnYa      = dialog.findViewById(R.id.btnYa);

        if (txtJudul != null) txtJudul.setText(judul);
        if (txtPesan != null) txtPesan.setText(pesan);

        // ⚠️  KELUAR → hard-close seluruh task app
        if (btnTidak != null) {
            btnTidak.setText("KELUAR");
            btnTidak.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    dialog.dismiss();
                    // Cleared in the click handler so a later dismissActiveDialog does not touch a
                    // dialog that is already closed.
                    activeDialog = null;
                    Toast.makeText(activity,
                            "Aplikasi ditutup karena izin wajib belum diaktifkan.",
                            Toast.LENGTH_SHORT).show();
                    // Hentikan seluruh task
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // finishAffinity finishes this activity and the ones beneath it in the
                        // task that share its affinity; it exists only from API 16.
                        activity.finishAffinity();
                    } else {
                        activity.finish();
                    }
                }
            });
        }

        // ✅  PENGATURAN → buka halaman izin OS
        if (btnYa != null) {
            btnYa.setText("PENGATURAN");
            btnYa.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    dialog.dismiss();
                    // Clears the reference before running the action, so a failing action cannot
                    // leave a dangling dialog.
                    activeDialog = null;
                    // If the settings intent throws, the user only sees a toast. The modal is
                    // already gone, and the next ensureAllPermissions call will show it again.
                    try { aksi.run(); }
                    catch (Exception ignored) {
                        Toast.makeText(activity, "Gagal membuka pengaturan izin.",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        // Stored before show() so any later check or dismissActiveDialog call finds and replaces
        // it.
        activeDialog = dialog;
        dialog.show();
    }
}
