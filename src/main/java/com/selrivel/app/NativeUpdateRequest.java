/*
 * Reads the installed package's own version info to build a menu label and an update-check query
 * string. installedCode narrows the long version code to int and rejects values below 1 or above
 * Integer.MAX_VALUE, and a missing package entry becomes an IllegalStateException.
 */
package com.selrivel.app;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class NativeUpdateRequest {
    private NativeUpdateRequest() {}
    public static int installedCode(Activity app) {
        PackageInfo info = installedInfo(app);
        long code = info.getLongVersionCode();
        if (code < 1 || code > Integer.MAX_VALUE) throw new IllegalStateException("Installed APK version out of range");
        return (int) code;
    }
    public static String label(Activity app, String menu) {
        return menu + " · " + installedInfo(app).versionName + " (" + installedCode(app) + ")";
    }
    private static PackageInfo installedInfo(Activity app) {
        try { return app.getPackageManager().getPackageInfo(app.getPackageName(), 0); }
        catch (PackageManager.NameNotFoundException cause) { throw new IllegalStateException("Installed APK identity unavailable", cause); }
    }
    /**
     * Example: code 42 gives "?action=updates&code=42&applicationId=" followed by the package
     * name.
     */
    public static String query(Activity app) {return "?action=updates&code=" + installedCode(app) + "&applicationId=" + app.getPackageName();}
}
