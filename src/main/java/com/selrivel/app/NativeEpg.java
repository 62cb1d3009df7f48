/*
 * Fetches the program guide for one stream through the app's "epg" action and lists its events in
 * a scrollable dialog, or shows a toast when the request fails. Nothing happens when the profile
 * config sets "epg" to false.
 */
package com.selrivel.app;

import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeEpg {
    static void show(MainActivity app, String streamId, String title) {
        if (!NativeProfiles.config(app).optBoolean("epg", true)) return;
        app.get("?action=epg&id=" + streamId, new TvApi.Callback() {
            @Override
            public void success(Object response) {
                JSONArray events = ((JSONObject)response).optJSONArray("events");
                ScrollView scroll = new ScrollView(app); LinearLayout list = TvUi.column(app); list.setPadding(20,20,20,20); scroll.addView(list);
                // The array is indexed by app.strings.index(), with entries in Arabic, French,
                // English order; an absent or empty events list shows only this message.
                if (events == null || events.length() == 0) list.addView(TvUi.text(app, new String[]{"لا يوفر المزود بيانات EPG لهذه القناة","EPG indisponible pour cette chaîne","No provider EPG for this channel"}[app.strings.index()], 18));
                else for (int i=0;i<events.length();i++) {
                    // Entries that are not objects are skipped rather than failing the whole list.
                    JSONObject row = events.optJSONObject(i); if (row==null) continue;
                    String when = time(row,"startTs","start")+" – "+time(row,"endTs","end");
                    list.addView(TvUi.heading(app, when+" · "+row.optString("title")));
                    if (!row.optString("description").isEmpty()) list.addView(TvUi.text(app,row.optString("description"),15));
                }
                new AlertDialog.Builder(app).setTitle("EPG · "+title).setView(scroll).setPositiveButton(app.strings.text("yes"),null).show();
            }
            @Override
            public void failure(String error) { Toast.makeText(app, new String[]{"دليل البرامج غير متاح","Guide des programmes indisponible","Program guide unavailable"}[app.strings.index()], Toast.LENGTH_LONG).show(); }
        });
    }
    /**
     * Prefers an epoch-seconds field, multiplied by 1000 for Date and shown as HH:mm in the device
     * locale; a value of 0 or a missing field returns the fallback field's text unchanged.
     */
    private static String time(JSONObject row, String number, String fallback) {
        long timestamp = row.optLong(number,0);
        return timestamp > 0 ? new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(timestamp*1000)) : row.optString(fallback);
    }
}
