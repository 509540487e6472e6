/*
 * Runs a state machine for one exam at a time: it asks the server for a sync slot and downloads
 * the exam once a permit is granted. startSync resets state and calls pollSlot. A slot response
 * then does one of three things: it ends the run (401, 423, 429, unknown replies), waits and polls
 * again (paused, queued, transient failures), or hands a permit to beginDownload. Every wait goes
 * through the single scheduledTask on a main-looper Handler, so a new wait replaces the old one
 * and cancel removes it. Each callback first checks isRunning and its run's generation, which
 * drops results that arrive after cancel or completion, or from an earlier run.
 */
package com.jalrinia.cbtapp.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.Random;

import org.json.JSONObject;

/**
 * Requests a sync slot for an exam one at a time and downloads the exam payload once a permit is granted.
 * Handles 503/paused backoffs, queue tickets, scheduled auto-retry timers and expired permits.
 */
public class SyncQueueManager {

    /**
     * The check is "greater than", so expiries one to three retry and the fourth ends the run.
     */
    private static final int MAX_PERMIT_EXPIRED_RETRIES = 3;
    /**
     * Transient errors one to three retry and the fourth stops with an error. A paused or queued
     * slot reply resets the count.
     */
    private static final int MAX_AUTO_NETWORK_RETRIES = 3;

    private final ApiClient apiClient;
    private final UiListener uiListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();

    private long activeUjianId = -1L;
    /**
     * The queue ticket from a QUEUED reply is sent back on later polls. It is cleared on permit
     * expiry, on completion, and by startSync.
     */
    private String currentTicket = null;
    private boolean isRunning = false;
    /**
     * Raised by every startSync; a callback of an earlier run carries an older value and returns.
     */
    private int runGeneration = 0;

    private int consecutiveNetworkErrors = 0;
    private int permitExpiredRetries = 0;

    /**
     * Holds the only pending wait, either a countdown tick or a simple retry, so cancel has one
     * thing to remove.
     */
    private Runnable scheduledTask = null;

    public interface UiListener {
        void onRequestingSlot();

        void onQueued(int queuePosition, int queueTotal, int estimatedWaitDuration, int autoRetrySeconds, String message);

        void onPaused(int autoRetrySeconds, String message);

        void onDownloading(String syncPermit);

        void onCompleted(JSONObject examPayload, String requestTimestamp, String requestNonce);

        void onError(String message, boolean showRetryButton);

        void onLocked(String resolvedCode, String lockReason);

        void onUnauthorized(String message);
    }

    public interface ApiClient {
        void requestSyncSlot(long ujianId, String queueTicket, SlotCallback callback);

        void downloadExamPayload(long ujianId, String syncPermit, DownloadCallback callback);
    }

    public interface SlotCallback {
        void onHttpResponse(int statusCode, JSONObject response, int headerRetryAfterSeconds);

        void onNetworkError(String message);
    }

    public interface DownloadCallback {
        void onSuccess(JSONObject examPayload, String requestTimestamp, String requestNonce);

        void onPermitExpired();

        void onLocked(String resolvedCode, String lockReason);

        void onFailure(int statusCode, String message);
    }

    public SyncQueueManager(ApiClient apiClient, UiListener uiListener) {
        this.apiClient = apiClient;
        this.uiListener = uiListener;
    }

    public void startSync(long ujianId) {
        // A start while a run is active is ignored, even for a different exam id.
        if (isRunning) return;
        this.activeUjianId = ujianId;
        this.currentTicket = null;
        this.consecutiveNetworkErrors = 0;
        this.permitExpiredRetries = 0;
        this.isRunning = true;
        this.runGeneration++;

        pollSlot();
    }

