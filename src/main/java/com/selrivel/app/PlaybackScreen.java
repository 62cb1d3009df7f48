/*
 * Builds and runs the full-screen player for one item (live channel or on-demand video) on
 * ExoPlayer, with an auto-hiding control bar, an error panel and remote-key handling. start() asks
 * the backend for a source, and on-demand sources are served through a local gateway. It then
 * builds a fresh player and wires a listener that drives status, watermark, reconnects and error
 * recovery. A generation counter, bumped by start, suspend and release, makes late callbacks from
 * an older attempt do nothing. Main-thread ticks save resume history every 5 s and, for non-live
 * items, report a watch once 30 s of real playback has built up.
 */
package com.selrivel.app;

import android.app.AlertDialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen can be suspended and resumed; release() ends it for good, and after it the closed
 * flag blocks every callback and tick.
 */
final class PlaybackScreen implements NativePlayback {
  final FrameLayout root;
  private final PlayerView view;
  private final TextView watermark;
  private final LiveReconnect reconnect;
  private final PlaybackInfo info;
  private final LinearLayout controls, error;
  private final MainActivity app;
  private final String kind, id, ext, title;
  private final Runnable hideControls = this::hide;
  private final VideoPictureSettings picture = new VideoPictureSettings();
  private ExoPlayer player;
  private RuntimePerformance.Playback performance;
  /**
   * playing holds the play-when-ready state to restore on resume. backHiding carries the Back
   * decision from key down to key up.
   */
  private boolean closed, playing = true, suspended, backHiding;
  private boolean watchReported;
  private boolean liveHistoryRecorded;
  private LoopbackMediaGateway gateway;
  /**
   * Only ever incremented, so a live stream gets at most two behind-live-window recoveries for the
   * whole life of this screen.
   */
  private int liveRecovery;
  /**
   * Each start() takes the next value. Callbacks captured with an older value are ignored, and so
   * are requests that suspend or release made stale by bumping it.
   */
  private int generation;
  /**
   * position is the resume point in ms. watchedMs builds up real playing time measured from
   * lastWatchTick.
   */
  private long position, watchedMs, lastWatchTick;
  private String artwork = "";
  private JSONObject episodeContext;

