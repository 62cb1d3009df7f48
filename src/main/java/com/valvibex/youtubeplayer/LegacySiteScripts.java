/*
 * Holds JavaScript snippets, kept as Java strings, that run in a page showing the mobile YouTube
 * watch player, along with builders for command scripts, play or unmute tap probes, and watch
 * URLs. Each snippet is an immediately invoked function whose result is a string: a status word
 * such as 'ok' or 'unavailable', an empty string meaning nothing to do, or JSON for the caller to
 * parse. The snippets use the page's first video element and the element with id movie_player,
 * calling the player's own methods where they exist and driving the bare video element otherwise
 * or as well. Snippets that return a point also report the viewport width and height, so the
 * caller can rescale the point.
 */
package com.valvibex.youtubeplayer;

import java.util.Arrays;

public final class LegacySiteScripts {
    /**
     * Applies contain-fitting only when the video sits inside the player and neither a consent
     * bump nor a consent form is on the page. In every other case it returns without changing
     * anything.
     */
    public static final String FIT = "(function(){" +
            "var v=document.querySelector('video'),p=document.getElementById('movie_player');" +
            "if(!v||!p||!p.contains(v)||document.querySelector('ytm-consent-bump-renderer,form[action*=\"consent\"]'))return;" +
            "v.style.objectFit='contain';" +
            "})()";

    /**
     * Returns a JSON snapshot of the player. playing needs readyState of at least 2, so a video
     * that is unpaused but has no current frame data reads as not playing. With no video, volume
     * reads 100. Non-finite times, such as a NaN duration before metadata loads, read as 0. A
     * media error sets the error text first. A playability status of ERROR, UNPLAYABLE or
     * LOGIN_REQUIRED then replaces it with the reason, or with the status when the reason is
     * empty.
     */
    public static final String STATE = "(function(){" +
            "var v=document.querySelector('video'),p=document.getElementById('movie_player'),r=p&&p.getPlayerResponse?p.getPlayerResponse():null;" +
            "var e=v&&v.error?'Media error '+v.error.code:'';" +
            "if(r&&r.playabilityStatus&&/^(ERROR|UNPLAYABLE|LOGIN_REQUIRED)$/.test(r.playabilityStatus.status))e=r.playabilityStatus.reason||r.playabilityStatus.status;" +
            "return JSON.stringify({found:!!v,playing:!!v&&!v.paused&&!v.ended&&v.readyState>=2,muted:!!v&&v.muted,volume:v?Math.round(v.volume*100):100,ended:!!v&&v.ended,time:v&&isFinite(v.currentTime)?v.currentTime:0,duration:v&&isFinite(v.duration)?v.duration:0,error:e});" +
            "})()";

    /**
     * Tries the standard request first and the webkit-prefixed one second, calling it with
     * f.call(v) so the video stays bound as this. A returned promise gets an empty catch so that a
     * rejection is not reported as unhandled. 'requested' means only that the call was made
     * without throwing.
     */
    public static final String FULLSCREEN = "(function(){" +
            "var v=document.querySelector('video');" +
            "if(!v)return 'unavailable';" +
            "var f=v.requestFullscreen||v.webkitRequestFullscreen;" +
            "if(!f)return 'unsupported';" +
            "try{var r=f.call(v);if(r&&r.catch)r.catch(function(){});return 'requested';}catch(e){return 'failed';}" +
            "})()";

