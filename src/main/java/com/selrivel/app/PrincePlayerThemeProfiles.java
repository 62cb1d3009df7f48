/*
 * Rewrites the host activity's private "brand" JSON field so that the selected theme profile's
 * appearance, relax, focus, background and logo settings take effect. apply drives this: it reads
 * the brand, the theme and the kids flag, builds a projected copy from the unprojected base,
 * writes it back by reflection, and records both objects per activity. Later calls can then
 * recognize their own output and rebuild from the base instead of stacking changes. home, lists
 * and relaxEnabled read the brand as it stands, so they see projected values only after apply has
 * run.
 */
package com.selrivel.app;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Projects the selected theme profile's appearance and catalog backgrounds onto the host's brand.
final class PrincePlayerThemeProfiles {
    /**
     * Weak keys let a finished activity be collected along with its saved base and projection.
     */
    private static final WeakHashMap<Activity, State> states = new WeakHashMap<>();
    /**
     * Key under which textMultiplier stores each TextView's list multiplier as a view tag.
     */
    static final int TEXT_SCALE = 2129658416;

    private PrincePlayerThemeProfiles() {
    }

    /**
     * Reads the brand as it currently stands; after apply this is the projected copy, which still
     * holds themeProfiles because it was serialized from the base. Returns null when there is no
     * brand, no profile for the theme, or the profile is disabled.
     */
    static JSONObject profile(Activity host) {
        Object brand = PrincePlayerTheme.field(host, "brand");
        JSONObject profiles = brand instanceof JSONObject ? ((JSONObject) brand).optJSONObject("themeProfiles") : null;
        JSONObject profile = profiles == null ? null : profiles.optJSONObject(PrincePlayerTheme.theme(host));
        // A profile without an "enabled" flag counts as disabled.
        return profile != null && profile.optBoolean("enabled", false) ? profile : null;
    }

    public static void apply(Activity host) {
        Object field = PrincePlayerTheme.field(host, "brand");
        if (!(field instanceof JSONObject)) return;
        State previous = states.get(host);
        String theme = PrincePlayerTheme.theme(host);
        boolean kids = PrincePlayerVideoBackdrop.kids(host);
        // The identity check means the field still holds the exact object apply last wrote. If the
        // theme and the kids flag also match, nothing needs recomputing.
        if (previous != null && field == previous.projected && theme.equals(previous.theme) && kids == previous.kids) return;
        // If the host has since put a different object in the field, that object becomes the new
        // base. Otherwise the saved base is reused, so profile changes never build on an earlier
        // projection.
        JSONObject base = previous != null && field == previous.projected
                ? previous.base : (JSONObject) field;
        try {
            JSONObject profiles = base.optJSONObject("themeProfiles");
            JSONObject profile = profiles == null ? null : profiles.optJSONObject(theme);
            // A "prince" theme, or a missing or disabled profile, restores the base and drops the
            // state, so the next call starts fresh.
            if (profile == null || !profile.optBoolean("enabled", false) || "prince".equals(theme)) {
                setBrand(host, base);
                states.remove(host);
                return;
            }
            // The round trip through text makes a deep copy, leaving base untouched by the edits
            // below.
            JSONObject next = new JSONObject(base.toString());
            JSONObject experience = next.optJSONObject("experience");
            if (experience == null) {
                experience = new JSONObject();
                next.put("experience", experience);
            }
            JSONObject appearance = profile.optJSONObject("appearance");
            if (appearance != null) {
                appearance = new JSONObject(appearance.toString());
                // cardScale is clamped to 75..160 and drives both poster scales: 200 becomes 160,
                // 50 becomes 75, and a missing value gives 100.
                int intro = Math.max(75, Math.min(160, appearance.optInt("cardScale", 100)));
                appearance.put("introPosterScale", intro).put("shahidPosterScale", intro);
                experience.put("playerAppearance", appearance);
            }
            // These objects are inserted as the profile's own instances, not copies.
            if (profile.optJSONObject("relax") != null) experience.put("relax", profile.getJSONObject("relax"));
            if (profile.optJSONObject("focus") != null) next.put("focusStyle", profile.getJSONObject("focus"));
            JSONObject backgrounds = scopeBackgrounds(profile.optJSONObject("backgrounds"), kids);
            if (backgrounds != null) {
                next.put("catalogBackgrounds", backgrounds);
                // In kids mode the top-level home backgrounds are cleared up front; a custom home
                // mode below can still refill them from the scoped images.
                if (kids) {
                    next.put("background", "");
                    next.put("backgrounds", new JSONArray());
                }
                JSONObject home = backgrounds.optJSONObject("home");
                if (home != null) {
                    // The default "auto" leaves the top-level background as the base had it. "off"
                    // clears it. "custom" uses the images list with its first entry as the single
                    // background, or empty values when there is no list.
                    String mode = home.optString("mode", "auto");
                    if ("off".equals(mode)) {
                        next.put("background", "");
                        next.put("backgrounds", new JSONArray());
                    } else if ("custom".equals(mode)) {
                        JSONArray images = home.optJSONArray("images");
                        next.put("backgrounds", images == null ? new JSONArray() : images);
                        next.put("background", images == null ? "" : images.optString(0, ""));
                    }
                }
            }
            // The logo is overridden only by a non-empty logoUrl.
            String logo = profile.optString("logoUrl", "");
            if (!logo.isEmpty()) next.put("logo", logo);
            setBrand(host, next);
            // Keeps the projected object itself, so the next call's identity check can recognize
            // it.
            states.put(host, new State(base, next, theme, kids));
        } catch (JSONException error) {
            // JSON failures surface as unchecked exceptions, and the brand field keeps whatever
            // was last written.
            throw new IllegalStateException("Invalid theme profile", error);
        }
    }

