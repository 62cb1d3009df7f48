/*
 * Builds the home-screen row of recently watched YouTube videos for the current account, hidden
 * for kids profiles or when nothing can be shown. It reads entries through
 * YouTubeHistoryReceiver.list, keeps those whose mode NativeYouTube allows and whose id is well
 * formed, and shows one page of them as thumbnail cards that open the video through
 * NativeYouTube.openVideo. Previous and More buttons move between pages by rerendering the whole
 * view, and refresh returns to the first page.
 */
package com.selrivel.app;

import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class YouTubeHistoryRail {
    final LinearLayout root;
    private final MainActivity app;
    /**
     * Zero-based index of the shown page; render clamps it when the list has shrunk.
     */
    private int page;
    private final int pageSize;

    YouTubeHistoryRail(MainActivity app) {
        this.app = app;
        root = TvUi.column(app);
        ActivityManager activity_manager =
                (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory_info = new ActivityManager.MemoryInfo();
        if (activity_manager != null) activity_manager.getMemoryInfo(memory_info);
        // Devices reporting low RAM, or 2 GiB or less of total memory, get 8 cards per page
        // instead of 30; with no ActivityManager the device counts as not capable.
        boolean capable = activity_manager != null
                && !activity_manager.isLowRamDevice()
                && memory_info.totalMem > 2L * 1024L * 1024L * 1024L;
        pageSize = capable ? 30 : 8;
        refresh();
    }

    void refresh() {
        page = 0;
        render(false);
    }

    private void render(boolean focus_first) {
        // Every render starts from an empty, hidden view, so each early return below leaves the
        // rail hidden.
        root.removeAllViews();
        root.setVisibility(View.GONE);
        if (NativeProfiles.kids(app)) return;
        JSONArray source = YouTubeHistoryReceiver.list(app);
        JSONArray entries = new JSONArray();
        for (int index = 0; index < source.length(); index++) {
            JSONObject candidate = source.optJSONObject(index);
            if (candidate != null && NativeYouTube.allowed(app, candidate.optString("mode"))
                    && candidate.optString("id").matches("[A-Za-z0-9_-]{11}")) entries.put(candidate);
        }
        if (entries.length() == 0) return;
        // Ceiling division: 17 entries at 8 per page give (17 - 1) / 8 + 1 = 3 pages, so page is
        // clamped to at most 2.
        int page_count = (entries.length() - 1) / pageSize + 1;
        page = Math.min(page, page_count - 1);

        int language_index = app.strings.index();
        TextView title = TvUi.text(app, new String[]{"آخر مشاهدات YouTube", "Dernières vidéos YouTube",
                "Recent YouTube videos"}[language_index], 20);
        root.addView(title);
        HorizontalScrollView scroller = new HorizontalScrollView(app);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout row = TvUi.row(app);
        scroller.addView(row);
        int card_size = NativeHomeHistorySizes.percent(app, "youtube");
        // Card width and thumbnail height derive from the 210 and 118 bases and the configured
        // youtube card-size percent.
        int card_width = TvUi.dp(app, HomeHistoryCardSize.dimension(210, card_size));
        int thumbnail_height = TvUi.dp(app, HomeHistoryCardSize.dimension(118, card_size));
        Button initial_focus = null;
        int first = page * pageSize;
        for (int index = first; index < entries.length() && index < first + pageSize; index++) {
            JSONObject entry = entries.optJSONObject(index);
            if (entry == null || !NativeYouTube.allowed(app, entry.optString("mode"))) continue;
            String video_id = entry.optString("id");
            if (!video_id.matches("[A-Za-z0-9_-]{11}")) continue;
            LinearLayout card = TvUi.column(app);
            ImageView cover = new ImageView(app);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            card.addView(cover, new LinearLayout.LayoutParams(card_width, thumbnail_height));
            TvUi.round(cover, TvUi.dp(app, 12));
            app.images.load(cover, "https://i.ytimg.com/vi/" + video_id + "/hqdefault.jpg");
            String label = entry.optString("title", video_id) + "\n"
                    + YouTubeModes.label(entry.optString("mode"));
            if (entry.optBoolean("opened")) {
                label += " · " + new String[]{"فُتح من Prince", "Ouvert depuis Prince", "Opened from Prince"}[language_index];
            }
            Button button = TvUi.button(app, label, () -> NativeYouTube.openVideo(app, entry));
            // The first card's button is remembered so focus can land on the new page.
            if (initial_focus == null) initial_focus = button;
            button.setSingleLine(false);
            button.setMaxLines(3);
            card.addView(button, new LinearLayout.LayoutParams(card_width, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.setMargins(0, 8, TvUi.dp(app, 12), 12);
            row.addView(card, layout);
        }
        if (row.getChildCount() == 0) return;
        root.addView(scroller);
        root.setVisibility(View.VISIBLE);
        // Paging controls appear only when entries exceed one page; Previous is omitted on the
        // first page and More once the page reaches the last entry.
        if (entries.length() > pageSize) {
            LinearLayout controls = TvUi.row(app);
            if (page > 0) controls.addView(TvUi.button(app,
                    new String[]{"السابق", "Précédent", "Previous"}[language_index],
                    () -> { page--; render(true); }));
            if ((page + 1) * pageSize < entries.length()) controls.addView(TvUi.button(app,
                    new String[]{"المزيد", "Plus", "More"}[language_index],
                    () -> { page++; render(true); }));
            root.addView(controls);
        }
        // Only page changes refocus: removeAllViews discarded the pressed control, so focus moves
        // to the first card of the new page.
        if (focus_first && initial_focus != null) initial_focus.requestFocus();
    }
}
