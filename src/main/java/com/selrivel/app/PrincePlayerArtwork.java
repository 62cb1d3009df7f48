/*
 * Picks and loads movie and series artwork into ImageViews, and for backdrops also fetches remote
 * detail artwork through the activity's API by reflection. load shows a local image at once, then
 * tags the view with a fresh request token. It sends a dynamic-proxy callback whose answers are
 * applied only while that token, the activity and the kids-profile flag are unchanged. cancel
 * invalidates pending replies by replacing the token. show resolves URLs through the activity's
 * api object and, for backdrops, may swap in rotating custom images. backgroundUrl routes external
 * URLs through the /api/img endpoint with background=1.
 */
package com.selrivel.app;

import android.app.Activity;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.widget.ImageView;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

final class PrincePlayerArtwork {
    private static final int REQUEST = 2129657879;

    private PrincePlayerArtwork() {}

    /**
     * Turns a bracketed year into parentheses, then drops other bracketed text and quality tags,
     * and collapses spaces. For example, "Film [2019] [HD] 4K" becomes "Film (2019)".
     */
    static String title(String value) {
        return value.replaceAll("\\[((?:19|20)\\d{2})\\]", "($1)")
                .replaceAll("\\[[^\\]]*\\]", " ")
                .replaceAll("(?i)\\b(4K|UHD|FHD|HD|MULTI|BLURAY|WEB-DL)\\b", " ")
                .replaceAll("\\s+", " ").trim();
    }

    static void load(Activity activity, ImageView image, JSONObject item, String kind,
                     boolean backdrop) {
        // Cancelling first means a slower reply from an earlier item can never overwrite this one.
        cancel(image);
        if (!"movie".equals(kind) && !"series".equals(kind)) return;
        // Posters prefer image/poster/cover. Backdrops, and every image under the "shahid" theme,
        // try the backdrop field first.
        String local = !backdrop && !"shahid".equals(PrincePlayerTheme.theme(activity))
                ? firstImage(item, "image", "poster", "cover")
                : firstImage(item, "backdrop", "image", "poster", "cover");
        show(activity, image, local, title(item.optString("name")), kind, backdrop);
        if (!backdrop || item.optString("id").isEmpty()) return;
        Object request = new Object();
        image.setTag(REQUEST, request);
        // The kids flag is captured now so that a reply arriving after a profile switch is
        // dropped.
        boolean kids = Boolean.TRUE.equals(PrincePlayerIntro.scall("com.selrivel.app.NativeProfiles", "kids", activity));
        try {
            Class<?> cb = Class.forName("com.selrivel.app.TvApi$Callback");
            // The detail callback is answered only while this request and the kids profile are still current.
            Object callback = Proxy.newProxyInstance(cb.getClassLoader(), new Class<?>[] {cb},
                    (proxy, method, arguments) -> {
                        String name = method.getName();
                        // Object methods are answered locally, with identity semantics, so the
                        // proxy can sit safely in hash-based collections.
                        if (method.getDeclaringClass() == Object.class) {
                            if ("hashCode".equals(name)) return System.identityHashCode(proxy);
                            if ("equals".equals(name)) return proxy == arguments[0];
                            return "Prince artwork callback";
                        }
                        boolean current = !activity.isFinishing() && !activity.isDestroyed()
                                && image.getTag(REQUEST) == request
                                && kids == Boolean.TRUE.equals(PrincePlayerIntro.scall(
                                "com.selrivel.app.NativeProfiles", "kids", activity));
                        if ("current".equals(name) || "attach".equals(name)) return current;
                        if ("success".equals(name) && current && arguments != null
                                && arguments[0] instanceof JSONObject) {
                            String remote = firstImage((JSONObject) arguments[0], "backdrop", "poster");
                            // Views are updated only on the UI thread through post(), with the
                            // token, activity and kids checks repeated there because the state may
                            // have changed while the task was queued.
                            if (!remote.isEmpty()) image.post(() -> {
                                if (image.getTag(REQUEST) != request || activity.isFinishing()
                                        || activity.isDestroyed()) return;
                                boolean currentKids = Boolean.TRUE.equals(PrincePlayerIntro.scall(
                                        "com.selrivel.app.NativeProfiles", "kids", activity));
                                if (kids != currentKids) return;
                                show(activity, image, remote,
                                        title(item.optString("name")), kind, backdrop);
                            });
                            image.post(() -> {
                                if (image.getTag(REQUEST) == request) {
                                    PrincePlayerVideoBackdrop.metadata(image,
                                            (JSONObject) arguments[0]);
                                }
                            });
                        }
                        if ("failure".equals(name) && current) {
                            image.setContentDescription(item.optString("name") + PrincePlayerLanguage.t(activity, " — تعذر جلب صورة إضافية؛ الصورة من المصدر أو IMDb إن توفرت"));
                        }
                        return null;
                    });
            // getDeclaredMethod looks only at the activity's own class. An activity without its
            // own get(String, Callback) lands in the catch and just gets a fallback content
            // description.
            Method detail = activity.getClass().getDeclaredMethod("get", String.class, cb);
            detail.setAccessible(true);
            detail.invoke(activity, "?action=detail&kind=" + kind + "&id="
                    + Uri.encode(item.optString("id")), callback);
        } catch (ReflectiveOperationException error) {
            image.setContentDescription(item.optString("name") + PrincePlayerLanguage.t(activity, " — الصورة من المصدر أو IMDb إن توفرت"));
        }
    }

