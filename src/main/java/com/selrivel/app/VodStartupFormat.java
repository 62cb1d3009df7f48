package com.selrivel.app;

import androidx.media3.common.MimeTypes;

/// The container MIME type of an on-demand stream, from its extension, since the gateway URL has
/// none.
final class VodStartupFormat {
    private VodStartupFormat() {}

    /** Null for live and for unknown extensions, which leaves ExoPlayer to detect the format. */
    static String mime(String kind, String ext) {
        if ("live".equals(kind) || ext == null) return null;
        switch (ext.toLowerCase(java.util.Locale.ROOT)) {
            case "mp4": case "m4v": return MimeTypes.VIDEO_MP4;
            case "mkv": return MimeTypes.VIDEO_MATROSKA;
            case "webm": return MimeTypes.VIDEO_WEBM;
            case "ts": return MimeTypes.VIDEO_MP2T;
            case "m3u8": return MimeTypes.APPLICATION_M3U8;
            default: return null;
        }
    }
}
