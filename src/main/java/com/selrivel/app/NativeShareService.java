/*
 * Streams the device screen as JPEG frames over a TLS socket while running as a foreground service
 * with an ongoing notification whose tap or action stops it. onStartCommand validates the start
 * intent, goes foreground and hands the rest to a dedicated capture thread. That thread connects,
 * sends the pairing token, obtains the MediaProjection and mirrors it onto a virtual display
 * backed by an ImageReader, whose images reach frame on the same thread. A main-looper timer
 * re-checks NativeSharePolicy every two seconds. Failures, policy refusal and projection stop all
 * end in stopSelf, and onDestroy releases the capture objects on the capture thread.
 */
package com.selrivel.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.net.ssl.SSLSocket;

public final class NativeShareService extends Service {
    /**
     * Index into tr's three strings (Arabic, French, English); onStartCommand clamps it to 0..2 so
     * tr never indexes out of range.
     */
    private int language = 1;
    private final Handler policyHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper every 2000 ms; rescheduling stops once closed is set, and onDestroy
     * also removes any pending post.
     */
    private final Runnable checkPolicy = new Runnable() {
        @Override public void run() {
            if (!NativeSharePolicy.allowed(NativeShareService.this)) stopSelf();
            else if (!closed) policyHandler.postDelayed(this, 2000);
        }
    };

