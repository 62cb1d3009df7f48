/*
 * Derives focus highlight color and zoom from the profile config, the brand's focusStyle and the
 * "app_accent" preference.
 */
package com.selrivel.app;

import android.graphics.Color;

import org.json.JSONObject;

final class NativeFocus {
    /**
     * A non-empty app_accent preference wins and returns TvUi.ACCENT; otherwise navigationColor
     * picks a fixed RGB, and any unknown name gives white.
     */
    static int menuColor(MainActivity app) { if (!NativePreferences.store(app).getString("app_accent","").isEmpty()) return TvUi.ACCENT; String color = NativeProfiles.config(app).optString("navigationColor","white"); switch(color) { case "red": return Color.rgb(229,9,20); case "blue": return Color.rgb(53,139,255); case "green": return Color.rgb(0,201,137); case "gold": return Color.rgb(255,209,102); default: return Color.WHITE; } }
    /**
     * Nav and live use navigationZoom clamped to 1–1.15 (default 108 gives 1.08); other types read
     * their own focusStyle percent clamped to 1–2, so 150 gives 1.5 and 250 gives 2.
     */
    static float zoom(MainActivity app, String type) { if (!type.equals("nav") && !type.equals("live")) { JSONObject style = app.brand.optJSONObject("focusStyle"); return Math.max(1f, Math.min(2f, (style==null?150:style.optInt(type,150))/100f)); } return Math.max(1f, Math.min(1.15f, NativeProfiles.config(app).optInt("navigationZoom",108)/100f)); }
    /**
     * Nav and live take their border color from navigationColor instead of focusStyle; the final
     * color comes from FocusColorPolicy.resolve with the accent preference.
     */
    static void apply(MainActivity app, HomeArt.Focus target, String type) { target.tintFocus(type.equals("nav") || type.equals("live")); JSONObject style=app.brand.optJSONObject("focusStyle"); String border=style==null?"white":style.optString("border","white"); if (type.equals("nav")||type.equals("live")) border=NativeProfiles.config(app).optString("navigationColor","white"); int colorValue; switch(border){case"red":colorValue=Color.rgb(229,9,20);break;case"blue":colorValue=Color.rgb(53,139,255);break;case"green":colorValue=Color.rgb(0,201,137);break;case"gold":colorValue=Color.rgb(255,209,102);break;default:colorValue=Color.WHITE;} int fallback=FocusColorPolicy.resolve(NativePreferences.store(app).getString("app_accent",""),TvUi.ACCENT,colorValue); target.focusStyle(zoom(app,type), fallback); }
}
