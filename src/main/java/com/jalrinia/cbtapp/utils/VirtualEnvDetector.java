/*
 * Decides at startup whether the app is running inside a virtual, cloned or container environment
 * and, if so, blocks it with a modal dialog. blockIfVirtual is the entry point: it calls detect on
 * the application context, which runs three checks in a fixed order (same-UID processes read from
 * /proc, installed host packages, then the files directory path) and returns the first non-null
 * tag. Each check returns a "KIND:detail" string or null and swallows its own exceptions, so an
 * unreadable source counts as not detected. The class keeps no mutable state; every list is a
 * constant array.
 */
package com.jalrinia.cbtapp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Locale;

/**
 * Deteksi lingkungan virtual (Virtual Master / ruang virtual / cloner) agar ZieCBT
 * tidak berjalan di dalam VM.
 *
 * Strategi:
 * 1) Proses lain dengan UID sama (dibaca dari /proc)
 * 2) Paket internal VM terpasang
 * 3) Path penyimpanan non-standar
 */
public class VirtualEnvDetector {

    private static final String TAG = "VirtualEnvDetector";

    /** Paket internal host VM — dicek lewat PackageManager */
    private static final String[] VM_INTERNAL_PACKAGES = {
            "com.android.vmservice",
            "com.vmos.adp",
            "com.vmos.assistant",
    };

    /** Nama proses host VM same-UID — nama PERSIS (bukan substring agar tidak kena browser) */
    private static final String[] VM_EXACT_PROCESS_NAMES = {
            "init",
            "zygote",
            "zygote64",
            "system_server",
            "servicemanager",
            "hwservicemanager",
            "surfaceflinger",
            "com.android.vmservice",
            "com.clone.android.dual.space",
    };

    /** Kata kunci dlm cmdline — lebih konservatif, hindari kata umum */
    private static final String[] VM_PROCESS_KEYWORDS = {
            "com.clone.android",
            "com.android.vmservice",
            "com.vmos.",
            "com.x8zs.",
            "com.lbe.parallel",
            "com.twoyi",
            "vphone",
            "service.master",
            "service.mock",
            "gatekeeper@1.0-service.software",
    };

    /** Whitelist proses same-UID yang sah (WebView/sandbox) */
    private static final String[] ALLOWED_SAME_UID_PREFIXES = {
            "com.google.android.webview",
            "com.android.webview",
            "com.android.chrome",
            "org.chromium",
            "webview_zygote",
    };

    /* Helper debug: path app yang SEBENARNYA dipakai (getFilesDir) */
    public static String getAppFilesPath(Context context) {
        // Any exception or null directory falls through to placeholder text, so the result is only
        // fit for logging.
        try {
            if (context != null && context.getFilesDir() != null) {
                return context.getFilesDir().getAbsolutePath();
            }
        } catch (Exception ignored) {
        }
        return "(tidak terbaca)";
    }

    /**
     * Deteksi — return nama mode jika virtual, null jika aman.
     */
    public static String detect(Context context) {
        // A null context is treated the same as a clean environment.
        if (context == null) return null;
        // Proses same-UID dulu
        String r = checkSameUidProcesses(context.getPackageName());
        // The first non-null result wins, so a device that trips several checks reports only the
        // earliest tag, e.g. SAME_UID_... rather than VM_PKG:....
        if (r != null) return r;
        // Paket — dicek sebelum storage
        r = checkVmInternalPackages(context);
        if (r != null) return r;
        r = checkStoragePath(context);
        if (r != null) return r;
        return null;
    }

