package com.selrivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import keystore.AndroidKeyStoreProvider;

/** The TV receiver with the phone's own client (ShareTls.connect) and wire format, on loopback only. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeShareReceiverTest {
    @Before public void keystore() { AndroidKeyStoreProvider.install(); }

    @Test public void pairsRefusesAWrongTokenAndShowsFrames() throws Exception {
        AppDriver app = AppDriver.start();
        // The QR offers a LAN-looking host that nothing contacts; the server listens on loopback.
        NativeShareReceiver receiver = new NativeShareReceiver(app.activity, "10.0.0.2", InetAddress.getLoopbackAddress());
        app.activity.show(receiver.root);
        until(app, () -> receiver.code.getDrawable() != null);
        Bitmap qr = ((BitmapDrawable) receiver.code.getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        ShareEndpoint endpoint = ShareEndpoint.parse(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
        assertEquals("10.0.0.2", endpoint.host);
        assertEquals(receiver.server.getLocalPort(), endpoint.port);
        assertEquals(receiver.token, endpoint.token);
        assertEquals(receiver.tls.pin, endpoint.pin);

        try (SSLSocket stranger = loopback(endpoint)) {
            new DataOutputStream(stranger.getOutputStream()).writeUTF("0123456789abcdef0123456789abcdef");
            assertEquals("refused", -1, stranger.getInputStream().read());
        }
        try (SSLSocket phone = loopback(endpoint)) {
            // What NativeShareService writes: the token, then [int length][JPEG quality 72].
            DataOutputStream out = new DataOutputStream(phone.getOutputStream());
            out.writeUTF(endpoint.token);
            Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.RED);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 72, jpeg);
            out.writeInt(jpeg.size()); out.write(jpeg.toByteArray()); out.flush();
            until(app, () -> receiver.screen.getDrawable() != null);
            Bitmap shown = ((BitmapDrawable) receiver.screen.getDrawable()).getBitmap();
            assertEquals(64, shown.getWidth());
            assertTrue(Color.red(shown.getPixel(32, 24)) > 200);

            app.activity.show(TvUi.column(app.activity));
            assertTrue(receiver.server.isClosed());
            assertEquals("connection closed", -1, phone.getInputStream().read());
        }
    }

    /** ShareTls.connect (pin check included) to the endpoint's port on 127.0.0.1. */
    private static SSLSocket loopback(ShareEndpoint endpoint) throws Exception {
        Constructor<ShareEndpoint> make = ShareEndpoint.class.getDeclaredConstructor(String.class, int.class, String.class, String.class);
        make.setAccessible(true);
        return ShareTls.connect(make.newInstance("127.0.0.1", endpoint.port, endpoint.token, endpoint.pin));
    }

    private static void until(AppDriver app, BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) app.settle(50);
        assertTrue(done.getAsBoolean());
    }
}
