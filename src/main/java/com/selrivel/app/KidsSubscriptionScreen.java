/*
 * Builds a vertical TV screen with a heading, notices, one large button per kids section and a
 * back button. Section buttons for live, movie and series appear only in kids mode, and each is
 * skipped when the brand's sections config turns it off. When no button is added, a notice about
 * disabled sections is shown instead. Focus goes to the first section button, or to back when
 * there is none. Every text is picked by language index from Arabic, French and English.
 */
package com.selrivel.app;

import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONObject;

final class KidsSubscriptionScreen {
    private final MainActivity app;
    final LinearLayout root;

    KidsSubscriptionScreen(final MainActivity app) {
        this.app = app; root = TvUi.column(app); TvUi.style(app, root, app.strings);
        root.addView(TvUi.heading(app, "YouTube Kids"));
        root.addView(TvUi.text(app, tr("مكتبة الأطفال من اشتراكك داخل Prince Ultra، وليست خدمة YouTube Kids الرسمية.",
            "Bibliothèque enfants de votre abonnement dans Prince Ultra, pas le service officiel YouTube Kids.",
            "Your subscription's children's library in Prince Ultra, not the official YouTube Kids service."), 16));
        Button first = null;
        if (NativeProfiles.kids(app)) {
            JSONObject sections = app.brand.optJSONObject("sections");
            String[] keys = {"live", "movie", "series"};
            String[] labels = {tr("قنوات الأطفال", "Chaînes enfants", "Kids channels"),
                tr("أفلام الأطفال", "Films enfants", "Kids movies"), tr("مسلسلات الأطفال", "Séries enfants", "Kids series")};
            for (int i = 0; i < keys.length; i++) {
                // A missing sections object or a missing key counts as enabled.
                String key = keys[i]; if (sections != null && !sections.optBoolean(key, true)) continue;
                Button button = TvUi.button(app, labels[i], () -> open(key));
                button.setGravity(Gravity.CENTER); button.setTextSize(22f);
                // A width of -1 matches the parent, and the height is fixed at 70dp.
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, TvUi.dp(app, 70));
                layout.setMargins(0, TvUi.dp(app, 10), 0, 0); root.addView(button, layout);
                if (first == null) first = button;
            }
        }
        // This notice also appears when kids mode is off, because first then stays null.
        if (first == null) root.addView(TvUi.text(app, tr("لا توجد أقسام أطفال مفعّلة. راجع إعدادات Kids في اللوحة.",
            "Aucune rubrique enfants activée. Vérifiez les réglages Kids du panneau.",
            "No Kids sections are enabled. Check the panel's Kids settings."), 18));
        root.addView(TvUi.text(app, tr("يظهر فقط محتوى باقات الأطفال المحددة في اللوحة والمتوفر في اشتراكك.",
            "Seul le contenu des bouquets enfants sélectionnés dans le panneau et disponibles dans votre abonnement est affiché.",
            "Only the panel-selected Kids packages available in your subscription are shown."), 15));
        Button back = TvUi.button(app, app.strings.text("back"), app::openHome); root.addView(back);
        if (first != null) first.requestFocus(); else back.requestFocus();
    }

    /**
     * Kids mode is checked again at click time, so a profile change after the screen was built
     * sends the user home instead of to the catalog.
     */
    private void open(String text) { if (!NativeProfiles.kids(app)) app.openHome(); else app.openCatalogKind(text); }

    /**
     * The index must be 0, 1 or 2, in the order Arabic, French, English. Any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    private String tr(String ar, String fr, String en) { return new String[] { ar, fr, en }[app.strings.index()]; }
}
