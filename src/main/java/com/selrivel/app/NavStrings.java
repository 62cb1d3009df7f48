/*
 * Clamps the youtube_language extra to 0–2 (default 1) and serves the cancel label and the
 * right-to-left flag.
 */
package com.selrivel.app;

import android.app.Activity;

final class NavStrings {
  private final int language;
  NavStrings(Activity a) {
    language = Math.max(0, Math.min(2, a.getIntent().getIntExtra("youtube_language", 1)));
  }
  int index() { return language; }
  boolean rtl() { return language == 0; }
  String text(String key) {
    return new String[]{"إلغاء", "Annuler", "Cancel"}[language];
  }
}