    // Copies the catalog backgrounds; in kids mode every screen uses its kidsImages
    // and falls back to auto when a custom screen has none.
    static JSONObject scopeBackgrounds(JSONObject entries, boolean kids) throws JSONException {
        if (entries == null) return null;
        // The copy keeps the kids rewrite from altering the profile's own backgrounds.
        JSONObject scoped = new JSONObject(entries.toString());
        if (!kids) return scoped;
        Iterator<String> screens = scoped.keys();
        while (screens.hasNext()) {
            JSONObject config = scoped.optJSONObject(screens.next());
            // Entries that are not objects pass through unchanged.
            if (config == null) continue;
            JSONArray kidsImages = config.optJSONArray("kidsImages");
            // Regular images are always replaced in kids mode, by kidsImages or by an empty array,
            // so they never carry over.
            config.put("images", kidsImages == null ? new JSONArray() : kidsImages);
            // For example, {"mode":"custom","kidsImages":[]} becomes mode "auto" with images [].
            if ("custom".equals(config.optString("mode")) && (kidsImages == null || kidsImages.length() == 0)) {
                config.put("mode", "auto");
            }
        }
        return scoped;
    }

    private static void setBrand(Activity host, JSONObject brand) {
        try {
            // getDeclaredField searches only the runtime class itself, so the field must be
            // declared there. A missing field becomes an IllegalStateException.
            Field field = host.getClass().getDeclaredField("brand");
            field.setAccessible(true); field.set(host, brand);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Theme profile brand contract", error);
        }
    }

    // Remote text multiplier for channel or package lists, bounded to 75..175 percent.
    static float textScale(Activity host, boolean channels) {
        JSONObject remote = PrincePlayerTheme.remote(host);
        // Percent values are clamped, so 200 gives 1.75f, 90 gives 0.9f, and a missing key gives
        // 1.0f.
        int percent = Math.max(75, Math.min(175, remote.optInt(
                channels ? "channelTextScale" : "packageTextScale", 100)));
        return percent / 100f;
    }

