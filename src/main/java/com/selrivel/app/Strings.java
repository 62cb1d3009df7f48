/*
 * Holds a fixed table of interface texts in Arabic, French and English and returns the one for the
 * current language. The constructor reads the saved choice from the "tv-settings" preferences and
 * fills the table, and `text`, `index` and `rtl` all read that choice. `set` changes the language
 * at runtime and saves it under both preference keys, so the next instance starts in the same
 * language. Every index is clamped to 0..2, so out-of-range stored values still pick a valid
 * column.
 */
package com.selrivel.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

final class Strings {
    /**
     * Maps each key to a three-element array ordered Arabic, French, English, so that position 0,
     * 1 or 2 matches the language index. A repeated key passed to `add` replaces the earlier
     * entry.
     */
    private final Map<String, String[]> words = new HashMap<>();
    /**
     * Kept as a field so `set` can save later changes to the same preferences file the constructor
     * read.
     */
    private final SharedPreferences preferences;
    /**
     * May hold any int read from preferences; readers go through `index()` to clamp it.
     */
    private int language;

    Strings(Context context) {
        preferences = context.getSharedPreferences("tv-settings", Context.MODE_PRIVATE);
        String applicationLanguage = preferences.getString("app_language", "");
        // The code in "app_language" wins over the older int "language". "fr" gives 1, "en" gives
        // 2 and "ar" gives 0. Any other value, including the empty default, falls back to the
        // stored int, or 0 if none is stored. For example, an empty code with a stored int of 2
        // selects English.
        language = applicationLanguage.equals("fr") ? 1 : applicationLanguage.equals("en") ? 2 : applicationLanguage.equals("ar") ? 0 : preferences.getInt("language", 0);
        add("login","دخول","Connexion","Sign in"); add("refresh","تحديث","Actualiser","Refresh"); add("matches","المباريات","Matchs","Matches");
        add("MATCHES_UNAVAILABLE","تعذر تحميل جدول المباريات. أعد المحاولة.","Impossible de charger les matchs. Réessayez.","Could not load the match schedule. Retry.");
        add("SPORTS_CONFIG_UPDATE","يلزم نشر تحديث الخدمة لقراءة كلمات الباقات الرياضية من اللوحة.","Publiez la mise à jour du service pour charger les mots-clés sportifs du panneau.","Publish the service update to load sports keywords from the panel.");
        add("CONTENT_SERVICE_UPDATE","يلزم نشر تحديث الخدمة لعرض مباريات اللوحة على التلفاز.","Publiez la mise à jour du service pour afficher les matchs du panneau.","Publish the service update to display panel matches on TV.");
        add("SECTION_DISABLED","هذا القسم معطل من لوحة الإدارة","Section désactivée par l’administrateur","Section disabled by the administrator");
        add("user","اسم المستخدم","Nom d’utilisateur","Username"); add("password","كلمة المرور","Mot de passe","Password");
        add("welcome","مرحبًا بك في Prince Ultra","Bienvenue sur Prince Ultra","Welcome to Prince Ultra");
        add("hint","ادخل بحساب المشاهدة الخاص بك","Connectez-vous avec votre compte TV","Sign in with your viewing account");
        add("live","القنوات","Chaînes TV","Live TV"); add("movie","الأفلام","Films","Movies"); add("series","المسلسلات","Séries","Series"); add("all","الكل","Tout","All");
        add("categories","التصنيفات","Catégories","Categories"); add("search","بحث","Rechercher","Search"); add("searchHint","ابحث في القسم","Rechercher dans la section","Search this section");
        add("favourites","المفضلة","Favoris","Favourites"); add("addFavourite","إضافة للمفضلة","Ajouter aux favoris","Add to favourites"); add("removeFavourite","حذف من المفضلة","Retirer des favoris","Remove favourite");
        add("logout","خروج","Déconnexion","Sign out"); add("logoutConfirm","هل تريد تسجيل الخروج؟","Voulez-vous vous déconnecter ?","Sign out of your account?"); add("yes","نعم","Oui","Yes"); add("cancel","إلغاء","Annuler","Cancel");
        add("language","اللغة","Langue","Language"); add("loading","جارٍ التحميل…","Chargement…","Loading…"); add("retry","إعادة المحاولة","Réessayer","Retry"); add("empty","لا توجد نتائج","Aucun résultat","No results"); add("back","رجوع","Retour","Back"); add("watch","شاهد الآن","Regarder","Watch now");
        add("seasons","المواسم والحلقات","Saisons et épisodes","Seasons and episodes"); add("season","الموسم","Saison","Season"); add("noDescription","الوصف غير متاح","Description indisponible","No description available"); add("next","الصفحة التالية","Page suivante","Next page"); add("previous","الصفحة السابقة","Page précédente","Previous page");
        add("audio","الصوت","Audio","Audio"); add("subtitles","الترجمة","Sous-titres","Subtitles"); add("off","إيقاف","Désactiver","Off"); add("automatic","تلقائي","Automatique","Automatic"); add("noTracks","لا تتوفر مسارات إضافية","Aucune autre piste","No additional tracks");
        add("pause","إيقاف مؤقت / متابعة","Pause / Lecture","Pause / Play"); add("rewind","رجوع 10 ثوانٍ","Reculer de 10 secondes","Back 10 seconds"); add("forward","تقديم 10 ثوانٍ","Avancer de 10 secondes","Forward 10 seconds"); add("controls","الأسهم للتنقل، OK للاختيار، ورجوع للخروج","Flèches : naviguer · OK : choisir · Retour : quitter","Arrows: navigate · OK: select · Back: exit");
        add("connecting","جارٍ الاتصال…","Connexion…","Connecting…");
        add("INVALID_CREDENTIALS","اسم المستخدم أو كلمة المرور غير صحيحة","Identifiants incorrects","Incorrect username or password");
        add("SUBSCRIPTION_INACTIVE","اشتراك المشاهدة غير فعّال","Abonnement inactif","Viewing subscription is inactive");
        add("SESSION_EXPIRED","انتهت الجلسة. سجّل الدخول مجددًا","Session expirée. Reconnectez-vous","Session expired. Sign in again");
        add("NOT_CONFIGURED","إعدادات خادم المشاهدة غير جاهزة","Le serveur TV n’est pas configuré","Viewing server is not configured");
        add("UPSTREAM_UNAVAILABLE","تعذّر الاتصال بخادم المشاهدة","Serveur TV indisponible","Viewing server is unavailable");
        add("NETWORK","تعذّر الاتصال. تحقق من الإنترنت ثم أعد المحاولة","Connexion impossible. Vérifiez Internet","Cannot connect. Check Internet and retry");
        add("API_NOT_READY","خدمة اتصال التطبيق غير محدثة بعد. يلزم نشر تحديث الخدمة","Le service de connexion doit être mis à jour","The app connection service needs to be updated");
        add("INVALID_INPUT","تحقق من البيانات المدخلة","Vérifiez les données saisies","Check the entered data");
        add("RATE_LIMITED","محاولات كثيرة. انتظر دقيقة ثم حاول مجددًا","Trop de tentatives. Patientez une minute","Too many attempts. Wait a minute");
        add("PLAYBACK","تعذّر تشغيل البث. أعد المحاولة أو اختر محتوى آخر","Lecture impossible. Réessayez ou choisissez un autre contenu","Playback failed. Retry or choose other content");
        add("SECURE_STORAGE","تعذّر استعادة الجلسة المحمية. سجل الدخول مجددًا","Session sécurisée indisponible. Reconnectez-vous","Secure session unavailable. Sign in again");
        add("CODE_DISABLED","الدخول بالكود غير مفعّل من لوحة التحكم","Connexion par code désactivée","Code sign-in is not enabled by the administrator");
        add("DEVICE_ID_UNAVAILABLE","معرّف الجهاز المطلوب للتفعيل غير متاح من أندرويد؛ راجع الإدارة","Identifiant requis indisponible; contactez l’administrateur","The required device identifier is unavailable; contact the administrator");
        add("DEVICE_MISMATCH","الكود مربوط بجهاز آخر؛ راجع الإدارة","Code lié à un autre appareil","This code is bound to another device");
        add("CODE_API_UNAVAILABLE","تعذّر التحقق من الكود؛ راجع الإدارة أو حاول مجددًا","Vérification du code indisponible","Code verification is unavailable; retry or contact your administrator");
    }

