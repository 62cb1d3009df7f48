/*
 * Hosts a WebView-based TV browser in a programmatic layout: a three-button D-pad toolbar above
 * the page, with a status line for loading and error messages. createBrowser builds and configures
 * the WebView, loadHome starts a load and arms a 35-second deadline, and the WebViewClient
 * callbacks either clear that deadline or mark a failure through shared flags such as pageFailed
 * and resumed. dispatchKeyEvent routes remote keys to toolbar focus, back handling or small
 * scripts run on the page's first video element. Lifecycle callbacks pause the view, release it
 * under memory pressure and rebuild it on resume through retry. A watchdog probes the renderer and
 * tears the view down when it stops answering.
 */
package com.selrivel.app;

import android.app.Activity;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Proxy;

/** Self-contained YouTube TV Lite trial isolated from the existing WebView flow. */
public class PrinceTvLiteActivity extends Activity {
    /**
     * Null before creation, after disposeBrowser and after the renderer is lost, so each user
     * checks it first.
     */
    private WebView web;
    /** The WebView data directory suffix can only be set once per process. */
    private static boolean profileConfigured;
    private TextView status;
    private LinearLayout content;
    private FrameLayout frame;
    private View fullScreen;
    private WebChromeClient.CustomViewCallback fullScreenCallback;
    private Button back, home, refresh;
    /**
     * Set when an Enter or center key goes down over a toolbar button, so the matching key-up is
     * still consumed even if focus has moved in between.
     */
    private boolean toolbarKey;
    private boolean firstPage = true;
    /**
     * True once a main-frame load fails. It stops onPageFinished and the deadline check from
     * hiding the error message, and it is cleared whenever a new load starts.
     */
    private boolean pageFailed;
    /**
     * True only between onResume and onPause; it gates the watchdog, the loading deadline and the
     * script replies.
     */
    private boolean resumed;
    private boolean destroyed;
    /**
     * Set when the browser was torn down while in the background, so the next onResume rebuilds it
     * through retry.
     */
    private boolean memoryReleased;
    /**
     * Records that initializeProfile returned normally, so retry skips it and startupFailure can
     * tag the error as a profile or a creation problem.
     */
    private boolean profileReady;
    /**
     * Held as Object because these types are reached only by reflection on API 33 and later; both
     * stay null when no callback was registered.
     */
    private Object backDispatcher;
    private Object backCallback;

    private final Handler loadingHandler = new Handler(Looper.getMainLooper());
    /**
     * The first lambda is the probe given to the watchdog: it runs a trivial script and calls the
     * watchdog's callback only if the reply arrives while the same WebView is still current and
     * the activity is resumed. rendererUnresponsive is the second handler passed alongside it.
     */
    private final PrinceTvLiteWatchdog watchdog = new PrinceTvLiteWatchdog(callback ->
            {
        // A local snapshot of web lets the asynchronous reply detect that the view was replaced or
        // destroyed in the meantime.
        WebView current = web; if (current == null || !resumed || destroyed) return;
        current.evaluateJavascript("1", ignored ->
        { if (current == web && resumed && !destroyed) callback.run(); });
    }, this::rendererUnresponsive);
    /**
     * Runs 35 seconds after armLoadingDeadline. The script reports true when the document is past
     * the loading state or a video is playing with readyState of at least 2; any other reply stops
     * the load and shows the TVL-LOAD message.
     */
    private final Runnable loadingExpired = () ->
            { if (destroyed || !resumed || web == null) return;
                WebView current = web;
                current.evaluateJavascript("(function(){var v=document.querySelector('video');return document.readyState!=='loading'||!!(v&&!v.paused&&v.readyState>=2);})()", value ->
                { if (destroyed || !resumed || current != web || pageFailed) return;
                            if ("true".equals(value)) status.setVisibility(View.GONE);
                            else { current.stopLoading(); failure(); message("Chargement trop long [TVL-LOAD]. Actualiser ou Retour Prince.");
                                back.requestFocus(); } }); };

