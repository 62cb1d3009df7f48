/*
 * Relays YouTube playback events to the app that launched the player, named by the history_owner
 * extra and vouched for by history_token. openExternal starts an activity in that owner, and
 * playing broadcasts to the owner's receiver. Both return silently unless the owner, the token and
 * an 11-character id made of letters, digits, underscore or hyphen are all present.
 */
package com.valvibex.youtubeplayer;

import android.app.Activity;
import android.content.Intent;

public final class YouTubeHistoryReporter {
    private YouTubeHistoryReporter() {
    }

    public static void openExternal(Activity activity, String id, String title, String mode) {
        Intent incoming = activity.getIntent();
        String owner = incoming.getStringExtra("history_owner");
        String token = incoming.getStringExtra("history_token");
        if (owner == null || token == null || id == null || !id.matches("[A-Za-z0-9_-]{11}")) {
            return;
        }
        activity.startActivity(new Intent()
                .setClassName(owner, "com.selrivel.app.YouTubeExternalVideoActivity")
                .putExtra("token", token)
                .putExtra("id", id)
                .putExtra("title", title)
                .putExtra("mode", mode)
                .putExtra("youtube_language", incoming.getIntExtra("youtube_language", 0)));
    }

    public static void playing(Activity activity, String id, String title, String mode) {
        Intent incoming = activity.getIntent();
        String owner = incoming.getStringExtra("history_owner");
        String token = incoming.getStringExtra("history_token");
        if (owner == null || token == null || id == null || !id.matches("[A-Za-z0-9_-]{11}")) {
            return;
        }
        // The action is prefixed with the owner package, and the explicit class name targets the
        // owner's receiver.
        activity.sendBroadcast(new Intent(owner + ".YOUTUBE_HISTORY")
                .setClassName(owner, "com.selrivel.app.YouTubeHistoryReceiver")
                .putExtra("token", token)
                .putExtra("id", id)
                .putExtra("title", title != null ? title.substring(0, Math.min(180, title.length())) : id)
                .putExtra("mode", mode));
    }
}
