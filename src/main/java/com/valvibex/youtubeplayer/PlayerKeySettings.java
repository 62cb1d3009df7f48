/*
 * Builds the personal-key section of the settings panel by appending views to the activity's
 * panelList: a status line, a masked input field, save, test and delete buttons, and instructions.
 * Saving and deleting call PersonalKeyVault on the activity's metadataExecutor. They then return
 * to the UI thread to update the shared status view and the activity status, and skip those
 * updates once the activity is closing. No stored key is ever read back into the UI; the status
 * line only shows whether a key exists.
 */
package com.valvibex.youtubeplayer;

import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

final class PlayerKeySettings {
    static void render(PlayerActivity activity) {
        // The status text is picked once from PersonalKeyVault.has when the panel is built, and
        // afterwards only the save and delete callbacks change it.
        TextView status = activity.text(PersonalKeyVault.has(activity)
                ? activity.L("Personal key saved on this device (hidden).", "Clé personnelle enregistrée sur cet appareil (masquée).", "مفتاحك الخاص محفوظ على هذا الجهاز (لا يُعرض).")
                : activity.L("Using the owner's panel key when available.", "Clé du panneau propriétaire utilisée si disponible.", "يُستخدم مفتاح اللوحة إن كان متوفرًا."), 12, PlayerActivity.DIM, false);
        activity.panelList.addView(status);
        activity.panelList.addView(activity.text(activity.L("Optional personal YouTube Data API v3 key. It is encrypted on this device and sent only to Google for search. It does not fix blocked videos or playback-engine errors.",
                "Clé personnelle YouTube Data API v3 facultative. Chiffrée sur cet appareil, envoyée uniquement à Google pour la recherche. Elle ne corrige pas les vidéos bloquées ni les erreurs du lecteur.",
                "مفتاح YouTube Data API v3 الخاص بك اختياري. يُحفظ مشفّرًا على هذا الجهاز ويُرسل إلى Google فقط للبحث. لا يصلح منع الفيديو أو أخطاء محرك التشغيل."), 12, PlayerActivity.DIM, false));
        EditText key = new EditText(activity);
        key.setTextColor(PlayerActivity.TXT);
        key.setHintTextColor(PlayerActivity.DIM);
        key.setHint(activity.L("Paste a new personal API key", "Coller une nouvelle clé API", "الصق مفتاح API الخاص بك"));
        key.setSingleLine(true);
        // The password variation masks the typed key, the 200-character filter limits its length,
        // and the autofill exclusion keeps the field away from autofill services.
        key.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        key.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        key.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        activity.panelList.addView(key);
        activity.panelList.addView(activity.btn(activity.L("Save / replace personal key", "Enregistrer / remplacer la clé", "حفظ / استبدال المفتاح الخاص"), () -> {
            String candidate = key.getText().toString().trim();
            // Validation runs on the trimmed text before any storage work. An invalid entry is
            // left in the field so the user can correct it.
            if (!PersonalKeyCipher.valid(candidate)) {
                activity.setStatus(activity.L("Paste a complete API key, not a video link or version number.", "Coller une clé API complète, pas un lien ou un numéro de version.", "الصق مفتاح API كاملًا، وليس رابط فيديو أو رقم نسخة.")); return;
            }
            // The field is emptied before the background save starts, so the plaintext leaves the
            // screen whether saving succeeds or fails.
            key.setText("");
            activity.metadataExecutor.execute(() -> {
                try {
                    // Runs off the main thread. Any exception, including one from encryption,
                    // reaches the catch below and reports a storage failure instead of the saved
                    // message.
                    PersonalKeyVault.save(activity, candidate);
                    activity.runOnUiThread(() -> {
                        // Prevents touching views after the activity has begun closing or
                        // finishing, since the executor task may complete late.
                        if (activity.closing || activity.isFinishing()) return;
                        status.setText(activity.L("Personal key saved (hidden). Use Test search.", "Clé personnelle enregistrée (masquée). Tester la recherche.", "حُفظ مفتاحك مشفّرًا. اضغط فحص البحث للتأكد من صلاحيته."));
                        activity.setStatus(activity.L("Personal key saved.", "Clé personnelle enregistrée.", "تم حفظ المفتاح الخاص."));
                    });
                } catch (Exception e) {
                    activity.runOnUiThread(() -> { if (!activity.closing) activity.setStatus(activity.L("Secure storage failed. Key was not saved in plain text.", "Échec du stockage sécurisé. Aucune sauvegarde en clair.", "تعذّر الحفظ الآمن؛ لم يُحفظ المفتاح كنص مكشوف.")); });
                }
            });
        }));
        activity.panelList.addView(activity.btn(activity.L("Test search / current key", "Tester la recherche / clé actuelle", "فحص البحث / المفتاح الحالي"), activity::testSearchKey));
        activity.panelList.addView(activity.btn(activity.L("Delete personal key / use panel", "Supprimer la clé / utiliser le panneau", "حذف المفتاح الخاص / استخدام اللوحة"), () -> {
            key.setText("");
            activity.metadataExecutor.execute(() -> {
                try {
                    // Follows the same pattern as saving: storage work runs on the executor, and
                    // success or failure is reported on the UI thread under the same closing
                    // guard.
                    PersonalKeyVault.clear(activity);
                    activity.runOnUiThread(() -> {
                        if (activity.closing || activity.isFinishing()) return;
                        status.setText(activity.L("Personal key removed. Using panel key.", "Clé personnelle supprimée. Clé du panneau utilisée.", "حُذف المفتاح الخاص. سيُستخدم مفتاح اللوحة."));
                        activity.setStatus(activity.L("Personal key removed.", "Clé supprimée.", "تم حذف المفتاح الخاص فقط."));
                    });
                } catch (Exception e) { activity.runOnUiThread(() -> { if (!activity.closing) activity.setStatus(activity.L("Could not delete personal key.", "Suppression impossible.", "تعذّر حذف المفتاح الخاص.")); }); }
            });
        }));
        activity.panelList.addView(activity.text(activity.L("Get a key: Google Cloud Console → enable YouTube Data API v3 → Credentials → Create credentials → API key. Restrict it to YouTube Data API v3. Do not share it in chat.",
                "Créer une clé : Google Cloud Console → activer YouTube Data API v3 → Credentials → Create credentials → API key. Limiter à YouTube Data API v3. Ne pas partager dans le chat.",
                "استخراج المفتاح: Google Cloud Console ← فعّل YouTube Data API v3 ← Credentials ← Create credentials ← API key. قيّد استخدامه بخدمة YouTube Data API v3 ولا ترسله في المحادثة."), 12, PlayerActivity.DIM, false));
    }
}
