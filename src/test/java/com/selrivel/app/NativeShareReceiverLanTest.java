/*
 * The receiver shows a pairing QR, and the test reads it back with ZXing to get the endpoint. It
 * then opens two TLS connections to that endpoint. One sends a fixed wrong-looking token and must
 * be closed without a byte in reply. The other sends endpoint.token and then one length-prefixed
 * JPEG frame, which must show up in the frame view. NATIVE graphics mode gives bitmaps real
 * pixels, which both the QR decode and the JPEG round trip need. until() advances the looper in
 * small steps while the work happens off the main thread.
 */
package com.selrivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Settings → "TV: receive phone screen" on a LAN. Runs inside the network namespace that
 * stubs/lan/run makes (the TV's LAN address is 10.77.0.2 there); the phone is the app's own
 * client, ShareTls.connect, with NativeShareService's wire format.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeShareReceiverLanTest {
    @Test public void settingsShowsAPairingQrRefusesAWrongTokenAndShowsFrames() throws Exception {
        AppDriver app = SignInTest.signIn("viewer", "viewer-pass");
        app.settle(2500);
        while (app.dialog() != null) app.press("BACK");
        app.click("SETTINGS");
        app.click("TV: receive phone screen");
        List<ImageView> images = new ArrayList<>();
        images(app.activity.getWindow().getDecorView(), images);
        // The receiver's QR and frame views are the last two images on the screen.
        ImageView code = images.get(images.size() - 2), screen = images.get(images.size() - 1);
        // Waits until the receiver has set the QR image on its view.
        until(app, () -> code.getDrawable() != null);
        Bitmap qr = ((BitmapDrawable) code.getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // The view's pixels go through ZXing's binarizer and QR reader, and the decoded text is
        // parsed into host, port and token.
        ShareEndpoint endpoint = ShareEndpoint.parse(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
        assertEquals(NativeShareReceiver.lanAddress(), endpoint.host);

        try (SSLSocket stranger = ShareTls.connect(endpoint)) {
            // The stranger sends a fixed 32-character token. read() returning -1 means the
            // receiver closed the socket without replying.
            new DataOutputStream(stranger.getOutputStream()).writeUTF("0123456789abcdef0123456789abcdef");
            assertEquals("refused", -1, stranger.getInputStream().read());
        }
        try (SSLSocket phone = ShareTls.connect(endpoint)) {
            DataOutputStream out = new DataOutputStream(phone.getOutputStream());
            // Wire order: the token as writeUTF, then for each frame a four-byte length followed
            // by that many JPEG bytes.
            out.writeUTF(endpoint.token);
            Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.RED);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // A solid red 64×48 frame, compressed at quality 72.
            frame.compress(Bitmap.CompressFormat.JPEG, 72, jpeg);
            out.writeInt(jpeg.size()); out.write(jpeg.toByteArray()); out.flush();
            until(app, () -> screen.getDrawable() != null);
            Bitmap shown = ((BitmapDrawable) screen.getDrawable()).getBitmap();
            // JPEG is lossy, so the check asks for the right width and a strongly red centre pixel
            // rather than exact values.
            assertTrue(shown.getWidth() == 64 && Color.red(shown.getPixel(32, 24)) > 200);
            app.press("BACK");
            // Leaving the receiver screen must close the phone's socket.
            assertEquals("leaving closes the connection", -1, phone.getInputStream().read());
        }
    }

    /**
     * Depth-first walk that adds ImageViews in child-index order, which is what "last two images"
     * above relies on.
     */
    private static void images(View view, List<ImageView> found) {
        if (view instanceof ImageView) found.add((ImageView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) images(((ViewGroup) view).getChildAt(i), found);
    }

    /**
     * Up to 200 steps of 50 ms, about 10 seconds of simulated time. The final assert fails if done
     * never became true.
     */
    private static void until(AppDriver app, BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) app.settle(50);
        assertTrue(done.getAsBoolean());
    }
}
