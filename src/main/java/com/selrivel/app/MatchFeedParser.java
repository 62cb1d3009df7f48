/*
 * Turns a scoreboard JSON feed into the app's match payload. parse walks each event and reads its
 * first competition. It keeps the event only for the requested UTC day, picks the home and away
 * competitors, and emits one flat row with team names, logos, league, broadcast names, kickoff
 * text, live state and scores. The helpers first and score read optional nested values, so missing
 * parts fall back or drop the event.
 */
package com.selrivel.app;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Normalizes an ESPN scoreboard feed into the app's match rows. */
final class MatchFeedParser {
    /**
     * Builds the app's match payload from the feed. Events are kept only when their start,
     * formatted as yyyy-MM-dd in UTC, equals utcDate. Events lacking a
     * competition, a parseable time, both sides or both team names are dropped.
     */
    static JSONObject parse(JSONObject feed, String utcDate) throws Exception {
        JSONArray rows = new JSONArray();
        JSONArray events = feed.optJSONArray("events");
        // A missing events array still yields an ok payload, with an empty matches list.
        for (int i = 0; events != null && i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            // Only the first competition of each event is read; a null event, or one with no
            // competitions, is skipped.
            JSONObject competition = event == null ? null : first(event.optJSONArray("competitions"));
            if (competition == null) continue;
            // The competition's own date wins and the event date is the fallback; an empty string
            // fails parsing below.
            String iso = competition.optString("date", event.optString("date"));
            long time;
            try {
                // OffsetDateTime needs an explicit offset such as Z or +01:00, so a value without
                // one drops the event.
                time = OffsetDateTime.parse(iso).toInstant().toEpochMilli();
            } catch (Exception ignored) {
                continue;
            }
            // The formatter is pinned to UTC so the day check does not follow the device zone;
            // e.g. a 23:30 start at offset -02:00 is 01:30 UTC on the following day and matches
            // only that date.
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            dayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String day = dayFormat.format(new Date(time));
            if (!day.equals(utcDate)) continue;
            JSONArray cs = competition.optJSONArray("competitors");
            JSONObject home = null, away = null;
            for (int j = 0; cs != null && j < cs.length(); j++) {
                JSONObject c = cs.optJSONObject(j);
                if (c == null) continue;
                // If several competitors claim the same side, the last one wins.
                if (c.optString("homeAway").equals("home")) home = c;
                if (c.optString("homeAway").equals("away")) away = c;
            }
            if (home == null || away == null) continue;
            JSONObject status = competition.optJSONObject("status");
            // Status falls back from competition to event; with neither, or with no type, the
            // state defaults to pre.
            if (status == null) status = event.optJSONObject("status");
            JSONObject type = status == null ? null : status.optJSONObject("type");
            String state = type == null ? "pre" : type.optString("state", "pre");
            JSONObject league = event.optJSONObject("league");
            if (league == null) league = first(event.optJSONArray("leagues"));
            // League comes from the event's league, else its first leagues entry, else the feed's
            // first; the name then falls back to the abbreviation, then to empty.
            if (league == null) league = first(feed.optJSONArray("leagues"));
            String leagueName = league == null ? "" : league.optString("name", league.optString("abbreviation"));
            JSONArray chans = new JSONArray();
            JSONArray broadcasts = competition.optJSONArray("broadcasts");
            for (int j = 0; broadcasts != null && j < broadcasts.length(); j++) {
                JSONObject br = broadcasts.optJSONObject(j);
                if (br == null) continue;
                JSONArray names = br.optJSONArray("names");
                // Every broadcast name becomes a channel entry whose to is JSON null; MatchTuner
                // treats an empty or null-text to as absent and uses the name.
                for (int k = 0; names != null && k < names.length(); k++)
                    chans.put(new JSONObject().put("name", names.optString(k)).put("to", JSONObject.NULL));
            }
            JSONObject ht = home.optJSONObject("team"), at = away.optJSONObject("team");
            if (ht == null || at == null) continue;
            String han = ht.optString("displayName", ht.optString("name"));
            String aan = at.optString("displayName", at.optString("name"));
            // Team names prefer displayName, then name; an empty result on either side drops the
            // event.
            if (han.isEmpty() || aan.isEmpty()) continue;
            // status maps in to live, post to finished and anything else to NS, and scores are
            // null before kickoff. The HH:mm formatter has no zone set, so time uses the default
            // zone while the day filter uses UTC.
            rows.put(new JSONObject()
                .put("id", "espn-" + event.optString("id")).put("home", han).put("away", aan)
                .put("homeBadge", ht.optString("logo")).put("awayBadge", at.optString("logo"))
                .put("league", leagueName).put("ts", iso).put("time",
                    new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(time)))
                .put("live", state.equals("in")).put("status", state.equals("post") ? "finished" : state.equals("in") ? "live" : "NS")
                .put("hs", state.equals("pre") ? JSONObject.NULL : score(home))
                .put("as", state.equals("pre") ? JSONObject.NULL : score(away)).put("chans", chans));
        }
        // ok is always true, because a bad event is dropped rather than failing the whole payload.
        return new JSONObject().put("ok", true).put("source", "ESPN").put("matches", rows).put("manual", new JSONArray());
    }
    /**
     * Accepts a plain score or an object holding it under value; a missing or null score becomes
     * JSON null.
     */
    private static Object score(JSONObject c) { Object s = c.opt("score"); if (s instanceof JSONObject) s = ((JSONObject)s).opt("value"); return s == null || s == JSONObject.NULL ? JSONObject.NULL : s; }
    /**
     * Returns null for a missing array, an empty one, or a first element that is not an object.
     */
    private static JSONObject first(JSONArray a) { return a == null ? null : a.optJSONObject(0); }
}
