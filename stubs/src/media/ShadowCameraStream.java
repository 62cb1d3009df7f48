/*
 * ShadowCameraStream is a stand-in used by tests for a camera's sensor and image pipeline, which
 * Robolectric lacks: its camera shadows open a device and configure a capture session, but no
 * frame ever reaches the session's outputs, and an ImageReader image has no planes (they are
 * native buffers). Here a running repeating request sends a frame to each of its targets every
 * 33 ms on the request's handler, and an image's planes show the scene before the lens (a bitmap,
 * set with show) when they are read: the Y plane is its BT.601 luma scaled to the image's size,
 * with rows aligned to 256 bytes as camera buffers often are; the chroma planes are neutral.
 * Register it on a test with @Config(shadows = {ShadowCameraStream.class,
 * ShadowCameraStream.Frame.class}); Robolectric's other camera and ImageReader shadows stay in
 * force.
 */
package media;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.view.Surface;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowImageReader;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCameraStream extends ShadowCameraCaptureSessionImpl {
    private static volatile Bitmap scene;
    private volatile Runnable frames;
    private Handler handler;

    /** Puts the scene before the lens; null is darkness. */
    public static void show(Bitmap picture) { scene = picture; }

    @Resetter
    public static void reset() { scene = null; }

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler on) {
        stop();
        handler = on != null ? on : new Handler(android.os.Looper.myLooper());
        frames = new Runnable() {
            @Override public void run() {
                if (frames != this) return;
                for (Surface target : request.getTargets()) {
                    if (target.isValid()) target.unlockCanvasAndPost(target.lockCanvas(null));
                }
                handler.postDelayed(this, 33);
            }
        };
        handler.postDelayed(frames, 33);
        return 1;
    }

    @Implementation
    @Override
    protected void close() {
        stop();
        super.close();
    }

    private void stop() {
        if (frames != null) handler.removeCallbacks(frames);
        frames = null;
    }

    /** An ImageReader image whose planes hold the scene at the image's size. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject private Object image;

        @Implementation
        protected Object nativeCreatePlanes(int count, int format, long usage) throws Exception {
            int width = getWidth(), height = getHeight(), stride = (width + 255) / 256 * 256;
            byte[] luma = new byte[stride * height];
            Bitmap picture = scene;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int color = picture == null ? Color.BLACK
                            : picture.getPixel(x * picture.getWidth() / width, y * picture.getHeight() / height);
                    luma[y * stride + x] = (byte) ((299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000);
                }
            }
            Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Constructor<?> make = plane.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
            make.setAccessible(true);
            Object planes = Array.newInstance(plane, count);
            for (int index = 0; index < count; index++) {
                byte[] chroma = new byte[stride / 2 * height / 2];
                Arrays.fill(chroma, (byte) 128);
                Array.set(planes, index, index == 0 ? make.newInstance(image, stride, 1, ByteBuffer.wrap(luma))
                        : make.newInstance(image, stride / 2, 1, ByteBuffer.wrap(chroma)));
            }
            return planes;
        }
    }
}
