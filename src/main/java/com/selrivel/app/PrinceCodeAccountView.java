/*
 * Switches an account page between the normal password form and a code-only display, depending on
 * the user JSON's loginMethod. apply takes the page from the given object's this$0 field, restores
 * the password, toggle and status views if this class hid them earlier, or otherwise finds the
 * code and hands it to render. render hides the page, marks it loaded, writes the code into the
 * username view and hides the other fields, recording the page in a weak map so a later non-code
 * user brings them back.
 */
package com.selrivel.app;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

import org.json.JSONObject;

/** Shows the login code in place of the username/password fields for code-login accounts. */
public final class PrinceCodeAccountView {
    /**
     * Pages currently in the code layout; weak keys let a discarded page leave the map, and apply
     * removes the entry when it restores the fields.
     */
    private static final WeakHashMap<Object, Boolean> changed = new WeakHashMap<>();

    private PrinceCodeAccountView() {}

    private static Field field(Object target, String name)
            throws ReflectiveOperationException {
        Field result = target.getClass().getDeclaredField(name);
        result.setAccessible(true);
        return result;
    }

    private static Object get(Object target, String name)
            throws ReflectiveOperationException {
        return field(target, name).get(target);
    }

    /**
     * Returns false for accounts that do not use code login and true once a
     * code-login account has been rendered here.
     */
    public static boolean apply(Object pageObject, Object userObject) {
        // Anything other than a JSONObject is treated as a non-code account and leaves the page
        // untouched.
        if (!(userObject instanceof JSONObject)) return false;
        JSONObject user = (JSONObject) userObject;
        try {
            Object page = get(pageObject, "this$0");
            if (!"code".equals(user.optString("loginMethod"))) {
                /* Restore the fields hidden by an earlier code-login render. */
                if (changed.remove(page) != null) {
                    String[] components = {"password", "toggle", "status"};
                    for (String component : components) {
                        ((View) get(page, component)).setVisibility(View.VISIBLE);
                    }
                }
                return false;
            }
            Context context = (Context) get(page, "app");
            // isNull is checked first so a missing or JSON null code becomes null; an empty string
            // is treated as absent just below.
            String code = user.isNull("code")
                    ? null
                    : user.optString("code", null);

            if (code == null || code.isEmpty()) {
                try {
                    // Falls back to the code saved by CodeRecoveryStore; if that class or method
                    // is missing or load throws, a warning is logged and the code stays null,
                    // which render shows as a dash.
                    Class<?> store = Class.forName(
                            "com.selrivel.app.CodeRecoveryStore");
                    Method load = store.getDeclaredMethod(
                            "load", Context.class);
                    load.setAccessible(true);
                    code = (String) load.invoke(null, context);
                } catch (ReflectiveOperationException ignored) {
                    Log.w("PrinceCodeAccount",
                            "Saved code unavailable; sign in again.");
                }
            }

            render(page, code);
            return true;
        } catch (ReflectiveOperationException error) {
            // Reflective failures on the page itself surface as an unchecked exception instead of
            // a false result, so callers cannot mistake them for a non-code account.
            throw new IllegalStateException(
                    "Code account presentation unavailable", error);
        }
    }

    static void render(Object page, String code) throws ReflectiveOperationException {
        Method hide = page.getClass().getDeclaredMethod("hide");
        hide.setAccessible(true);
        hide.invoke(page);

        field(page, "loaded").setBoolean(page, true);

        TextView identity = (TextView) get(page, "username");
        // Saving and freezing are turned off so the view does not store or restore the code text
        // as its own saved state.
        identity.setSaveEnabled(false);
        identity.setFreezesText(false);
        // A null or blank code is shown as a dash, so the label reads Code : — instead of ending
        // empty.
        identity.setText("Code : "
                + (code == null || code.trim().isEmpty() ? "—" : code));
        identity.setVisibility(View.VISIBLE);

        String[] components = {"password", "toggle", "status"};
        for (String name : components) {
            View component = (View) get(page, name);
            // Text-bearing views are emptied before hiding, so no typed password or status text
            // remains in them.
            if (component instanceof TextView) {
                ((TextView) component).setText("");
            }
            component.setVisibility(View.GONE);
        }
        // The page is recorded only after every view changed; an exception earlier leaves it
        // unrecorded.
        changed.put(page, Boolean.TRUE);
    }
}