    /**
     * In-flight API calls are not aborted; their callbacks see isRunning false, or a newer run
     * generation after the next startSync, and return. The ticket and counters are reset by the
     * next startSync, not here.
     */
    public void cancel() {
        isRunning = false;
        if (scheduledTask != null) {
            mainHandler.removeCallbacks(scheduledTask);
            scheduledTask = null;
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    private void pollSlot() {
        if (!isRunning) return;

        uiListener.onRequestingSlot();

        final int generation = runGeneration;
        apiClient.requestSyncSlot(activeUjianId, currentTicket, new SlotCallback() {
            @Override
            public void onHttpResponse(int statusCode, JSONObject response, int headerRetryAfter) {
                if (!isRunning || generation != runGeneration) return;

                if (statusCode == 401) {
                    isRunning = false;
                    String msg = response != null ? response.optString("message", "Sesi atau otorisasi tidak valid. Silakan login ulang.") : "Sesi atau otorisasi tidak valid. Silakan login ulang.";
                    uiListener.onUnauthorized(msg);
                    return;
                }

                if (statusCode == 423) {
                    isRunning = false;
                    String code = response != null ? response.optString("code", "EXAM_SESSION_LOCKED") : "EXAM_SESSION_LOCKED";
                    String reason = response != null ? response.optString("lock_reason", response.optString("message", "Sesi ujian terkunci.")) : "Sesi ujian terkunci.";
                    uiListener.onLocked(code, reason);
                    return;
                }

                String syncStatus = response != null ? response.optString("sync_status", "") : "";
                // 503 is always treated as paused, so the 5xx branch below never sees it.
                boolean isPaused = statusCode == 503 || "PAUSED".equalsIgnoreCase(syncStatus);

                if (isPaused) {
                    // A paused or queued reply resets the count; a READY or other 5xx reply keeps
                    // it, so repeated download or server errors still reach the retry limit.
                    consecutiveNetworkErrors = 0; // Network was healthy
                    // Precedence: the body's retry_after_seconds, then the header, then 5, with a
                    // floor of 3. For example, header 0 with body 1 gives max(3, 1) = 3.
                    int retryAfter = headerRetryAfter > 0 ? headerRetryAfter : 5;
                    if (response != null) {
                        retryAfter = response.optInt("retry_after_seconds", retryAfter);
                    }
                    retryAfter = Math.max(3, retryAfter);
                    String message = response != null ? response.optString("message", "Sinkronisasi dijeda sementara oleh proktor.") : "Sinkronisasi dijeda sementara oleh proktor.";

                    // retryAfter is also passed as the estimated wait, but the paused path of the
                    // countdown never reports that argument.
                    startCountdownAndRetry(retryAfter, true, 0, 0, retryAfter, message);
                    return;
                }

                if ("READY".equalsIgnoreCase(syncStatus)) {
                    String permit = response != null ? response.optString("sync_permit", "") : "";
                    // A READY reply with no permit triggers a silent poll after 3 s, with no
                    // countdown shown.
                    if (permit.isEmpty()) {
                        scheduleSimpleRetry(3);
                        return;
                    }
                    beginDownload(permit);
                    return;
                }

                if ("QUEUED".equalsIgnoreCase(syncStatus)) {
                    // response is never null here, because syncStatus can be non-empty only when
                    // response exists.
                    consecutiveNetworkErrors = 0;
                    currentTicket = response.optString("queue_ticket", currentTicket);
                    int pos = response.optInt("queue_position", 0);
                    int total = response.optInt("queue_total", 0);
                    int wait = response.optInt("estimated_wait_seconds", 10);
                    int retryAfter = response.optInt("retry_after_seconds", 4);
                    // The poll interval floor is 2 s, so a server value of 1 becomes 2.
                    retryAfter = Math.max(2, retryAfter);
                    String message = response.optString("message", "Menunggu antrean sinkronisasi...");

                    startCountdownAndRetry(retryAfter, false, pos, total, wait, message);
                    return;
                }

                // Fallback / Standard errors
                if (statusCode == 429) {
                    // Rate limiting ends the run with a retry button rather than retrying on its
                    // own.
                    isRunning = false;
                    String message = response != null ? response.optString("message", "Terlalu banyak permintaan sinkronisasi. Silakan tunggu beberapa saat.") : "Terlalu banyak permintaan sinkronisasi. Silakan tunggu beberapa saat.";
                    uiListener.onError(message, true);
                    return;
                }

                // Other 5xx statuses (500 to 502, 504 and up) share the transient counter with
                // network errors.
                if (statusCode >= 500) {
                    String message = response != null ? response.optString("message", "Server sedang padat.") : "Server sedang padat.";
                    handleTransientNetworkFailure(message);
                    return;
                }

                // Covers any other status, such as 200 with an unknown sync_status or a 4xx.
                isRunning = false;
                String message = response != null ? response.optString("message", "Gagal meminta slot sinkronisasi.") : "Respons server tidak dikenal.";
                uiListener.onError(message, true);
            }

            @Override
            public void onNetworkError(String message) {
                if (!isRunning || generation != runGeneration) return;
                handleTransientNetworkFailure(message);
            }
        });
    }

    /**
     * Runs only after a READY permit; the ApiClient carries out the actual download.
     */
    private void beginDownload(String syncPermit) {
        if (!isRunning) return;

        uiListener.onDownloading(syncPermit);

        final int generation = runGeneration;
        apiClient.downloadExamPayload(activeUjianId, syncPermit, new DownloadCallback() {
            @Override
            public void onSuccess(JSONObject examPayload, String timestamp, String nonce) {
                if (!isRunning || generation != runGeneration) return;
                isRunning = false;
                // Dropping the ticket means the next startSync joins the queue from scratch.
                currentTicket = null;
                uiListener.onCompleted(examPayload, timestamp, nonce);
            }

            @Override
            public void onPermitExpired() {
                if (!isRunning || generation != runGeneration) return;
                // Only startSync resets this counter, so expiries accumulate across re-polls
                // within one run.
                permitExpiredRetries++;
                if (permitExpiredRetries > MAX_PERMIT_EXPIRED_RETRIES) {
                    isRunning = false;
                    currentTicket = null;
                    uiListener.onError("Izin antrean sinkronisasi kedaluwarsa. Silakan tekan SINKRON kembali.", true);
                    return;
                }
                // Request a fresh slot after a short backoff
                currentTicket = null;
                // No countdown is shown; pollSlot runs again after 2 s without a ticket.
                scheduleSimpleRetry(2);
            }

            @Override
            public void onLocked(String resolvedCode, String lockReason) {
                if (!isRunning || generation != runGeneration) return;
                isRunning = false;
                uiListener.onLocked(resolvedCode, lockReason);
            }

            @Override
            public void onFailure(int statusCode, String message) {
                if (!isRunning || generation != runGeneration) return;

                if (statusCode == 401) {
                    isRunning = false;
                    uiListener.onUnauthorized(message);
                } else if (statusCode == 429) {
                    isRunning = false;
                    uiListener.onError(message, true);
                } else if (statusCode == 503 || statusCode == 0 || statusCode >= 500) {
                    handleTransientNetworkFailure(message);
                } else {
                    isRunning = false;
                    uiListener.onError(message, true);
                }
            }
        });
    }

    /**
     * The task is posted at once, reports the remaining seconds every second, and polls when the
     * count reaches 0. For example, with 3 seconds the UI shows 3, 2 and 1 at t = 0, 1 and 2, and
     * the poll happens at t = 3. Math.max gives at least one tick.
     */
    private void startCountdownAndRetry(final int seconds, final boolean isPaused, final int queuePos, final int queueTotal, final int estimatedWait, final String message) {
        if (scheduledTask != null) {
            mainHandler.removeCallbacks(scheduledTask);
        }

        // A one-element array lets the anonymous Runnable decrement a captured counter.
        final int[] remaining = {Math.max(1, seconds)};
        scheduledTask = new Runnable() {
            @Override
            public void run() {
                if (!isRunning) return;

                if (remaining[0] <= 0) {
                    pollSlot();
                    return;
                }

                if (isPaused) {
                    uiListener.onPaused(remaining[0], message);
                } else {
                    uiListener.onQueued(queuePos, queueTotal, estimatedWait, remaining[0], message);
                }

                remaining[0]--;
                // The task reposts itself, so scheduledTask always refers to the pending tick, and
                // cancel or a new wait removes it.
                mainHandler.postDelayed(this, 1000L);
            }
        };
        mainHandler.post(scheduledTask);
    }

    private void handleTransientNetworkFailure(String message) {
        consecutiveNetworkErrors++;
        if (consecutiveNetworkErrors <= MAX_AUTO_NETWORK_RETRIES) {
            // The random delay becomes both the countdown length and the estimated wait, and it is
            // shown through the paused callback.
            int delay = 3 + random.nextInt(3); // 3 to 5 seconds delay
            startCountdownAndRetry(delay, true, 0, 0, delay, "Koneksi padat, mencoba menyambung ulang otomatis (" + consecutiveNetworkErrors + "/3)...");
        } else {
            // The run stops only after the retry budget is spent, and the user gets a retry
            // button.
            isRunning = false;
            uiListener.onError("Tidak dapat terhubung ke server. Periksa sinyal Wi-Fi/data lalu coba lagi.", true);
        }
    }

    /**
     * This wait shows no countdown and does not check isRunning when scheduling; pollSlot makes
     * that check when it runs.
     */
    private void scheduleSimpleRetry(int delaySeconds) {
        if (scheduledTask != null) {
            mainHandler.removeCallbacks(scheduledTask);
        }
        scheduledTask = new Runnable() {
            @Override
            public void run() {
                pollSlot();
            }
        };
        mainHandler.postDelayed(scheduledTask, delaySeconds * 1000L);
    }
}