    // Returns the centre of a visible, hittable fullscreen button. Otherwise, when a video sits in
    // the player and no consent form is shown, adds a short-lived local trigger button and returns its point.
    public static final String FULLSCREEN_TARGET = "(function(){" +
            "var a=document.querySelectorAll('.ytp-fullscreen-button,button[aria-label=\"Full screen\"],button[aria-label=\"Plein écran\"]');" +
            "for(var i=0;i<a.length;i++){var b=a[i],r=b.getBoundingClientRect(),s=window.getComputedStyle(b);" +
            "if(r.width>0&&r.height>0&&r.left>=0&&r.top>=0&&r.right<=innerWidth&&r.bottom<=innerHeight&&s.visibility!=='hidden'&&s.display!=='none'){" +
            "var x=r.left+r.width/2,y=r.top+r.height/2,h=document.elementFromPoint(x,y);" +
            "if(h===b||b.contains(h))return JSON.stringify({x:x,y:y,w:innerWidth,h:innerHeight});}}" +
            "var v=document.querySelector('video'),p=document.getElementById('movie_player');" +
            "if(!v||!p||!p.contains(v)||document.querySelector('ytm-consent-bump-renderer,form[action*=\"consent\"]'))return '';" +
            "var f=v.requestFullscreen||v.webkitRequestFullscreen;if(!f)return '';" +
            "var old=document.getElementById('prince-local-fullscreen-trigger');if(old&&old.parentNode)old.parentNode.removeChild(old);" +
            "var b=document.createElement('button');b.id='prince-local-fullscreen-trigger';b.textContent='Full screen';" +
            "b.style.cssText='position:fixed;left:8px;top:8px;width:40px;height:40px;z-index:2147483647;opacity:0.05';" +
            "b.onclick=function(){try{var r=f.call(v);if(r&&r.catch)r.catch(function(){});}catch(e){}if(b.parentNode)b.parentNode.removeChild(b);};" +
            "document.body.appendChild(b);setTimeout(function(){if(b.parentNode)b.parentNode.removeChild(b);},1200);" +
            "return JSON.stringify({x:28,y:28,w:innerWidth,h:innerHeight});" +
            "})()";
    /**
     * Collects at most 12 watch links that sit outside the player, are at least partly inside the
     * viewport, are not hidden or fully transparent, and contain an image. Each 11-character id is
     * kept once, and its first link wins. The regex accepts only https links on the m or www host
     * with v anywhere in the query, followed by &, # or the end. The title falls back from
     * aria-label to title, then text, then the image alt, then the id, and is trimmed and cut to
     * 180 characters. When nothing matches, the result is "[]".
     */
    public static final String VISIBLE_RELATED = "(function(){var p=document.getElementById('movie_player'),a=document.querySelectorAll('a[href]'),out=[],seen={};" +
            "for(var i=0;i<a.length&&out.length<12;i++){var b=a[i];if(p&&p.contains(b))continue;var r=b.getBoundingClientRect(),s=window.getComputedStyle(b);" +
            "if(r.width<=0||r.height<=0||r.bottom<=0||r.top>=innerHeight||r.right<=0||r.left>=innerWidth||s.display==='none'||s.visibility==='hidden'||Number(s.opacity)===0)continue;" +
            "var href=b.href||'',m=href.match(/^https:\\/\\/(?:m|www)\\.youtube\\.com\\/watch\\?(?:[^#]*&)?v=([A-Za-z0-9_-]{11})(?:[&#]|$)/);" +
            "if(!m||seen[m[1]]||!b.querySelector('img'))continue;var title=b.getAttribute('aria-label')||b.getAttribute('title')||b.textContent||b.querySelector('img').alt||m[1];" +
            "seen[m[1]]=true;out.push({id:m[1],title:String(title).trim().substring(0,180)});}return JSON.stringify(out);})()";

    private LegacySiteScripts() {
    }

