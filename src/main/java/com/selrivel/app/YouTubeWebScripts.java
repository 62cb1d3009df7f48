/*
 * Builds JavaScript snippets to run in a YouTube web page. VIDEOS collects up to 80 visible video
 * links as a JSON array of id and title pairs, skipping repeated IDs. command wraps each
 * per-action body in a function bound to the page's first video element, which returns 'ok' or
 * 'unavailable'.
 */
package com.selrivel.app;

final class YouTubeWebScripts {
    /**
     * Titles come from the aria-label or link text, else the surrounding card's text. Whitespace
     * is collapsed and titles are cut to 180 characters, and links left without text are skipped.
     */
    static final String VIDEOS = "(function(){var out=[],seen={},links=document.querySelectorAll('a[href]');"
        + "for(var i=0;i<links.length&&out.length<80;i++){var a=links[i],m=a.href.match(/[?&]v=([A-Za-z0-9_-]{11})(?:&|$)/);"
        + "var card=a.closest?a.closest('.prince-tv-video-card,ytm-video-with-context-renderer,ytm-rich-item-renderer,ytm-compact-video-renderer,.yt-lockup-view-model'):null;var visible=card||a;"
        + "if(!m||seen[m[1]]||!visible.getClientRects().length||visible.closest('[hidden],[aria-hidden=\"true\"]'))continue;"
        + "var text=(a.getAttribute('aria-label')||a.textContent||'').replace(/\\s+/g,' ').trim();"
        + "if(!text){var p=a.closest?a.closest('ytm-video-with-context-renderer,ytm-rich-item-renderer,ytm-compact-video-renderer'):a.parentElement;"
        + "if(p)text=(p.textContent||'').replace(/\\s+/g,' ').trim();}"
        + "if(!text)continue;seen[m[1]]=1;out.push({id:m[1],title:text.substring(0,180)});}return JSON.stringify(out);})()";

    static String command(String action) {
        String script;
        switch (action) {
            case "play":
                // Toggles play and pause; a rejected play promise only sets a window flag, because
                // it settles after 'ok' is returned.
                script = "if(!v)return 'unavailable';window.__princePlayError=false;if(v.paused){"
                    + "try{var p=v.play();if(p&&p.catch)p.catch(function(){window.__princePlayError=true;});}catch(e){return 'unavailable';}"
                    + "}else v.pause();return 'ok';";
                break;
            case "back":
            case "forward":
                // Seeks 10 seconds, clamped to 0 through duration; back from 5s gives 0.
                script = "if(!v||!isFinite(v.duration)||v.duration<=0)return 'unavailable';try{v.currentTime=Math.max(0,Math.min(v.duration,v.currentTime"
                    + ("forward".equals(action) ? "+10" : "-10") + "));return 'ok';}catch(e){return 'unavailable';}";
                break;
            case "previous":
            case "next":
                // Clicks the player's next or previous button only if it exists, is enabled and is
                // rendered.
                script = "var b=document.querySelector('.ytp-" + ("next".equals(action) ? "next" : "prev")
                    + "-button');if(!b||b.getAttribute('aria-disabled')==='true'||!b.getClientRects().length)return 'unavailable';b.click();return 'ok';";
                break;
            default:
                throw new IllegalArgumentException("Unknown video control");
        }
        // v is null when the page has no video element; the play and seek bodies check for this.
        return "(function(){var v=document.querySelector('video');" + script + "})()";
    }
}
