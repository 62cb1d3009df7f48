package com.selrivel.app;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

/**
 * The phone side of screen sharing, between the QR scanner and NativeShareService. Asks for the
 * system's screen-capture consent; on consent starts NativeShareService with the scanned "pair",
 * the "language" and the consent result as "permission". Finishes either way.
 */
public final class NativeShareSenderActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A re-created activity is still waiting for the consent it asked for, so it does not
        // ask again.
        if (savedInstanceState == null) {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            startActivityForResult(manager.createScreenCaptureIntent(), 6120);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != 6120) return;
        if (result == RESULT_OK && data != null) {
            Intent service = new Intent(this, NativeShareService.class)
                    .putExtra("pair", getIntent().getStringExtra("pair"))
                    .putExtra("language", getIntent().getIntExtra("language", 1))
                    .putExtra("permission", data);
            // The service calls startForeground before it uses the projection.
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(service);
            else startService(service);
        }
        finish();
    }
}