    /**
     * The argument order must stay Arabic, French, English to line up with `index()`,
     * `languages()` and the code array in `set`.
     */
    private void add(String key, String ar, String fr, String en) { words.put(key, new String[]{ar, fr, en}); }
    /**
     * An unknown key does not return null; it falls back to the "NETWORK" message in the current
     * language. That fallback depends on "NETWORK" staying in the table.
     */
    String text(String key) { String[] value = words.get(key); return value == null ? words.get("NETWORK")[index()] : value[index()]; }
    /**
     * Clamps the raw value, so a stored 5 reads as 2 and a stored -1 reads as 0.
     */
    int index() { return Math.max(0, Math.min(2, language)); }
    /**
     * Passes the clamped index on, so the direction always agrees with the column `text` uses.
     */
    boolean rtl() { return NativeNavigationGeometry.rtl(index()); }
    /**
     * Clamps first and then writes both the int and the matching code. Writing the code matters
     * because the constructor checks "app_language" before the int. For example, `set(1)` stores 1
     * and "fr". `apply()` writes in the background, and the in-memory value changes at once.
     */
    void set(int value) { language = Math.max(0, Math.min(2, value)); preferences.edit().putInt("language", language).putString("app_language", new String[]{"ar","fr","en"}[language]).apply(); }
    /**
     * The display names follow the same index order, so a position chosen from this list can go
     * straight to `set`.
     */
    String[] languages() { return new String[]{"العربية","Français","English"}; }
}
