/*
 * Serves the home screen's user-facing labels in Arabic, French or English. A static table maps
 * each key to its three built-in texts, and t picks one by the activity's language index. Before
 * using the table, t checks the brand configuration's "labels" object for a non-blank override in
 * the same language. If neither source has the key, the key itself is returned.
 */
package com.selrivel.app;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class HomeText {
    /**
     * Each array holds Arabic, French and English at positions 0, 1 and 2. This order matches the
     * "ar", "fr", "en" codes in t, so one index selects from both. The map is filled only in the
     * static block below.
     */
    private static final Map<String, String[]> translations = new HashMap<>();

    static {
        // Keys must stay unique, because HashMap.put would silently replace an earlier entry with
        // a later one.
        addTranslations("live", "مباشر", "Direct", "Live");
        addTranslations("matches", "المباريات", "Matchs", "Matches");
        addTranslations("movie", "أفلام", "Films", "Movies");
        addTranslations("serie", "مسلسلات", "Séries TV", "TV series");
        addTranslations("sports", "رياضة", "Sport", "Sports");
        addTranslations("settings", "الإعدادات", "PARAMÈTRES", "SETTINGS");
        addTranslations("md", "مباريات اليوم", "Matchs du jour", "Today's matches");
        addTranslations("refresh", "تحديث", "ACTUALISER", "REFRESH");
        addTranslations("continue", "متابعة المشاهدة", "Reprendre la lecture", "Continue watching");
        addTranslations("recentChannels", "آخر القنوات التي تمت مشاهدتها",
                "Dernières chaînes regardées", "Recently watched channels");
        addTranslations("seriesRail", "مسلسلات على NOVA STREAM", "Séries sur NOVA STREAM", "Series on NOVA STREAM");
        addTranslations("liveRail", "قنوات مباشرة", "Chaînes en direct", "Live channels");
        addTranslations("emptyHist", "لا يوجد شيء للمتابعة بعد. ابدأ مشاهدة فيلم أو مسلسل.",
                "Rien à reprendre pour l’instant. Lancez un film ou une série.", "Nothing to resume yet. Start a movie or a series.");
        addTranslations("noMatches", "لا توجد مباريات اليوم", "Aucun match aujourd’hui", "No matches today");
        addTranslations("newMovies", "الأفلام المضافة حديثا", "Films ajoutés récemment", "Recently added movies");
        addTranslations("newSeries", "المسلسلات المضافة حديثا", "Séries ajoutées récemment", "Recently added series");
        addTranslations("sectionOff", "هذا القسم غير مفعّل من المزوّد", "Cette section est désactivée par le fournisseur", "This section is disabled by the provider");
        addTranslations("unavailable", "المباريات غير متاحة حاليا", "Matchs indisponibles", "Matches unavailable");
        addTranslations("play", "افتح", "Ouvrir", "Open");
        addTranslations("loading", "جارٍ التحميل…", "Chargement…", "Loading…");
        addTranslations("retry", "إعادة المحاولة", "Réessayer", "Retry");
        addTranslations("railEmpty", "لا توجد عناصر متاحة", "Aucun élément disponible", "No items available");
        addTranslations("liveBadge", "مباشر", "EN DIRECT", "LIVE");
        addTranslations("kindmovie", "فيلم", "Film", "Movie");
        addTranslations("kindseries", "مسلسل", "Série", "Series");
        addTranslations("kindlive", "قناة مباشرة", "Chaîne en direct", "Live channel");
        addTranslations("nextEp", "الحلقة التالية", "Épisode suivant", "Next episode");
        addTranslations("season", "الموسم", "Saison", "Season");
        addTranslations("episode", "الحلقة", "Épisode", "Episode");
        addTranslations("continueFor", "متابعة المشاهدة لـ ", "Reprendre pour ", "Continue watching for ");
        addTranslations("moviesRail", "أفلام على NOVA STREAM", "Films sur NOVA STREAM", "Movies on NOVA STREAM");
        // Identical texts in every language still need an entry; otherwise t would fall back to
        // returning the raw key.
        addTranslations("ccAi", "CC AI", "CC AI", "CC AI");
        addTranslations("audioAi", "Audio AI", "Audio AI", "Audio AI");
        addTranslations("resumeEp", "متابعة الحلقة", "Reprendre l’épisode", "Resume episode");
        addTranslations("startEp", "ابدأ الحلقة", "Commencer l’épisode", "Start episode");
        addTranslations("featured", "مختارات اليوم", "À l’affiche", "Featured");
    }

    /**
     * The argument order fixes each language's array position, which t relies on.
     */
    private static void addTranslations(String key, String arabic, String french, String english) {
        translations.put(key, new String[]{arabic, french, english});
    }

    // Labels supplied by the brand configuration take precedence over the built-in texts.
    static String t(MainActivity activity, String key) {
        // optJSONObject yields null when "labels" is absent or not an object, so such brands go
        // straight to the built-in texts.
        JSONObject labels = activity.brand.optJSONObject("labels");
        JSONObject label = labels == null ? null : labels.optJSONObject(key);
        String[] languages = {"ar", "fr", "en"};
        // optString gives "" for a missing language, and trimming turns a blank override into ""
        // too. For example, {"play":{"fr":" Lire "}} with the French index gives "Lire", while
        // {"play":{"fr":"  "}} falls through to "Ouvrir".
        String overridden = label == null ? "" : label.optString(languages[activity.strings.index()]).trim();
        if (!overridden.isEmpty()) {
            return overridden;
        }
        String[] values = translations.get(key);
        // An unknown key is returned unchanged, so missing text shows up as its key rather than as
        // null.
        return values != null ? values[activity.strings.index()] : key;
    }
}
