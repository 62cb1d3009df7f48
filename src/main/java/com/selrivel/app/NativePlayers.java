/*
 * Labels and choice dialogs for the per-kind player preference. displayName localizes "Native" and
 * "External" by language index and passes any other choice through unchanged. choose shows a
 * single-choice dialog and writes the raw choice to the same key that NativePreferences.player
 * reads. It then runs the caller's callback. missingVlc offers to install the external player from
 * the store.
 */
package com.selrivel.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.Arrays;

final class NativePlayers {
  static String displayName(int index, String choice) {
    if ("Native".equals(choice)) return new String[]{"مدمج", "Natif", "Native"}[index];
    if ("External".equals(choice)) return new String[]{"خارجي", "Externe", "External"}[index];
    return choice;
  }

  static String liveDisplayName(int index, String choice) {
    return displayName(index, LiveEngineChoice.normalize(choice));
  }

  /**
   * Maps to positions in the live choices array: "VLC" gives 1, "External" gives 2, and anything
   * else, including "ExoPlayer", gives 0.
   */
  static int liveSelection(String stored) {
    return "VLC".equals(stored) ? 1 : "External".equals(stored) ? 2 : 0;
  }

  static String label(MainActivity a, String kind) {
    String value = NativePreferences.player(a, kind);
    String prefix = new String[]{"المشغّل", "Lecteur", "Player"}[a.strings.index()];
    return prefix + " · " + (kind.equals("live")
        ? liveDisplayName(a.strings.index(), value)
        : displayName(a.strings.index(), value));
  }

  static void choose(MainActivity a, String kind, Runnable applied) {
    String[] choices = kind.equals("live") ? new String[]{"ExoPlayer", "VLC", "External"} : new String[]{"Native", "VLC", "MX", "Just"};
    // These keys match NativePreferences.player; any kind other than live or movie uses
    // player_serie.
    String key = kind.equals("live") ? "player_live" : kind.equals("movie") ? "player_movie" : "player_serie";
    String current = NativePreferences.player(a, kind);
    // For non-live kinds, a stored value outside the list gives -1, which Math.max below turns
    // into 0, so "Native" shows as checked.
    int checked = kind.equals("live") ? liveSelection(current) : Arrays.asList(choices).indexOf(current);
    String[] labels = new String[choices.length];
    for (int i = 0; i < choices.length; i++) labels[i] = kind.equals("live")
        ? liveDisplayName(a.strings.index(), choices[i]) : displayName(a.strings.index(), choices[i]);
    AlertDialog dialog = new AlertDialog.Builder(a).setTitle(label(a, kind))
        .setSingleChoiceItems(labels, Math.max(0, checked), (d, which) -> {
          // Stores the untranslated choice, not its label, so reading it back does not depend on
          // the language.
          NativePreferences.store(a).edit().putString(key, choices[which]).apply();
          d.dismiss();
          applied.run();
        })
        .setNegativeButton(a.strings.text("cancel"), null).create();
    dialog.show(); TvUi.dialog(dialog);
  }

  static void missingVlc(MainActivity a) {
    String[] messages = {
        "يلزم تثبيت تطبيق VLC على التلفاز لاستخدامه في القنوات والأفلام وحلقات المسلسلات. VLC مشغّل خارجي وليس مدمجًا داخل Prince Ultra.",
        "Installez VLC sur le téléviseur. VLC est un lecteur externe pour les chaînes, films et épisodes.",
        "Install VLC on the TV to play channels, movies and episodes. VLC is an external app, not an embedded player."
    };
    new AlertDialog.Builder(a).setTitle("VLC").setMessage(messages[a.strings.index()])
        .setPositiveButton(new String[]{"تثبيت VLC", "Installer VLC", "Install VLC"}[a.strings.index()], (d, w) -> {
          // Tries the market: URI first, then the https store page, and finally shows the same
          // message as a toast if neither opens.
          try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.videolan.vlc"))); }
          catch (ActivityNotFoundException error) {
            try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.videolan.vlc"))); }
            catch (ActivityNotFoundException ignored) {
              Toast.makeText(a, messages[a.strings.index()], Toast.LENGTH_LONG).show();
            }
          }
        })
        .setNegativeButton(a.strings.text("cancel"), null).show();
  }
}
