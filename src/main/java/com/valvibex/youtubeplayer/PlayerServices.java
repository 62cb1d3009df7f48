/*
 * Makes the player's network calls: config and search through the site's /api/youtube-player
 * endpoint, or a direct YouTube Data API search when a personal key is stored. Every request goes
 * through request(), which reads at most 256 KiB and parses JSON. It turns each non-200 reply into
 * a Failure whose code has passed PlayerSearchFailure.safe. The personal-key path rebuilds
 * Google's items into a videos array of id, title, channel and thumbnail entries.
 */
package com.valvibex.youtubeplayer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class PlayerServices {
    static final class Failure extends Exception {
        final String code;
        /**
         * The code also serves as the exception message, so getMessage() matches code.
         */
        Failure(String code) { super(code); this.code = code; }
    }

    static String origin() {
        // Strips every trailing slash so that paths starting with / join cleanly; a site URL
        // ending in two slashes loses both.
        return com.selrivel.app.BuildConfig.TV_SITE_URL.replaceAll("/+$", "");
    }

    static JSONObject json(String path) throws Exception {
        // Refuses any path outside the player API before a URL is built.
        if (!path.startsWith("/api/youtube-player")) throw new SecurityException("Player endpoint only");
        return request(new URL(origin() + path), null, null);
    }

    static JSONObject search(Context context, String query) throws Exception {
        // Navigator mode applies only when the caller is a PlayerActivity with legacyNavigation
        // set; any other context searches in normal mode.
        boolean navigator = context instanceof PlayerActivity
                && ((PlayerActivity) context).legacyNavigation;
        return search(context, query, navigator);
    }

    static JSONObject search(Context context, String query, boolean navigator) throws Exception {
        String param = navigator ? "&mode=navigator" : "";
        // The owner's config is checked first on both paths, so a disabled player also blocks
        // personal-key searches.
        JSONObject config = json("/api/youtube-player?action=config" + param);
        if (!config.optBoolean("enabled", false)) throw new Failure("YOUTUBE_PLAYER_DISABLED_BY_OWNER");
        final String personal;
        try {
            personal = PersonalKeyVault.read(context);
        } catch (Exception storage) {
            // A vault read failure gets its own code instead of being treated as having no key.
            throw new Failure("PLAYER_KEY_STORAGE");
        }
        // With no personal key the search goes to the site. The mode parameter is sent only there
        // and never to Google.
        if (personal == null) {
            return json("/api/youtube-player?action=search&q="
                    + URLEncoder.encode(query, "UTF-8") + param);
        }

        // The saved key is the authority. Never fall back to the panel key after it fails.
        JSONObject response = request(new URL("https://www.googleapis.com/youtube/v3/search?part=snippet&type=video&videoEmbeddable=true&maxResults=12&q="
                + URLEncoder.encode(query, "UTF-8")), personal, context);
        JSONArray source = response.optJSONArray("items");
        JSONArray videos = new JSONArray();
        // Stops at 12 accepted videos. It skips null items, items without a snippet, and ids that
        // fail ID_RE; a missing id object becomes an empty string and is checked the same way.
        for (int i = 0; source != null && i < source.length() && videos.length() < 12; i++) {
            JSONObject item = source.optJSONObject(i);
            if (item == null) continue;
            JSONObject id = item.optJSONObject("id");
            JSONObject snippet = item.optJSONObject("snippet");
            String video = id == null ? "" : id.optString("videoId");
            if (!PlayerActivity.ID_RE.matcher(video).matches() || snippet == null) continue;
            videos.put(new JSONObject()
                    .put("id", video)
                    .put("title", snippet.optString("title", video))
                    .put("channel", snippet.optString("channelTitle", "YouTube"))
                    .put("thumbnail", "https://i.ytimg.com/vi/" + video + "/hqdefault.jpg"));
        }
        return new JSONObject().put("videos", videos);
    }

    private static JSONObject request(URL url, String personal, Context context) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(15000);
        // Redirects are not followed, so a 3xx reply counts as a non-200 and is handled as an
        // error.
        connection.setInstanceFollowRedirects(false);
        if (personal != null) {
            connection.setRequestProperty("X-Goog-Api-Key", personal);
            PackageInfo package_ = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            Signature[] certificates = package_.signingInfo == null ? null
                    : package_.signingInfo.getApkContentsSigners();
            if (certificates == null || certificates.length == 0) {
                throw new Failure("PLAYER_SERVICE_UNAVAILABLE");
            }
            // The first signing certificate is hashed with SHA-1 and written as 40 uppercase hex
            // digits with no separators, so a byte 0x0a becomes 0A. Together with the package
            // name, this lets Google accept a key restricted to this Android app.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(certificates[0].toByteArray());
            StringBuilder certificate = new StringBuilder();
            for (byte value : digest) certificate.append(String.format(Locale.ROOT, "%02X", value & 0xff));
            connection.setRequestProperty("X-Android-Package", context.getPackageName());
            connection.setRequestProperty("X-Android-Cert", certificate.toString());
        }
        try {
            int status = connection.getResponseCode();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = status == 200
                    ? connection.getInputStream() : connection.getErrorStream()) {
                if (input == null) throw new Failure("PLAYER_SERVICE_UNAVAILABLE");
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) >= 0) {
                    // Stops reading once the running size would pass 262,144 bytes.
                    if (body.size() + count > 256 * 1024) throw new Exception("PLAYER_RESPONSE_TOO_LARGE");
                    body.write(buffer, 0, count);
                }
            }
            JSONObject object = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            if (status != 200) {
                String fallback = "PLAYER_SERVICE_UNAVAILABLE";
                Object error = object.opt("error");
                // A string error is taken as a code from the site and is still filtered by safe()
                // below.
                if (error instanceof String) fallback = (String) error;
                if (error instanceof JSONObject) {
                    JSONObject googleError = (JSONObject) error;
                    JSONArray oldErrors = googleError.optJSONArray("errors");
                    JSONArray details = googleError.optJSONArray("details");
                    String reason = oldErrors == null || oldErrors.optJSONObject(0) == null ? ""
                            : oldErrors.optJSONObject(0).optString("reason");
                    // The first non-empty details reason overrides errors[0].reason. For example,
                    // errors[0] forbidden with details[0] API_KEY_INVALID maps to
                    // YOUTUBE_API_KEY_INVALID.
                    for (int i = 0; details != null && i < details.length(); i++) {
                        JSONObject detail = details.optJSONObject(i);
                        if (detail != null && !detail.optString("reason").isEmpty()) {
                            reason = detail.optString("reason");
                            break;
                        }
                    }
                    fallback = PlayerSearchFailure.google(reason, status);
                }
                throw new Failure(PlayerSearchFailure.safe(fallback));
            }
            return object;
        } catch (IOException e) {
            // Any I/O error, including a failed connect or a timeout, becomes
            // PLAYER_NETWORK_UNAVAILABLE. Failure and JSON parse errors are not IOExceptions and
            // pass through unchanged.
            throw new Failure("PLAYER_NETWORK_UNAVAILABLE");
        } finally {
            connection.disconnect();
        }
    }

}
