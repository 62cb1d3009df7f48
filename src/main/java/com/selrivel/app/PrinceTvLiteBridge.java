/*
 * Exposes the TV Lite choice to the rest of the app by calling static helpers of other app classes
 * through reflection: a preferences store, a kids-profile check and a per-source permission check.
 * selected returns the trial key only when it is the stored choice and the profile is not a kids
 * profile; choose shows a single-choice dialog that writes the key; open starts
 * PrinceTvLiteActivity when the trial is selected. Reflective and runtime failures become null or
 * false instead of propagating.
 */
package com.selrivel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.lang.reflect.Method;

/** Selector and launcher for the YouTube TV Lite trial, offered to adult profiles only. */
public final class PrinceTvLiteBridge
{
    /**
     * Preference key holding the chosen source, such as player or tv_lite_local_trial.
     */
    private static final String KEY = "original_youtube_choice";

    private PrinceTvLiteBridge() {}

    /** Calls a static helper of another app class by reflection. */
    private static Object invoke(String type, String method, Object... values)
            throws ReflectiveOperationException
    {
        Class<?> clazz = Class.forName("com.selrivel.app." + type);
        Class<?>[] classes;
        if ("kids".equals(method))
            classes = new Class<?>[]{Class.forName("com.selrivel.app.MainActivity")};
        else if ("allowed".equals(method))
            classes = new Class<?>[]{Activity.class, String.class};
        else
            classes = new Class<?>[]{Context.class};
        Method target = clazz.getDeclaredMethod(method, classes);
        target.setAccessible(true);
        return target.invoke(null, values);
    }

    private static SharedPreferences preferences(Activity activity)
            throws ReflectiveOperationException
    { return (SharedPreferences) invoke("NativePreferences", "store", activity); }

    /**
     * True only when kids returns Boolean.FALSE; null or any other value counts as not adult.
     */
    private static boolean adult(Activity activity) throws ReflectiveOperationException
    { return Boolean.FALSE.equals(invoke("NativeProfiles", "kids", activity)); }

    public static String selected(Activity activity)
    {
        try
        {
            if (!"tv_lite_local_trial".equals(
                    preferences(activity).getString(KEY, null)) || !adult(activity))
                return null;
            return "tv_lite_local_trial";
        }
        catch (ReflectiveOperationException | RuntimeException | LinkageError error)
        { return null; }
    }

    public static String label(String source)
    { return "tv_lite_local_trial".equals(source) ? "YouTube TV Lite" : null; }

    /**
     * Returns false for a non-adult profile or on any failure. The trial is always listed for
     * adults, while the other sources appear only when allowed returns TRUE. A stored value
     * missing from the list gives index -1, so no item is preselected.
     */
    public static boolean choose(final Activity activity, final Runnable refresh)
    {
        try
        {
            if (!adult(activity)) return false;
            final SharedPreferences store = preferences(activity);
            final java.util.List<String> keys = new java.util.ArrayList<>();
            final java.util.List<String> labels = new java.util.ArrayList<>();
            for (String candidate : new String[]{"player", "tv_lite_local_trial",
                    "navigation", "external"})
                if ("tv_lite_local_trial".equals(candidate)
                        || Boolean.TRUE.equals(invoke("NativeYouTube", "allowed",
                        activity, candidate)))
                {
                    keys.add(candidate);
                    labels.add("tv_lite_local_trial".equals(candidate)
                            ? "YouTube TV Lite"
                            : "player".equals(candidate) ? "YouTube Player"
                            : "navigation".equals(candidate) ? "YouTube Navigator"
                            : "YouTube TV");
                }
            String current = store.getString(KEY, "player");
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle("YouTube")
                    .setSingleChoiceItems(labels.toArray(new String[0]),
                            keys.indexOf(current), (dialog1, which) ->
                    { store.edit().putString(KEY, keys.get(which)).apply();
                        dialog1.dismiss(); if (refresh != null) refresh.run(); })
                    .setNegativeButton(android.R.string.cancel, null).create();
            // Focus moves to the list when shown so the D-pad can pick an item at once.
            dialog.setOnShowListener(shown -> dialog.getListView().requestFocus());
            dialog.show();
            return true;
        }
        catch (ReflectiveOperationException | RuntimeException | LinkageError ignored)
        { return false; }
    }

    /**
     * Returns false only when the trial is not selected; if the activity fails to start, a toast
     * is shown and true is still returned.
     */
    public static boolean open(Activity activity)
    {
        if (selected(activity) == null) return false;
        try { activity.startActivity(new Intent(activity,
                PrinceTvLiteActivity.class)); }
        catch (RuntimeException ignored)
        { Toast.makeText(activity, "تعذر فتح التجربة المحلية. لم نغيّر المشغّل.",
                Toast.LENGTH_LONG).show(); }
        return true;
    }
}
