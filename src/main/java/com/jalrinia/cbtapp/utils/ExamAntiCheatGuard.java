/*
 * Detects signs of cheating during one exam session (app switching, overlays, split-screen,
 * external displays, clipboard, VM and network-gap reports), records each as a JSON event and
 * applies a per-event action from the exam's policy. Events are queued in SharedPreferences under
 * keys suffixed with ujianId, so they survive restarts until a telemetry POST succeeds. A local
 * lock flag is set either by the policy or by the server's reply. The owning activity is expected
 * to call onAppBackgrounded and runForegroundChecks around pause and resume, feed touches to
 * inspectTouchEvent, and call sendTelemetry to flush the queue. All state fields are read and
 * written without synchronization, so calls and network callbacks are assumed to share one thread.
 */
package com.jalrinia.cbtapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalrinia.cbtapp.app.AppController;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Guard anti-cheat: deteksi, antrean offline, enforcement lock lokal, dan telemetri POST.
 */
public class ExamAntiCheatGuard {

    private static final String TAG = "ExamAntiCheatGuard";
    /**
     * One preferences file serves every exam; the key prefixes below always get ujianId appended,
     * so each exam keeps its own queue, lock flag, lock reason and violation flag.
     */
    private static final String PREF_NAME = "zie_exam_security_queue";
    private static final String KEY_PENDING_EVENTS = "pending_events_ujian_";
    private static final String KEY_LOCAL_LOCKED = "local_locked_ujian_";
    private static final String KEY_LOCAL_LOCK_REASON = "local_lock_reason_ujian_";
    private static final String KEY_HAS_VIOLATION = "has_violation_ujian_";

    /**
     * success is true only when the server returned a parsed 2xx response; isLocked can still be
     * true with success false, from an HTTP 423 or from the stored local lock when nothing was
     * sent.
     */
    public interface TelemetryCallback {
        void onResult(boolean success, boolean isLocked, String lockReason);
    }

    /**
     * shouldWarn is true for warn, strike_lock and any lock; isLocked is true only when this event
     * itself set the local lock.
     */
    public interface ViolationListener {
        void onViolationRecorded(String eventCode, String message, boolean shouldWarn, boolean isLocked);
    }

    private final Activity activity;
    private final long ujianId;
    private final SharedPreferences prefs;
    private final ViolationListener listener;

    /**
     * Maps an event code to a rule object with keys such as action, max_strikes, grace_seconds and
     * gap_threshold_seconds; an empty object means every code uses its default action and fallback
     * numbers.
     */
    private JSONObject policyRules = new JSONObject();

    /**
     * Zero means the app is not in the background; otherwise it holds an elapsedRealtime stamp,
     * which is monotonic and unaffected by wall-clock changes.
     */
    private long backgroundStartElapsedMs = 0L;
    /**
     * Strike counters live only in memory, so a new guard instance starts at zero even if the
     * queue still holds older events; clearLocalLock also resets them.
     */
    private int appSwitchStrikes = 0;
    private int overlayStrikes = 0;
    private int splitScreenStrikes = 0;
    /**
     * Throttle stamps: a touch-obscured event is recorded at most once per 3 s and a
     * shrunken-width event at most once per 5 s.
     */
    private long lastOverlayEventMs = 0L;
    private long lastWidthEventMs = 0L;

    /**
     * Only one telemetry request is in flight at a time; calls arriving meanwhile are folded into
     * the pendingResend fields and replayed once when the current request finishes.
     */
    private boolean isSendingTelemetry = false;
    private boolean pendingResendNeeded = false;
    private String pendingResendToken = null;
    private QuestionTelemetryTracker pendingResendTracker = null;
    private boolean pendingResendIncludeAll = false;
    private TelemetryCallback pendingResendCallback = null;

