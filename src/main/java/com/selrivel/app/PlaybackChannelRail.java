/*
 * Handles channel changes during live playback and a side rail dialog listing the current
 * category's channels. change() adds step counts to the shared LiveChannelDirectory and calls
 * resolve(). resolve() waits for the directory to fetch enough channels, then moves its cursor and
 * opens the chosen channel, either at once or after a short delay that shows a name preview.
 * show() builds the rail dialog, styled from the "playbackRail" profile config, and load() fills
 * it 24 channels per page, from the directory's cache or the API, with a More button while the
 * total exceeds what is loaded.
 */
package com.selrivel.app;

import android.app.Dialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * All state is static, so there is at most one preview label and one queued channel open across
 * every host view.
 */
final class PlaybackChannelRail {
    /**
     * Bound to the main looper, so the delayed open runs on the UI thread, where it may touch
     * views.
     */
    private static final Handler zapHandler = new Handler(Looper.getMainLooper());
    /**
     * The name label shown while a delayed change is pending; it is null when no label is
     * attached.
     */
    private static TextView preview;
    /**
     * The queued open of the resolved channel; it is null once it has run or been cancelled.
     */
    private static Runnable pendingZap;

    /**
     * Detaches the label from whatever parent holds it, then forgets it, so the next delayed
     * change builds a fresh one.
     */
    static void releasePreview() {
        if (preview != null && preview.getParent() instanceof ViewGroup)
            ((ViewGroup) preview.getParent()).removeView(preview);
        preview = null;
    }

    /**
     * Drops any queued open and its label; directory.pendingSteps is left as it is.
     */
    static void cancel() {
        if (pendingZap != null) zapHandler.removeCallbacks(pendingZap);
        pendingZap = null;
        releasePreview();
    }

    static void change(MainActivity app, String channelId, boolean next) {
        change(app, channelId, next, 0);
    }

    static void change(MainActivity app, String channelId, boolean next, int delay) {
        // A newer change supersedes a queued open, so only the latest resolved channel is opened.
        if (pendingZap != null) zapHandler.removeCallbacks(pendingZap);
        // A non-numeric playback category falls back to "all" for stepping.
        String categoryId = app.playbackCategoryId.matches("\\d+") ? app.playbackCategoryId : "all";
        LiveChannelDirectory directory = app.channelDirectory;
        // The cursor restarts from channelId when select() returns true or no cursor has been set
        // yet.
        if (directory.select(app, categoryId) || directory.cursor.isEmpty()) directory.cursor = channelId;
        // Steps add up, so repeated presses before resolution move several channels in one go.
        directory.pendingSteps += ChannelStepPolicy.steps(next, delay);
        resolve(app, app.activeView(), delay);
    }

    private static void resolve(MainActivity app, View host, int delay) {
        LiveChannelDirectory directory = app.channelDirectory;
        // Aborts when the host is no longer the active view, the activity is closing, or no steps
        // are left; this also drops stale fetch callbacks.
        if (app.activeView() != host || app.isFinishing() || app.isDestroyed() || directory.pendingSteps == 0) return;
        // If the directory cannot yet cover the pending steps from the cursor, it fetches and
        // re-enters with the same host and delay. Steps added meanwhile stay pending and are
        // counted when it resumes.
        if (directory.needsSteps(directory.cursor, directory.pendingSteps)) {
            directory.fetch(app, () -> resolve(app, host, delay));
            return;
        }
        int steps = directory.pendingSteps;
        // Steps are cleared before the move, so presses that come later start again from zero.
        directory.pendingSteps = 0;
        final org.json.JSONObject channel = directory.move(steps);
        if (channel == null) return;
        // The preview is shown only for delayed changes and only when the host can overlay it as a
        // FrameLayout.
        if (delay > 0 && host instanceof FrameLayout) {
            // The existing label is reused while it is still attached to this host; otherwise the
            // old one is detached and a new one is built.
            if (preview == null || preview.getParent() != host) {
                releasePreview();
                preview = TvUi.text(app, "", 20);
                preview.setPadding(TvUi.dp(app, 20), TvUi.dp(app, 12), TvUi.dp(app, 20), TvUi.dp(app, 12));
                preview.setBackground(TvUi.background(app, Color.rgb(8, 71, 137), true));
                preview.setMaxLines(2);
                // Caps the label at 80% of screen width, for example 1536 px on a 1920 px display.
                preview.setMaxWidth(Math.round(app.getResources().getDisplayMetrics().widthPixels * 0.8f));
                TvUi.round(preview, TvUi.dp(app, 20));
                // -2 is WRAP_CONTENT and 49 is Gravity.TOP | CENTER_HORIZONTAL, so the label sits
                // top-centre, 24 dp down.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2, 49);
                params.topMargin = TvUi.dp(app, 24);
                ((FrameLayout) host).addView(preview, params);
            }
            preview.setText(channel.optString("name"));
        }
        pendingZap = () -> {
            // Clearing the field first means a later cancel() or change() will not try to remove a
            // runnable that has already run.
            pendingZap = null;
            releasePreview();
            // Re-checked because up to 140 ms may have passed since the channel was resolved.
            if (app.activeView() == host && !app.isFinishing() && !app.isDestroyed())
                app.openPlaybackChannel(channel);
        };
        // A delay of 0 opens at once; any positive delay waits a fixed 140 ms.
        if (delay == 0) pendingZap.run();
        else zapHandler.postDelayed(pendingZap, 140);
    }

