/*
 * Tracks, for each exam question, how long it was on screen and how many times its answer changed,
 * keyed by a numeric question id. Callers report visibility, pause/resume and answer events. Every
 * event first calls flushActive, so elapsed monotonic time is credited to whichever question was
 * active before the change. hasSuspiciousSpeeding derives a speeding verdict from the accumulated
 * times. popTimingsJson exports changed metrics and clears their dirty flags for incremental
 * upload. Public methods synchronize on the instance, guarding the map and the active-question
 * state.
 */
package com.jalrinia.cbtapp.utils;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionTelemetryTracker {

    /**
     * Per-question accumulator. dirty marks any change in duration or answers since the last
     * export.
     */
    private static class Metric {
        final long soalId;
        long totalDurationMs = 0L;
        int answerChanges = 0;
        boolean hasAnswered = false;
        long answeredAtMs = 0L;
        boolean dirty = false;

        Metric(long soalId) {
            this.soalId = soalId;
        }
    }

    /**
     * Entries are never removed, so the map grows with the number of distinct questions seen.
     */
    private final Map<Long, Metric> metrics = new HashMap<>();
    /**
     * -1 means no question is active. An activeStartElapsedMs of 0 means timing is paused even
     * when a question is active.
     */
    private long activeSoalId = -1L;
    private long activeStartElapsedMs = 0L;

    public static long parseSoalId(String rawId) {
        if (rawId == null) {
            return -1L;
        }
        // Every non-digit is stripped, so "Q-0012" becomes 12 and "a1b2" becomes 12. A digit run
        // beyond the long range fails to parse and yields -1.
        String digitsOnly = rawId.replaceAll("[^0-9]", "");
        if (digitsOnly.isEmpty()) {
            return -1L;
        }
        try {
            return Long.parseLong(digitsOnly);
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    public synchronized void onQuestionVisible(long soalId) {
        // Non-positive ids, including the -1 from parseSoalId, are ignored and timing continues on
        // the current question.
        if (soalId <= 0L) {
            return;
        }
        // The outgoing question's time is banked before the active id switches.
        flushActive();
        activeSoalId = soalId;
        activeStartElapsedMs = SystemClock.elapsedRealtime();
        // A revisited question keeps its existing Metric, so its time keeps accumulating across
        // visits.
        if (!metrics.containsKey(soalId)) {
            metrics.put(soalId, new Metric(soalId));
        }
    }

    public synchronized void onPauseTracking() {
        flushActive();
        // Zeroing the start makes flushActive a no-op until resume, so paused time is not counted.
        // activeSoalId is kept so resume restarts the same question.
        activeStartElapsedMs = 0L;
    }

    public synchronized void onResumeTracking() {
        // Resuming with no question ever shown leaves timing stopped.
        if (activeSoalId != -1L) {
            activeStartElapsedMs = SystemClock.elapsedRealtime();
        }
    }

    public synchronized void onAnswerSelected(long soalId) {
        if (soalId <= 0L) {
            return;
        }
        // Time up to the moment of answering is credited to whichever question is active, which is
        // not necessarily the answered one.
        flushActive();
        Metric metric = metrics.get(soalId);
        if (metric == null) {
            metric = new Metric(soalId);
            metrics.put(soalId, metric);
        }
        // Jawaban pertama hanya menandai; jawaban berikutnya dihitung sebagai perubahan
        if (metric.hasAnswered) {
            metric.answerChanges++;
        } else {
            metric.hasAnswered = true;
        }
        // Wall-clock time is used here for correlation outside the device; durations use
        // elapsedRealtime instead.
        metric.answeredAtMs = System.currentTimeMillis();
        metric.dirty = true;
        if (activeStartElapsedMs > 0L) {
            // Restarting the active question's window after the flush keeps the interval just
            // banked from being added again; a paused window stays paused.
            activeStartElapsedMs = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Adds the time since activeStartElapsedMs but does not reset the start. Every caller must
     * restart or zero the start afterwards, or the same interval is counted twice.
     */
    private void flushActive() {
        if (activeSoalId == -1L || activeStartElapsedMs <= 0L) {
            return;
        }

        long now = android.os.SystemClock.elapsedRealtime();
        // Clamped at zero, so a negative difference never subtracts time.
        long elapsedMs = Math.max(0L, now - activeStartElapsedMs);
        Metric metric = metrics.get(activeSoalId);
        if (metric != null && elapsedMs > 0L) {
            metric.totalDurationMs += elapsedMs;
            metric.dirty = true;
        }
    }

    public synchronized boolean hasSuspiciousSpeeding() {
        flushActive();
        if (activeSoalId != -1L) {
            // The clock is restarted after flushing, for the same double-counting reason as in
            // onAnswerSelected.
            activeStartElapsedMs = android.os.SystemClock.elapsedRealtime();
        }

        int answeredQuestions = 0;
        int shortAnswerCount = 0;
        long totalDurationMs = 0L;

        for (Metric metric : metrics.values()) {
            // Questions that were viewed but never answered are left out of both counts.
            if (!metric.hasAnswered) {
                continue;
            }
            answeredQuestions++;
            totalDurationMs += metric.totalDurationMs;
            // An answered question with less than four seconds in total on screen counts as short.
            if (metric.totalDurationMs < 4000L) {
                shortAnswerCount++;
            }
        }

        // With fewer than 10 answered questions, this always returns false.
        if (answeredQuestions < 10) {
            return false;
        }

        double shortRatio = shortAnswerCount * 1.0d / answeredQuestions;
        double averageSec = (totalDurationMs / 1000.0d) / answeredQuestions;
        // For example, with 20 answered and 7 of them short, the ratio is 0.35, so it flags. With
        // 20 answered totalling 90 s, the average is 4.5 s, so it also flags.
        return shortRatio >= 0.35d || averageSec < 5.0d;
    }

    public synchronized JSONArray popTimingsJson(boolean includeAllAnswered) {
        flushActive();
        if (activeSoalId != -1L) {
            activeStartElapsedMs = android.os.SystemClock.elapsedRealtime();
        }

        JSONArray arr = new JSONArray();
        for (Metric metric : metrics.values()) {
            // When true, every tracked metric is exported regardless of dirty, including viewed
            // but unanswered ones.
            if (!includeAllAnswered && !metric.dirty) {
                continue;
            }
            try {
                JSONObject item = new JSONObject();
                item.put("soal_id", metric.soalId);
                // Rounded to the nearest second: 2499 ms gives 2 and 2500 ms gives 3.
                item.put("duration_sec", Math.round(metric.totalDurationMs / 1000.0d));
                item.put("answer_changes", metric.answerChanges);
                // Omitted for questions never answered, whose answeredAtMs is still 0.
                if (metric.answeredAtMs > 0L) {
                    item.put("answered_at_ms", metric.answeredAtMs);
                }
                arr.put(item);
                // The flag is cleared only after the item is added, so an item that throws stays
                // dirty for the next pop.
                metric.dirty = false;
            } catch (JSONException ignored) {
            }
        }
        return arr;
    }
}
