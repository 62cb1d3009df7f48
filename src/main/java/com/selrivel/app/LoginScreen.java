/*
 * Builds the login panel in one of two modes: username and password, or a single code field when
 * codeMode is true. The constructor lays out a scrollable panel, preselects a host, sets the focus
 * order and wires editor actions. Each field opens either the in-app credential keyboard (remote
 * OK or a non-touch click) or the system keyboard (touch). authenticate checks the host and input,
 * disables submit, sends the request through app.post and re-enables submit on failure; callbacks
 * check app.isCurrent(root) before updating the screen. The country field carries the chosen host
 * id between chooseHost, restoreCode and authenticate.
 */
package com.selrivel.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

final class LoginScreen {
    final LinearLayout root;
    private final MainActivity app;
    private final EditText username;
    private final EditText password;
    private final Button submit;
    private final TextView status;
    /**
     * When true, the password field and its visibility toggle are never added to the panel, but
     * password is still created so focus ids, IME setup and setText calls work without null
     * checks.
     */
    private final boolean codeMode;
    /**
     * Id of the selected host; stays empty unless the constructor finds an "arabe" entry or the
     * user picks one, and authenticate opens the chooser while NativeHostIdPolicy.valid rejects
     * it.
     */
    private String country = "";
    private Button hostButton;
    /**
     * Assigned only in code mode and null otherwise, so every use is behind a codeMode check.
     */
    private Button restore;
    private Button passwordVisibility;
    LoginScreen(MainActivity app, String message, boolean codeMode) {
    this.app = app;
    this.codeMode = codeMode;
    root = TvUi.column(app);
    TvUi.style(app, root, app.strings);
    root.setGravity(Gravity.CENTER);

    ScrollView scroll = new ScrollView(app);
    scroll.setFillViewport(true);
    scroll.setClipToPadding(false);
    LinearLayout content = TvUi.column(app);
    content.setGravity(Gravity.CENTER);
    scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    LinearLayout panel = TvUi.column(app);
    panel.setBackground(TvUi.background(app, TvUi.PANEL, false));
    panel.setPadding(TvUi.dp(app, 20), TvUi.dp(app, 16), TvUi.dp(app, 20), TvUi.dp(app, 16));
    TvUi.round(panel, TvUi.dp(app, 18));
    content.addView(panel, new LinearLayout.LayoutParams(TvUi.dp(app, 480), ViewGroup.LayoutParams.WRAP_CONTENT));
    // Keeps the panel no wider than the scroll view: a 360 px viewport with a 480dp preference of
    // 960 px gives 360. The inequality check stops requestLayout from running again on every
    // layout pass.
    scroll.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
        int targetWidth = LoginViewportPolicy.panelWidth(right - left, TvUi.dp(app, 480));
        if (panel.getLayoutParams().width != targetWidth) {
            panel.getLayoutParams().width = targetWidth;
            panel.requestLayout();
        }
    });

    // On attach, saves the window's soft-input mode and forces the keyboard hidden with resize
    // behaviour; on detach, restores the saved mode. previousMode belongs to this listener
    // instance, so each attach and detach pair restores what was active before this screen.
    root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
        private int previousMode;
        @Override public void onViewAttachedToWindow(View view) {
            previousMode = app.getWindow().getAttributes().softInputMode;
            app.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        @Override public void onViewDetachedFromWindow(View view) {
            hideKeyboard();
            app.getWindow().setSoftInputMode(previousMode);
        }
    });

    TvUi.logo(app, panel);
    TextView title = TvUi.heading(app, NativeIdentity.name(app, false));
    title.setTextColor(0xffe50914);
    panel.addView(title);
    panel.addView(TvUi.text(app, app.strings.text("hint"), 17));
    if (!codeMode) {
        panel.addView(TvUi.text(app, tr(
                "أدخل حساب المشاهدة IPTV، وليس كلمة مرور لوحة الأدمن. المس الحقل على الهاتف، أو اضغط OK بالريموت.",
                "Utilisez votre compte IPTV, pas le mot de passe administrateur. Touchez le champ sur téléphone, ou appuyez sur OK avec la télécommande.",
                "Use your IPTV viewing account, not the admin password. Tap a field on your phone, or press OK with the remote."), 13));
    }

    // Preselects the first available connection whose id is "arabe" and shows its label; if there
    // is none, country stays empty and the button keeps its generic text.
    hostButton = TvUi.button(app, tr("اختر هوست الاتصال", "Choisir l’hôte de connexion", "Choose connection host"), this::chooseHost);
    for (org.json.JSONObject target : CountryConnectionControls.available(app)) {
        if ("arabe".equals(target.optString("id"))) {
            country = "arabe";
            hostButton.setText(target.optString("label"));
            break;
        }
    }
    panel.addView(hostButton);

    username = field("user", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    if (codeMode) {
        username.setHint(tr("كود الدخول", "Code de connexion", "Login code"));
        username.setContentDescription("login-code");
    }
    password = field("password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    panel.addView(username);
    // In code mode the password field is built but never shown.
    if (!codeMode) panel.addView(password);
    password.setSaveEnabled(false);
    if (!codeMode) {
        passwordVisibility = TvUi.button(app, tr("إظهار كلمة المرور", "Afficher le mot de passe", "Show password"), () -> {
            // A null transformation method shows plain text. The cursor is moved to the end after
            // the switch, and the button label is updated to offer the opposite action.
            boolean hidden = password.getTransformationMethod() instanceof PasswordTransformationMethod;
            password.setTransformationMethod(hidden ? null : PasswordTransformationMethod.getInstance());
            password.setSelection(password.length());
            passwordVisibility.setText(hidden
                    ? tr("إخفاء كلمة المرور", "Masquer le mot de passe", "Hide password")
                    : tr("إظهار كلمة المرور", "Afficher le mot de passe", "Show password"));
        });
        panel.addView(passwordVisibility);
    }

    password.setImeOptions(EditorInfo.IME_ACTION_GO);
    // In code mode the single field submits with GO; otherwise NEXT moves to the password field
    // and opens the system keyboard there.
    username.setImeOptions(!codeMode ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_GO);
    username.setOnEditorActionListener((input, actionId, event) -> {
        if (codeMode && actionId == EditorInfo.IME_ACTION_GO) {
            authenticate();
            return true;
        }
        if (!codeMode && actionId == EditorInfo.IME_ACTION_NEXT) {
            systemKeyboard(password);
            return true;
        }
        return false;
    });
    password.setOnEditorActionListener((input, actionId, event) -> {
        if (actionId == EditorInfo.IME_ACTION_GO) {
            authenticate();
            return true;
        }
        return false;
    });
    if (codeMode) {
        username.setSaveEnabled(false);
        // Created with an empty label.
        restore = TvUi.button(app, "", this::restoreCode);
        panel.addView(restore);
    }

    submit = TvUi.button(app, app.strings.text("login"), this::authenticate);
    panel.addView(submit);
    // Focus chain is username, then restore, then submit in code mode, and username, then
    // password, then submit otherwise. restore is non-null only in code mode, so the ternary keeps
    // getId off a null reference.
    username.setNextFocusDownId(codeMode ? restore.getId() : password.getId());
    if (codeMode) {
        restore.setNextFocusUpId(username.getId());
        restore.setNextFocusDownId(submit.getId());
        submit.setNextFocusUpId(restore.getId());
    }
    password.setNextFocusUpId(username.getId());
    password.setNextFocusDownId(submit.getId());
    // message is a string key translated through app.strings; null leaves the status empty.
    status = TvUi.text(app, message != null ? app.strings.text(message) : "", 16);
    panel.addView(status);

    LinearLayout links = TvUi.row(app);
    TvUi.add(links, TvUi.button(app, app.strings.text("language"), app::language));
    TvUi.add(links, TvUi.button(app, app.strings.text("retry"), app::initialize));
    panel.addView(links);
    panel.addView(TvUi.text(app, app.strings.text("controls"), 13));

    if (codeMode) {
        panel.addView(TvUi.text(app, tr(
                "قد تُرسل معرّفات الجهاز المتاحة إلى API التفعيل المضبوط بواسطة الإدارة.",
                "Les identifiants disponibles peuvent être transmis à l’API d’activation configurée.",
                "Available device identifiers may be sent to the configured activation API."), 13));
    }
    panel.addView(TvUi.button(app, tr("معلومات الجهاز", "Informations de l’appareil", "Device information"),
            () -> new AlertDialog.Builder(app)
                    .setTitle(tr("معلومات الجهاز", "Informations de l’appareil", "Device information"))
                    .setMessage(DeviceIdentity.description(app))
                    .setPositiveButton(app.strings.text("back"), null)
                    .show()));
    panel.addView(TvUi.button(app, app.strings.text("back"), () -> app.login(null)));
    username.requestFocus();
    }

    LoginScreen(MainActivity app, String error) {
        this(app, error, false);
    }

    /**
     * Builds one field. key is both the strings key for the hint and description and the flag that
     * marks the password field. After the credential keyboard closes, focus moves to submit from
     * the password field or in code mode, and to the password field otherwise.
     */
    private EditText field(String key, int input) {
        EditText edit = new EditText(app);
        edit.setSingleLine(true);
        edit.setInputType(input);
        edit.setId(View.generateViewId());
        TvUi.input(edit);
        edit.setFocusable(true);
        edit.setFocusableInTouchMode(true);
        // Suppresses the system keyboard by default so remote focus alone never pops it up; a
        // touch or systemKeyboard turns it back on.
        edit.setShowSoftInputOnFocus(false);
        Runnable openVirtualKeyboard = () -> {
            hideKeyboard();
            TvCredentialKeyboard.open(app, edit, key.equals("password"), () -> {
                if (key.equals("password") || codeMode) submit.requestFocus();
                else password.requestFocus();
            });
        };
        // One-element array so the lambdas can change it. It is set on a touch down so that the
        // following click opens the system keyboard instead of the credential keyboard; a
        // cancelled touch clears it.
        boolean[] pointerOpened = new boolean[]{false};
        edit.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                pointerOpened[0] = true;
                edit.setShowSoftInputOnFocus(true);
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) systemKeyboard(edit);
            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) pointerOpened[0] = false;
            // Returning false lets the EditText still handle the touch itself, including placing
            // the cursor and raising the click.
            return false;
        });
        edit.setOnClickListener(view -> {
            if (pointerOpened[0]) {
                pointerOpened[0] = false;
                systemKeyboard(edit);
                return;
            }
            openVirtualKeyboard.run();
        });
        edit.setOnKeyListener((view, keyCode, event) -> {
            // Only confirm keys are handled, and both their down and up events are consumed so
            // default handling does not also run. The keyboard opens only on key up, so one press
            // opens it once.
            if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER
                    && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) return false;
            pointerOpened[0] = false;
            if (event.getAction() == KeyEvent.ACTION_UP) openVirtualKeyboard.run();
            return true;
        });
        edit.setTextColor(TvUi.TEXT);
        // Hint colour follows the text colour: light grey when text is white, dark grey otherwise.
        edit.setHintTextColor(TvUi.TEXT == 0xffffffff ? 0xffcccccc : 0xff444444);
        edit.setTextSize(18);
        edit.setHint(app.strings.text(key));
        edit.setContentDescription(app.strings.text(key));
        // Caps input at 200 characters.
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        edit.setSaveEnabled(false);
        edit.setPadding(TvUi.dp(app, 14), TvUi.dp(app, 12), TvUi.dp(app, 14), TvUi.dp(app, 12));
        // Selecting all on focus makes new typing replace the old value; autofill is turned off
        // for these fields.
        edit.setSelectAllOnFocus(true);
        edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        return edit;
    }

    private void chooseHost() {
        hideKeyboard();
        java.util.List<org.json.JSONObject> connections = CountryConnectionControls.available(app);
        if (connections.isEmpty()) {
            status.setText(tr("لا يوجد هوست مضبوط؛ أضفه من اللوحة أولًا.", "Aucun hôte configuré ; ajoutez-le dans le panneau.", "No host configured; add one in the panel first."));
            return;
        }
        // labels is parallel to connections. selected is the index whose id matches country, and
        // -1 leaves no item checked.
        String[] labels = new String[connections.size()];
        int selected = -1;
        for (int index = 0; index < labels.length; index++) {
            labels[index] = connections.get(index).optString("label");
            if (country.equals(connections.get(index).optString("id"))) selected = index;
        }
        AlertDialog dialog = new AlertDialog.Builder(app)
                .setTitle(tr("اختيار الهوست", "Choisir l’hôte", "Choose host"))
                .setSingleChoiceItems(labels, selected, (chooser, chosen) -> {
                    // Stores the chosen entry's id as the host for later logins and shows its
                    // label on the button.
                    country = connections.get(chosen).optString("id");
                    hostButton.setText(labels[chosen]);
                    chooser.dismiss();
                })
                .setNegativeButton(app.strings.text("cancel"), null).create();
        // show() comes before TvUi.dialog, so the dialog already exists on screen when it is
        // styled.
        dialog.show(); TvUi.dialog(dialog);
    }

    private void restoreCode() {
        // Ignores taps while a restore or login is in progress, since both disable these buttons.
        if (!submit.isEnabled() || !restore.isEnabled()) return;
        restore.setEnabled(false); submit.setEnabled(false);
        status.setText(tr("جارٍ استرجاع الكود من هذا الجهاز…", "Restauration du code de cet appareil…", "Restoring this device's saved code…"));
        // Loads on a worker thread and applies the result on the UI thread only if this screen is
        // still current. An empty result shows a hint; a code fills the field and logs in straight
        // away.
        new Thread(() -> {
            try {
                String recovered = CodeRecoveryStore.load(app.getApplicationContext());
                app.runOnUiThread(() -> {
                    if (!app.isCurrent(root)) return;
                    restore.setEnabled(true); submit.setEnabled(true);
                    if (recovered.isEmpty()) status.setText(tr("لا يوجد كود محفوظ. يلزم تفعيل الكود على هذا الجهاز أولًا؛ مسح بيانات التطبيق يحذف النسخة المحلية.", "Aucun code enregistré. Activez-le sur cet appareil d’abord ; effacer les données supprime la copie locale.", "No saved code. Activate it on this device first; clearing app data removes the local copy."));
                    else { username.setText(recovered); authenticate(); }
                });
            } catch (Exception ignored) {
                // Any failure while loading re-enables both buttons and shows a message instead of
                // leaving the screen disabled.
                app.runOnUiThread(() -> { if (app.isCurrent(root)) { restore.setEnabled(true); submit.setEnabled(true);
                    status.setText(tr("تعذر الاسترجاع الآمن. أدخل الكود أو اطلبه من الإدارة.", "Restauration sécurisée impossible. Saisissez le code ou contactez l’administrateur.", "Secure recovery unavailable. Enter the code or ask the administrator.")); } });
            }
        }, "code-recovery").start();
    }

    private void authenticate() {
        // The host check runs first, even while a request is in flight; an invalid host opens the
        // chooser instead of sending anything.
        if (!NativeHostIdPolicy.valid(country)) { chooseHost(); return; }
        // A disabled submit means a request is already pending, so repeated GO or clicks do not
        // send duplicates.
        if (!submit.isEnabled()) return;
        hideKeyboard();
        if (codeMode) {
            String code = username.getText().toString().trim();
            if (code.isEmpty()) { status.setText(tr("أدخل الكود", "Saisir le code", "Enter your code")); return; }
            submit.setEnabled(false); status.setText(app.strings.text("connecting"));
            org.json.JSONObject request = MainActivity.object("action", "codeLogin", "code", code, "country", country);
            // Device identity is attached to the code request; if the JSON put fails, submit is
            // re-enabled and nothing is sent.
            try { request.put("device", DeviceIdentity.read(app)); } catch (org.json.JSONException exception) { submit.setEnabled(true); status.setText(app.strings.text("INVALID_INPUT")); return; }
            app.post(request, new TvApi.Callback() {
                @Override public void success(Object data) {
                    // After a successful code login, the code is saved on a worker thread; a save
                    // failure only shows a toast and does not undo the login. The fields are
                    // cleared even when the screen is no longer current.
                    new Thread(() -> {
                        try { CodeRecoveryStore.save(app.getApplicationContext(), code); }
                        catch (Exception ignored) { app.runOnUiThread(() -> Toast.makeText(app, tr("تم الدخول، لكن تعذر حفظ الكود للاسترجاع الآمن. احتفظ به.", "Connexion réussie, mais restauration sécurisée indisponible. Conservez votre code.", "Signed in, but secure code recovery could not be saved. Keep your code."), Toast.LENGTH_LONG).show()); }
                    }, "code-recovery-save").start();
                    password.setText(""); username.setText("");
                    if (app.isCurrent(root)) app.loggedIn();
                }
                @Override public void failure(String error) { if (app.isCurrent(root)) { submit.setEnabled(true); status.setText(app.strings.text(error)); } }
            });
            return;
        }
        if (!submit.isEnabled()) return;
        String user = username.getText().toString().trim();
        // The username is trimmed, but the password is sent as typed.
        String pass = password.getText().toString();
        if (user.isEmpty() || pass.isEmpty()) {
            status.setText(app.strings.text("INVALID_INPUT"));
            return;
        }
        submit.setEnabled(false);
        status.setText(app.strings.text("connecting"));
        app.post(MainActivity.object("action", "login", "username", user, "password", pass, "country", country), new TvApi.Callback() {
            @Override public void success(Object data) {
                password.setText("");
                if (app.isCurrent(root)) app.loggedIn();
            }

            @Override public void failure(String error) {
                if (!app.isCurrent(root)) return;
                submit.setEnabled(true);
                // A rejection with INVALID_CREDENTIALS gets a specific message; any other error
                // code is translated through app.strings.
                status.setText(error.equals("INVALID_CREDENTIALS")
                        ? tr(
                        "الخادم رفض بيانات حساب المشاهدة. تحقق من اليوزر والباسورد وسيرفر IPTV المعتمد في اللوحة.",
                        "Le serveur a refusé le compte IPTV. Vérifiez les identifiants et le serveur approuvé.",
                        "The server rejected the IPTV account. Check the credentials and approved IPTV server.")
                        : app.strings.text(error));
                // Returns focus to the password field so the user can retype it.
                password.requestFocus();
            }
        });
    }

    /**
     * Turns on the system keyboard, takes focus, then posts the show call so it runs after focus
     * settles. The posted step does nothing if the field has detached or the screen was replaced,
     * and it scrolls the field into view after the keyboard resizes the window.
     */
    private void systemKeyboard(EditText field) {
        field.setShowSoftInputOnFocus(true);
        field.requestFocus();
        field.post(() -> {
            if (!field.isAttachedToWindow() || !app.isCurrent(root)) return;
            InputMethodManager input = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (input != null) input.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
            field.requestRectangleOnScreen(new Rect(0, 0, field.getWidth(), field.getHeight()));
        });
    }

    /**
     * Hides any open keyboard and turns off show-on-focus again, so a later focus change does not
     * reopen the system keyboard.
     */
    private void hideKeyboard() {
        InputMethodManager input = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (input != null) input.hideSoftInputFromWindow(root.getWindowToken(), 0);
        if (username != null) username.setShowSoftInputOnFocus(false);
        if (password != null) password.setShowSoftInputOnFocus(false);
    }

    /**
     * app.strings.index() picks the language: 0 for Arabic, 1 for French, 2 for English; it must
     * be one of these.
     */
    private String tr(String arabic, String french, String english) {
        return new String[]{arabic, french, english}[app.strings.index()];
    }
}
