/*
 * Rebuilds host screens (home menu, live TV, catalog and poster grid) by pulling their existing
 * views out of host objects through reflection and reparenting them onto a PrincePlayerStage. The
 * stage places each child in a rectangle given in 1024×454 design units and scales it to its real
 * size. PrincePlayerKit builds the new cards, buttons and labels from a five-colour palette. Each
 * public entry sets the dialog palette, runs its builder, and sends any throwable to report.
 * Global layout listeners build a string key from host state and restyle only when it changes.
 * apply rescales and recolours text throughout a view tree.
 */
package com.selrivel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Prince Player TV interface for the home, live, catalog and Netflix-style
 * screens. Host views and callbacks are reached via reflection.
 */
public final class PrincePlayerUi {
    /**
     * Holds only static helpers and nested types, so it is never instantiated.
     */
    private PrincePlayerUi() {}

    private static final String TAG = "PrincePlayerUi";
    /**
     * Design canvas size. Every stage slot below is given in these units, and PrincePlayerKit
     * scales sizes by the smaller of screen width/1024 and screen height/454.
     */
    private static final int DESIGN_WIDTH = 1024;
    private static final int DESIGN_HEIGHT = 454;
    /**
     * Pseudo category id for the favourites row built by rebuildCats. A click on it sets the
     * host's favourites flag and leaves categoryId unchanged.
     */
    private static final String FAV = "__fav";
    /**
     * View tag key holding a TextView's unscaled text size as a Float. walk reads it, so repeated
     * apply calls scale from the same base instead of compounding.
     */
    private static final int TAGKEY = 2113929217;
    /**
     * Further view tag keys. KEY_KEEP marks text whose colour walk must not replace, KEY_SEL marks
     * the selected category row, and KEY_HIST the history row. KEY_BADGE marks a rating badge
     * already added, and KEY_H0 stores a row's original height.
     */
    private static final int KEY_KEEP = 2129657858, KEY_SEL = 2129657859,
            KEY_HIST = 2129657862, KEY_BADGE = 2129657860, KEY_H0 = 2129657863;
    /**
     * Tag key under which reflow stores a tile's JSON item, so a later reflow without a library
     * still has the item for its rating badge.
     */
    private static final int KEY_ITEM = 2129657861;
    /**
     * Per-host state for the poster-grid re-render: activity, colours, font, scale and the count
     * label. Weak keys let a discarded host drop out without an explicit removal.
     */
    private static final WeakHashMap<Object, Object[]> netflixStates =
            new WeakHashMap<Object, Object[]>();

    /**
     * Finds a static PrincePlayerTheme method with this name that takes one parameter accepting
     * the activity and returns String, then calls it. A missing class or method, a failing call,
     * or a null result all yield an empty string, so callers never get null.
     */
    private static String themeString(Activity app, String method) {
        try {
            Class<?> theme = Class.forName("com.selrivel.app.PrincePlayerTheme");
            for (Method m : theme.getDeclaredMethods()) {
                if (!m.getName().equals(method) || m.getParameterTypes().length != 1
                        || !m.getParameterTypes()[0].isInstance(app)
                        || m.getReturnType() != String.class) continue;
                m.setAccessible(true);
                Object value = m.invoke(null, app);
                return value == null ? "" : value.toString();
            }
        } catch (Throwable ignored) {}
        return "";
    }

    /**
     * True only when the theme's listStyle is exactly compact-square. An empty theme answer
     * selects the regular style.
     */
    private static boolean compact(Activity app) {
        return "compact-square".equals(themeString(app, "listStyle"));
    }

    /**
     * Rounds a row's corners through PrincePlayerCorners and an outline clip: 12 scaled units
     * normally, square when compact. With fixHeight, the first positive layout height is saved
     * under KEY_H0 and compact mode shrinks it to 78% of that base. For example, 50 px becomes 39,
     * and switching back restores 50 because the base is never overwritten.
     */
    private static void roundRow(PrincePlayerKit k, View row, boolean compact,
                                 boolean fixHeight) {
        final float radius = k.px(compact ? 0f : 12f);
        PrincePlayerCorners.bind(row, radius);
        row.setClipToOutline(true);
        row.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline out) {
                out.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
        // Rows not asked to fix their height, or without layout params yet, keep their height.
        if (!fixHeight || row.getLayoutParams() == null) return;
        ViewGroup.LayoutParams lp = row.getLayoutParams();
        Object base = row.getTag(KEY_H0);
        // Only a positive height is captured, so a match_parent (-1) or wrap_content (-2) row
        // never gets a base and never resizes.
        if (base == null && lp.height > 0) {
            row.setTag(KEY_H0, lp.height);
            base = lp.height;
        }
        if (base instanceof Integer) {
            int h = compact ?
                    Math.round(((Integer) base).intValue() * 0.78f) : ((Integer) base).intValue();
            // setLayoutParams runs only when the height really differs, so calling this from a
            // global layout listener does not keep requesting layout.
            if (lp.height != h) { lp.height = h; row.setLayoutParams(lp); }
        }
    }

    // ------------------------------------------------------------ navigation
    static void navTo(Activity app, String target) {
        // Opens the first NativeMenu section whose type equals target, that is enabled, and that
        // the brand's sections object does not switch off. Kids profiles may open only live, movie
        // or series. If no section qualifies, an info dialog explains this. Reflection failures
        // and exceptions thrown inside NativeMenu.open both go to reportAction.
        try {
            Object sections = scall("com.selrivel.app.NativeMenu", "sections", app);
            if (!(sections instanceof JSONArray)) {
                throw new IllegalStateException("NativeMenu.sections unavailable");
            }
            JSONArray arr = (JSONArray) sections;
            Object brand = get(app, "brand");
            // A missing brand, or a brand without sections, leaves bs null, which allows every
            // section.
            JSONObject bs = (brand instanceof JSONObject ? (JSONObject) brand : new JSONObject())
                    .optJSONObject("sections");
            final boolean kids = kids(app);
            JSONObject found = null;
            for (int i = 0; i < arr.length() && found == null; i++) {
                JSONObject sec = arr.optJSONObject(i);
                if (sec == null || !sec.optBoolean("enabled", true)
                        || !target.equals(sec.optString("type"))) continue;
                if (kids && !target.equals("live") && !target.equals("movie")
                        && !target.equals("series")) continue;
                if (bs != null && !bs.optBoolean(target, true)) continue;
                found = sec;
            }
            if (found == null) {
                info(app, "Section indisponible", "Cette section n'est pas "
                        + "disponible pour ce profil ou cette marque.", false);
                return;
            }
            Method open = null;
            // If several two-argument open methods are declared, the last one found is used.
            for (Method m : Class.forName("com.selrivel.app.NativeMenu").getDeclaredMethods()) {
                if (m.getName().equals("open") && m.getParameterTypes().length == 2) open = m;
            }
            if (open == null) throw new NoSuchMethodException("NativeMenu.open");
            open.setAccessible(true);
            open.invoke(null, app, found);
        } catch (InvocationTargetException ite) {
            // Unwrapping makes the dialog name the exception open itself threw rather than the
            // reflection wrapper.
            reportAction(app, "navigation", ite.getCause() == null ? ite : ite.getCause());
        } catch (Throwable t) {
            reportAction(app, "navigation", t);
        }
    }

