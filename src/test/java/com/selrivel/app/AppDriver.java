package com.selrivel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import keystore.AndroidKeyStoreProvider;
import media.FakeDecoders;
import panel.StubPanel;

/** Starts MainActivity under Robolectric and drives it the way a remote control would. */
public final class AppDriver {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    private AppDriver(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** The simulated TV's Android ID; Robolectric gives a device none. */
    public static final String ANDROID_ID = "5e1f0a7c3b9d2468";

    private static StubPanel panel;

    /** The stub panel, started once; tv.site points the app at it. */
    public static StubPanel panel() {
        if (panel == null) try {
            panel = StubPanel.start(Paths.get("stubs/data/panel.json"));
            System.setProperty("tv.site", panel.url());
        } catch (Exception error) { throw new IllegalStateException(error); }
        return panel;
    }

    /**
     * Installs the stand-ins, then creates, starts, resumes and shows MainActivity and lets its
     * first requests finish.
     */
    public static AppDriver start() {
        AndroidKeyStoreProvider.install();
        FakeDecoders.install();
        panel();
        // A real TV always has an Android ID, which code sign-in binds a code to.
        android.provider.Settings.Secure.putString(InstrumentationRegistry.getInstrumentation().getTargetContext().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, ANDROID_ID);
        // A current WebView (Chrome 120), so the YouTube player does not stop at "update WebView".
        android.content.pm.PackageInfo webView = new android.content.pm.PackageInfo();
        webView.packageName = "com.google.android.webview"; webView.versionName = "120.0";
        org.robolectric.shadows.ShadowWebView.setCurrentWebViewPackage(webView);
        // A TV is driven by its remote, never in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // Unpaused while the window is set up; a second start in one test finds it paused, with a
        // frame of the first activity still due.
        ShadowChoreographer.setPaused(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // The shown window has the input focus, as on a TV (live reconnects wait for it).
        AppDriver driver = new AppDriver(Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true));
        // From now on frames come at the frame rate as the clock moves, as on a TV; unpaused, each
        // frame would move the clock itself, and an endless animation (a Ken Burns backdrop) would
        // never let the main looper go idle.
        ShadowChoreographer.setPaused(true);
        driver.settle();
        return driver;
    }

    /** Runs the main looper while background requests post their results, for about a second. */
    public void settle() { settle(1200); }

    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            // The app's clock moves a frame at a time, so layout passes and short delays run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            try { Thread.sleep(25); } catch (InterruptedException error) { Thread.currentThread().interrupt(); return; }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the app's clock on, running what comes due, such as the 30 s poll. */
    public void advance(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        settle();
    }

    /** The dialog on top, if one is showing. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View window() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** A key by its KeyEvent name without the KEYCODE_ prefix, e.g. DPAD_DOWN, DPAD_CENTER, BACK. */
    public void press(String name) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("Unknown key " + name);
        Dialog dialog = dialog();
        // Like a TV's window out of touch mode: with nothing focused, the first focusable view takes it.
        View root = window();
        if (root.findFocus() == null) root.restoreDefaultFocus();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code), up = new KeyEvent(KeyEvent.ACTION_UP, code);
        boolean handled = dialog != null ? dialog.dispatchKeyEvent(down) : activity.dispatchKeyEvent(down);
        handled |= dialog != null ? dialog.dispatchKeyEvent(up) : activity.dispatchKeyEvent(up);
        // What ViewRootImpl does with an unhandled arrow: move focus that way.
        int direction = code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        View focused = (dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView()).findFocus();
        if (!handled && direction != 0 && focused != null) {
            View next = focused.focusSearch(direction);
            if (next != null) next.requestFocus(direction);
        }
        settle();
    }

    /** What the focused view shows, so a user driving the start command can follow the focus. */
    public String focusLabel() {
        View focused = window().findFocus();
        return focused instanceof TextView ? ((TextView) focused).getText() + " (" + focused.getClass().getSimpleName() + ")"
                : focused == null ? "none" : focused.getClass().getSimpleName();
    }

    /** Moves the focus to the n-th text field shown (0 is the first), as the arrows would. */
    public void focusField(int n) {
        List<View> fields = new ArrayList<>();
        collectFields(window(), fields);
        fields.get(n).requestFocus();
        settle();
    }

    private static void collectFields(View view, List<View> fields) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) fields.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectFields(((ViewGroup) view).getChildAt(i), fields);
    }

    /** Types into the focused text field, as a keyboard would. */
    public void type(String text) {
        View focused = window().findFocus();
        if (!(focused instanceof EditText)) throw new IllegalStateException("No text field has focus: " + focused);
        ((EditText) focused).append(text);
        settle();
    }

    /** Clicks the first shown view whose text is the given one, or the clickable view holding it. */
    public void click(String text) {
        View view = find(window(), text);
        if (view == null) throw new IllegalStateException("Nothing shows " + text + " in " + texts());
        if (view.getParent() instanceof AbsListView) {
            AbsListView list = (AbsListView) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
            settle();
            return;
        }
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.requestFocus();
        view.performClick();
        settle();
    }

    /** The first shown view whose text is the given one, or null. */
    public View view(String text) { return find(window(), text); }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The texts shown on the screen, then those of a dialog over it. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = dialog();
        if (dialog != null) collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) texts.add(text);
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Draws the screen, and a dialog over it, into a PNG file. */
    public void screenshot(File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View top = dialog.getWindow().getDecorView();
            canvas.translate((decor.getWidth() - top.getWidth()) / 2f, (decor.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
