/*
 * Shows a remote-control dialog for reordering a JSON list of items, with the edit state kept in a
 * RemoteOrderDraft and the row views rebuilt from it after every change. OK on a row picks it up,
 * up and down move it, and OK again passes the whole confirmed order to Commit. Back while moving
 * restores the last saved order. paint recolours rows whenever focus or the picked-up item
 * changes.
 */
package com.selrivel.app;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class RemoteOrderDialog {
    /**
     * Receives the full confirmed order as a JSONArray of id strings on each save; the dialog
     * stays open afterward.
     */
    interface Commit { void save(JSONArray order); }

    private final MainActivity app;
    private final RemoteOrderDraft draft;
    private final HashMap<String, JSONObject> items = new HashMap<>();
    /**
     * Row views in draft.ids() order, so an index here is also a draft position.
     */
    private final ArrayList<View> views = new ArrayList<>();
    private final LinearLayout list;
    private final ScrollView scroll;
    private final TextView help;
    private final Commit commit;
    private int focus;

    private RemoteOrderDialog(MainActivity app, JSONArray source, String firstId, Commit commit) {
        this.app = app;
        this.commit = commit;
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            // Entries that are not objects, that have no id, or that repeat an earlier id are
            // skipped, so the draft never holds duplicates.
            if (item == null) continue;
            String id = item.optString("id");
            if (id.isEmpty() || items.containsKey(id)) continue;
            ids.add(id);
            items.put(id, item);
        }
        draft = new RemoteOrderDraft(ids);
        // An unknown or empty firstId gives indexOf -1, which is clamped to 0. A non-empty firstId
        // opens the dialog already moving that item, or the first item if the id was not found.
        focus = Math.max(0, ids.indexOf(firstId));
        if (!firstId.isEmpty()) draft.begin(focus);
        list = TvUi.column(app);
        list.setPadding(dp(10), dp(8), dp(10), dp(8));
        scroll = new ScrollView(app);
        scroll.setClipToPadding(false);
        scroll.setClipChildren(false);
        scroll.addView(list);
        help = TvUi.text(app, "", 16);
        help.setPadding(dp(12), dp(8), dp(12), dp(8));
    }

    static void show(MainActivity app, JSONArray source, String firstId, String title, Commit commit) {
        // Only a zero-length array is caught here; an array whose entries the constructor all
        // skips still opens an empty dialog.
        if (source.length() == 0) {
            Toast.makeText(app, tr(app, "لا توجد عناصر لترتيبها", "Aucun élément à trier", "No items to reorder"), Toast.LENGTH_SHORT).show();
            return;
        }
        RemoteOrderDialog editor = new RemoteOrderDialog(app, source, firstId, commit);
        LinearLayout root = TvUi.column(app);
        root.addView(editor.help);
        // The list area is 55% of the screen height but at least 150dp; for example, a 1080px
        // screen gives 594px.
        int height = Math.max(editor.dp(150), (int) (app.getResources().getDisplayMetrics().heightPixels * .55f));
        root.addView(editor.scroll, new LinearLayout.LayoutParams(-1, height));
        // Cancel drops any move that was not committed; orders already passed to commit stay
        // saved.
        AlertDialog dialog = new AlertDialog.Builder(app)
                .setTitle(title)
                .setView(root)
                .setNegativeButton(app.strings.text("cancel"), (unused, ignored) -> editor.draft.cancel())
                .create();
        // Back while an item is picked up cancels only the move. Both key events are consumed so
        // the dialog stays open, and the cancel runs once, on key up. With nothing picked up, Back
        // closes the dialog.
        dialog.setOnKeyListener((unused, key, evt) -> {
            if (key != KeyEvent.KEYCODE_BACK || !editor.draft.moving()) return false;
            if (evt.getAction() == KeyEvent.ACTION_UP) {
                editor.draft.cancel();
                editor.render();
            }
            return true;
        });
        dialog.setOnShowListener(unused -> editor.render());
        dialog.show();
    }

    /**
     * Recreates every row and listener from the current draft order, so the numbering follows
     * moves. Then it restores focus and scrolling.
     */
    private void render() {
        list.removeAllViews();
        views.clear();
        List<String> order = draft.ids();
        help.setText(draft.moving()
                ? tr(app, "↑ ↓ لنقل العنصر · OK لحفظ المكان · رجوع لإلغاء النقل",
                    "↑ ↓ déplacer · OK enregistrer · Retour annuler",
                    "↑ ↓ move · OK save position · Back cancel move")
                : tr(app, "اختر العنصر واضغط OK لتغيير لونه ونقله",
                    "Choisissez un élément puis OK pour le déplacer",
                    "Select an item and press OK to pick it up"));
        for (int index = 0; index < order.size(); index++) {
            String id = order.get(index);
            LinearLayout row = TvUi.row(app);
            row.setFocusable(true);
            row.setClickable(true);
            row.setPadding(dp(12), dp(8), dp(12), dp(8));
            JSONObject item = items.get(id);
            String logo = item.optString("image");
            if (!logo.isEmpty()) {
                ImageView image = new ImageView(app);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                row.addView(image, new LinearLayout.LayoutParams(dp(58), dp(42)));
                app.images.load(image, app.api.absolute(logo));
            }
            TextView title = TvUi.text(app, (index + 1) + " · " + item.optString("name"), 18);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(-1, -2);
            parameters.setMargins(dp(4), dp(4), dp(4), dp(4));
            list.addView(row, parameters);
            views.add(row);
            row.setOnFocusChangeListener((unused, hasFocus) -> {
                // The position is looked up by id because rows move, and all rows are repainted so
                // the focus stroke follows the remote.
                if (hasFocus) focus = draft.ids().indexOf(id);
                paint();
            });
            row.setOnClickListener(unused -> {
                // While moving, OK on any row saves the whole draft; otherwise OK picks up this
                // row.
                if (draft.moving()) commit.save(new JSONArray(draft.confirm()));
                else draft.begin(draft.ids().indexOf(id));
                render();
            });
            row.setOnKeyListener((unused, key, evt) -> {
                boolean verticalKey = key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN;
                boolean ok = key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER;
                if (ok) {
                    // Only the first key-down clicks, so holding OK does not toggle between
                    // pick-up and save.
                    if (evt.getAction() == KeyEvent.ACTION_DOWN && evt.getRepeatCount() == 0) row.performClick();
                    return true;
                }
                // With nothing picked up this returns false, so the system moves focus normally.
                // While moving, left and right are consumed to keep focus on the moving row.
                if (!draft.moving() || !verticalKey) return draft.moving() && (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT);
                // Up and down are consumed even at the list ends, where move returns false, so
                // focus cannot slide to another row.
                if (evt.getAction() == KeyEvent.ACTION_DOWN && draft.move(key == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1)) {
                    focus = draft.selected();
                    render();
                }
                return true;
            });
        }
        paint();
        if (!views.isEmpty()) {
            focus = Math.max(0, Math.min(views.size() - 1, focus));
            View current = views.get(focus);
            current.requestFocus();
            // Posted so that it runs after layout. For example, a row at top 400 with height 80 in
            // a 600 viewport scrolls to 140, and the result is never below 0.
            scroll.post(() -> scroll.smoothScrollTo(0, Math.max(0, current.getTop() - (scroll.getHeight() / 2) + current.getHeight() / 2)));
        }
    }

    /**
     * A picked-up row gets an orange fill and a gold stroke. Focused rows get a 3dp white stroke,
     * and other rows a 1dp stroke.
     */
    private void paint() {
        for (int index = 0; index < views.size(); index++) {
            View row = views.get(index);
            boolean selected = draft.moving() && index == draft.selected();
            GradientDrawable background = new GradientDrawable();
            background.setColor(selected ? Color.rgb(170, 75, 10) : Color.rgb(10, 32, 58));
            background.setCornerRadius(dp(12));
            background.setStroke(dp(row.hasFocus() ? 3 : 1), selected ? Color.rgb(255, 202, 66)
                    : row.hasFocus() ? Color.WHITE : Color.rgb(39, 82, 111));
            row.setBackground(background);
        }
    }

    private int dp(int value) { return TvUi.dp(app, value); }

    private static String tr(MainActivity app, String ar, String fr, String en) {
        // app.strings.index() must be 0, 1 or 2, selecting Arabic, French or English.
        return new String[]{ar, fr, en}[app.strings.index()];
    }
}
