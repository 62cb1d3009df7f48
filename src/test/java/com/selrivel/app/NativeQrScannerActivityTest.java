/*
 * Checks the phone side of screen sharing with a simulated camera: one back-facing lens offering
 * two YUV sizes is registered before the scanner opens. The preview is handed a texture as a
 * device's first draw would, and a QR generated from PAIR is then pushed through the camera
 * stream. The test polls until the scanner starts the sender with the same pair text and the app's
 * language index. The sender's consent result must then start NativeShareService with those same
 * extras.
 */
package com.selrivel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Size;
import android.view.TextureView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import media.ShadowCameraStream;

/**
 * Settings → "Phone: scan QR and share screen": the scanner reads the TV's pairing QR from the
 * camera (Robolectric's camera shadows, frames from ShadowCameraStream), the sender gets the
 * screen-capture consent and starts NativeShareService; Settings' stop row stops it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCameraStream.class, ShadowCameraStream.Frame.class})
public class NativeQrScannerActivityTest {
    // The token part is 32 characters and the pin part 64.
    private static final String PAIR = "valvibex-share://192.168.1.20:40000/pair?token=" + "0123456789abcdef".repeat(2) + "&pin=" + "ab".repeat(32);

    @Test public void scanningTheTvQrStartsSharingAndSettingsStopsIt() throws Exception {
        AppDriver app = SettingsTest.settings("viewer", "viewer-pass");
        // The camera permission is granted up front, so the scanner reaches the camera without
        // asking.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics lens = Shadow.extract(back);
        // The lens is marked back-facing and offers YUV_420_888 output at 1280×720 and 640×480.
        lens.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        lens.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720)).addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
        // Registered under id "0" with the shadow CameraManager, so the scanner finds it.
        shadowOf(app.activity.getSystemService(CameraManager.class)).addCamera("0", back);

        app.click("Phone: scan QR and share screen");
        Intent scan = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(NativeQrScannerActivity.class.getName(), scan.getComponent().getClassName());
        ActivityController<NativeQrScannerActivity> controller = Robolectric.buildActivity(NativeQrScannerActivity.class, scan).setup();
        Activity scanner = controller.get();
        // What the preview's first hardware draw does on a device: the view gets its texture.
        TextureView preview = (TextureView) ((ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(false);
        preview.setSurfaceTexture(texture);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1280, 720);
        // The TV's QR before the lens, as ShareEndpoint.parse accepts it.
        BitMatrix code = new QRCodeWriter().encode(PAIR, BarcodeFormat.QR_CODE, 640, 480);
        // Row-major copy of the QR matrix: column i % 640 and row i / 640, so i = 641 is pixel (1,
        // 1).
        int[] pixels = new int[640 * 480];
        for (int i = 0; i < pixels.length; i++) pixels[i] = code.get(i % 640, i / 640) ? Color.BLACK : Color.WHITE;
        ShadowCameraStream.show(Bitmap.createBitmap(pixels, 640, 480, Bitmap.Config.ARGB_8888));
        Intent send = null;
        // Polls at most 400 times, 50 ms apart, which gives the scanner up to 20 seconds of
        // simulated time to decode a frame.
        for (int i = 0; i < 400 && send == null; i++) { app.settle(50); send = shadowOf(scanner).getNextStartedActivity(); }
        assertNotNull("no QR read from the camera", send);
        assertEquals(NativeShareSenderActivity.class.getName(), send.getComponent().getClassName());
        assertEquals(PAIR, send.getStringExtra("pair"));
        // -1 as the default makes a missing language extra fail the comparison.
        assertEquals(app.activity.strings.index(), send.getIntExtra("language", -1));
        assertTrue(scanner.isFinishing());
        // As the system does after finish(): the camera closes and its thread ends.
        controller.pause().stop().destroy();

        Activity sender = Robolectric.buildActivity(NativeShareSenderActivity.class, send).setup().get();
        // The sender asked for screen-capture consent with a result request, and the test answers
        // RESULT_OK with its own data intent.
        shadowOf(sender).receiveResult(shadowOf(sender).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent("consent"));
        Intent service = shadowOf(app.activity.getApplication()).getNextStartedService();
        assertEquals(NativeShareService.class.getName(), service.getComponent().getClassName());
        assertEquals(PAIR, service.getStringExtra("pair"));
        assertEquals(app.activity.strings.index(), service.getIntExtra("language", -1));
        // The Settings row ends sharing, which the application shadow records as a stopped
        // service.
        app.click("Stop phone screen sharing");
        assertEquals(NativeShareService.class.getName(), shadowOf(app.activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
