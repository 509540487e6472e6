/*
 * Reports exam security-violation events to the server over Volley and keeps an offline queue for
 * those that cannot be delivered. reportWarning builds a JSON payload with device, app and context
 * metadata and posts it. When the device is offline, or after a retryable failure, the payload is
 * tagged and appended to a JSON array stored in SharedPreferences, capped at 50 entries. A
 * successful live post triggers flushPendingLogs, which sends queued entries one at a time, oldest
 * first. Each success, or each permanent client error, removes the head if it is still the sent
 * entry and chains the next send.
 * QUEUE_LOCK guards every read-modify-write of the stored array and the isFlushing flag, so only
 * one flush chain runs at a time.
 */
package com.jalrinia.cbtapp.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalrinia.cbtapp.R;
import com.jalrinia.cbtapp.app.AppController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SecurityLogReporter {

    private static final String TAG = "SecurityLogReporter";
    private static final String PREF_NAME = "zie_security_log_queue";
    private static final String KEY_PENDING_LOGS = "pending_logs";
    /**
     * When the queue is full, the oldest entry is dropped to make room for the newest.
     */
    private static final int MAX_QUEUE_SIZE = 50;
    private static final Object QUEUE_LOCK = new Object();
    /**
     * Set under QUEUE_LOCK when a chain starts, and cleared on every path that ends it. If left
     * true, no later flush could start.
     */
    private static volatile boolean isFlushing = false;

    private SecurityLogReporter() {}

    public static void reportWarning(final Context context,
                                     final String token,
                                     String examIdOrCode,
                                     final String eventType,
                                     String reason,
                                     String screenName,
                                     String trigger,
                                     List<String> detectedApps) {
        // Without a usable token, the event is neither sent nor queued, so it is lost.
        if (context == null || token == null || token.trim().isEmpty()) {
            return;
        }

        // The application context is captured by the async callbacks and the queue storage, so
        // they never hold an Activity.
        final Context appCtx = context.getApplicationContext();
        final String deviceId = DeviceTelemetryHelper.getStableDeviceId(appCtx);
        final JSONObject payload = new JSONObject();

        try {
            if (examIdOrCode != null) {
                // Only the digits are kept, so "UJ-105" gives 105. A value too large for int
                // leaves id_ujian out instead of failing the whole payload.
                String digitsOnly = examIdOrCode.replaceAll("[^0-9]", "");
                if (!digitsOnly.isEmpty()) {
                    try {
                        payload.put("id_ujian", Integer.parseInt(digitsOnly));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            payload.put("event_type", eventType != null ? eventType : "APP_BACKGROUND");
            payload.put("severity", "warning");
            payload.put("reason", reason != null ? reason : "Pelanggaran keamanan terdeteksi");
            payload.put("device_id", deviceId);
            payload.put("device_name", DeviceTelemetryHelper.getFriendlyDeviceName(appCtx));
            payload.put("device_model", Build.MODEL != null ? Build.MODEL : "");
            payload.put("android_version", Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "");
            payload.put("app_version", DeviceTelemetryHelper.getAppVersionName(appCtx));

            JSONObject meta = new JSONObject();
            if (screenName != null) {
                meta.put("screen", screenName);
            }
            if (trigger != null) {
                meta.put("trigger", trigger);
            }
            // Captured at build time, so a queued entry keeps the time of the event rather than
            // the time it was delivered.
            meta.put("occurred_at_ms", System.currentTimeMillis());

            JSONArray appsArr = new JSONArray();
            if (detectedApps != null) {
                for (String appName : detectedApps) {
                    appsArr.put(appName);
                }
            }
            meta.put("detected_apps", appsArr);
            meta.put("battery_level", DeviceTelemetryHelper.getBatteryLevel(appCtx));
            meta.put("network_type", DeviceTelemetryHelper.resolveNetworkType(appCtx));

            payload.put("meta_json", meta);
        } catch (Exception e) {
            Log.e(TAG, "Gagal menyusun payload log: " + e.getMessage());
            // Any failure while building drops the event without queuing it.
            return;
        }

        // When offline, no request is attempted; the payload goes straight to the stored queue.
        if (!DeviceTelemetryHelper.isNetworkConnected(appCtx)) {
            markQueuedOffline(payload);
            enqueuePendingLog(appCtx, payload);
            Log.d(TAG, "Perangkat offline; log (" + eventType + ") disimpan ke Offline Queue.");
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                "https://cbt-api.example/api/v1/ujian/log-pelanggaran",
                payload,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "Log keamanan terkirim (" + eventType + "): " + response.toString());
                        // A successful live post is taken as the signal that the backlog can be
                        // drained now.
                        flushPendingLogs(appCtx, token);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.w(TAG, "Gagal kirim log keamanan (" + eventType + "): "
                                + (error != null ? error.getMessage() : "unknown"));
                        // Only failures with no response, a 5xx status or a 429 status are queued.
                        // Other error statuses, such as 400 or 401, discard the event.
                        if (shouldQueueOnError(error)) {
                            markQueuedOffline(payload);
                            enqueuePendingLog(appCtx, payload);
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "Bearer " + token);
                headers.put("X-Device-Id", deviceId);
                return headers;
            }
        };

        // A 10-second timeout with zero retries means Volley never resends. Retries happen only
        // through the stored queue.
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(request, "sec_log_" + eventType);
    }

    public static void flushPendingLogs(Context context, final String token) {
        if (context == null || token == null || token.trim().isEmpty()) {
            return;
        }

        final Context appCtx = context.getApplicationContext();
        if (!DeviceTelemetryHelper.isNetworkConnected(appCtx)) {
            return;
        }

        // The check and set happen together under the lock, so two concurrent callers cannot both
        // start a chain. An empty queue returns without setting the flag.
        synchronized (QUEUE_LOCK) {
            if (isFlushing) {
                return;
            }
            JSONArray queue = readQueueLocked(appCtx);
            if (queue.length() == 0) {
                return;
            }
            isFlushing = true;
        }

        // Sent outside the lock because the request completes asynchronously and its callbacks
        // take the lock themselves.
        sendNextQueuedLog(appCtx, token);
    }

    private static void sendNextQueuedLog(final Context appCtx, final String token) {
        // Losing the network mid-chain ends the chain and clears the flag, so a later flush can
        // restart it.
        if (!DeviceTelemetryHelper.isNetworkConnected(appCtx)) {
            synchronized (QUEUE_LOCK) {
                isFlushing = false;
            }
            return;
        }

        final JSONObject queuedPayload;
        synchronized (QUEUE_LOCK) {
            JSONArray queue = readQueueLocked(appCtx);
            if (queue.length() == 0) {
                isFlushing = false;
                return;
            }
            // The head is only read here. It is removed after the server confirms, so a failure or
            // crash leaves it for the next flush.
            queuedPayload = queue.optJSONObject(0);
            // A non-object entry is discarded and the chain stops. The remaining entries wait for
            // the next flushPendingLogs call.
            if (queuedPayload == null) {
                removeFirstLocked(appCtx);
                isFlushing = false;
                return;
            }
        }

        final String deviceId = DeviceTelemetryHelper.getStableDeviceId(appCtx);
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
                "https://cbt-api.example/api/v1/ujian/log-pelanggaran",
                queuedPayload,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "Offline queue log berhasil terkirim: " + response.toString());
                        synchronized (QUEUE_LOCK) {
                            // A full queue may have trimmed the sent head meanwhile; the new head was
                            // never sent, so it stays.
                            if (queuedPayload.toString().equals(String.valueOf(readQueueLocked(appCtx).optJSONObject(0)))) {
                                removeFirstLocked(appCtx);
                            }
                        }
                        // Each step only enqueues a new request, so the chain continues through
                        // callbacks rather than growing the stack.
                        sendNextQueuedLog(appCtx, token);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Permanent client errors drop the head so one rejected payload cannot
                        // block the queue. Any other error leaves the head in place and ends the
                        // chain.
                        if (shouldDropQueuedItemOnError(error)) {
                            synchronized (QUEUE_LOCK) {
                                // A full queue may have trimmed the sent head meanwhile; the new head was
                                // never sent, so it stays.
                                if (queuedPayload.toString().equals(String.valueOf(readQueueLocked(appCtx).optJSONObject(0)))) {
                                    removeFirstLocked(appCtx);
                                }
                            }
                            sendNextQueuedLog(appCtx, token);
                        } else {
                            synchronized (QUEUE_LOCK) {
                                isFlushing = false;
                            }
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "Bearer " + token);
                headers.put("X-Device-Id", deviceId);
                return headers;
            }
        };

        req.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        req.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(req, "sec_log_flush");
    }

    private static boolean shouldQueueOnError(VolleyError error) {
        // No response at all, such as a timeout or no connection, counts as retryable.
        if (error == null || error.networkResponse == null) {
            return true;
        }
        int code = error.networkResponse.statusCode;
        // For example, 503 or 429 is queued, while 404 is not.
        return code >= 500 || code == 429;
    }

    private static boolean shouldDropQueuedItemOnError(VolleyError error) {
        if (error == null || error.networkResponse == null) {
            return false;
        }
        int code = error.networkResponse.statusCode;
        // 401 and 429 are kept in the queue and retried on a later flush. Other 4xx codes, such as
        // 422, are dropped.
        return code >= 400 && code < 500 && code != 429 && code != 401;
    }

    /**
     * Mutates the payload's meta object in place. On the live-error path, this affects only the
     * copy that gets stored, because the request was already sent.
     */
    private static void markQueuedOffline(JSONObject payload) {
        try {
            JSONObject meta = payload.optJSONObject("meta_json");
            if (meta != null) {
                meta.put("queued_offline", true);
            }
        } catch (Exception ignored) {
        }
    }

    private static void enqueuePendingLog(Context appCtx, JSONObject payload) {
        synchronized (QUEUE_LOCK) {
            JSONArray queue = readQueueLocked(appCtx);

            // Removing index 0 before appending keeps the length at MAX_QUEUE_SIZE: a full queue
            // of 50 stays at 50.
            if (queue.length() >= MAX_QUEUE_SIZE) {
                JSONArray trimmed = new JSONArray();
                for (int i = 1; i < queue.length(); i++) {
                    trimmed.put(queue.opt(i));
                }
                queue = trimmed;
            }

            queue.put(payload);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so the next read sees the change.
            saveQueueLocked(appCtx, queue);
        }
    }

    private static JSONArray readQueueLocked(Context appCtx) {
        try {
            SharedPreferences prefs = appCtx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // A missing key yields an empty array. Unparseable stored text also yields an empty
            // array, which the next save writes over the old contents.
            String raw = prefs.getString(KEY_PENDING_LOGS, "[]");
            return new JSONArray(raw);
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * The caller must hold QUEUE_LOCK. All entries but the first are copied, so an empty queue is
     * saved back as empty.
     */
    private static void removeFirstLocked(Context appCtx) {
        JSONArray queue = readQueueLocked(appCtx);
        JSONArray updated = new JSONArray();
        for (int i = 1; i < queue.length(); i++) {
            updated.put(queue.opt(i));
        }
        saveQueueLocked(appCtx, updated);
    }

    private static void saveQueueLocked(Context appCtx, JSONArray queue) {
        try {
            SharedPreferences prefs = appCtx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // The whole array is rewritten as one string on every change.
            prefs.edit().putString(KEY_PENDING_LOGS, queue.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    public static void showDetectedAppsWarningDialog(final Activity activity,
                                                      final List<String> detectedApps,
                                                      final Runnable onDismissCallback) {
        // Nothing is shown for an empty or absent list.
        if (activity == null || activity.isFinishing() || detectedApps == null || detectedApps.isEmpty()) {
            return;
        }

        // Posted to the UI thread so callers on background threads can use it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again because the activity may have begun finishing before the Runnable
                // ran.
                if (activity.isFinishing()) {
                    return;
                }

                final Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
                // This layout's title id is txtJudul, which differs from the txtJdul used by the
                // permission modal's layout.
                dialog.setContentView(R.layout.dialog_info);
                SecurityResponseHelper.styleDialogWindow(dialog);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);

                TextView txtJudul = dialog.findViewById(R.id.txtJudul);
                TextView txtPesan = dialog.findViewById(R.id.txtPesan);
                Button btnOk = dialog.findViewById(R.id.btnOk);

                // Buat pesan peringatan dengan daftar aplikasi
                StringBuilder pesan = new StringBuilder();
                pesan.append("Terdeteksi Anda membuka aplikasi lain:\n\n");
                // Each app name gets its own bulleted line.
                for (String appName : detectedApps) {
                    pesan.append("• ").append(appName).append("\n");
                }
                pesan.append("\nAktivitas ini telah dicatat ke server pengawas.");

                if (txtJudul != null) txtJudul.setText("PERINGATAN KEAMANAN");
                if (txtPesan != null) txtPesan.setText(pesan.toString());

                if (btnOk != null) {
                    btnOk.setText("MENGERTI");
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // The callback runs only through the OK button, since back-press and
                            // outside touches cannot dismiss this dialog.
                            if (onDismissCallback != null) {
                                onDismissCallback.run();
                            }
                        }
                    });
                }

                dialog.show();
            }
        });
    }

    /**
     * Joins the names in list order with ", ": ["A", "B"] gives "A, B". A null or empty list gives
     * an empty string.
     */
    public static String joinApps(List<String> apps) {
        if (apps == null || apps.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < apps.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(apps.get(i));
        }
        return sb.toString();
    }
}
