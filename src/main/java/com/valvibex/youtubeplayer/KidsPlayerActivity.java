/*
 * Builds a locked-down player from a video list passed in the launching intent, with its own
 * preferences file. prepare fills the playlist with at most 12 distinct ids that match ID_RE and
 * stores each title in prefs. buildUi then hides the first entry of the second panel and walks the
 * whole view tree with restrict. restrict hides text fields and any label that blocked matches.
 * loadOwnerConfiguration closes the activity unless the current video is in that playlist, and
 * every panel request is forced to the playlist panel.
 */
package com.valvibex.youtubeplayer;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class KidsPlayerActivity extends PlayerActivity {
    /**
     * Every preferences name asked for here is prefixed with "kids_", so this activity reads and
     * writes a file separate from the one used under the plain name.
     */
    @Override public SharedPreferences getSharedPreferences(String name, int mode) { return super.getSharedPreferences("kids_" + name, mode); }
    private void prepare() {
        playlist.clear();
        // Any exception, such as from malformed JSON, clears the list, so a partly read array
        // never survives.
        try {
            JSONArray array = new JSONArray(getIntent().getStringExtra("kids_videos"));
            // The cap counts only accepted ids; invalid or duplicate entries don't use up one of
            // the 12 slots.
            for (int i = 0; i < array.length() && playlist.size() < 12; i++) {
                JSONObject item = array.optJSONObject(i);
                // A non-object entry yields an empty id, which goes through the same ID_RE test as
                // any other.
                String id = item == null ? "" : item.optString("id");
                if (ID_RE.matcher(id).matches() && !playlist.contains(id)) {
                    playlist.add(id);
                    // A missing title falls back to the id itself.
                    prefs.edit().putString("title_" + id, item.optString("title", id)).apply();
                }
            }
        } catch (Exception ignored) { playlist.clear(); }
    }
    @Override void buildUi() {
        prepare();
        super.buildUi();
        // The guard needs main's second child to be a ViewGroup before its first child is hidden
        // and made unfocusable.
        if (main != null && main.getChildCount() > 1 && main.getChildAt(1) instanceof ViewGroup) {
            ViewGroup panel = (ViewGroup) main.getChildAt(1);
            if (panel.getChildCount() > 0) { panel.getChildAt(0).setVisibility(View.GONE); panel.getChildAt(0).setFocusable(false); }
        }
        // Runs after super.buildUi so the filter sees the views the parent just built.
        restrict(root);
    }
    @Override void loadOwnerConfiguration() {
        // Searching is turned off and playlistIndex is synced to the current video before the
        // player starts.
        if (playlist.isEmpty() || !playlist.contains(currentId)) finish(); else { searchAvailable = false; playlistIndex = playlist.indexOf(currentId); showPanel("playlist"); initPlayer(); }
    }
    /**
     * Search requests just reopen the playlist panel.
     */
    @Override void searchVideos() { showPanel("playlist"); }
    /**
     * Blocking descendant focus keeps D-pad focus out of the controls inside either player view.
     */
    @Override void initPlayer() {
        super.initPlayer();
        if (legacyView != null) {
            legacyView.setFocusable(false); legacyView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
        if (playerView != null) {
            playerView.setFocusable(false); playerView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
    }
    /**
     * The requested name is ignored, and restrict runs again so views added by the panel are
     * filtered too.
     */
    @Override void showPanel(String name) { super.showPanel("playlist"); restrict(root); }
    /**
     * An EditText is also a TextView, so it passes through both checks below.
     */
    private void restrict(View view) {
        if (view == null) return;
        if (view instanceof EditText) { view.setVisibility(View.GONE); view.setFocusable(false); }
        if (view instanceof TextView) {
            TextView text = (TextView) view; String value = text.getText().toString();
            // blocked tests the text read before this rename, so renamed labels are never hidden.
            if (value.equals("YouTube Player") || value.equals("YouTube Navigator")) text.setText("YouTube Kids");
            if (blocked(value)) { view.setVisibility(View.GONE); view.setFocusable(false); }
        }
        if (view instanceof ViewGroup) { ViewGroup group = (ViewGroup) view; for (int i = 0; i < group.getChildCount(); i++) restrict(group.getChildAt(i)); }
    }
    /**
     * Whole labels are matched with equals; phrases use contains, so a label holding "ajouter"
     * anywhere is hidden.
     */
    private boolean blocked(String original) {
        String text = original.toLowerCase(Locale.ROOT);
        return text.equals("library") || text.equals("bibliothèque") || text.equals("المكتبة")
            || text.equals("search") || text.equals("recherche") || text.equals("بحث")
            || text.equals("settings") || text.equals("réglages") || text.equals("الإعدادات")
            || text.startsWith("youtube tv") || text.contains("search youtube") || text.contains("rechercher youtube")
            || text.contains("بحث youtube") || text.contains("add to playlist") || text.contains("ajouter")
            || text.contains("إضافة") || text.contains("play now") || text.contains("lire maintenant")
            || text.contains("تشغيل الآن") || text.contains("needs account") || text.contains("compte requis")
            || text.contains("يتطلب حساب") || text.equals("share") || text.equals("partager")
            || text.equals("مشاركة") || text.equals("save") || text.equals("enregistrer") || text.equals("حفظ");
    }
}