    static void textMultiplier(View root, float multiplier) {
        // Buttons are TextViews too, so they are tagged as well. Descent continues through every
        // nested ViewGroup.
        if (root instanceof TextView) root.setTag(TEXT_SCALE, Float.valueOf(multiplier));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                textMultiplier(group.getChildAt(i), multiplier);
            }
        }
    }

    // Re-styles the three player lists whenever their content changes after a layout pass.
    static void lists(Activity host, Object player) {
        String[] names = { "catScroll", "rowScroll", "leftScroll" };
        for (String name : names) {
            Object value = PrincePlayerIntro.get(player, name);
            if (!(value instanceof ScrollView)) continue;
            ScrollView list = (ScrollView) value;
            // Only the row list uses the channel scale; the other two use the package scale.
            boolean channel = "rowScroll".equals(name);
            // One-element arrays give the lambda mutable state and a reference to itself, since
            // captured locals must be effectively final.
            final Runnable[] refresh = new Runnable[1];
            final View[] mountedChild = new View[1];
            // Starting at -1 makes the first run differ from any real count, even with empty
            // content.
            final int[] mountedCount = new int[] { -1 };
            refresh[0] = () -> {
                if (list.getChildCount() == 0 || !(list.getChildAt(0) instanceof ViewGroup)) return;
                ViewGroup content = (ViewGroup) list.getChildAt(0);
                View child = content.getChildCount() == 0 ? null
                        : content.getChildAt(content.getChildCount() - 1);
                // Restyling runs only when the last child or the child count changes; without this
                // check, every global layout pass would restyle the whole list.
                if (child == mountedChild[0] && mountedCount[0] == content.getChildCount()) return;
                mountedChild[0] = child;
                mountedCount[0] = content.getChildCount();
                PrincePlayerThemeProfiles.textMultiplier(
                        content, PrincePlayerThemeProfiles.textScale(host, channel));
                PrincePlayerUi.apply(content,
                        PrincePlayerTheme.palette(host),
                        PrincePlayerTheme.family(host),
                        PrincePlayerTheme.textScale(host));

            };
            list.getViewTreeObserver().addOnGlobalLayoutListener(() -> refresh[0].run());
            // The immediate run styles content that is already present before any layout event.
            refresh[0].run();
        }
    }

    // Adds the profile logo and, outside the player, intro and shahid themes, a RELEX button to home.
    static void home(Activity host, View root) {
        // Does nothing unless the root is a FrameLayout and a theme is selected.
        if (!(root instanceof FrameLayout) || !PrincePlayerTheme.selected(host)) return;
        FrameLayout home = (FrameLayout) root;
        JSONObject profile = profile(host);
        String logo = profile == null ? "" : profile.optString("logoUrl", "");
        if (!logo.isEmpty()) {
            ImageView image = new ImageView(host);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setTag("theme-profile-logo");
            // A path starting with "/" is resolved through the host api's absolute method; a null
            // result keeps the relative path.
            if (logo.startsWith("/")) {
                Object api = PrincePlayerIntro.get(host, "api");
                Object absolute = PrincePlayerIntro.call(api, "absolute", logo);
                if (absolute != null) logo = absolute.toString();
            }
            FrameLayout.LayoutParams parameters = new FrameLayout.LayoutParams(
                    dp(host, 124), dp(host, 40), Gravity.START | Gravity.TOP);
            parameters.topMargin = dp(host, 5); parameters.setMarginStart(dp(host, 10));
            // The view is attached before loading, so a failed reflective lookup or call can
            // detach it again.
            home.addView(image, parameters);
            try {
                Object images = PrincePlayerIntro.get(host, "images");
                if (images != null) {
                    Method load = images.getClass().getDeclaredMethod(
                            "load", ImageView.class, String.class);
                    load.setAccessible(true); load.invoke(images, image, logo);
                }
            } catch (ReflectiveOperationException ignored) {
                // Without a usable image loader the logo view is dropped.
                home.removeView(image);
            }
        }
        // Reads the projected brand and assumes the field holds a JSONObject.
        JSONObject experience = ((JSONObject) PrincePlayerTheme.field(host,
                "brand")).optJSONObject("experience");
        JSONObject relax = experience == null ? null : experience.optJSONObject("relax");
        // Skips the button for the player, intro and shahid themes, and whenever relaxEnabled
        // reports false.
        if ("player".equals(PrincePlayerTheme.theme(host))
                || "intro".equals(PrincePlayerTheme.theme(host))
                || "shahid".equals(PrincePlayerTheme.theme(host)) || !relaxEnabled(host)) return;
        Button rest = new Button(host);
        rest.setText("RELEX");
        rest.setTag("theme-relex");
        rest.setContentDescription("RELEX");
        // A click reflectively invokes the host's own openRelax; a failure is reported through
        // PrincePlayerTheme.failure rather than thrown.
        rest.setOnClickListener(v -> {
            try {
                Method open = host.getClass().getDeclaredMethod("openRelax");
                open.setAccessible(true); open.invoke(host);
            } catch (ReflectiveOperationException error) {
                PrincePlayerTheme.failure(host, error);
            }
        });
        // Palette entries 3, 1 and 2 set the text color, the fill and the one-dp stroke.
        int[] palette = PrincePlayerTheme.palette(host);
        rest.setTextColor(palette[3]);
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(palette[1]); pill.setCornerRadius(dp(host, 8));
        pill.setStroke(dp(host, 1), palette[2]); rest.setBackground(pill);
        FrameLayout.LayoutParams parameters = new FrameLayout.LayoutParams(
                dp(host, 92), dp(host, 36), Gravity.END | Gravity.TOP);
        parameters.topMargin = dp(host, 55); parameters.setMarginEnd(dp(host, 12));
        home.addView(rest, parameters);
    }

    /**
     * A relax object counts as enabled unless it says otherwise, but a TRUE from
     * NativeProfiles.kids always disables it.
     */
    static boolean relaxEnabled(Activity host) {
        Object brand = PrincePlayerTheme.field(host, "brand");
        JSONObject experience = brand instanceof JSONObject
                ? ((JSONObject) brand).optJSONObject("experience") : null;
        JSONObject relax = experience == null ? null : experience.optJSONObject("relax");
        return relax != null && relax.optBoolean("enabled", true)
                && !Boolean.TRUE.equals(PrincePlayerIntro.scall(
                        "com.selrivel.app.NativeProfiles", "kids", host));
    }

    static void openRelax(Activity host) { PrincePlayerIntro.call(host, "openRelax"); }

    /**
     * Converts dp to pixels with rounding: at density 2.0, 124 becomes 248 and 5 becomes 10.
     */
    private static int dp(Activity host, int value) {
        return Math.round(value * host.getResources().getDisplayMetrics().density);
    }

    /**
     * Snapshot of one projection: the base it came from, the object written, and the theme and
     * kids flag it was built for.
     */
    private static final class State {
        final JSONObject base;
        final JSONObject projected;
        final String theme;
        final boolean kids;

        State(JSONObject base, JSONObject projected, String theme, boolean kids) {
            this.base = base;
            this.projected = projected;
            this.theme = theme;
            this.kids = kids;
        }
    }
}
