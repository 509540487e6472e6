/*
 * Keeps an estimate of server time and stores the student's room allocation. syncServerTime
 * fetches the server clock, and its listener records the offset between that time and
 * SystemClock.elapsedRealtime(). nowMillis adds the offset back to the current elapsed time, so
 * its readings follow the server even if the device wall clock is changed. Until a sync succeeds,
 * nowMillis falls back to System.currentTimeMillis(). The room-allocation methods form a separate
 * store in a private SharedPreferences file that holds the room JSON and a flag saying whether the
 * field was present.
 */
package com.jalrinia.cbtapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalrinia.cbtapp.app.AppController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Sinkronisasi jam server (WIB) dan penyimpanan alokasi ruang siswa.
 */
public final class ServerTimeHelper {

    private static final String TAG = "ServerTimeHelper";

    private static final String PREF_ROOM = "zie_student_room_allocation";
    private static final String KEY_ROOM_JSON = "room_allocation_json";
    private static final String KEY_HAS_ROOM_FIELD = "has_room_field";

    /**
     * The offset is written before the flag, and both fields are volatile. A reader that sees
     * hasSyncedServerTime as true therefore also sees the matching offset.
     */
    private static volatile long serverMinusElapsedMs = 0L;
    private static volatile boolean hasSyncedServerTime = false;

    private ServerTimeHelper() {
    }

    /**
     * Example: if the server reported 5,000,000 ms when elapsedRealtime was 2,000,000, the offset
     * is 3,000,000. Ten seconds later elapsedRealtime is 2,010,000, so this returns 5,010,000.
     */
    public static long nowMillis() {
        if (hasSyncedServerTime) {
            return SystemClock.elapsedRealtime() + serverMinusElapsedMs;
        }
        return System.currentTimeMillis();
    }

    public interface TimeSyncCallback {
        void onSynced(long serverTimeMs);
    }

    public static void syncServerTime(Context context, final String bearerToken,
                                      final TimeSyncCallback callback) {
        // Returns without ever invoking the callback when there is no context or no network. The
        // callback also never fires on an error response or a response it cannot parse.
        if (context == null) {
            return;
        }
        final Context app = context.getApplicationContext();
        if (!DeviceTelemetryHelper.isNetworkConnected(app)) {
            return;
        }

        // The device id is read once here; getHeaders reuses it on every attempt.
        final String deviceId = DeviceTelemetryHelper.getStableDeviceId(app);
        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.GET,
                "https://cbt-api.example/api/v1/server-time",
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        long serverMs = extractServerTimeMs(response);
                        // A non-positive result means no recognised time field, so any earlier
                        // offset stays in force.
                        if (serverMs <= 0L) {
                            return;
                        }
                        // The offset is taken when the response arrives and the request latency is
                        // not compensated, so the estimate lags the server by the transit time.
                        serverMinusElapsedMs = serverMs - SystemClock.elapsedRealtime();
                        hasSyncedServerTime = true;
                        if (callback != null) {
                            callback.onSynced(serverMs);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.w(TAG, "Gagal sync server-time: "
                                + (error != null ? error.getMessage() : "unknown"));
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                if (bearerToken != null && !bearerToken.trim().isEmpty()) {
                    headers.put("Authorization", "Bearer " + bearerToken);
                }
                headers.put("X-Device-Id", deviceId);
                return headers;
            }
        };

        // An 8-second timeout with zero retries: a failed attempt only logs, and the caller must
        // call again.
        req.setRetryPolicy(new DefaultRetryPolicy(8000, 0, 1.0f));
        // Uncached, so each call reads a fresh server time.
        req.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(req, "sync_server_time");
    }

    private static long extractServerTimeMs(JSONObject root) {
        if (root == null) {
            return -1L;
        }

        // Accepted as milliseconds only above 1000000000000L; smaller values fall through to the
        // seconds fields.
        long ms = root.optLong("timestamp_ms", root.optLong("server_time_ms", 0L));
        if (ms > 1000000000000L) {
            return ms;
        }

        long sec = root.optLong("timestamp", root.optLong("unix", 0L));
        // Seconds are scaled to milliseconds, so 1,000,000,001 becomes 1,000,000,001,000.
        if (sec > 1000000000L) {
            return sec * 1000L;
        }

        String iso = root.optString("jakarta_time", root.optString("server_time", ""));
        // A string time is parsed as a wall-clock time and returned directly, even when the parse
        // fails (-1), so "data" is not consulted in that case.
        if (iso != null && !iso.trim().isEmpty()) {
            return parseIsoOrSqlDateTime(iso.trim());
        }

        // Nested "data" is tried only after every top-level key fails, and it is searched by the
        // same rules through recursion.
        JSONObject data = root.optJSONObject("data");
        if (data != null) {
            return extractServerTimeMs(data);
        }

        return -1L;
    }

    /**
     * Normalises "yyyy-MM-ddTHH:mm:ss.SSS+07:00" to "yyyy-MM-dd HH:mm:ss". The "T" becomes a
     * space, and the text is cut at the "+" and at the ".". A trailing "Z" is removed. Any zone
     * suffix is discarded rather than applied.
     */
    private static long parseIsoOrSqlDateTime(String raw) {
        String value = raw;
        if (value.contains("T")) {
            value = value.replace("T", " ");
        }
        int plus = value.indexOf('+');
        // Cuts only when the character lies past index 10, beyond the date part.
        if (plus > 10) {
            value = value.substring(0, plus);
        }
        int dot = value.indexOf('.');
        if (dot > 10) {
            value = value.substring(0, dot);
        }
        if (value.endsWith("Z")) {
            value = value.substring(0, value.length() - 1);
        }
        value = value.trim();

        try {
            // A new formatter is created on every call because SimpleDateFormat is not
            // thread-safe. The remaining wall time is always read as Asia/Jakarta.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
            Date d = sdf.parse(value);
            return d != null ? d.getTime() : -1L;
        } catch (Exception ignored) {
            return -1L;
        }
    }

    /**
     * The flag is stored separately from the JSON. A null room removes the JSON but still records
     * hasField, so hasRoomAllocationField can report the field as present while
     * getSavedRoomAllocation returns null.
     */
    public static void saveRoomAllocation(Context context, JSONObject room, boolean hasField) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREF_ROOM, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_HAS_ROOM_FIELD, hasField);
        if (room != null) {
            editor.putString(KEY_ROOM_JSON, room.toString());
        } else {
            editor.remove(KEY_ROOM_JSON);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the getters see the new values immediately.
        editor.apply();
    }

    public static boolean hasRoomAllocationField(Context context) {
        if (context == null) {
            return false;
        }
        return context.getApplicationContext()
                .getSharedPreferences(PREF_ROOM, Context.MODE_PRIVATE)
                .getBoolean(KEY_HAS_ROOM_FIELD, false);
    }

    /**
     * Returns null when the JSON is missing, blank, or unparsable.
     */
    public static JSONObject getSavedRoomAllocation(Context context) {
        if (context == null) {
            return null;
        }
        try {
            String raw = context.getApplicationContext()
                    .getSharedPreferences(PREF_ROOM, Context.MODE_PRIVATE)
                    .getString(KEY_ROOM_JSON, null);
            if (raw == null || raw.trim().isEmpty()) {
                return null;
            }
            return new JSONObject(raw);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * clear() removes both keys, so hasRoomAllocationField reads false afterwards.
     */
    public static void clearRoomAllocation(Context context) {
        if (context == null) {
            return;
        }
        context.getApplicationContext()
                .getSharedPreferences(PREF_ROOM, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply();
    }
}
