/*
 * Handles the per-mode wallpaper for the intro and player screens, kept as a preference under mode
 * + "_wallpaper". attach reads it and, unless it is "default", adds a colour-filled image view to
 * the stage; for "custom" it also decodes the saved file on a worker thread. choose offers the
 * colours and a custom option. custom checks an HTTPS URL, downloads it into a temporary file on a
 * worker thread, tests that it decodes, moves it to the per-mode file and only then records
 * "custom". Each successful change asks the intro to reopen its home screen so the new choice gets
 * attached.
 */
package com.selrivel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class PrincePlayerIntroBackground {
    private static final String KEY = "intro_wallpaper";
    private static final int LIMIT = 8 * 1024 * 1024;

    private PrincePlayerIntroBackground() {}

    private static File file(Activity activity, String mode) {
        return new File(activity.getFilesDir(), "prince-" + mode + "-wallpaper.jpg");
    }

    static void attach(Activity activity, PrincePlayerUi.PrincePlayerStage stage) {
        attach(activity, stage, "intro");
    }

    static void attachPlayer(Activity activity, PrincePlayerUi.PrincePlayerStage stage) {
        attach(activity, stage, "player");
    }

    private static void attach(Activity activity, PrincePlayerUi.PrincePlayerStage stage, String mode) {
        String value = PrincePlayerTheme.prefs(activity).getString(mode + "_wallpaper", "default");
        // "default" adds no wallpaper view at all.
        if ("default".equals(value)) return;
        attachMode(activity, stage, mode, value);
    }

    static void attachBase(Activity activity, PrincePlayerUi.PrincePlayerStage stage, String mode) {
        attachMode(activity, stage, mode, "blue");
    }

    /**
     * Unlisted choices, including "violet", "custom" and "default", fall through to the last
     * colour, so a custom wallpaper shows that colour until its image loads or if loading fails.
     */
    static int wallpaperColor(String choice) {
        return "blue".equals(choice) ? 0xff074977 :
                "red".equals(choice) ? 0xff551a28 :
                "green".equals(choice) ? 0xff145039 :
                "navy".equals(choice) ? 0xff071c36 :
                "forest".equals(choice) ? 0xff173b2b :
                "desert".equals(choice) ? 0xff755334 :
                "black".equals(choice) ? 0xff10121d :
                0xff341352;
    }

    private static void attachMode(Activity activity, PrincePlayerUi.PrincePlayerStage stage, String mode, String choice) {
        ImageView view = new ImageView(activity);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setTag(R.id.handheld_icon, Boolean.TRUE);
        view.setFocusable(false);
        view.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        int wallpaperColor = wallpaperColor(choice);
        view.setTag("wallpaper:" + mode + ":" + choice);
        view.setBackgroundColor(wallpaperColor);
        stage.add(view, 0, 0, 1024, 454);
        if (!"custom".equals(choice)) return;
        // Decoding runs off the main thread; a bitmap that arrives after the activity has finished
        // or been destroyed is recycled instead of attached.
        new Thread(() -> {
            Bitmap bitmap = decode(file(activity, mode));
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    if (bitmap != null) bitmap.recycle();
                    return;
                }
                if (bitmap != null) view.setImageBitmap(bitmap);
                else Toast.makeText(activity, PrincePlayerLanguage.t(activity,
                        "تعذر قراءة الخلفية المحفوظة. اختر صورة أخرى من Parameters."), Toast.LENGTH_LONG).show();
            });
        }, "intro-wallpaper-read").start();
    }

    static void choose(Activity activity) {
        choose(activity, "intro");
    }

    static void choosePlayer(Activity activity) {
        choose(activity, "player");
    }

    private static void choose(Activity activity, String mode) {
        // keys and every row of labels are index-aligned with ten entries each; the row is picked
        // by the language index, and the tapped position i maps to keys[i].
        String[] keys = {
                "default", "blue", "red", "green", "navy", "forest",
                "desert", "violet", "black", "custom"
        };
        String[][] labels = {{"صور اللوحة والمحتوى — تلقائي",
                "لون أزرق — دون صور", "لون أحمر — دون صور",
                "لون أخضر — دون صور", "لون بحري — دون صور",
                "لون الغابة — دون صور", "لون الصحراء — دون صور",
                "بنفسجي — دون صور", "داكن — دون صور",
                "صورة خاصة — رابط HTTPS"},
        {"Images du panneau et du catalogue — auto",
                "Bleu — sans images", "Rouge — sans images",
                "Vert — sans images", "Bleu marine — sans images",
                "Forêt — sans images", "Désert — sans images",
                "Violet — sans images", "Sombre — sans images",
                "Image personnelle — URL HTTPS"},
        {"Panel and catalogue images — automatic",
                "Blue — no images", "Red — no images", "Green — no images",
                "Navy — no images", "Forest — no images", "Desert — no images",
                "Violet — no images", "Dark — no images", "Custom image — HTTPS URL"}};
        PrincePlayerDialogs.show(activity, new AlertDialog.Builder(activity)
                .setTitle(PrincePlayerLanguage.t(activity, "intro".equals(mode)
                        ? "Prince Intro — الخلفية" : "Prince Player — الخلفية"))
                .setItems(PrincePlayerLanguage.strings(activity, labels[PrincePlayerLanguage.index(activity)]), (d, i) -> {
                    if ("custom".equals(keys[i])) {
                        custom(activity, mode);
                        return;
                    }
                    // commit writes synchronously and reports failure, so home is reopened only
                    // once the value is stored.
                    if (!PrincePlayerTheme.prefs(activity).edit()
                            .putString(mode + "_wallpaper", keys[i]).commit()) {
                        Toast.makeText(activity, PrincePlayerLanguage.t(activity, "تعذر حفظ الخلفية"), Toast.LENGTH_LONG).show();
                        return;
                    }
                    PrincePlayerIntro.call(activity, "openHome");
                })
                .setNegativeButton(android.R.string.cancel, null));
    }

    private static void custom(Activity activity, String mode) {
        EditText text = new EditText(activity);
        text.setSingleLine(true);
        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        text.setHint("https://…/background.jpg");
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("رابط صورة الخلفية")
                .setMessage("رابط HTTPS مباشر لصورة JPG أو PNG أو WebP، حتى 8 MB. تُحفظ داخل الجهاز.")
                .setView(text).setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton("حفظ / Enregistrer", null).create();
        // Replacing the button listener after show stops AlertDialog from dismissing itself, so
        // invalid input keeps the dialog open with an error.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            URL url;
            try {
                url = new URL(text.getText().toString().trim());
                // Only https URLs with a host and no user info pass; malformed text throws from
                // the URL constructor and takes the same error path.
                if (!"https".equals(url.getProtocol()) || url.getHost().isEmpty() || url.getUserInfo() != null)
                    throw new IllegalArgumentException();
            } catch (Exception e) {
                text.setError(PrincePlayerLanguage.t(activity, "أدخل رابط HTTPS مباشرًا للصورة"));
                return;
            }
            // Disabled while downloading so a second tap cannot start a parallel download; it is
            // re-enabled only on failure.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            new Thread(() -> {
                boolean ok = download(activity, url, mode);
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    if (ok) {
                        dialog.dismiss();
                        PrincePlayerIntro.call(activity, "openHome");
                    } else {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        text.setError(PrincePlayerLanguage.t(activity,
                                "تعذر تحميل الصورة أو حفظها. تأكد من الرابط والحجم والاتصال."));
                    }
                });
            }, "intro-wallpaper-download").start();
        }));
        dialog.show();
        if (dialog.getWindow() != null) PrincePlayerLanguage.localizeDialog(
                activity, dialog.getWindow().getDecorView());
    }

    static Bitmap decode(File file) {
        // A bounds-only pass reads the size without allocating pixels; a missing or non-image file
        // gives zero size and returns null.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The sample size doubles until both sides fit 1920x1080: a 4000x3000 image goes 1, 2, 4
        // and decodes at 1000x750.
        while (bounds.outWidth / options.inSampleSize > 1920
                || bounds.outHeight / options.inSampleSize > 1080) options.inSampleSize *= 2;
        try {
            return BitmapFactory.decodeFile(file.getPath(), options);
        } catch (RuntimeException | OutOfMemoryError e) {
            return null;
        }
    }

    private static boolean download(Activity activity, URL url, String mode) {
        HttpURLConnection connection = null;
        File temporary = null;
        try {
            temporary = File.createTempFile("intro-wallpaper-", ".tmp", activity.getFilesDir());
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(12000);
            // Redirects are not followed, so any 3xx reply fails the 200 check below.
            connection.setInstanceFollowRedirects(false);
            // An unknown length comes back as -1 and passes here; the running byte count in the
            // loop enforces the 8 MB cap either way.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || connection.getContentLengthLong() > LIMIT) return false;
            try (InputStream input = connection.getInputStream();
                    FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[16 * 1024];
                int total = 0, read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // Stops as soon as the total passes the cap, before the extra bytes are
                    // written; finally removes the partial file.
                    if (total > LIMIT) return false;
                    output.write(buffer, 0, read);
                }
                output.getFD().sync();
            }
            // The test decode proves the file is a usable image and is recycled at once, since
            // attachMode decodes the file again later.
            Bitmap test = decode(temporary);
            if (test == null) return false;
            test.recycle();
            // "custom" is recorded only after the file is in place, so this path never points the
            // preference at a missing file.
            if (!temporary.renameTo(file(activity, mode))) return false;
            return PrincePlayerTheme.prefs(activity).edit()
                    .putString(mode + "_wallpaper", "custom").commit();
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
            // After a successful rename the temporary path no longer exists, so this delete only
            // clears leftovers from failed attempts.
            if (temporary != null) temporary.delete();
        }
    }
}
