/*
 * Opens a history-tracked YouTube video in an installed YouTube app, records it in history and
 * closes; the request is accepted only when its token matches the one
 * YouTubeHistoryReceiver.attach stored, the stored account is the current non-kids account, the id
 * is an 11-character video id and external mode is allowed.
 */
package com.selrivel.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

public final class YouTubeExternalVideoActivity extends Activity {
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        SharedPreferences history = YouTubeHistoryReceiver.store(this);
        String token = getIntent().getStringExtra("token");
        String videoId = getIntent().getStringExtra("id");
        String mode = getIntent().getStringExtra("mode");
        String scope = history.getString("scope", "");
        if (token == null || !token.equals(history.getString("token", "")) || scope.isEmpty()
                || scope.endsWith(":kids") || !scope.equals(new SessionVault(this).account())
                || videoId == null || !videoId.matches("[A-Za-z0-9_-]{11}")
                || !"external".equals(mode) || !NativeYouTube.allowed(this, mode)) finish();
        else {
            // Tries the TV app first, then the standard app; history is written only after a
            // launch succeeds, and a missing app falls through to the next package.
            for (String pkg : new String[] {"com.google.android.youtube.tv", "com.google.android.youtube"}) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId)).setPackage(pkg));
                    YouTubeHistoryReceiver.add(this, scope, videoId, getIntent().getStringExtra("title"), mode, true);
                    finish(); return;
                } catch (ActivityNotFoundException ignored) { } }
            // Clamps the language extra to the three message strings, so a negative value shows
            // the Arabic text and a large one the English text instead of throwing.
            int language = Math.max(0, Math.min(2, getIntent().getIntExtra("youtube_language", 0)));
            Toast.makeText(this, new String[]{"التطبيق المطلوب غير مثبت أو لا يدعم فتح هذا الفيديو.",
            "Application absente ou ouverture du lien indisponible.", "App not installed or video link unsupported."}[language], Toast.LENGTH_LONG).show();
            finish(); }
    }
}
