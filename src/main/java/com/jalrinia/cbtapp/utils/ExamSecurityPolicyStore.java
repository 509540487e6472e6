/*
 * Keeps a per-exam security policy as JSON in private SharedPreferences, keyed by a numeric exam
 * id that parseUjianId derives from a loosely formatted string. fetchPolicyFallback asks the
 * server for the policy, stores whatever object the response yields through savePolicy, and
 * reports it through PolicyCallback. On missing input, no network or a failed request, it reports
 * the stored copy instead. getPolicy never returns null, so callers read fields from an empty
 * object when nothing is stored, and extractRules and the version-code helpers work on that object
 * afterwards.
 */
package com.jalrinia.cbtapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalrinia.cbtapp.app.AppController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Helper persisted security_policy.
 */
public final class ExamSecurityPolicyStore {

    private static final String TAG = "ExamSecurityPolicyStore";
    private static final String PREF_NAME = "zie_exam_security_policy";
    private static final String KEY_POLICY_PREFIX = "policy_ujian_";

    private ExamSecurityPolicyStore() {
    }

    public static long parseUjianId(String ujianId) {
        if (ujianId == null) return 0L;
        // Every non-digit is dropped, so "UJ-0042" becomes "0042" and yields 42; a string with no
        // digits, or digits too long for a long, gives 0, which every other method treats as no
        // exam.
        String clean = ujianId.replaceAll("[^0-9]", "");
        if (clean.isEmpty()) return 0L;
        try {
            return Long.parseLong(clean);
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    public static void savePolicy(Context context, long ujianId, JSONObject policy) {
        if (context == null || ujianId <= 0 || policy == null) return;
        try {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // apply writes asynchronously; a later save for the same id replaces the earlier one.
            prefs.edit().putString(KEY_POLICY_PREFIX + ujianId, policy.toString()).apply();
        } catch (Exception e) {
            Log.w(TAG, "Gagal menyimpan security_policy: " + e.getMessage());
        }
    }

    public static JSONObject getPolicy(Context context, long ujianId) {
        if (context == null || ujianId <= 0) return new JSONObject();
        try {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String raw = prefs.getString(KEY_POLICY_PREFIX + ujianId, null);
            // Absent, blank or unparsable stored text all come back as an empty object rather than
            // null.
            if (raw == null || raw.trim().isEmpty()) {
                return new JSONObject();
            }
            return new JSONObject(raw);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * True only when the stored object has at least one key, so a saved empty object counts as no
     * policy.
     */
    public static boolean hasPolicy(Context context, long ujianId) {
        JSONObject policy = getPolicy(context, ujianId);
        return policy.length() > 0;
    }

    public static JSONObject extractRules(JSONObject policy) {
        if (policy == null) return new JSONObject();
        JSONObject rules = policy.optJSONObject("rules");
        // A policy shaped {"rules":{...}} gives the inner object; any other shape, including a
        // non-object "rules" value, gives the policy itself.
        return rules != null ? rules : policy;
    }

    public static int getMinApkVersionCode(JSONObject policy) {
        // An explicit JSON null or a missing key yields 0, meaning no minimum; a non-numeric value
        // also falls to 0 through optInt.
        if (policy == null || policy.isNull("min_apk_version_code")) return 0;
        return policy.optInt("min_apk_version_code", 0);
    }

    /**
     * With a minimum of 3 this returns true; a minimum of 0, 1 or 2 returns false.
     */
    public static boolean isApkOutdated(JSONObject policy) {
        int min = getMinApkVersionCode(policy);
        // 2 is the installed app's version code
        return min > 0 && 2 < min;
    }

    public static void fetchPolicyFallback(Context context, String accessToken,
                                           long ujianId, PolicyCallback callback) {
        // Without a usable token or exam id the callback still fires, synchronously, with whatever
        // is stored (an empty object when the id is 0 or less).
        if (context == null || accessToken == null || accessToken.trim().isEmpty() || ujianId <= 0) {
            if (callback != null) callback.onPolicyReady(getPolicy(context, ujianId));
            return;
        }

        final Context appCtx = context.getApplicationContext();
        if (!DeviceTelemetryHelper.isNetworkConnected(appCtx)) {
            if (callback != null) callback.onPolicyReady(getPolicy(appCtx, ujianId));
            return;
        }

        final String authHeader = "Bearer " + accessToken;
        final String deviceUuid = DeviceTelemetryHelper.getStableDeviceId(appCtx);
        String url = "https://cbt-api.example/api/v1/exam-security/policy?ujian_id=" + ujianId;

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET, url, null,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The policy may sit under "security_policy" or "policy"; if neither is an
                        // object, the whole response is taken and saved as the policy.
                        JSONObject policy = response.optJSONObject("security_policy");
                        if (policy == null) {
                            policy = response.optJSONObject("policy");
                        }
                        if (policy == null) {
                            policy = response;
                        }
                        savePolicy(appCtx, ujianId, policy);
                        if (callback != null) callback.onPolicyReady(policy);
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.w(TAG, "Fallback fetch policy gagal: "
                                + (error != null ? error.getMessage() : "unknown"));
                        // A failed request leaves the stored policy untouched and hands it back,
                        // so on every path the callback is invoked exactly once per call.
                        if (callback != null) callback.onPolicyReady(getPolicy(appCtx, ujianId));
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", authHeader);
                headers.put("X-Device-Id", deviceUuid);
                return headers;
            }
        };
        // Ten-second timeout with no retries, and caching is off so each call reaches the server.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
        request.setShouldCache(false);
        // The request tag carries the exam id, giving one tag per exam.
        AppController.getInstance().addToRequestQueue(request, "exam_sec_policy_" + ujianId);
    }

    public interface PolicyCallback {
        void onPolicyReady(JSONObject policy);
    }
}
