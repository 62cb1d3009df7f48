/*
 * Switches between the full and kids profiles, gated by the brand "experience" object. switchMode
 * and choose both call enter. enter asks the server for profileState, then shows a PIN pad for
 * setup or entry, or tries an unlock with an empty PIN. Unless the brand has no "experience", the
 * stored kids_profile flag and vault.profile change only after a profileUnlock or profileSetup
 * succeeds. The caller's Runnable runs next. Failures reopen the pad with an error line, and Reset
 * sends the account password before starting setup again.
 */
package com.selrivel.app;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/** Family mode, profile authentication, and protected local-data switching. */
final class NativeProfiles {
  static JSONObject config(MainActivity a) { JSONObject value = a.brand.optJSONObject("experience"); return value == null ? new JSONObject() : value; }
  /**
   * Needs both the brand's kids.enabled and the stored flag, so disabling kids in the brand ends
   * kids mode even when the flag is still true.
   */
  static boolean kids(MainActivity a) { JSONObject k = config(a).optJSONObject("kids"); return k != null && k.optBoolean("enabled") && NativePreferences.store(a).getBoolean("kids_profile", false); }

  /**
   * "profiles" counts as true when absent.
   */
  static boolean canSwitch(MainActivity a) { JSONObject k = config(a).optJSONObject("kids"); return config(a).optBoolean("profiles", true) && k != null && k.optBoolean("enabled"); }

  static void switchMode(MainActivity a) {
    if (!canSwitch(a)) return;
    // Targets the opposite of the current mode; on success it clears activeSection so no sectionId
    // carries over into the new home.
    enter(a, !kids(a), () -> { a.activeSection = null; a.openHome(); });
  }

  static void choose(MainActivity a) {
    // Without kids enabled only the full name is listed; index 1 always means kids, and the
    // current mode is preselected.
    if (!config(a).optBoolean("profiles", true)) return;
    JSONObject k = config(a).optJSONObject("kids");
    final String[] names = k != null && k.optBoolean("enabled")
        ? new String[]{NativeIdentity.name(a, false), NativeIdentity.name(a, true)}
        : new String[]{NativeIdentity.name(a, false)};
    new AlertDialog.Builder(a)
        .setTitle(new String[]{"اختيار الوضع", "Choisir le profil", "Choose profile"}[a.strings.index()])
        .setSingleChoiceItems(names, kids(a) ? 1 : 0, (dialog, i) -> {
          dialog.dismiss();
          enter(a, i == 1, () -> { a.activeSection = null; a.openHome(); });
        }).setNegativeButton(a.strings.text("cancel"), null).show();
  }

  static void enter(MainActivity a, boolean target, Runnable then) {
    // Brands without "experience" skip the server and always land in the full profile, whatever
    // the target.
    if (!a.brand.has("experience")) {
      NativePreferences.store(a).edit().putBoolean("kids_profile", false).apply();
      then.run();
      return;
    }
    final String profile = target ? "kids" : "full";
    // profileState is keyed "kids" or "full"; a missing entry counts as not configured and leads
    // to the setup pad.
    a.get("?action=profileState", new TvApi.Callback() {
        @Override public void success(Object value) {
          JSONObject state = ((JSONObject) value).optJSONObject(profile);
          boolean configured = state != null && state.optBoolean("configured");
          boolean locked = state != null && state.optBoolean("locked");
          // An unlocked profile is tried with an empty PIN; if the server refuses it, unlock's
          // failure opens the entry pad.
          if (!configured) pin(a, profile, true, "", then, target);
          else if (locked) pin(a, profile, false, "", then, target);
          else unlock(a, profile, "", then, target);
        }
        // Only a toast: the mode stays the same and then never runs.
        @Override public void failure(String message) {
          Toast.makeText(a, new String[]{"تعذر التحقق من حماية الحساب؛ أعد المحاولة.", "Protection du profil indisponible ; réessayez.", "Could not verify profile protection; retry."}[a.strings.index()], Toast.LENGTH_LONG).show();
        }
    });
  }

  /**
   * For example, body("profileUnlock", "kids", "pin", "1234") gives
   * {"action":"profileUnlock","profile":"kids","pin":"1234"}.
   */
  private static JSONObject body(String action, String profile, String field, String value) {
    try { return new JSONObject().put("action", action).put("profile", profile).put(field, value); }
    catch (Exception error) { throw new IllegalStateException(error); }
  }

  private static void unlock(MainActivity a, String profile, String pin, Runnable then, boolean target) {
    a.post(body("profileUnlock", profile, "pin", pin), new TvApi.Callback() {
      @Override public void success(Object ignored) {
        // The flag is written first because then usually reopens home, which reads kids(); apply()
        // updates the in-memory value right away.
        NativePreferences.store(a).edit().putBoolean("kids_profile", target).apply();
        a.vault.profile(target);
        then.run();
      }
      // Reopens the pad in entry mode with the server message, which shows the error line when it
      // is non-empty.
      @Override public void failure(String message) { pin(a, profile, false, message, then, target); }
    });
  }