    static void cancel(ImageView image) {
        image.setTag(REQUEST, new Object());
    }

    /**
     * Returns the first named field that is non-empty and not the literal "null", or "" if none
     * qualifies.
     */
    private static String firstImage(JSONObject object, String... names) {
        for (String name : names) {
            String value = object.optString(name, "");
            if (!value.isEmpty() && !"null".equals(value)) return value;
        }
        return "";
    }

    /**
     * Leaves non-HTTP values unchanged. A URL already on the image endpoint's scheme and host
     * keeps all its query values except background, and then gets background=1 exactly once. For
     * example, ".../api/img?u=abc&background=0" becomes ".../api/img?u=abc&background=1".
     */
    static String backgroundUrl(Object api, String url) {
        if (!url.startsWith("https://") && !url.startsWith("http://")) return url;
        Uri source = Uri.parse(url);
        Object absolute = PrincePlayerIntro.call(api, "absolute", "/api/img");
        if (absolute instanceof String) {
            Uri local = Uri.parse((String) absolute);
            if (Objects.equals(local.getScheme(), source.getScheme())
                    && Objects.equals(local.getAuthority(), source.getAuthority())) {
                if (!Objects.equals(local.getPath(), source.getPath())
                        || source.getQueryParameter("u") == null) return url;
                Uri.Builder rewritten = source.buildUpon().clearQuery();
                for (String name : source.getQueryParameterNames()) {
                    if ("background".equals(name)) continue;
                    for (String item : source.getQueryParameters(name)) rewritten.appendQueryParameter(name, item);
                }
                return rewritten.appendQueryParameter("background", "1").build().toString();
            }
        }
        // Any other remote URL is sent as URL-safe Base64 without padding or line breaks in the u
        // parameter. If the api object does not return a String, the original URL is used.
        String encoded = Base64.encodeToString(url.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        Object proxy = PrincePlayerIntro.call(api, "absolute",
                "/api/img?u=" + encoded + "&background=1");
        return proxy instanceof String ? (String) proxy : url;
    }

    private static void show(Activity activity, ImageView image, String url, String label,
                             String kind, boolean backdrop) {
        if (backdrop) {
            // A screen kind stored on the view overrides the item's kind when choosing backdrop
            // settings.
            Object current = image.getTag(2129658424);
            String screenKind = current instanceof String ? (String) current : kind;
            JSONObject settings = PrincePlayerVideoBackdrop.settings(activity, screenKind);
            String slots = PrincePlayerVideoBackdrop.kids(activity) ? "kidsImages" : "images";
            JSONArray customImages = settings.optJSONArray(slots);
            if (customImages != null && customImages.length() > 0
                    && ("custom".equals(settings.optString("mode")) || url.isEmpty())) {
                // Custom images rotate every 9 seconds of uptime. For example, at 40000 ms with 3
                // images the index is (40000/9000)%3 = 1.
                url = customImages.optString((int) ((SystemClock.uptimeMillis() / 9000) % customImages.length()), url);
            }
        }
        Object api = PrincePlayerIntro.get(activity, "api");
        Object images = PrincePlayerIntro.get(activity, "images");
        Object direct = url.isEmpty() ? "" : PrincePlayerIntro.call(api, "absolute", url);
        url = direct == null ? url : direct.toString();
        if (backdrop) {
            image.setImageDrawable(null);
            // A plain HTTP(S) URL left in the untagged slot is cleared before the new background
            // load begins.
            Object oldUrl = image.getTag();
            if (oldUrl instanceof String && (((String) oldUrl).startsWith("https://")
                    || ((String) oldUrl).startsWith("http://"))) {
                image.setTag(null);
            }
            if (!url.isEmpty()) {
                PrincePlayerIntro.call(images, "loadBackground", image, backgroundUrl(api, url));
            }
        } else {
            PrincePlayerIntro.call(images, "loadArtwork", image, url, label, kind);
        }
        image.setContentDescription(label);
    }
}