    /**
     * Deteksi gerbang startup: tampilkan dialog blokir, return true bila harus finish().
     */
    public static boolean blockIfVirtual(final Activity activity) {
        // A missing or finishing activity gets no dialog and false, so the caller does not finish
        // it a second time.
        if (activity == null || activity.isFinishing()) return false;
        // Detection uses the application context; the activity itself is needed only as the
        // dialog's window.
        Context appContext = activity.getApplicationContext();
        // Debug path runtime (diagnostik)
        String filesPath = getAppFilesPath(appContext);
        String mode = detect(appContext);
        Log.i(TAG, "ENV_CHECK | uid=" + android.os.Process.myUid() + " | path=" + filesPath + " | result=" + (mode == null ? "AMAN" : "BLOKIR:" + mode));
        if (mode == null) {
            return false;
        }
        Log.w(TAG, "Lingkungan virtual terdeteksi: " + mode + " | path=" + filesPath);
        try {
            // The dialog is not cancelable, so back press or an outside tap cannot dismiss it;
            // only the button closes it.
            new AlertDialog.Builder(activity)
                    .setTitle("Perangkat Virtual Terdeteksi")
                    .setMessage("Aplikasi ZieCBT tidak dapat dijalankan di dalam "
                            + "Virtual Master, ruang virtual, atau aplikasi kloning.\n\n"
                            + "Silakan buka aplikasi ZieCBT langsung dari perangkat Android asli Anda.")
                    .setCancelable(false)
                    .setPositiveButton("Keluar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // finishAffinity exists from API 16 and also closes the activities
                            // below this one in the task; older versions finish only this
                            // activity.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                activity.finishAffinity();
                            } else {
                                activity.finish();
                            }
                        }
                    })
                    .show();
        } catch (Exception e) {
            // If the dialog cannot be shown, the activity is finished at once so the block still
            // holds.
            Log.e(TAG, "Gagal menampilkan dialog blokir VM", e);
            activity.finish();
        }
        // True is returned while the dialog is still open; the click handler or the catch path
        // does the actual finishing.
        return true;
    }

    /** Periksa paket internal host VM yang terpasang. */
    private static String checkVmInternalPackages(Context context) {
        PackageManager pm = context.getPackageManager();
        if (pm == null) return null;
        for (String pkg : VM_INTERNAL_PACKAGES) {
            try {
                // getPackageInfo throws when the package is absent, so reaching the return means
                // it is installed; any exception moves on to the next name.
                pm.getPackageInfo(pkg, 0);
                return "VM_PKG:" + pkg;
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Periksa path penyimpanan yang tidak sesuai path internal standar
     * (/data/user/0/<pkg>/files atau /data/data/<pkg>/files).
     */
    private static String checkStoragePath(Context context) {
        try {
            File fd = context.getFilesDir();
            if (fd == null) return null;
            String path = fd.getAbsolutePath();
            String pkg = context.getPackageName();
            String expectedA = "/data/user/0/" + pkg + "/files";
            String expectedB = "/data/data/" + pkg + "/files";
            // Only these two exact paths pass, e.g. /data/user/0/com.jalrinia.cbtapp/files; any
            // other location, such as another user's /data/user/10/..., yields NON_STANDARD_PATH
            // plus the real path.
            if (!expectedA.equals(path) && !expectedB.equals(path)) {
                return "NON_STANDARD_PATH:" + path;
            }
        } catch (Exception e) {
            // A failure is logged at debug level and counts as not detected.
            Log.d(TAG, "checkStoragePath skip: " + e.getMessage());
        }
        return null;
    }


    /**
     * Scan /proc untuk proses lain dengan UID sama, lalu cocokkan cmdline-nya
     * dengan nama/kata kunci host VM; proses paket asing di luar whitelist juga diblokir.
     */
    private static String checkSameUidProcesses(String myPkg) {
        try {
            int myUid = android.os.Process.myUid();
            int myPid = android.os.Process.myPid();
            // The lower-cased package is compared against the lower-cased cmdline; a null package
            // becomes "", and then every base passes the startsWith test below.
            String pkgLower = myPkg != null ? myPkg.toLowerCase(Locale.US) : "";
            File procDir = new File("/proc");
            File[] list = procDir.listFiles();
            // listFiles returns null when /proc cannot be listed, which ends the scan with no
            // detection.
            if (list == null) return null;
            for (File f : list) {
                String name = f.getName();
                if (!isNumeric(name)) continue;
                int pid;
                try {
                    // Parsing is still guarded because an all-digit name too long for an int
                    // throws.
                    pid = Integer.parseInt(name);
                } catch (NumberFormatException e) {
                    continue;
                }
                // Our own process always shares our UID, so it is skipped.
                if (pid == myPid) continue;
                int uid = readProcessUid(pid);
                // readProcessUid returns -1 on any failure, which never equals a real UID, so
                // unreadable processes are skipped.
                if (uid != myUid) continue;
                String cmdline = readProcessCmdline(pid);
                // An empty cmdline, as kernel threads have, or an unreadable one gives nothing to
                // match.
                if (cmdline == null || cmdline.isEmpty()) continue;
                String cl = cmdline.toLowerCase(Locale.US);
                // ambil exe path = token pertama sebelum spasi
                int sp = cl.indexOf(' ');
                // Example: "/system/bin/surfaceflinger --x" gives exeToken
                // "/system/bin/surfaceflinger" and base "surfaceflinger"; an app cmdline like
                // "com.example.app:remote" has no space or slash, so base is the whole string.
                String exeToken = (sp > 0) ? cl.substring(0, sp) : cl;
                int slash = exeToken.lastIndexOf('/');
                String base = (slash >= 0) ? exeToken.substring(slash + 1) : exeToken;

                // exact match nama proses host
                for (String par : VM_EXACT_PROCESS_NAMES) {
                    // Exact equality, not contains, keeps names such as "init" from matching
                    // inside unrelated process names.
                    if (base.equals(par) || exeToken.equals(par)) {
                        return "SAME_UID_PROC:" + base;
                    }
                }
                // substring keyword host (hanya di cmdline)
                for (String kw : VM_PROCESS_KEYWORDS) {
                    // Keywords are searched in the whole cmdline, arguments included, but only
                    // within the first 256 characters that readProcessCmdline keeps.
                    if (cl.contains(kw)) {
                        return "SAME_UID_VM:" + kw;
                    }
                }
                // proses Java dengan package berbeda, kecuali whitelist WebView/Chrome
                if (base.contains(".") && !base.startsWith(pkgLower)) {
                    boolean allowed = false;
                    for (String pre : ALLOWED_SAME_UID_PREFIXES) {
                        if (base.startsWith(pre)) {
                            allowed = true;
                            break;
                        }
                    }
                    if (!allowed) {
                        return "SAME_UID_FOREIGN_APP:" + base;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the whole scan with null, even if later processes were never
            // checked.
            Log.d(TAG, "checkSameUidProcesses skip: " + e.getMessage());
        }
        return null;
    }

    private static boolean isNumeric(String s) {
        // Only ASCII digits count, and an empty or null name is never a PID.
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }

    private static int readProcessUid(int pid) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/" + pid + "/status"));
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("Uid:")) {
                    // The Uid line lists real, effective, saved and filesystem UIDs; the first,
                    // the real UID, is used, e.g. "Uid:\t10123\t10123\t10123\t10123" gives 10123.
                    String[] parts = line.substring(4).trim().split("\\s+");
                    if (parts.length > 0) {
                        return Integer.parseInt(parts[0]);
                    }
                    // Only the first Uid line is considered.
                    break;
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (br != null) try { br.close(); } catch (Exception ignored) {}
        }
        // -1 covers a missing file, a missing Uid line and a parse failure alike.
        return -1;
    }

    private static String readProcessCmdline(int pid) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            // cmdline dipisah null — ganti null dengan spasi
            StringBuilder sb = new StringBuilder();
            int c;
            // Arguments in cmdline are separated by NUL bytes, each turned into a space so the
            // caller can split on the first space.
            while ((c = br.read()) != -1) {
                if (c == 0) {
                    sb.append(' ');
                } else {
                    sb.append((char) c);
                }
                // The 256-character cap bounds the read however long the arguments are.
                if (sb.length() >= 256) break; // batasi panjang
            }
            // trim drops the space left by the final NUL terminator.
            return sb.toString().trim();
        } catch (Exception e) {
            // Null also covers a process that exited between listing /proc and reading its file.
            return null;
        } finally {
            if (br != null) try { br.close(); } catch (Exception ignored) {}
        }
    }
}