    /**
     * Returns true when any display other than the default one exists, recording one
     * SCREEN_MIRROR_CAST event (strike 1, default action instant_lock); exceptions are swallowed
     * and the result so far is returned.
     */
    public boolean checkScreenMirroring() {
        boolean detected = false;

        // DisplayManager was added in API 17, so older devices always report false.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                DisplayManager dm = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
                if (dm != null) {
                    Display[] displays = dm.getDisplays();
                    for (Display display : displays) {
                        if (display != null && display.getDisplayId() != Display.DEFAULT_DISPLAY) {
                            detected = true;
                            String nameToReport = display.getName() != null ? display.getName() : ("Display #" + display.getDisplayId());
                            recordEvent(
                                    "SCREEN_MIRROR_CAST",
                                    0L,
                                    "Layar eksternal/virtual: " + nameToReport,
                                    1,
                                    null
                            );
                            // Only the first extra display is reported, so several casts still
                            // produce one event per call.
                            break;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        return detected;
    }

    /**
     * A null rawPolicyData leaves policyRules as an empty object, so default actions apply until
     * updatePolicy supplies rules.
     */
    public ExamAntiCheatGuard(Activity activity, long ujianId, JSONObject rawPolicyData, ViolationListener listener) {
        this.activity = activity;
        this.ujianId = ujianId;
        // The application context is used so the preferences outlive this activity instance.
        this.prefs = activity.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.listener = listener;

        if (rawPolicyData != null) {
            this.policyRules = ExamSecurityPolicyStore.extractRules(rawPolicyData);
        }
    }

    /**
     * A null argument keeps the current rules rather than clearing them.
     */
    public void updatePolicy(JSONObject rawPolicyData) {
        if (rawPolicyData != null) {
            this.policyRules = ExamSecurityPolicyStore.extractRules(rawPolicyData);
        }
    }

    /**
     * FLAG_SECURE saat ujian.
     */
    public void enforceSecureWindow() {
        // Passing FLAG_SECURE as both value and mask turns that one flag on without touching the
        // window's other flags.
        activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
        );
    }

    /**
     * Returns true for any touch the system marks as passing through an obscuring window, even
     * while the 3 s throttle suppresses a new event, so the caller can still act on every such
     * touch.
     */
    public boolean inspectTouchEvent(MotionEvent event) {
        if (event == null) {
            return false;
        }

        int flags = event.getFlags();
        boolean filtered = (flags & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0;
        // FLAG_WINDOW_IS_PARTIALLY_OBSCURED exists only from API 29; below that only fully
        // obscured touches are detected.
        if (!filtered && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            filtered = (flags & MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0;
        }
        if (filtered) {
            long now = SystemClock.elapsedRealtime();
            if (now - lastOverlayEventMs > 3000L) {
                lastOverlayEventMs = now;
                overlayStrikes++;
                // The 30 s lookback is handed to UsageStatsHelper to name candidate overlay apps;
                // a null or empty list just shortens the detail text.
                List<String> overlayApps = UsageStatsHelper.getOverlaySuspectApps(activity, 30000L);
                String detail;
                if (overlayApps != null && !overlayApps.isEmpty()) {
                    detail = "Overlay/floating window menutupi layar: " + SecurityLogReporter.joinApps(overlayApps);
                } else {
                    detail = "Overlay/floating window menutupi layar";
                }
                recordEvent("FLOATING_OR_OVERLAY", 0L, detail, overlayStrikes, overlayApps);
            }
            return true;
        }

        return false;
    }

    /**
     * Runs on return to the foreground: scores the background interval measured since
     * onAppBackgrounded, then checks multi-window, window width and extra displays, each of which
     * may record its own event.
     */
    public void runForegroundChecks() {
        if (backgroundStartElapsedMs > 0L) {
            long nowMs = SystemClock.elapsedRealtime();
            long elapsed = nowMs - backgroundStartElapsedMs;
            // The stamp is cleared before scoring so one background period is counted once, even
            // if this method runs again.
            backgroundStartElapsedMs = 0L;
            // With the default grace of 4 s, a 7,500 ms absence gives 7500 >= 4000, one strike and
            // the detail "Keluar app 7 dtk" by integer division; a 3,000 ms absence records
            // nothing.
            if (elapsed >= getIntRule("APP_SWITCH_BACKGROUND", "grace_seconds", 4) * 1000L) {
                appSwitchStrikes++;
                // The usage lookback covers the whole absence plus 2 s of margin.
                List<String> appsFromUsage = UsageStatsHelper.getOverlaySuspectApps(activity, elapsed + 2000L);
                String detail;
                if (appsFromUsage != null && !appsFromUsage.isEmpty()) {
                    detail = "Keluar app " + (elapsed / 1000L) + " dtk: " + SecurityLogReporter.joinApps(appsFromUsage);
                } else {
                    detail = "Keluar app " + (elapsed / 1000L) + " dtk";
                }
                recordEvent("APP_SWITCH_BACKGROUND", elapsed, detail, appSwitchStrikes, appsFromUsage);
            }
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // Every call made while still in multi-window mode adds another strike, so under
            // strike_lock repeated resumes lead to a lock.
            if (activity.isInMultiWindowMode()) {
                recordEvent("SPLIT_SCREEN_PIP", 0L, "Split-screen / multi-window aktif", ++splitScreenStrikes, null);
            }
        }

        try {
            DisplayMetrics dm = new DisplayMetrics();
            // getRealMetrics reports the full physical width including system bars, which the
            // decor view width is compared against.
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);

            int decorW = activity.getWindow().getDecorView().getWidth();
            // A decor width of 0 means the view has not been laid out yet, so the check is skipped
            // rather than reporting a zero ratio.
            if (decorW > 0 && dm.widthPixels > 0) {
                // Example: decor width 900 on a 1080-pixel display gives 0.833, below 0.85, so an
                // overlay strike is recorded with "83%" from Math.round(83.3).
                float ratio = (float) decorW / (float) dm.widthPixels;
                long now = SystemClock.elapsedRealtime();
                if (ratio < 0.85f && (now - lastWidthEventMs > 5000L)) {
                    lastWidthEventMs = now;
                    overlayStrikes++;
                    List<String> floatingApps = UsageStatsHelper.getOverlaySuspectApps(activity, 15000L);
                    String detailMsg = "Lebar jendela menyusut (" + Math.round(ratio * 100) + "%)";
                    if (floatingApps != null && !floatingApps.isEmpty()) {
                        detailMsg += ": " + SecurityLogReporter.joinApps(floatingApps);
                    }
                    recordEvent("FLOATING_OR_OVERLAY", 0L, detailMsg, overlayStrikes, floatingApps);
                }
            }
        } catch (Exception ignored) {
        }

        checkScreenMirroring();
    }

    public void onAppBackgrounded() {
        // Rotation and finishing also pause the activity; skipping them keeps those from being
        // counted as leaving the app.
        if (activity.isChangingConfigurations() || activity.isFinishing()) {
            return;
        }
        backgroundStartElapsedMs = SystemClock.elapsedRealtime();
    }

    /**
     * Shares overlayStrikes with touch and width detection, so strikes from all three sources add
     * up towards max_strikes.
     */
    public void reportOverlayFocusLost(List<String> suspectApps) {
        overlayStrikes++;
        String detail;
        if (suspectApps != null && !suspectApps.isEmpty()) {
            detail = "Kehilangan fokus > 6 detik: " + SecurityLogReporter.joinApps(suspectApps);
        } else {
            detail = "Kehilangan fokus > 6 detik (overlay/panel)";
        }
        // The duration is fixed at 6000 ms here; the caller decides when focus loss has lasted
        // long enough.
        recordEvent("FLOATING_OR_OVERLAY", 6000L, detail, overlayStrikes, suspectApps);
    }

    public void reportSplitScreenChanged() {
        recordEvent("SPLIT_SCREEN_PIP", 0L, "Split-screen / multi-window diaktifkan saat ujian", ++splitScreenStrikes, null);
    }

    public void reportUnpinned() {
        // Unpinning is counted as an app switch and shares appSwitchStrikes with real background
        // periods.
        recordEvent("APP_SWITCH_BACKGROUND", 0L, "Siswa melepas penguncian layar (Unpin / Back + Recents)", ++appSwitchStrikes, null);
    }

    public void reportVmDetected(String detail) {
        // The strike count is always 1, so under strike_lock with max_strikes above 1 this only
        // warns; its default action instant_lock locks at once.
        recordEvent("VM_OR_CLONER", 0L, detail, 1, null);
    }

    public void reportClipboardAnomaly(String detail) {
        recordEvent("CLIPBOARD_ANOMALY", 0L, detail, 1, null);
    }

    public void reportNetworkGap(long durationMs) {
        // Example with the default 30 s threshold: 45,000 ms is recorded as "45 dtk", while 20,000
        // ms is ignored.
        if (durationMs >= getIntRule("NETWORK_GAP", "gap_threshold_seconds", 30) * 1000L) {
            recordEvent("NETWORK_GAP", durationMs, "Koneksi terputus " + (durationMs / 1000L) + " dtk", 1, null);
        }
    }

    public boolean isLocallyLocked() {
        return prefs.getBoolean(KEY_LOCAL_LOCKED + ujianId, false);
    }

    public String getLocalLockReason() {
        // This fallback text is returned whenever no reason has been stored for this exam.
        return prefs.getString(KEY_LOCAL_LOCK_REASON + ujianId, "Sesi ujian Anda dikunci karena pelanggaran keamanan. Hubungi proktor untuk membuka kunci.");
    }

    public void setLocalLocked(String reason) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_LOCAL_LOCKED + ujianId, true);
        // A null or blank reason still locks but keeps whatever reason was stored before.
        if (reason != null && !reason.trim().isEmpty()) {
            editor.putString(KEY_LOCAL_LOCK_REASON + ujianId, reason);
        }
        editor.apply();
    }

    /**
     * Unlocks and resets all strike counters, but leaves the event queue and the violation flag in
     * place.
     */
    public void clearLocalLock() {
        overlayStrikes = 0;
        appSwitchStrikes = 0;
        splitScreenStrikes = 0;
        prefs.edit()
                .putBoolean(KEY_LOCAL_LOCKED + ujianId, false)
                .remove(KEY_LOCAL_LOCK_REASON + ujianId)
                .apply();
    }

    public boolean hasAnyViolationOrPending() {
        // The violation flag is set by every recorded event and is not cleared by a successful
        // upload, so this stays true after a flush until clearSessionFlagsOnFinish runs.
        return prefs.getBoolean(KEY_HAS_VIOLATION + ujianId, false) || getPendingEvents().length() > 0;
    }

    public void clearSessionFlagsOnFinish() {
        prefs.edit().remove(KEY_HAS_VIOLATION + ujianId).apply();
    }

    /**
     * Central recorder: looks up the action for the code, builds the event JSON, appends it to the
     * persisted queue, optionally sets the local lock and notifies the listener. An action of off
     * drops the event entirely, while log only queues it.
     */
    private void recordEvent(String code, long durationMs, String message, int strikeCount, List<String> detectedApps) {
        String action = getRuleAction(code);
        if ("off".equalsIgnoreCase(action)) {
            return;
        }

        int maxStrikes = getIntRule(code, "max_strikes", 2);
        // Example with strike_lock and default max_strikes 2: strike 1 only warns, strike 2 (or
        // any higher count) locks; instant_lock locks on the first event regardless of
        // strikeCount.
        boolean instantLock = "instant_lock".equalsIgnoreCase(action) || ("strike_lock".equalsIgnoreCase(action) && strikeCount >= maxStrikes);

        try {
            JSONObject event = new JSONObject();
            event.put("event_code", code);
            event.put("duration_ms", durationMs);
            // Wall-clock time is used for the event stamp, unlike the monotonic clock used for
            // intervals.
            event.put("occurred_at_ms", System.currentTimeMillis());
            JSONObject meta = new JSONObject();
            meta.put("source", "android_guard");
            meta.put("detail", message != null ? message : "");
            meta.put("strike_count", strikeCount);
            if (detectedApps != null && !detectedApps.isEmpty()) {
                JSONArray appsArr = new JSONArray();
                for (String pkg : detectedApps) {
                    appsArr.put(pkg);
                }
                meta.put("detected_apps", appsArr);
            }
            event.put("meta", meta);

            JSONArray eventsArr = getPendingEvents();
            // The queue is capped: at 60 or more stored events the first one is dropped before
            // appending, so a full queue of 60 stays at 60 with the oldest event lost.
            if (eventsArr.length() >= 60) {
                JSONArray newArr = new JSONArray();
                for (int i = 1; i < eventsArr.length(); i++) {
                    newArr.put(eventsArr.opt(i));
                }
                eventsArr = newArr;
            }
            eventsArr.put(event);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_PENDING_EVENTS + ujianId, eventsArr.toString());
            editor.putBoolean(KEY_HAS_VIOLATION + ujianId, true);
            // The lock is written in the same editor commit as the queued event, so both are
            // stored together.
            if (instantLock) {
                editor.putBoolean(KEY_LOCAL_LOCKED + ujianId, true);
                editor.putString(KEY_LOCAL_LOCK_REASON + ujianId, "Sesi ujian dikunci otomatis (" + code + "): " + (message != null ? message : ""));
            }
            editor.apply();

            // The log action yields shouldWarn and isLocked both false; the event is still queued
            // and sent.
            boolean isWarning = "warn".equalsIgnoreCase(action) || "strike_lock".equalsIgnoreCase(action);
            if (listener != null) {
                listener.onViolationRecorded(code, message, instantLock || isWarning, instantLock);
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * A missing key reads as "[]" and unparsable stored text also yields an empty array, so
     * callers always get a non-null array.
     */
    public JSONArray getPendingEvents() {
        try {
            return new JSONArray(prefs.getString(KEY_PENDING_EVENTS + ujianId, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public void clearPendingEvents() {
        prefs.edit().putString(KEY_PENDING_EVENTS + ujianId, "[]").apply();
    }

    /**
     * Relies on new events only ever being appended, so the first count entries are the ones
     * already sent; a count of 0 or less leaves the queue untouched.
     */
    private void removeFirstNEvents(int count) {
        if (count <= 0) {
            return;
        }
        JSONArray arr = getPendingEvents();
        JSONArray newArr = new JSONArray();
        for (int i = count; i < arr.length(); i++) {
            newArr.put(arr.opt(i));
        }
        prefs.edit().putString(KEY_PENDING_EVENTS + ujianId, newArr.toString()).apply();
    }

    /**
     * Flushes the event queue and the tracker's question timings to the server, then reconciles
     * the local lock with the server's answer. Events stay queued until a success removes exactly
     * the number that was sent.
     */
    public void sendTelemetry(String bearerToken,
                              QuestionTelemetryTracker tracker,
                              boolean includeAllTimings,
                              TelemetryCallback callback) {
        final Context appCtx = activity.getApplicationContext();
        // A blank token or non-positive ujianId sends nothing; the callback gets failure plus the
        // stored lock state and the events remain queued.
        if (bearerToken == null || bearerToken.trim().isEmpty() || ujianId <= 0L) {
            if (callback != null) {
                callback.onResult(false, isLocallyLocked(), getLocalLockReason());
            }
            return;
        }

        if (!DeviceTelemetryHelper.isNetworkConnected(appCtx)) {
            if (callback != null) {
                callback.onResult(false, isLocallyLocked(), getLocalLockReason());
            }
            return;
        }

        // While a request is in flight only the latest token, tracker and callback are remembered,
        // so earlier waiting callbacks are replaced and never invoked.
        if (isSendingTelemetry) {
            pendingResendNeeded = true;
            pendingResendToken = bearerToken;
            pendingResendTracker = tracker;
            // includeAllTimings is ORed so that any waiting call asking for all timings makes the
            // replay include them.
            pendingResendIncludeAll = pendingResendIncludeAll || includeAllTimings;
            pendingResendCallback = callback;
            return;
        }

        isSendingTelemetry = true;
        // The queue is snapshotted here; events recorded while the request is in flight are
        // appended after these and survive removeFirstNEvents.
        final JSONArray sendingEvents = getPendingEvents();
        final int sentEventCount = sendingEvents.length();
        final JSONArray sendingTimings = tracker != null
                ? tracker.popTimingsJson(includeAllTimings)
                : new JSONArray();

        postTelemetryPayload(appCtx, bearerToken, ujianId, sendingEvents, sendingTimings, new TelemetryCallback() {
            @Override
            public void onResult(boolean success, boolean isLocked, String lockReason) {
                // Cleared before any follow-up work so the replay below is not itself folded back
                // into the pending fields.
                isSendingTelemetry = false;

                if (success) {
                    removeFirstNEvents(sentEventCount);
                    if (isLocked) {
                        setLocalLocked(lockReason);
                    } else if (isLocallyLocked() && getPendingEvents().length() == 0) {
                        clearLocalLock();
                    }
                } else if (isLocked) {
                    setLocalLocked(lockReason);
                }

                if (callback != null) {
                    callback.onResult(success, isLocked, lockReason);
                }

                // A replay also runs after a success that left events queued, which covers events
                // recorded during the request even when no call was folded in.
                if (pendingResendNeeded || (success && getPendingEvents().length() > 0)) {
                    String token = pendingResendToken != null ? pendingResendToken : bearerToken;
                    QuestionTelemetryTracker resendTracker = pendingResendTracker != null ? pendingResendTracker : tracker;
                    boolean resendAll = pendingResendIncludeAll;
                    TelemetryCallback cb = pendingResendCallback;

                    pendingResendNeeded = false;
                    pendingResendToken = null;
                    pendingResendTracker = null;
                    pendingResendIncludeAll = false;
                    pendingResendCallback = null;

                    // The replay goes back through every precondition check, so a lost connection
                    // or blank token ends the chain with a failure callback.
                    sendTelemetry(token, resendTracker, resendAll, cb);
                }
            }
        });
    }

    /**
     * Same reconciliation as sendTelemetry but without timings and without the in-flight guard; it
     * is the path that lets a server-side unlock clear the local lock. While a sendTelemetry
     * request is in flight it sends no events, so both never remove the same ones.
     */
    public void checkResetStatus(String bearerToken, final TelemetryCallback callback) {
        final JSONArray pendingAtRequest = isSendingTelemetry ? new JSONArray() : getPendingEvents();
        final int sentCount = pendingAtRequest.length();
        postTelemetryPayload(
                activity.getApplicationContext(),
                bearerToken,
                ujianId,
                pendingAtRequest,
                new JSONArray(),
                new TelemetryCallback() {
                    @Override
                    public void onResult(boolean success, boolean isLocked, String lockReason) {
                        if (success) {
                            removeFirstNEvents(sentCount);
                            if (isLocked) {
                                setLocalLocked(lockReason);
                            } else if (isLocallyLocked() && getPendingEvents().length() == 0) {
                                clearLocalLock();
                            }
                        } else if (isLocked) {
                            setLocalLocked(lockReason);
                        }

                        if (callback != null) {
                            callback.onResult(success, isLocked, lockReason);
                        }
                    }
                }
        );
    }

    /**
     * Sends empty events and timings and touches no stored state; the callback receives the raw
     * server result, for use without a guard instance.
     */
    public static void checkResetStatusStatic(Context context, String bearerToken, long ujianId, TelemetryCallback callback) {
        Context appCtx = context.getApplicationContext();
        postTelemetryPayload(appCtx, bearerToken, ujianId, new JSONArray(), new JSONArray(), callback);
    }

    /**
     * POST /api/v1/exam-security/telemetry — payload berisi device_meta, events, dan question_timings.
     */
    private static void postTelemetryPayload(final Context appCtx,
                                             final String bearerToken,
                                             final long ujianId,
                                             final JSONArray events,
                                             final JSONArray timings,
                                             final TelemetryCallback callback) {
        // Both the success flag and the lock flag are false here; callers that need the stored
        // lock state check it before calling.
        if (!DeviceTelemetryHelper.isNetworkConnected(appCtx)) {
            if (callback != null) callback.onResult(false, false, "Tidak ada koneksi internet.");
            return;
        }

        final String deviceId = DeviceTelemetryHelper.getStableDeviceId(appCtx);
        String url = "https://cbt-api.example/api/v1/exam-security/telemetry";

        JSONObject body = new JSONObject();
        try {
            JSONObject deviceMeta = new JSONObject();
            deviceMeta.put("device_id", deviceId);
            deviceMeta.put("device_model", (Build.MANUFACTURER != null ? Build.MANUFACTURER + " " : "")
                    + (Build.MODEL != null ? Build.MODEL : ""));
            deviceMeta.put("os_version", Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "");
            deviceMeta.put("app_version_code", 2);
            deviceMeta.put("network_type", resolveTelemetryNetworkType(appCtx));

            body.put("ujian_id", ujianId);
            // elapsedRealtime is sent alongside so the server can order requests independently of
            // the device clock.
            body.put("client_monotonic_ms", SystemClock.elapsedRealtime());
            body.put("device_meta", deviceMeta);
            body.put("events", events != null ? events : new JSONArray());
            body.put("question_timings", timings != null ? timings : new JSONArray());
        } catch (JSONException e) {
            if (callback != null) callback.onResult(false, false, e.getMessage());
            return;
        }

        JsonObjectRequest jsonReq = new JsonObjectRequest(
                Request.Method.POST,
                url,
                body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "Telemetry 200 response: " + (response != null ? response.toString() : "null"));
                        boolean locked = false;
                        String lockMessage = "Sesi ujian terkunci oleh server.";

                        // is_locked is read from the top level first, then from a nested data
                        // object; the reason prefers top-level lock_reason, then data.lock_reason,
                        // then top-level message, else the default text.
                        if (response != null) {
                            JSONObject data = response.optJSONObject("data");
                            if (response.has("is_locked")) {
                                locked = response.optBoolean("is_locked", false);
                            } else if (data != null && data.has("is_locked")) {
                                locked = data.optBoolean("is_locked", false);
                            }

                            if (response.has("lock_reason") && !response.isNull("lock_reason")) {
                                lockMessage = response.optString("lock_reason", lockMessage);
                            } else if (data != null && data.has("lock_reason") && !data.isNull("lock_reason")) {
                                lockMessage = data.optString("lock_reason", lockMessage);
                            } else if (response.has("message") && !response.isNull("message")) {
                                lockMessage = response.optString("message", lockMessage);
                            }
                        }

                        if (callback != null) {
                            callback.onResult(true, locked, lockMessage);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // HTTP 423 is treated as a lock: the reason comes from lock_reason in the
                        // error body, else its message, else the default; an unparsable body keeps
                        // the default.
                        if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 423) {
                            String lockReason = "Sesi ujian terkunci oleh pengawas.";
                            try {
                                if (error.networkResponse.data != null) {
                                    JSONObject errObj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                                    lockReason = errObj.optString("lock_reason", errObj.optString("message", lockReason));
                                }
                            } catch (Exception ignored) {
                            }
                            if (callback != null) {
                                callback.onResult(false, true, lockReason);
                            }
                            return;
                        }

                        // Any other error, including a timeout with no response, reports code -1
                        // and an empty body in the log and gives failure with no lock.
                        int code = -1;
                        String bodyStr = "";
                        if (error != null && error.networkResponse != null) {
                            code = error.networkResponse.statusCode;
                            if (error.networkResponse.data != null) {
                                try {
                                    bodyStr = new String(error.networkResponse.data, "UTF-8");
                                } catch (Exception ignored) {
                                }
                            }
                        }
                        Log.e(TAG, "Gagal kirim telemetry HTTP " + code + ": " + bodyStr);
                        if (callback != null) {
                            callback.onResult(false, false, "Gagal terhubung ke server.");
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "Bearer " + bearerToken);
                headers.put("X-Device-Id", deviceId);
                return headers;
            }
        };

        // A 12 s timeout with zero retries, so a failed POST is not resent by the queue; the
        // caller's queue and replay logic handle it instead.
        jsonReq.setRetryPolicy(new DefaultRetryPolicy(12000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonReq.setShouldCache(false);
        // Requests are tagged per exam through the shared AppController queue.
        AppController.getInstance().addToRequestQueue(jsonReq, "exam_telemetry_" + ujianId);
    }

    /**
     * Normalizes the helper's value case-insensitively to wifi, cellular or unknown; for example
     * "WIFI" gives "wifi" and "ethernet" or null gives "unknown".
     */
    private static String resolveTelemetryNetworkType(Context appCtx) {
        String resolved = DeviceTelemetryHelper.resolveNetworkType(appCtx);
        if (resolved == null) {
            return "unknown";
        }
        String lower = resolved.toLowerCase(Locale.ROOT);
        if ("wifi".equals(lower)) return "wifi";
        if ("cellular".equals(lower)) return "cellular";
        return "unknown";
    }

    /**
     * A rule object without an action key also falls back to the default action for that code.
     */
    private String getRuleAction(String code) {
        JSONObject rule = policyRules.optJSONObject(code);
        if (rule != null) {
            return rule.optString("action", getDefaultAction(code));
        }
        return getDefaultAction(code);
    }

    /**
     * Any code not listed, such as NETWORK_GAP, defaults to log, which queues without warning or
     * locking.
     */
    private String getDefaultAction(String code) {
        if ("VM_OR_CLONER".equals(code) || "SCREEN_MIRROR_CAST".equals(code)) {
            return "instant_lock";
        }
        if ("FLOATING_OR_OVERLAY".equals(code)
                || "SPLIT_SCREEN_PIP".equals(code)
                || "APP_SWITCH_BACKGROUND".equals(code)) {
            return "strike_lock";
        }
        if ("CLIPBOARD_ANOMALY".equals(code)) {
            return "warn";
        }
        return "log";
    }

    /**
     * A missing rule, a missing key or a value optInt cannot convert all return the fallback.
     */
    private int getIntRule(String code, String key, int fallback) {
        JSONObject rule = policyRules.optJSONObject(code);
        return rule != null ? rule.optInt(key, fallback) : fallback;
    }
}