  private static void pin(MainActivity a, String profile, boolean setup, String error, Runnable then, boolean target) {
    LinearLayout form = TvUi.column(a); form.setBackgroundColor(TvUi.PANEL); form.setPadding(TvUi.dp(a, 16), TvUi.dp(a, 8), TvUi.dp(a, 16), TvUi.dp(a, 12));
    TextView display = TvUi.text(a, "", 24); display.setGravity(Gravity.CENTER); form.addView(display, new LinearLayout.LayoutParams(-1, TvUi.dp(a, 46)));
    // Digits typed so far, shared by every key handler and the positive button.
    StringBuilder value = new StringBuilder();
    for (int y = 0; y < 4; y++) {
      LinearLayout row = TvUi.row(a);
      for (int x = 0; x < 3; x++) {
        // Rows 0–2 give 1–9 through y*3+x+1 (y=2, x=0 gives 7); row 3 holds ⌫, 0 and C.
        String key = y < 3 ? String.valueOf(y * 3 + x + 1) : (x == 1 ? "0" : x == 0 ? "⌫" : "C");
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, TvUi.dp(a, 48), 1); p.setMargins(TvUi.dp(a, 3), TvUi.dp(a, 3), TvUi.dp(a, 3), TvUi.dp(a, 3));
        row.addView(TvUi.button(a, key, () -> {
          // Backspace on an empty value does nothing, and digits stop at 8.
          if (key.equals("⌫") && value.length() > 0) value.deleteCharAt(value.length() - 1);
          else if (key.equals("C")) value.setLength(0);
          else if (!key.equals("⌫") && value.length() < 8) value.append(key);
          // Shows one bullet per digit by replacing the NUL characters of a fresh char array.
          display.setText(new String(new char[value.length()]).replace('\0', '●'));
        }), p);
      }
      form.addView(row);
    }
    String title = (setup ? new String[]{"إعداد رمز اختياري 4–8 أرقام", "PIN facultatif (4–8 chiffres)", "Optional PIN (4–8 digits)"}
      : new String[]{"أدخل رمز الدخول", "Saisissez le PIN", "Enter PIN"})[a.strings.index()] + " · " + profile;
    // Added after the keypad, so form child 1 stays the first keypad row, which the focus call
    // reaches into.
    if (!error.isEmpty()) form.addView(TvUi.text(a, new String[]{"الرمز غير صحيح أو عدد المحاولات تجاوز الحد", "PIN incorrect ou trop de tentatives", "Incorrect PIN or too many attempts"}[a.strings.index()], 15));
    TextView heading = TvUi.heading(a, title); heading.setBackgroundColor(TvUi.PANEL); heading.setPadding(TvUi.dp(a, 20), TvUi.dp(a, 18), TvUi.dp(a, 20), TvUi.dp(a, 8));
    // The positive listener is null here and replaced after show(), so a short PIN does not close
    // the dialog.
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(a).setCustomTitle(heading).setView(form).setPositiveButton(a.strings.text("yes"), null);
    // Setup offers saving with an empty PIN; entry offers Reset instead.
    if (setup) dialogBuilder.setNeutralButton(new String[]{"بدون رمز", "Sans PIN", "No PIN"}[a.strings.index()], (dialogInterface, i) -> save(a, profile, "", then, target));
    else dialogBuilder.setNeutralButton("Reset", (dialogInterface, i) -> reset(a, profile, then, target));
    AlertDialog d = dialogBuilder.setNegativeButton(a.strings.text("cancel"), null).create();
    d.show(); TvUi.dialog(d);
    if (d.getWindow() != null) {
      // FLAG_SECURE keeps the PIN pad out of screenshots and non-secure displays.
      d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
      // Width is 70% of the screen, capped at 720 dp; a 1280 px screen gives 896 px unless the cap
      // is smaller.
      d.getWindow().setLayout(Math.min((int) (a.getResources().getDisplayMetrics().widthPixels * 0.70f), TvUi.dp(a, 720)), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    ((LinearLayout) form.getChildAt(1)).getChildAt(0).requestFocus();
    // getButton returns the button only after show(), which is why this comes last.
    d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      // Under 4 digits the click is ignored and the pad stays open.
      if (value.length() < 4) return;
      d.dismiss(); String pin = value.toString();
      if (setup) save(a, profile, pin, then, target);
      else unlock(a, profile, pin, then, target);
    });
  }

  /**
   * Same outcome as unlock on success; on failure it reopens the pad in setup mode.
   */
  private static void save(MainActivity a, String profile, String pin, Runnable then, boolean target) {
    a.post(body("profileSetup", profile, "pin", pin), new TvApi.Callback() {
      @Override public void success(Object ignored) {
        NativePreferences.store(a).edit().putBoolean("kids_profile", target).apply();
        a.vault.profile(target);
        then.run();
      }
      @Override public void failure(String message) { pin(a, profile, true, message, then, target); }
    });
  }

  private static void reset(MainActivity a, String profile, Runnable then, boolean target) {
    EditText password = new EditText(a); password.setSingleLine(true); password.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
    TvUi.input(password);
    new AlertDialog.Builder(a).setTitle(new String[]{"أعد إدخال كلمة مرور حساب المشاهدة؛ أو اطلب المسح من المشرف", "Mot de passe du compte ; sinon contactez l’administrateur", "Viewer password required; otherwise ask the administrator"}[a.strings.index()])
      .setView(password).setPositiveButton("Reset", (dialogInterface, i) ->
        a.post(body("profileReset", profile, "password", password.getText().toString()), new TvApi.Callback() {
          // After a reset the user goes straight to setup to choose a new PIN; on failure only a
          // toast is shown and then is not run.
          @Override public void success(Object ignored) { pin(a, profile, true, "", then, target); }
          @Override public void failure(String message) { Toast.makeText(a, new String[]{"تعذر إعادة التعيين؛ يمكن للمشرف مسح الرمز من اللوحة.", "Réinitialisation refusée ; l’administrateur peut effacer le PIN.", "Reset failed; the administrator can clear the PIN."}[a.strings.index()], Toast.LENGTH_LONG).show(); }
        })
      ).setNegativeButton(a.strings.text("cancel"), null).show();
  }
}
