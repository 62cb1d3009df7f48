/*
 * Translates interface strings among Arabic, French and English and applies the chosen language to
 * views, contexts and a clock. The language index is read from the "tv-settings" preferences on
 * each call and selects one entry of a three-entry row in a shared map that the static block fills
 * once. The view walker translates content descriptions, hints and selected texts, then sets
 * locale, direction and start alignment on text views. The clock builder rewrites its TextClock's
 * text in the app locale whenever it changes. Views flagged through content or protect are skipped
 * together with their whole subtree.
 */
package com.selrivel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextClock;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Prince Player translations, view localization and a localized clock. */
final class PrincePlayerLanguage {
    /**
     * Each row is {Arabic, French, English}. The row is stored under its key, under each of its
     * three values and their ROOT upper-case forms, and under any extra aliases, so a text in any
     * language finds the same row. Because put replaces, a later add that shares a string with an
     * earlier one takes over that string; "Prince Intro — الخلفية", for example, is registered
     * twice. This field is declared before the static block, so it is already initialized when add
     * runs.
     */
    private static final Map<String, String[]> WORDS = new HashMap<String, String[]>();
    /**
     * View tag key whose Boolean.TRUE value asks localize to translate a plain TextView's text
     * even outside dialogs.
     */
    static final int UI = 2129657882;
    /**
     * View tag key whose Boolean.TRUE value makes localize skip the view and all its descendants.
     */
    static final int CONTENT = 2129657881;

    private PrincePlayerLanguage() {}

    /**
     * Registers one three-language row. Arabic has no case, so only the Latin values gain distinct
     * upper-case keys. For "Favori", the keys "FAVORI", "FAVOURITES" and the alias "Favoris" all
     * reach the same row.
     */
    private static void add(String key, String ar, String fr, String en, String... keys) {
        String[] values = new String[] {ar, fr, en};
        WORDS.put(key, values);
        for (String value : values) {
            WORDS.put(value, values);
            WORDS.put(value.toUpperCase(Locale.ROOT), values);
        }
        for (String extra : keys) WORDS.put(extra, values);
    }

    /**
     * A recognised "app_language" code takes precedence. Otherwise the integer "language"
     * preference is clamped to 0..2. A stored 5 gives 2 (English) and -1 gives 0. With neither
     * preference set, the result is 0 (Arabic).
     */
    static int index(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("tv-settings", Context.MODE_PRIVATE);
        String code = preferences.getString("app_language", "");
        if ("ar".equals(code)) return 0;
        if ("fr".equals(code)) return 1;
        if ("en".equals(code)) return 2;
        return Math.max(0, Math.min(2, preferences.getInt("language", 0)));
    }

    /**
     * Index 0 is Arabic, the only right-to-left language of the three.
     */
    static boolean rtl(Context context) {
        return index(context) == 0;
    }

    /**
     * The array order must match the row order used in add, so the same index selects both the
     * locale and the translation.
     */
    static Locale locale(Context context) {
        return new Locale(new String[] {"ar", "fr", "en"}[index(context)]);
    }