    /**
     * Walks the class and its superclasses for a declared field and makes it accessible. Returns
     * null when no class in the chain declares it.
     */
    private static Field find(Class<?> c, String n) {
        while (c != null) {
            try { Field f = c.getDeclaredField(n); f.setAccessible(true); return f; }
            catch (Exception ignored) {}
            c = c.getSuperclass();
        }
        return null;
    }
    /**
     * Reads a field reflectively. A null object, a missing field or an access failure all give
     * null, so callers cannot tell an absent field from a null value.
     */
    private static Object get(Object o, String n) {
        if (o == null) return null;
        try { Field f = find(o.getClass(), n); return f != null ? f.get(o) : null; }
        catch (Exception e) { return null; }
    }
    /**
     * Writes a field. Returns false when the field is missing or the value does not fit its type.
     */
    private static boolean put(Object o, String n, Object v) {
        try { Field f = find(o.getClass(), n); if (f == null) return false; f.set(o, v); return true; }
        catch (Exception e) { return false; }
    }
    /**
     * Matches by name and parameter count only. Parameter types are not compared, so any overload
     * with that arity counts.
     */
    private static boolean has(Object o, String n, int params) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(n) && m.getParameterTypes().length == params) return true;
        return false;
    }
    /**
     * Invokes the first method in the class chain whose name and argument count match. A failing
     * candidate is logged and the search continues to later matches. A null result can therefore
     * mean a missing method, failed calls or a void method.
     */
    private static Object call(Object o, String n, Object... args) {
        if (o == null) return null;
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(n) && m.getParameterTypes().length == args.length)
                    try { m.setAccessible(true); return m.invoke(o, args); }
                    catch (Exception e) { Log.w(TAG, "call " + n, e); }
        return null;
    }

    /**
     * Static counterpart of call for a class named by string. Every failure is swallowed and
     * returns null.
     */
    private static Object scall(String c, String m, Object... items) {
        try { for (Method x : Class.forName(c).getDeclaredMethods())
            if (x.getName().equals(m) && x.getParameterTypes().length == items.length)
                try { x.setAccessible(true); return x.invoke(null, items); } catch (Exception e) {}
        } catch (Exception ignored) {}
        return null;
    }

    private static String translate(Activity a, String s) {
        Object r = scall("com.selrivel.app.HomeText", "t", a, s); return r == null ? "" : r.toString();
    }

    /**
     * Only a Boolean TRUE from NativeProfiles.kids counts. A missing method or a failure means a
     * standard profile.
     */
    private static boolean kids(Activity a) {
        return Boolean.TRUE.equals(scall("com.selrivel.app.NativeProfiles", "kids", a));
    }

    /**
     * Replaces the alpha byte of an ARGB colour. For example, alpha(0xFF102030, 242) gives
     * 0xF2102030. a is expected to be in 0..255, since larger values spill past the top byte.
     */
    private static int alpha(int color, int a) { return (color & 0x00FFFFFF) | (a << 24); }

    /**
     * A null or blank family gives the default face, and so does any failure to create the named
     * one.
     */
    private static Typeface typeface(String family, int style) {
        try { return family == null || family.trim().isEmpty() ? Typeface.create(Typeface.DEFAULT, style) : Typeface.create(family, style); }
        catch (Throwable t) { return Typeface.create(Typeface.DEFAULT, style); }
    }

    /**
     * Builds the 44-unit top bar on a stage: a translucent background, a border line, a home tab,
     * and one tab per live, movie or series section the brand leaves enabled. A search box runs
     * the given callback. The tab whose token equals active is drawn selected and in the accent
     * colour.
     */
    private static void nav(final PrincePlayerKit k, final PrincePlayerStage stage,
            final Activity app, String active, final Runnable search) {
        View bar = new View(app);
        bar.setBackgroundColor(alpha(k.bg, 242)); stage.add(bar, 0, 0, 1024, 44);
        View line = new View(app); line.setBackgroundColor(k.brd);
        // Spans y 43..45, so the border overlaps the bar's last unit and the unit below it.
        stage.add(line, 0, 43, 1024, 45);
        Object b = get(app, "brand"); JSONObject sections = b instanceof JSONObject ?
                ((JSONObject) b).optJSONObject("sections") : null;
        stage.add(nav(k, "Accueil", false, new Runnable() { public void run() {
            invoke(app, app, "openHome"); } }), 56, 4, 164, 40);
        String[] tokens = { "live", "movie", "series" };
        String[] labels = { "En direct", "Films", "S\u00e9ries" };
        // Left and right tab edges in design units. Each tab is inset by 2 units on both sides, so
        // the live tab occupies 174..302.
        int[] left = { 172, 306, 413 }, right = { 304, 413, 527 };
        for (int i = 0; i < 3; i++) {
            // A disabled tab is skipped but its slot stays empty, so later tabs keep their fixed
            // positions.
            if (sections != null && !sections.optBoolean(tokens[i], true)) continue;
            final String token = tokens[i];
            boolean current = token.equals(active);
            Runnable href = current ? new Runnable() { public void run() {
                navTo(app, token); } }
                : new Runnable() { public void run() { navTo(app, token); } };
            stage.add(nav(k, labels[i], current, href), left[i] + 2, 4, right[i] - 2, 40);
        }
        FrameLayout searchView = new FrameLayout(app);
        // Focused and pressed states come from k.sel, with an 18-unit radius that makes the search
        // box pill-shaped.
        searchView.setBackground(k.sel(alpha(k.panel, 224), 18));
        searchView.setFocusable(true); searchView.setClickable(true);
        LinearLayout row = new LinearLayout(app); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(k.px(12), 0, k.px(12), 0);
        row.addView(k.icon(8, k.muted()), new LinearLayout.LayoutParams(k.px(14), k.px(14)));
        TextView text = k.tv("Rechercher", 12, false, k.muted());
        text.setPadding(k.px(8), 0, 0, 0); row.addView(text);
        searchView.addView(row, new FrameLayout.LayoutParams(-1, -1));
        searchView.setContentDescription("Rechercher");
        searchView.setTag("player-header-search");
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { search.run(); } });
        stage.add(searchView, 557, 6, 783, 38);
    }

    /**
     * Creates one focusable, clickable header tab that fills its stage slot. The label is tagged
     * KEY_KEEP, so apply keeps the accent or text colour chosen here instead of treating
     * near-white text as themable.
     */
    private static View nav(final PrincePlayerKit k, String label, boolean selected,
                            final Runnable action) {
        FrameLayout v = new FrameLayout(k.a);
        v.setBackground(k.sel(0, 6)); v.setFocusable(true); v.setClickable(true);
        TextView t = k.tv(label, 17, selected, selected ? k.acc : k.txt);
        t.setGravity(Gravity.CENTER); t.setTag(KEY_KEEP, Boolean.TRUE); v.addView(t,
                new FrameLayout.LayoutParams(-1, -1)); v.setContentDescription(label);
        v.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View x) { action.run(); } }); return v;
    }

    /**
     * Shows a list dialog of labels and clicks the view at the chosen index. Entries and labels
     * are matched by position, so both lists must be built in step. An empty entry list shows a
     * toast instead.
     */
    private static void plusMenu(final Activity app, final List<View> entries, List<String> labels) {
        if (entries.isEmpty()) {
            Toast.makeText(app, PrincePlayerLanguage.t(app, "Aucune autre action"), Toast.LENGTH_SHORT).show();
            return;
        }
        new PrincePlayerUi.DialogBuilder(app).setItems(labels.toArray(new String[0]),
            new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d, int index) {
                // The dialog is dismissed before the click so any screen the target opens is not
                // covered by it. Null entries are ignored.
                d.dismiss(); View target = entries.get(index); if (target != null) target.performClick(); } })
            .setNegativeButton("Fermer", null).show();
    }
    // -------------------------------------------------------------- home menu
    private static View findKeyed(View root, int key) {
        // Depth-first pre-order search for the first view with any value under key. The root
        // itself is returned when it is tagged.
        if (root.getTag(key) != null) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findKeyed(g.getChildAt(i), key);
                if (found != null) return found;
            }
        }
        return null;
    }
    /**
     * Returns the first non-blank trimmed text found depth-first. Only when no descendant has text
     * does it fall back to this view's content description, and then to an empty string.
     */
    private static String labelOf(View v) {
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.toString().trim().length() > 0)
                return text.toString().trim();
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                String s = labelOf(g.getChildAt(i));
                if (!s.isEmpty()) return s;
            }
        }
        CharSequence description = v.getContentDescription();
        return description == null ? "" : description.toString();
    }

    /**
     * Depth-first search for the first focusable view, the root included. Returns null when
     * nothing in the tree is focusable.
     */
    private static View firstFocusable(View v) {
        if (v.isFocusable()) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = firstFocusable(g.getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Public entry for the home screen. The palette is set before building, so failure dialogs
     * shown by report use the same colours. Any throwable from the builder, including its own
     * mismatch checks, ends in report.
     */
    public static void home(final Activity app, final Object host, final int[] colors,
                            final String font, float scale) {
        PrincePlayerDialogs.setPalette(colors, font);
        try { homeImpl(app, host, colors, font, scale); } catch (Throwable t) { report(app, t); }
    }

    /**
     * Requires host fields root and side. hero, heroScrim and scroll are optional and only hidden.
     * Sections and side-menu views are paired by index. Live, movie and series views become cards,
     * and the remaining views are hidden but reachable through the Plus menu. The poster frame
     * fills itself later from host data.
     */
    private static void homeImpl(final Activity app, final Object host, final int[] colors,
                                 final String font, float scale) {
        // need throws when root or side is absent or of another type, so the rebuild stops before
        // any view is changed.
        FrameLayout root = (FrameLayout) need(host, "root", FrameLayout.class);
        final LinearLayout side = (LinearLayout) need(host, "side", LinearLayout.class);
        ImageView hero = (ImageView) get(host, "hero");
        View scrim = (View) get(host, "heroScrim");
        View scroll = (View) get(host, "scroll");

        // Visible sections in NativeMenu order; the side menu holds one view per
        // section followed by the settings view.
        Object sectionsValue = scall("com.selrivel.app.NativeMenu", "sections", app);
        if (!(sectionsValue instanceof JSONArray)) {
            throw new IllegalStateException("NativeMenu.sections unavailable");
        }
        JSONArray natives = (JSONArray) sectionsValue;
        Object brandSrc = get(app, "brand");
        JSONObject brandSections = (brandSrc instanceof JSONObject ? (JSONObject) brandSrc
                : new JSONObject()).optJSONObject("sections");
        boolean kidsMode = kids(app);
        List<JSONObject> sections = new ArrayList<JSONObject>();
        for (int i = 0; i < natives.length(); i++) {
            JSONObject s = natives.optJSONObject(i);
            // Disabled sections are skipped here. Because matching is by index, they must also be
            // absent from the side menu.
            if (s == null || !s.optBoolean("enabled", true)) continue;
            String ty = s.optString("type");
            // Kids profiles see only live, movie, series and youtube sections.
            if (kidsMode && !(ty.equals("live") || ty.equals("movie") || ty.equals("series") || ty.equals("youtube"))) continue;
            // youtube and link sections are added regardless of the brand's visibility switches.
            if (ty.equals("youtube") || ty.equals("link")) { sections.add(s); continue; }
            // Sports and matches follow the brand's live switch. For example, sections
            // {live:false} hides a sports section too.
            String visibilityKey = ty.equals("sports") || ty.equals("matches") ? "live" : ty;
            if (brandSections == null || brandSections.optBoolean(visibilityKey, true)) sections.add(s);
        }

        // Views are matched to sections by index, so the counts must agree.
        if (side.getChildCount() != sections.size() + 1) {
            // A count mismatch aborts before the side menu is cleared, so the host screen stays as
            // it was.
            throw new IllegalStateException("home menu mismatch: "
                    + side.getChildCount() + " views vs " + (sections.size() + 1)
                    + " sections");
        }

        // The kit is built only after validation, so nothing is created for a host that fails the
        // checks.
        PrincePlayerKit k = new PrincePlayerKit(app, colors, font, scale);
        List<View> fallback = new ArrayList<View>();
        for (int i = 0; i < side.getChildCount(); i++) fallback.add(side.getChildAt(i));
        // The last side child is the settings view, as guaranteed by the count check above.
        View settings = fallback.get(fallback.size() - 1);
        List<View> more = new ArrayList<View>();
        List<String> titles = new ArrayList<String>();
        View live = null, movies = null, series = null;
        // Live, movie and series views get their own cards; every other section
        // is offered in the Plus menu.
        for (int i = 0; i < sections.size(); i++) {
            JSONObject s = sections.get(i); String type = s.optString("type"); View source =
                    fallback.get(i);
            // Only the first view of each of these types gets a card. A second live section, for
            // instance, goes to the Plus menu with the others.
            if (type.equals("live") && live == null) live = source;
            else if (type.equals("movie") && movies == null) movies = source;
            else if (type.equals("series") && series == null) series = source;
            else { more.add(source); String title = labelOf(source);
                // Falls back to the section type when the view has no readable text or
                // description.
                titles.add(title.isEmpty() ? type : title); }
        }
        View focus = null;
        // The first focusable view of another LinearLayout under root is the
        // profile chooser; it is offered in the Plus menu.
        for (int i = 0; i < root.getChildCount(); i++) {
            // Looks for another LinearLayout directly under root, excluding side and scroll, that
            // contains a focusable view.
            View child = root.getChildAt(i);
            if (child instanceof LinearLayout && child != side
                    && child != scroll && child.getParent() == root
                    && (focus = firstFocusable(child)) != null) break;
            // Reached only for a rejected child. Clearing focus ensures a loop that finds no match
            // ends with null.
            focus = null;
        }

        root.setBackground(k.rootBg());
        if (scrim != null) scrim.setVisibility(View.GONE);
        if (scroll != null) scroll.setVisibility(View.GONE);
        if (hero != null) hero.setVisibility(View.GONE);
        // When side sits inside another container, it is moved directly under root at full size
        // and the old container is hidden. Otherwise it only receives full-size params.
        if (side.getParent() != root && side.getParent() instanceof ViewGroup) {
            ViewGroup old = (ViewGroup) side.getParent();
            old.removeView(side);
            root.addView(side, new FrameLayout.LayoutParams(-1, -1));
            old.setVisibility(View.GONE);
        } else {
            side.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        }
        // The original menu views were captured in fallback before this clear. The needed ones are
        // re-added below, as adopted card sources or as hidden orphans.
        side.removeAllViews(); side.setPadding(0, 0, 0, 0);
        side.setGravity(Gravity.TOP | Gravity.START);

        PrincePlayerStage stage = new PrincePlayerStage(app);
        PrincePlayerIntroBackground.attachPlayer(app, stage);
        PrincePlayerHomeBackdrop.attach(app, host, stage);
        // The stage fills side, and every slot below is in 1024×454 design units.
        side.addView(stage, new LinearLayout.LayoutParams(-1, -1));
        // Each card occupies its own absolute slot in the stage.
        if (live != null) stage.add(k.card(0, "En direct", "Watch live channels in real time",
                PrincePlayerKit.CARD_LIVE, live, null), 64, 92, 259, 401);
        // Movies and series cards stack in the middle column, at y 92..175 and 185..267.
        if (movies != null) stage.add(k.card(1, "Films", "Browse and watch thousands of movies",
                PrincePlayerKit.CARD_STACK, movies, null), 273, 92, 605, 175);
        if (series != null) stage.add(k.card(2, "Séries", "Binge the best TV shows and seasons",
                PrincePlayerKit.CARD_STACK, series, null), 273, 185, 605, 267);
        // The sport card is created even without a sports section. With no view to adopt, it runs
        // navTo(sports), which shows the unavailable-section dialog.
        View sportButton = null;
        for (int i = 0; i < sections.size() && i < fallback.size(); i++) {
            if ("sports".equals((sections.get(i)).optString("type"))) {
                sportButton = fallback.get(i); break;
            }
        }
        stage.add(k.card(13, "Sport", "Chaînes sportives",
                PrincePlayerKit.CARD_HEADER, sportButton, new Runnable() {
            public void run() { navTo(app, "sports"); } }), 273, 277, 432, 340);
        // The account button is never placed on the stage. It exists only as a Plus menu entry.
        final View accountSettings = k.button("Compte", -1, true,
                new Runnable() { public void run() { accountDialog(app); } });
        more.add(accountSettings); titles.add(PrincePlayerLanguage.t(app, "Compte"));
        // Opens a confirmation dialog. On confirm, the activity's logout method is invoked
        // reflectively, and failures are reported through reportAction.
        stage.add(k.card(4, "Changer la playlist", "Switch your playlist",
                PrincePlayerKit.CARD_HEADER, null, new Runnable() { public void run() {
            new AlertDialog.Builder(app).setTitle("Changer la playlist")
                .setMessage("Se déconnecter du compte actuel pour choisir un autre compte / Host ? La procédure de déconnexion originale de Prince Ultra sera utilisée.")
                .setNegativeButton("Annuler", null).setPositiveButton("Se déconnecter", (d, w) -> invoke(app, app, "logout")).show(); } }), 445, 277, 605, 340);
        // Adopts the host's settings view, so clicks on this card reach that view's own listener.
        stage.add(k.card(5, "Paramètres", "", PrincePlayerKit.CARD_HEADER, settings, null), 273, 350, 375, 407);
        // On confirm, calls the activity's refreshBrand with TRUE, reporting any failure.
        stage.add(k.card(6, "Recharge", "", PrincePlayerKit.CARD_HEADER, null, new Runnable() { public void run() {
            new AlertDialog.Builder(app).setTitle("Recharge / Actualiser")
                .setMessage("Actualiser le contenu avec la fonction originale de Prince Ultra ? Cette action ne renouvelle pas l'abonnement.")
                .setNegativeButton("Annuler", null).setPositiveButton("Actualiser", (d, w) -> invoke(app, app, "refreshBrand", Boolean.TRUE)).show(); } }), 388, 350, 490, 407);
        View matches = null, youtube = null;
        for (int i = 0; i < sections.size() && i < fallback.size(); i++) {
            String type = (sections.get(i)).optString("type");
            // With several matches or youtube sections the last one wins, unlike the first-wins
            // rule for the main cards.
            if ("matches".equals(type)) matches = fallback.get(i);
            if ("youtube".equals(type)) youtube = fallback.get(i);
        }
        // clockPill adds the header bar and clock labels to the stage itself, then returns the bar
        // so the Plus button can be appended to it.
        LinearLayout clock = clockPill(k, stage, app, matches, youtube);
        // Finishes the activity directly, without confirmation.
        stage.add(k.card(7, "QUITTER", "", PrincePlayerKit.CARD_HEADER, null,
                new Runnable() { public void run() { app.finish(); } }), 503, 350, 605, 407);

        // Poster frame with title, metadata and rating.
        FrameLayout posterFrame = new FrameLayout(app);
        // Panel fill at alpha 204 with a one-unit border and radius 12, matching the outline clip
        // below.
        posterFrame.setBackground(k.shape(alpha(k.panel,204), k.brd, 1f, 12));
        // The outline clip makes the cropped artwork follow the frame's rounded corners.
        final int posterRadius = k.px(12); posterFrame.setClipToOutline(true);
        posterFrame.setOutlineProvider(new ViewOutlineProvider() { @Override public void getOutline(View v, Outline o) {
            o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), posterRadius); } });
        final ImageView featured = new ImageView(app);
        featured.setScaleType(ImageView.ScaleType.CENTER_CROP);
        posterFrame.addView(featured, new FrameLayout.LayoutParams(-1, -1));
        View fade = new View(app); fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0x00000000, 0xDD000000 })); posterFrame.addView(fade,
                new FrameLayout.LayoutParams(-1, -1));
        LinearLayout meta = new LinearLayout(app); meta.setOrientation(LinearLayout.VERTICAL);
        meta.setPadding(k.px(22), 0, k.px(22), k.px(18));
        // Placeholder until fill finds an item. The three labels are KEY_KEEP, so apply leaves
        // their white, grey and gold colours alone.
        final TextView featuredTitle = k.tv("Chargement...", 24, true, 0xFFFFFFFF);
        final TextView featuredRating = k.tv("", 13, false, 0xFFFFD25A);
        final TextView featuredMeta = k.tv("", 12, false, 0xFFDDDDDD);
        featuredTitle.setTag(KEY_KEEP, Boolean.TRUE);
        featuredRating.setTag(KEY_KEEP, Boolean.TRUE);
        featuredMeta.setTag(KEY_KEEP, Boolean.TRUE);
        meta.addView(featuredTitle); meta.addView(featuredMeta); meta.addView(featuredRating);
        posterFrame.addView(meta, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        stage.add(posterFrame, 618, 92, 1006, 402);
        // Every side view not adopted into a card stays attached but hidden in a 1×1 slot. This
        // includes the views listed in the Plus menu, whose performClick still reaches their
        // listeners.
        for (View orphan : fallback) if (orphan != live && orphan != movies &&
                orphan != series && orphan != settings && orphan != sportButton) {
            orphan.setVisibility(View.GONE); stage.add(orphan, 0, 0, 1, 1);
        }

        // The profile chooser found earlier becomes the last Plus menu entry.
        if (focus != null) { more.add(focus); titles.add("Profil / Kids"); }
        FrameLayout more_btn = k.button("", 10, true, new Runnable() { public void run() {
            plusMenu(app, more, titles); } });
        more_btn.setContentDescription("Plus");
        // Fixed 40-unit-wide square-ish slot at the end of the header bar, with 4-unit vertical
        // and 6-unit trailing margins like the other header buttons.
        LinearLayout.LayoutParams planParams = new LinearLayout.LayoutParams(k.px(40), -1);
        planParams.setMargins(0, k.px(4), k.px(6), k.px(4));
        clock.addView(more_btn, planParams);
        // Removes the whole root-level branch that contains the chooser. The chooser view itself
        // stays referenced by the Plus menu.
        if (focus != null) hideHomeBrand(root, focus);

        // Fill the poster frame once movie or series data is available,
        // retrying once per second for a limited number of attempts.
        final Handler homeHandler = new Handler(Looper.getMainLooper());
        // One-element arrays let the anonymous runnable count its attempts and repost itself.
        final int[] tries = { 0 }; final Runnable[] fill = new Runnable[1];
        // Picks a featured movie, or failing that a series. With no data, it retries every second
        // while the poster is attached, for up to 12 attempts. After the twelfth miss it shows a
        // no-poster message. If the view detaches earlier, it stops without changing the text,
        // because the else branch needs 12 tries.
        fill[0] = new Runnable() { public void run() {
            // Prefer a movie poster, then a series one.
            String sourceKey = "movie";
            JSONObject item = pick(host, "movies");
            if (item == null) { sourceKey = "series"; item = pick(host, "series"); }
            if (item == null) {
                if (++tries[0] < 12 && featured.isAttachedToWindow())
                    homeHandler.postDelayed(fill[0], 1000);
                else if (tries[0] >= 12)
                    featuredTitle.setText(PrincePlayerLanguage.t(app, "Aucune affiche disponible"));
                return;
            }
            PrincePlayerLanguage.content(featuredTitle);
            featuredTitle.setText(item.optString("name"));
            String rating = item.optString("rating", "");
            // Empty or literal null ratings show nothing. For example, 7.5 is shown as (7.5).
            featuredRating.setText(rating.isEmpty() || rating.equals("null") ? "" : "(" + rating + ")");
            StringBuilder details = new StringBuilder();
            // Non-empty, non-null fields are joined with a middle-dot separator. For example, year
            // 2020 and genre Drama give 2020  ·  Drama.
            for (String field : new String[] { "year", "genre", "category" }) {
                String value = item.optString(field, "");
                if (!value.isEmpty() && !value.equals("null")) {
                    if (details.length() > 0) details.append("  ·  ");
                    details.append(value);
                }
            }
            featuredMeta.setText(details.toString());
            PrincePlayerArtwork.load(app, featured, item, sourceKey, true); } };
        // The first attempt is posted rather than run inline, so it happens after the current
        // setup finishes.
        homeHandler.post(fill[0]);
        // Applies the font, scale and colour rules to everything placed on the stage.
        apply(stage, colors, font, scale);
    }
    /**
     * Makes two passes. The first returns the first item with a non-empty, non-null image and a
     * non-empty name. Otherwise the first item with a non-blank name is used. A missing or
     * non-array field gives null.
     */
    private static JSONObject pick(Object host, String key) {
        Object value = get(host, key);
        if (!(value instanceof JSONArray)) return null;
        JSONArray source = (JSONArray) value;
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item == null) continue;
            String image = item.optString("image", "");
            if (!image.isEmpty() && !image.equals("null") && !item.optString("name", "").isEmpty())
                return item;
        }
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item != null && !item.optString("name").trim().isEmpty()) return item;
        }
        return null;
    }

    /**
     * Like get, but fails loudly: a missing, null or wrongly typed field throws an
     * IllegalStateException, which the public entries catch and report.
     */
    private static Object need(Object host, String name, Class<?> type) {
        Object value = get(host, name);
        if (value == null || !type.isInstance(value)) {
            throw new IllegalStateException("host field '" + name + "' missing or not "
                    + type.getSimpleName());
        }
        return value;
    }

    /**
     * Logs the error, then hands it to PrincePlayerTheme.failure if a two-parameter method of that
     * name exists, and stops there. Only when no such method is found, or the lookup or call
     * throws, does a generic dialog naming the exception class appear. Dialog failures are logged,
     * never rethrown.
     */
    private static void report(Activity app, Throwable error) {
        Log.e(TAG, "Prince Player UI failure", error);
        try {
            Class<?> theme = Class.forName("com.selrivel.app.PrincePlayerTheme");
            for (Method m : theme.getDeclaredMethods()) {
                if (m.getName().equals("failure")
                        && m.getParameterTypes().length == 2) {
                    m.setAccessible(true);
                    m.invoke(null, app, error);
                    return;
                }
            }
        } catch (Throwable ignored) { Log.e(TAG, "theme failure hook", ignored); }
        try {
            new PrincePlayerUi.DialogBuilder(app)
                    .setTitle("Prince Player")
                    .setMessage("Interface Prince Player indisponible : "
                            + error.getClass().getSimpleName())
                    .setPositiveButton("OK", null).show();
        } catch (Throwable ignored) { Log.e(TAG, "dialog", ignored); }
    }

    /**
     * Builder whose show goes through PrincePlayerDialogs, so every dialog built with it gets the
     * shared palette and styling. The activity is kept for that call.
     */
    private static final class DialogBuilder extends AlertDialog.Builder {
        private final Activity act;
        DialogBuilder(Activity a) { super(a); act = a; }
        @Override public AlertDialog show() { return PrincePlayerDialogs.show(act, this); }
    }

    /**
     * Message dialog with a close button. When settings is true, it adds a button that calls the
     * activity's homeSettings.
     */
    private static void info(final Activity app, String title, String msg, boolean settings) {
        AlertDialog.Builder b = new PrincePlayerUi.DialogBuilder(app).setTitle(title).setMessage(msg)
            .setNegativeButton("Fermer", null);
        if (settings) b.setPositiveButton("Paramètres", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) { invoke(app, app, "homeSettings"); } });
        PrincePlayerDialogs.show(app, b);
    }

    /**
     * Builds NativeAccountControls through its first constructor whose single parameter accepts
     * the activity, then shows it in a scrollable dialog. If the class is missing, is not a View,
     * lacks such a constructor or throws, a text summary is shown instead. The summary gives
     * viewer name, active profile, mode and the exception class.
     */
    private static void accountDialog(Activity app) {
        View details;
        try {
            Class<?> t = Class.forName("com.selrivel.app.NativeAccountControls");
            Object built = null;
            if (!View.class.isAssignableFrom(t))
                throw new IllegalStateException("NativeAccountControls is not a View");
            for (Constructor<?> c : t.getDeclaredConstructors()) {
                Class<?>[] types = c.getParameterTypes();
                if (types.length != 1 || !types[0].isInstance(app)) continue;
                c.setAccessible(true);
                built = c.newInstance(app);
                break;
            }
            if (built == null)
                throw new IllegalStateException("NativeAccountControls constructor missing");
            details = (View) built;
        } catch (Throwable error) {
            Log.w(TAG, "account controls", error);
            StringBuilder message = new StringBuilder();
            Object user = get(app, "viewerName");
            if (user != null && !user.toString().isEmpty())
                message.append("Utilisateur : ").append(user).append('\n');
            Object profile = scall("com.selrivel.app.NativeIdentity", "activeName", app);
            if (profile != null && !profile.toString().isEmpty())
                message.append("Profil : ").append(profile).append('\n');
            // Mode is derived from the same kids check used for section filtering.
            message.append("Mode : ").append(kids(app) ? "Kids" : "Standard");
            message.append("\n\nDétails du compte indisponibles (")
                    .append(error.getClass().getSimpleName()).append(").");
            info(app, "Compte", message.toString(), true);
            return;
        }
        ScrollView scroll = new ScrollView(app);
        scroll.addView(details, new FrameLayout.LayoutParams(-1, -2));
        new PrincePlayerUi.DialogBuilder(app).setTitle("Compte").setView(scroll)
                .setNegativeButton("Fermer", null).show();
    }

    /**
     * Climbs from source to its ancestor that is a direct child of root, stops animations across
     * that branch, and removes it. If source is not under root, nothing changes.
     */
    static void hideHomeBrand(ViewGroup root, View source) {
        View child = source;
        // Stops at root, or when a parent is not a View, such as the top of the window's
        // hierarchy.
        while (child.getParent() != root && child.getParent() instanceof View)
            child = (View) child.getParent();
        if (child.getParent() != root) return;
        clearBrandAnimation(child);
        child.setVisibility(View.GONE);
        root.removeView(child);
    }

    /**
     * Recursively clears animations on the whole subtree, so a removed branch leaves no animation
     * running.
     */
    private static void clearBrandAnimation(View view) {
        view.clearAnimation();
        if (!(view instanceof ViewGroup)) return;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            clearBrandAnimation(((ViewGroup) view).getChildAt(i));
    }
    /**
     * Builds the header bar: a status text with VPN state and subscription expiry, a matches
     * button, an optional youtube button, two profile buttons and an optional extra button. It
     * also adds big time and date labels to the stage, and keeps all of them refreshed by a
     * repeating tick.
     */
    private static LinearLayout clockPill(PrincePlayerKit k, PrincePlayerStage stage,
                                          final Activity app,
                                          final View matchesSource,
                                          final View youtubeSource) {
        final TextView t = k.tv("", 12, false, k.txt);
        t.setGravity(Gravity.CENTER);
        t.setPadding(k.px(12), 0, k.px(12), 0);
        t.setBackground(k.shape(alpha(k.panel,224),k.brd,1f,16));
        t.setContentDescription("Heure, date, VPN, météo");
        final Handler h = new Handler(Looper.getMainLooper());
        
        // alive becomes true once the status text is attached. After that, a tick that finds it
        // detached stops rescheduling. Before the first attach, ticks keep running.
        final boolean[] alive = new boolean[1];
// Held in an array so the runnable can repost itself.
final Runnable[] tick = new Runnable[1];
        // Keep references to the standalone clock labels so they can be refreshed together
        final TextView[] timeLabels = new TextView[2];
        tick[0] = new Runnable() { public void run() {
            if (t.isAttachedToWindow()) alive[0] = true; else if (alive[0]) return;
            Date date = new Date();
            // The big labels are assigned only at the end of this method, so the first synchronous
            // tick skips them. They start with text formatted at creation.
            if (timeLabels[0] != null) timeLabels[0].setText(new SimpleDateFormat("HH:mm", PrincePlayerLanguage.locale(app)).format(date));
            if (timeLabels[1] != null) timeLabels[1].setText(new SimpleDateFormat("dd MMM yyyy", PrincePlayerLanguage.locale(app)).format(date));
            // VPN is n/d when there is no service, active network or capability information, or
            // when anything throws. Otherwise it reads actif or inactif from the VPN transport
            // flag.
            String vpn = "n/d"; try { ConnectivityManager cm = (ConnectivityManager)
                app.getSystemService(Activity.CONNECTIVITY_SERVICE); Network net =
                cm == null ? null : cm.getActiveNetwork(); NetworkCapabilities cap =
                net == null ? null : cm.getNetworkCapabilities(net); if (cap != null)
                vpn = cap.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    ? "actif" : "inactif"; } catch (Throwable ignored) {}
            // Subscription expiry comes from SubscriptionExpiry.label. A missing method or empty
            // answer shows a fixed unavailable text.
            Object expiry = scall("com.selrivel.app.SubscriptionExpiry", "label", app);
            String expiryText = expiry == null || expiry.toString().isEmpty()
                ? "Account expiry: unavailable" : expiry.toString();
            t.setText(PrincePlayerLanguage.t(app, "VPN : ") + PrincePlayerLanguage.t(app, vpn)
                + "  |  " + PrincePlayerLanguage.t(app, expiryText) + "  |  "
                + PrincePlayerLanguage.t(app, "Weather") + ": --");
            // Reschedules every 20 seconds, so the clock labels can trail the real minute by up to
            // that long.
            h.postDelayed(tick[0],20000); } };
        // The first tick runs synchronously, so the status text is filled before the first layout.
        tick[0].run();
        // Header bar: the status text followed by the header buttons
        
        LinearLayout bar = new LinearLayout(app);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setLayoutDirection(PrincePlayerLanguage.rtl(app)
            ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        // Move pill background to the bar so the buttons sit on it
        bar.setBackground(t.getBackground()); t.setBackground(null);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, k.px(10) * k.fs);
        t.setSingleLine(false); t.setMaxLines(2);
        t.setPadding(k.px(8), 0, k.px(8), 0);
        // Weight 1 with zero width lets the status text take whatever space the fixed-width
        // buttons leave.
        bar.addView(t, new LinearLayout.LayoutParams(0, -1, 1f));
        
        // Clicks the matches section view when one exists. Otherwise navTo shows that the section
        // is unavailable.
        FrameLayout b1 = k.button("Match du jour", -1, true, new Runnable() { public void run() { if (matchesSource != null) matchesSource.performClick(); else navTo(app, "matches"); } });
            b1.setTag("player-matches-today");
        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(k.px(110), -1);
        p1.setMargins(0, k.px(4), k.px(6), k.px(4)); bar.addView(b1, p1);
        if (youtubeSource != null) {
            FrameLayout yt = k.button(kids(app) ? "YouTube Kids" : "YouTube", -1, true, new Runnable() {
                @Override public void run() { youtubeSource.performClick(); } });
                yt.setTag("player-header-youtube");
            LinearLayout.LayoutParams pyt = new LinearLayout.LayoutParams(k.px(102), -1);
            pyt.setMargins(0, k.px(4), k.px(6), k.px(4)); bar.addView(yt, pyt);
        }
        // Mode and switch permission are read once when the bar is built. The button for the
        // current mode is highlighted and disabled. The other is enabled only when canSwitch
        // returns TRUE, and is dimmed to 45% otherwise.
        final boolean isKids = kids(app);
        final boolean canSwitch = Boolean.TRUE.equals(scall(
                "com.selrivel.app.NativeProfiles", "canSwitch", app));
        final boolean[] choices = { false, true };
        // Two buttons are built in order: standard profile first, then kids.
        for (final boolean wantedKids : choices) {
            FrameLayout profile = k.button(wantedKids ? "Prince Kids" : "Prince Ultra",
                    -1, true, new Runnable() {
                        @Override public void run() {
                            // The mode is re-checked at click time because switchMode takes no
                            // target and just toggles. It is only called when the current mode
                            // differs from the wanted one.
                            if (kids(app) != wantedKids)
                                scall("com.selrivel.app.NativeProfiles", "switchMode", app);
                        }
                    });
            profile.setTag(wantedKids ? "player-profile-kids" : "player-profile-main");
            profile.setEnabled(canSwitch && isKids != wantedKids);
            if (isKids == wantedKids) profile.setBackground(k.shape(
                    alpha(k.acc, 51), k.acc, 1f, 5));
            else if (!canSwitch) profile.setAlpha(0.45f);
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(k.px(102), -1);
            pp.setMargins(0, k.px(4), k.px(6), k.px(4)); bar.addView(profile, pp);
        }
        // The extra button appears only when the theme profile enables it.
        if (PrincePlayerThemeProfiles.relaxEnabled(app)) {
            FrameLayout relax = k.button("RELEX", -1, true, new Runnable() {
                @Override public void run() { PrincePlayerThemeProfiles.openRelax(app); } });
            relax.setTag("player-header-relex");
            LinearLayout.LayoutParams pr = new LinearLayout.LayoutParams(k.px(76), -1);
            pr.setMargins(0, k.px(4), k.px(6), k.px(4)); bar.addView(relax, pr);
        }
        // The bar spans x 64..919, leaving 930..1006 for the big time and date labels.
        stage.add(bar, 64, 12, 919, 60);
    // Add large figures on right: time (big) with date below
        TextView timeBig = k.tv(new SimpleDateFormat("HH:mm", PrincePlayerLanguage.locale(k.a)).format(new Date()), 24, true, k.txt);
        timeBig.setGravity(Gravity.RIGHT);
        // Placed in its own column at the right edge.
        stage.add(timeBig, 938, 12, 1006, 44);
        TextView dateBig = k.tv(new SimpleDateFormat("dd MMM yyyy", PrincePlayerLanguage.locale(k.a)).format(new Date()), 10, false, k.txt);
        dateBig.setGravity(Gravity.RIGHT);
        stage.add(dateBig, 930, 45, 1006, 64);
        // Stored last, so only later ticks update these labels.
        timeLabels[0] = timeBig; timeLabels[1] = dateBig;
        return bar;
    }

    /**
     * Like call, but stops at the first match. When no method matches or the call throws, a dialog
     * names the method and the exception, and null is returned.
     */
    private static Object invoke(Activity app, Object o, String n, Object... v) {
        try {
            for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
                for (Method m : c.getDeclaredMethods())
                    if (m.getName().equals(n) && m.getParameterTypes().length == v.length) {
                        m.setAccessible(true);
                        return m.invoke(o, v);
                    }
            throw new NoSuchMethodException(n);
        } catch (InvocationTargetException ite) {
            reportAction(app, n, ite.getCause() == null ? ite : ite.getCause());
        } catch (Throwable error) {
            reportAction(app, n, error);
        }
        return null;
    }

    /**
     * Logs the failure and shows a dialog naming the action and the exception class. If the dialog
     * itself fails, that is only logged.
     */
    private static void reportAction(Activity app, String action, Throwable error) {
        Log.e(TAG, "action " + action, error);
        try {
            new PrincePlayerUi.DialogBuilder(app).setTitle("Action indisponible")
                .setMessage("« " + action + " » a échoué : "
                    + error.getClass().getSimpleName())
                .setPositiveButton("OK", null).show();
        } catch (Throwable ignored) { Log.e(TAG, "dialog", ignored); }
    }

    // --------------------------------------------------------------- live TV
    public static void live(final Activity app, final Object host, final int[] colors,
                            final String font, float scale) {
        // Public entry for the live TV screen. The palette is set first, and any builder failure
        // goes to report.
        PrincePlayerDialogs.setPalette(colors, font);
        try { liveImpl(app, host, colors, font, scale); } catch (Throwable t) { report(app, t); }
    }

    /**
     * Requires host root, preview.view, catScroll, rowScroll and bar, while title is optional.
     * Those views move onto a stage: categories on the left, channels in the centre, and preview,
     * title, a weather note and an action strip on the right. A layout listener restyles list rows
     * whenever their contents change.
     */
    private static void liveImpl(final Activity app, final Object host, final int[] c,
                                 final String f, float s) {
        PrincePlayerKit k = new PrincePlayerKit(app, c, f, s);
        FrameLayout root = (FrameLayout) need(host, "root", FrameLayout.class);
        // preview is an object of its own, and its view field holds the FrameLayout.
        FrameLayout preview = (FrameLayout) need(need(host, "preview", Object.class),
                "view", FrameLayout.class);
        ScrollView cats = (ScrollView) need(host, "catScroll", ScrollView.class);
        ScrollView rows = (ScrollView) need(host, "rowScroll", ScrollView.class);
        LinearLayout bar = (LinearLayout) need(host, "bar", LinearLayout.class);
        TextView title = (TextView) get(host, "title");

        // The ancestor of the category list directly under root is hidden once
        // its views have been moved to the stage.
        View branch = cats;
        // Finds the ancestor of the category list that sits directly under root, or null when the
        // list is not under root.
        while (branch.getParent() != root && branch.getParent() instanceof View)
            branch = (View) branch.getParent();
        if (branch.getParent() != root) branch = null;
        // All reparented views are detached before branch is hidden, so hiding it does not hide
        // them.
        detach(cats); detach(rows); if (bar != null) detach(bar);
        if (title != null) detach(title); detach(preview);
        if (branch != null) branch.setVisibility(View.GONE);

        root.setBackground(k.rootBg());
        // Horizontal padding is removed so stage slots reach the screen edges. Vertical padding is
        // kept.
        root.setPadding(0, root.getPaddingTop(), 0, root.getPaddingBottom());
        PrincePlayerStage stage = new PrincePlayerStage(app);
        PrincePlayerIntroBackground.attachPlayer(app, stage);
        root.addView(stage, new FrameLayout.LayoutParams(-1, -1));
        stage.add(preview, 540, 47, 1013, 272);
        cats.setBackground(k.shape(alpha(k.panel,232),k.brd,1f,4));
        rows.setBackground(k.shape(alpha(k.panel,232),k.brd,1f,4));
        cats.setPadding(k.px(8), k.px(4), k.px(8), k.px(4));
        rows.setPadding(k.px(8), k.px(4), k.px(8), k.px(4));
        stage.add(cats, 0, 47, 268, 454); stage.add(rows, 272, 47, 532, 454);
        if (title != null) {
            title.setTextColor(k.txt);
            // TAGKEY gets the unscaled base, so walk later rescales from 18 units rather than from
            // this already scaled size.
            title.setTag(TAGKEY, Float.valueOf(k.px(18))); title.setTextSize(TypedValue.COMPLEX_UNIT_PX, k.px(18) * k.fs);
            title.setTypeface(k.bold); title.setGravity(Gravity.CENTER_VERTICAL);
            stage.add(title, 540, 276, 1013, 310);
        }
        if (bar != null) {
            // bar keeps its natural width inside a horizontal scroller, so extra actions scroll
            // instead of being squeezed.
            HorizontalScrollView strip = new HorizontalScrollView(app);
            strip.setHorizontalScrollBarEnabled(false);
            strip.setClipChildren(false);
            // The horizontal scroller lets the action row keep its natural width.
            strip.addView(bar, new FrameLayout.LayoutParams(-2, -1));
            stage.add(strip, 540, 406, 1013, 450);
        }
        TextView note = k.tv("", 14, false, k.txt);
        note.setSingleLine(false); note.setMaxLines(3);
        note.setGravity(Gravity.CENTER_VERTICAL);
        note.setBackground(k.shape(alpha(k.panel,224),k.brd,1f,12));
        note.setPadding(k.px(14), k.px(4), k.px(14), k.px(4));
        stage.add(note, 540, 314, 1013, 402);
        // The weather text is bound with the theme's weatherCity, which is empty when the theme
        // gives none.
        PrincePlayerWeather.bind(app, note, themeString(app, "weatherCity"), "");
        // Search clicks the bar's second child. With one child or none, a toast says search is
        // unavailable.
        nav(k, stage, app, "live", new Runnable() { public void run() {
            if (bar != null && bar.getChildCount() > 1) bar.getChildAt(1).performClick();
            else Toast.makeText(app, PrincePlayerLanguage.t(app, "Recherche indisponible"), Toast.LENGTH_SHORT).show(); } });
        
        // Restyle the category and channel rows only when their contents change.
        final Object[] liveStyle = new Object[1];
        // Holds the last style key seen by the listener.
        final PrincePlayerKit kRef = k;
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                View firstCat = cats.getChildAt(0), firstRow = rows.getChildAt(0);
                int catCount = firstCat instanceof ViewGroup ? ((ViewGroup) firstCat).getChildCount() : 0;
                int rowCount = firstRow instanceof ViewGroup ? ((ViewGroup) firstRow).getChildCount() : 0;
                View lastCat = catCount > 0 ? ((ViewGroup) firstCat).getChildAt(catCount - 1) : null;
                View lastRow = rowCount > 0 ? ((ViewGroup) firstRow).getChildAt(rowCount - 1) : null;
                // The key changes with compact mode, category and channel counts, the identity of
                // the last category and channel rows, and the bar's child count. For example,
                // adding one channel row changes both rowCount and the last-row hash and triggers
                // one restyle. A layout with no change returns early, so the listener does not
                // loop on its own changes.
                Object styleKey = PrincePlayerUi.compact(app) + ":" + catCount + ":" + rowCount + ":" +
                        System.identityHashCode(lastCat) + ":" + System.identityHashCode(lastRow) + ":" +
                        (bar == null ? 0 : bar.getChildCount());
                if (styleKey.equals(liveStyle[0])) return;
                liveStyle[0] = styleKey;
                boolean compact = PrincePlayerUi.compact(app);
                for (ScrollView l : new ScrollView[]{ cats, rows }) {
                    View inner = l.getChildAt(0);
                    // Each direct row of a list's inner container is rounded and, when compact,
                    // shortened to 78% of its saved height.
                    if (inner instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) inner).getChildCount(); i++)
                        roundRow(kRef, ((ViewGroup) inner).getChildAt(i), compact, true);
                }
                PrincePlayerUi.apply(cats, c, f, s); PrincePlayerUi.apply(rows, c, f, s);
                if (bar != null) PrincePlayerUi.apply(bar, c, f, s);
                // The preview is rebound after each restyle so it follows the current channel
                // rows.
                PrincePlayerLivePreview.bind(app, host, preview, rows);
            }
        });
        // Initial binding, before the first layout pass runs the listener.
        PrincePlayerLivePreview.bind(app, host, preview, rows);
        // Everything except the preview and the two lists is styled now. The lists are styled by
        // the listener on the first layout.
        for (int i = 0; i < stage.getChildCount(); i++) if (stage.getChildAt(i) != preview && stage.getChildAt(i) != cats && stage.getChildAt(i) != rows) apply(stage.getChildAt(i), c, f, s);
    }

    /**
     * Does nothing for a view without a ViewGroup parent.
     */
    private static void detach(View v) { if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v); }

    // --------------------------------------------------------------- catalog
    public static void catalog(final Activity app, final Object host, final int[] colors,
                               final String font, float s) {
        // Public entry for the catalog screen. The palette is set first, and failures go to
        // report.
        PrincePlayerDialogs.setPalette(colors, font);
        try { catalogImpl(app, host, colors, font, s); } catch (Throwable t) { report(app, t); }
    }

    /**
     * Requires host root, grid, status and paging. Every other root child is hidden in a 1×1 slot,
     * and its labelled buttons are gathered for the Plus menu. Grid and paging are placed on the
     * right. A new scrollable category column, rebuilt by a layout listener, replaces the host's
     * own category UI.
     */
    private static void catalogImpl(final Activity app, final Object host, final int[] c,
                                    final String f, float s) {
        PrincePlayerKit k = new PrincePlayerKit(app, c, f, s);
        LinearLayout root = (LinearLayout) need(host, "root", LinearLayout.class);
        final GridView grid = (GridView) need(host, "grid", GridView.class);
        final TextView status = (TextView) need(host, "status", TextView.class);
        LinearLayout paging = (LinearLayout) need(host, "paging", LinearLayout.class);
        List<View> source = new ArrayList<View>();
        // Children are copied before removeAllViews so they can be re-added to the stage.
        for (int i = 0; i < root.getChildCount(); i++) source.add(root.getChildAt(i));
        root.removeAllViews(); root.setPadding(0, 0, 0, 0);
        root.setBackground(k.rootBg());

        PrincePlayerStage stage = new PrincePlayerStage(app);
        PrincePlayerIntroBackground.attachPlayer(app, stage);
        root.addView(stage, new LinearLayout.LayoutParams(-1, -1));
        View sidebar = new View(app); sidebar.setBackgroundColor(alpha(k.panel,208));
        stage.add(sidebar, 45, 44, 288, 454);
        View border = new View(app); border.setBackgroundColor(k.brd);
        stage.add(border, 288, 44, 290, 454);

        List<View> actions = new ArrayList<View>();
        List<String> labels = new ArrayList<String>();
        for (View v : source) {
            if (v == grid || v == paging) continue;
            // Hidden but still attached, so the harvested buttons keep working when the Plus menu
            // calls performClick on them.
            v.setVisibility(View.GONE); stage.add(v, 0, 0, 1, 1);
            collectButtons(v, actions, labels);
        }
        // The grid is detached before being re-added because it may still sit in its old parent.
        detach(grid); grid.setBackgroundColor(Color.TRANSPARENT);
        grid.setClipToPadding(false); stage.add(grid, 306, 112, 1008, 424);
        if (paging != null) {
            paging.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            stage.add(paging, 306, 424, 1008, 454);
        }

        final PrincePlayerIcon kind = k.icon(1, k.txt);
        stage.add(kind, 126, 70, 190, 140);
        stage.add(k.button("Retour", 9, true, new Runnable() { public void run() {
            // Back first asks the host. Only a Boolean TRUE counts as handled. false, null or a
            // reported failure opens the home screen instead.
            if (!Boolean.TRUE.equals(invoke(app, host, "back")))
                invoke(app, app, "openHome"); } }), 50, 150, 139, 180);
        stage.add(k.button("Rechercher", 8, true, new Runnable() { public void run() {
            invoke(app, host, "search"); } }), 156, 150, 284, 180);
        LinearLayout catsView = new LinearLayout(app);
        catsView.setOrientation(LinearLayout.VERTICAL); catsView.setClipChildren(false);
        ScrollView catScroll = new ScrollView(app); catScroll.setVerticalScrollBarEnabled(false);
        catScroll.setClipChildren(false); catScroll.addView(catsView,
                new FrameLayout.LayoutParams(-1, -2));
        stage.add(catScroll, 48, 188, 286, 454);

        // Copies the harvested lists on every open and appends paging buttons collected at that
        // moment, so the menu reflects the current paging state.
        final Runnable menu = new Runnable() { public void run() {
            List<View> action = new ArrayList<View>(actions); List<String> title = new ArrayList<String>(labels);
            if (paging != null) collectButtons(paging, action, title);
            plusMenu(app, action, title); } };
        // Prefers a no-argument host sort, then chooseSort. If neither exists, it falls back to
        // the Plus menu.
        final FrameLayout sortAction = k.button("Trier par ajout", 12, false, new Runnable() {
            public void run() {
                if (has(host, "sort", 0)) invoke(app, host, "sort");
                else if (has(host, "chooseSort", 0)) invoke(app, host, "chooseSort");
                else menu.run();
            }
        });
        stage.add(sortAction, 306, 70, 457, 100);
        final TextView selected = k.tv("", 20, false, k.txt);
        selected.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        stage.add(selected, 600, 66, 1008, 104);
        // String.valueOf turns a missing kind into the text null, which matches no tab, so no tab
        // is drawn selected.
        nav(k, stage, app, String.valueOf(get(host, "kind")), new Runnable() { public void run() {
            invoke(app, host, "search"); } });
        FrameLayout plus = k.button("", 10, true, menu);
        plus.setContentDescription("Plus"); stage.add(plus, 962, 6, 1008, 38);

        // Rebuild the category list and the count label whenever the host's
        // category state or status text changes.
        final String[] key = new String[1];
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                Object value = get(host, "categories");
                JSONArray categories = value instanceof JSONArray ? (JSONArray) value : new JSONArray();
                String type = String.valueOf(get(host, "kind"));
                String id = String.valueOf(get(host, "categoryId"));
                boolean fav = Boolean.TRUE.equals(get(host, "favourites"));
                String page = status.getText().toString();
                // The key covers compact mode, the categories array's identity and length, kind,
                // category id, favourites flag and status text. An unchanged key skips the
                // rebuild, which also stops the listener reacting to its own layout changes.
                String next = PrincePlayerUi.compact(app) + "|" + System.identityHashCode(value)
                        + "|" + categories.length() + "|" + type + "|" + id + "|" + fav + "|" + page;
                if (next.equals(key[0])) return;
                // Switches the header icon drawing to type 2 for series, 1 for movie and 0 for
                // anything else.
                key[0] = next; kind.type = type.equals("series") ? 2 : type.equals("movie") ? 1 : 0;
                kind.invalidate();
                // Focus is sampled before the rows are removed, so it can be moved to the newly
                // selected row afterwards.
                boolean focused = catsView.hasFocus();
                rebuildCats(k, app, host, catsView, categories, id, fav);
                // The total is the digits after the last slash in the status text. For example,
                // 1/12 gives 12. Text without a slash, or with non-digits after it, gives no
                // count, and the raw status is shown instead.
                int slash = page.lastIndexOf('/');
                String count = slash >= 0 ? page.substring(slash + 1).trim() : "";
                if (!count.matches("\\d+")) count = "";
                String name = fav ? "Favori" : "all".equals(id) ? "Tout" : "Tout";
                // For a specific category, the label takes the name of the category with that id.
                // Without a match it stays Tout.
                if (!fav && !"all".equals(id)) for (int i = 0; i < categories.length(); i++) {
                    JSONObject item = categories.optJSONObject(i);
                    if (item != null && id.equals(item.optString("id"))) name = item.optString("name");
                }
                // For example, category Action with status 1/12 shows Action(12).
                selected.setText(count.isEmpty() ? page : name + "(" + count + ")");
                PrincePlayerUi.apply(grid, c, f, s); PrincePlayerUi.apply(catsView, c, f, s);
                // KEY_SEL is set only on the selected row by addCat, so focus returns to the
                // current category.
                if (focused) { View target = PrincePlayerUi.findKeyed(catsView, KEY_SEL); if (target != null) target.requestFocus(); }
            }
        });
        for (int i = 0; i < stage.getChildCount(); i++) if (stage.getChildAt(i) != grid) apply(stage.getChildAt(i), c, f, s);
    }

    /**
     * Depth-first. Only Buttons with non-empty text are collected, and a Button's own children are
     * not searched.
     */
    private static void collectButtons(View v, List<View> out, List<String> labels) {
        if (v instanceof Button) { String n = ((Button) v).getText().toString();
            if (!n.isEmpty()) { out.add(v); labels.add(n); } }
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectButtons(((ViewGroup) v).getChildAt(i), out, labels);
    }

    /**
     * Clears the box and rebuilds a favourites row, an all row and one row per category. For kids
     * profiles, the list is first passed to PackageOrdering's apply when a two-argument
     * constructor exists. Any failure keeps the host's order.
     */
    private static void rebuildCats(PrincePlayerKit k, Activity a, Object h, LinearLayout box,
                                    JSONArray all, String selected, boolean favorites) {
        box.removeAllViews(); JSONArray cats = all;
        if (kids(a)) try { String n = String.valueOf(get(h, "kind"));
            for (Constructor<?> ctor : Class.forName("com.selrivel.app.PackageOrdering").getDeclaredConstructors())
                if (ctor.getParameterTypes().length == 2) { ctor.setAccessible(true);
                    Object order = ctor.newInstance(a, n); Object ordered = call(order, "apply", all);
                    // Stops after the first two-parameter constructor. A result that is not a
                    // JSONArray keeps the original order.
                    if (ordered instanceof JSONArray) cats = (JSONArray) ordered; break; }
        } catch (Throwable e) { Log.w(TAG, "order", e); }
        // Favourites is selected whenever the flag is set, and then no other row is.
        addCat(k, a, h, box, FAV, PrincePlayerLanguage.t(a, "Favori"), null, favorites);
        addCat(k, a, h, box, "all", PrincePlayerLanguage.t(a, "Tout"), null,
                !favorites && "all".equals(selected));
        for (int i = 0; i < cats.length(); i++) { JSONObject o = cats.optJSONObject(i);
            // The count comes from count, total or num, checked in that order. With none of them,
            // the row has no count label.
            if (o == null) continue; String id = o.optString("id"), count = o.has("count") ? o.optString("count")
                : o.has("total") ? o.optString("total") : o.has("num") ? o.optString("num") : null;
            addCat(k, a, h, box, id, o.optString("name"), count, !favorites && id.equals(selected)); }
    }

    /**
     * Creates a focusable category row. A click sets favourites to whether this is the favourites
     * row. For other rows it also sets categoryId and the host's category label. It then resets
     * offset and selection to 0 and calls host load.
     */
    private static void addCat(final PrincePlayerKit k, final Activity a, final Object h,
                               LinearLayout box, final String id, final String name, String count,
                               boolean selectedCat) {
        LinearLayout row = new LinearLayout(a); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(k.px(12), 0, k.px(12), 0);
        boolean list = compact(a);
        // Corner radius is 3 units in compact mode and 12 otherwise, matching roundRow's
        // square-or-rounded clip.
        row.setBackground(k.sel(alpha(k.bg,102),list?3:12));
        row.setFocusable(true); row.setClickable(true);
        roundRow(k, row, list, false);
        if (selectedCat) row.setTag(KEY_SEL, Boolean.TRUE);
        TextView label = k.dataText(name, 14, selectedCat, selectedCat ? k.acc : k.txt);
        label.setTag(KEY_KEEP, Boolean.TRUE); row.addView(label,
                new LinearLayout.LayoutParams(0, -2, 1));
        if (count != null) { TextView end = k.tv(count, 13, false, selectedCat ? k.acc : k.txt); end.setTag(KEY_KEEP, Boolean.TRUE); row.addView(end); }
        row.setContentDescription(name);
        row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View x) {
            // put does nothing when the host lacks the field, so missing fields are skipped
            // without error.
            put(h, "favourites", FAV.equals(id));
            if (!FAV.equals(id)) {
                put(h, "categoryId", id); Object target = get(h, "category");
                if (target instanceof TextView) ((TextView) target).setText(name);
            }
            put(h, "offset", Integer.valueOf(0)); put(h, "selection", Integer.valueOf(0));
            invoke(a, h, "load"); } });
        // Row height is 30 units in compact mode and 39 otherwise, because roundRow is called
        // without fixHeight here.
        box.addView(row, new LinearLayout.LayoutParams(-1, k.px(list ? 30 : 39)));
    }

    // ------------------------------------------------------------- netflix
    public static void netflix(final Activity app, final Object host, final int[] colors,
                               final String font, float s) {
        // Public entry for the poster-grid screen. The palette is set first, and failures go to
        // report.
        PrincePlayerDialogs.setPalette(colors, font);
        try { netflixImpl(app, host, colors, font, s); } catch (Throwable t) { report(app, t); }
    }

    /**
     * Collects Buttons depth-first in view order, skipping the two lists and the player choice
     * view along with their subtrees.
     */
    private static void collectHeader(View v, View left, View right, View account, List<Button> out) {
        if (v == left || v == right || v == account) return;
        if (v instanceof Button) out.add((Button) v);
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            collectHeader(((ViewGroup) v).getChildAt(i), left, right, account, out);
    }

    /**
     * Takes the branch that holds leftScroll directly under root and requires at least six buttons
     * in it. The buttons are used by position: 0 search, 1 sort, 2 to 4 Plus menu entries, 5 back.
     * The two lists move onto a stage, and the branch is hidden. State for later re-renders is
     * registered per host while attached.
     */
    private static void netflixImpl(final Activity app, final Object host, final int[] c,
                                    final String f, float s) {
        FrameLayout root = (FrameLayout) need(host, "root", FrameLayout.class);
        ScrollView left = (ScrollView) need(host, "leftScroll", ScrollView.class);
        ScrollView right = (ScrollView) need(host, "rightScroll", ScrollView.class);
        final LinearLayout nav = (LinearLayout) need(host, "categoryList", LinearLayout.class);
        final LinearLayout content = (LinearLayout) need(host, "content", LinearLayout.class);
        final String kind = (String) need(host, "kind", String.class);
        final View playerChoice = (View) get(host, "playerChoice");
        // Climbs to the ancestor of the left list that is a direct child of root.
        View header = left; while (header.getParent() != root && header.getParent() instanceof View)
            header = (View) header.getParent();
        if (header.getParent() != root) throw new IllegalStateException("netflix left list is not under root");
        List<Button> buttons = new ArrayList<Button>();
        collectHeader(header, left, right, playerChoice, buttons);
        // Fewer than six buttons aborts before anything is moved, because the positional mapping
        // below would be wrong.
        if (buttons.size() < 6) throw new IllegalStateException("netflix header buttons: " + buttons.size());
        final PrincePlayerKit k = new PrincePlayerKit(app, c, f, s);
        detach(left); detach(right); header.setVisibility(View.GONE);
        View photo = (View) get(host, "backdrop"); if (photo != null) photo.setVisibility(View.GONE);
        View dark = (View) get(host, "shade"); if (dark != null) dark.setVisibility(View.GONE);
        root.setBackground(k.rootBg());

        final PrincePlayerStage stage = new PrincePlayerStage(app);
        PrincePlayerIntroBackground.attachPlayer(app, stage);
        root.addView(stage, new FrameLayout.LayoutParams(-1, -1));
        View sidebar = new View(app); sidebar.setBackgroundColor(alpha(k.panel,208));
        stage.add(sidebar, 45, 44, 288, 454);
        View border = new View(app); border.setBackgroundColor(k.brd);
        stage.add(border, 288, 44, 290, 454);
        // Positions follow the header's button order as collected by collectHeader.
        final Button back = buttons.get(5), search = buttons.get(0), sort = buttons.get(1);
        stage.add(k.button("Retour", 9, true, new Runnable() { public void run() { back.performClick(); } }),
                  50, 50, 139, 80);
        stage.add(k.button("Rechercher", 8, true, new Runnable() { public void run() { search.performClick(); } }),
                  148, 50, 284, 80);
        left.setBackground(null); left.setPadding(0, 0, 0, 0); stage.add(left, 48, 86, 286, 454);
        PrincePlayerRetry.bind(k, stage, content, left);
        right.setPadding(0, 0, 0, 0);
        content.setPadding(k.px(8), k.px(2), k.px(8), k.px(10));
        stage.add(right, 300, 86, 1013, 454);
        // A missing or empty description gives plain Trier. Otherwise the description is appended,
        // for example Trier : Nom.
        CharSequence sortText = sort.getContentDescription();
        stage.add(k.button(sortText == null || sortText.length() == 0 ? "Trier"
            : "Trier : " + sortText, 12, false, new Runnable() {
            public void run() { sort.performClick(); } }), 306, 50, 520, 80);
        final TextView selectionCount = k.tv("", 20, false, k.txt);
        selectionCount.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        stage.add(selectionCount, 600, 48, 1008, 82);
        nav(k, stage, app, kind, new Runnable() {
            public void run() { search.performClick(); } });

        List<View> more = new ArrayList<View>(); List<String> labels = new ArrayList<String>();
        // Buttons 2, 3 and 4 go to the Plus menu with their own texts as labels.
        for (int i = 2; i < 5; i++) { more.add(buttons.get(i)); labels.add(buttons.get(i).getText().toString()); }
        if (playerChoice != null) { more.add(playerChoice); labels.add(playerChoice instanceof TextView ? ((TextView)playerChoice).getText().toString() : "Lecteur"); }
        FrameLayout plus = k.button("", 10, true, new Runnable() { public void run() { plusMenu(app, more, labels); } });
        plus.setContentDescription("Plus"); stage.add(plus, 962, 6, 1008, 38);

        // The order is fixed. reflow reads index 0 as the activity, 1 as colours, 2 as font, 3 as
        // scale (a boxed Float) and 4 as the count label.
        Object[] state = new Object[] { app, c, f, s, selectionCount };
        netflixStates.put(host, state);
        final PrincePlayerKit kitCopy = k;
        // Registers the state again on each attach and drops it on detach, so a re-render does
        // nothing while the screen is off-window. The history row is rebuilt on each attach.
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                netflixStates.put(host, state);
                try { addHistoryRow(kitCopy, app, host, nav, kind); }
                catch (Throwable t) { report(app, t); } }
            @Override public void onViewDetachedFromWindow(View v) { netflixStates.remove(host); }
        });
        final String[] keys = new String[1];
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                int count = 0; View last = null;
                for (int i = 0; i < nav.getChildCount(); i++) {
                    // History rows are left out of the count, so inserting one does not change the
                    // key.
                    View v = nav.getChildAt(i); if (v.getTag(KEY_HIST) == null) { count++; last = v; }
                }
                Object categories = get(host, "categories");
                // The key covers compact mode, the non-history row count, the last row's identity,
                // the categories array's identity, categoryId and favourites.
                String next = PrincePlayerUi.compact(app) + "|" + count + "|" + System.identityHashCode(last)
                        + "|" + System.identityHashCode(categories) + "|" + String.valueOf(get(host, "categoryId"))
                        + "|" + String.valueOf(get(host, "favourites"));
                if (next.equals(keys[0])) return; keys[0] = next;
                // Restyling runs before the history row is added, and apply runs last so it also
                // covers the new row.
                restyleCats(kitCopy, host, nav);
                try { addHistoryRow(kitCopy, app, host, nav, kind); }
                catch (Throwable t) { report(app, t); }
                PrincePlayerUi.apply(nav, c, f, s);
            }
        });
        for (int i = 0; i < stage.getChildCount(); i++) if (stage.getChildAt(i) != left && stage.getChildAt(i) != right) apply(stage.getChildAt(i), c, f, s);
    }

    /**
     * Reads host.app.vault.history() and keeps entries of the given kind that have a non-empty id.
     * Kids profiles and missing data give an empty list.
     */
    private static List<JSONObject> historyItems(Object host, String kind, boolean unfinished) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        Object app = get(host, "app");
        if (app instanceof Activity && PrincePlayerUi.kids((Activity) app)) return out;
        Object vault = app == null ? null : get(app, "vault"), arr = vault == null ? null : call(vault, "history");
        if (!(arr instanceof JSONArray)) return out;
        JSONArray a = (JSONArray) arr;
        for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i); if (o == null || !kind.equals(o.optString("kind")) || o.optString("id").isEmpty()) continue;
            // Because && binds tighter than ||, an entry always passes when unfinished is false.
            // When it is true, the entry must be not completed and have a position above 0.
            if (!unfinished || !o.optBoolean("completed", false) && o.optLong("position", 0) > 0) out.add(o); }
        return out;
    }

    private static void addHistoryRow(final PrincePlayerKit k, final Activity a, final Object h,
                                      LinearLayout nav, final String kind) {
        // Walks backwards so removing a history row does not shift the indexes still to be
        // checked.
        for (int i = nav.getChildCount() - 1; i >= 0; i--) if (nav.getChildAt(i).getTag(KEY_HIST) != null) nav.removeViewAt(i);
        // Only movie and series screens get a row. Movies list unfinished movie entries, while
        // series list every episode entry.
        boolean movie = kind.equals("movie"); if (!movie && !kind.equals("series")) return;
        final String title = movie ? "Reprendre pour regarder" : "R\u00e9cemment consult\u00e9";
        final List<JSONObject> items = historyItems(h, movie ? kind : "episode", movie); FrameLayout row = new FrameLayout(a);
        row.setBackground(k.sel(alpha(k.bg,153), 8)); row.setFocusable(true); row.setClickable(true); row.setTag(KEY_HIST, Boolean.TRUE);
        TextView label = k.tv(title + " (" + items.size() + ")", 16, false, k.txt); label.setTag(KEY_KEEP, Boolean.TRUE);
        label.setGravity(Gravity.CENTER_VERTICAL); label.setPadding(k.px(14), 0, k.px(8), 0);
        row.addView(label, new FrameLayout.LayoutParams(-1, k.px(46))); row.setContentDescription(title);
        row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View x) {
            if (items.isEmpty()) { info(a, title, "Aucun élément dans l'historique de ce compte.", false); return; }
            String[] names = new String[items.size()]; for (int i = 0; i < names.length; i++) names[i] = items.get(i).optString("name");
            new PrincePlayerUi.DialogBuilder(a).setTitle(title).setItems(names, new DialogInterface.OnClickListener() {
                // Asks the host to build a card for the chosen item under a hist:index key, and
                // clicks it when a View comes back.
                @Override public void onClick(DialogInterface d, int which) { d.dismiss(); Object target = invoke(a, h, "card", "hist:" + which, items.get(which));
                if (target instanceof View) ((View) target).performClick(); } }).setNegativeButton("Fermer", null).show(); } });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Inserted at index 0, so the history row always leads the list.
        lp.topMargin = k.px(5); lp.bottomMargin = k.px(5); nav.addView(row, 0, lp);
    }

    /**
     * Handles each non-history child whose first child is a LinearLayout with a TextView at index
     * 1. A bold label means selected, and that drives the background, rounding, the index-0
     * indicator colour and the label colour. Rows tagged cat:<id> that have exactly two children
     * also get a count label from the matching category JSON.
     */
    private static void restyleCats(final PrincePlayerKit k, final Object h, LinearLayout nav) {
        Object value = get(h, "categories"); JSONArray all = value instanceof JSONArray ? (JSONArray) value : new JSONArray();
        for (int i = 0; i < nav.getChildCount(); i++) {
            View v = nav.getChildAt(i); if (v.getTag(KEY_HIST) != null || !(v instanceof ViewGroup)) continue;
            ViewGroup r = (ViewGroup) v; if (!(r.getChildAt(0) instanceof LinearLayout)) continue;
            // Rows not shaped as indicator plus label are left unstyled.
            LinearLayout row = (LinearLayout) r.getChildAt(0); if (row.getChildCount() < 2 || !(row.getChildAt(1) instanceof TextView)) continue;
            // Selection is inferred from a bold typeface, since the row carries no other selected
            // marker.
            TextView lab = (TextView) row.getChildAt(1); boolean sel = lab.getTypeface() != null && lab.getTypeface().isBold();
            boolean compact = compact(k.a);
            float round = compact ? 3f : 12f;
            v.setBackground(k.shape(sel ? alpha(k.acc,48) : alpha(k.bg,153), sel ? k.acc : k.brd, 1f, round));
            roundRow(k, v, compact, false);
            View dock = r.getChildAt(0);
            if (dock != null && dock.getLayoutParams() != null) roundRow(k, dock, compact, true);
            row.getChildAt(0).setBackgroundColor(sel ? k.acc : Color.TRANSPARENT);
            lab.setTextColor(sel ? k.acc : k.txt); lab.setTag(KEY_KEEP, Boolean.TRUE);
            // A count is added only while the row has exactly two children, so a second restyle
            // does not add another one.
            Object tag = v.getTag(); if (!(tag instanceof String) || !((String) tag).startsWith("cat:") || row.getChildCount() != 2) continue;
            String catId = ((String) tag).substring(4);
            // The id after the cat: prefix is matched against each category's id. The count comes
            // from count, total or num, and empty or null is skipped.
            for (int j = 0; j < all.length(); j++) { JSONObject catJson = all.optJSONObject(j); if (catJson == null || !catId.equals(catJson.optString("id"))) continue;
                String count = catJson.has("count") ? catJson.optString("count") : catJson.has("total") ? catJson.optString("total")
                    : catJson.has("num") ? catJson.optString("num") : ""; if (count.isEmpty() || count.equals("null")) continue;
                TextView end = k.dataText(count, 14, false, sel ? k.acc : k.txt); end.setTag(KEY_KEEP, Boolean.TRUE);
                end.setPadding(0, 0, k.px(8), 0); row.addView(end); }
        }
    }

    // Re-lays out the poster grid of a host registered by netflix().
    public static void renderNetflix(Object host) { renderNetflix(host, null); }

    /**
     * Does nothing unless the host was registered by the poster-grid builder and is attached.
     * libraryForPosters may be null, and tiles then keep the items stored on them earlier.
     * Failures are reported.
     */
    public static void renderNetflix(Object host, JSONArray libraryForPosters) {
        Object[] state = netflixStates.get(host); if (state == null) return;
        Activity app = (Activity) state[0]; try { reflow(app, host, libraryForPosters, state); }
        catch (Throwable t) { report(app, t); }
    }

    /**
     * Gathers tiles from rows whose first child has a grid: tag and updates the count label from
     * the status text. It then removes those rows and re-adds the tiles in new rows at the first
     * old row's position, sized from the screen width and the cardScale setting.
     */
    private static void reflow(Activity app, Object host, JSONArray arr, Object[] state) {
        LinearLayout rightCol = (LinearLayout) need(host, "content", LinearLayout.class);
        int[] c = (int[]) state[1]; String f = (String) state[2]; float s = ((Float) state[3]).floatValue();
        TextView count = (TextView) state[4]; PrincePlayerKit k = new PrincePlayerKit(app, c, f, s);
        List<View> tiles = new ArrayList<View>(); List<LinearLayout> oldRows = new ArrayList<LinearLayout>();
        for (int r = 0; r < rightCol.getChildCount(); r++) { View v = rightCol.getChildAt(r); if (!(v instanceof LinearLayout)) continue;
            LinearLayout row = (LinearLayout) v; if (row.getChildCount() <= 0) continue; Object tag = row.getChildAt(0).getTag();
            if (!(tag instanceof String) || !((String) tag).startsWith("grid:")) continue;
            oldRows.add(row); for (int j = 0; j < row.getChildCount(); j++) tiles.add(row.getChildAt(j)); }
        // Takes the digits after the last slash of the first content TextView that has them. For
        // example, page 2/340 gives 340.
        String numeric = ""; for (int r = 0; r < rightCol.getChildCount() && numeric.isEmpty(); r++) { View v = rightCol.getChildAt(r);
            if (!(v instanceof TextView)) continue; String t = ((TextView) v).getText().toString(); int slash = t.lastIndexOf('/');
            if (slash >= 0 && t.substring(slash + 1).trim().matches("\\d+")) numeric = t.substring(slash + 1).trim(); }
        // Label prefix: Favori for favourites, Tout for all, otherwise the host's categoryName.
        String fallbackName = Boolean.TRUE.equals(get(host, "favourites")) ? "Favori" : "all".equals(String.valueOf(get(host, "categoryId"))) ? "Tout" : String.valueOf(get(host, "categoryName"));
        count.setText(numeric.isEmpty() ? "" : fallbackName + "(" + numeric + ")");
        // With no tiles, only styling runs and no rows are rebuilt.
        if (tiles.isEmpty()) { apply(rightCol, c, f, s); return; }
        // New rows are inserted where the first old row was, keeping any views before and after
        // the grid in place.
        int at = rightCol.indexOfChild(oldRows.get(0));
        for (LinearLayout old : oldRows) { old.removeAllViews(); rightCol.removeView(old); }
        // 713 is the width of the right column on the 1024-wide stage (300..1013).
        int width = Math.round(app.getResources().getDisplayMetrics().widthPixels * 713 / (float) DESIGN_WIDTH) - k.px(8) * 2 - k.px(6) * 2, gap = k.px(10);
        // The target card width is the width minus four gaps, divided by five and scaled by
        // cardScale percent. columns is how many such cards plus gaps fit, clamped to 1..8. With
        // width 1285, gap 19 and cardScale 100, the card is 242 and (1285+19)/(242+19) gives 4
        // columns.
        int columns = Math.max(1, Math.min(8, (width + gap) / (Math.max(1,Math.round(((width-gap*4)/5f) * (PrincePlayerCardSizes.value(app, "cardScale") / 100f))) + gap)));
        // The tile width splits the width evenly across the columns, with a 40-unit minimum, and
        // the poster is 3:2 tall. Continuing the example, (1285 − 57)/4 = 307 wide, 460 poster and
        // 64 label height.
        int tileW = Math.max(k.px(40), (width - (columns - 1) * gap) / columns), tileH = tileW * 3 / 2, labelH = k.px(34);
        LinearLayout row = null; int rowTop = 0;
        for (int i = 0; i < tiles.size(); i++) {
            View tile = tiles.get(i); int column = i % columns;
            if (column == 0) { row = new LinearLayout(app); row.setClipChildren(false); row.setClipToPadding(false);
                // rowTop++ + at places each new row after the previous one, starting at the old
                // grid position.
                row.setPadding(k.px(6), k.px(6), k.px(6), k.px(2)); rightCol.addView(row, rowTop++ + at, new LinearLayout.LayoutParams(-1, -2)); }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(tileW, tileH + labelH);
            // The last column gets no end margin, so a full row fits the computed width exactly.
            lp.setMarginEnd(column == columns - 1 ? 0 : gap); row.addView(tile, lp);
            Object tag = tile.getTag(); JSONObject item = null;
            // A tile tagged grid:<n> indexes the library. substring(5) drops the grid: prefix, so
            // grid:12 gives item 12. A non-numeric suffix leaves item null.
            if (arr != null && tag instanceof String) try { item = arr.optJSONObject(Integer.parseInt(((String) tag).substring(5))); } catch (NumberFormatException ignored) {}
            // A fresh item is stored on the tile. Otherwise a previously stored item is reused for
            // the badge.
            if (item != null) tile.setTag(KEY_ITEM, item); else if (tile.getTag(KEY_ITEM) instanceof JSONObject) item = (JSONObject) tile.getTag(KEY_ITEM);
            styleTile(k, tile, item, tileH, labelH);
        }
        apply(rightCol, c, f, s);
    }

    /**
     * Expects a FrameLayout with at least three children: 0 the poster, 1 hidden, 2 the title. The
     * poster gets posterH at the top and the title labelH at the bottom. A rating badge is added
     * just above the title once, and only when the item has a rating.
     */
    private static void styleTile(PrincePlayerKit k, View tile, JSONObject item, int posterH, int labelH) {
        if (!(tile instanceof FrameLayout)) return; FrameLayout frame = (FrameLayout) tile;
        // Tiles not built that way are left untouched. Corners are square in compact mode,
        // otherwise 10 units.
        if (frame.getChildCount() < 3) return; frame.setBackground(k.shape(alpha(k.panel,224),k.brd,1f,compact(k.a)?0:10));
        roundRow(k, frame, compact(k.a), false);
        // Fixed poster height at the top, so the title strip below never overlaps the artwork.
        frame.getChildAt(0).setLayoutParams(new FrameLayout.LayoutParams(-1, posterH, Gravity.TOP));
        frame.getChildAt(1).setVisibility(View.GONE); View text = frame.getChildAt(2);
        if (text instanceof TextView) { TextView t = (TextView) text; t.setBackground(null); t.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); t.setSingleLine(true);
            t.setEllipsize(TextUtils.TruncateAt.END); t.setTag(TAGKEY, Float.valueOf(k.px(14)));
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, k.px(14) * k.fs); t.setPadding(k.px(6), 0, k.px(6), 0);
            t.setLayoutParams(new FrameLayout.LayoutParams(-1, labelH, Gravity.BOTTOM)); }
        // An existing badge from an earlier reflow prevents adding a duplicate.
        boolean has = false; for (int i = 0; i < frame.getChildCount(); i++) if (frame.getChildAt(i).getTag(KEY_BADGE) != null) has = true;
        if (has || item == null) return; String rating = item.optString("rating", "");
        if (rating.isEmpty() || rating.equals("null")) return;
        TextView badge = k.tv(rating, 12, true, 0xffffffff); badge.setTag(KEY_KEEP, Boolean.TRUE); badge.setTag(KEY_BADGE, Boolean.TRUE);
        badge.setPadding(k.px(6), k.px(2), k.px(6), k.px(2));
        badge.setBackground(k.shape(alpha(k.acc,230),0,0,4));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START);
        lp.leftMargin = k.px(6); lp.bottomMargin = labelH + k.px(6); frame.addView(badge, lp);
    }

    // ---------------------------------------------------------- shared helper
    public static void apply(View root, int[] c, String family, float scale) {
        // Needs at least five colours, with index 2 as the accent and 3 as the text colour.
        // Otherwise nothing happens. A non-positive scale counts as 1.
        if (root == null || c == null || c.length < 5) return;
        walk(root, c, family, scale <= 0 ? 1f : scale);
    }
    /**
     * Skips video and web surfaces and any class whose name contains PlayerView, together with
     * their subtrees. Text size is base × scale × relative factor, where base comes from TAGKEY or
     * is captured from the current size on the first visit. For example, base 20 px at scale 1.2
     * gives 24 px, and a second walk gives 24 again.
     */
    private static void walk(View v, int[] c, String family, float scale) {
        if (v instanceof SurfaceView || v instanceof TextureView || v instanceof WebView) return;
        if (v.getClass().getName().contains("PlayerView")) return;
        if (v instanceof TextView) {
            TextView text = (TextView) v; PrincePlayerAccent.crown(text, c[2]);
            Object source = text.getTag(TAGKEY); float base;
            // Capturing the base on first visit keeps later walks from compounding the scale.
            if (source instanceof Float) base = ((Float) source).floatValue();
            else { base = text.getTextSize(); text.setTag(TAGKEY, Float.valueOf(base)); }
            // Optional per-view Float multiplier read from another tag key, 1 when absent.
            Object relative = text.getTag(2129658416);
            float relativeScale = relative instanceof Float ? ((Float) relative).floatValue() : 1f;
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, base * scale * relativeScale);
            // Keeps boldness while switching to the requested family.
            Typeface old = text.getTypeface(); text.setTypeface(typeface(family, old != null && old.isBold() ? Typeface.BOLD : Typeface.NORMAL));
            if (!Boolean.TRUE.equals(text.getTag(KEY_KEEP))) {
                int color = text.getCurrentTextColor();
                // Text at least 235 in every channel is treated as default white and takes the
                // theme text colour, unless it is marked KEY_KEEP.
                if (Color.red(color) >= 235 && Color.green(color) >= 235 && Color.blue(color) >= 235) text.setTextColor(c[3]);
            }
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), c, family, scale);
    }

    // ---------------------------------------------------------------- stage
    static final class PrincePlayerStage extends ViewGroup {
        /**
         * Clipping is off, so focus and pressed backgrounds may draw past a child's slot.
         * Direction follows the language's RTL setting.
         */
        PrincePlayerStage(Context c) { super(c); setClipChildren(false); setClipToPadding(false); setLayoutDirection(PrincePlayerLanguage.rtl(c) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR); }
        void add(View v, int l, int t, int r, int b) { addView(v, new StageSlot(l, t, r, b)); }
        /**
         * Only StageSlot params are accepted. Views added with other params get a full-canvas slot
         * instead.
         */
        @Override protected boolean checkLayoutParams(ViewGroup.LayoutParams p) { return p instanceof StageSlot; }
        /**
         * Any converted or default params cover the whole 1024×454 canvas.
         */
        @Override protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) { return new StageSlot(0,0,DESIGN_WIDTH,DESIGN_HEIGHT); }
        @Override protected ViewGroup.LayoutParams generateDefaultLayoutParams() { return new StageSlot(0,0,DESIGN_WIDTH,DESIGN_HEIGHT); }
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // An unspecified measure spec falls back to the display size.
            int w = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED ? dm.widthPixels : MeasureSpec.getSize(widthSpec);
            int h = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED ? dm.heightPixels : MeasureSpec.getSize(heightSpec);
            setMeasuredDimension(w, h);
            for (int i = 0; i < getChildCount(); i++) { View v = getChildAt(i); if (v.getVisibility() == GONE) continue;
                StageSlot p = (StageSlot) v.getLayoutParams(); boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
                // In RTL the slot is mirrored horizontally. For example, design 540..1013 becomes
                // 11..484.
                int sl = rtl ? DESIGN_WIDTH - p.right : p.left, sr = rtl ? DESIGN_WIDTH - p.left : p.right;
                // Scaling uses integer division. On a 1920-wide stage, 540..1013 maps to
                // 1012..1899, and x and y scale independently, so aspect ratio follows the stage.
                int l = sl * w / DESIGN_WIDTH, r = sr * w / DESIGN_WIDTH, top = p.top * h / DESIGN_HEIGHT, bottom = p.bottom * h / DESIGN_HEIGHT;
                // Each child is measured exactly to its slot, with at least 1 px so zero-width
                // slots still measure.
                v.measure(MeasureSpec.makeMeasureSpec(Math.max(1, r - l), MeasureSpec.EXACTLY),
                          MeasureSpec.makeMeasureSpec(Math.max(1, bottom - top), MeasureSpec.EXACTLY)); }
        }
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Uses the stage's laid-out size, which should match the measured size, so positions
            // agree with onMeasure.
            int w = right - left, h = bottom - top;
            for (int i = 0; i < getChildCount(); i++) { View v = getChildAt(i); if (v.getVisibility() == GONE) continue;
                StageSlot p = (StageSlot) v.getLayoutParams(); boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
                int sl = rtl ? DESIGN_WIDTH - p.right : p.left, sr = rtl ? DESIGN_WIDTH - p.left : p.right;
                v.layout(sl * w / DESIGN_WIDTH, p.top * h / DESIGN_HEIGHT, sr * w / DESIGN_WIDTH, p.bottom * h / DESIGN_HEIGHT); }
        }
        /**
         * A design-unit rectangle. super(-1, -1) sets match_parent, but the stage only reads the
         * four edges.
         */
        static final class StageSlot extends ViewGroup.LayoutParams { final int left, top, right, bottom;
            StageSlot(int l,int t,int r,int b) { super(-1,-1); left=l; top=t; right=r; bottom=b; } }
    }

    // -------------------------------------------------------------- kit
    static final class PrincePlayerKit {
        /**
         * Palette slots c[0..4] are background, panel, accent, text and border. The array must
         * hold at least five colours.
         */
        final Activity a; final int bg, panel, acc, txt, brd;
        final Typeface reg, bold; final float fs, s;
        static final int CARD_LIVE = 0, CARD_STACK = 1, CARD_HEADER = 2;
        PrincePlayerKit(Activity a, int[] c, String family, float font) {
            this.a=a; bg=c[0]; panel=c[1]; acc=c[2]; txt=c[3]; brd=c[4];
            reg=typeface(family,Typeface.NORMAL); bold=typeface(family,Typeface.BOLD);
            // A non-positive text factor falls back to 1.
            fs=font<=0?1:font;
            DisplayMetrics d=a.getResources().getDisplayMetrics();
            // For example, 1920×1080 gives horizontal 1.875 and vertical 2.38, so layout sizes
            // scale by 1.875.
            float horizontal=d.widthPixels/(float)DESIGN_WIDTH,
                  vertical=d.heightPixels/(float)DESIGN_HEIGHT,
                  fit=Math.min(horizontal,vertical);
            // Keep layout dimensions proportional to the real Android screen.
            // Text glyph size is still controlled separately by fs.
            s=fit>0?fit:1;
        }
        int px(float v) { return Math.round(v * s); }
        int muted() { return alpha(txt, 176); }
        GradientDrawable shape(int fill, int stroke, float width, float radius) {
            GradientDrawable d=new GradientDrawable(); d.setColor(fill); d.setCornerRadius(radius * s);
            // Corner radius and stroke are both in design units. The stroke is at least 1 px wide.
            if (width > 0) d.setStroke(Math.max(1, Math.round(width * s)), stroke); return d;
        }
        /**
         * Focused and pressed states draw translucent accent with a 2-unit accent stroke.
         * Otherwise the fill gets a 1-unit border. Focused is listed first, so it wins when a view
         * is both focused and pressed.
         */
        StateListDrawable sel(int fill, float radius) {
            StateListDrawable states=new StateListDrawable();
            states.addState(new int[]{android.R.attr.state_focused}, shape(alpha(acc,85),acc,2,radius));
            states.addState(new int[]{android.R.attr.state_pressed}, shape(alpha(acc,119),acc,2,radius));
            states.addState(new int[0], shape(fill,brd,1,radius)); return states;
        }
        /**
         * Vertical gradient from the background colour to a version nudged 12% toward the accent.
         */
        GradientDrawable rootBg() { return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { bg, mix(bg,acc,.12f) }); }
        /**
         * Linear blend per channel, with the result forced opaque. With a = 0.12, a red of 0
         * moving toward 200 gives 24.
         */
        int mix(int x, int y, float a) { return Color.rgb((int)(Color.red(x)*(1-a)+Color.red(y)*a), (int)(Color.green(x)*(1-a)+Color.green(y)*a), (int)(Color.blue(x)*(1-a)+Color.blue(y)*a)); }
        TextView tv(String s, float size, boolean bold, int color) {
            return rawText(PrincePlayerLanguage.t(a, s), size, bold, color, false); }
        TextView dataText(String s, float size, boolean bold, int color) {
            return rawText(s, size, bold, color, true); }
        /**
         * Text is single-line with end ellipsis and sized as size × s × fs. The unscaled size × s
         * is stored under TAGKEY for walk. Content text goes through PrincePlayerLanguage.content,
         * and UI text instead gets a Boolean flag under a separate tag key.
         */
        private TextView rawText(String s, float size, boolean bold, int color, boolean content) {
            TextView v=new TextView(a); v.setText(s); v.setTextColor(color);
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, size*this.s*fs); v.setTypeface(bold?this.bold:reg);
            v.setTag(TAGKEY, Float.valueOf(size*this.s)); v.setSingleLine(true);
            v.setEllipsize(TextUtils.TruncateAt.END); v.setTextLocale(PrincePlayerLanguage.locale(a));
            v.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
            if (content) PrincePlayerLanguage.content(v); else v.setTag(2129657882, Boolean.TRUE); return v;
        }
        PrincePlayerIcon icon(int type, int color) { return new PrincePlayerIcon(a, type, color); }
        /**
         * An icon type below 0 means no icon, and empty text means icon only. The content
         * description is the untranslated text.
         */
        FrameLayout button(String text, int iconType, boolean prominent, final Runnable action) {
            FrameLayout v=new FrameLayout(a); v.setBackground(sel(alpha(panel,224),5)); v.setFocusable(true); v.setClickable(true);
            LinearLayout row=new LinearLayout(a); row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(prominent ? Gravity.CENTER : Gravity.CENTER_VERTICAL); row.setPadding(px(8),0,px(8),0);
            if (iconType >= 0) row.addView(icon(iconType,txt), new LinearLayout.LayoutParams(px(16),px(16)));
            // The 6-unit gap before the text is added only when an icon precedes it.
            if (text != null && !text.isEmpty()) { TextView t=tv(text,12,false,txt); t.setPadding(px(iconType >= 0 ? 6 : 0),0,0,0); row.addView(t); }
            v.addView(row, new FrameLayout.LayoutParams(-1,-1)); v.setContentDescription(text);
            v.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View x) { action.run(); } }); return v;
        }
        /**
         * Builds a home card in one of three styles. CARD_LIVE is vertical, with a big icon,
         * title, subtitle and live pill. The others are horizontal, with an icon box, text, and
         * for CARD_STACK a trailing chevron.
         */
        FrameLayout card(int slot, String title, String subtitle, int style, View source, final Runnable action) {
            FrameLayout card=new FrameLayout(a); card.setBackground(sel(alpha(panel,204),style==CARD_LIVE?12:9));
            card.setAddStatesFromChildren(true); card.setClipChildren(false);
            LinearLayout content=new LinearLayout(a); content.setOrientation(style==CARD_LIVE?LinearLayout.VERTICAL:LinearLayout.HORIZONTAL);
            content.setGravity(style==CARD_LIVE?Gravity.CENTER:Gravity.CENTER_VERTICAL);
            // Icon size in units: 70 for live, 34 for stack, 28 for header.
            float icon=style==CARD_LIVE?70:style==CARD_STACK?34:28;
            if (style==CARD_LIVE) {
                content.addView(PrincePlayerIconImages.wrap(this,PrincePlayerIconImages.key(slot),icon(slot,acc)),
                        new LinearLayout.LayoutParams(px(icon),px(icon)));
                TextView heading=tv(title,25,true,txt); heading.setGravity(Gravity.CENTER); heading.setPadding(0,px(14),0,0); content.addView(heading);
                TextView subtitle_text=tv(subtitle,11,false,muted()); subtitle_text.setSingleLine(false); subtitle_text.setMaxLines(2); subtitle_text.setGravity(Gravity.CENTER); subtitle_text.setPadding(px(14),px(8),px(14),0); content.addView(subtitle_text);
                TextView live=tv("Live",10,true,0xffff6b7d); live.setPadding(px(14),px(3),px(14),px(3)); live.setBackground(shape(alpha(0xffe0405a,48),0xffe0405a,1,9));
                LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,-2); lp.topMargin=px(34); content.addView(live,lp);
            } else {
                // Header-style cards without a subtitle get a small icon without a circle.
                boolean headerIcon = style == CARD_HEADER
                        && (subtitle == null || subtitle.isEmpty());
                // Header cards without a subtitle get an unpadded 20-unit icon, and their oval
                // background is removed below. Other horizontal cards get a padded icon inside a
                // circle.
                FrameLayout iconBox=new FrameLayout(a); GradientDrawable round=shape(alpha(bg,153),brd,1,100); round.setShape(GradientDrawable.OVAL); iconBox.setBackground(round); int pad=px(headerIcon?0:(style==CARD_STACK?12:10)); iconBox.setPadding(pad,pad,pad,pad);
                iconBox.addView(PrincePlayerIconImages.wrap(this,PrincePlayerIconImages.key(slot),
                        icon(slot, acc)),
                        new FrameLayout.LayoutParams(-1,-1));
                // The icon box's margins depend on whether it is the small header icon.
                int iconSize=px(headerIcon?20:(style==CARD_STACK?58:44)); if(headerIcon) iconBox.setBackground(null); content.addView(iconBox,new LinearLayout.LayoutParams(iconSize,iconSize)); ((LinearLayout.LayoutParams) content.getChildAt(0).getLayoutParams()).setMargins(px(headerIcon?7:14),0,px(headerIcon?4:12),0);
                LinearLayout text=new LinearLayout(a); text.setOrientation(LinearLayout.VERTICAL); text.setGravity(Gravity.CENTER_VERTICAL);
                text.addView(tv(title,headerIcon?12:(style==CARD_STACK?20:15),true,txt));
                if(subtitle!=null&&!subtitle.isEmpty()){ TextView sub=tv(subtitle,style==CARD_STACK?11:9,false,muted()); if(style==CARD_STACK){sub.setSingleLine(false);sub.setMaxLines(2);} text.addView(sub); }
                content.addView(text,new LinearLayout.LayoutParams(0,-2,1));
                if (style==CARD_STACK) {
                    FrameLayout oval=new FrameLayout(a); GradientDrawable o=shape(alpha(txt,34),brd,1,100); o.setShape(GradientDrawable.OVAL); oval.setBackground(o); oval.setPadding(px(6),px(6),px(6),px(6)); oval.addView(icon(11,txt),new FrameLayout.LayoutParams(-1,-1)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(px(28),px(28)); lp.setMargins(0,0,px(14),0); content.addView(oval,lp);
                }
            }
            card.addView(content,new FrameLayout.LayoutParams(-1,-1)); card.setContentDescription(title);
            // A source view is adopted, so its own click handling drives the card. Otherwise
            // action is wired. With neither, the card is not made focusable or clickable.
            if (source != null) adopt(card,source); else if (action != null) { card.setFocusable(true); card.setClickable(true); card.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View x) { action.run(); } }); }
            return card;
        }
        /**
         * Moves the source into the card at full size and fully transparent, with its children
         * invisible. It then sits over the card's content and takes its focus and clicks, and
         * setAddStatesFromChildren lets the card's background show that focus.
         */
        void adopt(FrameLayout card, View v) {
            if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
            v.setAlpha(0f); hide(v); card.addView(v,new FrameLayout.LayoutParams(-1,-1));
        }
        /**
         * Only direct children are hidden. The source itself stays visible so it can still take
         * focus and clicks.
         */
        void hide(View v) { if (v instanceof ViewGroup) for (int i=0; i<((ViewGroup) v).getChildCount(); i++) ((ViewGroup) v).getChildAt(i).setVisibility(View.INVISIBLE); }
    }

    /**
     * Stroke-drawn icon. type selects the shape and can be changed later followed by invalidate,
     * as the catalog header does.
     */
    static final class PrincePlayerIcon extends View {
        int type,color; final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG); PrincePlayerIcon(Context a,int type,int color){super(a);this.type=type;this.color=color;}
        @Override protected void onDraw(Canvas source) {
            // Drawing is confined to a centred square of the smaller side, with a stroke 8% of
            // that side and at least 2 px.
            float w=getWidth(),h=getHeight(),m=Math.min(w,h); p.setColor(color); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Math.max(2f,m*.08f)); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
            // type values other than 0..11 and 13 fall through to the final branch's chevron path.
            source.save(); source.translate((w-m)/2f,(h-m)/2f); Path q=new Path(); float c=m/2f;
            if(type==0){source.drawRoundRect(new RectF(m*.1f,m*.3f,m*.9f,m*.82f),m*.1f,m*.1f,p);q.moveTo(m*.3f,m*.1f);q.lineTo(m*.5f,m*.3f);q.lineTo(m*.7f,m*.1f);source.drawPath(q,p);p.setStyle(Paint.Style.FILL);q.reset();q.moveTo(m*.43f,m*.42f);q.lineTo(m*.62f,m*.56f);q.lineTo(m*.43f,m*.7f);q.close();source.drawPath(q,p);}
            else if(type==1){source.drawCircle(c,c,m*.38f,p);p.setStyle(Paint.Style.FILL);source.drawCircle(c,c,m*.06f,p);for(double a=-Math.PI/2;a<Math.PI*1.5;a+=Math.PI/2)source.drawCircle(c+(float)Math.cos(a)*m*.23f,c+(float)Math.sin(a)*m*.23f,m*.07f,p);}
            else if(type==2){source.drawRoundRect(new RectF(m*.28f,m*.1f,m*.9f,m*.6f),m*.06f,m*.06f,p);source.drawRoundRect(new RectF(m*.1f,m*.3f,m*.72f,m*.88f),m*.06f,m*.06f,p);p.setStyle(Paint.Style.FILL);q.moveTo(m*.34f,m*.5f);q.lineTo(m*.5f,m*.6f);q.lineTo(m*.34f,m*.7f);q.close();source.drawPath(q,p);}
            else if(type==3){source.drawCircle(c,m*.32f,m*.17f,p);q.moveTo(m*.16f,m*.88f);q.quadTo(c,m*.35f,m*.84f,m*.88f);source.drawPath(q,p);}
            else if(type==4){q.moveTo(m*.15f,m*.35f);q.lineTo(m*.85f,m*.35f);q.lineTo(m*.7f,m*.2f);q.moveTo(m*.85f,m*.65f);q.lineTo(m*.15f,m*.65f);q.lineTo(m*.3f,m*.8f);source.drawPath(q,p);}
            else if(type==5){source.drawCircle(c,c,m*.16f,p);for(int i=0;i<8;i++){double a=Math.PI*i/4;source.drawLine(c+(float)Math.cos(a)*m*.28f,c+(float)Math.sin(a)*m*.28f,c+(float)Math.cos(a)*m*.4f,c+(float)Math.sin(a)*m*.4f,p);}}
            else if(type==6){source.drawArc(new RectF(m*.15f,m*.15f,m*.85f,m*.85f),40,270,false,p);q.moveTo(m*.78f,m*.1f);q.lineTo(m*.82f,m*.3f);q.lineTo(m*.62f,m*.3f);source.drawPath(q,p);}
            else if(type==7){q.moveTo(m*.45f,m*.15f);q.lineTo(m*.15f,m*.15f);q.lineTo(m*.15f,m*.85f);q.lineTo(m*.45f,m*.85f);q.moveTo(m*.35f,m*.5f);q.lineTo(m*.85f,m*.5f);q.moveTo(m*.68f,m*.33f);q.lineTo(m*.85f,m*.5f);q.lineTo(m*.68f,m*.67f);source.drawPath(q,p);}
            else if(type==8){source.drawCircle(m*.43f,m*.43f,m*.26f,p);source.drawLine(m*.62f,m*.62f,m*.86f,m*.86f,p);}
            else if(type==9){q.moveTo(m*.4f,m*.2f);q.lineTo(m*.15f,m*.45f);q.lineTo(m*.4f,m*.7f);q.moveTo(m*.15f,m*.45f);q.lineTo(m*.6f,m*.45f);q.cubicTo(m*.9f,m*.45f,m*.9f,m*.85f,m*.6f,m*.85f);source.drawPath(q,p);}
            else if(type==10){source.drawLine(m*.5f,m*.2f,m*.5f,m*.8f,p);source.drawLine(m*.2f,m*.5f,m*.8f,m*.5f,p);}
            else if(type==11){q.moveTo(m*.38f,m*.22f);q.lineTo(m*.64f,m*.5f);q.lineTo(m*.38f,m*.78f);source.drawPath(q,p);}
            else if(type==13){source.drawCircle(c,c,m*.38f,p);for(int i=0;i<5;i++){double a=-Math.PI/2+i*2*Math.PI/5;float x=m*(.5f+(float)Math.cos(a)*.14f),y=m*(.5f+(float)Math.sin(a)*.14f);if(i==0)q.moveTo(x,y);else q.lineTo(x,y);source.drawLine(x,y,m*(.5f+(float)Math.cos(a)*.36f),m*(.5f+(float)Math.sin(a)*.36f),p);}q.close();source.drawPath(q,p);}
            else{q.moveTo(m*.2f,m*.35f);q.lineTo(m*.5f,m*.65f);q.lineTo(m*.8f,m*.35f);source.drawPath(q,p);} source.restore();
        }
    }
}