    /**
     * Separate WebView data directory for the trial, configured once per process.
     */
    protected void initializeProfile() {
        // The class lock keeps two instances in one process from both setting the suffix; WebView
        // only accepts a suffix before any WebView is used in the process and throws otherwise.
        synchronized (PrinceTvLiteActivity.class) {
            if (profileConfigured) return;
            WebView.setDataDirectorySuffix("prince_tv_lite_local_trial");
            profileConfigured = true;
        }
    }

    /**
     * If the profile or the browser cannot be set up, RuntimeException or LinkageError is caught,
     * partial state is disposed and a message is shown, leaving the toolbar usable so Actualiser
     * can try again.
     */
    @Override public void onCreate(Bundle saved)
    {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The frame is the root view; full-screen video views are later stacked on top of content
        // inside it.
        frame = new FrameLayout(this); frame.setBackgroundColor(0xff000000);
        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        frame.addView(content, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout bar = new LinearLayout(this); bar.setPadding(8, 3, 8, 3);
        content.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        back = button(bar, "Retour Prince", this::finish);
        home = button(bar, "Accueil YouTube", () -> { if (web != null) loadHome(); });
        refresh = button(bar, "Actualiser", this::retry);
        // Left and right links keep focus within the three buttons, with each end pointing back to
        // itself.
        back.setNextFocusLeftId(back.getId()); back.setNextFocusRightId(home.getId());
        home.setNextFocusLeftId(back.getId()); home.setNextFocusRightId(refresh.getId());
        refresh.setNextFocusLeftId(home.getId()); refresh.setNextFocusRightId(refresh.getId());
        status = new TextView(this); status.setTextColor(0xffffffff); status.setTextSize(14);
        status.setPadding(16, 4, 16, 4); content.addView(status,
                new LinearLayout.LayoutParams(-1, -2));
        // Back gets focus first so the toolbar is reachable before any page has loaded.
        setContentView(frame); back.requestFocus(); installModernBack();
        try
        {
            initializeProfile();
            // Set only after initializeProfile returns, so a throw leaves it false and the error
            // is tagged TVL-PROFILE.
            profileReady = true;
            createBrowser();
        }
        catch (RuntimeException | LinkageError error)
        {
            disposeBrowser();
            startupFailure(error);
        }
    }

    /** Focusable D-pad controls in the isolated utility toolbar. */
    private Button button(LinearLayout bar, String label, Runnable action)
    {
        Button button = new Button(this); button.setText(label);
        // Generated ids are needed because the setNextFocus links refer to views by id.
        button.setTextSize(14); button.setId(View.generateViewId());
        button.setFocusable(true); button.setFocusableInTouchMode(true);
        // The first matching state wins, so focused and pressed buttons are blue and the empty
        // state set gives the grey default.
        button.setBackgroundTintList(new android.content.res.ColorStateList(
                new int[][]{{android.R.attr.state_focused}, {android.R.attr.state_pressed},
                        {}}, new int[]{0xff1976d2, 0xff1976d2, 0xff555555}));
        button.setOnClickListener(view -> action.run());
        // Zero width with weight 1 splits the bar equally between the buttons.
        bar.addView(button, new LinearLayout.LayoutParams(0, -2, 1));
        return button;
    }
    private void message(String value)
    {
        if (destroyed) return;
        status.setText(value);
        status.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a fresh WebView on every call, both at startup and from retry after the previous one
     * was disposed.
     */
    private void createBrowser()
    {
        if (destroyed) return;
        firstPage = true;
        web = new WebView(this);
        web.setId(View.generateViewId());
                // Down from any toolbar button moves into the page, and Up stays on the same
                // button.
                for (Button withdrawn : new Button[]{back, home, refresh})
                {
                    withdrawn.setNextFocusDownId(web.getId());
                    withdrawn.setNextFocusUpId(withdrawn.getId());
                }
        web.setNextFocusUpId(back.getId()); WebView.setWebContentsDebuggingEnabled(false);
                web.setFocusable(true); web.setFocusableInTouchMode(true);
                WebSettings settings = web.getSettings(); settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true); settings.setMediaPlaybackRequiresUserGesture(true);
                settings.setCacheMode(WebSettings.LOAD_DEFAULT);
                settings.setUserAgentString(PrinceTvLitePolicy.userAgent(settings.getUserAgentString()));
                settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                settings.setSupportMultipleWindows(false); settings.setJavaScriptCanOpenWindowsAutomatically(false);
                // A browser created while paused starts at the lower background priority.
                settings.setSafeBrowsingEnabled(true); rendererPriority(!resumed);
                android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(web,false);
        web.setWebViewClient(new WebViewClient()
                { @Override public void onPageStarted(WebView view,String url,android.graphics.Bitmap icon)
                    { if (view == web && !destroyed) { pageFailed = false; armLoadingDeadline(); } }
                    // Only main-frame navigations are checked against
                    // PrinceTvLitePolicy.allowedPage; returning true blocks them, while subframes
                    // load unchecked.
                    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
                    { return request.isForMainFrame() && !PrinceTvLitePolicy.allowedPage(request.getUrl().toString()); }
                    // The older String overload has no frame information, so it blocks any URL the
                    // policy rejects.
                    @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return !PrinceTvLitePolicy.allowedPage(url); }
                @Override public void onPageFinished(WebView view,String url) {
                    // A finished page that failed or is not allowed leaves the status message
                    // visible.
                    if (destroyed || view != web || pageFailed || !PrinceTvLitePolicy.allowedPage(url)) return;
                    loadingHandler.removeCallbacks(loadingExpired);
                    status.setVisibility(View.GONE); firstPage = false; }
                // Subresource errors are ignored; only a main-frame error shows the failure
                // message.
                @Override public void onReceivedError(WebView view, WebResourceRequest request,
                        WebResourceError error) { if (view == web && request.isForMainFrame()) failure(); }
                @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,WebResourceResponse response)
                    { if (view == web && request.isForMainFrame() && response.getStatusCode() >= 400) failure(); }
                // The certificate error is always refused; cancel also stops the request.
                @Override public void onReceivedSslError(WebView view,SslErrorHandler handler,SslError error)
                    { handler.cancel(); if (view == web) failure(); }
                // Returning true reports the crash as handled so the app process is not killed;
                // the dead view is destroyed and web becomes null, so Actualiser rebuilds it
                // through createBrowser.
                @Override public boolean onRenderProcessGone(WebView view,RenderProcessGoneDetail detail)
                    { if (view == web) { hideFullScreen(); disposeBrowser(); failure(); back.requestFocus(); } return true; } });
        web.setWebChromeClient(new WebChromeClient() {
            // Only one custom view is shown at a time; a second request, or one after destroy, is
            // refused at once through onCustomViewHidden.
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                if (!destroyed && fullScreen == null) { fullScreen = view; fullScreenCallback = callback;
                    content.setVisibility(View.GONE); frame.addView(view, new FrameLayout.LayoutParams(-1,-1));
                    view.setFocusableInTouchMode(true); view.requestFocus(); }
                else callback.onCustomViewHidden(); }
            @Override public void onHideCustomView() { hideFullScreen(); } });
        // Zero height with weight 1 fills the space left under the bar and the status line.
        content.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
        // The watchdog starts here only when resumed; otherwise onResume starts it.
        loadHome(); if (resumed) watchdog.start();
    }
    /**
     * Removing first keeps a single pending deadline. Nothing is posted while paused, and onResume
     * re-arms it if the loading message is still showing.
     */
    private void armLoadingDeadline()
    {
        loadingHandler.removeCallbacks(loadingExpired);
        if (resumed) loadingHandler.postDelayed(loadingExpired,
                35000L);
    }
    private void failure() { loadingHandler.removeCallbacks(loadingExpired); pageFailed = true;
        message("YouTube TV indisponible. V\u00e9rifiez Internet / WebView, puis Actualiser. Menu : boutons Prince."); }
    /**
     * The tag shows the failing stage and exception class, for example
     * TVL-PROFILE/IllegalStateException when the data directory suffix was rejected.
     */
    private void startupFailure(Throwable error)
    {
        message("Impossible d'ouvrir YouTube TV [" + (profileReady ? "TVL-CREATE/" : "TVL-PROFILE/") + error.getClass().getSimpleName() + "]. Actualiser ou Retour Prince. Ce message ne prouve pas que WebView manque.");
    }
    /**
     * Needs a non-null web; callers check it or have just created the view.
     */
    private void loadHome() { pageFailed = false; message("YouTube TV Lite \u2014 chargement\u2026");
        web.loadUrl("https://www.youtube.com/tv"); armLoadingDeadline(); }
    /**
     * Handles three cases: finish the profile set-up if it failed, rebuild a missing browser, or
     * reload the current one.
     */
    private void retry() {
        if (destroyed) return;
        try
        {
            if (!profileReady) { initializeProfile(); profileReady = true; }
            if (web == null) createBrowser();
            else { pageFailed = false; message("Chargement\u2026");
                // Reloads only when the current URL passes the policy; a null or rejected URL goes
                // back to the home page instead.
                if (web.getUrl() == null || !PrinceTvLitePolicy.allowedPage(web.getUrl()))
                    loadHome(); else web.reload(); armLoadingDeadline(); }
        }
        catch (RuntimeException | LinkageError error) { startupFailure(error); }
    }
    /**
     * The fields are cleared before the callback runs, so a nested hideFullScreen triggered by
     * onCustomViewHidden returns at the null check.
     */
    private void hideFullScreen() { if (fullScreen == null) return; frame.removeView(fullScreen);
        fullScreen = null; WebChromeClient.CustomViewCallback callback = fullScreenCallback;
        fullScreenCallback = null; content.setVisibility(View.VISIBLE);
        if (callback != null) callback.onCustomViewHidden(); if (web != null && !destroyed) web.requestFocus(); }
    /**
     * Wraps the body so it runs only when the page has a video element, with v bound to the first
     * one; the result is discarded.
     */
    private void videoScript(String body) { if (web != null) web.evaluateJavascript("(function(){var v=document.querySelector('video');if(v){" + body + "}})()", null); }
    /**
     * Back unwinds in steps: leave full screen, then move focus from the page to the toolbar, then
     * go back in history, then finish. So from inside a page the first Back only reaches the
     * toolbar.
     */
    private void handleBack() { if (fullScreen != null) { hideFullScreen(); back.requestFocus(); }
        else if (web != null && web.hasFocus()) back.requestFocus();
        else if (web != null && web.canGoBack()) web.goBack(); else finish(); }

    @Override public void onBackPressed() { handleBack(); }

    /**
     * The checks run in order and each handled branch consumes the event, so toolbar keys are
     * handled before the full-screen playback keys.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        int key = event.getKeyCode();
        boolean middle = key == KeyEvent.KEYCODE_DPAD_CENTER
                || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER;
        // The buttons are tested explicitly first, then the current focus is the fallback.
        View toolbarButton = back.hasFocus() ? back : home.hasFocus() ? home
                : refresh.hasFocus() ? refresh : getCurrentFocus();
        boolean toolbar = toolbarButton == back || toolbarButton == home
                || toolbarButton == refresh;
        // Enter over the toolbar is handled by hand: key-down shows the pressed state once, and
        // key-up clicks unless the event was canceled.
        if (middle && (toolbar || toolbarKey))
        {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                toolbarKey = true;
                if (event.getRepeatCount() == 0 && toolbar)
                    toolbarButton.setPressed(true);
            }
            else if (event.getAction() == KeyEvent.ACTION_UP)
            {
                toolbarKey = false;
                for (Button button : new Button[]{back, home, refresh}) button.setPressed(false);
                if (!event.isCanceled() && toolbar) toolbarButton.performClick();
            }
            return true;
        }
        // Arrow keys on the toolbar are consumed here so focus cannot leave it sideways; Up does
        // nothing and Down enters the page.
        if (toolbar && (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT
                || key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_DPAD_UP))
        {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                if (key == KeyEvent.KEYCODE_DPAD_DOWN && web != null) web.requestFocus();
                else if (key == KeyEvent.KEYCODE_DPAD_LEFT)
                    (toolbarButton == refresh ? home : back).requestFocus();
                else if (key == KeyEvent.KEYCODE_DPAD_RIGHT)
                    (toolbarButton == back ? home : refresh).requestFocus();
            }
            return true;
        }
        // A long press on Up exits full screen and returns focus to the toolbar from anywhere.
        if (key == KeyEvent.KEYCODE_DPAD_UP && event.isLongPress())
        {
            hideFullScreen();
            back.requestFocus();
            return true;
        }
        // Back acts only on key-up, and both actions of the key are consumed.
        if (key == KeyEvent.KEYCODE_BACK)
        {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) handleBack();
            return true;
        }
        // Menu toggles focus between the Retour Prince button and the page.
        if (key == KeyEvent.KEYCODE_MENU)
        {
            if (event.getAction() == KeyEvent.ACTION_UP) { hideFullScreen();
                if (back.hasFocus() && web != null) web.requestFocus(); else back.requestFocus(); }
            return true;
        }
        // Center toggles playback only in full screen; otherwise it falls through to the page.
        boolean playPause = key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || (fullScreen != null && key == KeyEvent.KEYCODE_DPAD_CENTER);
        boolean seek = fullScreen != null && (key == KeyEvent.KEYCODE_DPAD_LEFT
                || key == KeyEvent.KEYCODE_DPAD_RIGHT);
        if (playPause || seek || key == KeyEvent.KEYCODE_MEDIA_PAUSE
                || key == KeyEvent.KEYCODE_MEDIA_PLAY)
        {
            // Only the first key-down acts, so holding a key does not repeat it. Left seeks back
            // 10 seconds clamped at zero: at 4 seconds it goes to 0.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                videoScript(playPause ? "if(v.paused){v.play();}else{v.pause();}"
                        : seek ? (key == KeyEvent.KEYCODE_DPAD_LEFT
                        ? "v.currentTime=Math.max(0,v.currentTime-10);"
                        : "v.currentTime=v.currentTime+10;")
                        : (key == KeyEvent.KEYCODE_MEDIA_PLAY ? "v.play();" : "v.pause();"));
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * On API 33 and later, registers a back callback through reflection with priority 0. The proxy
     * answers hashCode and equals by identity and any other method with a fixed string. On failure
     * both fields are reset so onDestroy skips unregistering.
     */
    private void installModernBack()
    {
        if (Build.VERSION.SDK_INT < 33) return;
        try
        {
            Class<?> callbackType = Class.forName("android.window.OnBackInvokedCallback");
            backDispatcher = Activity.class.getMethod("getOnBackInvokedDispatcher").invoke(this);
            backCallback = Proxy.newProxyInstance(callbackType.getClassLoader(),
                    new Class<?>[]{callbackType}, (proxy, method, arguments) ->
                    { if (method.getName().equals("onBackInvoked")) { handleBack(); return null; }
                        if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                        if (method.getName().equals("equals")) return proxy == arguments[0];
                        return "PrinceTvLiteBack"; });
            Class.forName("android.window.OnBackInvokedDispatcher")
                    .getMethod("registerOnBackInvokedCallback", int.class, callbackType)
                    .invoke(backDispatcher, 0, backCallback);
        }
        catch (ReflectiveOperationException | RuntimeException ignored)
        { backCallback = null; backDispatcher = null; }
    }
    /**
     * Stops the watchdog and deadline even when there is no view. web is cleared before teardown
     * so callbacks comparing against web ignore the dying view, and the client is replaced before
     * destroy so the old listeners no longer fire.
     */
    private void disposeBrowser()
    {
        watchdog.stop();
        loadingHandler.removeCallbacks(loadingExpired);
        WebView old = web;
        if (old == null) return;
        web = null;
        if (old.getParent() instanceof ViewGroup)
            ((ViewGroup) old.getParent()).removeView(old);
        old.stopLoading();
        old.setWebChromeClient(null);
        old.setWebViewClient(new WebViewClient());
        old.destroy();
    }

    /**
     * The video is paused before the view and its timers are paused.
     */
    @Override public void onPause()
    {
        resumed = false; watchdog.stop(); loadingHandler.removeCallbacks(loadingExpired);
        videoScript("v.pause();");
        if (web != null) { web.onPause(); web.pauseTimers(); rendererPriority(true); }
        super.onPause();
    }

    @Override public void onResume()
    {
        super.onResume();
        resumed = true;
        // resumed is already true here, so a rebuild through retry starts the watchdog and arms
        // the deadline at once.
        if (memoryReleased && !destroyed) { memoryReleased = false; retry(); }
        if (web != null)
        {
            web.resumeTimers();
            web.onResume();
            rendererPriority(false);
            watchdog.start();
            // Re-arms the deadline dropped in onPause, but only while a loading message is still
            // shown and no failure is recorded.
            if (status.getVisibility() == View.VISIBLE && !pageFailed) armLoadingDeadline();
        }
    }

    /**
     * Background gives bound priority and lets it be waived when not visible; foreground asks for
     * important priority. Errors from this call are ignored.
     */
    private void rendererPriority(boolean background)
    {
        if (web == null) return;
        try { web.setRendererPriorityPolicy(background ? WebView.RENDERER_PRIORITY_BOUND
                        : WebView.RENDERER_PRIORITY_IMPORTANT, background); }
        catch (RuntimeException | LinkageError ignored) {}
    }

    @Override public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Acts only while paused, at the critical running level or any background level or higher.
        if (!resumed && (level == TRIM_MEMORY_RUNNING_CRITICAL || level >= TRIM_MEMORY_BACKGROUND))
            releaseBackgroundBrowser();
    }

    @Override public void onLowMemory()
    { super.onLowMemory(); if (!resumed) releaseBackgroundBrowser(); }

    private void releaseBackgroundBrowser()
    {
        if (destroyed || web == null) return;
        hideFullScreen();
        disposeBrowser();
        memoryReleased = true;
    }

    /**
     * On API 29 and later the render process is fetched before disposeBrowser clears web, then
     * terminated afterwards. The view is not rebuilt automatically; the user must press
     * Actualiser.
     */
    private void rendererUnresponsive()
    {
        if (destroyed || !resumed || web == null) return;
        Object rendererProcess = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            try
            {
                rendererProcess = WebView.class.getMethod("getWebViewRenderProcess")
                        .invoke(web);
            }
            catch (ReflectiveOperationException | RuntimeException ignored)
            { }
        }
        hideFullScreen();
        disposeBrowser();
        if (rendererProcess != null)
            try
            {
                Class.forName("android.webkit.WebViewRenderProcess")
                        .getMethod("terminate").invoke(rendererProcess);
            }
            catch (ReflectiveOperationException | RuntimeException ignored)
            { }
        // Setting the flag keeps this message from being cleared by later callbacks.
        pageFailed = true;
        message("YouTube ne r\u00e9pond pas [TVL-RENDER]. Actualiser ou Retour Prince. Aucun red\u00e9marrage en boucle.");
        back.requestFocus();
    }

    /**
     * destroyed is set first so pending asynchronous callbacks bail out during teardown.
     */
    @Override public void onDestroy() { destroyed = true; resumed = false; hideFullScreen(); disposeBrowser();
        if (backDispatcher != null && backCallback != null) try {
            Class.forName("android.window.OnBackInvokedDispatcher").getMethod(
                    "unregisterOnBackInvokedCallback", Class.forName("android.window.OnBackInvokedCallback"))
                    .invoke(backDispatcher, backCallback); } catch (ReflectiveOperationException |
                RuntimeException ignored) {}
        backCallback = null; backDispatcher = null;
        super.onDestroy(); }
}
