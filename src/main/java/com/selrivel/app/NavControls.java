/*
 * Serves the embedded YouTube activity. Which modes are allowed comes from boolean youtube_*
 * extras set by the launcher, and the current mode lives in that activity's private preferences.
 * choose saves a pick, returns it as a youtube_mode result, which NativeYouTube.accept reads, then
 * reloads. begin resets the mode to navigation.
 */
package com.selrivel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;

final class NavControls {
  /**
   * Request code the launcher passes to startActivityForResult.
   */
  static final int REQUEST = 2576;
  static final String NAVIGATION = "navigation", EXTERNAL = "external";

  static boolean allowed(Activity a, String mode) {
    // A missing extra means the mode is not allowed.
    return a.getIntent().getBooleanExtra("youtube_" + mode, false);
  }

  static String selected(Activity a) {
    // Nothing saved yet means navigation.
    return a.getPreferences(Activity.MODE_PRIVATE).getString("youtube_mode", NAVIGATION);
  }

  static void begin(Activity a) {
    a.getPreferences(Activity.MODE_PRIVATE).edit().putString("youtube_mode", NAVIGATION).apply();
  }

  static void choose(Activity a, NavStrings s, Runnable reload) {
    ArrayList<String> keys = new ArrayList<>(), labels = new ArrayList<>();
    if (allowed(a, NAVIGATION)) {
      keys.add(NAVIGATION);
      labels.add(YouTubeModes.label(NAVIGATION));
    }
    if (allowed(a, EXTERNAL)) {
      keys.add(EXTERNAL);
      labels.add(YouTubeModes.label(EXTERNAL));
    }
    final AlertDialog[] ref = new AlertDialog[1];
    ref[0] = new AlertDialog.Builder(a)
        .setTitle("YouTube")
        .setSingleChoiceItems(labels.toArray(new String[0]), keys.indexOf(selected(a)), (d, which) -> {
          String k = keys.get(which);
          a.getPreferences(Activity.MODE_PRIVATE).edit().putString("youtube_mode", k).apply();
          // Setting the result before reload ensures the caller gets the choice when this activity
          // finishes.
          a.setResult(Activity.RESULT_OK, new Intent().putExtra("youtube_mode", k));
          d.dismiss();
          reload.run();
        })
        .setNegativeButton(s.text("cancel"), null)
        .create();
    ref[0].setOnShowListener(d -> NavUi.dialog((AlertDialog) d));
    ref[0].show();
  }

  static void openExternal(Activity a, NavStrings s) {
    // Unlike the NativeYouTube version, this returns without any message.
    if (!allowed(a, EXTERNAL)) return;
    String[] packages = {"com.google.android.youtube.tv", "com.google.android.youtube"};
    for (String p : packages) {
      Intent i = a.getPackageManager().getLeanbackLaunchIntentForPackage(p);
      if (i == null) i = a.getPackageManager().getLaunchIntentForPackage(p);
      if (i != null) try { a.startActivity(i); return; } catch (ActivityNotFoundException ignored) {}
    }
    Toast.makeText(a, new String[]{"YouTube غير مثبت", "YouTube n’est pas installé", "YouTube is not installed"}[s.index()], Toast.LENGTH_LONG).show();
  }
}
