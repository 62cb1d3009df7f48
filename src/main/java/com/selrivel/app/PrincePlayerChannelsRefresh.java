/*
 * Offers signed-in users a confirmed reload of channel and package lists. The confirmation's OK
 * calls refresh(), which reflectively runs the activity's refreshBrand(true). It shows an error
 * dialog instead when the account is signed out, playback is active or the call fails.
 */
package com.selrivel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;

import java.lang.reflect.Method;

final class PrincePlayerChannelsRefresh {
    private PrincePlayerChannelsRefresh() { }


        static void settings(Activity a, LinearLayout panels) {
        // The tag check prevents duplicates; the button is placed first in the panel.
        if (!PrincePlayerLibraryCache.signedIn(a) || panels.findViewWithTag("prince-refresh-channels") != null) return;
        int index = PrincePlayerLanguage.index(a);
        // Kept final for reuse as the confirmation title inside the click lambda.
        final String label = new String[]{"تحديث القنوات والباقات", "Actualiser les chaînes et bouquets",
            "Refresh channels and packages"}[index];
        Button b = new Button(a);
        b.setTag("prince-refresh-channels");
        b.setAllCaps(false);
        b.setFocusable(true);
        b.setText(label);
        b.setOnClickListener(v -> {
            AlertDialog d = new AlertDialog.Builder(a).setTitle(label)
                .setMessage(new String[]{"إعادة جلب قوائم القنوات والباقات من السيرفر؟ لن يتغير حسابك أو المفضلة أو المشغّل المختار.",
                    "Recharger les chaînes et bouquets du serveur ? Compte, favoris et lecteur restent inchangés.",
                    "Reload channels and packages from the server? Your account, favorites and player choice stay unchanged."}[PrincePlayerLanguage.index(a)])
                .setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok,
                    (d2, value) -> refresh(a)).create();
            d.show(); PrincePlayerDialogs.style(a, d);
        });
        panels.addView(b, 0, new LinearLayout.LayoutParams(-1, -2));
    }

        static void refresh(Activity a) {
        try {
            // Checked again here because sign-in or playback can change while the confirmation is
            // open.
            if (!PrincePlayerLibraryCache.signedIn(a) || PrincePlayerIntro.get(a, "playback") != null)
                throw new IllegalStateException("Refresh requires an idle signed-in account");
            // getDeclaredMethod looks only at the activity's own class, not its superclasses;
            // setAccessible allows the call even when the method is not public.
            Method m = a.getClass().getDeclaredMethod("refreshBrand", boolean.class);
            m.setAccessible(true);
            m.invoke(a, true);
        } catch (ReflectiveOperationException | IllegalStateException failed) {
            new AlertDialog.Builder(a).setTitle(new String[]{"تعذّر التحديث", "Actualisation impossible",
                "Refresh unavailable"}[PrincePlayerLanguage.index(a)])
                .setMessage(new String[]{"أوقف المشاهدة ثم حاول مجددًا. لم يتم تغيير الحساب.",
                    "Arrêtez la lecture puis réessayez. Le compte reste inchangé.",
                    "Stop playback and try again. Your account has not been changed."}[PrincePlayerLanguage.index(a)])
                .setPositiveButton(android.R.string.ok, null).show();
        }
    }
}
