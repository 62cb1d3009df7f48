/*
 * Plays muted preview clips on a TextureView on catalog screens, taking the clips from branding
 * settings per section and per kids or adults profile. install adds the view only under the
 * "shahid" theme when the profile mode is not off, and select and metadata find it by tag and pass
 * it the focused item. choices turns that item into a deduplicated URL list. start builds a
 * MediaPlayer on a shared worker thread while the mutable state changes only on the main thread,
 * and every callback carries a generation number so results from a stopped attempt are dropped.
 * Clips rotate when they end or after 30 seconds, and broken or sub-full-HD clips are skipped.
 */
package com.selrivel.app;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class PrincePlayerVideoBackdrop extends TextureView implements TextureView.SurfaceTextureListener {
    static final int SECTION=2129658424;
    /**
     * install, select and metadata locate the backdrop through this view tag.
     */
    static final String TAG="prince-video-backdrop";
    /**
     * One daemon worker is shared by every backdrop, so player creation, preparation and release
     * run one at a time and off the main thread.
     */
    private static final ExecutorService WORK=Executors.newSingleThreadExecutor(r -> {
        Thread thread=new Thread(r, "prince-preview"); thread.setDaemon(true); return thread;
    });
    /**
     * The mutable player fields are changed only in code running on this main-thread handler; the
     * worker works on local copies.
     */
    private final Handler main=new Handler(Looper.getMainLooper());
    /**
     * child and api are captured at construction, and current() compares them with live values so
     * a profile switch or a new api object halts playback.
     */
    private final Activity app; private final String section; private final boolean child; private final Object api;
    private MediaPlayer player; private Surface surface; private JSONObject item=new JSONObject(), metadata=new JSONObject();
    /**
     * generation is bumped by every start and stop and acts as a token that callbacks compare with
     * the value they captured; identity holds the key of the last selection so that repeat
     * selections are ignored.
     */
    private String kind="movie", identity=""; private List<String> urls=new ArrayList<>(); private int index, failures, generation;
    private boolean attached, starting;
    /**
     * timeout skips a clip that has not prepared within 10 seconds, and rotate moves on after 30
     * seconds of playback.
     */
    private final Runnable timeout=() -> advance(true), rotate=() -> advance(false);
    private PrincePlayerVideoBackdrop(Activity owner, String catalog) {
        super(owner); app=owner; section=catalog; child=kids(owner); api=PrincePlayerIntro.get(owner, "api"); setTag(TAG);
        // Starts fully transparent; alpha becomes 1 only once a full-HD frame renders.
        setFocusable(false); setClickable(false); setOpaque(false); setAlpha(0); setSurfaceTextureListener(this);
    }
    static PrincePlayerVideoBackdrop install(Activity app, ViewGroup parent, String section) {
        if(!"shahid".equals(PrincePlayerTheme.theme(app))) return null;
        JSONObject background=settings(app, section), profile=background.optJSONObject("videoBackground");
        JSONObject spec=profile==null?null:profile.optJSONObject(kids(app)?"kids":"adults");
        // A missing profile spec or mode "off" means no view is created, and the caller gets null.
        if(spec==null||"off".equals(spec.optString("mode", "off"))) return null;
        PrincePlayerVideoBackdrop view=new PrincePlayerVideoBackdrop(app, section);
        if(parent instanceof PrincePlayerUi.PrincePlayerStage) ((PrincePlayerUi.PrincePlayerStage)parent).add(view, 0, 0, 1024, 454); else parent.addView(view, new FrameLayout.LayoutParams(-1, -1));
        return view;
    }
    /**
     * Any result other than Boolean.TRUE from the reflective call, including null, counts as an
     * adults profile.
     */
    static boolean kids(Activity context) { return Boolean.TRUE.equals(PrincePlayerIntro.scall("com.selrivel.app.NativeProfiles", "kids", context)); }
    static JSONObject settings(Activity context, String section) {
        Object brand=PrincePlayerIntro.get(context, "brand");
        JSONObject experience=brand instanceof JSONObject?((JSONObject)brand).optJSONObject("experience"):null, all=brand instanceof JSONObject?((JSONObject)brand).optJSONObject("catalogBackgrounds"):null;
        // catalogBackgrounds wins over experience.backgrounds, and an absent brand, map or section
        // yields an empty object, so callers never see null.
        if(all==null&&experience!=null) all=experience.optJSONObject("backgrounds"); JSONObject result=all==null?null:all.optJSONObject(section);
        return result==null?new JSONObject():result;
    }
    /** Accepts bundled gallery clips or public HTTPS mp4/m3u8 addresses only. */
    static boolean playable(String value) {
        // Anything over 1500 characters is rejected before parsing.
        if(value==null||value.length()>1500) return false;
        if(value.matches("^/api/brand/gallery-\\d+\\.mp4$")) return true;
        Uri uri=Uri.parse(value); String host=uri.getHost(), path=uri.getPath();
        return "https".equals(uri.getScheme())&&host!=null&&uri.getUserInfo()==null&&(uri.getPort()==-1||uri.getPort()==443)&&!host.contains(":")&&!host.contains("[")&&!host.contains("]")&&!host.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")&&!host.equals("localhost")&&!host.endsWith(".local")&&!host.endsWith(".localhost")&&path!=null&&path.toLowerCase(Locale.ROOT).matches(".*\\.(mp4|m3u8)$");
    }
    static List<String> choices(JSONObject background, boolean child, JSONObject item, JSONObject details) {
        JSONObject profile=background.optJSONObject("videoBackground"), spec=profile==null?null:profile.optJSONObject(child?"kids":"adults");
        // The LinkedHashSet drops duplicate URLs while keeping first-seen order.
        LinkedHashSet<String> out=new LinkedHashSet<>(); if(spec==null) return new ArrayList<>();
        // auto takes preview fields, manual takes configured clips, and mixed takes both with
        // previews first; any other mode yields an empty list.
        String mode=spec.optString("mode", "off");
        // details is read before item and all five keys are tried, so one source can add several
        // URLs.
        if(mode.equals("auto")||mode.equals("mixed")) for(JSONObject source:new JSONObject[]{details, item}) if(source!=null) for(String key:new String[]{"previewUrl","trailer_url","trailerUrl","trailer","video_preview"}){ String value=source.optString(key); if(playable(value)) out.add(value); }
        if(mode.equals("manual")||mode.equals("mixed")){
            // Only the first 30 entries are read; null or non-object entries become an empty URL
            // and are rejected.
            JSONArray clips=spec.optJSONArray("clips"); for(int i=0;clips!=null&&i<Math.min(30, clips.length());i++){ JSONObject clip=clips.optJSONObject(i); String value=clip==null?"":clip.optString("url"); if(playable(value)) out.add(value); }
        }
        return new ArrayList<>(out);
    }
    static void select(ViewGroup stage, JSONObject item, String kind, JSONObject details) {
        // Does nothing when the stage holds no backdrop.
        View v=stage.findViewWithTag(TAG); if(v instanceof PrincePlayerVideoBackdrop) ((PrincePlayerVideoBackdrop)v).select(item, kind, details);
    }
    static void metadata(View start, JSONObject details) {
        ViewParent parent=start.getParent();
        // findViewWithTag searches each ancestor's whole subtree, so the nearest ancestor
        // containing a backdrop wins; item and kind are kept and only details change.
        while(parent instanceof ViewGroup) { View v=((ViewGroup)parent).findViewWithTag(TAG); if(v instanceof PrincePlayerVideoBackdrop){ PrincePlayerVideoBackdrop b=(PrincePlayerVideoBackdrop)v; b.select(b.item,b.kind,details); return; } parent=parent.getParent(); }
    }
    private void select(JSONObject data, String type, JSONObject details) {
        item=data==null?new JSONObject():data; kind=type; metadata=details==null?new JSONObject():details;
        List<String> next=choices(settings(app, section), child, item, metadata);
        JSONObject profile=settings(app, section).optJSONObject("videoBackground"), spec=profile==null?null:profile.optJSONObject(child?"kids":"adults");
        // In manual mode the key leaves out the item, so moving between items keeps the same clip
        // playing while the list is unchanged. Example: kind movie with id 42 gives
        // movie:42:[urls].
        boolean sticky=spec!=null&&"manual".equals(spec.optString("mode")); String key=(sticky?"manual":kind+":"+item.optString("id"))+":"+next.toString();
        // A changed key resets failures and index and restarts from the first URL.
        if(key.equals(identity)) return; identity=key; urls=next; failures=0; index=0; stop(); start();
    }
    /**
     * Playback is allowed only while attached, shown, focused and window-visible, with the
     * activity alive and the profile and api unchanged since construction.
     */
    private boolean current(){ return attached&&isShown()&&hasWindowFocus()&&!app.isFinishing()&&!app.isDestroyed()&&child==kids(app)&&api==PrincePlayerIntro.get(app,"api")&&getWindowVisibility()==View.VISIBLE; }
    /**
     * Polls every 2 seconds while current: under resource pressure it stops and keeps polling,
     * otherwise it calls start(), which reposts this check itself.
     */
    private final Runnable resources=new Runnable(){@Override public void run(){ if(!current())return; if(PrincePlayerResources.pressure(app)){stop();main.postDelayed(this,2000);}else start(); }};
    private void start() {
        // The resource check is rearmed before the guards, so a start blocked by pressure, a
        // missing texture or an empty list is retried later; starting and player block a second
        // concurrent attempt.
        if(!current()){ return; } main.removeCallbacks(resources); main.postDelayed(resources,2000); if(PrincePlayerResources.pressure(app)||!isAvailable()||urls.isEmpty()||starting||player!=null) return;
        // Taking index modulo size keeps the pick in range, and the generation captured here marks
        // this attempt.
        starting=true; final int expected=++generation; final String candidate=urls.get(index%urls.size());
        // A non-String result from the api's absolute call leaves the URL unchanged.
        Object absolute=PrincePlayerIntro.call(api,"absolute",new Object[]{candidate}); final String source=absolute instanceof String?(String)absolute:candidate;
        // The Surface is kept in a field so stop() can release it; the 10-second timeout covers
        // data-source setup and preparation.
        surface=new Surface(getSurfaceTexture()); final Surface output=surface; main.postDelayed(timeout,10000);
        WORK.execute(() -> {
            final MediaPlayer next=new MediaPlayer();
            try {
                // Playback is muted and non-looping, so the clip's end can trigger rotation.
                next.setSurface(output); next.setVolume(0,0); next.setLooping(false);
                // Only full-HD or larger clips are kept on screen.
                next.setOnPreparedListener(player -> {
                    main.post(() -> {
                        // A stale or no-longer-current attempt releases its player on the worker.
                        if(expected!=generation||!current()){WORK.execute(player::release);return;}
                        // A width of 0 means the size is not yet known, so the clip starts and the
                        // rendering check below decides; a 1280x720 clip is skipped as broken.
                        if(player.getVideoWidth()>0&&(player.getVideoWidth()<1920||player.getVideoHeight()<1080)){advance(true);return;}
                        // Once prepared, the timeout is cancelled and the 30-second rotation
                        // starts.
                        main.removeCallbacks(timeout); player.start(); main.postDelayed(rotate,30000);
                    }); });
                next.setOnInfoListener((player,what,extra)->{ if(what==MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) main.post(()->{
                    // Only a full-HD first frame makes the view visible and clears the failure
                    // count; anything smaller is skipped as broken.
                    if(expected==generation&&current()){ if(player.getVideoWidth()>=1920&&player.getVideoHeight()>=1080){failures=0;setAlpha(1f);} else advance(true); } }); return false; });
                // A normal end moves to the next clip at once without counting a failure.
                next.setOnCompletionListener(player -> main.post(() -> { if(expected==generation)advance(false); }));
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                next.setOnErrorListener((ignored,realWhat,realExtra) -> { main.post(() -> { if(expected==generation)advance(true); }); return true; });
                next.setDataSource(app, Uri.parse(source));
                next.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                // The player is stored in the field on the main thread before prepareAsync, so
                // stop() can release it; if the attempt went stale meanwhile, both the player and
                // the surface are released here instead.
                main.post(() -> { if(expected!=generation||!current()){WORK.execute(()->{next.release();output.release();});return;} player=next; WORK.execute(()->{ try{next.prepareAsync();} catch(RuntimeException failed){main.post(()->{if(expected==generation)advance(true);});} }); });
            } catch(Exception failed) { next.release(); main.post(() -> { if(expected==generation)advance(true); }); }
        });
    }
    /**
     * Failures reset on each clip that renders at full HD. With 3 URLs, 3 broken clips in a row
     * leave the view blank until the next select().
     */
    private void advance(boolean broken){ stop(); if(broken&&++failures>=urls.size())return; if(urls.isEmpty())return; index=(index+1)%urls.size(); main.postDelayed(this::start,broken?300:0); }
    /**
     * Bumping generation invalidates every pending callback from earlier attempts; player and
     * surface leave their fields at once and are released on the worker, so the main thread never
     * waits on MediaPlayer.release.
     */
    private void stop(){ main.removeCallbacks(resources); generation++; starting=false; main.removeCallbacks(timeout); main.removeCallbacks(rotate); setAlpha(0); MediaPlayer old=player; player=null; Surface out=surface; surface=null; if(old!=null||out!=null)WORK.execute(()->{ if(old!=null)old.release(); if(out!=null)out.release(); }); }
    /**
     * Attaching tries to start, and detaching stops playback and releases the player and surface.
     */
    @Override protected void onAttachedToWindow(){ super.onAttachedToWindow(); attached=true; start(); } @Override protected void onDetachedFromWindow(){ attached=false; stop(); super.onDetachedFromWindow(); }
    /**
     * main is still null while the View superclass constructor runs, before field initializers,
     * and these callbacks can fire then; the check skips them.
     */
    @Override protected void onWindowVisibilityChanged(int visibility){ super.onWindowVisibilityChanged(visibility); if(main!=null) { if(visibility==VISIBLE) start(); else stop(); } }
    @Override protected void onVisibilityChanged(View changed,int visibility){ super.onVisibilityChanged(changed,visibility); if(main!=null) { if(isShown()) start(); else stop(); } }
    @Override public void onWindowFocusChanged(boolean focus){ super.onWindowFocusChanged(focus); if(main!=null) { if(focus) start(); else stop(); } }
    /**
     * A new texture retries a start that was blocked because isAvailable() was false.
     */
    @Override public void onSurfaceTextureAvailable(SurfaceTexture surface,int width,int height){ start(); } @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface,int width,int height){}
    /**
     * Returning true lets the TextureView release the SurfaceTexture once playback has stopped.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface){ stop(); return true; } @Override public void onSurfaceTextureUpdated(SurfaceTexture surface){}
}
