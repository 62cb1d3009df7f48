/*
 * Builds the home screen of a TV app entirely in code. A full-screen hero image and scrim sit
 * behind a scrolling content column, with a brand block pinned at the top start and a sidebar menu
 * on the start side. The constructor lays out every view, then posts start(), which picks the hero
 * and issues asynchronous requests for the match rail and the three content rails. Callbacks
 * refill rows only while this root is still the current screen. Movie and series results also feed
 * chooseHero, which waits until both arrays are set. Sizes scale from a 1280x720 reference, and
 * kids profiles get a different layout and background.
 */
package com.selrivel.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HomeScreen {
    private final MainActivity app;
    final FrameLayout root;
    private final ImageView hero;
    private final ScrollView scroll;
    private final LinearLayout content;
    private LinearLayout side;
    private final View heroScrim;
    private LinearLayout matchRow;
    /**
     * Rows indexed like kinds: 0 movies, 1 series, 2 live. Each row sits inside a horizontal
     * scroller, and addCard compares a row against rails[2] to decide live-card treatment.
     */
    private final LinearLayout[] rails = new LinearLayout[3];
    /**
     * Sidebar labels of YouTube entries, collected only for non-kids profiles so restoreFocus can
     * rewrite their text.
     */
    private final ArrayList<TextView> youtubeLabels = new ArrayList<>();
    private YouTubeHistoryRail youtubeHistory;
    private final String[] kinds = {"movie", "series", "live"};
    private TextView matchHeading;
    /**
     * Both stay null until their load succeeds, fails or is skipped. chooseHero's automatic mode
     * does nothing while either is still null.
     */
    private JSONArray movies, series;
    /**
     * The first sidebar item added. It is the focus target for back() and restoreFocus, and is
     * linked to the brand block when profile switching is possible.
     */
    private HomeArt.Focus firstSide;
    /**
     * Incremented by every loadMatches call. A callback whose captured generation no longer
     * matches is dropped, so only the newest request fills the row.
     */
    private int matchGen;
    /**
     * Once set, later chooseHero calls in catalog mode return early, so rail reloads do not swap
     * the hero again. The customer-background fallback resets it.
     */
    private boolean heroChosen;
    private CustomerBackgrounds customerBackgrounds;
    private MatchRefresh matchRefresh;
    /**
     * Once true, chooseHero never tries customer backgrounds again for this screen instance.
     */
    private boolean customerBackgroundFallback;
    private boolean kidsGalleryBound;
    /**
     * Smaller of width/1280 and height/720. For example, 1920x1080 gives 1.5, and 1920x1200 gives
     * min(1.5, 1.667) = 1.5, so the layout never overflows either axis.
     */
    private final float scale;
    /**
     * Decided in buildSidebar before any addSide call, because addSide reads it to choose item
     * heights.
     */
    private boolean scrollingSidebar;
    private final boolean rtl;

    /**
     * Children are added to root in z-order: kids art, hero, scrim, content scroller, brand block,
     * then the sidebar added by buildSidebar. Later views draw on top of earlier ones.
     */
    HomeScreen(MainActivity app) {
        this.app = app;
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        scale = Math.min(metrics.widthPixels / 1280f, metrics.heightPixels / 720f);
        rtl = app.strings.rtl();
        root = new FrameLayout(app);
        root.setBackgroundColor(TvUi.BACKGROUND);
        root.setLayoutDirection(rtl ? FrameLayout.LAYOUT_DIRECTION_RTL : FrameLayout.LAYOUT_DIRECTION_LTR);
        root.setClipChildren(false);
        // Kids profiles get a decorative layer under the hero image, and the scrim is softened to
        // 0.6 alpha below.
        if (NativeProfiles.kids(app)) root.addView(KidsArt.create(app), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        hero = new ImageView(app);
        hero.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(hero, new FrameLayout.LayoutParams(MATCH_PARENT,
                MATCH_PARENT));
        heroScrim = new HomeArt.Scrim(app);
        if (NativeProfiles.kids(app)) heroScrim.setAlpha(.6f);
        root.addView(heroScrim, new FrameLayout.LayoutParams(MATCH_PARENT,
                MATCH_PARENT));
        scroll = new ScrollView(app);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipChildren(true);
        scroll.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        FrameLayout.LayoutParams rail = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        // Reserves 188 dp for the sidebar. NativeNavigationGeometry decides from rtl which side
        // gets the margin.
        rail.leftMargin = NativeNavigationGeometry.contentLeft(rtl, px(188));
        rail.rightMargin = NativeNavigationGeometry.contentRight(rtl, px(188));
        root.addView(scroll, rail);
        content = new LinearLayout(app);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setClipChildren(false);
        content.setLayoutDirection(rtl ? LinearLayout.LAYOUT_DIRECTION_RTL : LinearLayout.LAYOUT_DIRECTION_LTR);
        content.setPadding(px(30), 0, px(30), px(40));
        scroll.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout brand = new LinearLayout(app);
        brand.setOrientation(LinearLayout.HORIZONTAL);
        brand.setGravity(Gravity.BOTTOM);
        brand.setClipChildren(false);
        brand.setClipToPadding(false);
        LinearLayout brandMark = new LinearLayout(app);
        brandMark.setOrientation(LinearLayout.VERTICAL);
        brandMark.setClipChildren(false);
        brandMark.setClipToPadding(false);
        // An empty logo URL draws the crown shape. Otherwise the logo image loads from the
        // absolute URL and becomes a focusable button that opens the profile chooser.
        String logoUrl = NativeIdentity.logo(app, NativeProfiles.kids(app));
        if (logoUrl.isEmpty()) brandMark.addView(new HomeArt.Crown(app), new LinearLayout.LayoutParams(px(22), px(15)));
        else if (logoUrl.isEmpty()) {
            ImageView playFallback = new ImageView(app);
            playFallback.setImageResource(android.R.drawable.ic_media_play);
            brandMark.addView(playFallback, new LinearLayout.LayoutParams(px(22), px(15)));
        } else {
            ImageView logo = new ImageView(app);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            brandMark.addView(logo, new LinearLayout.LayoutParams(px(120), px(40)));
            app.images.load(logo, app.api.absolute(logoUrl));
            logo.setFocusable(true);
            logo.setOnClickListener(v -> NativeProfiles.choose(app));
        }
        TextView name = label("Acme TV", 22, true);
        name.setTextColor(HomeArt.RED);
        name.setText(NativeIdentity.activeName(app));
        new BrandNameBlink(name);
        name.setFocusable(false);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setGravity(Gravity.CENTER_VERTICAL);
        name.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
        // Focus wrapper around the profile name. A click switches mode when switching is allowed,
        // and otherwise opens the chooser.
        HomeArt.Focus brandFocus = new HomeArt.Focus(app, px(10), Math.max(2, px(2)));
        NativeFocus.apply(app, brandFocus, "nav");
        brandFocus.setPivotX(0);
        // The final width is only known after layout, so the horizontal pivot is recomputed from
        // each new width rather than set once.
        brandFocus.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> brandFocus.setPivotX(NativeNavigationGeometry.brandPivot(rtl, right - left)));
        brandFocus.setPivotY(0);
        brandFocus.setPadding(BrandFocusGeometry.horizontalPadding(scale), px(4),
                BrandFocusGeometry.horizontalPadding(scale), px(4));
        // Gets a generated id so the first sidebar item can point its up-focus at it.
        brandFocus.setId(View.generateViewId());
        brandFocus.setOnClickListener(v -> {
            if (NativeProfiles.canSwitch(app)) NativeProfiles.switchMode(app);
            else NativeProfiles.choose(app);
        });
        brandFocus.addView(name, new FrameLayout.LayoutParams(
                BrandFocusGeometry.textWidth(scale), WRAP_CONTENT));
        brandMark.addView(brandFocus, new LinearLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT));
        // With switching available, the name may wrap to two lines in a fixed 52 px box.
        // ProfileBrandCycle receives the current name, the other profile's name (the kids flag
        // inverted) and two text sizes.
        if (NativeProfiles.canSwitch(app)) {
            name.setSingleLine(false);
            name.setMaxLines(2);
            name.setLayoutParams(new FrameLayout.LayoutParams(
                    BrandFocusGeometry.textWidth(scale), px(52)));
            new ProfileBrandCycle(name, name.getText().toString(),
                    NativeIdentity.name(app, !NativeProfiles.kids(app)),
                    sp(22), sp(14));
        }
        // The brand block floats above everything at the top start, placed with a safe start
        // margin computed from the screen width.
        brand.addView(brandMark); FrameLayout.LayoutParams brandRail = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        brandRail.gravity = Gravity.START | Gravity.TOP;
        brandRail.setMarginStart(BrandFocusGeometry.safeLeft(
                metrics.widthPixels, scale));
        brandRail.topMargin = px(16);
        root.addView(brand, brandRail);
        // A 1-px-wide, 96-dp-tall spacer keeps the first content row below the floating brand
        // block.
        content.addView(new View(app), new LinearLayout.LayoutParams(1, px(96)));
        buildSidebar();
        // Up/down focus between the brand block and the first sidebar item is wired only when
        // switching is possible. The sidebar item gets an id first if it has none.
        if (NativeProfiles.canSwitch(app) && firstSide != null) {
            if (firstSide.getId() == View.NO_ID) firstSide.setId(View.generateViewId());
            firstSide.setNextFocusUpId(brandFocus.getId());
            brandFocus.setNextFocusDownId(firstSide.getId());
        }
        // Kids profiles get no match rail, so matchRow stays null, which loadMatches checks before
        // doing anything.
        if (!NativeProfiles.kids(app)) buildMatches();
        buildRails();
        // Posted, so the loads start on a later pass of the main loop, after construction has
        // finished.
        root.post(this::start);
        PrincePlayerTheme.home(this);
    }

    /**
     * youtubeHistory exists only for non-kids profiles, so this does nothing for kids.
     */
    void refreshYouTubeHistory() {
        if (youtubeHistory != null) youtubeHistory.refresh();
    }

    /**
     * Rounds a 1280x720-reference length to pixels. For example, at scale 1.5, px(188) = 282.
     */
    private int px(float dp) { return Math.round(dp * scale); }
    /**
     * Text sizes never drop below 12 px. For example, at scale 0.5, sp(22) gives 12 rather than
     * 11.
     */
    private float sp(float value) {
        return Math.max(12f, value * scale);
    }
    private String t(String key) { return HomeText.t(app, key); }
    /**
     * The "matches" key is always on. Other keys read brand.sections, where a missing object or a
     * missing key both count as enabled.
     */
    private boolean on(String key) {
        if (key.equals("matches")) return true;
        JSONObject sections = app.brand.optJSONObject("sections");
        return sections == null || sections.optBoolean(key, true);
    }

    /**
     * Base for all text on this screen: white text, scaled size, start alignment and a text
     * direction that follows rtl.
     */
    private TextView label(String text, float size, boolean bold) {
        TextView value = new TextView(app);
        value.setText(text);
        value.setTextColor(Color.WHITE);
        value.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp(size));
        if (bold) value.setTypeface(Typeface.DEFAULT_BOLD);
        value.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        value.setTextDirection(rtl ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        return value;
    }

    /**
     * Rounded chip button, red when primary and translucent dark grey otherwise, whose click runs
     * the given action.
     */
    private HomeArt.Focus pill(String text, boolean primary, Runnable action) {
        HomeArt.Focus button = new HomeArt.Focus(app, px(18), Math.max(2, px(2)));
        GradientDrawable chip = new GradientDrawable();
        chip.setCornerRadius(px(18)); chip.setColor(primary ? HomeArt.RED : Color.argb(200, 40, 40, 46));
        button.setBackground(chip);
        TextView value = label(text, 14, true);
        if (primary) value.setTextColor(TvUi.accentText());
        value.setPadding(px(16), px(5), px(16), px(5));
        value.setGravity(Gravity.CENTER);
        button.addView(value);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Makes two passes over the menu sections. The first pass counts entries to choose a scrolling
     * or fixed sidebar. The second pass adds items, and Settings is always appended last.
     */
    private void buildSidebar() {
        side = new LinearLayout(app);
        side.setOrientation(LinearLayout.VERTICAL);
        side.setGravity(Gravity.CENTER_HORIZONTAL);
        side.setPadding(px(22), px(12), px(22), px(16));
        side.setClipChildren(false);
        side.setClipToPadding(false);
        FrameLayout.LayoutParams menu = new FrameLayout.LayoutParams(px(188), MATCH_PARENT);
        menu.gravity = Gravity.START | Gravity.TOP;
        // Without profile switching the menu starts 80 dp down. With switching it starts 112 dp
        // down when no launcherIcon is configured, and 140 dp otherwise, to clear the taller brand
        // block.
        menu.topMargin = px(NativeProfiles.canSwitch(app)
                ? NativeProfiles.config(app).optString("launcherIcon").isEmpty()
                ? 112 : 140 : 80);
        JSONArray sections = NativeMenu.sections(app);
        int visibleCount = 0;
        // This count applies only the enabled flag and the kids type filter. The on() check used
        // by the adding loop is not applied here.
        for (int i = 0; i < sections.length(); i++) {
            JSONObject candidate = sections.optJSONObject(i);
            if (candidate == null || !candidate.optBoolean("enabled", true)) continue;
            String candidateType = candidate.optString("type");
            if (!NativeProfiles.kids(app) || candidateType.equals("live") ||
                    candidateType.equals("movie") ||
                    candidateType.equals("series") ||
                    candidateType.equals("youtube")) visibleCount++;
        }
        // With more than six entries, the sidebar sits in a ScrollView and items get a fixed 85 px
        // height. Otherwise items share the full height equally through weight 1.
        scrollingSidebar = visibleCount > 6;
        if (scrollingSidebar) {
            ScrollView menuScroll = new ScrollView(app);
            menuScroll.setVerticalScrollBarEnabled(false);
            menuScroll.setClipToPadding(false);
            menuScroll.setClipChildren(false);
            menuScroll.addView(side, new FrameLayout.LayoutParams(
                    MATCH_PARENT, WRAP_CONTENT));
            root.addView(menuScroll, menu);
        } else root.addView(side, menu);
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.optJSONObject(i);
            if (section == null || !section.optBoolean("enabled", true)) continue;
            String type = section.optString("type");
            // Kids profiles show only live, movie, series and youtube entries.
            if (NativeProfiles.kids(app) && !type.equals("live") && !type.equals("movie") &&
                    !type.equals("series") && !type.equals("youtube")) continue;
            // YouTube and link entries ignore brand section flags. Sports and matches entries
            // follow the "live" flag, and every other type follows its own flag.
            if (!type.equals("youtube") && !type.equals("link") &&
                    !on(type.equals("sports") || type.equals("matches")
                            ? "live" : type)) continue;
            // Icon indices: live 0, movie 1, series 2, youtube 5, link 6, and any other type 3.
            // Settings uses 4.
            int icon = type.equals("live") ? 0 : type.equals("movie") ? 1 :
                    type.equals("series") ? 2 :
                    type.equals("youtube") ? 5 :
                    type.equals("link") ? 6 : 3;
            addSide(icon, NativeMenu.title(app, section),
                    () -> NativeMenu.open(app, section));
        }
        addSide(4, t("settings"), app::homeSettings);
    }

    /**
     * Each item is a focus frame holding an icon over a one-line centered label. Its height
     * depends on scrollingSidebar, so buildSidebar must set that flag first.
     */
    private void addSide(int icon, String text, Runnable action) {
        HomeArt.Focus item = new HomeArt.Focus(app, px(8), Math.max(2, px(2)));
        NativeFocus.apply(app, item, "nav");
        LinearLayout inner = new LinearLayout(app);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setGravity(Gravity.CENTER);
        inner.setPadding(0, px(6), 0, px(6));
        inner.addView(new HomeArt.Icon(app, icon), new LinearLayout.LayoutParams(px(36), px(36)));
        TextView label = label(text, 13, true);
        // Icon 5 marks YouTube entries, whose text restoreFocus later refreshes.
        if (icon == 5 && !NativeProfiles.kids(app)) youtubeLabels.add(label);
        // Uses the same 12 px floor as sp, applied to a 13 px base.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(12, 13 * scale));
        label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        inner.addView(label);
        item.addView(inner, new FrameLayout.LayoutParams(MATCH_PARENT,
                WRAP_CONTENT, Gravity.CENTER));
        item.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams itemParams = scrollingSidebar
                ? new LinearLayout.LayoutParams(MATCH_PARENT, px(85))
                : new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1);
        side.addView(item, itemParams);
        if (firstSide == null) firstSide = item;
    }

    /**
     * Appends a heading to content directly before the rail that rail() adds next. loadKind relies
     * on that adjacency to find a rail's title.
     */
    private TextView section(String text) {
        TextView heading = label(text, 20, true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);
        params.topMargin = px(10); params.bottomMargin = px(2);
        content.addView(heading, params);
        return heading;
    }

    /**
     * Builds the match heading, a refresh pill that forces a fresh load, an optional relax pill,
     * and an empty horizontal row that loadMatches fills.
     */
    private void buildMatches() {
        LinearLayout heading = new LinearLayout(app);
        heading.setOrientation(LinearLayout.HORIZONTAL);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        matchHeading = label(t("md"), 26, true);
        heading.addView(matchHeading);
        HomeArt.Focus refresh = pill("↻  " + t("refresh"), true, () -> loadMatches(true));
        LinearLayout.LayoutParams refreshParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        refreshParams.setMarginStart(px(14)); heading.addView(refresh, refreshParams);
        JSONObject experience = app.brand.optJSONObject("experience");
        JSONObject relaxConfig = experience == null ? null : experience.optJSONObject("relax");
        // The relax pill appears only when experience.relax is enabled and has at least one photo.
        if (relaxConfig != null && relaxConfig.optBoolean("enabled") &&
                relaxConfig.optJSONArray("photos") != null &&
                relaxConfig.optJSONArray("photos").length() > 0) {
            HomeArt.Focus relax = pill("RELEX", false, app::openRelax);
            LinearLayout.LayoutParams relaxParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            relaxParams.setMarginStart(px(12)); heading.addView(relax, relaxParams);
        }
        content.addView(heading);
        matchRow = new LinearLayout(app);
        matchRow.setOrientation(LinearLayout.HORIZONTAL);
        matchRow.setClipChildren(false);
        matchRow.setPadding(0, 0, 0, 0);
        matchRow.setLayoutDirection(rtl ? LinearLayout.LAYOUT_DIRECTION_RTL : LinearLayout.LAYOUT_DIRECTION_LTR);
        float matchScale = matchCardScale();
        float matchZoom = homeMaxZoom();
        // Passes the card width plus the 10 px gap, the shared horizontal inset, and a vertical
        // allowance of half the extra height the largest focus zoom adds, plus 8. For example,
        // height 200 at zoom 1.1 gives 200 × 0.1 / 2 + 8 = 18 before px.
        HorizontalScrollView matches = new AlignedHomeRail(app,
                px(HomeRailGeometry.width(matchScale)) + px(10), railHorizontalInset(),
                px(HomeRailGeometry.height(matchScale) * (matchZoom - 1f) / 2f + 8));
        matches.setHorizontalScrollBarEnabled(false); matches.setClipChildren(false);
        matches.setClipToPadding(false);
        matches.setLayoutDirection(rtl ? LinearLayout.LAYOUT_DIRECTION_RTL : LinearLayout.LAYOUT_DIRECTION_LTR);
        matches.addView(matchRow, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        // The rail is tall enough for a fully zoomed card plus 32, so focused cards are not
        // clipped.
        content.addView(matches, new LinearLayout.LayoutParams(MATCH_PARENT,
                px(HomeRailGeometry.height(matchScale) * matchZoom + 32)));
    }

    /**
     * Adds a heading and rail for each kind. Kids profiles order them live, movies, series, and
     * non-kids profiles order them movies, series, live. For non-kids profiles the YouTube history
     * rail goes right after the live rail.
     */
    private void buildRails() {
        String[] titleKeys = {"newMovies", "newSeries", "recentChannels"};
        boolean kidsLayout = NativeProfiles.kids(app);
        int[] railOrder = kidsLayout ? new int[]{2, 0, 1} : new int[]{0, 1, 2};
        for (int i : railOrder) {
            TextView title = section(t(i == 2 && NativeProfiles.kids(app)
                    ? "liveRail" : titleKeys[i]));
            rails[i] = rail(i);
            // A non-kids live rail starts hidden when the live history is empty. loadKind
            // re-evaluates this after reading the history.
            if (i == 2) {
                boolean visible = NativeProfiles.kids(app) ||
                        app.vault.liveHistory().length() > 0;
                title.setVisibility(visible ? View.VISIBLE : View.GONE);
                ((View) rails[i].getParent()).setVisibility(visible
                        ? View.VISIBLE : View.GONE);
                if (NativeProfiles.kids(app)) rails[i].addView(note(t("loading")));
            } else if (!on(kinds[i]))
                rails[i].addView(note(t("sectionOff")));
            else rails[i].addView(note(t("loading")));
            if (i == 2 && !NativeProfiles.kids(app)) {
                youtubeHistory = new YouTubeHistoryRail(app);
                content.addView(youtubeHistory.root);
            }
        }
    }

    /**
     * Kids profiles read per-kind percentages from the profile's kids.cardScale. Other profiles
     * read posterScale from brand catalogBackgrounds[kind]. "serie" is looked up as "series". The
     * result is clamped to 75–200 percent: 250 gives 2.0, and 50 gives 0.75.
     */
    private float posterScale(String kind) {
        boolean childProfile = NativeProfiles.kids(app);
        JSONObject cardOverrides = childProfile
                ? NativeProfiles.config(app).optJSONObject("kids") : null;
        JSONObject background = childProfile ? null : app.brand.optJSONObject("catalogBackgrounds");
        JSONObject overrides = cardOverrides != null
                ? cardOverrides.optJSONObject("cardScale")
                : background == null ? null
                : background.optJSONObject(kind.equals("serie") ? "series" : kind);
        int rawScale = overrides == null ? 100
                : childProfile ? overrides.optInt(kind.equals("serie") ? "series" : kind, 100)
                : overrides.optInt("posterScale", 100);
        rawScale = Math.max(75, Math.min(200, rawScale));
        return rawScale / 100f;
    }

    /**
     * A non-kids live rail takes its size from the live-history size setting rather than the
     * poster scale.
     */
    private float homeCardScale(String kind) {
        if (kind.equals("live") && !NativeProfiles.kids(app))
            return NativeHomeHistorySizes.percent(app, "live") / 100f;
        return HomeRailGeometry.scale(posterScale(kind));
    }

    /**
     * Clamps matchCardScale to 75–150 percent. For example, 180 becomes 1.5 before
     * HomeRailGeometry.scale.
     */
    private float matchCardScale() {
        int rawScale = Math.max(75, Math.min(150,
                NativeProfiles.config(app).optInt("matchCardScale", 100)));
        return HomeRailGeometry.scale(rawScale / 100f);
    }
    /**
     * The largest focus zoom among matches and all three kinds. Every rail reserves room for this
     * value, so rails keep matching insets and heights.
     */
    private float homeMaxZoom() {
        float zoom = NativeFocus.zoom(app, "matches");
        for (String kind : kinds) zoom = Math.max(zoom, NativeFocus.zoom(app, kind));
        return zoom;
    }

    /**
     * Built from the widest card scale on the screen, so every rail scrolls with the same start
     * inset and cards line up vertically across rails.
     */
    private int railHorizontalInset() {
        float widestScale = matchCardScale();
        for (String kind : kinds) widestScale = Math.max(widestScale, homeCardScale(kind));
        return px(HomeRailGeometry.width(widestScale) * (homeMaxZoom() - 1f) / 2f + 8);
    }

    /**
     * Creates a scroller sized for this kind's cards and adds it to content. It returns the inner
     * row, which callers store in rails and fill with cards.
     */
    private LinearLayout rail(int kindIndex) {
        float railScale = homeCardScale(kinds[kindIndex]);
        float railZoom = homeMaxZoom();
        HorizontalScrollView scroll = new AlignedHomeRail(app,
                px(HomeRailGeometry.width(railScale)) + px(10), railHorizontalInset(),
                px(HomeRailGeometry.height(railScale) * (railZoom - 1f) / 2f + 8));
        scroll.setHorizontalScrollBarEnabled(false); scroll.setClipChildren(false);
        scroll.setClipToPadding(false);
        LinearLayout row = new LinearLayout(app); row.setOrientation(LinearLayout.HORIZONTAL);
        row.setClipChildren(false);
        row.setLayoutDirection(rtl ? LinearLayout.LAYOUT_DIRECTION_RTL : LinearLayout.LAYOUT_DIRECTION_LTR);
        scroll.setLayoutDirection(rtl ? LinearLayout.LAYOUT_DIRECTION_RTL : LinearLayout.LAYOUT_DIRECTION_LTR);
        // The row keeps its content width instead of stretching to the viewport, so a short row
        // stays at the start edge.
        scroll.setFillViewport(false);
        scroll.addView(row, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        content.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT,
                px(HomeRailGeometry.height(railScale) * railZoom + 32)));
        return row;
    }

    private TextView note(String text) {
        TextView value = label(text, 15, false); value.setTextColor(Color.rgb(180,180,190)); return value;
    }

    private void addCard(LinearLayout row, JSONObject item, String name, String image, float progress, Runnable action) {
        // Cards of the live rail are live for sizing and focus; on the non-kids recent channel rail
        // the logos are also fitted rather than cropped.
        boolean simpleChannel = row == rails[2] && !NativeProfiles.kids(app);
        // Cards on the live rail always count as "live". Elsewhere the item's kind is used, which
        // loadKind stamps before calling, with "movie" as the default.
        String cardKind = row == rails[2] ? "live" : item.optString("kind",
                "movie");
        HomeArt.Focus card = new HomeArt.Focus(app, px(6), Math.max(2, px(2)));
        GradientDrawable back = new GradientDrawable(); back.setColor(Color.rgb(24,26,34)); back.setCornerRadius(px(8));
        card.setBackground(back);
        ImageView poster = new ImageView(app);
        poster.setScaleType(simpleChannel ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        card.addView(poster, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // An empty image path is passed as an empty URL. The name and kind are still handed to the
        // artwork loader.
        app.images.loadArtwork(poster, image.isEmpty() ? "" : app.api.absolute(image), name, cardKind);
        TextView title = label(name, 11, true); title.setMaxLines(2);
        title.setPadding(px(6), px(18), px(6), px(5));
        title.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.TRANSPARENT, Color.argb(220, 0,0,0)}));
        card.addView(title, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        // The bar width is px(150) scaled by progress, with a minimum of px(6). For example,
        // progress 0.4 at scale 1 gives 60 px.
        if (progress > 0) {
            View bar = new View(app); bar.setBackgroundColor(HomeArt.RED);
            card.addView(bar, new FrameLayout.LayoutParams(Math.max(px(6), (int)(px(150) * progress)), Math.max(3, px(3)), Gravity.BOTTOM | Gravity.START));
        }
        card.setContentDescription(name); card.setOnClickListener(v -> action.run());
        // The card size and focus style both come from cardKind, so live cards follow the live
        // sizing and focus rules.
        NativeFocus.apply(app, card, cardKind); float cardScale = homeCardScale(cardKind);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px(HomeRailGeometry.width(cardScale)),
                px(HomeRailGeometry.height(cardScale)));
        params.setMarginEnd(px(10)); row.addView(card, params);
    }

    /**
     * Runs after construction. chooseHero runs first so a configured or kids background shows
     * before any rail data arrives.
     */
    private void start() {
        chooseHero();
        loadMatches();
        for (int i = 0; i < 3; i++) loadKind(i);
    }

    /**
     * Index 2 uses local history for non-kids profiles or a server request for kids. Indexes 0 and
     * 1 are skipped when their section is off, and otherwise request the 30 most recent items.
     */
    private void loadKind(final int index) {
        final String kind = kinds[index]; final LinearLayout row = rails[index];
        if (index == 2) {
            if (NativeProfiles.kids(app)) {
                loadKidsChannels(row);
                return;
            }
            row.removeAllViews();
            // The live history is resolved through local packages, and at most 10 cards are shown.
            JSONArray history = LocalLivePackages.items(app, app.vault.liveHistory());
            View heading = (View) row.getParent();
            boolean empty = history.length() <= 0;
            heading.setVisibility(empty ? View.GONE : View.VISIBLE);
            // The rail's title is the content child just before its scroller, because section() is
            // always called immediately before rail().
            int titleIndex = content.indexOfChild(heading) - 1;
            if (titleIndex >= 0)
                content.getChildAt(titleIndex).setVisibility(empty ? View.GONE : View.VISIBLE);
            for (int i = 0; i < history.length() && i < 10; i++) {
                final JSONObject item = history.optJSONObject(i);
                if (item != null) addCard(row, item, item.optString("name"), item.optString("image"), 0, () -> app.openItem("live", item));
            }
            return;
        }
        // A disabled section still sets an empty array so chooseHero's automatic mode is not left
        // waiting for this kind.
        if (index < 2 && !on(kind)) {
            if (index == 0) movies = new JSONArray();
            else series = new JSONArray();
            chooseHero();
            return;
        }
        app.get("?action=items&kind=" + kind + "&limit=30&order=recent", new TvApi.Callback() {
            public void success(Object value) {
                // Responses that arrive after the user has left this screen are ignored.
                if (!app.isCurrent(root)) return;
                JSONObject response = (JSONObject) value; JSONArray items = response.optJSONArray("items"); row.removeAllViews();
                if (items == null || items.length() == 0) row.addView(note(t("railEmpty")));
                else for (int i = 0; i < items.length() && i < 30; i++) {
                    JSONObject item = items.optJSONObject(i); if (item == null) continue;
                    final String itemKind = kind;
                    // Stamps the kind on the item so addCard sizes the card correctly. openItem
                    // receives the same kind.
                    try { item.put("kind", itemKind); } catch (JSONException ignored) {}
                    addCard(row, item, item.optString("name"), item.optString("image"), 0, () -> app.openItem(itemKind, item));
                }
                // A missing items array is stored as an empty array, which unblocks chooseHero.
                if (index == 0) movies = items == null ? new JSONArray() : items; else if (index == 1) series = items == null ? new JSONArray() : items;
                chooseHero();
            }
            public void failure(String error) {
                if (!app.isCurrent(root)) return;
                // The retry pill puts back the loading note and reruns the same index.
                row.removeAllViews(); row.addView(pill(app.strings.text(error) + "  ·  " + t("retry"), false, () -> { row.removeAllViews(); row.addView(note(t("loading"))); loadKind(index); }));
                // Failure also stores an empty array so the hero choice can proceed with whatever
                // the other kind returned.
                if (index == 0) movies = new JSONArray(); else if (index == 1) series = new JSONArray(); chooseHero();
            }
        });
    }

    /**
     * Kids live rail from the server. It shows every returned item, with the server limit of 30 as
     * the only cap, and does not touch the hero.
     */
    private void loadKidsChannels(final LinearLayout row) {
        app.get("?action=items&kind=live&limit=30&order=recent", new TvApi.Callback() {
            public void success(Object value) {
                if (!app.isCurrent(root)) return;
                row.removeAllViews();
                JSONArray items = ((JSONObject) value).optJSONArray("items");
                if (items == null || items.length() == 0) {
                    row.addView(note(t("railEmpty")));
                    return;
                }
                int count = items.length();
                for (int i = 0; i < count; i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item != null)
                        addCard(row, item,
                                item.optString("name"),
                                item.optString("image"), 0,
                                () -> app.openItem("live", item));
                }
            }
            public void failure(String error) {
                if (!app.isCurrent(root)) return;
                row.removeAllViews();
                row.addView(pill(app.strings.text(error) + " · " + t("retry"),
                        false, () -> loadKidsChannels(row)));
            }
        });
    }

    /**
     * Precedence order: customer backgrounds when enabled and not failed, then the kids gallery,
     * then the brand's home catalog settings with mode off, custom or auto.
     */
    private void chooseHero() {
        if (CustomerBackgroundPreferences.enabled(app) && !customerBackgroundFallback) {
            // Bound only once. The callback releases the binding, marks the fallback and reruns
            // chooseHero through the branches below.
            if (customerBackgrounds == null)
                customerBackgrounds = CustomerBackgrounds.bind(app, root, hero,
                        "home", () -> {
                            // Customer backgrounds failed: fall back to the regular hero choice.
                            customerBackgroundFallback = true;
                            if (customerBackgrounds != null)
                                customerBackgrounds.release();
                            customerBackgrounds = null;
                            heroChosen = false;
                            chooseHero();
                        });
            heroScrim.setVisibility(View.VISIBLE);
            // Returns before the catalog logic, so customer backgrounds replace the hero choice
            // entirely.
            heroChosen = true; return;
        }
        if (NativeProfiles.kids(app)) {
            // kidsGalleryBound stays false after a failed bind, so a later call tries again.
            if (!kidsGalleryBound)
                kidsGalleryBound = KidsBackgroundCycle.bind(app, root, hero);
            // A kids profile never falls back to a catalog poster.
            if (!kidsGalleryBound) hero.setImageDrawable(null);
            heroScrim.setVisibility(View.VISIBLE);
            heroChosen = true;
            return;
        }
        if (heroChosen) return;
        JSONObject catalogBackgrounds = app.brand.optJSONObject("catalogBackgrounds");
        JSONObject backgroundConfig = catalogBackgrounds == null ? null : catalogBackgrounds.optJSONObject("home");
        String mode = backgroundConfig == null ? "auto" : backgroundConfig.optString("mode", "auto");
        // Opacity is clamped to 0–100 and applied as alpha. At 0, the scrim is hidden as well.
        int opacity = backgroundConfig == null ? 100 : Math.max(0, Math.min(100, backgroundConfig.optInt("opacity", 100)));
        hero.setAlpha(opacity / 100f);
        root.setBackgroundColor(NativeListBackground.color(
                backgroundConfig == null ? "inherit" : backgroundConfig.optString("solidColor", "inherit")));
        heroScrim.setVisibility(mode.equals("off") || opacity == 0 ? View.GONE : View.VISIBLE);
        if (mode.equals("off")) {
            heroChosen = true;
            hero.setImageDrawable(null);
            return;
        }
        // Custom mode picks one configured image at random, skipping empty and "null" entries.
        // With none left, the hero image is not changed.
        if (mode.equals("custom")) {
            heroChosen = true;
            JSONArray customImages = backgroundConfig.optJSONArray("images");
            ArrayList<String> configuredImages = new ArrayList<>();
            for (int i = 0; customImages != null && i < customImages.length(); i++) {
                String imagePath = customImages.optString(i);
                if (!imagePath.isEmpty() && !imagePath.equals("null")) configuredImages.add(imagePath);
            }
            if (!configuredImages.isEmpty())
                app.images.loadHero(hero, app.api.absolute(
                        configuredImages.get(new Random().nextInt(configuredImages.size()))));
            return;
        }
        // Auto mode waits until both movie and series loads have settled, so the first call from
        // start() usually returns here.
        if (movies == null || series == null) return;
        heroChosen = true;
        ArrayList<JSONObject> candidates = new ArrayList<>();
        for (int i = 0; i < movies.length(); i++) if (movies.optJSONObject(i) != null) candidates.add(movies.optJSONObject(i));
        for (int i = 0; i < series.length(); i++) if (series.optJSONObject(i) != null) candidates.add(series.optJSONObject(i));
        if (candidates.isEmpty()) return;
        // Chooses uniformly among all movie and series objects. An empty or "null" image leaves
        // the hero unchanged, and heroChosen is already set.
        String artwork = candidates.get(new Random().nextInt(candidates.size())).optString("image");
        if (!artwork.isEmpty() && !artwork.equals("null")) app.images.loadHero(hero, app.api.absolute(artwork));
    }

    private void loadMatches() { loadMatches(false); }
    /**
     * Does nothing for kids or when the match row was never built. MatchRefresh is created once
     * with the no-argument loader. Each call bumps the generation and shows a loading note, and
     * forceFresh adds fresh=1 to the request.
     */
    private void loadMatches(boolean forceFresh) {
        if (NativeProfiles.kids(app)) return;
        if (matchRow == null) return;
        if (matchRefresh == null) matchRefresh = new MatchRefresh(root, this::loadMatches);
        final int generation = ++matchGen; matchRow.removeAllViews(); matchRow.addView(note(t("loading")));
        String date = app.api.today();
        app.get("?action=matches&schedule=table&date=" + date + (forceFresh ? "&fresh=1" : ""), new TvApi.Callback() {
            public void success(Object value) {
                if (generation != matchGen || !app.isCurrent(root)) return;
                matchRow.removeAllViews(); JSONObject data = (JSONObject) value;
                CachedMatchClock.present(data, NativeProfiles.config(app));
                String availability = data.optString("availability");
                if (!availability.isEmpty()) {
                    // Each availability message comes from a three-entry array indexed by the
                    // language index, so that index must be 0, 1 or 2.
                    String message = availability.equals("MATCH_PACKAGES_NOT_CONFIGURED") ? new String[]{"حدّد باقة Match واعتمدها من اللوحة لعرض المباريات.", "Configurez et approuvez un bouquet Match dans le panneau.", "Select and approve a Match package in the panel."}[app.strings.index()] : availability.equals("MATCH_CHANNELS_NOT_LINKED") ? new String[]{"لا توجد قنوات مرتبطة بالمباريات داخل باقة Match.", "Aucune chaîne liée aux matchs dans le bouquet Match.", "No linked match channels in the Match package."}[app.strings.index()] : new String[]{"مصدر المباريات غير متاح. حاول التحديث لاحقًا.", "Source des matchs indisponible. Réessayez.", "Match source unavailable. Please retry."}[app.strings.index()];
                    matchRow.addView(note(message)); return;
                }
                ArrayList<JSONObject> live = new ArrayList<>(); ArrayList<Boolean> manual = new ArrayList<>();
                JSONArray manualItems = data.optJSONArray("manual");
                JSONArray scheduleItems = data.optJSONArray("matches");
                // Playable manual entries come first, then playable scheduled ones. A parallel
                // list records which were manual so the click handler can tell them apart.
                for (int i = 0; manualItems != null && i < manualItems.length(); i++) if (manualItems.optJSONObject(i) != null && manualItems.optJSONObject(i).optBoolean("playable")) { live.add(manualItems.optJSONObject(i)); manual.add(true); }
                for (int i = 0; scheduleItems != null && i < scheduleItems.length(); i++) if (scheduleItems.optJSONObject(i) != null && scheduleItems.optJSONObject(i).optBoolean("playable")) { live.add(scheduleItems.optJSONObject(i)); manual.add(false); }
                // The heading count is set before the lookup check, so it shows even when the row
                // only shows a note.
                matchHeading.setText(t("md") + " (" + live.size() + ")");
                if ("unavailable".equals(data.optString("channelLookupStatus"))) { matchRow.addView(note(t("unavailable"))); return; }
                if (live.isEmpty()) { matchRow.addView(note(t("noMatches"))); return; }
                for (int i = 0; i < live.size(); i++) matchCard(live.get(i), manual.get(i));
            }
            public void failure(String error) {
                if (generation != matchGen || !app.isCurrent(root)) return;
                matchRow.removeAllViews(); matchRow.addView(note(t("unavailable") + " — " + app.strings.text(error)));
            }
        });
    }

    /**
     * Returns the first key whose value is neither empty nor the text "null", and "" when none
     * qualifies.
     */
    private String pick(JSONObject item, String... keys) {
        for (String key : keys) { String value = item.optString(key, ""); if (!value.isEmpty() && !value.equals("null")) return value; }
        return "";
    }

    /**
     * Builds a stadium-backed card with team logos, the title, a meta line, an optional
     * unavailable note and a status badge, sized by matchCardScale.
     */
    private void matchCard(JSONObject match, boolean manual) {
        float matchScale = matchCardScale();
        HomeArt.Focus card = new HomeArt.Focus(app, px(16),
                Math.max(2, px(2)));
        NativeFocus.apply(app, card, "matches");
        card.idleOutline(Color.WHITE, Math.max(2, px(2)));
        card.addView(new HomeArt.Stadium(app), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout details = new LinearLayout(app); details.setOrientation(LinearLayout.VERTICAL); details.setPadding(px(12), px(8), px(12), px(6));
        LinearLayout teams = new LinearLayout(app); teams.setGravity(Gravity.CENTER_VERTICAL);
        String homeName = pick(match, "home", "homeName"); String awayName = pick(match, "away", "awayName");
        String homeLogo = pick(match, "homeBadge", "homeLogo", "home_logo", "homeImage");
        String awayLogo = pick(match, "awayBadge", "awayLogo", "away_logo", "awayImage");
        addLogo(teams, homeLogo);
        TextView title = label(homeName + " vs " + awayName, 15 * matchScale, true);
        title.setMaxLines(2);
        teams.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        addLogo(teams, awayLogo);
        details.addView(teams);
        String time = pick(match, "time", "kickoff");
        // With no time or kickoff, a ts offset date-time is converted to local HH:mm. If parsing
        // fails, the status text is shown instead.
        if (time.isEmpty() && !pick(match, "ts").isEmpty()) {
            try { time = OffsetDateTime.parse(pick(match, "ts")).atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm")); }
            catch (Exception ignored) { time = pick(match, "status"); }
        }
        TextView meta = label(pick(match, "date") + " · " + time + (pick(match, "league").isEmpty() ? "" : "  ·  " + pick(match, "league")), 14, false);
        meta.setSingleLine(true); details.addView(meta);
        // When playable is absent, a match counts as playable only if it names a channel through
        // channelId, channelTarget or channel.
        if (!match.optBoolean("playable", !pick(match, "channelId", "channelTarget", "channel").isEmpty())) {
            TextView unavailableNote = label(MatchTuner.unavailableText(app), 12, false);
            unavailableNote.setMaxLines(2);
            unavailableNote.setTextColor(Color.rgb(255, 207, 133));
            details.addView(unavailableNote);
        }
        card.addView(details, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        String status = MatchPresentation.status(match, app.strings.index());
        // Live matches get a blinking red status badge at the top end. Other matches show a
        // non-empty status at the bottom end.
        if (match.optBoolean("live")) {
            TextView live = label(status, 11, true);
            live.setBackgroundColor(HomeArt.RED);
            live.setPadding(px(8), px(2), px(8), px(2));
            card.addView(live, new FrameLayout.LayoutParams(WRAP_CONTENT,
                    WRAP_CONTENT, Gravity.TOP | Gravity.END));
            new MatchLiveBlink(live);
        } else if (!status.isEmpty()) {
            TextView finished = label(status, 12, true);
            finished.setPadding(px(6), px(2), px(8), px(4));
            card.addView(finished, new FrameLayout.LayoutParams(WRAP_CONTENT,
                    WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        }
        card.setContentDescription(homeName + " " + awayName);
        card.setOnClickListener(v -> app.openHomeMatch(match, manual));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px(HomeRailGeometry.width(matchScale)), px(HomeRailGeometry.height(matchScale))); params.setMarginEnd(px(10));
        matchRow.addView(card, params);
    }

    private void addLogo(LinearLayout parent, String logo) {
        // Teams without a logo get no image view, and the title takes the space through its
        // weight.
        if (logo.isEmpty()) return;
        ImageView image = new ImageView(app);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams img = new LinearLayout.LayoutParams(px(32), px(32));
        img.setMarginStart(px(4));
        img.setMarginEnd(px(8));
        parent.addView(image,img);
        app.images.load(image, app.api.absolute(logo));
    }

    /**
     * Refreshes the YouTube labels, then posts the focus request so it runs after any pending
     * layout.
     */
    void restoreFocus() {
        for (TextView label : youtubeLabels) label.setText(NativeYouTube.label(app));
        root.post(() -> { if (firstSide != null) firstSide.requestFocus(); });
    }

    /**
     * Returns false when there is no sidebar item or the sidebar already has focus, leaving back
     * handling to the caller. Otherwise it scrolls content to the top, focuses the first sidebar
     * item and consumes the press.
     */
    boolean back() { if (firstSide == null || side.hasFocus()) return false; scroll.smoothScrollTo(0, 0); firstSide.requestFocus(); return true; }
}
