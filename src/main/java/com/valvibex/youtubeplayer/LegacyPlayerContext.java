/*
 * Wraps a Context so that its Resources intercept the raw resource named ayp_youtube_player. That
 * resource is read fully with a 64 KiB cap, decoded as UTF-8, rewritten by
 * LegacyYouTubePolicy.html (with the initial video id when a supplier was given) and handed back
 * as a new stream. Every other id is served by the base resources unchanged.
 */
package com.valvibex.youtubeplayer;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

/** Wraps a context so that the player's ayp_youtube_player raw resource is
 *  passed through LegacyYouTubePolicy before it is handed out. */
final class LegacyPlayerContext extends ContextWrapper {
  private final Resources resources;

  LegacyPlayerContext(Context base) {
    this(base, null);
  }

  /**
   * The supplier is called each time the resource is opened, so the id is taken at open time
   * rather than at construction.
   */
  LegacyPlayerContext(Context base, Supplier<String> initialVideoId) {
    super(base);
    Resources source = base.getResources();
    // Built from the base resources' assets, metrics and configuration, so lookups other than
    // openRawResource behave like the base.
    resources = new Resources(source.getAssets(), source.getDisplayMetrics(), source.getConfiguration()) {
      @Override public InputStream openRawResource(int id) throws Resources.NotFoundException {
        if ("raw".equals(source.getResourceTypeName(id)) && "ayp_youtube_player".equals(source.getResourceEntryName(id))) {
          try (InputStream in = source.openRawResource(id);
               ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int read;
            while ((read = in.read(buffer)) != -1) {
              // Reading past 65536 bytes throws. Like a read or rewrite failure, this ends in
              // NotFoundException.
              if (out.size() + read > 65536) throw new Exception();
              out.write(buffer, 0, read);
            }
            String document = out.toString("UTF-8");
            if (initialVideoId != null) document = LegacyYouTubePolicy.html(document, initialVideoId.get());
            else document = LegacyYouTubePolicy.html(document);
            return new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8));
          } catch (Exception statement) { throw new Resources.NotFoundException("LEGACY_PLAYER_BOOTSTRAP_UNAVAILABLE"); }
        }
        return source.openRawResource(id);
      }
    };
  }

  /**
   * Callers that use getResources on this wrapper get the filtering instance.
   */
  @Override public Resources getResources() { return resources; }
}