    static void show(MainActivity app, boolean trigger) {
        org.json.JSONObject config = NativeProfiles.config(app).optJSONObject("playbackRail");
        // The rail goes on the right only when the config says "right"; a missing config or any
        // other value keeps it on the left.
        boolean rightSide = config != null && "right".equals(config.optString("side", "left"));
        String parentCategoryId = app.playbackCategoryId;
        // Only a numeric category can be listed; otherwise a toast in the language chosen by
        // strings.index() explains this, and no dialog opens.
        if (!parentCategoryId.matches("\\d+")) {
            Toast.makeText(
                    app,
                    new String[]{
                            "افتح القناة من باقتها أولًا؛ لا يمكن عرض السيرفر كاملًا.",
                            "Ouvrez la chaîne depuis son bouquet ; la liste du serveur est exclue.",
                            "Open the channel from its package first; the entire server is not listed."
                    }[app.strings.index()],
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        Dialog dialog = new Dialog(app);
        ScrollView scroll = new MidpointListScroll(app);
        scroll.setVerticalScrollBarEnabled(false);
        // Clipping is turned off on the scroll view and the list, so rows may draw beyond their
        // bounds.
        scroll.setClipChildren(false);
        scroll.setClipToPadding(false);
        LinearLayout list = TvUi.column(app);
        list.setClipChildren(false);
        list.setClipToPadding(false);
        int defaultInset = TvUi.dp(app, 22);
        int zoomInset = TvRailGeometry.focusInset(
                TvRailGeometry.width(app.getResources().getDisplayMetrics().widthPixels),
                NativeFocus.zoom(app, "live"),
                TvUi.dp(app, 4)
        );
        // Uses the larger of 22 dp and the focusInset computed from the rail width and the "live"
        // focus zoom.
        int inset = Math.max(defaultInset, zoomInset);
        list.setPadding(inset, inset, inset, inset);
        scroll.addView(list);
        int background = Color.rgb(7, 28, 65);
        if (config != null) {
            try {
                // The fallback "#071c41" is the same colour as the rgb(7, 28, 65) default; a
                // malformed value keeps that default.
                background = Color.parseColor(config.optString("backgroundColor", "#071c41"));
            } catch (IllegalArgumentException | IndexOutOfBoundsException ignored) {}
        }
        // Opacity is clamped to 0–100 and defaults to 51. That gives alpha round(2.55 × 51) = 130,
        // while 100 gives 255.
        int opacity = Math.max(0, Math.min(100, config == null ? 51 : config.optInt("backgroundOpacity", 51)));
        int alpha = Math.round(2.55f * opacity);
        background = Color.argb(alpha, Color.red(background), Color.green(background), Color.blue(background));
        android.graphics.drawable.GradientDrawable rounded = new android.graphics.drawable.GradientDrawable();
        rounded.setColor(background);
        rounded.setCornerRadius(TvUi.dp(app, 22));
        scroll.setBackground(rounded);
        FrameLayout rail = new FrameLayout(app);
        TvUi.round(rail, TvUi.dp(app, 22));
        String image = config == null ? "" : config.optString("backgroundImage", "");
        if (!image.isEmpty()) {
            ImageView art = new ImageView(app);
            art.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The background image uses the same opacity, as a 0–1 fraction.
            art.setAlpha(opacity / 100f);
            rail.addView(art, new FrameLayout.LayoutParams(-1, -1));
            app.images.load(art, app.api.absolute(image));
        }
        rail.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        dialog.setContentView(rail);
        // The window is sized, positioned and made transparent and undimmed after show().
        dialog.show();
        if (dialog.getWindow() != null) {
            DisplayMetrics metrics = app.getResources().getDisplayMetrics();
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setLayout(
                    TvRailGeometry.width(metrics.widthPixels),
                    TvRailGeometry.height(metrics.heightPixels)
            );
            dialog.getWindow().setGravity((rightSide ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
            android.view.WindowManager.LayoutParams window = dialog.getWindow().getAttributes();
            // With LEFT or RIGHT gravity, x is the offset from that screen edge.
            window.x = TvRailGeometry.inset(metrics.widthPixels, metrics.heightPixels);
            dialog.getWindow().setAttributes(window);
            dialog.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        }
        // Appended to every page request; the category id is URL-encoded.
        String liveQuery = "&categoryId=" + Uri.encode(parentCategoryId) + app.playbackLiveQuery;
        // Points the shared directory at this category before load() asks it for cached pages.
        app.channelDirectory.select(app, parentCategoryId);
        list.addView(TvUi.text(app, app.strings.text("loading"), 16));
        load(app, dialog, list, liveQuery, 0);
    }

    private static void load(MainActivity app, Dialog dialog, LinearLayout list, String query, int offset) {
        TvApi.Callback callback = new TvApi.Callback() {
            public void success(Object value) {
                // Responses that arrive after the dialog has closed are ignored.
                if (!dialog.isShowing()) return;
                org.json.JSONObject response = (org.json.JSONObject) value;
                org.json.JSONArray items = response.optJSONArray("items");
                // The first page replaces the loading text; later pages are appended.
                if (offset == 0) list.removeAllViews();
                // Index of the first child added by this page, used to move focus onto it.
                int firstNew = list.getChildCount();
                if (items == null || items.length() == 0) {
                    // An empty first page shows the empty message; an empty later page adds
                    // nothing.
                    if (offset == 0)
                        list.addView(TvUi.text(app, app.strings.text("empty"), 18));
                    return;
                }
                for (int index = 0; index < items.length(); index++) {
                    org.json.JSONObject item = items.optJSONObject(index);
                    // Entries that are not JSON objects are skipped.
                    if (item == null) continue;
                    HomeArt.Focus row = new HomeArt.Focus(app, TvUi.dp(app, 18), TvUi.dp(app, 2));
                    NativeFocus.apply(app, row, "live");
                    row.idleOutline(Color.argb(190, 83, 173, 255), TvUi.dp(app, 1));
                    android.graphics.drawable.GradientDrawable plate = new android.graphics.drawable.GradientDrawable();
                    plate.setCornerRadius(TvUi.dp(app, 18));
                    plate.setColor(Color.argb(120, 12, 65, 126));
                    row.setBackground(plate);
                    LinearLayout line = TvUi.row(app);
                    line.setPadding(TvUi.dp(app, 12), TvUi.dp(app, 12), TvUi.dp(app, 12), TvUi.dp(app, 12));
                    ImageView logo = new ImageView(app);
                    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    line.addView(logo, new LinearLayout.LayoutParams(TvUi.dp(app, 48), TvUi.dp(app, 48)));
                    String icon = item.optString("image");
                    // The API may send the literal string "null"; an empty or "null" icon loads no
                    // image.
                    if (!icon.isEmpty() && !icon.equals("null")) app.images.load(logo, app.api.absolute(icon));
                    TextView name = TvUi.text(app, item.optString("name"), 16);
                    name.setMaxLines(2);
                    name.setEllipsize(android.text.TextUtils.TruncateAt.END);
                    line.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
                    row.addView(line);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                    params.bottomMargin = TvUi.dp(app, 14);
                    list.addView(row, params);
                    // Choosing a row closes the rail and opens that channel.
                    row.setOnClickListener(view -> {
                        dialog.dismiss();
                        app.openPlaybackChannel(item);
                    });
                }
                int total = response.optInt("total", 0);
                // A More button is added while the total exceeds what is loaded. For total 60:
                // offset 24 with 24 items gives 60 > 48, so More loads from offset 48; 48 + 12 =
                // 60 is not greater, so no button follows.
                if (total > offset + items.length()) {
                    Button more = TvUi.button(
                            app,
                            new String[]{"المزيد", "Plus", "More"}[app.strings.index()],
                            () -> {}
                    );
                    more.setOnClickListener(view -> {
                        // The button is removed before the next page loads, so it is re-added at
                        // the end only if more items remain.
                        list.removeView(more);
                        PlaybackChannelRail.load(app, dialog, list, query, offset + items.length());
                    });
                    list.addView(more);
                }
                // Focus moves to the first new row, or to the More button when it is the only
                // thing added.
                if (list.getChildCount() > firstNew) list.getChildAt(firstNew).requestFocus();
            }
            public void failure(String message) {
                // A failure message is appended only while the dialog is still open.
                if (dialog.isShowing())
                    list.addView(TvUi.text(app, app.strings.text(message), 16));
            }
        };
        // Takes a cached page of 24 from the directory when one is available and delivers it
        // synchronously. Otherwise it requests the same page from the API.
        org.json.JSONObject local = app.channelDirectory.page(offset, 24);
        if (local != null) callback.success(local);
        else app.get("?action=items&kind=live&limit=24&offset=" + offset + query, callback);
    }
}
