/*
 * Controls playback, sound, fullscreen and volume of the video in a page shown by a WebView. It
 * injects scripts, reads their JSON replies and sends synthetic touches at points the page
 * reports. Each public method takes a Guard that is checked before acting and again in every
 * asynchronous callback, so replies that arrive after the guard turns false are dropped. toggle
 * and toggleSound first read a status snapshot and then either send a page command or fall back to
 * request. request goes through tap, which runs a locating script, touches the mapped point, and
 * after 150 ms runs a follow-up script and restores focus.
 */
package com.valvibex.youtubeplayer;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public final class LegacyRemoteControls {
    /**
     * Validity check supplied by the caller. Once it returns false, every method here and its
     * pending callbacks stop without touching the page.
     */
    public interface Guard {
        boolean valid();
    }

    public static void toggle(WebView view, Guard guard) {
        // The status script returns JSON.stringify output, so the callback receives a JSON-encoded
        // string literal. That literal must be tokenized once before the inner object can be
        // parsed. "playing" needs a video that is not paused, not ended and has readyState of at
        // least 2.
        view.evaluateJavascript("(function(){var v=document.querySelector('video'),p=document.getElementById('movie_player'),r=p&&p.getPlayerResponse?p.getPlayerResponse():null;var e=v&&v.error?'Media error '+v.error.code:'';if(r&&r.playabilityStatus&&/^(ERROR|UNPLAYABLE|LOGIN_REQUIRED)$/.test(r.playabilityStatus.status))e=r.playabilityStatus.reason||r.playabilityStatus.status;return JSON.stringify({found:!!v,playing:!!v&&!v.paused&&!v.ended&&v.readyState>=2,muted:!!v&&v.muted,volume:v?Math.round(v.volume*100):100,ended:!!v&&v.ended,time:v&&isFinite(v.currentTime)?v.currentTime:0,duration:v&&isFinite(v.duration)?v.duration:0,error:e});})()", result -> {
            if (!guard.valid()) return;
            try {
                // nextValue unwraps the outer string literal. A null or non-string result falls
                // through to the play request below.
                Object value = new org.json.JSONTokener(result).nextValue();
                if (value instanceof String && new org.json.JSONObject((String) value).optBoolean("playing")) {
                    view.evaluateJavascript(LegacySiteScripts.command("pause", 0), null);
                } else {
                    // No video, a video that is not playing, or an unparsable reply all lead to a
                    // tap-based play request.
                    request(view, false, guard);
                }
            } catch (Exception ignored) {
                request(view, false, guard);
            }
        });
    }

    public static void play(WebView view, Guard guard) {
        request(view, false, guard);
    }

    /**
     * If the system music stream is at level 0, it is raised to a quarter of its maximum, with a
     * floor of 1; for example, a maximum of 15 gives 3. A SecurityException is swallowed so that
     * the page-side unmute request still runs.
     */
    public static void sound(WebView view, Guard guard) {
        if (!guard.valid()) return;
        AudioManager manager = (AudioManager) view.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (manager != null) {
            try {
                manager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                if (manager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                    manager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(1, manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 4), AudioManager.FLAG_SHOW_UI);
                }
            } catch (SecurityException ignored) {}
        }
        request(view, true, guard);
    }

    public static void fullscreen(WebView view, Guard guard) {
        // The locating script first looks for a fullscreen button that is visible, fully inside
        // the viewport and not covered at its centre, and returns that centre. Otherwise, if a
        // video sits inside the player, no consent form is shown and the fullscreen API exists, it
        // adds a near-transparent 40x40 button at 8,8 that calls the API when clicked. It returns
        // that button's centre (28,28) and removes the button after 1200 ms. The follow-up script
        // calls the fullscreen API directly as a second attempt.
        tap(view, "(function(){var a=document.querySelectorAll('.ytp-fullscreen-button,button[aria-label=\"Full screen\"],button[aria-label=\"Plein écran\"]');for(var i=0;i<a.length;i++){var b=a[i],r=b.getBoundingClientRect(),s=window.getComputedStyle(b);if(r.width>0&&r.height>0&&r.left>=0&&r.top>=0&&r.right<=innerWidth&&r.bottom<=innerHeight&&s.visibility!=='hidden'&&s.display!=='none'){var x=r.left+r.width/2,y=r.top+r.height/2,h=document.elementFromPoint(x,y);if(h===b||b.contains(h))return JSON.stringify({x:x,y:y,w:innerWidth,h:innerHeight});}}var v=document.querySelector('video'),p=document.getElementById('movie_player');if(!v||!p||!p.contains(v)||document.querySelector('ytm-consent-bump-renderer,form[action*=\"consent\"]'))return '';var f=v.requestFullscreen||v.webkitRequestFullscreen;if(!f)return '';var old=document.getElementById('prince-local-fullscreen-trigger');if(old&&old.parentNode)old.parentNode.removeChild(old);var b=document.createElement('button');b.id='prince-local-fullscreen-trigger';b.textContent='Full screen';b.style.cssText='position:fixed;left:8px;top:8px;width:40px;height:40px;z-index:2147483647;opacity:0.05';b.onclick=function(){try{var r=f.call(v);if(r&&r.catch)r.catch(function(){});}catch(e){}if(b.parentNode)b.parentNode.removeChild(b);};document.body.appendChild(b);setTimeout(function(){if(b.parentNode)b.parentNode.removeChild(b);},1200);return JSON.stringify({x:28,y:28,w:innerWidth,h:innerHeight});})()", "(function(){var v=document.querySelector('video');if(!v)return 'unavailable';var f=v.requestFullscreen||v.webkitRequestFullscreen;if(!f)return 'unsupported';try{var r=f.call(v);if(r&&r.catch)r.catch(function(){});return 'requested';}catch(e){return 'failed';}})()", guard);
    }

    public static int volumePercent(WebView view) {
        AudioManager manager = (AudioManager) view.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Returns 0 when there is no audio service. Otherwise LegacyVolumePolicy converts the
        // current and maximum stream levels into a percentage.
        return manager == null ? 0 : LegacyVolumePolicy.percent(manager.getStreamVolume(AudioManager.STREAM_MUSIC), manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    public static void volume(WebView view, int direction, Guard guard) {
        // A direction of 0 does nothing; the sign of direction selects the step that
        // LegacyVolumePolicy.target applies.
        if (!guard.valid() || direction == 0) return; AudioManager m = (AudioManager) view.getContext().getSystemService(Context.AUDIO_SERVICE); if (m == null) return;
        // If the system refuses the new level, the page is left untouched.
        int volume = LegacyVolumePolicy.target(m.getStreamVolume(AudioManager.STREAM_MUSIC), m.getStreamMaxVolume(AudioManager.STREAM_MUSIC), direction); try { m.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI); } catch (SecurityException ignored) { return; }
        // Setting the page volume to 100 leaves loudness to the system stream alone. A step up
        // also runs sound, so a muted page or a zero stream is unmuted.
        view.evaluateJavascript(LegacySiteScripts.command("volume", 100), null); if (direction > 0) sound(view, guard);
    }

    public static void toggleSound(WebView view, Guard guard) {
        view.evaluateJavascript("(function(){var v=document.querySelector('video'),p=document.getElementById('movie_player'),r=p&&p.getPlayerResponse?p.getPlayerResponse():null;var e=v&&v.error?'Media error '+v.error.code:'';if(r&&r.playabilityStatus&&/^(ERROR|UNPLAYABLE|LOGIN_REQUIRED)$/.test(r.playabilityStatus.status))e=r.playabilityStatus.reason||r.playabilityStatus.status;return JSON.stringify({found:!!v,playing:!!v&&!v.paused&&!v.ended&&v.readyState>=2,muted:!!v&&v.muted,volume:v?Math.round(v.volume*100):100,ended:!!v&&v.ended,time:v&&isFinite(v.currentTime)?v.currentTime:0,duration:v&&isFinite(v.duration)?v.duration:0,error:e});})()", result -> {
            if (!guard.valid()) return;
            // A muted page is unmuted through sound; otherwise the page is muted by command. A
            // parse failure defaults to unmuting.
            try { Object value = new org.json.JSONTokener(result).nextValue(); if (value instanceof String && new org.json.JSONObject((String) value).optBoolean("muted")) sound(view, guard); else view.evaluateJavascript(LegacySiteScripts.command("mute", 0), null); }
            catch (Exception ignored) { sound(view, guard); }
        });
    }

    private static void request(WebView view, boolean unmute, Guard guard) {
        // unmute selects both the touch target the page reports and the follow-up command.
        tap(view, LegacySiteScripts.touchTarget(unmute), LegacySiteScripts.command(unmute ? "unmute" : "play", 0), guard);
    }

    private static void tap(WebView view, String script, String followUp, Guard guard) {
        if (!guard.valid()) return;
        // Unwrap context wrappers to reach the hosting activity and remember its focused view.
        Context context = view.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) context = ((ContextWrapper) context).getBaseContext();
        // The focused view is captured before the touch so it can be given focus back afterwards.
        // The loop above stops at the first Activity or at the first context that is not a
        // wrapper.
        View focus = context instanceof Activity ? ((Activity) context).getCurrentFocus() : null;
        view.evaluateJavascript(script, result -> { if (!guard.valid()) return; try {
            Object value = new org.json.JSONTokener(result).nextValue();
            // The reply must be a non-empty JSON string holding a point plus the page viewport
            // size. LegacyTouchTarget.point maps it into view pixels, and a null result skips the
            // touch. Down and up share one down time, with up 40 ms later. Both events are
            // recycled in finally, even if dispatch throws.
            if (value instanceof String && !((String) value).isEmpty()) { org.json.JSONObject box = new org.json.JSONObject((String) value); float[] point = LegacyTouchTarget.point(box.optDouble("x"), box.optDouble("y"), box.optDouble("w"), box.optDouble("h"), view.getWidth(), view.getHeight()); if (point != null) { long now = SystemClock.uptimeMillis(); MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0), up = MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, point[0], point[1], 0); try { view.dispatchTouchEvent(down); view.dispatchTouchEvent(up); } finally { down.recycle(); up.recycle(); } } }
        } catch (Exception ignored) {} view.postDelayed(() -> { if (!guard.valid()) return; view.evaluateJavascript(followUp, null); if (focus != null && focus.isShown() && focus != view) focus.requestFocus(); }, 150); });
    }
}
