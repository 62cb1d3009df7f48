/*
 * Reads the YouTube section of the brand config, mirrors its external, navigation and player flags
 * into native preferences, and lets the user pick and launch a YouTube mode. The allowed checks
 * read those mirrored flags, so legacyOpen calls sync before it reads the selected mode. The
 * choose, open and selected methods first ask PrinceTvLiteBridge and fall back to the legacy
 * paths. Every launch intent goes through YouTubeHistoryReceiver.attach with its mode and carries
 * the language index. Kids profiles get a suggestions screen instead, or nothing.
 */
package com.selrivel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import com.valvibex.youtubeplayer.PlayerActivity;

import java.util.ArrayList;

import org.json.JSONObject;

/** Native YouTube mode selection and launching. */
final class NativeYouTube {
  /**
   * Preference key where legacyChoose and accept store the mode the user picked.
   */
  private static final String CHOICE = "original_youtube_choice";

  /**
   * Returns experience.youtube, or an empty object when either level is absent. Callers' opt
   * defaults then apply: external and navigation on, player off.
   */
  private static JSONObject config(MainActivity a) {
    JSONObject e = a.brand.optJSONObject("experience");
    JSONObject c = e == null ? null : e.optJSONObject("youtube");
    return c == null ? new JSONObject() : c;
  }

  /**
   * With no youtube section, external and navigation default to true, so YouTube stays visible.
   */
  static boolean visible(MainActivity a) {
    JSONObject c = config(a);
    return c.optBoolean("external", true)
        || c.optBoolean("navigation", true)
        || c.optBoolean("player", false);
  }

  /**
   * Compares the stored flags that allowed reads against an incoming config. A missing section
   * counts as the defaults. For example, a stored player=true against a next config with no
   * section gives true != false, so it reports a change.
   */
  static boolean changed(MainActivity a, JSONObject next) {
    JSONObject n = next.optJSONObject("experience") == null ? null : next.optJSONObject("experience").optJSONObject("youtube");
    return (allowed(a, "external") != (n == null || n.optBoolean("external", true)))
        || (allowed(a, "navigation") != (n == null || n.optBoolean("navigation", true)))
        || (allowed(a, "player") != (n != null && n.optBoolean("player", false)));
  }

  /**
   * Writes the flags under the original_youtube_ prefix that allowed reads, and drops an obsolete
   * smarttube key.
   */
  static void sync(MainActivity a) {
    JSONObject c = config(a);
    NativePreferences.store(a).edit()
        .putBoolean("original_youtube_external", c.optBoolean("external", true))
        .putBoolean("original_youtube_navigation", c.optBoolean("navigation", true))
        .putBoolean("original_youtube_player", c.optBoolean("player", false))
        .remove("original_youtube_smarttube").apply();
  }

  /**
   * Rejects unknown modes, including the empty string a missing JSON field gives. Before any sync,
   * the fallback matches the config defaults.
   */
  static boolean allowed(Activity a, String mode) {
    if (!"external".equals(mode) && !"navigation".equals(mode) && !"player".equals(mode)) return false;
    return NativePreferences.store(a).getBoolean("original_youtube_" + mode,
        "external".equals(mode) || "navigation".equals(mode));
  }

  static String label(Activity a) {
    return YouTubeModes.label(selected(a));
  }

  /**
   * Lists the allowed modes in the order navigation, external, player. If the current mode is not
   * listed, indexOf gives -1 and nothing is preselected. A pick saves CHOICE, dismisses the
   * dialog, and runs done when it is non-null.
   */
  static void legacyChoose(Activity a, Strings s, Runnable done) {
    ArrayList<String> modes = new ArrayList<>(), labels = new ArrayList<>();
    if (allowed(a, "navigation")) { modes.add("navigation"); labels.add(YouTubeModes.label("navigation")); }
    if (allowed(a, "external")) { modes.add("external"); labels.add(YouTubeModes.label("external")); }
    // The player entry uses a fixed label, not YouTubeModes.label.
    if (allowed(a, "player")) { modes.add("player"); labels.add("YouTube Player"); }
    if (modes.isEmpty()) {
      disabled(a, s);
      return;
    }
    AlertDialog d = new AlertDialog.Builder(a).setTitle("YouTube")
        .setSingleChoiceItems(labels.toArray(new String[0]), modes.indexOf(selected(a)), (x, which) -> {
          NativePreferences.store(a).edit().putString(CHOICE, modes.get(which)).apply();
          x.dismiss(); if (done != null) done.run();
        })
        .setNegativeButton(s.text("cancel"), null).create();
    d.setOnShowListener(x -> TvUi.dialog(d));
    d.show();
  }