    /**
     * Builds a script for one of six actions. Any other action, or a non-finite value such as NaN,
     * throws.
     */
    public static String command(String action, double value) {
        if (!Arrays.asList("play", "pause", "seek", "volume", "mute", "unmute").contains(action)
                || !Double.isFinite(value))
            throw new IllegalArgumentException("INVALID_MEDIA_COMMAND");
        // Negative values clamp to zero, so -5 becomes "0.0" and 30 becomes "30.0". Large values
        // can come out in exponent form, such as "1.0E7", which JavaScript also reads as a number.
        // Play, pause, mute and unmute never use the value.
        String number = Double.toString(Math.max(0d, value));
        String operation;
        switch (action) {
            case "play":
                // Asks the player to play first. If the video is still paused afterwards, it calls
                // play() directly and swallows a rejected promise.
                operation = "if(y&&typeof y.playVideo==='function')y.playVideo();"
                        + "if(v.paused){var p=v.play();if(p&&p.catch)p.catch(function(){});}";
                break;
            case "pause":
                operation = "if(y&&typeof y.pauseVideo==='function')y.pauseVideo();else v.pause();";
                break;
            case "seek":
                // Caps the seek at a finite duration, so 500 with a 300-second video seeks to 300.
                // A NaN or Infinity duration leaves the value unchanged.
                operation = "v.currentTime=Math.min(" + number + ",isFinite(v.duration)?v.duration:" + number + ");";
                break;
            case "volume":
                // The value is a percentage. For example, 40 gives video volume 0.4 and player
                // volume 40, while 150 is capped to 1 and 100.
                operation = "v.volume=Math.min(1," + number + "/100);"
                        + "if(y&&typeof y.setVolume==='function')y.setVolume(Math.min(100," + number + "));";
                break;
            case "mute":
                operation = "if(y&&typeof y.mute==='function')y.mute();v.muted=true;";
                break;
            default:
                // Only "unmute" reaches this branch, because the list above rejects every other
                // action. A volume of 0 is raised to full so that unmuting is audible.
                operation = "if(y&&typeof y.unMute==='function')y.unMute();v.muted=false;"
                        + "if(v.volume===0){v.volume=1;if(y&&typeof y.setVolume==='function')y.setVolume(100);}";
                break;
        }
        // Returns 'unavailable' without a video, 'failed' when the operation throws, and 'ok'
        // otherwise. The player element may be missing, which is why every player call is guarded
        // by y&&.
        return "(function(){var v=document.querySelector('video'),y=document.getElementById('movie_player');" +
                "if(!v)return 'unavailable';try{" + operation + "return 'ok';}catch(e){return 'failed';}})()";
    }

    // Returns the centre of a visible play or unmute control that the hit test reaches, or an
    // empty string when the video already plays (or is already audible) or no such control is found.
    public static String touchTarget(boolean unmute) {
        // The unmute selector also matches the mute button. The play selector includes English and
        // French aria labels.
        String selector = unmute ? ".ytp-unmute,.ytp-unmute-button,.ytp-mute-button"
                : ".ytp-large-play-button,.ytp-play-button,.ytm-play-button,button[aria-label=\"Play\"],button[aria-label=\"Lire\"]";
        // With no video on the page, the search still runs. A candidate must be fully inside the
        // viewport, accept pointer events, and have opacity above 0. Its centre must hit the
        // candidate or a descendant, so a control covered by an overlay is skipped. The first
        // match in document order wins.
        return "(function(){var v=document.querySelector('video');if(v&&" + (unmute ? "!v.muted&&v.volume>0" : "!v.paused") +
                ")return '';var a=document.querySelectorAll('" + selector + "');" +
                "for(var i=0;i<a.length;i++){var b=a[i],r=b.getBoundingClientRect(),s=window.getComputedStyle(b);" +
                "if(r.width>0&&r.height>0&&s.visibility!=='hidden'&&s.display!=='none'&&s.pointerEvents!=='none'&&Number(s.opacity)>0&&r.left>=0&&r.top>=0&&r.right<=innerWidth&&r.bottom<=innerHeight){" +
                "var x=r.left+r.width/2,y=r.top+r.height/2,hit=document.elementFromPoint(x,y);" +
                "if(hit===b||b.contains(hit))return JSON.stringify({x:x,y:y,w:innerWidth,h:innerHeight});}}return '';})()";
    }

    /**
     * Accepts only 11 characters from [A-Za-z0-9_-], the same set the related-link regex extracts.
     * Null or any other input throws.
     */
    public static String videoUrl(String videoId) {
        if (videoId == null || !videoId.matches("[A-Za-z0-9_-]{11}"))
            throw new IllegalArgumentException("INVALID_VIDEO");
        return "https://m.youtube.com/watch?v=" + videoId;
    }
}
