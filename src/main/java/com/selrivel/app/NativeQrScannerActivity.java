/*
 * Shows a camera preview with a bottom panel, scans frames for a QR code and passes the decoded
 * text to NativeShareSenderActivity. open() is called when the preview surface appears, on resume
 * and when permission is granted; its guard lets only the last of these triggers proceed. Camera
 * callbacks and frame decoding run on one background handler thread, and UI updates are posted
 * back with runOnUiThread. The volatile flags are shared between those threads, and closeCamera
 * tears everything down on pause, on destroy or when the surface is lost.
 */
package com.selrivel.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public final class NativeQrScannerActivity extends Activity {
    /**
     * Index into tr's three-language arrays (0 Arabic, 1 French, 2 English); onCreate clamps the
     * intent value into this range.
     */
    private int language = 1;
    private TextureView preview;
    private TextView status;
    private HandlerThread thread;
    private Handler handler;
    private ImageReader reader;
    private CameraDevice camera;
    private CameraCaptureSession session;
    /**
     * These flags are shared between the UI thread and the camera handler thread; found stops
     * further decoding and reopening once a valid code is read.
     */
    private volatile boolean found;
    private volatile boolean resumed;
    private volatile boolean opening;

    private String tr(String arabic, String french, String english) {
        // Builds the array on each call and picks the entry for language, so language 2 returns
        // the English argument.
        return new String[] { arabic, french, english }[language];
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clamps the extra so tr never indexes out of bounds: 5 becomes 2, -1 becomes 0, and a
        // missing extra defaults to 1.
        language = Math.max(0, Math.min(2, getIntent().getIntExtra("language", 1)));
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF081825);
        preview = new TextureView(this);
        root.addView(preview, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout panel = TvUi.column(this);
        panel.setPadding(20, 20, 20, 20);
        panel.setBackgroundColor(0xE6063650);
        TvUi.round(panel, TvUi.dp(this, 20));
        status = TvUi.text(this, tr("امسح QR من التلفاز · نفس Wi‑Fi",
                "Scannez le QR de la TV · même Wi‑Fi", "Scan the TV QR · same Wi‑Fi"), 20);
        panel.addView(status);
        panel.addView(TvUi.button(this, tr("رجوع", "Retour", "Back"), this::finish));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, and gravity 80 is Gravity.BOTTOM, so the
        // panel spans the width at the bottom over the preview.
        root.addView(panel, new FrameLayout.LayoutParams(-1, -2, 80));
        setContentView(root);
        thread = new HandlerThread("prince-qr-camera");
        thread.start();
        handler = new Handler(thread.getLooper());
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                open();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                // Returning true lets TextureView release the SurfaceTexture, so the camera is
                // stopped first so that nothing keeps writing to it.
                closeCamera();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
        // Request code 6110 is matched in onRequestPermissionsResult, which opens the camera on
        // grant or shows the permission message on denial.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.CAMERA }, 6110);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        open();
    }

    @Override
    protected void onPause() {
        // Locking the activity keeps this write from interleaving with onOpened's check-and-store,
        // so a camera that opens after this point is closed instead of kept.
        synchronized (this) {
            resumed = false;
        }
        closeCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        closeCamera();
        // closeCamera runs first so the device and reader are closed before their looper stops.
        thread.quitSafely();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(
        int request,
        String[] permissions,
        int[] results
    ) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == 6110) {
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                open();
            } else {
                unavailable();
            }
        }
    }

    private void unavailable() {
        // Posted to the UI thread because camera callbacks call this from the handler thread; the
        // finishing check skips updating a view that is being torn down.
        runOnUiThread(() -> {
            if (!isFinishing()) {
                status.setText(tr(
                        "يلزم إذن الكاميرا لمسح QR. يمكنك الرجوع دون تفعيل المشاركة.",
                        "L’autorisation caméra est nécessaire. Vous pouvez revenir sans partager.",
                        "Camera permission is required. You can go back without sharing."));
            }
        });
    }

    private void open() {
        // Each condition blocks a redundant or impossible open: not in the foreground, code
        // already found, an open in flight, a device already held, no preview surface, or no
        // permission.
        if (
            !resumed || found || opening || camera != null || !preview.isAvailable() ||
            checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
        ) {
            return;
        }
        // Set before the asynchronous openCamera and cleared in its callbacks, in closeCamera or
        // in the catch below, so overlapping triggers cannot open the device twice.
        opening = true;
        try {
            CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
            String[] ids = manager.getCameraIdList();
            if (ids.length == 0) throw new IllegalStateException();
            // Falls back to the first listed camera when none reports LENS_FACING_BACK, for
            // example on a device with only a front camera.
            String id = ids[0];
            for (String candidate : ids) {
                Integer facing = manager.getCameraCharacteristics(candidate)
                        .get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraMetadata.LENS_FACING_BACK) {
                    id = candidate;
                    break;
                }
            }
            StreamConfigurationMap map = manager.getCameraCharacteristics(id)
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] choices = map.getOutputSizes(ImageFormat.YUV_420_888);
            // With sizes 1920x1080, 640x480 and 320x240 in that order, the loop starts at
            // 1920x1080 and moves to 640x480 because the current width exceeds 640. It then keeps
            // 640x480, since 320x240 is not wider. A selection wider than 640 is replaced by
            // whichever size comes next.
            Size selected = choices[0];
            // Prefer the widest size within 640x640, moving off any size that exceeds it
            for (Size choice : choices) {
                if (choice.getWidth() <= 640 && choice.getHeight() <= 640 &&
                        choice.getWidth() > selected.getWidth() || selected.getWidth() > 640) {
                    selected = choice;
                }
            }
            // Two buffers let one frame be decoded while the next arrives, and acquireLatestImage
            // in decode drops older queued frames.
            reader = ImageReader.newInstance(
                    selected.getWidth(),
                    selected.getHeight(),
                    ImageFormat.YUV_420_888,
                    2
            );
            reader.setOnImageAvailableListener(this::decode, handler);
            Size capture = selected;
            manager.openCamera(id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice opened) {
                    // Cleared before the resume check so that a device rejected here does not
                    // leave open() blocked.
                    opening = false;
                    synchronized (NativeQrScannerActivity.this) {
                        // Synchronized with onPause: if the activity paused or began finishing
                        // while the device opened, the device is closed at once instead of being
                        // stored in camera.
                        if (!resumed || isFinishing()) {
                            opened.close();
                            return;
                        }
                        camera = opened;
                    }
                    try {
                        SurfaceTexture texture = preview.getSurfaceTexture();
                        if (texture == null) throw new IllegalStateException();
                        // Sizes the preview buffer to the chosen capture size, so both session
                        // outputs share it.
                        texture.setDefaultBufferSize(capture.getWidth(), capture.getHeight());
                        Surface output = new Surface(texture);
                        opened.createCaptureSession(
                                Arrays.asList(output, reader.getSurface()),
                                new CameraCaptureSession.StateCallback() {
                                    @Override
                                    public void onConfigured(CameraCaptureSession configured) {
                                        // camera differs from opened when closeCamera ran during
                                        // configuration; the stale session and its Surface are
                                        // then released.
                                        if (!resumed || camera != opened) {
                                            configured.close();
                                            output.release();
                                            return;
                                        }
                                        session = configured;
                                        try {
                                            CaptureRequest.Builder request = opened.createCaptureRequest(
                                                    CameraDevice.TEMPLATE_PREVIEW
                                            );
                                            request.addTarget(output);
                                            request.addTarget(reader.getSurface());
                                            request.set(
                                                    CaptureRequest.CONTROL_AF_MODE,
                                                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                                            );
                                            configured.setRepeatingRequest(
                                                    request.build(),
                                                    null,
                                                    handler
                                            );
                                        } catch (Exception ignored) {
                                            unavailable();
                                        }
                                    }

                                    @Override
                                    public void onConfigureFailed(CameraCaptureSession failed) {
                                        output.release();
                                        unavailable();
                                    }

                                    @Override
                                    public void onClosed(CameraCaptureSession closed) {
                                        output.release();
                                    }
                                },
                                handler
                        );
                    } catch (Exception ignored) {
                        unavailable();
                    }
                }

                @Override
                public void onDisconnected(CameraDevice disconnected) {
                    disconnected.close();
                    camera = null;
                    opening = false;
                    unavailable();
                }

                @Override
                public void onError(CameraDevice erroring, int error) {
                    erroring.close();
                    camera = null;
                    opening = false;
                    unavailable();
                }
            }, handler);
        } catch (Exception ignored) {
            opening = false;
            unavailable();
        }
    }

    private void decode(ImageReader imageReader) {
        Image image = null;
        try {
            // Skips work after a successful scan or while paused; frames left queued are dropped
            // by a later acquireLatestImage.
            if (found || !resumed) return;
            image = imageReader.acquireLatestImage();
            if (image == null) return;
            int width = image.getWidth();
            int height = image.getHeight();
            Image.Plane luminance = image.getPlanes()[0];
            ByteBuffer buffer = luminance.getBuffer();
            // Copies the Y plane into a packed width*height array, because the buffer may have row
            // padding or pixel gaps. With width 640, row stride 704 and pixel stride 1, pixel
            // (2,1) is read from index 706 and stored at 642.
            byte[] data = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    data[y * width + x] = buffer.get(
                            y * luminance.getRowStride() + x * luminance.getPixelStride()
                    );
                }
            }
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
            hints.put(DecodeHintType.TRY_HARDER, true);
            MultiFormatReader zxing = new MultiFormatReader();
            // The crop is the whole frame and false means no horizontal mirroring; decode throws
            // when no QR code is found, which ends this frame in the catch.
            Result result = zxing.decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)
            )), hints);
            // Validates the payload; an invalid one throws and the frame is skipped
            ShareEndpoint.parse(result.getText());
            // Set on the handler thread before posting, so later frames and open() calls stop at
            // their found checks.
            found = true;
            runOnUiThread(() -> {
                if (isFinishing()) return;
                startActivity(
                    new Intent(this, NativeShareSenderActivity.class)
                        .putExtra("pair", result.getText())
                        .putExtra("language", language)
                );
                finish();
            });
        } catch (Exception ignored) {
            // Ignore frames that contain no readable QR code.
        } finally {
            // Each acquired image must be closed to return its buffer; with only two buffers,
            // images left open would stop new frames from arriving.
            if (image != null) image.close();
        }
    }

    private void closeCamera() {
        // Closes in dependency order: the session, then the device, then the reader that the
        // session targets. Each reference is nulled so repeated calls do nothing.
        if (session != null) {
            session.close();
            session = null;
        }
        if (camera != null) {
            camera.close();
            camera = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
        // Reset so a later open() is not blocked by an openCamera whose callback never stored a
        // device.
        opening = false;
    }
}
