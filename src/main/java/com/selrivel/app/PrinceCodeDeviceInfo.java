/*
 * Builds a short device description and inserts it into the code-login card. read gathers the
 * model with its manufacturer, the Android ID and a fallback MAC from DeviceIdentity when that
 * class is available, and the first valid wlan and eth hardware addresses from the network
 * interfaces. describe keeps only values that pass validAndroidId and validMac and joins them into
 * labelled lines, and attach places the resulting text view in the card once.
 */
package com.selrivel.app;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

import org.json.JSONObject;

/** Adds the device model, Android ID and MAC addresses to the code-login card. */
public final class PrinceCodeDeviceInfo {
    private static final String TAG = "prince-code-device-info";

    private PrinceCodeDeviceInfo() {}

    /**
     * Trims and lowercases before comparing, so placeholder words in any case or with surrounding
     * spaces are rejected along with null and blank input; the two fixed strings are rejected as
     * listed values.
     */
    static boolean validAndroidId(String value) {
        if (value == null || value.trim().isEmpty()) return false;
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return !normalized.equals("unknown")
                && !normalized.equals("null")
                && !normalized.equals("undefined")
                && !normalized.equals("unavailable")
                && !normalized.equals("0000000000000000")
                && !normalized.equals("9774d56d682e549c");
    }

    /**
     * Accepts six colon-separated hex pairs in either case, for example aa:bb:cc:dd:ee:ff, and
     * rejects dash or unseparated forms and the three listed fixed addresses.
     */
    static boolean validMac(String value) {
        return value != null
                && value.matches("(?i)[0-9a-f]{2}(:[0-9a-f]{2}){5}")
                && !value.equalsIgnoreCase("02:00:00:00:00:00")
                && !value.equals("00:00:00:00:00:00")
                && !value.equalsIgnoreCase("FF:FF:FF:FF:FF:FF");
    }

    /**
     * The model, when present and not unknown, is the first line with no label, and each later
     * value adds a labelled line. Example: model Box, ID abc and Wi-Fi MAC aa:bb:cc:dd:ee:ff give
     * Box, then Android ID : abc, then MAC Wi-Fi : AA:BB:CC:DD:EE:FF.
     */
    static String describe(String model, String androidId, String wifiMac, String ethernetMac, String compatibilityMac) {
        StringBuilder text = new StringBuilder();
        if (model != null && !model.trim().isEmpty() && !model.equalsIgnoreCase("unknown")) {
            text.append(model.trim());
        }
        if (validAndroidId(androidId)) line(text, "Android ID", androidId.trim());
        if (validMac(wifiMac)) line(text, "MAC Wi-Fi", wifiMac.toUpperCase(Locale.ROOT));
        if (validMac(ethernetMac)) line(text, "MAC Ethernet", ethernetMac.toUpperCase(Locale.ROOT));
        /*
         * Show the compatibility value only when no real Wi-Fi or Ethernet
         * address is available. It never overwrites a valid interface MAC.
         */
        if (!validMac(wifiMac) && !validMac(ethernetMac) && validMac(compatibilityMac)) line(text, "MAC address", compatibilityMac.toUpperCase(Locale.ROOT));
        // When no identifier is valid a Device ID line with a dash is still added, so the result
        // is never empty.
        if (!validAndroidId(androidId) && !validMac(wifiMac) && !validMac(ethernetMac) && !validMac(compatibilityMac)) line(text, "Device ID", "—");
        return text.toString();
    }

    private static void line(StringBuilder text, String label, String value) {
        // A newline only separates entries, so the first line, labelled or not, has no leading
        // break.
        if (text.length() > 0) text.append('\n');
        text.append(label).append(" : ").append(value);
    }

    private static String mac(byte[] bytes) {
        // Anything other than six bytes, including null from an interface without an address,
        // gives null, which validMac then rejects.
        if (bytes == null || bytes.length != 6) return null;
        char[] hex = "0123456789ABCDEF".toCharArray();
        StringBuilder value = new StringBuilder();
        for (byte octet : bytes) {
            if (value.length() > 0) value.append(':');
            // Masking maps a negative byte into 0 to 255: byte 0xA5 is -91, masks to 165 and
            // becomes A5, whereas the raw value would give a negative index.
            int b = octet & 0xff;
            value.append(hex[b >>> 4]).append(hex[b & 0x0f]);
        }
        return value.toString();
    }

    private static String read(Context context) {
        JSONObject compatibility = new JSONObject();
        try {
            Class<?> identity = Class.forName("com.selrivel.app.DeviceIdentity");
            Method read = identity.getDeclaredMethod("read", Context.class);
            read.setAccessible(true);
            // Any reflective failure, including a missing DeviceIdentity class, leaves an empty
            // object, so its androidId and mac lookups yield null.
            Object value = read.invoke(null, context);
            if (value instanceof JSONObject) compatibility = (JSONObject) value;
        } catch (ReflectiveOperationException ignored) {
            Log.w("PrinceCodeDevice", "Device identifier unavailable");
        }

        String wifi = null;
        String ethernet = null;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                for (NetworkInterface network : Collections.list(interfaces)) {
                    String name = network.getName();
                    // Only names starting with wlan or eth are considered; the first valid address
                    // of each family wins, and a failing interface is skipped without stopping the
                    // scan.
                    if (name == null || (!name.startsWith("wlan") && !name.startsWith("eth"))) continue;
                    try {
                        String value = mac(network.getHardwareAddress());
                        if (!validMac(value)) continue;
                        if (name.startsWith("wlan") && wifi == null) wifi = value;
                        if (name.startsWith("eth") && ethernet == null) ethernet = value;
                    } catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) {}

        String model = Build.MODEL;
        String maker = Build.MANUFACTURER;
        if (model == null || model.equalsIgnoreCase("unknown")) model = "";
        // Prefixes the manufacturer unless the model already starts with it, ignoring case: maker
        // Acme with model Box 4 gives Acme Box 4, model acme box stays as is, and an empty model
        // gives Acme after trimming.
        if (maker != null && !maker.isEmpty() && !maker.equalsIgnoreCase("unknown")
                && !model.toLowerCase(Locale.ROOT).startsWith(maker.toLowerCase(Locale.ROOT))) {
            model = (maker + " " + model).trim();
        }
        return describe(model, compatibility.optString("androidId", null),
                wifi, ethernet, compatibility.optString("mac", null));
    }

    public static void attach(Activity activity, final ViewGroup panel) {
        // Does nothing unless the code-login view sits directly in a LinearLayout, and the tag
        // check on the card keeps repeated calls from adding a second info view.
        final View reference = panel.findViewWithTag("prince-code-login");
        if (reference == null || !(reference.getParent() instanceof LinearLayout)) return;
        final LinearLayout card = (LinearLayout) reference.getParent();
        if (card.findViewWithTag("prince-code-device-info") != null) return;

        TextView info = new TextView(activity);
        info.setTag("prince-code-device-info");
        info.setText(read(activity));
        info.setTextColor(0xFFC3CCD6);
        info.setTextSize(12f);
        info.setFocusable(false);
        info.setClickable(false);
        info.setSaveEnabled(false);
        // Six density-independent pixels converted to pixels, 12 at a density of 2.0, used as
        // padding above and below.
        int spacing = (int) (6 * activity.getResources().getDisplayMetrics().density);
        info.setPadding(0, spacing, 0, spacing);

        // Inserts the info ahead of the child that precedes the code-login view: with that view at
        // index 3 the info takes index 2, and at index 0 or 1 it goes to the top.
        int index = Math.max(0, card.indexOfChild(reference) - 1);
        card.addView(info, index, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
