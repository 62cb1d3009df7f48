/*
 * state turns a local kickoff date and time in a named zone into epoch millis and compares it with
 * now. rank maps the resulting state to a sort key. present applies both to the "manual" array
 * using the edition's timezone and clamped match length.
 */
package com.selrivel.app;

import android.util.Log;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CachedMatchClock {
    static String state(String date, String time, String tz, int duration, long now) {
        // The date and time are joined as ISO text, "yyyy-MM-dd" plus "T" plus "HH:mm"; a
        // malformed value or unknown zone throws.
        long start = LocalDateTime.parse(date + "T" + time)
                .atZone(ZoneId.of(tz)).toInstant().toEpochMilli();
        if (now < start) return "scheduled";
        // A match is live for duration minutes from kickoff: with 120, a match that started 119
        // minutes ago is live and one that started 120 minutes ago is finished.
        if (now < start + duration * 60_000L) return "live";
        return "finished";
    }

    static int rank(String state) {
        // Any other state, including empty, ranks 1 alongside scheduled.
        return "live".equals(state) ? 0 : "finished".equals(state) ? 2 : 1;
    }

    /** Recomputes each saved match's status and sorts live first, then upcoming, then finished. */
    static void present(JSONObject parsed, JSONObject edition) {
        JSONArray list = parsed.optJSONArray("manual");
        if (list == null) return;
        String tz = edition.optString("matchTimezone", "Africa/Tunis");
        // Duration is clamped to 60–300 minutes, so a configured 30 becomes 60.
        int duration = Math.max(60, Math.min(300,
                edition.optInt("matchDurationMinutes", 120)));
        long now = System.currentTimeMillis();
        ArrayList<JSONObject> matches = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject match = list.optJSONObject(i);
            if (match == null) continue;
            try {
                String state = state(match.optString("date"), match.optString("time"), tz, duration, now);
                match.put("status", state);
                match.put("live", "live".equals(state));
                match.put("statusEstimated", !"scheduled".equals(state));
            } catch (Exception invalid) {
                Log.w("ValviBex", "Invalid saved match schedule clock");
            }
            matches.add(match);
        }
        // Within a rank, ties sort by the date and then time strings compared as text, which is
        // chronological only for zero-padded values.
        matches.sort(Comparator.comparingInt((JSONObject match) -> rank(match.optString("status")))
                .thenComparing(match -> match.optString("date"))
                .thenComparing(match -> match.optString("time")));
        try {
            // A new array replaces the old one; it holds the same match objects, so the status
            // edits persist.
            parsed.put("manual", new JSONArray(matches));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private CachedMatchClock() {
    }
}
