/*
 * FakeDecoders is a stand-in used by runs and tests: Robolectric has no media codecs, so ExoPlayer
 * would find no decoder for the test clips (H.264 video, AAC audio). This registers a decoder per
 * format with Robolectric's own ShadowMediaCodecList / ShadowMediaCodec: video buffers pass
 * through as they are, each audio access unit becomes one AAC frame (1024 samples) of silent PCM.
 * Robolectric resets these lists for each test, so AppDriver.start() installs them every time.
 */
package media;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.media.MediaCrypto;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class FakeDecoders {
    private static final int AAC_FRAME = 1024;

    private FakeDecoders() {}

    public static void install() {
        CodecProfileLevel avc = new CodecProfileLevel();
        avc.profile = CodecProfileLevel.AVCProfileHigh;
        avc.level = CodecProfileLevel.AVCLevel52;
        CodecProfileLevel aac = new CodecProfileLevel();
        aac.profile = CodecProfileLevel.AACObjectLC;
        add("stub.decoder.avc", MediaFormat.MIMETYPE_VIDEO_AVC, new CodecProfileLevel[]{avc},
                new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible},
                new ShadowMediaCodec.CodecConfig(200_000, 200_000, (in, out) -> out.put(in)));
        add("stub.decoder.aac", MediaFormat.MIMETYPE_AUDIO_AAC, new CodecProfileLevel[]{aac}, new int[0],
                new ShadowMediaCodec.CodecConfig(16_384, AAC_FRAME * 2 * 8, new Silence()));
    }

    private static void add(String name, String mime, CodecProfileLevel[] levels, int[] colours, ShadowMediaCodec.CodecConfig config) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(false).setProfileLevels(levels).setColorFormats(colours).build())
                .build());
        ShadowMediaCodec.addDecoder(name, config);
    }

    /** One frame of 16-bit PCM silence per access unit, for the configured channel count. */
    private static final class Silence implements ShadowMediaCodec.CodecConfig.Codec {
        private int channels = 2;

        @Override public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = Math.max(1, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        }

        @Override public void process(ByteBuffer in, ByteBuffer out) {
            boolean data = in.hasRemaining();
            in.position(in.limit());
            if (data) out.put(new byte[Math.min(out.remaining(), AAC_FRAME * 2 * channels)]);
        }
    }
}
