/*
 * Classifies a dotted version string by its leading number and supplies a script that adds a few
 * JavaScript built-ins when they are missing. It also checks that a script URL is an https embed
 * bundle, and splices an initial video id and that script into player HTML. The two-argument html
 * inserts the id before a placeholder marker and then hands the result to the one-argument html,
 * which puts the script right after each literal <head>.
 */
package com.valvibex.youtubeplayer;

import java.net.URI;

public final class LegacyYouTubePolicy {
    private LegacyYouTubePolicy() {
    }

    /**
     * Parses the text before the first dot, so "69.0.3497" gives 69 and "7" gives 7. Null, empty
     * or non-numeric input lands in the catch and gives 0.
     */
    public static int major(String version) {
        try {
            return Integer.parseInt(version.split("\\.")[0]);
        } catch (Exception ignored) {
            return 0;
        }
    }

    public static boolean supported(String version) {
        return major(version) >= 66;
    }

    public static boolean legacy(String version) {
        int m = major(version);
        // Majors 66 through 70 are legacy, which is a subset of supported. Majors of 71 and above
        // are supported but not legacy, and 0 (unparsable) is neither.
        return m >= 66 && m < 71;
    }

    public static String bootstrap() {
        // Each shim is installed only when the built-in is absent. queueMicrotask rethrows a
        // callback's error from a timeout, so the error surfaces as uncaught instead of being lost
        // in the promise. fromEntries uses the iterator protocol where Symbol exists, closes the
        // iterator on error, and uses defineProperty so keys like __proto__ become own properties.
        // flat defaults to depth 1, turns NaN or a negative depth into 0, and skips holes.
        return "(function(w){if(!w.globalThis)w.globalThis=w;" +
                "if(!w.queueMicrotask&&w.Promise)w.queueMicrotask=function(f){Promise.resolve().then(f).catch(function(e){setTimeout(function(){throw e;},0);});};" +
                "if(!Object.fromEntries)Object.fromEntries=function(xs){if(xs==null)throw new TypeError('Expected iterable');var o={},it=typeof Symbol!=='undefined'&&xs[Symbol.iterator],step;function put(e){if(e===null||(typeof e!=='object'&&typeof e!=='function'))throw new TypeError('Expected entry');Object.defineProperty(o,e[0],{value:e[1],writable:true,enumerable:true,configurable:true});}if(it){it=it.call(xs);try{while(!(step=it.next()).done)put(step.value);}catch(e){if(it.return)it.return();throw e;}}else if(Array.isArray(xs)){for(var i=0;i<xs.length;i++)put(xs[i]);}else throw new TypeError('Expected iterable');return o;};" +
                "if(!Array.prototype.flat)Array.prototype.flat=function(d){var out=[];d=d===undefined?1:Math.max(0,Math.floor(Number(d)||0));function add(a,n){for(var i=0;i<a.length;i++)if(i in a){if(n>0&&Array.isArray(a[i]))add(a[i],n-1);else out.push(a[i]);}}add(this,d);return out;};" +
                "if(!Array.prototype.flatMap)Array.prototype.flatMap=function(f,t){return this.map(f,t).flat(1);};" +
                "})(window);\n";
    }

    /**
     * Accepts only the YouTube embed ES5 bundle path on the standard HTTPS origin.
     */
    public static boolean embedScript(String url) {
        try {
            URI uri = new URI(url);
            return "https".equals(uri.getScheme()) && "www.youtube.com".equals(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && uri.getUserInfo() == null
                    && uri.getPath().startsWith("/s/_/ytembeds/_/js/")
                    && uri.getPath().contains(".es5.");
        } catch (Exception ignored) {
            return false;
        }
    }

    public static String html(String html) {
        // Only the exact text <head> counts, so a head tag with attributes throws.
        if (!html.contains("<head>"))
            throw new IllegalArgumentException("PLAYER_HTML_HEAD_MISSING");
        return html.replace("<head>", "<head><script>" + bootstrap() + "</script>");
    }

    /**
     * Adds the initial video ID in front of the player options marker, then injects the
     * compatibility bootstrap.
     */
    public static String html(String html, String videoId) {
        // The id is placed inside a quoted JavaScript literal. The restricted character set keeps
        // any quote or line break out of it.
        if (videoId == null || !videoId.matches("[A-Za-z0-9_-]{11}"))
            throw new IllegalArgumentException("INVALID_INITIAL_VIDEO");
        String marker = "playerVars: <<injectedPlayerVars>>";
        if (!html.contains(marker))
            throw new IllegalArgumentException("PLAYER_OPTIONS_MARKER_MISSING");
        // The marker stays after the id, so a later replacement of <<injectedPlayerVars>> still
        // finds it. The result reads "videoId: '<id>'," followed by a newline and the marker.
        return html(html.replace(marker, "videoId: '" + videoId + "',\n" + marker));
    }
}