  /**
   * Fields declared further down, such as watchHandler and the tick runnables, are set up before
   * this body runs, so posting them here is valid. Only non-live items get the watch tick, but
   * every kind gets the 5 s history tick.
   */
  PlaybackScreen(MainActivity app,String kind,String id,String ext,String title) {
    this.app=app; this.kind=kind; this.id=id; this.ext=ext; this.title=title;
    if (!kind.equals("live")) { lastWatchTick=SystemClock.elapsedRealtime(); watchHandler.postDelayed(watchTick,1_000L); }
    root=new FrameLayout(app); root.setBackgroundColor(Color.BLACK);
    // When the reconnect fires, a live stream restarts at 0 with autoplay, unless the screen was
    // released first.
    reconnect=new LiveReconnect(root,() -> { if(!closed) start(0,true); });
    view=(PlayerView)ChannelVideoSurface.create(app);
    view.setUseController(false); view.setKeepScreenOn(true); view.setFocusable(false);
    view.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS); applyPicture(); root.addView(view,new FrameLayout.LayoutParams(-1,-1));
    watermark=PrinceWatermark.attach(app,root,kind);
    controls=TvUi.column(app); controls.setPadding(TvUi.dp(app,16),TvUi.dp(app,6),TvUi.dp(app,16),TvUi.dp(app,6));
    controls.setBackgroundColor(0xCC063650); controls.setLayoutDirection(app.strings.rtl()?View.LAYOUT_DIRECTION_RTL:View.LAYOUT_DIRECTION_LTR); TvUi.round(controls,TvUi.dp(app,18));
    controls.addView(TvUi.text(app,title,20));
    status=TvUi.text(app,app.strings.text("loading"),15); controls.addView(status);
    // Both suppliers return 0 while no player exists, for example between a release and the next
    // start.
    controls.addView(info=new PlaybackInfo(app,kind,id)); info.positionSource(() -> player==null?0:player.getCurrentPosition(),() -> player==null?0:player.getDuration());
    watchHandler.postDelayed(historyTick,5_000L);
    LinearLayout row=TvUi.row(app); TvUi.add(row,TvUi.button(app,app.strings.text("back"),app::onBackPressed));
    Button pause=TvUi.button(app,app.strings.text("pause"),() -> { if(player!=null) player.setPlayWhenReady(!player.getPlayWhenReady()); });
    TvUi.add(row,pause); if (!kind.equals("live")) PlaybackSeekControls.add(app,row,this::seek); TvUi.add(row,TvUi.button(app,app.strings.text("audio"),() -> tracks(C.TRACK_TYPE_AUDIO)));
    TvUi.add(row,TvUi.button(app,app.strings.text("subtitles"),() -> tracks(C.TRACK_TYPE_TEXT)));
    if (kind.equals("live") && NativeProfiles.config(app).optBoolean("epg",true)) TvUi.add(row,TvUi.button(app,"EPG", () -> NativeEpg.show(app,id,title)));
    TvUi.add(row,TvUi.button(app,new String[]{"الجودة","Qualité","Quality"}[app.strings.index()],() -> tracks(C.TRACK_TYPE_VIDEO)));
    TvUi.add(row,TvUi.button(app,new String[]{"حجم الصورة","Taille de l’image","Picture size"}[app.strings.index()],() -> picture.choose(app,this::applyPicture)));
    CompactPlaybackControls.addRow(app,controls,row);
    CompactPlaybackControls.apply(app,controls.getChildAt(0),status,row); root.addView(controls,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM));
    error=TvUi.column(app); error.setGravity(Gravity.CENTER); error.setBackgroundColor(0xEE080C13); error.setVisibility(View.GONE);
    // The pause button takes the first focus, and the hide timer starts at once, so the controls
    // vanish after 4 s unless a key re-arms them.
    root.addView(error,new FrameLayout.LayoutParams(-1,-1)); pause.requestFocus(); PlaybackIntro.attach(app,root,kind); armHide();
  }
  private TextView status;

  /**
   * Picture mode 1 maps to fit, 2 to zoom and any other value to fill. The zoom is applied only
   * when the surface view already exists.
   */
  private void applyPicture(){view.setResizeMode(picture.mode==1?AspectRatioFrameLayout.RESIZE_MODE_FIT:picture.mode==2?AspectRatioFrameLayout.RESIZE_MODE_ZOOM:AspectRatioFrameLayout.RESIZE_MODE_FILL);View surface=view.getVideoSurfaceView();if(surface!=null)picture.applyZoom(surface);}
  @Override public View view() { return root; }

  /**
   * Each call drops any earlier gateway and player after saving history, then claims a new
   * generation before the async play request goes out.
   */
  @Override public void start(long start,boolean autoplay) {
    performance=new RuntimePerformance.Playback("ExoPlayer"); closeGateway(); if(player!=null){ saveHistory(); player.release(); player=null; view.setPlayer(null); } int request=++generation;
    position=start; playing=autoplay; error.setVisibility(View.GONE); status.setText(app.strings.text("loading")); show();
    app.post(MainActivity.object("action","play","kind",kind,"id",id,"ext",ext),new TvApi.Callback() {
      @Override public void success(Object value) {
        // The result is dropped if the screen closed, was suspended, was superseded by a newer
        // start, or is no longer the current screen.
        if(closed || suspended || request!=generation || !app.isCurrent(root)) return;
        JSONObject result=(JSONObject)value; String source=app.api.absolute(PrinceHostPlayback.optSource(result,"src"));
        // A source that PrinceHostPlayback.accept rejects never reaches the player; the error
        // panel is shown instead.
        if(!PrinceHostPlayback.accept(app.api,Uri.parse(source))) { failed("PLAYBACK"); return; }
        DataSource.Factory media=app.api.mediaSource();
        // Non-live media is served to ExoPlayer through a local gateway that opens the real source.
        if(!kind.equals("live")) { try { String mediaUrl=source; gateway=new LoopbackMediaGateway(range->app.api.openMedia(mediaUrl,range)); source=gateway.url(); media=new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(false); } catch(IOException error) { failed("PLAYBACK"); return; } }
        // The media factory is the API's data source for live streams, and for on-demand ones a
        // plain HTTP factory that reads the gateway URL and blocks cross-protocol redirects.
        ExoPlayer.Builder builder=new ExoPlayer.Builder(app).setMediaSourceFactory(new DefaultMediaSourceFactory(media));
        // Max and start buffer times have separate live values. Because time is not prioritised
        // over size, loading can stop once the byte target is reached, even before the minimum
        // duration is buffered.
        PlaybackTuning tuning=NativePreferences.tuning(app); builder.setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(tuning.minimumMs(),tuning.maximumMs(kind.equals("live")),tuning.startMs(kind.equals("live")),tuning.rebufferMs()).setTargetBufferBytes(PlaybackStartupPolicy.targetBufferBytes()).setPrioritizeTimeOverSizeThresholds(false).build());
        // The quality preference caps height and derives width at 16:9 with integer math. For
        // example, 720 gives 1280×720 and 1080 gives 1920×1080. A value of 0 or less leaves
        // selection uncapped. Decoder fallback lets the player try another decoder if the first
        // one fails to start.
        builder.setRenderersFactory(new DefaultRenderersFactory(app).setEnableDecoderFallback(true)); player=builder.build(); int quality=NativePreferences.quality(app); if(quality>0) player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setMaxVideoSize(quality*16/9,quality).build()); view.setPlayer(player);
        player.addListener(new Player.Listener() {
          // When the stream ends, a live stream tries a scheduled reconnect and shows "loading".
          // Otherwise the controls just appear, so the user can go back or retry.
          @Override public void onPlaybackStateChanged(int state) { if(closed || generation!=request) return; performance.buffering(state==Player.STATE_BUFFERING); info.streaming(player!=null&&player.isPlaying(),state==Player.STATE_BUFFERING); status.setText(state==Player.STATE_BUFFERING?app.strings.text("loading"):""); if(state==Player.STATE_ENDED) { if(kind.equals("live")&&reconnect.schedule()) { show(); status.setText(app.strings.text("loading")); } else show(); } }
          // Live history is recorded once per screen, on the first transition into actual
          // playback.
          @Override public void onIsPlayingChanged(boolean playing) { info.streaming(playing,player!=null&&player.getPlaybackState()==Player.STATE_BUFFERING); if(playing&&kind.equals("live")&&!closed&&!liveHistoryRecorded){liveHistoryRecorded=true;app.vault.rememberLive(id,title,artwork,ext,app.playbackCategoryId);} }
          @Override public void onVideoSizeChanged(VideoSize size) { info.video(size.width,size.height); }
          // The watermark is marked ready and first-frame timing is recorded only for the current
          // attempt.
          @Override public void onRenderedFirstFrame() { if(!closed && generation==request) { PrinceWatermark.ready(app,watermark); performance.first(); } }
          // Recovery runs in this order: behind-live-window recovery for live streams, then a
          // session check when any cause in the exception chain is an HTTP 401 or 403. A null
          // session result sends the user to login as expired; any other result shows the playback
          // error.
          @Override public void onPlayerError(PlaybackException video) { if(closed || generation!=request) return; info.streaming(false,false); if(kind.equals("live")&&video.errorCode==PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW&&liveRecovery++<2&&player!=null){player.seekToDefaultPosition();player.prepare();return;} for(Throwable cause=video;cause!=null;cause=cause.getCause()) if(cause instanceof HttpDataSource.InvalidResponseCodeException) { int code=((HttpDataSource.InvalidResponseCodeException)cause).responseCode; if(code==401||code==403){app.get("?action=session",new TvApi.Callback(){public void success(Object value){if(value==null)app.login("SESSION_EXPIRED");else failed("PLAYBACK");}public void failure(String message){failed(message);}});return;}}
          // When automaticVlc returns true, this screen stops handling the error.
          if(app.automaticVlc(PlaybackScreen.this,kind,id,ext,title,video.errorCode)) return;
                    // Only these network and I/O codes count as transient. Live streams retry them
                    // through the reconnect scheduler, and everything else ends in the error
                    // panel.
                    boolean retryable=video.errorCode==PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED||video.errorCode==PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT||video.errorCode==PlaybackException.ERROR_CODE_IO_UNSPECIFIED||video.errorCode==PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS;
                    if(kind.equals("live")&&retryable&&reconnect.schedule()){show();status.setText(app.strings.text("loading"));}else failed("PLAYBACK");
        } });
        MediaItem.Builder mediaItem=new MediaItem.Builder().setUri(source);
        // HLS and MPEG-TS get explicit MIME types. For other extensions VodStartupFormat may
        // supply one, and a null leaves detection to ExoPlayer. The seek happens before prepare so
        // loading begins at the resume point.
        if(ext.equals("m3u8")) mediaItem.setMimeType(MimeTypes.APPLICATION_M3U8); else if(ext.equals("ts")) mediaItem.setMimeType(MimeTypes.VIDEO_MP2T); else { String mime=VodStartupFormat.mime(kind,ext); if(mime!=null) mediaItem.setMimeType(mime); } player.setMediaItem(mediaItem.build()); player.seekTo(position); player.prepare(); player.setPlayWhenReady(playing);
      }
      // Failures from a stale or closed request are dropped so they cannot cover a newer attempt.
      @Override public void failure(String message) { if(!closed && request==generation) failed(message); }
    });
  }

  /**
   * Saves history and remembers the position before releasing the player, so Retry resumes
   * on-demand items where they stopped. Live streams always retry from 0.
   */
  private void failed(String message) {
    if(closed) return; if(player!=null){ saveHistory(); position=Math.max(0,player.getCurrentPosition()); player.release(); player=null; view.setPlayer(null); } error.removeAllViews();
    error.addView(TvUi.text(app,app.strings.text(message),20)); Button retry=TvUi.button(app,app.strings.text("retry"),() -> start(kind.equals("live")?0:position,true)); error.addView(retry); error.addView(TvUi.button(app,app.strings.text("back"),app::onBackPressed)); error.setVisibility(View.VISIBLE); retry.requestFocus();
  }

  /**
   * Seeking only happens for non-live, seekable items; SeekAcceleration works out the clamped
   * target from the current position, delta and duration.
   */
  private void seek(long delta) { if(player!=null&&!kind.equals("live")&&player.isCurrentMediaItemSeekable()) player.seekTo(SeekAcceleration.target(player.getCurrentPosition(),delta,player.getDuration())); }
  private void tracks(int type) {
    // labels and actions are parallel lists, and entry 0 is the default. It clears overrides of
    // this type and disables the type only for text, so it means "off" for subtitles and automatic
    // selection for audio and video.
    if(player==null) return; List<String> labels=new ArrayList<>(); List<Runnable> actions=new ArrayList<>(); labels.add(app.strings.text(type==C.TRACK_TYPE_TEXT?"off":"automatic")); actions.add(() -> player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().clearOverridesOfType(type).setTrackTypeDisabled(type,type==C.TRACK_TYPE_TEXT).build()));
    // Only supported tracks are listed. Video uses width×height, then the format label, then
    // "Video n". Audio and text use the label, then the language, then the localised type name
    // plus a 1-based index. The chosen override also re-enables the type, undoing an earlier
    // "off".
    for(Tracks.Group group:player.getCurrentTracks().getGroups()) if(group.getType()==type) for(int index=0;index<group.length;index++) if(group.isTrackSupported(index)) { Format format=group.getTrackFormat(index); String label=type==C.TRACK_TYPE_VIDEO?(format.width>0&&format.height>0?format.width+"×"+format.height:format.label==null?"Video "+(index+1):format.label):format.label==null?(format.language!=null?format.language:app.strings.text(type==C.TRACK_TYPE_AUDIO?"audio":"subtitles")+" "+(index+1)):format.label; labels.add(label+(group.isTrackSelected(index)?" ✓":"")); int trackIndex=index; actions.add(() -> player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(type,false).clearOverridesOfType(type).addOverride(new TrackSelectionOverride(group.getMediaTrackGroup(),trackIndex)).build())); }
    // A size of 1 means only the default entry exists, so a toast appears instead of a dialog.
    if(labels.size()==1) { Toast.makeText(app,app.strings.text("noTracks"),Toast.LENGTH_SHORT).show(); return; }
    // The click handler checks the player again because it may have been released while the dialog
    // was open.
    new AlertDialog.Builder(app).setTitle(type==C.TRACK_TYPE_VIDEO?new String[]{"الجودة","Qualité","Quality"}[app.strings.index()]:app.strings.text(type==C.TRACK_TYPE_AUDIO?"audio":"subtitles")).setItems(labels.toArray(new String[0]),(dialog,choice) -> { if(player!=null) actions.get(choice).run(); }).setNegativeButton(app.strings.text("cancel"),null).show();
  }

  /**
   * Checks run in order, and the first match consumes the key. Up/Down on movies or episodes opens
   * the rail. Any key down re-arms the hide timer while controls are visible. Live Up/Down changes
   * channel, passing the repeat count. Live Left/Right with hidden controls opens the channel
   * rail. Then come Back, the media keys, and finally any d-pad or Enter key, which brings back
   * hidden controls.
   */
  @Override public boolean key(KeyEvent event) {
    if((kind.equals("movie")||kind.equals("episode"))&&(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_UP||event.getKeyCode()==KeyEvent.KEYCODE_DPAD_DOWN)) { if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0) PlaybackMovieRail.show(app,kind.equals("episode")?"series":"movie"); return true; } if(event.getAction()==KeyEvent.ACTION_DOWN&&controls.getVisibility()==View.VISIBLE) armHide(); if(kind.equals("live")&&(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_UP||event.getKeyCode()==KeyEvent.KEYCODE_DPAD_DOWN)) { if(event.getAction()==KeyEvent.ACTION_DOWN) PlaybackChannelRail.change(app,id,ChannelStepPolicy.nextForUp(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_UP),event.getRepeatCount()); return true; }
    if(event.getAction()==KeyEvent.ACTION_DOWN&&kind.equals("live")&&controls.getVisibility()!=View.VISIBLE&&(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_LEFT||event.getKeyCode()==KeyEvent.KEYCODE_DPAD_RIGHT)) { if(event.getRepeatCount()==0)PlaybackChannelRail.show(app,event.getKeyCode()==KeyEvent.KEYCODE_DPAD_RIGHT); return true; }
    // Back first hides visible controls; the decision is taken on key down and applied on key up.
    if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0)backHiding=player!=null&&error.getVisibility()!=View.VISIBLE&&controls.getVisibility()==View.VISIBLE;if(backHiding){if(event.getAction()==KeyEvent.ACTION_UP){hide();backHiding=false;}return true;}}
    // PLAY always starts playback, PAUSE always stops it, and PLAY_PAUSE toggles it. Auto-repeats
    // are ignored, but every action of these keys is consumed.
    if(event.getKeyCode()==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE||event.getKeyCode()==KeyEvent.KEYCODE_MEDIA_PLAY||event.getKeyCode()==KeyEvent.KEYCODE_MEDIA_PAUSE) { if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0&&player!=null) player.setPlayWhenReady(event.getKeyCode()==KeyEvent.KEYCODE_MEDIA_PLAY||(event.getKeyCode()==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE&&!player.getPlayWhenReady())); return true; }
    // Each key down seeks 10 s, so holding the key repeats the seek.
    if(event.getKeyCode()==KeyEvent.KEYCODE_MEDIA_REWIND||event.getKeyCode()==KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) { if(event.getAction()==KeyEvent.ACTION_DOWN) seek(event.getKeyCode()==KeyEvent.KEYCODE_MEDIA_REWIND?-10_000:10_000); return true; }
    // When nothing is showing, the first navigation press only reveals the controls and is not
    // passed on to them.
    if(error.getVisibility()!=View.VISIBLE&&controls.getVisibility()!=View.VISIBLE&&(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_CENTER||event.getKeyCode()==KeyEvent.KEYCODE_ENTER||event.getKeyCode()==KeyEvent.KEYCODE_DPAD_UP||event.getKeyCode()==KeyEvent.KEYCODE_DPAD_DOWN||event.getKeyCode()==KeyEvent.KEYCODE_DPAD_LEFT||event.getKeyCode()==KeyEvent.KEYCODE_DPAD_RIGHT)) { if(event.getAction()==KeyEvent.ACTION_DOWN) show(); return true; }
    return false;
  }

  /**
   * Removes the pending hide first so only one 4 s timer is ever queued.
   */
  private void armHide() { controls.removeCallbacks(hideControls); controls.postDelayed(hideControls,4_000); }
  /**
   * Controls stay visible while the error panel is up. Focus moves back to the video view so later
   * keys still reach the key handler.
   */
  private void hide() { controls.removeCallbacks(hideControls); if(error.getVisibility()!=View.VISIBLE) { controls.setVisibility(View.GONE); view.requestFocus(); } }
  /**
   * info.enter() runs only on the hidden-to-visible change. Focus is posted so it lands after the
   * row has been laid out.
   */
  private void show() { boolean first=controls.getVisibility()!=View.VISIBLE; controls.setVisibility(View.VISIBLE); if(first)info.enter(); armHide(); controls.post(() -> CompactPlaybackControls.focusAction(controls,1)); }
  private final Handler watchHandler=new Handler(Looper.getMainLooper());
  /**
   * Each 1 s tick adds at most 2 s of playing time, so a stalled main thread cannot inflate the
   * total. For example, a 5 s gap while playing counts as 2 s. At 30 s a non-live item reports
   * once, with episodes counted against the seriesId from the context. With an empty id the tick
   * keeps running without reporting. A failed report is only logged and is not retried.
   */
  private final Runnable watchTick=new Runnable(){public void run(){if(closed||watchReported)return;long now=SystemClock.elapsedRealtime();if(player!=null&&player.isPlaying())watchedMs+=Math.min(2_000L,Math.max(0L,now-lastWatchTick));lastWatchTick=now;if(watchedMs>=30_000L&&!kind.equals("live")){String countKind=kind.equals("episode")?"series":"movie";String countId=kind.equals("episode")?(episodeContext==null?"":episodeContext.optString("seriesId")):id;if(!countId.isEmpty()){watchReported=true;JSONObject payload=MainActivity.object("action","watched","kind",countKind,"id",countId);try{payload.put("seconds",30);}catch(JSONException error){throw new IllegalStateException(error);}app.post(payload,new TvApi.Callback(){public void success(Object ignored){}public void failure(String message){Log.w("ValviBex","Playback count sync failed: "+message);}});}}if(!watchReported)watchHandler.postDelayed(this,1_000L);}};
  /**
   * Saves history every 5 s while playing, and keeps rescheduling until the screen is closed.
   */
  private final Runnable historyTick = new Runnable() { public void run(){ if(closed) return; if(player!=null&&player.isPlaying()) saveHistory(); watchHandler.postDelayed(this,5_000L); } };
  /**
   * Bumping generation drops any play request in flight. Position and play-when-ready are stored
   * so resume() can rebuild the player in the same state.
   */
  @Override public void suspend() { app.api.cancelPlayback(); closeGateway(); generation++; suspended=true; if(player!=null){ saveHistory(); position=Math.max(0,player.getCurrentPosition()); playing=player.getPlayWhenReady(); player.release(); player=null; view.setPlayer(null); } }
  /**
   * Live streams resume at the live edge (0); other items resume at the saved position.
   */
  @Override public void resume() { if(suspended&&!closed){ suspended=false; start(kind.equals("live")?0:position,playing); } }
  @Override public void artwork(String value) { artwork=value; }
  @Override public void context(JSONObject value) { episodeContext=value; }
  /**
   * Position is clamped to zero or more because the player can report a negative value.
   */
  private void saveHistory() { if(player!=null) app.vault.remember(kind,id,title,artwork,ext,Math.max(0,player.getCurrentPosition()),player.getDuration(),episodeContext); }
  private void closeGateway() { if(gateway!=null){ gateway.close(); gateway=null; } }
  /**
   * Every timer is cleared and generation is bumped before the player is released, so no callback
   * or tick can restart playback afterwards.
   */
  @Override public void release() { closed=true; reconnect.close(); app.api.cancelPlayback(); controls.removeCallbacks(hideControls); watchHandler.removeCallbacks(watchTick); watchHandler.removeCallbacks(historyTick); generation++; closeGateway(); if(player!=null) { saveHistory(); player.release(); player=null; } view.setPlayer(null); }
}
