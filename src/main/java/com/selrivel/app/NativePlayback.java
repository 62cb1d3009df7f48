/*
 * Contract a player meets: expose its View, start at a position, take item context and artwork,
 * consume keys, and suspend, resume and release.
 */
package com.selrivel.app;

import android.view.KeyEvent;
import android.view.View;

import org.json.JSONObject;

/** The media-player boundary. */
interface NativePlayback {
  View view();
  void start(long position, boolean fullscreen);
  void context(JSONObject item);
  void artwork(String url);
  boolean key(KeyEvent event);
  void suspend();
  void resume();
  void release();
}