  static void legacyOpen(MainActivity a) {
    // Kids profiles get the suggestions screen and skip sync and mode handling.
    if (NativeProfiles.kids(a)) {a.show(new KidsYouTubeSuggestionsScreen(a).root); return;}
    sync(a);
    if ("player".equals(selected(a))) {
      // Prefers the standalone Player app only when its version code exceeds 10 and its signature
      // matches this app's. Any exception, including the package being absent, falls through to
      // the bundled PlayerActivity.
      try {
        android.content.pm.PackageInfo info = a.getPackageManager()
            .getPackageInfo("com.valvibex.tv.youtubeplayer", 0);
        if (info.getLongVersionCode() > 10
            && a.getPackageManager().checkSignatures(a.getPackageName(), "com.valvibex.tv.youtubeplayer")
            == android.content.pm.PackageManager.SIGNATURE_MATCH) {
          Intent i = new Intent().setClassName("com.valvibex.tv.youtubeplayer",
              "com.valvibex.youtubeplayer.PlayerActivity");
          i.putExtra("youtube_language", a.strings.index());
          a.startActivity(YouTubeHistoryReceiver.attach(a, i, "player"));
          return;
        }
      } catch (Exception ignored) {
        // A missing or differently signed Player app falls back to the bundled player.
      }
      a.startActivity(YouTubeHistoryReceiver.attach(a, new Intent(a, PlayerActivity.class)
          .putExtra("youtube_language", a.strings.index()), "player"));
    }
    else if ("navigation".equals(selected(a))) {
      // The other modes' flags travel as extras, which NavControls.allowed reads inside the
      // activity. Starting it for NavControls.REQUEST lets accept record a mode picked there.
      Intent i = new Intent(a, EmbeddedYouTubeActivity.class)
          .putExtra("youtube_navigation", true)
          .putExtra("youtube_external", allowed(a, "external"))
          .putExtra("youtube_language", a.strings.index());
      a.startActivityForResult(YouTubeHistoryReceiver.attach(a, i, "navigation"),
          NavControls.REQUEST);
    }
    else if ("external".equals(selected(a))) openExternal(a, a.strings);
    else disabled(a, a.strings);
  }

  /**
   * Any id that is not exactly 11 letters, digits, '_' or '-', or any mode that is not allowed,
   * only shows the hidden-by-panel toast.
   */
  static void openVideo(MainActivity a, JSONObject video) {
    if (NativeProfiles.kids(a)) return;
    String id = video.optString("id"), mode = video.optString("mode");
    if (!id.matches("[A-Za-z0-9_-]{11}") || !allowed(a, mode)) {
      disabled(a, a.strings);
      return;
    }
    if ("external".equals(mode)) {
      Intent i = YouTubeHistoryReceiver.attach(a, new Intent(a, YouTubeExternalVideoActivity.class),
          mode);
      // Copies history_token from the attached intent into token. This is null when attach set
      // none.
      i.putExtra("token", i.getStringExtra("history_token"))
          .putExtra("id", id).putExtra("title", video.optString("title"))
          .putExtra("mode", mode).putExtra("youtube_language", a.strings.index());
      a.startActivity(i);
      return;
    }
    // Only player or navigation reach this point. The title falls back to the id.
    Intent i = YouTubeHistoryReceiver.attach(a, new Intent(a,
        "player".equals(mode) ? PlayerActivity.class : EmbeddedYouTubeActivity.class)
        .putExtra("youtube_video_id", id)
        .putExtra("youtube_video_title", video.optString("title", id))
        .putExtra("youtube_navigation", allowed(a, "navigation"))
        .putExtra("youtube_external", allowed(a, "external"))
        .putExtra("youtube_language", a.strings.index()), mode);
    a.startActivity(i);
  }

  /**
   * Tries the TV YouTube app, then the phone app. For each it tries the Leanback launch intent,
   * then the regular one, and moves to the next package on ActivityNotFoundException. The toast
   * shows only when none start.
   */
  static void openExternal(Activity a, Strings s) {
    if (!allowed(a, "external")) {disabled(a, s); return;}
    String[] packages = {"com.google.android.youtube.tv", "com.google.android.youtube"};
    for (String p : packages) {
      Intent i = a.getPackageManager().getLeanbackLaunchIntentForPackage(p);
      if (i == null) i = a.getPackageManager().getLaunchIntentForPackage(p);
      if (i != null) try { a.startActivity(i); return; } catch (ActivityNotFoundException ignored) {}
    }
    Toast.makeText(a, new String[]{"YouTube غير مثبت على هذا التلفاز", "YouTube n’est pas installé sur ce téléviseur", "YouTube is not installed on this TV"}[s.index()], Toast.LENGTH_LONG).show();
  }

  /**
   * Saves a mode returned by the embedded activity only if it is navigation or external and is
   * still allowed. Player, unknown modes and a null intent are ignored.
   */
  static void accept(MainActivity a, Intent i) {
    if (i == null) return;
    String mode = i.getStringExtra("youtube_mode");
    if (("navigation".equals(mode) || "external".equals(mode)) && allowed(a, mode))
      NativePreferences.store(a).edit().putString(CHOICE, mode).apply();
  }

  /**
   * The message array is indexed by s.index(), so it must keep three entries in language order.
   */
  private static void disabled(Activity a, Strings s) {
    Toast.makeText(a, new String[]{"YouTube مخفي من اللوحة", "YouTube masqué par le panneau", "YouTube is hidden by the panel"}[s.index()], Toast.LENGTH_LONG).show();
  }

  /** Uses the bridge when it handles the choice, otherwise the legacy dialog. */
  static void choose(Activity activity, Strings s, Runnable done) {
    if (PrinceTvLiteBridge.choose(activity, done)) return;
    legacyChoose(activity, s, done);
  }

  static void open(MainActivity activity) {
    if (PrinceTvLiteBridge.open(activity)) return;
    legacyOpen(activity);
  }

  /**
   * The bridge's answer wins unless it is null.
   */
  static String selected(Activity activity) {
    String active = PrinceTvLiteBridge.selected(activity);
    return active != null ? active : legacySelected(activity);
  }

  static String legacySelected(Activity activity) {
    return PrincePlayerYouTube.selected(activity);
  }
}
