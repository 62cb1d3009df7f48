/*
 * Collects whichever device identifiers Android exposes (Android ID, one MAC address and the
 * serial number) into a JSON object that leaves out any that are unavailable. It also formats them
 * as localized text for display. Each lookup has its own try block, so one failing source leaves
 * the others intact.
 */
package com.selrivel.app;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;

final class DeviceIdentity {
    static JSONObject read(Context context) {
        JSONObject identity = new JSONObject();
        try {
            put(identity, "androidId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Exception ignored) {}
        try {
            for (NetworkInterface item : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only interfaces that are up, not loopback and named eth or wlan are considered.
                // Of those, the first with a usable six-byte address wins.
                if (item.isLoopback() || !item.isUp()
                        || (!item.getName().startsWith("eth") && !item.getName().startsWith("wlan"))) continue;
                byte[] bytes = item.getHardwareAddress();
                if (bytes == null || bytes.length != 6) continue;
                StringBuilder mac = new StringBuilder();
                for (byte value : bytes) {
                    if (mac.length() > 0) mac.append(":");
                    // Bytes are written as uppercase hex pairs joined by colons, for example
                    // 0A:1B:2C:3D:4E:5F.
                    mac.append(String.format(Locale.ROOT, "%02X", value & 0xff));
                }
                // These two fixed addresses are skipped, and the loop moves on to the next
                // interface.
                if (!mac.toString().equals("02:00:00:00:00:00")
                        && !mac.toString().equals("00:00:00:00:00:00")) {
                    put(identity, "mac", mac.toString());
                    break;
                }
            }
        } catch (Exception ignored) {}
        try {
            put(identity, "serial", Build.getSerial());
        } catch (SecurityException ignored) {}
        return identity;
    }

    private static void put(JSONObject identity, String key, String value) {
        // Null, empty, "unknown" and "null" values are dropped, so description shows its fallback
        // text for them.
        if (value != null && !value.isEmpty() && !value.equalsIgnoreCase("unknown")
                && !value.equalsIgnoreCase("null")) {
            try { identity.put(key, value); } catch (Exception ignored) {}
        }
    }

    static String description(MainActivity app) {
        JSONObject identity = read(app);
        // Labels are indexed by app.strings.index() in Arabic, French, English order.
        String unavailable = new String[]{"غير متاح من النظام", "Non disponible via Android",
                "Unavailable from Android"}[app.strings.index()];
        String serialLabel = new String[]{"الرقم التسلسلي", "Numéro de série",
                "Serial number"}[app.strings.index()];
        return "Android ID: " + identity.optString("androidId", unavailable)
                + "\nMAC: " + identity.optString("mac", unavailable)
                + "\n" + serialLabel + ": " + identity.optString("serial", unavailable);
    }
}
