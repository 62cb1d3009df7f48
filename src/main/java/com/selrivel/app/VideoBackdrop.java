/*
 * Plays a muted, looping, zoomed video at 20% opacity behind the UI, with no controls and no
 * focus; the owner pauses, resumes and releases it.
 */
package com.selrivel.app;

import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.net.MalformedURLException;
import java.net.URL;

final class VideoBackdrop {
    final PlayerView view;
    private final ExoPlayer player;

    VideoBackdrop(MainActivity activity, String source) {
        view = new PlayerView(activity); view.setUseController(false); view.setFocusable(false);
        view.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM); view.setAlpha(.20f);
        player = new ExoPlayer.Builder(activity).build(); player.setVolume(0f);
        player.setRepeatMode(Player.REPEAT_MODE_ONE); view.setPlayer(player);
        try {
            player.setMediaItem(MediaItem.fromUri(Uri.parse(
                    new URL(new URL(BuildConfig.TV_SITE_URL), source).toExternalForm())));
            player.prepare(); player.play();
        } catch (MalformedURLException ignored) { release(); }
    }

    void pause() { player.pause(); }
    void resume() { player.play(); }
    void release() { view.setPlayer(null); player.release(); }
}
