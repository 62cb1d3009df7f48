/*
 * Reads user settings from the private "tv-settings" SharedPreferences file. player picks a key
 * per kind, defaults to VLC for live and Native otherwise, and normalizes live values through
 * LiveEngineChoice. quality turns the stored label into a pixel height, and tuning wraps the
 * stored name, defaulting to "balanced".
 */
package com.selrivel.app;

import android.content.Context;
import android.content.SharedPreferences;

/** Durable user preferences. */
final class NativePreferences {
  static PlaybackTuning tuning(Context context) {
    return new PlaybackTuning(store(context).getString("playback_tuning", "balanced"));
  }

  static SharedPreferences store(Context a) { return a.getSharedPreferences("tv-settings", Context.MODE_PRIVATE); }

  static String player(Context a, String kind) {
    String key = kind.equals("live") ? "player_live" : kind.equals("movie") ? "player_movie" : "player_serie";
    String fallback = kind.equals("live") ? "VLC" : "Native";
    String stored = store(a).getString(key, fallback);
    return kind.equals("live") ? LiveEngineChoice.normalize(stored) : stored;
  }

  /**
   * For example, "720p" gives 720, while "Auto" or any unlisted label gives 0.
   */
  static int quality(Context a) {
    switch (store(a).getString("default_quality", "Auto")) {
      case "1080p": return 1080;
      case "720p": return 720;
      case "480p": return 480;
      default: return 0;
    }
  }
}
