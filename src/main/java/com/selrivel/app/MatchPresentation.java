/*
 * Builds the localized status line for a match row: live, finished, or upcoming with its kickoff
 * time, plus a by-schedule suffix when the status is estimated.
 */
package com.selrivel.app;

import org.json.JSONObject;

final class MatchPresentation {
    static String status(final JSONObject match, final int language) {
        return statusText(
            match.optString("status"),
            match.optString("time"),
            match.optBoolean("statusEstimated"),
            language
        );
    }

    /**
     * language indexes the three-entry arrays (0 Arabic, 1 French, 2 English), and any other value
     * throws. Example: upcoming, 20:45, estimated, 2 gives Upcoming — 20:45 • by schedule.
     */
    static String statusText(final String status, final String time, final boolean estimated, final int language) {
        String label;
        if ("live".equals(status)) label = new String[] { "مباشر", "Live", "Live" }[language];
        else if ("finished".equals(status)) label = new String[] { "انتهت المباراة", "Fin match", "Match ended" }[language];
        else label = new String[] { "لم تبدأ — ", "À venir — ", "Upcoming — " }[language] + time;
        if (estimated) label += new String[] { " • حسب الجدول", " • selon horaire", " • by schedule" }[language];
        return label;
    }
}
