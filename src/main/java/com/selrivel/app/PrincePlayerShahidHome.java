/*
 * Turns an existing home layout into a fixed-coordinate "shahid" home screen. It reads views and
 * data published on the ui object and checks that the side menu's buttons match the menu sections
 * that pass brand and kids-mode filtering. It then empties the side menu and rebuilds it as a hero
 * area, a navigation strip and two poster shelves. The old buttons, plus injected Netflix and Kids
 * controls, stay as click sources for the new items. A main-thread loop polls the movie and series
 * payloads, rebuilds the shelves when they change and rotates the hero. Focusing a poster updates
 * the hero after a debounce, and both loops stop once the shelves detach.
 */
package com.selrivel.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class PrincePlayerShahidHome {
    /**
     * Callback that a shelf tile fires when it gains focus, carrying the tile's item and its kind
     * ("movie" or "series"); home() uses it to drive the debounced hero update.
     */
    interface Focus {
        void on(JSONObject item, String kind);
    }

    private PrincePlayerShahidHome() {}

    /**
     * Preconditions: ui must expose "root" and "side", and NativeMenu.sections must return a
     * JSONArray. Side must hold exactly one child per visible service plus a final settings child;
     * otherwise an IllegalStateException is thrown. p, currentPage and fontScale only reach
     * PrincePlayerKit.
     */
    static void home(final Activity a, Object ui, int[] p, String currentPage, float fontScale) {
        FrameLayout root = (FrameLayout) PrincePlayerIntro.get(ui, "root");
        LinearLayout side = (LinearLayout) PrincePlayerIntro.get(ui, "side");
        if (root == null || side == null) throw new IllegalStateException("shahid home contract");
        View background = (View) PrincePlayerIntro.get(ui, "hero");
        View overlay = (View) PrincePlayerIntro.get(ui, "heroScrim");
        View scrollView = (View) PrincePlayerIntro.get(ui, "scroll");
        Object berry = PrincePlayerIntro.scall("com.selrivel.app.NativeMenu", "sections", a);
        if (!(berry instanceof JSONArray)) throw new IllegalStateException("NativeMenu.sections unavailable");
        JSONArray menu = (JSONArray) berry;
        Object brand = PrincePlayerIntro.get(a, "brand");
        // A missing brand gives an empty object, so sections is null and every section type counts
        // as visible.
        JSONObject brandObject = brand instanceof JSONObject ? (JSONObject) brand : new JSONObject();
        JSONObject sections = brandObject.optJSONObject("sections");
        boolean kids = Boolean.TRUE.equals(PrincePlayerIntro.scall("com.selrivel.app.NativeProfiles", "kids", a));
        List<JSONObject> services = new ArrayList<JSONObject>();
        for (int index = 0; index < menu.length(); index++) {
            JSONObject item = menu.optJSONObject(index);
            // Items without an "enabled" flag are treated as enabled.
            if (item == null || !item.optBoolean("enabled", true)) continue;
            String type = item.optString("type");
            // In kids mode only live, movie, series and youtube entries survive; for example a
            // "sports" entry is dropped.
            if (kids && !(type.equals("live") || type.equals("movie") || type.equals("series") || type.equals("youtube"))) continue;
            // youtube and link entries skip the brand section flags. Other types are looked up in
            // sections, with sports and matches sharing the "live" flag, and an absent flag means
            // visible.
            if (type.equals("youtube") || type.equals("link")) services.add(item);
            else {
                String visibilityKey = type.equals("sports") || type.equals("matches") ? "live" : type;
                if (sections == null || sections.optBoolean(visibilityKey, true)) services.add(item);
            }
        }
        // Side's children are assumed to line up index by index with services, with settings last;
        // this check is what keeps services.get(i) below in range.
        if (side.getChildCount() != services.size() + 1) throw new IllegalStateException("home menu mismatch");
        final PrincePlayerUi.PrincePlayerKit k = new PrincePlayerUi.PrincePlayerKit(a, p, currentPage, fontScale);
        List<View> viewButton = new ArrayList<View>(); List<String> text = new ArrayList<String>(); List<String> type = new ArrayList<String>();
        for (int i = 0; i < side.getChildCount(); i++) viewButton.add(side.getChildAt(i));
        View requestedFocus = null;
        // requestedFocus is the first focusable view inside the first other LinearLayout directly
        // under root (not side or the scroll view); it is only passed to hideHomeBrand later.
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof LinearLayout && child != side && child != scrollView && child.getParent() == root) {
                View candidate = PrincePlayerIntro.firstFocusable(child);
                if (candidate != null) { requestedFocus = candidate; break; }
            }
        }
        // Builds three parallel lists (viewButton, text, type) sharing indices. An empty label
        // falls back to "Settings" for the last child, otherwise to the service name, then its
        // type. A last label of exactly "Settings" becomes "SETTINGS".
        for (int i = 0; i < viewButton.size(); i++) {
            boolean last = i == viewButton.size() - 1;
            String label = PrincePlayerIntro.label(viewButton.get(i));
            if (label.isEmpty()) label = last ? "Settings" : services.get(i).optString("name", services.get(i).optString("type"));
            if (last && "Settings".equals(label)) label = "SETTINGS";
            text.add(label); type.add(last ? "settings" : services.get(i).optString("type"));
        }
        // Netflix is inserted just before settings unless kids mode is on or the brand disables
        // "netflix". It reuses a button labelled "Netflix TV" found under content. Otherwise it
        // uses a never-attached Button whose click launches PrincePlayerIntroNetflix.
        if (!kids && (sections == null || sections.optBoolean("netflix", true))) {
            View source = null; Object content = PrincePlayerIntro.get(ui, "content");
            if (content instanceof ViewGroup) source = findNetflix((ViewGroup)content);
            if (source == null) {
                Button hidden = new Button(a);
                source = hidden; hidden.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { PrincePlayerIntroNetflix.launch(a); } });
            }
            int at = viewButton.size() - 1; viewButton.add(at, source); text.add(at, "Netflix"); type.add(at, "netflix");
        }
        // services indices still match viewButton here, because Netflix was inserted after every
        // service entry.
        int movie = indexOf(services, "movie");
        View movieButton = movie >= 0 && movie < viewButton.size() ? viewButton.get(movie) : null;
        boolean canSwitch = Boolean.TRUE.equals(PrincePlayerIntro.scall("com.selrivel.app.NativeProfiles", "canSwitch", a));
        // Parsed as (kids && movieButton != null) || (!kids && canSwitch). In kids mode the
        // control forwards a click to the movie button; otherwise it toggles the profile mode.
        if (kids && movieButton != null || !kids && canSwitch) {
            Button control = new Button(a);
            final View target = movieButton;
            control.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { if (kids) { if (target != null) target.performClick(); } else PrincePlayerIntro.scall("com.selrivel.app.NativeProfiles", "switchMode", a); } });
            // The Kids entry goes right after the series service, capped at size-1 so settings
            // stays last. Example: services [live, movie, series] plus Netflix gives [live, movie,
            // series, Netflix, settings]; after=2, so Kids lands at 3, before Netflix. Without a
            // series service it goes just before settings.
            int after = indexOf(services, "series"); int at;
            if (after >= 0) at = Math.min(after + 1, viewButton.size() - 1);
            else at = viewButton.size() - 1;
            viewButton.add(at, control); text.add(at, "Kids"); type.add(at, "kids");
        }
        root.setBackgroundColor(k.bg);
        // The previous hero, scrim and scroll content are hidden rather than removed.
        if (overlay != null) overlay.setVisibility(android.view.View.GONE);
        if (scrollView != null) scrollView.setVisibility(android.view.View.GONE);
        if (background != null) background.setVisibility(android.view.View.GONE);
        // If side lives outside root it is moved into root at full size and its old parent is
        // hidden. Its children are then removed, but the old buttons stay referenced in viewButton
        // and keep serving as click sources.
        if (side.getParent() != root && side.getParent() instanceof ViewGroup) {
            ViewGroup originalParent = (ViewGroup) side.getParent();
            originalParent.removeView(side); root.addView(side, new FrameLayout.LayoutParams(-1, -1));
            originalParent.setVisibility(android.view.View.GONE);
        } else side.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        side.removeAllViews(); side.setPadding(0, 0, 0, 0); side.setGravity(Gravity.NO_GRAVITY);
        final PrincePlayerUi.PrincePlayerStage stage = new PrincePlayerUi.PrincePlayerStage(a);
        stage.setTag("shahid-home"); stage.setLayoutDirection(PrincePlayerLanguage.rtl(a) ? 1 : 0);
        side.addView(stage, new LinearLayout.LayoutParams(-1, -1));
        final ImageView heroArtwork = new ImageView(a); heroArtwork.setScaleType(ImageView.ScaleType.CENTER_CROP); heroArtwork.setCropToPadding(true);
        heroArtwork.setBackgroundColor(k.panel); heroArtwork.setTag("shahid-hero-art");
        // Children are placed with four coordinates in the frame the hero artwork fills, 0,0 to
        // 1024,454. The "home" section tag ties this image to the video backdrop installed on the
        // stage.
        PrincePlayerArtworkFallback.mark(heroArtwork); stage.add(heroArtwork, 0, 0, 1024, 454);
        heroArtwork.setTag(PrincePlayerVideoBackdrop.SECTION, "home"); PrincePlayerVideoBackdrop.install(a, stage, "home");
        View heroScrim = new View(a); heroScrim.setBackground(PrincePlayerShahidVisuals.fade(0x22000000, k.bg)); stage.add(heroScrim, 0, 0, 1024, 454);
        // The top 60-unit strip fades from the background colour to the same colour with its alpha
        // cleared.
        View heroFade = new View(a); heroFade.setBackground(PrincePlayerShahidVisuals.fade(k.bg, k.bg & 0x00ffffff)); stage.add(heroFade, 0, 0, 1024, 60);
        LinearLayout mainNavigation = new LinearLayout(a); mainNavigation.setGravity(Gravity.CENTER_VERTICAL); mainNavigation.setLayoutDirection(PrincePlayerLanguage.rtl(a) ? 1 : 0);
        mainNavigation.setPadding(k.px(6), 0, k.px(6), 0);
        List<View> more = new ArrayList<View>();
        List<String> moreText = new ArrayList<String>(), moreType = new ArrayList<String>();
        // "Accueil" has no source, so navItem makes it focusable itself and tags it
        // "shahid-home-current"; that tag is wired below to scroll the shelves to the top.
        mainNavigation.addView(navItem(k, PrincePlayerLanguage.t(a, "Accueil"), "home", null, true), new LinearLayout.LayoutParams(-2, k.px(28)));
        // Settings becomes a gear icon. Every type other than series, movie, live and kids
        // (netflix, youtube, link, sports and so on) goes into the More menu with a type-based
        // icon.
        String[] primary = {"series", "movie", "live", "kids"}; View settingsControl = null;
        for (int i = 0; i < viewButton.size(); i++) {
            String groupType = type.get(i);
            if (groupType.equals("settings")) { settingsControl = iconItem(k, "gear", text.get(i), viewButton.get(i)); continue; }
            boolean visible = false;
            for (String item : primary) if (item.equals(groupType)) visible = true;
            if (!visible) { more.add(viewButton.get(i)); moreText.add(text.get(i)); moreType.add(PrincePlayerShahidIcons.forType(groupType, text.get(i))); }
        }
        // Primary entries appear in the fixed order series, movie, live, kids, whatever the menu
        // order. type.indexOf takes the first entry of each type.
        for (String item : primary) {
            int index = type.indexOf(item); if (index < 0) continue;
            mainNavigation.addView(navItem(k, text.get(index), PrincePlayerShahidIcons.forType(item, text.get(index)), viewButton.get(index), false), new LinearLayout.LayoutParams(-2, k.px(28)));
        }
        // The RELX item is appended after the primary entries only when the relax theme profile is
        // enabled.
        if (PrincePlayerThemeProfiles.relaxEnabled(a)) {
            Button relaxAction = new Button(a); relaxAction.setOnClickListener(view -> PrincePlayerThemeProfiles.openRelax(a));
            View relaxItem = navItem(k, "RELX", "relax", relaxAction, false); relaxItem.setTag("shahid-nav-relx");
            mainNavigation.addView(relaxItem, new LinearLayout.LayoutParams(-2, k.px(28)));
        }
        FrameLayout moreControl = null;
        // The More button exists only when at least one non-primary entry was collected; its menu
        // receives the parallel view, label and icon lists.
        if (!more.isEmpty()) {
            moreControl = new FrameLayout(k.a); moreControl.setBackground(PrincePlayerShahidVisuals.ring(k, 0, 100)); moreControl.setFocusable(true); moreControl.setClickable(true);
            moreControl.addView(PrincePlayerShahidIcons.make(k.a, "more", Color.WHITE), new FrameLayout.LayoutParams(k.px(16), k.px(16), Gravity.CENTER)); moreControl.setContentDescription(PrincePlayerLanguage.t(a, "More actions")); moreControl.setTag("shahid-home-more");
            moreControl.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { PrincePlayerShahidCatalog.menu(a, more, moreText, moreType); }});
        }
        HorizontalScrollView navigationScroller = new HorizontalScrollView(a); navigationScroller.setHorizontalScrollBarEnabled(false); navigationScroller.setFillViewport(true); navigationScroller.setClipChildren(false);
        // The strip background keeps the panel colour but forces its alpha to 0xCC.
        navigationScroller.setBackground(k.shape((k.panel & 0x00ffffff) | 0xCC000000, 0x33ffffff, 1, 100)); navigationScroller.setTag("shahid-nav"); navigationScroller.addView(mainNavigation, new FrameLayout.LayoutParams(-2, -1)); stage.add(navigationScroller, 160, 8, 740, 40);
        if (settingsControl != null) stage.add(settingsControl, 752, 8, 786, 40);
        if (moreControl != null) stage.add(moreControl, 798, 8, 832, 40);
        // The exit-Kids pill appears only in kids mode when switching is allowed, and it toggles
        // the mode back.
        if (kids && canSwitch) {
            FrameLayout exitControl = PrincePlayerShahidVisuals.pill(k, "Quitter Kids", "profile", false, new Runnable() { public void run() { PrincePlayerIntro.scall("com.selrivel.app.NativeProfiles", "switchMode", a); } }, "shahid-exit-kids");
            stage.add(exitControl, 844, 8, 1004, 40);
        }
        PrincePlayerShahidLogo premiumLogo = new PrincePlayerShahidLogo(a, true); premiumLogo.setTag("shahid-brand"); stage.add(premiumLogo, 20, 10, 134, 38);
        if (requestedFocus != null) PrincePlayerUi.hideHomeBrand(root, requestedFocus);
        // Both shelves, with room for their focus scaling, sit at the bottom of the
        // 454px stage; a short remainder above them switches to the compact hero.
        int posterHeight = homePosterHeight(a, k.fs), shelfHeadingHeight = (int)Math.ceil(20 * Math.max(1f, k.fs)) * 2;
        // Example, assuming both focus scales are 1.1 and shahidPosterScale is 100 at font scale
        // 1: posterHeight 92, headings 40, chrome 24, focusRoom 10+10. shelvesHeight is 268,
        // shelvesTop max(112, 178)=178, which is below 228, so the hero goes compact.
        int shelfChromeHeight = 24;
        // Each shelf reserves (scale-1)*posterHeight, rounded up to an even number, so a focused
        // card can grow on both sides.
        int focusRoom = (int) Math.ceil((PrincePlayerCardFocus.scale(a, "movie") - 1f) * posterHeight / 2f) * 2
                + (int) Math.ceil(posterHeight * (PrincePlayerCardFocus.scale(a, "series") - 1f) / 2f) * 2;
        int shelvesHeight = shelfHeadingHeight + shelfChromeHeight + focusRoom + posterHeight * 2;
        int shelvesTop = Math.max(112, 454 - shelvesHeight - 8);
        boolean compactHero = shelvesTop < 228;
        final TextView title = k.dataText("", 26, true, Color.WHITE); title.setTag("shahid-hero-title"); title.setMaxLines(2); title.setSingleLine(false);
        title.setGravity(Gravity.BOTTOM | Gravity.START); title.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START); boolean rightToLeft = PrincePlayerLanguage.rtl(a);
        // Compact mode shrinks the title to 20*fs pixels and places it in a wide band near the
        // top, shifted right in RTL; otherwise it sits in the left block from 80 to 168.
        if (compactHero) title.setTextSize(TypedValue.COMPLEX_UNIT_PX, k.px(20) * k.fs); if (compactHero) stage.add(title, rightToLeft ? 244 : 28, 48, rightToLeft ? 996 : 780, 104); else stage.add(title, 28, 80, 440, 168);
        final TextView plot = k.dataText("", 12, false, 0xffe3e6f2); plot.setSingleLine(false); plot.setMaxLines(2); plot.setTag("shahid-hero-plot"); plot.setEllipsize(TextUtils.TruncateAt.END);
        // Plot is hidden in compact mode. Its bottom never goes above 184 even when the shelves
        // start high.
        if (compactHero) plot.setVisibility(android.view.View.GONE); stage.add(plot, 28, 172, 440, Math.max(184, shelvesTop - 58));
        // One-element arrays let the anonymous callbacks replace the current hero. The Détails
        // button does nothing until one is set.
        final JSONObject[] hero = new JSONObject[1]; final String[] heroType = new String[1];
        final FrameLayout heroButton = PrincePlayerShahidVisuals.pill(k, PrincePlayerLanguage.t(a, "Détails"), "play", true, new Runnable() { public void run() { if (hero[0] != null) PrincePlayerIntro.call(a, "openItem", heroType[0], hero[0]); }}, "shahid-hero-open");
        // In compact LTR the button sits top-right (x 816–1004, y 62); otherwise it sits at the
        // left, 42 units above the shelves.
        int heroButtonTop = compactHero ? 62 : shelvesTop - 42; stage.add(heroButton, compactHero && !rightToLeft ? 816 : 28, heroButtonTop, compactHero && !rightToLeft ? 1004 : 188, heroButtonTop + 34);
        LinearLayout shelfRows = new LinearLayout(a); shelfRows.setOrientation(LinearLayout.VERTICAL); shelfRows.setTag("shahid-shelves"); shelfRows.setClipChildren(false); shelfRows.setClipToPadding(false);
        ScrollView shelvesScroll = new ScrollView(a); shelvesScroll.setVerticalScrollBarEnabled(false); shelvesScroll.setClipChildren(false); shelvesScroll.setClipToPadding(false); shelvesScroll.setTag("shahid-shelves-viewport");
        View homeButton = stage.findViewWithTag("shahid-home-current");
        // The lookup finds the "Accueil" item in the navigation strip, so choosing it scrolls the
        // shelves back to the top.
        if (homeButton != null) homeButton.setOnClickListener(view -> shelvesScroll.smoothScrollTo(0, 0));
        shelvesScroll.addView(shelfRows, new FrameLayout.LayoutParams(-1, -2)); stage.add(shelvesScroll, 20, shelvesTop, 1024, 454);
        final Handler main = new Handler(Looper.getMainLooper());
        final Object api = PrincePlayerIntro.get(a, "api"); final Runnable[] delayed = new Runnable[1];
        final long[] lastFocus = {SystemClock.uptimeMillis()}; final int[] carousel = {0};
        // Each call records the time, cancels any pending update and posts a new one 220 ms later,
        // so fast focus moves apply only the last item. The posted update is dropped if the stage
        // is detached, the activity is finishing or destroyed, the api object was replaced, or
        // kids mode changed since home() ran.
        Focus updateHero = new Focus() { public void on(final JSONObject item, final String kind) { lastFocus[0] = SystemClock.uptimeMillis(); if (delayed[0] != null) main.removeCallbacks(delayed[0]); delayed[0] = new Runnable() { public void run() { if (!stage.isAttachedToWindow() || a.isFinishing() || a.isDestroyed() || api != PrincePlayerIntro.get(a, "api") || kids != Boolean.TRUE.equals(PrincePlayerIntro.scall("com.selrivel.app.NativeProfiles", "kids", a))) return;
                // The summary falls back from plot to description to overview; a literal "null" is
                // shown as empty text.
                hero[0] = item; heroType[0] = kind; PrincePlayerVideoBackdrop.select(stage, item, kind, null); title.setText(item.optString("name")); String summary = item.optString("plot", item.optString("description", item.optString("overview", ""))); plot.setText("null".equals(summary) ? "" : summary); PrincePlayerArtwork.load(a, heroArtwork, item, kind, true); }}; main.postDelayed(delayed[0], 220); }};
        final String[] renderedVersion = {null}; final int[] fastRefreshes = {0}; final Runnable[] refresh = new Runnable[1];
        // If the api object or kids mode changed, refresh returns without reposting, which ends
        // polling for good.
        refresh[0] = new Runnable() { public void run() { if (api != PrincePlayerIntro.get(a, "api") || kids != Boolean.TRUE.equals(PrincePlayerIntro.scall("com.selrivel.app.NativeProfiles", "kids", a))) return;
            // items() trims each payload to at most 30 named entries.
            JSONArray movies = PrincePlayerShahidHome.items(PrincePlayerIntro.get(ui, "movies")), series = PrincePlayerShahidHome.items(PrincePlayerIntro.get(ui, "series"));
            // The payload identity, not only its size, detects refreshes that replace an equal-sized catalogue.
            String version = System.identityHashCode(movies.length() > 0 ? movies.optJSONObject(0) : null) + ":" + movies.length() + "|" + (series.length() > 0 ? System.identityHashCode(series.optJSONObject(0)) : 0) + ":" + series.length();
            // Shelves are rebuilt only when the version string changes. The hero is seeded from
            // the first movie, or the first series when there are no movies, and only if none is
            // set yet.
            if (!version.equals(renderedVersion[0])) { renderedVersion[0] = version; shelfRows.removeAllViews();
                PrincePlayerShahidHome.shelf(k, a, shelfRows, "Latest Movies", "movie", movies, updateHero); PrincePlayerShahidHome.shelf(k, a, shelfRows, "Latest Series", "series", series, updateHero);
                JSONArray source = movies.length() > 0 ? movies : series; if (source.length() > 0 && hero[0] == null) updateHero.on(source.optJSONObject(0), source == movies ? "movie" : "series"); }
            // With at least two items and no hero update for 9000 ms, the carousel advances unless
            // focus is inside the shelves or on the hero button. Its index runs through movies
            // then series; with 3 movies and 2 series, index 3 picks series 0. updateHero resets
            // lastFocus, so rotations are at least 9 s apart.
            if (movies.length() + series.length() > 1 && SystemClock.uptimeMillis() - lastFocus[0] >= 9000) { View focus = stage.findFocus(), walk = focus; boolean inHeroOrShelves = false; while (walk != null) { if (walk == shelfRows || walk == heroButton) inHeroOrShelves = true; walk = walk.getParent() instanceof View ? (View) walk.getParent() : null; } if (!inHeroOrShelves) {
                carousel[0] = (carousel[0] + 1) % (movies.length() + series.length()); JSONObject next = carousel[0] < movies.length() ? movies.optJSONObject(carousel[0]) : series.optJSONObject(carousel[0] - movies.length()); if (next != null) updateHero.on(next, carousel[0] < movies.length() ? "movie" : "series"); }}
            // Polling stops after four runs while the shelves stay detached.
            if (!shelfRows.isAttachedToWindow()) { if (++fastRefreshes[0] >= 4) return; main.postDelayed(refresh[0], movies.length() != 0 && series.length() != 0 ? 3000 : 600); return; }
        // Polling runs every 3000 ms once both lists have content and every 600 ms while either is
        // empty.
        main.postDelayed(refresh[0], movies.length() != 0 && series.length() != 0 ? 3000 : 600); }};
        // Detaching the shelves cancels the pending refresh and hero update; nothing reposts them
        // on reattach.
        shelfRows.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() { public void onViewAttachedToWindow(View view) {} public void onViewDetachedFromWindow(View view) { main.removeCallbacks(refresh[0]); if (delayed[0] != null) main.removeCallbacks(delayed[0]); }});
        // The first refresh runs on a later main-loop turn, after home() has returned.
        main.post(refresh[0]);
    }

    /**
     * Returns the index of the first service whose "type" matches, or -1 when none does.
     */
    private static int indexOf(List<JSONObject> values, String type) {
        for (int i = 0; i < values.size(); i++) if (type.equals(values.get(i).optString("type"))) return i;
        return -1;
    }

    /**
     * Depth-first search for a Button whose trimmed label equals "Netflix TV", ignoring case;
     * returns the first match or null.
     */
    private static View findNetflix(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof Button && PrincePlayerIntro.label(child).trim().equalsIgnoreCase("Netflix TV")) return child;
            if (child instanceof ViewGroup) { View nested = findNetflix((ViewGroup)child); if (nested != null) return nested; }
        }
        return null;
    }

    /**
     * A non-array value yields an empty array. Entries count only if their name is non-empty and
     * not the text "null". The loop stops after 30 kept entries, not after 30 scanned ones.
     */
    private static JSONArray items(Object value) {
        JSONArray source = new JSONArray(); if (!(value instanceof JSONArray)) return source;
        source = (JSONArray) value;
        JSONArray result = new JSONArray();
        // Keeps at most 30 entries that carry a usable name.
        for (int index = 0; index < source.length() && result.length() < 30; index++) {
            JSONObject item = source.optJSONObject(index);
            if (item != null && !item.optString("name", "").isEmpty() && !"null".equals(item.optString("name"))) result.put(item);
        }
        return result;
    }

    /**
     * Round icon button tinted like the navigation strip. k.adopt links it to the original source
     * view, and its tag is "shahid-home-" plus the icon name.
     */
    private static View iconItem(PrincePlayerUi.PrincePlayerKit k, String icon, String description, View source) {
        FrameLayout control = new FrameLayout(k.a); control.setBackground(PrincePlayerShahidVisuals.ring(k, (k.panel & 0x00ffffff) | 0xCC000000, 100)); control.setAddStatesFromChildren(true);
        control.addView(PrincePlayerShahidIcons.make(k.a, icon, Color.WHITE), new FrameLayout.LayoutParams(k.px(16), k.px(16), Gravity.CENTER)); k.adopt(control, source); control.setContentDescription(PrincePlayerLanguage.t(k.a, description)); control.setTag("shahid-home-" + icon); return control;
    }

    /**
     * Navigation pill with an icon and label. With a source it is adopted to that view; without
     * one it becomes the focusable current-page item. Only the current item gets a translucent
     * white fill.
     */
    private static View navItem(PrincePlayerUi.PrincePlayerKit k, String label, String icon, View source, boolean current) {
        FrameLayout item = new FrameLayout(k.a); item.setBackground(PrincePlayerShahidVisuals.ring(k, current ? 0x33ffffff : 0, 100)); item.setAddStatesFromChildren(true);
        LinearLayout content = new LinearLayout(k.a); content.setGravity(Gravity.CENTER); content.setPadding(k.px(10), 0, k.px(10), 0);
        content.addView(PrincePlayerShahidIcons.make(k.a, icon, Color.WHITE), new LinearLayout.LayoutParams(k.px(14), k.px(14)));
        TextView text = k.tv(label, 12, true, Color.WHITE); text.setGravity(Gravity.CENTER); text.setPadding(k.px(5), 0, 0, 0); text.setHorizontallyScrolling(false);
        // The label is tagged as already fitted, and its text may wrap inside the 28-unit strip
        // height.
        text.setTag(R.id.prince_player_player_text_fitted, Boolean.TRUE); content.addView(text, new LinearLayout.LayoutParams(-2, -1)); item.addView(content, new FrameLayout.LayoutParams(-2, -1, Gravity.CENTER));
        if (source != null) k.adopt(item, source); else { item.setFocusable(true); item.setClickable(true); item.setTag("shahid-home-current"); }
        item.setContentDescription(PrincePlayerLanguage.t(k.a, label)); return item;
    }

    /**
     * shahidPosterScale is a percentage, so 100 gives a factor of 1.
     */
    private static float posterScale(Activity a) {
        return PrincePlayerCardSizes.value(a, "shahidPosterScale") / 100f;
    }

    /**
     * The poster height is the 16:9 height of a 164-unit-wide card times posterScale, capped by
     * the space two shelves can share. Example with scales 1.1, font scale 1 and posterScale 1:
     * available floor(266/2.2)=120, preferred round(92.25)=92, result 92. The floor is 24.
     */
    private static int homePosterHeight(Activity a, float fontScale) {
        float slotUnits = PrincePlayerCardFocus.scale(a, "movie") + PrincePlayerCardFocus.scale(a, "series");
        int text = (int) Math.ceil(20 * Math.max(1f, fontScale));
        int available = (int) Math.floor((334 - text * 2 - 28) / slotUnits);
        return Math.max(24, Math.min(Math.round(164 * posterScale(a) * 9 / 16f), available));
    }

    /**
     * Appends a heading and a horizontally scrolling poster row to root. An empty source shows a
     * placeholder line at poster height. Each tile opens its item on click and reports focus
     * through focus.
     */
    private static void shelf(PrincePlayerUi.PrincePlayerKit k, final Activity a, LinearLayout root, String heading, final String type, JSONArray source, final Focus focus) {
        TextView title = k.tv(heading, 15, true, Color.WHITE); title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); title.setPadding(k.px(8), 0, k.px(8), 0); title.setTag("shahid-shelf-title"); root.addView(title, new LinearLayout.LayoutParams(-1, k.px((int)Math.ceil(20 * Math.max(1f, k.fs)))));
        LinearLayout row = new LinearLayout(a); row.setGravity(Gravity.CENTER_VERTICAL); row.setLayoutDirection(PrincePlayerLanguage.rtl(a) ? 1 : 0);
        // scale holds the poster height in design units, and width keeps 16:9; a height of 92
        // gives round(163.56)=164.
        float scale = homePosterHeight(a, k.fs); int width = Math.round(scale * 16 / 9f); row.setPadding(k.px(12), k.px(2), k.px(12), k.px(2));
        row.setClipChildren(false); row.setClipToPadding(false);
        if (source.length() == 0) { TextView empty = k.tv("Aucun contenu récent pour le moment", 12, false, k.muted()); empty.setGravity(Gravity.CENTER_VERTICAL); row.addView(empty, new LinearLayout.LayoutParams(-2, k.px(scale))); }
        for (int i = 0; i < source.length(); i++) {
            // The tags record position and card kind, and mark the tile for prefetching.
            final JSONObject item = source.optJSONObject(i); FrameLayout tile = tile(k, item); tile.setTag("shahid-poster-" + type + "-" + i); tile.setTag(R.id.prince_player_card_kind, type);
            tile.setTag(R.id.prince_player_card_prefetch, Boolean.TRUE);
            // tile() always puts the ImageView first, which this cast relies on.
            PrincePlayerArtwork.load(a, (ImageView)tile.getChildAt(0), item, type, false);
            tile.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { PrincePlayerIntro.call(a, "openItem", type, item); }});
            tile.setOnFocusChangeListener(new View.OnFocusChangeListener() { public void onFocusChange(View view, boolean focused) { if (focused) focus.on(item, type); }});
            PrincePlayerShahidVisuals.focusCard(k, tile); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(k.px(width), k.px(scale)); params.setMarginEnd(k.px(12)); row.addView(tile, params);
            // Reserves 4 units around each tile so focus scaling is not clipped.
            PrincePlayerShahidVisuals.reserveFocusSpace(tile, k.px(width), k.px(scale), k.px(4));
        }
        HorizontalScrollView scroller = new HorizontalScrollView(a); scroller.setHorizontalScrollBarEnabled(false); scroller.setTag("shahid-shelf-" + type); scroller.setClipChildren(false); scroller.setClipToPadding(false); scroller.addView(row); root.addView(scroller, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Builds a focusable rounded card from the panel colour. The image fills child 0, then a
     * 44-unit bottom gradient, then a name of up to two lines over it; the item name also becomes
     * the content description.
     */
    static FrameLayout tile(PrincePlayerUi.PrincePlayerKit k, JSONObject item) {
        FrameLayout tile = new FrameLayout(k.a); tile.setBackgroundColor(k.panel); tile.setFocusable(true); tile.setClickable(true); PrincePlayerShahidVisuals.round(tile, k.px(6));
        ImageView image = new ImageView(k.a); image.setScaleType(ImageView.ScaleType.CENTER_CROP); tile.addView(image, new FrameLayout.LayoutParams(-1, -1));
        View scrim = new View(k.a); scrim.setBackground(PrincePlayerShahidVisuals.fade(0x00000000, 0xe0000000)); tile.addView(scrim, new FrameLayout.LayoutParams(-1, k.px(44), Gravity.BOTTOM));
        TextView name = k.dataText(item.optString("name"), 11, true, Color.WHITE); name.setSingleLine(false); name.setMaxLines(2); name.setGravity(Gravity.BOTTOM); name.setPadding(k.px(5), 0, k.px(5), k.px(3)); tile.addView(name, new FrameLayout.LayoutParams(-1, k.px(44), Gravity.BOTTOM));
        tile.setContentDescription(item.optString("name")); return tile;
    }
}
