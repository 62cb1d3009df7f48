/*
 * Adds a "YouTube API Key" entry to a settings list and runs the dialog that stores or clears a
 * personal key. settings finds the owner's "list" field by reflection and passes it to attach,
 * which adds the button once. The button opens a dialog that shows whether a key is stored, takes
 * a masked input and checks its format. It then hands the save or clear to mutate, which runs the
 * vault call on a background thread and reports back on the UI thread. Vault operations go through
 * reflection into a separately named class.
 */
package com.selrivel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class PrinceYouTubeKeySettings {
    /**
     * Storage for the personal key. Every method may throw, and callers treat any exception as a
     * storage failure.
     */
    interface Vault {
        boolean has(Context context) throws Exception;
        void save(Context context, String value) throws Exception;
        void clear(Context context) throws Exception;
    }

    static final String TAG = "prince-youtube-api-key";

    /**
     * The field is static and not final, so another Vault can be assigned before the dialog is
     * used. The default looks up the named class at each call and invokes its static methods.
     */
    static Vault vault = new Vault() {
        @Override public boolean has(Context context) throws Exception {
            return Boolean.TRUE.equals(call("has", new Class<?>[]{Context.class}, context));
        }

        @Override public void save(Context context, String value) throws Exception {
            call("save", new Class<?>[]{Context.class, String.class}, context, value);
        }

        @Override public void clear(Context context) throws Exception {
            call("clear", new Class<?>[]{Context.class}, context);
        }

        private Object call(String name, Class<?>[] types, Object... values) throws Exception {
            Class<?> vaultClass = Class.forName("com.valvibex.youtubeplayer.PersonalKeyVault");
            Method method = vaultClass.getDeclaredMethod(name, types);
            method.setAccessible(true);
            // A null receiver makes these static calls. A missing class or method surfaces as an
            // exception to the caller.
            return method.invoke(null, values);
        }
    };

    private PrinceYouTubeKeySettings() {
    }

    private static String text(Activity activity, String ar, String fr, String en) {
        // Strings come in Arabic, French and English order. An index outside 0..2 would throw
        // ArrayIndexOutOfBoundsException.
        return new String[]{ar, fr, en}[PrincePlayerLanguage.index(activity)];
    }

    public static void settings(Object owner, Activity activity) {
        try {
            Field field = null;
            // The search walks from the owner's class up through its superclasses and stops at the
            // first declared field named "list". Reading that field as a LinearLayout can fail
            // with ClassCastException, which the catch below also turns into the toast.
            for (Class<?> type = owner.getClass(); type != null && field == null;
                    type = type.getSuperclass()) {
                try {
                    field = type.getDeclaredField("list");
                } catch (NoSuchFieldException ignored) {
                }
            }
            if (field == null) throw new IllegalStateException("Settings list unavailable");
            field.setAccessible(true);
            attach(activity, (LinearLayout) field.get(owner));
        } catch (Exception ignored) {
            Toast.makeText(activity, text(activity,
                    "تعذّر فتح إعداد مفتاح YouTube",
                    "Réglage de clé YouTube indisponible",
                    "YouTube key settings unavailable"), Toast.LENGTH_LONG).show();
        }
    }

    static void attach(Activity activity, LinearLayout list) {
        // Uses the same tag string as TAG. A list that already holds the button is left unchanged,
        // so repeated calls add only one entry.
        if (list.findViewWithTag("prince-youtube-api-key") != null) return;
        Button button = new Button(activity);
        button.setTag("prince-youtube-api-key");
        button.setId(View.generateViewId());
        button.setAllCaps(false);
        button.setFocusable(true);
        button.setText("YouTube API Key");
        button.setContentDescription(text(activity,
                "مفتاح بحث YouTube — خاص بالجهاز أو من اللوحة",
                "Clé YouTube — personnelle ou du panneau",
                "YouTube key — personal or panel"));
        button.setOnClickListener(view -> open(activity));
        list.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    static void open(Activity activity) {
        if (activity.isFinishing()) return;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        TextView status = new TextView(activity);
        try {
            // Only whether a key exists is shown, never its value. If the vault cannot be read, a
            // storage error message takes its place.
            status.setText(vault.has(activity) ? text(activity,
                    "مفتاح خاص محفوظ لهذا الجهاز. لن نعرض قيمته.",
                    "Clé personnelle enregistrée. Sa valeur reste masquée.",
                    "Personal key saved for this device. Its value stays hidden.")
                    : text(activity,
                    "يُستخدم مفتاح اللوحة. يمكنك إضافة مفتاح خاص لهذا الجهاز.",
                    "Clé du panneau utilisée. Vous pouvez ajouter une clé personnelle.",
                    "Using the panel key. You can add a personal key for this device."));
        } catch (Exception ignored) {
            status.setText(text(activity,
                    "تعذّر قراءة حالة التخزين الآمن.",
                    "État du stockage sécurisé indisponible.",
                    "Secure storage status unavailable."));
        }
        layout.addView(status);
        EditText input = new EditText(activity);
        input.setTag("youtube-api-key-input");
        input.setHint("YouTube Data API Key");
        input.setSingleLine(true);
        // The key is masked as a password, kept out of autofill and left out of saved view state,
        // so it is neither shown nor saved in instance state.
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        input.setSaveEnabled(false);
        layout.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("YouTube API Key")
                .setView(layout)
                .setPositiveButton(text(activity, "حفظ", "Enregistrer", "Save"), null)
                .setNeutralButton(text(activity,
                        "استخدام مفتاح اللوحة",
                        "Utiliser le panneau", "Use panel key"), null)
                .setNegativeButton(text(activity, "إلغاء", "Annuler", "Cancel"),
                        (unused, id) -> input.setText(""))
                .create();
        // The input is cleared on every close path, including cancel and back, so the typed key
        // does not stay in the field.
        dialog.setOnDismissListener(closed -> input.setText(""));
        dialog.show();
        // FLAG_SECURE is added after show(), when the window exists. It blocks screenshots and
        // insecure displays of the dialog. getButton also returns buttons only after show().
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String value = input.getText().toString().trim();
            // A key must be 20 to 160 characters of letters, digits, '_' or '-'. A 19-character
            // key or one holding a space shows the error and is not saved.
            if (!value.matches("[A-Za-z0-9_-]{20,160}")) {
                input.setError(text(activity, "أدخل مفتاح API صالحًا",
                        "Saisissez une clé API valide", "Enter a valid API key"));
                input.requestFocus();
                return;
            }
            mutate(activity, dialog, input, status, value);
        });
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view ->
                mutate(activity, dialog, input, status, null));
    }

    /**
     * Runs a save (non-null value) or a clear (null) off the UI thread. Every button, the input
     * and cancelling are locked while the call runs, so a second request cannot start before the
     * first ends.
     */
    private static void mutate(Activity activity, AlertDialog dialog,
            EditText input, TextView status, String value) {
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE,
                AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            dialog.getButton(button).setEnabled(false);
        }
        input.setEnabled(false);
        dialog.setCancelable(false);
        new Thread(() -> {
            boolean saved;
            try {
                if (value == null) vault.clear(activity);
                else vault.save(activity, value);
                saved = true;
            } catch (Exception ignored) {
                saved = false;
            }
            boolean success = saved;
            activity.runOnUiThread(() -> {
                // If the activity is finishing or the dialog is already gone, the result is
                // dropped without touching the views.
                if (activity.isFinishing() || !dialog.isShowing()) return;
                if (success) {
                    input.setText("");
                    dialog.dismiss();
                    Toast.makeText(activity, text(activity,
                            "تم حفظ اختيار مفتاح YouTube",
                            "Choix de clé YouTube enregistré",
                            "YouTube key choice saved"), Toast.LENGTH_SHORT).show();
                    return;
                }
                // On failure the dialog stays open with an error status. Controls and cancelling
                // are restored so the user can retry or leave.
                status.setText(text(activity,
                        "تعذّر الحفظ الآمن. لم يتم اعتماد الاختيار.",
                        "Échec du stockage sécurisé. Choix non enregistré.",
                        "Secure storage failed. The choice was not saved."));
                for (int button : new int[]{AlertDialog.BUTTON_POSITIVE,
                        AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    dialog.getButton(button).setEnabled(true);
                }
                input.setEnabled(true);
                dialog.setCancelable(true);
            });
        }, "PrinceYouTubeKey").start();
    }
}
