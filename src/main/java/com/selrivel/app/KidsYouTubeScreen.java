/*
 * Embeds the kids site in a WebView under a heading, back button, status text and retry button.
 * The WebView client sends navigations through KidsYouTubePolicy. Disallowed navigations are
 * cancelled with a toast, and pages that start outside the policy are stopped. Main-frame errors
 * set failed and replace the status text, and onPageFinished hides the status only after an
 * error-free load of an allowed URL. load clears failed and shows the status before each load, so
 * retry starts fresh. When root detaches, the WebView is destroyed. If building the WebView
 * throws, the status explains why and web stays null, so load does nothing.
 */
package com.selrivel.app;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class KidsYouTubeScreen {
    private final MainActivity app;
    final LinearLayout root;
    private final TextView status;
    private WebView web;
    /**
     * Set by main-frame errors and cleared by load. It keeps onPageFinished from hiding an error
     * message.
     */
    private boolean failed;

    KidsYouTubeScreen(final MainActivity app) {
        this.app = app; root = TvUi.column(app); TvUi.style(app, root, app.strings);
        root.addView(TvUi.heading(app, "YouTube Kids")); root.addView(TvUi.button(app, app.strings.text("back"), app::openHome));
        status = TvUi.text(app, tr("تجربة الأطفال الرسمية. قد يطلب إعداد العمر وموافقة ولي الأمر أول مرة.",
            "Expérience officielle pour enfants. Âge et accord parental peuvent être demandés au premier accès.",
            "Official kids experience. Age setup and parental consent may be required on first use."), 15);
        root.addView(status); root.addView(TvUi.button(app, tr("إعادة المحاولة", "Réessayer", "Retry"), this::load));
        try {
            web = new WebView(app); WebSettings settings = web.getSettings();
            // JavaScript and DOM storage are on because the page needs them. File and content
            // access, mixed content and script-opened windows are all off.
            settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setJavaScriptCanOpenWindowsAutomatically(false); settings.setSupportMultipleWindows(false);
            web.setWebViewClient(new WebViewClient() {
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Only main-frame navigations are checked here. Returning true cancels the
                    // navigation.
                    return request.isForMainFrame() && block(request.getUrl().toString()); }
                // This older overload has no request object, so every URL it receives is checked.
                @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return block(url); }
                @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                    // A second check at page start stops any disallowed URL that reaches this
                    // point and shows the same toast.
                    if (!KidsYouTubePolicy.allowed(url)) { view.stopLoading(); message(); } }
                @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Errors on subresources are ignored, so only a failed page load shows the
                    // error text.
                    if (request.isForMainFrame()) {
                        failed = true; status.setText(tr("تعذر تحميل YouTube Kids. تحقق من الإنترنت وتحديث Android System WebView؛ لن يتم فتح يوتيوب العام.",
                            "YouTube Kids indisponible. Vérifiez Internet et Android System WebView ; YouTube général ne sera pas ouvert.",
                            "YouTube Kids could not load. Check Internet and Android System WebView; general YouTube will not be opened.")); }
                }
                @Override public void onPageFinished(WebView view, String url) {
                    if (!failed && KidsYouTubePolicy.allowed(url)) status.setVisibility(View.GONE); }
            });
            web.setBackgroundColor(0xff000000);
            // A height of 0 with weight 1 makes the WebView fill the space left under the
            // controls.
            root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1f));
            root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                public void onViewAttachedToWindow(View view) {}
                public void onViewDetachedFromWindow(View view) {
                    // The WebView is stopped, paused and destroyed when the screen leaves the
                    // window.
                    if (web != null) { web.stopLoading(); web.onPause(); web.destroy(); } }
            });
            load();
        } catch (RuntimeException ignored) {
            status.setText(tr("هذا الجهاز لا يحتوي WebView متوافقًا لتجربة YouTube Kids. لن نفتح يوتيوب العام تلقائيًا.",
                "Ce téléviseur ne possède pas de WebView compatible avec YouTube Kids. Aucun accès automatique à YouTube général.",
                "This device lacks a compatible WebView for YouTube Kids. General YouTube will not open automatically."));
            web = null;
        }
    }

    private String tr(String ar, String fr, String en) { return new String[] { ar, fr, en }[app.strings.index()]; }
    /**
     * Returns true, cancelling the navigation and showing the toast, for any URL the policy
     * rejects.
     */
    private boolean block(String url) { if (KidsYouTubePolicy.allowed(url)) return false; message(); return true; }
    private void message() { Toast.makeText(app, tr("هذا الرابط خارج YouTube Kids ولا يُفتح في وضع الأطفال.",
        "Ce lien est hors de YouTube Kids et est bloqué en mode enfants.",
        "This link is outside YouTube Kids and is blocked in Kids mode."), Toast.LENGTH_SHORT).show(); }
    /**
     * Resetting failed and showing the status before each load lets a retry clear an earlier
     * error.
     */
    private void load() { if (web != null) { failed = false; status.setVisibility(View.VISIBLE); web.loadUrl("https://www.youtubekids.com/"); } }
}