    /**
     * Copies the current configuration so the caller's resources stay unchanged. It sets both
     * locale and layout direction from the app language. The returned context resolves resources
     * and directionality in that language.
     */
    static Context context(Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale(context));
        configuration.setLayoutDirection(locale(context));
        return context.createConfigurationContext(configuration);
    }

    /**
     * The TextClock is built on the localized context and given the same patterns that clockText
     * uses. A TextClock formats its own ticks, so the watcher replaces each new text with the
     * app-locale version.
     */
    static TextClock clock(final Context context) {
        final TextClock clock = new TextClock(context(context));
        clock.setFormat12Hour("dd MMM yyyy  ·  hh:mm a");
        clock.setFormat24Hour("dd MMM yyyy  ·  HH:mm");
        // Replaces each tick's text with one formatted in the app language.
        clock.addTextChangedListener(new TextWatcher() {
            // Set while the watcher calls setText itself. Without it, that call would re-enter
            // afterTextChanged and loop.
            private boolean changing;
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                if (changing) return;
                String localized = clockText(context);
                // Skips setText when the text already matches. This stops a second pass after
                // every tick.
                if (!localized.contentEquals(clock.getText())) {
                    changing = true;
                    try { clock.setText(localized); } finally { changing = false; }
                }
            }
        });
        // Sets the text once up front so it is localized before the first tick fires the watcher.
        clock.setText(clockText(context));
        return clock;
    }

    /**
     * Picks the 24-hour or 12-hour pattern from the device setting. It formats the current time
     * with the app-language locale rather than the system locale, so month names and AM/PM markers
     * follow the app language.
     */
    private static String clockText(Context context) {
        String pattern = android.text.format.DateFormat.is24HourFormat(context)
            ? "dd MMM yyyy  ·  HH:mm" : "dd MMM yyyy  ·  hh:mm a";
        return new SimpleDateFormat(pattern, locale(context)).format(new Date());
    }

    /**
     * Returns the row entry for the current language when the whole text is a key. Otherwise it
     * returns the text unchanged, which makes unknown strings pass through. Null becomes an empty
     * string. For example, "Matchs" with English selected returns "MATCHES".
     */
    static String t(Context context, String text) {
        if (text == null) return "";
        String[] translations = WORDS.get(text);
        if (translations != null) return translations[index(context)];
        // These two prefixes carry a variable suffix, such as a theme name or a size. Both are
        // registered in the static block, so the lookup below finds a row. "الشكل / Thème :
        // Violet" with French selected becomes "Thème : Violet", and the suffix is kept as it is.
        String[] dynamic = {"الشكل / Thème : ", "حجم الكتابة / Taille : "};
        for (String key : dynamic) if (text.startsWith(key)) return WORDS.get(key)[index(context)] + text.substring(key.length());
        return text;
    }

    /**
     * Translates each argument through t in order. No arguments give an empty array, and null
     * elements become "".
     */
    static String[] strings(Context context, String... texts) {
        String[] translated = new String[texts.length];
        for (int index = 0; index < texts.length; index++) translated[index] = t(context, texts[index]);
        return translated;
    }

    /**
     * A null view is ignored. Once tagged, the view is never rewritten by localize.
     */
    static void content(View view) {
        if (view != null) view.setTag(CONTENT, Boolean.TRUE);
    }

    /**
     * Looks up each listed name on the handler through PrincePlayerIntro.get. Each result that is
     * a View is tagged as content, so the categories, rows, grid and title it holds keep their
     * data text untranslated.
     */
    static void protect(Object handler) {
        String[] names = {"categoryList", "cats", "rows", "grid", "title"};
        for (String name : names) {
            Object value = PrincePlayerIntro.get(handler, name);
            if (value instanceof View) content((View) value);
        }
    }

    /**
     * Translates only buttons and UI-tagged text views, leaving other labels as they are.
     */
    static void localize(Context context, View root) {
        localize(context, root, false);
    }

    /**
     * Dialog mode translates every plain TextView's text, because dialog labels are assumed to be
     * fixed strings.
     */
    static void localizeDialog(Context context, View root) {
        localize(context, root, true);
    }

    /**
     * The walk is depth-first. Returning early for a skipped view also stops the recursion, so its
     * whole subtree stays as it is.
     */
    private static void localize(Context context, View root, boolean dialog) {
        if (root == null) return;
        // Tagged content, web, image, list and player-like views hold data or media rather than
        // labels.
        if (Boolean.TRUE.equals(root.getTag(CONTENT))
            || root instanceof WebView || root instanceof ImageView || root instanceof ListView
            || root.getClass().getName().contains("PlayerView")) return;
        // Clickable groups holding an image are content cards and stay untouched.
        if (root instanceof ViewGroup && root.isClickable()) {
            // Only direct children are checked. An image nested deeper does not make the group
            // count as a card.
            ViewGroup card = (ViewGroup) root;
            for (int index = 0; index < card.getChildCount(); index++)
                if (card.getChildAt(index) instanceof ImageView) return;
        }
        // Content descriptions are translated on every visited view, whatever its type.
        // setContentDescription runs only when the text actually changes.
        CharSequence description = root.getContentDescription();
        if (description != null) {
            String translated = t(context, description.toString());
            if (!description.toString().equals(translated)) root.setContentDescription(translated);
        }
        // EditText extends TextView, so it is tested first. Its typed text is never translated,
        // and only the hint changes.
        if (root instanceof EditText) {
            EditText edit = (EditText) root;
            CharSequence hint = edit.getHint();
            if (hint != null) {
                String translated = t(context, hint.toString());
                if (!hint.toString().equals(translated)) edit.setHint(translated);
            }
            edit.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        } else if (root instanceof TextView && !(root instanceof TextClock)) {
            TextView text = (TextView) root;
            // Text that is not translated still gets the locale, direction and alignment below.
            // Untagged labels outside dialogs are therefore re-laid out in the app language
            // without their text changing.
            String current = text.getText().toString(), translated = dialog || text instanceof Button
                || Boolean.TRUE.equals(text.getTag(UI)) ? t(context, current) : current;
            if (!current.equals(translated)) text.setText(translated);
            text.setTextLocale(locale(context));
            text.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
            text.setLayoutDirection(rtl(context) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
            // "&" binds tighter than "|", so the horizontal bits are cleared before START is
            // added. LEFT|CENTER_VERTICAL becomes START|CENTER_VERTICAL, which aligns right in
            // Arabic. END is also turned into START. Centred text keeps its gravity.
            int horizontal = text.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
            if (horizontal != Gravity.CENTER_HORIZONTAL) text.setGravity((text.getGravity() & ~Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.START));
        }
        // Children are visited with the same dialog flag, so a dialog's whole tree is translated
        // in dialog mode.
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) localize(context, group.getChildAt(index), dialog);
        }
    }

    static {
        // Rows below give the lookup key first and then Arabic, French and English. A key that
        // equals one of its values adds no extra entry.
        add("LIVE", "مباشر", "En direct", "LIVE"); add("MATCHES", "المباريات", "Matchs", "MATCHES");
        add("Match du jour", "مباريات اليوم", "Match du jour", "Today's matches");
        add("Library cache", "حفظ المكتبة والصور", "Cache de la bibliothèque", "Library cache");
        add("Package storage", "تخزين الباقات", "Stockage des bouquets", "Package storage");
        // Long notes are matched only when a view's whole text equals the key or one of the values
        // exactly.
        add("Package storage note", "بدأ تجهيز الباقات والقوائم في الخلفية. تُحفظ النتائج الناجحة لكل حساب وهوست بصورة مستقلة. استعمل Actualiser لجلب التغييرات. هذا لا ينزّل فيديوهات القنوات ولا يسمح بالمشاهدة دون إنترنت.", "Préparation des bouquets et listes en arrière-plan. Les résultats réussis sont conservés séparément par compte et serveur. Actualiser récupère les changements. Les vidéos ne sont pas téléchargées.", "Preparing packages and catalogues in the background. Successful results are saved separately per account and host. Use Refresh for changes. This does not download videos or enable offline playback.");
        add("Preparing library cache", "جارٍ تجهيز القوائم والصور في الخلفية", "Préparation des listes et images en arrière-plan", "Preparing lists and images in the background");
        add("Library cache paused", "الحفظ متوقف مؤقتًا حتى فتح التطبيق واتصال الإنترنت", "En pause jusqu’au retour dans l’application et la connexion Internet", "Paused until the app is active and online");
        add("Library cache waiting for storage", "حُفظ الفهرس؛ تنزيل الصور متوقف لحد مساحة التخزين", "Index conservé ; images en attente d’espace de stockage", "Index retained; image downloads paused at the storage limit");
        add("Library cache ready", "اكتمل تجهيز صور القوائم المحفوظة", "Préparation des images des listes enregistrées terminée", "Saved catalogue images prepared");
        add("Library cache partly ready", "اكتمل المرور على الصور؛ بعض الصور غير متاحة وسيُعاد فحصها", "Préparation terminée ; certaines images indisponibles seront réessayées", "Preparation finished; unavailable images will be retried");
        add("Library cache unavailable", "تعذر تجهيز الحفظ؛ القوائم المحفوظة سابقًا لم تُحذف", "Préparation impossible ; les listes enregistrées restent conservées", "Preparation unavailable; previously saved lists are retained");
        add("Prepared images", "صور جُهّزت", "Images préparées", "Prepared images"); add("Unavailable images", "صور غير متاحة", "Images indisponibles", "Unavailable images"); add("Images waiting for storage", "صور مفهرسة تنتظر مساحة", "Images indexées en attente d’espace", "Indexed images awaiting storage"); add("Library index ready; image storage limited", "اكتمل فهرس الصور؛ بعض الملفات تنتظر مساحة الكاش وتُحمّل عند العرض", "Index des images prêt ; certains fichiers attendent de l’espace et restent chargés à l’affichage", "Image index ready; some files await cache space and still load when displayed");
        add("Image cache storage note", "القوائم محفوظة لكل حساب وKids على حدة. تجهيز الصور لا ينزّل الفيديوهات، ويخضع لمساحة الجهاز وحد الكاش. Actualiser يحدّث الفهرس.", "Listes séparées par compte et profil Kids. Aucun téléchargement vidéo. Les images respectent l’espace disponible et la limite du cache. Actualiser renouvelle l’index.", "Lists are isolated by account and Kids profile. No videos are downloaded. Images respect free storage and cache limits. Actualiser refreshes the index.");
        add("SPORTS", "الرياضة", "Sports", "SPORTS"); add("Sport", "رياضة", "Sport", "Sport");
        add("Chaînes sportives", "القنوات الرياضية", "Chaînes sportives", "Sports channels");
        add("Prince Player — الخلفية", "Prince Player — الخلفية", "Prince Player — Fond d’écran", "Prince Player — Background");
        // The fifth argument "Kids" is an alias, so mixed-case text also maps to this row.
        add("خلفية الثيم الأصلية", "خلفية الثيم الأصلية", "Fond du thème d’origine", "Original theme background"); add("MOVIES", "الأفلام", "Films", "MOVIES"); add("SERIES", "المسلسلات", "Séries", "SERIES"); add("KIDS", "الأطفال", "ENFANTS", "KIDS", "Kids");
        add("SETTINGS", "الإعدادات", "Paramètres", "SETTINGS"); add("Accueil", "الرئيسية", "Accueil", "Home"); add("Rechercher", "بحث", "Rechercher", "Search");
        add("Retour", "رجوع", "Retour", "Back"); add("Fermer", "إغلاق", "Fermer", "Close"); add("Cancel", "إلغاء", "Annuler", "Cancel");
        add("OK", "حسنًا", "OK", "OK"); add("Actualiser", "تحديث", "Actualiser", "Refresh"); add("Se déconnecter", "تسجيل الخروج", "Se déconnecter", "Sign out");
        add("QUITTER", "خروج", "QUITTER", "EXIT"); add("Compte", "الحساب", "Compte", "Account"); add("Favori", "المفضلة", "Favori", "Favourites", "Favoris");
        add("Tout", "الكل", "Tout", "All"); add("REPLAY", "إعادة المشاهدة", "REPLAY", "REPLAY"); add("AJOUTER AUX FAVORIS", "إضافة للمفضلة", "Ajouter aux favoris", "ADD TO FAVOURITES");
        // "Chargement…" with a single ellipsis character is registered both as the French value
        // and as an alias, next to the three-dot key.
        add("Réessayer", "إعادة المحاولة", "Réessayer", "Retry"); add("Chargement...", "جارٍ التحميل…", "Chargement…", "Loading…", "Chargement…"); add("Latest Movies", "أحدث الأفلام", "Derniers films", "Latest Movies");
        add("Latest Series", "أحدث المسلسلات", "Dernières séries", "Latest Series"); add("Détails", "التفاصيل", "Détails", "Details"); add("Plus", "المزيد", "Plus", "More"); add("More actions", "إجراءات أخرى", "Autres actions", "More actions");
        add("Prince Shahid — الألوان والخط والقوائم / Apparence", "Prince Shahid — الألوان والخط والقوائم", "Prince Shahid — Apparence", "Prince Shahid — Appearance"); add("Shahid logo position", "موضع شعار شاهد", "Position du logo Shahid", "Shahid logo position"); add("Shahid logo size", "حجم شعار شاهد", "Taille du logo Shahid", "Shahid logo size");
        add("Upper right", "أعلى اليمين", "En haut à droite", "Upper right"); add("Upper left", "أعلى اليسار", "En haut à gauche", "Upper left"); add("Lower right", "أسفل اليمين", "En bas à droite", "Lower right"); add("Lower left", "أسفل اليسار", "En bas à gauche", "Lower left"); add("Hidden", "مخفي", "Masqué", "Hidden");
        add("Automatic logo", "تلقائي — محاولة تتبّع الشعار داخل الفيديو", "Automatique — détection locale du logo", "Automatic — local video logo detection"); add("Small", "صغير", "Petit", "Small"); add("Medium", "متوسط", "Moyen", "Medium"); add("Large", "كبير", "Grand", "Large");
        add("Shahid logo overlay note", "شعار للأفلام والمسلسلات وKids في شكل شاهد، في صفحة التفاصيل والمشغّل الداخلي. التلقائي يحاول رصد شعار ثابت قرب الزوايا محليًا، ولا يضمن اكتشاف كل شعار. عند تعذر قراءة الفيديو يبقى أعلى اليمين؛ يمكن اختيار الموضع يدويًا أو إخفاؤه. لا يُعدّل ملف الفيديو. أعد فتح العمل لتطبيق الاختيار.", "Logo pour films, séries et Kids dans les détails et le lecteur interne Shahid. Le mode automatique recherche localement un logo stable près des coins, sans garantie de détection. Si la vidéo est inaccessible, le logo reste en haut à droite. Position manuelle et masquage disponibles. Aucun fichier vidéo n’est modifié. Rouvrez le contenu pour appliquer.", "Logo for movies, series and Kids in Shahid details and internal playback. Automatic mode looks locally for a stable corner watermark; detection is not guaranteed. If video frames are unavailable, the logo stays upper-right. Manual position and hiding remain available. Video files are not modified. Reopen the title to apply.");
        add("Playback logo unavailable", "تعذر إظهار شعار التشغيل؛ لم يتم تغيير المشغّل.", "Logo de lecture indisponible ; le lecteur reste inchangé.", "Playback logo unavailable; player unchanged."); add("Aucun contenu récent pour le moment", "لا يوجد محتوى حديث حاليًا", "Aucun contenu récent pour le moment", "No recent content yet");
        add("Aucune affiche disponible", "لا تتوفر صورة لهذا العمل", "Aucune affiche disponible", "No artwork available"); add("Trier par ajout", "ترتيب حسب الإضافة", "Trier par ajout", "Sort by added"); add("Reprendre pour regarder", "متابعة المشاهدة", "Reprendre pour regarder", "Continue watching");
        add("Récemment consulté", "شوهد مؤخرًا", "Récemment consulté", "Recently viewed"); add("Aucun élément dans l'historique de ce compte.", "لا يوجد سجل مشاهدة لهذا الحساب.", "Aucun élément dans l'historique de ce compte.", "No viewing history for this account."); add("Les plus regardés", "الأكثر مشاهدة", "Les plus regardés", "Most watched");
        add("Ajouts récents", "الإضافات الحديثة", "Ajouts récents", "Recently added"); add("Les mieux notés", "الأعلى تقييمًا", "Les mieux notés", "Top rated"); add("Watch live channels in real time", "شاهد القنوات المباشرة", "Regardez les chaînes en direct", "Watch live channels in real time"); add("Browse and watch thousands of movies", "تصفّح الأفلام وشاهدها", "Parcourez et regardez les films", "Browse and watch thousands of movies"); add("Binge the best TV shows and seasons", "شاهد المسلسلات ومواسمها", "Retrouvez vos séries et saisons", "Binge the best TV shows and seasons");
        add("Account details", "تفاصيل الحساب", "Détails du compte", "Account details"); add("Changer la playlist", "تغيير قائمة المشاهدة", "Changer la playlist", "Change playlist"); add("Switch your playlist", "تبديل قائمة المشاهدة", "Changer de playlist", "Switch your playlist"); add("Recharge / Actualiser", "إعادة تحميل / تحديث", "Recharge / Actualiser", "Reload / Refresh"); add("Profil / Kids", "الملف / الأطفال", "Profil / Enfants", "Profile / Kids"); add("Aucune autre action", "لا توجد إجراءات أخرى", "Aucune autre action", "No other actions");
        // "VPN : " keeps its trailing space, so only text exactly equal to it is matched, not text
        // that starts with it.
        add("Recherche indisponible", "البحث غير متاح", "Recherche indisponible", "Search unavailable"); add("Section indisponible", "القسم غير متاح", "Section indisponible", "Section unavailable"); add("Cette section n'est pas disponible pour ce profil ou cette marque.", "هذا القسم غير متاح لهذا الملف أو التطبيق.", "Cette section n'est pas disponible pour ce profil ou cette marque.", "This section is unavailable for this profile or app."); add("Heure, date, VPN, météo", "الوقت والتاريخ وVPN والطقس", "Heure, date, VPN, météo", "Time, date, VPN, weather"); add("Action indisponible", "الإجراء غير متاح", "Action indisponible", "Action unavailable"); add("VPN : ", "VPN: ", "VPN : ", "VPN: "); add("Subscription", "الاشتراك", "Abonnement", "Subscription"); add("Weather", "الطقس", "Météo", "Weather"); add("actif", "متصل", "actif", "active");
        // These two theme rows are distinct keys. The one ending in " : " is a prefix used by t's
        // dynamic matching, and the other matches the bare label.
        add("inactif", "غير متصل", "inactif", "inactive"); add("indisponible", "غير متاح", "indisponible", "unavailable"); add("Account expiry: unavailable", "انتهاء الاشتراك: غير متاح", "Expiration de l’abonnement : indisponible", "Account expiry: unavailable", "Subscription expires: Unavailable"); add("الشكل / Thème", "الشكل", "Thème", "Theme"); add("الشكل / Thème : ", "الشكل: ", "Thème : ", "Theme: "); add("Prince Player — الألوان والخط والقوائم / Apparence", "Prince Player — الألوان والخط والقوائم", "Prince Player — Apparence", "Prince Player — Appearance"); add("Prince Intro — الخلفية / Fond d’écran", "Prince Intro — الخلفية", "Prince Intro — Fond d’écran", "Prince Intro — Background"); add("Prince Intro — الخلفية", "Prince Intro — الخلفية", "Prince Intro — Fond d’écran", "Prince Intro — Background");
        add("تطبيق / Appliquer", "تطبيق", "Appliquer", "Apply"); add("حفظ / Enregistrer", "حفظ", "Enregistrer", "Save"); add("يخص Prince Player فقط / Prince Player uniquement", "يخص Prince Player فقط", "Prince Player uniquement", "Prince Player only"); add("اتباع اللوحة / Suivre le panneau", "اتباع اللوحة", "Suivre le panneau", "Use panel settings"); add("تخصيص هذا الجهاز / Personnaliser cet appareil", "تخصيص هذا الجهاز", "Personnaliser cet appareil", "Customize this device");
        add("الخلفية / Fond", "الخلفية", "Fond", "Background"); add("البطاقات / Cartes", "البطاقات", "Cartes", "Cards"); add("التحديد / Sélection", "التحديد", "Sélection", "Selection"); add("الكتابة / Texte", "الكتابة", "Texte", "Text"); add("الحواف / Bordures", "الحواف", "Bordures", "Borders");
        // The size label with a trailing " : " is the second prefix used by t for texts that carry
        // a variable suffix.
        add("نوع الخط / Police", "نوع الخط", "Police", "Font"); add("حجم الكتابة / Taille : ", "حجم الكتابة: ", "Taille du texte : ", "Text size: "); add("قوائم الباقات والقنوات / Listes", "قوائم الباقات والقنوات", "Listes des bouquets et chaînes", "Package and channel lists"); add("مقوسة / Arrondies", "مقوسة", "Arrondies", "Rounded");
        add("صغيرة ومربعة / Compactes et carrées", "صغيرة ومربعة", "Compactes et carrées", "Compact and square"); add("مدينة الطقس / Ville météo", "مدينة الطقس", "Ville météo", "Weather city"); add("Nom de la ville", "اسم المدينة", "Nom de la ville", "City name"); add("اسم مدينة واحد، حتى 80 حرفًا", "اسم مدينة واحد، حتى 80 حرفًا", "Une ville, 80 caractères maximum", "One city, up to 80 characters"); add("تعذر حفظ الاختيار. لم يتم تطبيق التغيير.", "تعذر حفظ الاختيار. لم يتم تطبيق التغيير.", "Impossible d’enregistrer. Aucun changement appliqué.", "Could not save. No changes were applied.");
        add("تعذر تطبيق الواجهة. اختر العودة إلى Prince الأصلي.", "تعذر تطبيق الواجهة. اختر العودة إلى Prince الأصلي.", "Impossible d’appliquer le thème. Revenez à Prince Original.", "Could not apply the theme. Return to Prince Original."); add("بنفسجي / Violet", "بنفسجي", "Violet", "Purple"); add("أزرق / Bleu", "أزرق", "Bleu", "Blue"); add("داكن / Sombre", "داكن", "Sombre", "Dark");
        add("صورة خاصة — رابط HTTPS", "صورة خاصة — رابط HTTPS", "Image personnelle — lien HTTPS", "Custom image — HTTPS link"); add("رابط صورة الخلفية", "رابط صورة الخلفية", "Lien de l’image de fond", "Background image link"); add("رابط HTTPS مباشر لصورة JPG أو PNG أو WebP، حتى 8 MB. تُحفظ داخل الجهاز.", "رابط HTTPS مباشر لصورة JPG أو PNG أو WebP، حتى 8 MB. تُحفظ داخل الجهاز.", "Lien HTTPS direct JPG, PNG ou WebP, 8 MB maximum. Image enregistrée sur cet appareil.", "Direct HTTPS JPG, PNG or WebP image, up to 8 MB. Saved on this device."); add("أدخل رابط HTTPS مباشرًا للصورة", "أدخل رابط HTTPS مباشرًا للصورة", "Saisissez un lien HTTPS direct vers l’image", "Enter a direct HTTPS image link"); add("تعذر حفظ الخلفية", "تعذر حفظ الخلفية", "Impossible d’enregistrer le fond", "Could not save the background");
        add("تعذر تحميل الصورة أو حفظها. تأكد من الرابط والحجم والاتصال.", "تعذر تحميل الصورة أو حفظها. تأكد من الرابط والحجم والاتصال.", "Impossible de charger ou d’enregistrer l’image. Vérifiez le lien, la taille et la connexion.", "Could not download or save the image. Check the link, size and connection."); add("تعذر قراءة الخلفية المحفوظة. اختر صورة أخرى من Parameters.", "تعذر قراءة الخلفية المحفوظة. اختر صورة أخرى من الإعدادات.", "Impossible de lire le fond enregistré. Choisissez une autre image dans Paramètres.", "Could not read the saved background. Choose another image in Settings."); add("Quitter Kids", "الخروج من Kids", "Quitter Kids", "Exit Kids"); add("Bouquets", "الباقات", "Bouquets", "Packages");
        add("تكبير القناة / Plein écran", "تكبير القناة", "Plein écran", "Full screen"); add("اختر قناة أولًا / Choisissez une chaîne", "اختر قناة أولًا", "Choisissez une chaîne", "Select a channel first"); add("تعذر تشغيل المعاينة. لم يتم تغيير المشغّل أو إعدادات الحساب.", "تعذر تشغيل المعاينة. لم يتم تغيير المشغّل أو إعدادات الحساب.", "Impossible de lancer l’aperçu. Lecteur et compte inchangés.", "Could not start preview. Player and account settings were not changed.");
        // Keys with leading spaces match only suffix strings that a view shows on their own, not
        // labels that have the suffix attached.
        add("Ville ?", "المدينة؟", "Ville ?", "City?"); add(" (ancien)", " (قديم)", " (ancien)", " (stale)"); add(" (donnée ancienne)", " (بيانات قديمة)", " (donnée ancienne)", " (stale data)"); add("Météo : choisissez une ville dans Paramètres", "الطقس: اختر مدينة من الإعدادات", "Météo : choisissez une ville dans Paramètres", "Weather: choose a city in Settings");
        add("Météo : chargement… · Open-Meteo", "الطقس: جارٍ التحميل… · Open-Meteo", "Météo : chargement… · Open-Meteo", "Weather: loading… · Open-Meteo"); add("Météo indisponible · Open-Meteo", "الطقس غير متاح · Open-Meteo", "Météo indisponible · Open-Meteo", "Weather unavailable · Open-Meteo"); add("Ciel dégagé", "سماء صافية", "Ciel dégagé", "Clear sky"); add("Peu nuageux", "غيوم قليلة", "Peu nuageux", "Partly cloudy");
        add("Couvert", "غائم", "Couvert", "Overcast"); add("Brouillard", "ضباب", "Brouillard", "Fog"); add("Bruine", "رذاذ", "Bruine", "Drizzle"); add("Pluie", "مطر", "Pluie", "Rain"); add("Neige", "ثلج", "Neige", "Snow");
        add("Averses", "زخات مطر", "Averses", "Rain showers"); add("Averses de neige", "زخات ثلج", "Averses de neige", "Snow showers"); add("Orage", "عاصفة رعدية", "Orage", "Thunderstorm"); add("Variable", "متقلب", "Variable", "Changeable"); add(" — تعذر جلب صورة إضافية؛ الصورة من المصدر أو IMDb إن توفرت", " — تعذر جلب صورة إضافية؛ الصورة من المصدر أو IMDb إن توفرت", " — Image supplémentaire indisponible ; image du fournisseur ou IMDb si disponible", " — Extra artwork unavailable; provider or IMDb image if available");
        add(" — الصورة من المصدر أو IMDb إن توفرت", " — الصورة من المصدر أو IMDb إن توفرت", " — Image du fournisseur ou IMDb si disponible", " — Provider or IMDb image if available");
        // These confirmation questions are matched as whole sentences. A change of wording or
        // punctuation elsewhere leaves that text untranslated.
        add("Actualiser le contenu avec la fonction originale de Prince Ultra ? Cette action ne renouvelle pas l'abonnement.", "تحديث المحتوى بوظيفة Prince Ultra الأصلية؟ لا يجدد هذا الإجراء الاشتراك.", "Actualiser le contenu avec la fonction originale de Prince Ultra ? Cette action ne renouvelle pas l'abonnement.", "Refresh content using the original Prince Ultra function? This does not renew your subscription.");
        add("Se déconnecter du compte actuel pour choisir un autre compte / Host ? La procédure de déconnexion originale de Prince Ultra sera utilisée.", "تسجيل الخروج لاختيار حساب أو هوست آخر؟ سيُستخدم تسجيل الخروج الأصلي في Prince Ultra.", "Se déconnecter du compte actuel pour choisir un autre compte / Host ? La procédure de déconnexion originale de Prince Ultra sera utilisée.", "Sign out to choose another account or host? The original Prince Ultra sign-out will be used.");
        add("Open-Meteo: يُرسل اسم المدينة فقط دون بيانات الدخول. الخدمة العامة غير تجارية؛ النشر التجاري يحتاج ترخيصًا. مدينة فارغة = الطقس متوقف.", "Open-Meteo: يُرسل اسم المدينة فقط دون بيانات الدخول. الخدمة العامة غير تجارية؛ النشر التجاري يحتاج ترخيصًا. مدينة فارغة = الطقس متوقف.", "Open-Meteo : seul le nom de la ville est envoyé, sans identifiants. Service public non commercial ; un usage commercial nécessite une licence. Ville vide = météo désactivée.", "Open-Meteo: only the city name is sent, without credentials. The public service is non-commercial; commercial use requires a licence. Empty city = weather off.");
        // The key equals the English value, so English text maps back to the same row.
        add("Netflix TV is not installed on this device. Install the Netflix app for Android TV from the store, then try again.", "Netflix TV غير مثبت. ثبّت تطبيق Netflix الخاص بـ Android TV من المتجر ثم أعد المحاولة.", "Netflix TV n’est pas installé. Installez Netflix pour Android TV depuis le store, puis réessayez.", "Netflix TV is not installed on this device. Install the Netflix app for Android TV from the store, then try again.");
    }
}
