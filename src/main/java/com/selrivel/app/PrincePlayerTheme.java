/*
 * Routes each host screen (home, live, catalog, grid, settings and generic screens) to the
 * renderer of the saved theme and works out appearance values from three layers: the panel's
 * "playerAppearance" JSON, a per-theme local preferences store, and fixed theme palettes. Host
 * objects are reached through reflection on fields such as "app", "root", "list" and "brand" and
 * on the method "openHome". A theme change is committed with rollback on failure and then reopens
 * home. A styling failure resets the theme to "prince" and shows a dialog. Grid items captured in
 * beforeGrid are kept per host and drawn later by afterGrid or netflix.
 */
package com.selrivel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PrincePlayerTheme {
    /**
     * Parallel to DEFAULTS and to the theme palettes by index; palette relies on index 2 being the
     * accent.
     */
    static final String[] KEYS = {"background", "panel", "accent", "text", "border"};
    static final String[] DEFAULTS = {"#030b1d", "#101626", "#29b9d0", "#f5f7fa", "#384057"};
    /**
     * The first entry is the fallback font for any unknown value.
     */
    static final String[] FONTS = {"sans-serif", "sans-serif-condensed", "sans-serif-medium", "serif", "monospace"};
    /**
     * Holds the latest grid items per host from beforeGrid. Weak keys let a host that is no longer
     * referenced elsewhere be dropped.
     */
    private static final WeakHashMap<Object, JSONArray> grids = new WeakHashMap<>();

    /**
     * Any Throwable from the login entry is caught. The failure dialog is shown only when the
     * owner's "app" value is an Activity; otherwise the error is swallowed.
     */
    public static void codeEntry(Object owner) {
        try {
            PrincePlayerCodeLogin.entry(owner);
        } catch (Throwable throwable) {
            Object application = PrincePlayerIntro.get(owner, "app");
            if (application instanceof Activity) failure((Activity) application, throwable);
        }
    }

    private PrincePlayerTheme() {}

    /**
     * Holds the theme choice itself. The "player" and "prince" themes also read their appearance
     * values from this store (see appearance).
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("prince_player_appearance", Context.MODE_PRIVATE);
    }

    /**
     * Missing or unknown stored values collapse to "prince", so callers only ever see four theme
     * names.
     */
    static String theme(Context context) {
        String value = prefs(context).getString("theme", "prince");
        return "player".equals(value) || "intro".equals(value) || "shahid".equals(value)
                ? value : "prince";
    }

    static boolean selected(Context context) {
        return !"prince".equals(theme(context));
    }

    /**
     * getDeclaredField looks only at the runtime class, not its superclasses. A missing field
     * surfaces as IllegalStateException carrying the field name.
     */
    static Object field(Object target, String name) {
        try {
            Field found = target.getClass().getDeclaredField(name);
            found.setAccessible(true);
            return found.get(target);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Prince Player field contract: " + name, error);
        }
    }

    /**
     * Profiles are applied before the brand field is read. Each missing level (brand, experience,
     * playerAppearance) yields an empty object, so callers can use optX defaults without null
     * checks.
     */
    static JSONObject remote(Activity activity) {
        PrincePlayerThemeProfiles.apply(activity);
        JSONObject brand = (JSONObject) field(activity, "brand");
        JSONObject experience = brand == null ? null : brand.optJSONObject("experience");
        JSONObject value = experience == null ? null : experience.optJSONObject("playerAppearance");
        return value == null ? new JSONObject() : value;
    }

    /**
     * Requires exactly '#' plus six hex digits; "#fff" and "#80ffffff" are rejected.
     */
    static boolean validColor(String value) {
        return value != null && value.matches("#[0-9a-fA-F]{6}");
    }

    static String font(String value) {
        for (String candidate : FONTS) {
            if (candidate.equals(value)) return value;
        }
        return FONTS[0];
    }

    /**
     * Clamps a percentage to 85..135, so 150 becomes 135 and 50 becomes 85.
     */
    static int scale(int value) {
        return Math.max(85, Math.min(135, value));
    }

    static String color(String value, String fallback) {
        return validColor(value) ? value : fallback;
    }

    /**
     * The "shahid" and "intro" themes each have their own store; "player" and "prince" share
     * prefs.
     */
    static SharedPreferences appearance(Context context) {
        return "shahid".equals(theme(context))
                ? context.getSharedPreferences("prince_shahid_appearance", Context.MODE_PRIVATE)
                : "intro".equals(theme(context))
                ? context.getSharedPreferences("prince_intro_appearance", Context.MODE_PRIVATE)
                : prefs(context);
    }

    /**
     * A profile with respectDeviceOverrides=false forces panel values. Otherwise the stored
     * "source" decides, and its default is "local" only for "shahid" without a profile. For every
     * other case it defaults to "panel", giving false.
     */
    static boolean local(Context context) {
        JSONObject profile = context instanceof Activity
                ? PrincePlayerThemeProfiles.profile((Activity) context) : null;
        if (profile != null && !profile.optBoolean("respectDeviceOverrides", true)) {
            return false;
        }
        return "local".equals(appearance(context).getString(
                "source", profile == null && "shahid".equals(theme(context))
                        ? "local" : "panel"));
    }

    /**
     * Any style other than "compact-square", including an empty or unknown one, becomes "rounded".
     */
    static String listStyle(Activity activity) {
        String style = local(activity)
                ? appearance(activity).getString("listStyle", "rounded")
                : remote(activity).optString("listStyle", "rounded");
        return "compact-square".equals(style) ? "compact-square" : "rounded";
    }

    /** Accepts up to 80 characters (after trimming) without control characters. */
    static boolean validCity(String value) {
        return value != null && value.trim().length() <= 80
                && value.matches("[^\\p{Cntrl}]*");
    }

    /**
     * The stored or panel city is trimmed on return. A value that fails validCity becomes the
     * empty string.
     */
    static String weatherCity(Activity activity) {
        String value = local(activity)
                ? appearance(activity).getString("weatherCity", "")
                : remote(activity).optString("weatherCity", "");
        return validCity(value) ? value.trim() : "";
    }

    /**
     * For each key, the fixed colour (theme palette or DEFAULTS) is overridden by a valid panel
     * value, then by a valid local value when local overrides apply. Invalid entries at either
     * step fall back to the fixed colour. Example: intro theme, panel accent "#zz0000" is
     * rejected, and a local accent "#112233" is used.
     */
    static int[] palette(Activity activity) {
        JSONObject remote = remote(activity);
        SharedPreferences local = appearance(activity);
        boolean respectLocal = local(activity);
        boolean shahid = "shahid".equals(theme(activity));
        int[] values = new int[KEYS.length];
        for (int index = 0; index < KEYS.length; index++) {
            // Masking with 0xffffff drops the alpha before formatting, so 0xff22c8a0 becomes
            // "#22c8a0".
            String fixed = shahid || "intro".equals(theme(activity)) ? String.format(Locale.ROOT, "#%06x",
                    (shahid ? PrincePlayerShahid.PALETTE
                            : PrincePlayerIntro.PALETTE)[index] & 0xffffff) : DEFAULTS[index];
            String value = color(remote.optString(KEYS[index], fixed), fixed);
            if (respectLocal) {
                // For "shahid" a missing local entry falls back to the fixed colour, not to the
                // panel value.
                value = color(local.getString(KEYS[index], shahid ? fixed : value), fixed);
            }
            // Six-digit strings parse to fully opaque colours.
            values[index] = Color.parseColor(value);
        }
        // The player theme uses a blue accent unless a profile, a saved accent choice
        // or a local override decides it.
        if ("player".equals(theme(activity))
                && PrincePlayerThemeProfiles.profile(activity) == null
                && !local.getBoolean("player_accent_configured", false)
                && (!respectLocal || !local.contains("accent"))) {
            values[2] = Color.rgb(33, 150, 243);
        }
        // The Shahid accent is forced here whatever the panel or local stores say.
        if (shahid) values[2] = 0xff22c8a0;
        // The accent then goes through the card-focus adjustment and the selection-colour
        // resolver, in that order; the second one sees the first one's result.
        values[2] = PrincePlayerCardFocus.panelColor(activity, values[2]);
        values[2] = PrincePlayerSelectionColor.resolve(activity, values[2]);
        return values;
    }

    static String family(Activity activity) {
        // The panel font is validated first and then serves as the default for the local lookup.
        // The local value is validated again, so a bad stored name falls back to FONTS[0], not to
        // the panel font.
        String value = font(remote(activity).optString("fontFamily", FONTS[0]));
        return local(activity) ? font(appearance(activity).getString("fontFamily", value)) : value;
    }

    static float textScale(Activity activity) {
        // The panel gives fontScale as a factor: 1.2 becomes 120 and returns 1.2f, while 2.0
        // becomes 200, is clamped to 135 and returns 1.35f.
        int value = scale((int) Math.round(remote(activity).optDouble("fontScale", 1) * 100));
        if (!local(activity)) return value / 100f;
        try {
            // Local values are integer percent strings such as "110" (giving 1.1f); "1.1" throws
            // and the panel value is kept.
            value = scale(Integer.parseInt(
                    appearance(activity).getString("fontScale", Integer.toString(value))));
        } catch (NumberFormatException ignored) {
            // A damaged local number must not hide the valid panel fallback.
        }
        return value / 100f;
    }

    /**
     * Returns true when the edit is written. On failure it clears the store, rewrites the snapshot
     * taken before the commit and returns false. The repair commit's own result is not checked.
     */
    static boolean commit(SharedPreferences current, SharedPreferences.Editor editor) {
        // The snapshot must come before editor.commit() so that the rewrite restores the values as
        // they were before this edit.
        Map<String, ?> before = current.getAll();
        if (editor.commit()) return true;
        SharedPreferences.Editor repair = current.edit().clear();
        for (Map.Entry<String, ?> entry : before.entrySet()) {
            Object value = entry.getValue();
            String key = entry.getKey();
            if (value instanceof String) repair.putString(key, (String) value);
            else if (value instanceof Boolean) repair.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) repair.putInt(key, (Integer) value);
            else if (value instanceof Long) repair.putLong(key, (Long) value);
            else if (value instanceof Float) repair.putFloat(key, (Float) value);
            else if (value instanceof Set) {
                Set<String> values = new HashSet<>();
                for (Object item : (Set<?>) value) {
                    // Only String members of a set survive the rewrite.
                    if (item instanceof String) values.add((String) item);
                }
                repair.putStringSet(key, values);
            }
        }
        repair.commit();
        return false;
    }

    /**
     * Refreshes the native palette before calling the host's private openHome through reflection.
     * If that method is missing, the call fails with IllegalStateException.
     */
    static void reopen(Activity activity) {
        PrincePlayerAccent.nativePalette(activity);
        try {
            Method home = activity.getClass().getDeclaredMethod("openHome");
            home.setAccessible(true);
            home.invoke(activity);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Prince Player home action changed", error);
        }
    }

    /**
     * Shows a long toast with a message localized through PrincePlayerLanguage.
     */
    static void failed(Activity activity) {
        Toast.makeText(activity, PrincePlayerLanguage.t(activity, 
"تعذر حفظ الاختيار. لم يتم تطبيق التغيير."), Toast.LENGTH_LONG).show();
    }

    /**
     * Only the exception's simple class name is logged and shown. The theme is reset to "prince"
     * synchronously before the dialog, so later theme() calls already see the original theme. The
     * dialog cannot be cancelled; its only button reopens home.
     */
    public static void failure(Activity activity, Throwable throwable) {
        Log.e("PrincePlayer", "UI contract failure: " + throwable.getClass().getSimpleName());
        prefs(activity).edit().putString("theme", "prince").commit();
        new AlertDialog.Builder(activity)
                .setTitle("Prince Player")
                .setMessage(PrincePlayerLanguage.t(activity, 
"تعذر تطبيق الواجهة. اختر العودة إلى Prince الأصلي.") + "\n"
                        + throwable.getClass().getSimpleName())
                .setCancelable(false)
                .setPositiveButton("Prince Original", (dialog, selected) -> reopen(activity))
                .show();
    }

    public static void settings(Object host, Activity activity) {
        // Each feature module adds its rows to the host's "list" first. The theme buttons are then
        // inserted near the top.
        LinearLayout list = (LinearLayout) field(host, "list");
        PrincePlayerChannelsRefresh.settings(activity, list);
        PrincePlayerMessages.settings(activity, list);
        PrincePlayerLibraryCache.settings(activity, list);
        PrincePlayerPlaybackModes.settings(activity, list);
        PrincePlayerVlcOptions.settings(activity, list);
        PrincePlayerCardSizes.settings(activity, list);
        PrincePlayerSelectionColor.settings(activity, list);
        PrincePlayerRelatedFocus.settings(activity, list);
        PrincePlayerWatermarkSize.settings(activity, list);
        Button button = new Button(activity);
        button.setText("الشكل / Thème : " + ("shahid".equals(theme(activity)) ? "Prince Shahid"
                        : "intro".equals(theme(activity)) ? "Prince Intro"
                        : selected(activity) ? "Prince Player" : "Prince Original"));
        button.setAllCaps(false);
        button.setFocusable(true);
        button.setId(View.generateViewId());
        button.setOnClickListener(view -> chooseTheme(activity));
        // Clamping the index with the child count keeps addView valid on a short list; an empty
        // list puts the button at 0.
        list.addView(button, Math.min(1,list.getChildCount()), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button colors = new Button(activity);
        colors.setAllCaps(false);
        colors.setFocusable(true);
        colors.setId(View.generateViewId());
        colors.setText(("intro".equals(theme(activity)) ? "Prince Intro" : "Prince Player") + " — "
                + new String[]{"ألوان الواجهة", "Couleurs", "Colours"}[
                PrincePlayerLanguage.index(activity)]);
        colors.setOnClickListener(view -> chooseAppearance(activity));
        // The colours button is only added for the "player" and "intro" themes.
        if ("player".equals(theme(activity)) || "intro".equals(theme(activity))) {
            list.addView(colors, Math.min(2,list.getChildCount()), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if ("player".equals(theme(activity))) {
            Button background = new Button(activity);
            background.setAllCaps(false);
            background.setFocusable(true);
            background.setText(PrincePlayerLanguage.t(activity, "Prince Player — الخلفية"));
            background.setOnClickListener(view -> PrincePlayerIntroBackground
                    .choosePlayer(activity));
            // The background chooser exists only for "player" and sits at index 3, or lower on a
            // shorter list.
            list.addView(background, Math.min(3, list.getChildCount()),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if ("shahid".equals(theme(activity))) {
            PrincePlayerShahidOverlay.settings(activity, list);
        }
        // Localizing runs after all rows are inserted, so the new buttons are translated as well.
        PrincePlayerLanguage.localize(activity, list);
        PrinceYouTubeKeySettings.settings(host, activity);
    }

    static void chooseTheme(Activity activity) {
        String[] values = {"prince", "player", "intro", "shahid"};
        // The array lets the dialog callback change the choice. Example: a stored theme of
        // "player" is neither shahid nor intro but is selected, giving index 1, which maps to
        // values[1].
        int[] selected = {"shahid".equals(theme(activity)) ? 3 : "intro".equals(theme(activity)) ? 2
                : selected(activity) ? 1 : 0};
        PrincePlayerDialogs.show(activity, new AlertDialog.Builder(activity)
                .setTitle("الشكل / Thème")
                .setSingleChoiceItems(new String[]{"Prince Original", "Prince Player",
                                "Prince Intro", "Prince Shahid"},
                        selected[0], (dialog, choice) -> selected[0] = choice)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton("تطبيق / Appliquer", (dialog, choice) -> {
                    SharedPreferences current = prefs(activity);
                    // On a failed commit the old settings are restored, a toast is shown and home
                    // is not reopened.
                    if (!commit(current, current.edit().putString("theme", values[selected[0]]))) {
                        failed(activity);
                        return;
                    }
                    reopen(activity);
                }));
    }

    private static TextView text(Activity activity, String value) {
        TextView label = new TextView(activity);
        label.setText(value);
        label.setTextSize(16);
        label.setPadding(0, 12, 0, 8);
        return label;
    }

    static void chooseAppearance(Activity activity) {
        PrincePlayerColorPresets.choose(activity);
    }

    /**
     * Profiles and the library cache start before any renderer runs. The "prince" theme skips
     * rendering but still gets the profile home pass and localization of the root.
     */
    public static void home(Object host, Activity activity) {
        PrincePlayerThemeProfiles.apply(activity);
        PrincePlayerLibraryCache.start(activity);
        PrincePlayerLanguage.protect(host);
        if ("shahid".equals(theme(activity))) {
            // palette, family and textScale each call remote(), which applies the profiles again.
            PrincePlayerShahid.home(activity, host, palette(activity), family(activity), textScale(activity));
        } else if ("intro".equals(theme(activity))) {
            PrincePlayerIntro.home(activity, host, palette(activity), family(activity), textScale(activity));
        } else if (selected(activity)) {
            PrincePlayerUi.home(activity, host, palette(activity), family(activity), textScale(activity));
        }
        PrincePlayerThemeProfiles.home(activity, (View) field(host, "root"));
        PrincePlayerLanguage.localize(activity, (View) field(host, "root"));
    }

    public static void home(Object host) {
        // Convenience overload that reads the Activity from the host's "app" field; the live,
        // catalog and settings overloads do the same.
        home(host, (Activity) field(host, "app"));
    }

    public static void live(Object host, Activity activity) {
        PrincePlayerLanguage.protect(host);
        if ("shahid".equals(theme(activity))) {
            PrincePlayerShahid.live(activity, host, palette(activity), family(activity), textScale(activity));
        } else if ("intro".equals(theme(activity))) {
            PrincePlayerIntroCatalog.live(activity, host, palette(activity), family(activity), textScale(activity));
        } else if (selected(activity)) {
            PrincePlayerUi.live(activity, host, palette(activity), family(activity), textScale(activity));
        }
        // Profile list handling runs only for non-"prince" themes.
        if (selected(activity)) PrincePlayerThemeProfiles.lists(activity, host);
        PrincePlayerLanguage.localize(activity, (View) field(host, "root"));
    }

    public static void live(Object host) {
        live(host, (Activity) field(host, "app"));
    }

    public static void catalog(Object host, Activity activity) {
        PrincePlayerLanguage.protect(host);
        if ("shahid".equals(theme(activity))) {
            PrincePlayerShahid.catalog(activity, host, palette(activity), family(activity), textScale(activity));
        } else if ("intro".equals(theme(activity))) {
            PrincePlayerIntroCatalog.catalog(activity, host, palette(activity), family(activity), textScale(activity));
        } else if (selected(activity)) {
            PrincePlayerUi.catalog(activity, host, palette(activity), family(activity), textScale(activity));
        }
        if (selected(activity)) PrincePlayerThemeProfiles.lists(activity, host);
        // The kids background is attached whatever the theme.
        PrincePlayerKidsBackground.attach(activity, host);
        PrincePlayerLanguage.localize(activity, (View) field(host, "root"));
    }

    public static void catalog(Object host) {
        catalog(host, (Activity) field(host, "app"));
    }

    /**
     * Only non-"prince" themes restyle this screen and redraw the last stored grid items for the
     * host.
     */
    public static void netflix(Object host) {
        Activity activity = (Activity) field(host, "app");
        PrincePlayerLanguage.protect(host);
        if (selected(activity)) {
            if ("shahid".equals(theme(activity))) {
                PrincePlayerShahid.netflix(activity, host, palette(activity), family(activity), textScale(activity));
            } else if ("intro".equals(theme(activity))) {
                PrincePlayerIntroCatalog.netflix(activity, host, palette(activity), family(activity), textScale(activity));
            } else {
                PrincePlayerUi.netflix(activity, host, palette(activity), family(activity), textScale(activity));
            }
            JSONArray items = grids.get(host);
            if (items != null) render(host, items, activity);
            PrincePlayerThemeProfiles.lists(activity, host);
        }
        PrincePlayerKidsBackground.attach(activity, host);
        PrincePlayerLanguage.localize(activity, (View) field(host, "root"));
    }

    /**
     * Items are stored only while a non-"prince" theme is active, replacing any earlier items for
     * the same host.
     */
    public static void beforeGrid(Object host, JSONArray items) {
        if (selected((Activity) field(host, "app"))) {
            grids.put(host, items);
            // Keep built-in detail metadata available even when an active theme replaces the visible grid.
            PrincePlayerDetail.capture(host, items);
        }
    }

    /**
     * With the original theme, the built-in grid is compacted now and again in a pass posted to
     * the root's queue. With any other theme, the stored items are drawn.
     */
    public static void afterGrid(Object host) {
        Activity activity = (Activity) field(host, "app");
        if (!selected(activity)) {
            PrincePlayerOriginalGrid.compact(host, activity);
            ((View) field(host, "root")).post(() -> PrincePlayerOriginalGrid
                    .compact(host, activity));
            return;
        }
        JSONArray items = grids.get(host);
        if (items != null) render(host, items, activity);
    }

    /**
     * Reached only from code paths where a non-"prince" theme is active, so the "player" theme
     * takes the else branch. Protection and localization run after the renderer has replaced the
     * views.
     */
    private static void render(Object host, JSONArray items, Activity activity) {
        if ("shahid".equals(theme(activity))) {
            PrincePlayerShahid.render(host, items);
        } else if ("intro".equals(theme(activity))) {
            PrincePlayerIntroCatalog.render(host, items);
        } else {
            PrincePlayerUi.renderNetflix(host, items);
        }
        PrincePlayerLanguage.protect(host);
        PrincePlayerLanguage.localize(activity, (View) field(host, "root"));
    }

    public static void settings(Object host) {
        settings(host, (Activity) field(host, "app"));
    }

    /**
     * A null root is ignored. Messages, palette, controls and artwork fallback are set up at once;
     * styling is deferred to the posted pass.
     */
    public static void screen(Activity activity, View root) {
        if (root == null) return;
        PrincePlayerMessages.prepare(activity);
        PrincePlayerAccent.nativePalette(activity);
        PrincePlayerRelaxControls.attach(root);
        PrincePlayerArtworkFallback.attach(activity, root);
        root.post(() -> {
            // The view may already be detached when this deferred pass runs.
            if (!root.isAttachedToWindow()) return;
            try {
                PrincePlayerLanguage.localize(activity, root);
                // An overlay RuntimeException only marks the overlay unavailable instead of
                // triggering a full theme reset.
                try { PrincePlayerShahidOverlay.apply(activity, root); }
                catch (RuntimeException ignored) { PrincePlayerShahidOverlay.unavailable(activity); }
                if ("shahid".equals(theme(activity))) PrincePlayerShahid.screen(activity, root);
                else if (selected(activity)) PrincePlayerUi.apply(root, palette(activity),
                        family(activity), textScale(activity));
                // Detail, accent and kids-background passes run after theme styling, for every
                // theme.
                PrincePlayerDetail.screen(activity, root);
                PrincePlayerAccent.tree(root);
                PrincePlayerKidsBackground.refresh(root);
            } catch (Throwable throwable) {
                // Any styling failure falls back to Prince Original.
                failure(activity, throwable);
            }
        });
    }

    /**
     * Each of these public entry points forwards unchanged to its helper class.
     */
    public static void nativePalette(Context context) { PrincePlayerAccent.nativePalette(context); }

    public static void nativeButton(View button) { PrincePlayerAccent.button(button); }

    public static void watermark(TextView view) {
        Activity activity = PrincePlayerAccent.activity(view.getContext());
        if (activity != null) PrincePlayerWatermarkSize.apply(activity, view);
    }

    public static void nativeDialog(AlertDialog dialog) {
        PrincePlayerAccent.dialog(dialog);
    }

    public static void nativeFocus(View tile) { PrincePlayerAccent.nativeFocus(tile); }

    /**
     * Both control entry points bind the same handler.
     */
    public static void relaxControls(Object host) { PrincePlayerRelaxControls.bind(host); }
    public static void relaxVideoControls(Object host) { PrincePlayerRelaxControls.bind(host); }

    public static void messageShown(Activity activity) { PrincePlayerMessages.shown(activity); }
    public static boolean updateMessageAllowed(Object app, Object value) { return PrincePlayerMessages.updateAllowed(app, value); }
    public static void updateMessageShown(Object status) { PrincePlayerMessages.updateShown(status); }
}
