/*
 * Downloads an exam's question package after a server sync queue grants a slot, then stores the
 * questions and answer options in the local database for one student. startSync builds a
 * SyncQueueManager from two callback objects: an ApiClient whose two methods send the slot request
 * and the package download through Volley, and a UiListener that turns queue events into calls on
 * the caller's SyncCallback. A completed package is decrypted if needed, parsed and written on a
 * single background executor, and the outcome is posted back to the main thread. The isSyncing and
 * isCancelled flags, shared by every callback, stop a second sync from starting and silence
 * callbacks once cancelSync has run.
 */
package com.jalrinia.cbtapp.utils;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalrinia.cbtapp.data.DataPilihan;
import com.jalrinia.cbtapp.data.DataSoal;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExamSyncManager {

    /**
     * Every request sent here carries this tag, so cancelSync can drop all of them with one
     * cancelAll call.
     */
    private static final String SYNC_TAG = "EXAM_SYNC_REQ";
    private final Context appContext;
    private final RequestQueue requestQueue;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Not final because startSync replaces it after shutdown, which lets the same manager be used
     * again.
     */
    private ExecutorService bgExecutor = Executors.newSingleThreadExecutor();
    private SyncQueueManager activeQueueManager;
    /**
     * True from the start of a sync until a success, an error, a lock, an authorization failure or
     * cancelSync; while true, further startSync calls are ignored.
     */
    private boolean isSyncing = false;
    /**
     * Checked at the top of every network and UI callback, so responses that arrive after
     * cancelSync are dropped instead of being reported.
     */
    private boolean isCancelled = false;
    /**
     * Raised by every startSync, so a processing task of an earlier sync that finishes late
     * neither ends nor reports the current one.
     */
    private int syncGeneration = 0;
    /**
     * Holds the raw Volley error of the latest 401 or 423 response, so onLocked and onUnauthorized
     * can pass it to onSecurityError instead of a plain message; cleared at the start of each
     * sync.
     */
    private VolleyError lastSecurityVolleyError;

    /**
     * Caller-facing events: onWaiting may fire many times with progress text, and one of the other
     * three ends the sync unless it was cancelled.
     */
    public interface SyncCallback {
        void onWaiting(String message);
        void onSuccess(int jumlahSoalTersimpan);
        void onSecurityError(VolleyError error);
        void onError(String message);
    }
    public ExamSyncManager(Context context, RequestQueue requestQueue) {
        // Only the application context is kept, so an Activity passed in is not retained beyond
        // this call.
        this.appContext= context.getApplicationContext();
        this.requestQueue = requestQueue;
    }

    public boolean isSyncing() {
        return isSyncing;
    }

    public void startSync(String idMapel, String idMapelDb, String idSiswa, String bearerToken, SyncCallback callback) {
        // Passes -1 as the expected question count, which turns off the server count check in
        // saveSoalToSqlite.
        startSync(idMapel, idMapelDb, idSiswa, bearerToken, -1, callback);
    }

    public void startSync(final String idMapel, final String idMapelDb, final String idSiswa, final String bearerToken, final int jumlahSoalServer, final SyncCallback callback) {
        // A call made while a sync is running returns at once without notifying its callback.
        if (isSyncing) {
            return;
        }

        // Recreates the executor after shutdown(), because a shut-down ExecutorService rejects new
        // tasks.
        if (bgExecutor == null || bgExecutor.isShutdown() || bgExecutor.isTerminated()) {
            bgExecutor = Executors.newSingleThreadExecutor();
        }

        isSyncing = true;
        isCancelled = false;
        final int generation = ++syncGeneration;
        lastSecurityVolleyError = null;

        final long ujianIdLong = ExamSecurityPolicyStore.parseUjianId(idMapel);
        // Base URL without the trailing slash
        final String baseUrl = "https://cbt-server1.sekolah.example";
        // ANDROID_ID can be null; both request header builders below allow for that.
        final String deviceId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        SyncQueueManager.ApiClient apiClient = new SyncQueueManager.ApiClient() {
            @Override
            public void requestSyncSlot(long ujianId, String queueTicket, final SyncQueueManager.SlotCallback slotCallback) {
                // A slot request scheduled after cancellation is never sent, so the queue manager
                // receives no reply for it.
                if (isCancelled) return;

                String url = baseUrl + "/api/v1/exam-sync/request-slot";
                JSONObject body = new JSONObject();
                try {
                    body.put("ujian_id", ujianId);
                    // The ticket is sent only when non-blank, so the first request has no ticket
                    // and later polls carry the one the server issued.
                    if (queueTicket != null && !queueTicket.trim().isEmpty()) {
                        body.put("queue_ticket", queueTicket);
                    }
                } catch (Exception ignored) {
                }

                // One-element arrays act as mutable holders the lambdas can write to; Volley's
                // success listener gets only the JSON body, so the status code and Retry-After
                // value are captured in parseNetworkResponse, which runs before the listener.
                final int[] lastStatusCode = {HttpURLConnection.HTTP_OK};
                final int[] lastRetryAfterSeconds = {0};

                JsonObjectRequest slotReq = new JsonObjectRequest(
                        Request.Method.POST,
                        url,
                        body,
                        response -> {
                            if (isCancelled) return;
                            slotCallback.onHttpResponse(
                                    lastStatusCode[0],
                                    response,
                                    lastRetryAfterSeconds[0]);
                        },
                        error -> {
                            // The server clock offset is updated before the cancellation check, so
                            // even an ignored response still corrects the time used for HMAC
                            // timestamps.
                            if (error != null && error.networkResponse != null) {
                                HmacUtil.updateServerTimeOffset(error.networkResponse.headers);
                            }
                            if (isCancelled) return;
                            if (error != null && error.networkResponse != null) {
                                int statusCode = error.networkResponse.statusCode;
                                // 401 and 423 are remembered as security errors, but the status is
                                // still passed on, so the queue manager chooses between onLocked
                                // and onUnauthorized.
                                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
                                        || statusCode == 423) {
                                    lastSecurityVolleyError = error;
                                }
                                int retryAfter = parseRetryAfterHeader(error.networkResponse.headers);
                                slotCallback.onHttpResponse(
                                        statusCode,
                                        parseJsonSafely(error.networkResponse.data),
                                        retryAfter);
                            } else {
                                // No HTTP response at all, for example a timeout or no connection,
                                // goes to onNetworkError with Volley's message or a fixed fallback
                                // text.
                                slotCallback.onNetworkError(error != null && error.getMessage() != null
                                        ? error.getMessage()
                                        : "Koneksi gagal");
                            }
                        }) {
                    @Override
                    protected Response<JSONObject> parseNetworkResponse(
                            NetworkResponse response) {
                        if (response != null) {
                            lastStatusCode[0] = response.statusCode;
                            lastRetryAfterSeconds[0] = parseRetryAfterHeader(response.headers);
                            HmacUtil.updateServerTimeOffset(response.headers);
                        }
                        return super.parseNetworkResponse(response);
                    }

                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> h = new HashMap<>();
                        h.put("Accept", "application/json");
                        h.put("Content-Type", "application/json");
                        h.put("Authorization", "Bearer " + bearerToken);
                        h.put("X-Device-Id", deviceId != null ? deviceId : "");
                        h.put("X-Sync-Queue-Capable", "1");
                        return h;
                    }
                };

                // A 10 second timeout with zero retries means each slot request is sent once; any
                // retrying is left to the queue manager through its callbacks.
                slotReq.setRetryPolicy(new DefaultRetryPolicy(
                        10000,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                slotReq.setShouldCache(false);
                slotReq.setTag(SYNC_TAG);
                requestQueue.add(slotReq);
            }

            @Override
            public void downloadExamPayload(long ujianId, final String syncPermit, final SyncQueueManager.DownloadCallback dlCallback) {
                // The download URL carries idMapel as its query id, while the ujianId argument is
                // used only by the slot request.
                if (isCancelled) return;

                String path = "/api/v1/ujian/sinkron-soal2?id=" + idMapel;
                String url = baseUrl + path;

                // The timestamp and nonce are created once per request and then reused both in the
                // signed headers and in the success callback, where the same pair is needed to
                // decrypt the payload; creating them inside getHeaders could give values that
                // differ from those passed on.
                String timestamp = String.valueOf(HmacUtil.getCurrentTimestampSeconds());
                String nonce = HmacUtil.newNonce();

                JsonObjectRequest request = new JsonObjectRequest(
                        Request.Method.GET, url, null,
                        response -> {
                            if (isCancelled) return;
                            dlCallback.onSuccess(response, timestamp, nonce);
                        },
                        error -> {
                            if (error != null && error.networkResponse != null) {
                                HmacUtil.updateServerTimeOffset(error.networkResponse.headers);
                            }
                            if (isCancelled) return;

                            String message = "Koneksi tidak stabil. Silakan tekan SINKRON kembali.";
                            if (error != null && error.networkResponse != null) {
                                int statusCode = error.networkResponse.statusCode;
                                JSONObject json = parseJsonSafely(error.networkResponse.data);
                                String syncStatus = json != null ? json.optString("sync_status", "") : "";
                                String serverMessage = json != null ? json.optString("message", null) : null;
                                // Error handling order: 409 or a PERMIT_EXPIRED sync_status ends
                                // in onPermitExpired, then 423 in onLocked, then 401 in onFailure,
                                // and any other status in onFailure with the server message when
                                // it is non-blank, else the generic retry text.
                                if (statusCode == HttpURLConnection.HTTP_CONFLICT
                                        || "PERMIT_EXPIRED".equalsIgnoreCase(syncStatus)) {
                                    dlCallback.onPermitExpired();
                                    return;
                                }
                                if (statusCode == 423) {
                                    lastSecurityVolleyError = error;
                                    // The lock code and reason fall back to fixed values when the
                                    // body is not JSON; the reason prefers lock_reason, then the
                                    // server message.
                                    dlCallback.onLocked(
                                            json != null ? json.optString("code", "EXAM_SESSION_LOCKED") : "EXAM_SESSION_LOCKED",
                                            json != null ? json.optString("lock_reason", serverMessage != null ? serverMessage : "Sesi ujian terkunci.") : "Sesi ujian terkunci.");
                                    return;
                                }
                                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                    lastSecurityVolleyError = error;
                                    dlCallback.onFailure(statusCode, serverMessage != null ? serverMessage : "Sesi atau otorisasi tidak valid. Silakan login ulang.");
                                    return;
                                }
                                dlCallback.onFailure(statusCode, serverMessage != null && !serverMessage.trim().isEmpty()
                                        ? serverMessage
                                        : message);
                            } else {
                                // Status 0 marks a failure without any HTTP response.
                                dlCallback.onFailure(0, message);
                            }
                        }) {

                    @Override
                    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                        if (response != null) {
                            HmacUtil.updateServerTimeOffset(response.headers);
                        }
                        return super.parseNetworkResponse(response);
                    }

                    @Override
                    public Map<String, String> getHeaders() {
                        // The signature covers method, path and the fixed timestamp and nonce; the
                        // permit header is added afterwards, so it is not among the values passed
                        // to the signer.
                        Map<String, String> headers = HmacUtil.buildSyncHeadersV2("GET", path, bearerToken, deviceId, timestamp, nonce, true);
                        headers.put("X-Sync-Queue-Capable", "1");
                        if (syncPermit != null && !syncPermit.trim().isEmpty()) {
                            headers.put("X-Sync-Permit", syncPermit);
                        }
                        return headers;
                    }
                };

                // 45 seconds without retries gives the package download more time than the slot
                // request, and a failure is reported once instead of being sent again
                // automatically.
                request.setRetryPolicy(new DefaultRetryPolicy(
                        45000,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                request.setShouldCache(false);
                request.setTag(SYNC_TAG);
                requestQueue.add(request);
            }
        };

        SyncQueueManager.UiListener uiListener = new SyncQueueManager.UiListener() {
            @Override
            public void onRequestingSlot() {
                if (!isCancelled) callback.onWaiting("Memeriksa antrean sinkronisasi...");
            }

            @Override
            public void onQueued(int position, int queueSize, int estimatedWaitSec, int countdownSec, String message) {
                if (isCancelled) return;
                String text;
                // Example: position 3, queueSize 12, estimatedWaitSec 45 and countdownSec 10 give
                // "Antrean sinkron aktif — Posisi #3 dari 12 siswa (estimasi ~45 dtk)." followed
                // by the countdown line; without a usable position the server message is shown
                // instead.
                if (position > 0 && queueSize > 0) {
                    text = "Antrean sinkron aktif — Posisi #" + position
                            + " dari " + queueSize + " siswa"
                            + (estimatedWaitSec > 0 ? " (estimasi ~" + estimatedWaitSec + " dtk)" : "")
                            + ".\nOtomatis menyambung dalam " + countdownSec + " detik...";
                } else {
                    text = message + "\nOtomatis menyambung dalam " + countdownSec + " detik...";
                }
                callback.onWaiting(text);
            }

            @Override
            public void onPaused(int countdownSec, String message) {
                if (!isCancelled) {
                    callback.onWaiting(message + "\nOtomatis menyambung dalam " + countdownSec + " detik...");
                }
            }

            @Override
            public void onDownloading(String syncPermit) {
                if (!isCancelled) callback.onWaiting("Slot tersedia! Mengunduh paket soal...");
            }

            @Override
            public void onCompleted(final JSONObject response, final String timestamp, final String nonce) {
                if (isCancelled) return;
                
                // A body whose status flag is missing or false ends the sync here, using the
                // server message when there is one.
                if (response == null || !response.optBoolean("status", false)) {
                    isSyncing = false;
                    String serverMessage = response != null ? response.optString("message", "Sinkronisasi gagal.") : "Sinkronisasi gagal.";
                    callback.onError(serverMessage);
                    return;
                }

                final JSONObject securityPolicy = response.optJSONObject("security_policy");
                // The security policy is saved before the questions are processed, so it is stored
                // even if decryption or the database write fails later.
                if (securityPolicy != null) {
                    ExamSecurityPolicyStore.savePolicy(appContext, ujianIdLong, securityPolicy);
                }

                callback.onWaiting("Memproses paket soal...");
                // Decryption, parsing and database writes run on the single background thread;
                // every result is posted back through mainHandler, so isSyncing and the caller's
                // callback are always touched on the main thread.
                bgExecutor.execute(() -> {
                    try {
                        JSONArray arraySoal;
                        boolean isEncrypted = response.optBoolean("encrypted", false);
                        if (isEncrypted) {
                            JSONObject encryptedBody = response.getJSONObject("payload");
                            // Decryption uses the timestamp and nonce sent with this download
                            // together with idSiswa and idMapel, so a payload can only be read
                            // with the values from its own request.
                            String decryptedArrayString = HmacUtil.decryptSoalPayload(encryptedBody, timestamp, nonce, idSiswa, idMapel);
                            arraySoal = new JSONArray(decryptedArrayString);
                        } else {
                            arraySoal = response.getJSONArray("soal");
                        }

                        // When jumlahSoalServer is -1 the count check inside saveSoalToSqlite
                        // compares only with the number of rows built.
                        int tersimpan = saveSoalToSqlite(idMapel, idMapelDb, idSiswa, arraySoal, jumlahSoalServer);
                        mainHandler.post(() -> {
                            if (generation != syncGeneration) return;
                            isSyncing = false;
                            if (!isCancelled) callback.onSuccess(tersimpan);
                        });
                    } catch (OutOfMemoryError e) {
                        mainHandler.post(() -> {
                            if (generation != syncGeneration) return;
                            isSyncing = false;
                            if (!isCancelled) {
                                callback.onError("Memori perangkat tidak mencukupi saat memproses paket soal. Tutup aplikasi lain lalu tekan SINKRON kembali.");
                            }
                        });
                    } catch (Throwable e) {
                        // Falls back to the exception's class name when its message is null or
                        // blank, so the error text is never left without a detail.
                        final String detail = e.getMessage() != null && !e.getMessage().trim().isEmpty()
                                ? e.getMessage()
                                : e.getClass().getSimpleName();
                        mainHandler.post(() -> {
                            if (generation != syncGeneration) return;
                            isSyncing = false;
                            if (!isCancelled) callback.onError("Gagal memproses paket soal: " + detail);
                        });
                    }
                });
            }

            @Override
            public void onLocked(String code, String reason) {
                // isSyncing is cleared before the cancellation check, so a lock always ends the
                // sync even when nothing is reported.
                isSyncing = false;
                if (isCancelled) return;
                // When the lock came from a 423 response, the raw Volley error is passed on;
                // otherwise only the reason text is reported.
                if (lastSecurityVolleyError != null) {
                    callback.onSecurityError(lastSecurityVolleyError);
                } else {
                    callback.onError(reason);
                }
            }

            @Override
            public void onUnauthorized(String message) {
                isSyncing = false;
                if (isCancelled) return;
                if (lastSecurityVolleyError != null) {
                    callback.onSecurityError(lastSecurityVolleyError);
                } else {
                    callback.onError(message);
                }
            }

            @Override
            public void onError(String message, boolean canRetryManually) {
                // canRetryManually is not used; every queue error reaches the caller as a plain
                // message.
                isSyncing = false;
                if (!isCancelled) callback.onError(message);
            }
        };

        activeQueueManager = new SyncQueueManager(apiClient, uiListener);
        activeQueueManager.startSync(ujianIdLong);
    }

    public void cancelSync() {
        // Setting the flag first makes callbacks that are already on their way return early. A
        // processing task already running on bgExecutor is not stopped here; only its report is
        // suppressed.
        isCancelled = true;
        isSyncing = false;
        if (activeQueueManager != null) {
            activeQueueManager.cancel();
            activeQueueManager = null;
        }
        if (requestQueue != null) {
            // Removes all pending requests tagged SYNC_TAG from the shared queue; requests other
            // code added to it without this tag are not affected.
            requestQueue.cancelAll(SYNC_TAG);
        }
    }
    
    public void shutdown() {
        cancelSync();
        if (bgExecutor != null) {
            // shutdownNow interrupts a running processing task; the next startSync creates a fresh
            // executor.
            bgExecutor.shutdownNow();
        }
    }

    /**
     * Looks for Retry-After by scanning every key in lower case, since header name case can vary.
     * Only whole seconds are accepted: "30" gives 30, while a non-numeric value, a missing header
     * or null headers give 0.
     */
    private static int parseRetryAfterHeader(Map<String, String> headers) {
        if (headers == null) return 0;
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (entry.getKey() != null
                    && "retry-after".equals(entry.getKey().toLowerCase(Locale.ROOT))) {
                try {
                    return Integer.parseInt(entry.getValue().trim());
                } catch (Exception ignored) {}
            }
        }
        return 0;
    }

    /**
     * Returns null for empty, non-UTF-8 or non-object bodies, so the error paths can use it
     * without their own try block.
     */
    private static JSONObject parseJsonSafely(byte[] data) {
        if (data == null || data.length == 0) return null;
        try {
            return new JSONObject(new String(data, "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds database rows for every question and option, stores them for the package "U" +
     * idMapel, reads the count back and returns it. An empty array, a missing required field or a
     * count mismatch throws, and the caller reports that as a processing error.
     */
    private int saveSoalToSqlite(String idMapel, String idMapelDb, String idSiswa, JSONArray arraySoal, int jumlahSoalServer) throws Exception {
        if (arraySoal == null || arraySoal.length() == 0) {
            throw new IllegalStateException("Paket soal dari server kosong.");
        }

        List<DataSoal> listDataSoal = new ArrayList<>();
        List<DataPilihan> listDataPilihan = new ArrayList<>();
        List<ContentValues> listSoalCv = new ArrayList<>();
        List<ContentValues> listOpsiCv = new ArrayList<>();

        // The "U" prefix marks the package key stored in every row's mapel column and counted
        // again at the end.
        String paket = "U" + idMapel;

        for (int i = 0; i < arraySoal.length(); i++) {
            JSONObject objectSoal = arraySoal.getJSONObject(i);
            String jenisSoal = objectSoal.getString("jenis_soal");

            int jmlOpsiPilih = 1;
            // An explicit jml_opsi_pilih wins; otherwise an answer key array with more than one
            // entry sets the count. Example: no jml_opsi_pilih and id_opsi_jawaban with 2 entries
            // gives 2; a value of 0 or less is raised to 1 below.
            if (objectSoal.has("jml_opsi_pilih") && !objectSoal.isNull("jml_opsi_pilih")) {
                jmlOpsiPilih = objectSoal.optInt("jml_opsi_pilih", 1);
            } else {
                org.json.JSONArray kunciArr = objectSoal.optJSONArray("id_opsi_jawaban");
                if (kunciArr != null && kunciArr.length() > 1) {
                    jmlOpsiPilih = kunciArr.length();
                }
            }
            if (jmlOpsiPilih < 1) jmlOpsiPilih = 1;

            // Any type other than "1" and "3" is handled as an essay: its text is stored
            // unencrypted, its id gets the suffix "essay", and it keeps its original position i +
            // 1 as its nomor.
            if (!jenisSoal.matches("1") && !jenisSoal.matches("3")) {
                String teksGambarEssay = objectSoal.isNull("teks_gambar") ? "" : objectSoal.optString("teks_gambar", "");
                ContentValues cvEssay = new ContentValues();
                cvEssay.put("id", objectSoal.getString("id_soal") + "essay");
                cvEssay.put("nomor", i + 1);
                cvEssay.put("mapel", paket);
                cvEssay.put("soal", objectSoal.getString("soal"));
                cvEssay.put("gambar", teksGambarEssay);
                cvEssay.put("suara", "");
                cvEssay.put("tipe", objectSoal.getString("jenis_soal"));
                cvEssay.put("status", "0");
                cvEssay.put("siswa", idSiswa);
                cvEssay.put("jml_opsi_pilih", 1);
                listSoalCv.add(cvEssay);

                // Each essay gets one placeholder option row whose soal column is "essay", so
                // every question has at least one option row.
                ContentValues cvEssayOpsi = new ContentValues();
                cvEssayOpsi.put("id", objectSoal.getString("id_soal") + "essay");
                cvEssayOpsi.put("nomor", i + 1);
                cvEssayOpsi.put("mapel", paket);
                cvEssayOpsi.put("soal", "essay");
                cvEssayOpsi.put("opsi", "");
                cvEssayOpsi.put("gambar", "");
                cvEssayOpsi.put("suara", "");
                cvEssayOpsi.put("jawaban", "0");
                cvEssayOpsi.put("siswa", idSiswa);
                // Essay rows are added to listSoalCv as they are found, before any type "1" or "3"
                // rows, which are only added after the shuffle below.
                listOpsiCv.add(cvEssayOpsi);
            } else {
                DataSoal dataSoal = new DataSoal();
                dataSoal.setId(objectSoal.getString("id_soal"));
                dataSoal.setNomor(String.valueOf(i + 1));
                dataSoal.setMapel(idMapel);
                dataSoal.setSoal(objectSoal.getString("soal"));
                String teksGambar = objectSoal.isNull("teks_gambar") ? "" : objectSoal.optString("teks_gambar", "");
                dataSoal.setGambar(teksGambar);
                // For type "1" and "3" questions and their options, the suara column carries
                // idMapelDb, while essay rows leave it empty.
                String paketForFile = idMapelDb;
                dataSoal.setSuara(paketForFile);
                dataSoal.setTipe(jenisSoal);
                dataSoal.setJawaban_siswa("");
                dataSoal.setStatus(0);
                dataSoal.setJml_opsi_pilih(jmlOpsiPilih);
                listDataSoal.add(dataSoal);

                // Only type "1" reads options; a type "3" question gets a question row but no
                // option rows.
                if (jenisSoal.matches("1")) {
                    JSONArray arrayPilihan = objectSoal.getJSONArray("opsi");
                    // The option list is reused for each question, so it is cleared before filling
                    // it with this question's options only.
                    listDataPilihan.clear();
                    for (int j = 0; j < arrayPilihan.length(); j++) {
                        JSONObject objectPilihan = arrayPilihan.getJSONObject(j);
                        DataPilihan dataPilihan = new DataPilihan();
                        dataPilihan.setIdopsi(objectPilihan.getString("id_opsi"));
                        dataPilihan.setIdsoal(objectSoal.getString("id_soal"));
                        dataPilihan.setIdmapel(idMapel);
                        dataPilihan.setOpsi(objectPilihan.getString("teks_opsi"));
                        String teksG = objectPilihan.isNull("teks_gambar") ? "" : objectPilihan.optString("teks_gambar", "");
                        dataPilihan.setGambar(teksG);
                        dataPilihan.setSuara(paketForFile);
                        listDataPilihan.add(dataPilihan);
                    }
                    // Options are shuffled within each question, then numbered 1..n in their new
                    // order, and their text is encrypted with AESUtils before storage.
                    Collections.shuffle(listDataPilihan);
                    for (int j = 0; j < listDataPilihan.size(); j++) {
                        String enkrip = AESUtils.encrypt(listDataPilihan.get(j).getOpsi());
                        ContentValues cvPilihan = new ContentValues();
                        cvPilihan.put("id", listDataPilihan.get(j).getIdopsi());
                        cvPilihan.put("nomor", j + 1);
                        cvPilihan.put("mapel", paket);
                        cvPilihan.put("soal", listDataPilihan.get(j).getIdsoal());
                        cvPilihan.put("opsi", enkrip);
                        cvPilihan.put("gambar", listDataPilihan.get(j).getGambar());
                        cvPilihan.put("suara", listDataPilihan.get(j).getSuara());
                        cvPilihan.put("jawaban", "0");
                        cvPilihan.put("siswa", idSiswa);
                        listOpsiCv.add(cvPilihan);
                    }
                }
            }
        }

        // Type "1" and "3" questions are shuffled as a group, then numbered 1..n in their new
        // order, so each sync stores a new question order for the student.
        Collections.shuffle(listDataSoal);

        for (int i = 0; i < listDataSoal.size(); i++) {
            // Question text is encrypted here, after the shuffle, while essay text above is stored
            // as received.
            String enkrip = AESUtils.encrypt(listDataSoal.get(i).getSoal());
            ContentValues cvSoal = new ContentValues();
            cvSoal.put("id", listDataSoal.get(i).getId());
            cvSoal.put("nomor", i + 1);
            cvSoal.put("mapel", paket);
            cvSoal.put("soal", enkrip);
            cvSoal.put("gambar", listDataSoal.get(i).getGambar());
            cvSoal.put("suara", listDataSoal.get(i).getSuara());
            cvSoal.put("tipe", listDataSoal.get(i).getTipe());
            cvSoal.put("status", "0");
            cvSoal.put("siswa", idSiswa);
            cvSoal.put("jml_opsi_pilih", listDataSoal.get(i).getJml_opsi_pilih());
            listSoalCv.add(cvSoal);
        }

        DBAdapter dbCheck = new DBAdapter(appContext);
        dbCheck.replaceSoalAndOpsiTransaction("U", idMapel, listSoalCv, listOpsiCv);
        // The count is read back for this package and student to confirm the write. Example: 40
        // rows built and a server count of 40 pass only if the database also holds 40; 38 stored
        // rows would throw.
        int db = dbCheck.jumlahSoal(paket, idSiswa);
        // The second check is skipped when jumlahSoalServer is 0 or less, as with the -1 from the
        // short startSync overload.
        if (db != listSoalCv.size()
                || (jumlahSoalServer > 0 && db != jumlahSoalServer)) {
            throw new IllegalStateException("Jumlah soal tersimpan tidak sesuai jadwal server. Silakan SINKRON ulang atau hubungi proktor.");
        }

        return db;
    }
}
