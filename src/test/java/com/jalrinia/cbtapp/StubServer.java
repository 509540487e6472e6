package com.jalrinia.cbtapp;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.android.volley.RequestQueue;
import com.jalrinia.cbtapp.app.AppController;
import com.jalrinia.cbtapp.network.ApiClient;
import com.jalrinia.cbtapp.network.ApiInterface;
import com.jalrinia.cbtapp.network.models.LoginResponse;
import com.jalrinia.cbtapp.utils.SessionManager;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

// Test helper (the host's part): gives the app a phone's files path, starts the stand-in server of stubs/ (bash stubs/run.sh) in its own process when
// nothing answers on 127.0.0.1:443 and stops it when the test JVM ends; lets the main looper run
// until the app has handled the server's answer and lays out a list; logs a user in through the app's own ApiClient.
public final class StubServer {
    private static Process proses;
    private static int[] antre;

    private StubServer() {
    }

    public static synchronized void pastikanJalan() throws Exception {
        jalurPonsel();
        if (terbuka(443) && terbuka(80)) {
            return;
        }
        File log = new File(System.getProperty("buildDir", "target"), "stub-server.log");
        log.getParentFile().mkdirs();
        proses = new ProcessBuilder("bash", "stubs/run.sh").redirectErrorStream(true)
                .redirectOutput(log).start();
        final Process dimulai = proses;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            dimulai.descendants().forEach(ProcessHandle::destroy);
            dimulai.destroy();
        }));
        long batas = System.currentTimeMillis() + 120_000;
        while (!(terbuka(443) && terbuka(80))) {
            if (!proses.isAlive() || System.currentTimeMillis() > batas) {
                throw new IllegalStateException("stub server tidak jalan, lihat " + log);
            }
            Thread.sleep(200);
        }
    }

    /** A phone keeps the app's files at /data/user/0/<package>/files; Robolectric keeps them under /tmp. */
    public static void jalurPonsel() {
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setField(((ContextWrapper) app).getBaseContext(), "mFilesDir",
                new File("/data/user/0/" + app.getPackageName() + "/files"));
    }

    private static boolean terbuka(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 300);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the main looper until the condition holds (the server's answers arrive on other threads). */
    public static void tunggu(BooleanSupplier kondisi) throws InterruptedException {
        long batas = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (kondisi.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > batas) {
                throw new AssertionError("kondisi tidak tercapai dalam 30 detik");
            }
            Thread.sleep(25);
        }
    }

    /** Waits until the screen's recData list holds that many rows, then lays it out so its rows exist. */
    public static RecyclerView daftar(Activity activity, int jumlah) throws InterruptedException {
        tunggu(() -> {
            RecyclerView rv = activity.findViewById(R.id.recData);
            return rv != null && rv.getAdapter().getItemCount() == jumlah;
        });
        RecyclerView rv = activity.findViewById(R.id.recData);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    /** Holds the app's Volley queue: requests added from now on wait until {@link #lepas()}. */
    public static void tahan() {
        RequestQueue antrean = AppController.getInstance().getRequestQueue();
        antrean.stop();
        int[] hitung = antre = new int[2];
        antrean.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) hitung[0]++;
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) hitung[1]++;
        });
    }

    /** Sends the held requests and runs the main looper until the app has been given all their answers. */
    public static void lepas() throws InterruptedException {
        int[] hitung = antre;
        AppController.getInstance().getRequestQueue().start();
        tunggu(() -> hitung[1] == hitung[0]);
    }

    /** Posts a form straight to the stub (with the bearer token when one is given); returns the HTTP status. */
    public static int kirim(String path, String token, String form) throws Exception {
        pastikanJalan();
        HttpURLConnection conn = (HttpURLConnection) new URL("https://cbt.example" + path).openConnection();
        conn.setDoOutput(true);
        if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        return conn.getResponseCode();
    }

    /** Changes a [config] row at the stub, as the school's admin panel does (e.g. is_maintenance). */
    public static void setting(String nama, String nilai) throws Exception {
        if (kirim("/admin/setting", null, "config_name=" + nama + "&config_setting=" + URLEncoder.encode(nilai, "UTF-8")) != 200) {
            throw new IllegalStateException("setting " + nama);
        }
    }

    /** Logs in at the stub through the app's ApiInterface and stores the session as LoginActivity does. */
    public static LoginResponse masuk(String username, String password) throws Exception {
        pastikanJalan();
        LoginResponse login = ApiClient.getClient().create(ApiInterface.class)
                .loginSiswa(username, password).execute().body();
        new SessionManager(RuntimeEnvironment.getApplication()).createSession(login.getNis(),
                login.getNama(), login.getRombel(), login.getToken(), login.getAkun());
        return login;
    }
}