    private HandlerThread thread;
    private Handler handler;
    private MediaProjection projection;
    private ImageReader reader;
    private VirtualDisplay display;
    /**
     * Assigned on the capture thread but closed from onDestroy on the main thread, hence volatile.
     */
    private volatile SSLSocket socket;
    private DataOutputStream out;
    /**
     * Set only in onDestroy; the capture thread checks it to abandon a just-opened socket and drop
     * frames, and failed checks it to stay silent.
     */
    private volatile boolean closed;
    /**
     * elapsedRealtime of the last frame sent, used for the 125 ms throttle, which allows at most 8
     * frames per second.
     */
    private long lastFrame;
    /**
     * Current even, scaled capture size chosen by resize; the ImageReader and virtual display are
     * kept at this size.
     */
    private int width;
    private int height;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, the notification's stop action, or a start while a capture thread already
        // exists all stop the service instead of starting a second session.
        if (intent == null || "stop".equals(intent.getAction()) || thread != null) {
            stopSelf(); return START_NOT_STICKY;
        }
        if (!NativeSharePolicy.allowed(this)) { stopSelf(); return START_NOT_STICKY; }
        policyHandler.postDelayed(checkPolicy, 2000);
        // Defaults to 1 when the extra is absent; out-of-range values are clamped, so 5 becomes 2
        // and -1 becomes 0.
        language = Math.max(0, Math.min(2, intent.getIntExtra("language", 1)));
        try {
            // A parse failure or a missing permission result jumps to the outer catch, so failed
            // runs before the service ever goes foreground.
            ShareEndpoint endpoint = ShareEndpoint.parse(intent.getStringExtra("pair"));
            Intent permission = intent.getParcelableExtra("permission");
            if (permission == null) throw new IllegalArgumentException();
            NotificationManager notifications = getSystemService(NotificationManager.class);
            notifications.createNotificationChannel(new NotificationChannel(
                    "prince-sharing", tr("مشاركة الشاشة", "Partage d’écran", "Screen sharing"),
                    NotificationManager.IMPORTANCE_LOW));
            PendingIntent stopIntent = PendingIntent.getService(this, 0,
                    new Intent(this, NativeShareService.class).setAction("stop"),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification.Builder(this, "prince-sharing")
                    .setSmallIcon(android.R.drawable.ic_menu_camera)
                    .setContentTitle("Prince Ultra")
                    .setContentText(tr("مشاركة الشاشة نشطة · اضغط للإيقاف",
                            "Partage actif · touchez pour arrêter",
                            "Screen sharing active · tap to stop"))
                    .setContentIntent(stopIntent).setOngoing(true)
                    .addAction(new Notification.Action.Builder(null,
                            tr("إيقاف", "Arrêter", "Stop"), stopIntent).build()).build();
            // On API 29 and above the foreground type is declared as media projection; going
            // foreground here comes before the capture thread obtains the projection.
            if (Build.VERSION.SDK_INT >= 29) startForeground(2066, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            else startForeground(2066, notification);
            thread = new HandlerThread("prince-share-capture"); thread.start();
            handler = new Handler(thread.getLooper());
            // Connecting and projection setup run on the capture thread rather than the main
            // thread.
            handler.post(() -> {
                try {
                    socket = ShareTls.connect(endpoint);
                    // If onDestroy ran while connecting, it saw a null socket and closed nothing,
                    // so the new socket is closed here instead.
                    if (closed) { socket.close(); return; }
                    out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                    // The token is the first record on the stream and is flushed before any frame
                    // is written.
                    out.writeUTF(endpoint.token); out.flush();
                    MediaProjectionManager manager = (MediaProjectionManager)
                            getSystemService(MEDIA_PROJECTION_SERVICE);
                    projection = manager.getMediaProjection(Activity.RESULT_OK, permission);
                    // Callbacks arrive on the capture handler, the same thread as frame and
                    // resize, so reader, width and height are shared without locking.
                    projection.registerCallback(new MediaProjection.Callback() {
                        @Override public void onStop() { stopSelf(); }
                        @Override public void onCapturedContentResize(int w, int h) {
                            if (!closed) try { resize(w, h); } catch (Exception error) { failed(); }
                        }
                    }, handler);
                    DisplayMetrics metrics = new DisplayMetrics();
                    getSystemService(WindowManager.class).getDefaultDisplay().getRealMetrics(metrics);
                    // display is still null here, so resize only sets width, height and the first
                    // reader, which the virtual display below uses.
                    resize(metrics.widthPixels, metrics.heightPixels);
                    display = projection.createVirtualDisplay("Prince Ultra secure sharing", width, height,
                            metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                            reader.getSurface(), null, handler);
                } catch (Exception error) { failed(); }
            });
        } catch (Exception error) { failed(); }
        return START_NOT_STICKY;
    }

    private String tr(String ar, String fr, String en) { return new String[]{ar, fr, en}[language]; }

    /**
     * Scales the longest side down to at most 1280 px and rounds each side down to even, minimum
     * 2; e.g. 2560x1440 gives ratio 0.5 and 1280x720, while 721x400 keeps ratio 1 and becomes
     * 720x400.
     */
    private void resize(int rawWidth, int rawHeight) {
        // Zero or negative sizes from a resize callback are ignored.
        if (rawWidth < 1 || rawHeight < 1) return;
        // Scale the longest side down to at most 1280 px, keeping even dimensions.
        double ratio = Math.min(1, 1280d / Math.max(rawWidth, rawHeight));
        int nextWidth = Math.max(2, ((int) (rawWidth * ratio)) / 2 * 2);
        int nextHeight = Math.max(2, ((int) (rawHeight * ratio)) / 2 * 2);
        ImageReader old = reader;
        // An unchanged size with an existing reader is a no-op, so repeated resize callbacks do
        // not recreate the reader.
        if (old != null && nextWidth == width && nextHeight == height) return;
        width = nextWidth; height = nextHeight;
        // RGBA_8888 gives the 4-byte pixel stride that frame requires; two buffered images let
        // acquireLatestImage skip stale ones.
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(this::frame, handler);
        // Only later resizes find a display; it is pointed at the new reader's surface before the
        // old reader is closed, so it never keeps a closed surface.
        if (display != null) {
            display.resize(width, height, getResources().getDisplayMetrics().densityDpi);
            display.setSurface(reader.getSurface());
        }
        if (old != null) old.close();
    }

    /**
     * Sends the newest image as one record: a big-endian int length from DataOutputStream, then
     * the JPEG bytes at quality 72.
     */
    private void frame(ImageReader source) {
        Image image = null; Bitmap frame = null; Bitmap cropped = null;
        try {
            // Images still arriving from a reader that resize has replaced are dropped.
            if (source != reader || closed) return;
            // The image is acquired before the throttle check, so throttled images are still
            // closed in finally and the two-image queue does not fill.
            image = source.acquireLatestImage(); if (image == null || out == null) return;
            long now = SystemClock.elapsedRealtime(); if (now - lastFrame < 125) return;
            lastFrame = now;
            Image.Plane plane = image.getPlanes()[0];
            if (plane.getPixelStride() != 4) throw new IOException("Unsupported pixel format");
            // Rows may be padded, so the bitmap is made stride pixels wide to copy the buffer row
            // for row and then cropped; e.g. width 1280 with a 5376-byte row stride gives a
            // 1344-pixel-wide bitmap.
            int stride = plane.getRowStride() / 4;
            frame = Bitmap.createBitmap(stride, image.getHeight(), Bitmap.Config.ARGB_8888);
            frame.copyPixelsFromBuffer(plane.getBuffer());
            // cropped is recycled in finally only when it is a different object from frame, so a
            // shared bitmap is not recycled twice.
            cropped = Bitmap.createBitmap(frame, 0, 0, image.getWidth(), image.getHeight());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(128_000);
            cropped.compress(Bitmap.CompressFormat.JPEG, 72, bytes);
            byte[] jpeg = bytes.toByteArray();
            // A frame over 2 MiB (2,097,152 bytes) ends the session instead of being sent.
            if (jpeg.length > 2 * 1024 * 1024) throw new IOException("Frame too large");
            out.writeInt(jpeg.length); out.write(jpeg); out.flush();
        } catch (Exception error) { failed(); }
        finally {
            if (image != null) image.close();
            if (cropped != null && cropped != frame) cropped.recycle();
            if (frame != null) frame.recycle();
        }
    }

    /**
     * Posts a long toast to the main looper and stops the service; once onDestroy has set closed
     * it does nothing, so errors raised during teardown show no toast.
     */
    private void failed() {
        if (closed) return;
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this,
                tr("توقفت المشاركة. تحقق من نفس Wi‑Fi وأعد مسح QR.",
                        "Partage arrêté. Vérifiez le Wi‑Fi et scannez à nouveau.",
                        "Sharing stopped. Check same Wi‑Fi and scan again."),
                Toast.LENGTH_LONG).show());
        stopSelf();
    }

    @Override public void onDestroy() {
        // Set first so the capture thread stops sending and failed stays silent.
        closed = true;
        policyHandler.removeCallbacksAndMessages(null);
        // Closing the socket here makes any write still in progress on the capture thread fail,
        // and failed then ignores that error.
        try { if (socket != null) socket.close(); } catch (Exception ignored) {}
        // Display, reader and projection are released on the capture thread that uses them, and
        // the thread quits after this task.
        if (handler != null) handler.post(() -> {
            if (display != null) display.release(); if (reader != null) reader.close();
            if (projection != null) projection.stop(); thread.quitSafely();
        });
        stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy();
    }
}
