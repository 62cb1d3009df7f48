/*
 * Wraps a WebView's existing client. GET requests whose URL LegacyYouTubePolicy.embedScript
 * accepts are fetched here, the bootstrap script is put in front of the body, and the result is
 * served back to the page. Any non-200 status, non-JavaScript type, oversized or slow body, or
 * exception hands the request back to the wrapped client. attach installs the wrapper on every
 * WebView in a view tree, and each other callback simply forwards, so the wrapped client's
 * behaviour is kept.
 */
package com.valvibex.youtubeplayer;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

final class LegacyEmbedClient extends WebViewClient {
    private final WebViewClient original;
    private LegacyEmbedClient(WebViewClient original) { this.original = original; }
    /**
     * Views already wrapped are skipped, so repeated attach calls never nest wrappers; a null
     * client is replaced by a default WebViewClient so delegation always has a target.
     */
    static void attach(View view) {
        if (view instanceof WebView) {
            WebView web = (WebView) view;
            WebViewClient current = web.getWebViewClient();
            if (!(current instanceof LegacyEmbedClient))
                web.setWebViewClient(new LegacyEmbedClient(current == null ? new WebViewClient() : current));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) attach(group.getChildAt(i));
        }
    }
    /**
     * WebView calls this off the UI thread, so the blocking network read below does not freeze the
     * interface.
     */
    @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (!"GET".equals(request.getMethod()) || !LegacyYouTubePolicy.embedScript(url)) return original.shouldInterceptRequest(view, request);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so a 3xx response fails the 200 check and falls back.
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(7000); connection.setReadTimeout(10000);
            // Only the listed headers are copied, matched case-insensitively but sent under their
            // original names.
            for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                String name = header.getKey();
                if (Arrays.asList("user-agent", "referer", "origin", "accept", "accept-language", "cookie")
                        .contains(name.toLowerCase(Locale.ROOT))) connection.setRequestProperty(name, header.getValue());
            }
            // Ask for an uncompressed body so the bootstrap script can be prepended to it.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return original.shouldInterceptRequest(view, request);
            String type = connection.getContentType();
            if (type == null || !(type.startsWith("text/javascript") || type.startsWith("application/javascript")))
                return original.shouldInterceptRequest(view, request);
            // This 12-second limit covers the whole body, on top of the 10-second limit per read.
            long deadline = SystemClock.elapsedRealtime() + 12000;
            try (InputStream input = connection.getInputStream();
                 InputStream decoded = "gzip".equalsIgnoreCase(connection.getContentEncoding()) ? new GZIPInputStream(input) : input;
                 ByteArrayOutputStream gathered = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192]; int read;
                // The bootstrap is written first so it runs before the fetched script.
                gathered.write(LegacyYouTubePolicy.bootstrap().getBytes(StandardCharsets.UTF_8));
                while ((read = decoded.read(buffer)) != -1) {
                    // The 4 MiB cap counts the bootstrap bytes too, so the fetched body gets
                    // slightly less room.
                    if (gathered.size() + read > 4 * 1024 * 1024 || SystemClock.elapsedRealtime() > deadline)
                        return original.shouldInterceptRequest(view, request);
                    gathered.write(buffer, 0, read);
                }
                Map<String, String> headers = new HashMap<>();
                // The first value of each header is kept. Length and encoding headers are dropped
                // because the body is now longer and uncompressed. The status line has a null key
                // and is skipped.
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    String name = header.getKey();
                    if (name != null && header.getValue() != null && !header.getValue().isEmpty()
                            && !Arrays.asList("content-length", "content-encoding", "transfer-encoding")
                            .contains(name.toLowerCase(Locale.ROOT))) headers.put(name, header.getValue().get(0));
                }
                byte[] bytes = gathered.toByteArray(); headers.put("Content-Length", Integer.toString(bytes.length));
                // Asks the WebView not to cache the altered copy.
                headers.put("Cache-Control", "no-store");
                // The MIME type is the part before ";", so "text/javascript; charset=utf-8"
                // becomes "text/javascript"; the charset is given as UTF-8 and the status as 200.
                return new WebResourceResponse(type.split(";")[0], "UTF-8", 200, "OK", headers, new ByteArrayInputStream(bytes));
            }
        } catch (Exception ignored) { return original.shouldInterceptRequest(view, request); }
        finally { if (connection != null) connection.disconnect(); }
    }
    @Override public WebResourceResponse shouldInterceptRequest(WebView v, String u) { return original.shouldInterceptRequest(v, u); }
    @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return original.shouldOverrideUrlLoading(v, r); }
    @Override public boolean shouldOverrideUrlLoading(WebView v, String u) { return original.shouldOverrideUrlLoading(v, u); }
    @Override public void onPageStarted(WebView v, String u, Bitmap f) { original.onPageStarted(v, u, f); }
    @Override public void onPageFinished(WebView v, String u) { original.onPageFinished(v, u); }
    @Override public void onLoadResource(WebView v, String u) { original.onLoadResource(v, u); }
    @Override public void onPageCommitVisible(WebView v, String u) { original.onPageCommitVisible(v, u); }
    @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) { original.onReceivedError(v, r, e); }
    @Override public void onReceivedError(WebView v, int c, String d, String u) { original.onReceivedError(v, c, d, u); }
    @Override public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse e) { original.onReceivedHttpError(v, r, e); }
    @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) { original.onReceivedSslError(v, h, e); }
    @Override public void onReceivedHttpAuthRequest(WebView v, HttpAuthHandler h, String host, String r) { original.onReceivedHttpAuthRequest(v, h, host, r); }
    @Override public void onReceivedClientCertRequest(WebView v, ClientCertRequest r) { original.onReceivedClientCertRequest(v, r); }
    @Override public void doUpdateVisitedHistory(WebView v, String u, boolean r) { original.doUpdateVisitedHistory(v, u, r); }
    @Override public void onFormResubmission(WebView v, Message d, Message r) { original.onFormResubmission(v, d, r); }
    @Override public boolean shouldOverrideKeyEvent(WebView v, KeyEvent e) { return original.shouldOverrideKeyEvent(v, e); }
    @Override public void onUnhandledKeyEvent(WebView v, KeyEvent e) { original.onUnhandledKeyEvent(v, e); }
    @Override public void onScaleChanged(WebView v, float oldScale, float newScale) { original.onScaleChanged(v, oldScale, newScale); }
    @Override public void onReceivedLoginRequest(WebView v, String r, String a, String r2) { original.onReceivedLoginRequest(v, r, a, r2); }
    @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) { return original.onRenderProcessGone(v, d); }
    @Override public void onSafeBrowsingHit(WebView v, WebResourceRequest r, int t, SafeBrowsingResponse b) { original.onSafeBrowsingHit(v, r, t, b); }
}
