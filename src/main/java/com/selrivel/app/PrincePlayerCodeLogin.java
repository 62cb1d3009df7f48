/*
 * Makes sure the sign-in panel offers a "sign in with a code" button and opens the code form
 * behind it. entry() reads the screen's app and panel fields, then either adopts an existing code
 * button or copies the look of the username button into a new one placed right after it. open()
 * builds the login form through a matching constructor and checks that it came up in code mode. It
 * then labels the form's recovery button and hands its root to the activity's show method,
 * reporting any failure with a toast.
 */
package com.selrivel.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Locale;

final class PrincePlayerCodeLogin {
    private static final String CODE_BUTTON_TAG = "prince-code-login";

    private PrincePlayerCodeLogin() { }


        /**
         * Silently does nothing unless the screen exposes an Activity and a ViewGroup panel.
         */
        static void entry(Object screen) {
        Object app = PrincePlayerIntro.get(screen, "app"), panel = PrincePlayerIntro.get(screen, "panel");
        if (!(app instanceof Activity) || !(panel instanceof ViewGroup)) return;
        Activity a = (Activity) app;
        ViewGroup root = (ViewGroup) panel;
        legacyEntry(a, root); PrinceCodeDeviceInfo.attach(a, root);
    }

    /**
     * Recursively hides code buttons, matched by tag or caption, and clears their focus and click
     * handling; findCode(child) returns child itself only for a Button with a code caption.
     */
    private static void hideEntry(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof Button && (CODE_BUTTON_TAG.equals(child.getTag())
                || child == findCode(child))) {
                child.setVisibility(View.GONE);
                child.setFocusable(false); child.setClickable(false); child.setOnClickListener(null);
            } else if (child instanceof ViewGroup) hideEntry((ViewGroup) child);
        }
    }

    private static void legacyEntry(Activity a, ViewGroup root) {
        // A tagged button means the panel was already processed.
        if (root.findViewWithTag(CODE_BUTTON_TAG) != null) return;
        Button existing = findCode(root);
        // A code button already on screen is reused by tagging it and routing its clicks to
        // open().
        if (existing != null) {
            existing.setTag(CODE_BUTTON_TAG);
            existing.setOnClickListener(v -> open(a));
            return;
        }
        Button original = findCredentials(root);
        if (original == null) return;
        // The new button is inserted into the same parent, which must be a LinearLayout.
        if (!(original.getParent() instanceof LinearLayout))
            throw new IllegalStateException("Native credentials entry unavailable");
        Runnable open = () -> open(a);
        Button codeButton = new Button(a);
        codeButton.setText(new String[]{"الدخول بالكود", "Connexion par code", "Sign in with a code"}
            [PrincePlayerLanguage.index(a)]);
        codeButton.setTextColor(original.getTextColors());
        codeButton.setTypeface(original.getTypeface());
        codeButton.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, original.getTextSize());
        codeButton.setAllCaps(false);
        // The drawable is copied through its constant state and mutated so the two buttons do not
        // share drawable state.
        if (original.getBackground() != null && original.getBackground().getConstantState() != null) codeButton.setBackground(
            original.getBackground().getConstantState().newDrawable().mutate());
        codeButton.setPadding(original.getPaddingLeft(), original.getPaddingTop(),
        original.getPaddingRight(), original.getPaddingBottom());
        codeButton.setOnClickListener(v -> open.run());
        codeButton.setTag(CODE_BUTTON_TAG);
        codeButton.setFocusable(true);
        LinearLayout parent = (LinearLayout) original.getParent();
        ViewGroup.LayoutParams source = original.getLayoutParams();
        // Copying the original's layout params keeps the same weights and margins; other param
        // types fall back to full width and wrapped height.
        LinearLayout.LayoutParams target = source instanceof LinearLayout.LayoutParams
            ? new LinearLayout.LayoutParams((LinearLayout.LayoutParams) source)
            : new LinearLayout.LayoutParams(-1, -2);
        parent.addView(codeButton, parent.indexOfChild(original) + 1, target);
    }

    /**
     * Depth-first search for the first button whose caption names the username login: Latin text
     * is lowercased and matched by substring, and the Arabic phrases are matched by substring or
     * exact match.
     */
    private static Button findCredentials(View view) {
        if (view instanceof Button) {
            String text = ((Button) view).getText().toString().toLowerCase(Locale.ROOT);
            if (text.contains("utilisateur") || text.contains("username")
                || text.contains("اسم المستخدم")
                || text.equals("الدخول باليوزر والباس")) return (Button) view;
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = findCredentials(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Captions must match one of the three code-button labels exactly after trimming, case
     * included.
     */
    private static Button findCode(View view) {
        if (view instanceof Button) {
            String text = ((Button) view).getText().toString().trim();
            if (text.equals("الدخول بالكود") || text.equals("Connexion par code")
                || text.equals("Sign in with a code")) return (Button) view;
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = findCode(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

        static void open(Activity a) {
        try {
            Class<?> login = Class.forName("com.selrivel.app.LoginScreen");
            // The first parameter only has to accept the activity, so a constructor declared for a
            // superclass also matches; the call passes a null string and true.
            for (Constructor<?> c : login.getDeclaredConstructors()) {
                Class<?>[] args = c.getParameterTypes();
                if (args.length == 3 && args[0].isInstance(a) && args[1] == String.class
                    && args[2] == boolean.class) {
                    c.setAccessible(true);
                    Object form = c.newInstance(a, null, true);
                    Object field = PrincePlayerIntro.get(form, "username");
                    if (field instanceof EditText) ((EditText) field).setHint("Code");
                    Object code = PrincePlayerIntro.get(form, "codeMode");
                    // Fails unless the form is in code mode and exposes a root View.
                    if (!Boolean.TRUE.equals(code)) throw new IllegalStateException("Native code mode was not restored");
                    Object root = PrincePlayerIntro.get(form, "root");
                    if (!(root instanceof View)) throw new IllegalStateException("Native code form root unavailable");
                    // The caption is set before the form is shown, and the code field takes focus
                    // afterwards.
                    recoveryCaption(a, (View) root);
                    show(a, (View) root);
                    if (field instanceof EditText) ((EditText) field).requestFocus();
                    return;
                }
            }
            throw new IllegalStateException("Native code constructor unavailable");
        } catch (Exception e) {
            PrincePlayerTheme.failure(a, e);
            Toast.makeText(a, new String[]{"تعذر فتح الدخول بالكود", "Connexion par code indisponible",
                "Code login unavailable"}[PrincePlayerLanguage.index(a)], Toast.LENGTH_LONG).show();
        }
    }

    private static void show(Activity a, View root) throws ReflectiveOperationException {
        Class<?> type = a.getClass();
        // getDeclaredMethod ignores inherited methods, so the class chain is climbed until a
        // show(View) is found; errors inside show propagate to open().
        while (type != null) {
            try {
                Method show = type.getDeclaredMethod("show", View.class);
                show.setAccessible(true);
                show.invoke(a, root);
                return;
            } catch (NoSuchMethodException next) {
                type = type.getSuperclass();
            }
        }
        throw new IllegalStateException("Native screen display unavailable");
    }

    /**
     * Gives every captionless button that has a click listener the "restore code" caption, across
     * the whole form.
     */
    private static void recoveryCaption(Activity a, View view) {
        if (view instanceof Button) {
            Button b = (Button) view;
            if (b.getText().length() == 0 && view.hasOnClickListeners())
                b.setText(new String[]{"استرجاع الكود", "Restaurer le code", "Restore code"}
                    [PrincePlayerLanguage.index(a)]);
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            recoveryCaption(a, ((ViewGroup) view).getChildAt(i));
    }
}
