package com.selrivel.app;

import android.app.Activity;

/// The phone side of screen sharing, between the QR scanner and NativeShareService. Smallest form
/// until the sharing work lands.
public final class NativeShareSenderActivity extends Activity {
}
