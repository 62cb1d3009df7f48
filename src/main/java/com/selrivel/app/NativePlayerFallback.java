/*
 * Decides whether a playback error permits a fallback: only for kind "live", quality "Auto", and
 * one of six listed error codes.
 */
package com.selrivel.app;

final class NativePlayerFallback {
  static boolean allowed(String kind, String quality, int errorCode) {
    boolean fallbackError = errorCode == 3003
        || errorCode == 3004
        || errorCode == 4001
        || errorCode == 4003
        || errorCode == 4004
        || errorCode == 4005;
    return "live".equals(kind) && "Auto".equals(quality) && fallbackError;
  }

  private NativePlayerFallback() {}
}
