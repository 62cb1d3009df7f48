/*
 * Static helpers that start other apps from an activity: launch opens the main entry of the
 * package in PACKAGE, and shahid opens a fixed web address with ACTION_VIEW. Each shows an
 * AlertDialog with an OK button when starting fails with ActivityNotFoundException or
 * SecurityException; other exceptions are not caught.
 */
package com.selrivel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

final class PrincePlayerIntroNetflix {
    /**
     * setPackage limits the launch intent to this package, so no other app can answer it.
     */
    static final String PACKAGE = "com.netflix.ninja";

    private PrincePlayerIntroNetflix() {
    }

    // Tries the TV launcher entry first, then the regular one; shows a dialog if neither starts.
    static void launch(Activity activity) {
        final String[] categories = new String[] {
                Intent.CATEGORY_LEANBACK_LAUNCHER,
                Intent.CATEGORY_LAUNCHER
        };
        for (String category : categories) {
            try {
                // FLAG_ACTIVITY_NEW_TASK starts the target in its own task, and the return stops
                // at the first category that starts.
                activity.startActivity(new Intent(Intent.ACTION_MAIN)
                        .addCategory(category)
                        .setPackage(PACKAGE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (ActivityNotFoundException | SecurityException ignored) {
                // Try the next category, then give up if neither launches.
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle("Netflix TV")
                .setMessage("Netflix TV is not installed on this device. Install the Netflix app for Android TV from the store, then try again.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Opens the address in whatever app handles ACTION_VIEW for it.
     */
    static void shahid(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://shahid.mbc.net"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException | SecurityException ignored) {
            new AlertDialog.Builder(activity)
                    .setTitle("Shahid")
                    .setMessage("No web browser is installed on this device, so shahid.mbc.net cannot be opened.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }
}
