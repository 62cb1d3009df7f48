/*
 * Builds the navigation sections from the brand JSON, names them, and acts on the one chosen.
 * sections uses the brand "menu" array as given. Otherwise it builds entries from
 * "navigationOrder" or a default order, and adds a youtube entry. youtubeVisibility then removes
 * youtube entries unless kids mode is on or NativeYouTube.visible is true. open sends youtube to
 * YouTubeShortcut and https links to an outside viewer. Any other type becomes activeSection
 * before the catalog opens, and query turns it into a sectionId parameter.
 */
package com.selrivel.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Brand-defined navigation sections and their activation rules. */
final class NativeMenu {
  /**
   * Builds a section whose id and type both equal kind, with enabled set to true.
   */
  private static JSONObject entry(String kind) {
    try { return new JSONObject().put("id", kind).put("type", kind).put("enabled", true); }
    catch (JSONException error) { throw new IllegalStateException("Invalid section", error); }
  }
  static JSONArray sections(MainActivity a) {
    JSONArray menu = a.brand.optJSONArray("menu");
    // A brand menu is only filtered; no youtube entry is inserted into it.
    if (menu != null) return youtubeVisibility(a, menu);
    JSONArray navigation = a.brand.optJSONArray("navigationOrder");
    // The default order gives six entries: live, matches, sports, movie, series, then youtube
    // right after series.
    if (navigation == null) navigation = new JSONArray(Arrays.asList("live", "matches", "sports", "movie", "series"));
    JSONArray result = new JSONArray();
    boolean hasSeries = false;
    for (int i = 0; i < navigation.length(); i++) {
      String kind = navigation.optString(i);
      result.put(entry(kind));
      // The youtube entry goes right after each "series", so ["series", "live"] gives series,
      // youtube, live; a duplicate "series" adds a second youtube entry.
      if (kind.equals("series")) { result.put(entry("youtube")); hasSeries = true; }
    }
    if (!hasSeries) result.put(entry("youtube"));
    return youtubeVisibility(a, result);
  }

  private static JSONArray youtubeVisibility(MainActivity activity, JSONArray source) {
    // Returns the source array itself, unfiltered.
    if (NativeProfiles.kids(activity) || NativeYouTube.visible(activity)) return source;
    JSONArray filtered = new JSONArray();
    for (int i = 0; i < source.length(); i++) {
      JSONObject section = source.optJSONObject(i);
      // Items that are not JSON objects are dropped along with youtube entries.
      if (section != null && !"youtube".equals(section.optString("type"))) filtered.put(section);
    }
    return filtered;
  }
  static String title(MainActivity a, JSONObject section) {
    if (NativeProfiles.kids(a) && "youtube".equals(section.optString("type"))) return "YouTube Kids";
    if ("youtube".equals(section.optString("type"))) return NativeYouTube.label(a);
    JSONObject labels = section.optJSONObject("labels");
    // The labels key is chosen by language index (0 ar, 1 fr, 2 en); a missing or blank label
    // gives "" and falls through to the defaults.
    String title = labels == null ? "" : labels.optString(new String[]{"ar", "fr", "en"}[a.strings.index()]).trim();
    String type = section.optString("type");
    if (type.equals("youtube") && NativeProfiles.kids(a)) return "YouTube Kids";
    if (!title.isEmpty()) return title;
    if (type.equals("youtube")) return "YouTube";
    // For example, type "series" with no labels looks up the text key "serie".
    return HomeText.t(a, type.equals("series") ? "serie" : type);
  }
  static String query(MainActivity a) {
    // Gives an empty string when no section is active. Otherwise the id is URI-encoded, e.g. id "a
    // b" gives "&sectionId=a%20b".
    return a.activeSection == null ? "" : "&sectionId=" + Uri.encode(a.activeSection.optString("id"));
  }
  static void open(MainActivity a, JSONObject item) {
    String type = item.optString("type");
    if (type.equals("youtube")) {
      YouTubeShortcut.open(a);
      return;
    }
    if (type.equals("link")) {
      Uri destination = Uri.parse(item.optString("url"));
      // Only https URIs with a host and no user info are launched; any other link is ignored
      // without feedback.
      if ("https".equals(destination.getScheme()) && destination.getHost() != null
          && destination.getUserInfo() == null) {
        try { a.startActivity(new Intent(Intent.ACTION_VIEW, destination)); }
        catch (ActivityNotFoundException error) {
          Toast.makeText(a, new String[]{"لا يوجد متصفح مثبت", "Aucun navigateur installé", "No browser installed"}[a.strings.index()], Toast.LENGTH_LONG).show();
        }
      }
      return;
    }
    // Set before openCatalogKind so that query() already sees the new section.
    a.activeSection = item;
    a.openCatalogKind(type);
  }
}
