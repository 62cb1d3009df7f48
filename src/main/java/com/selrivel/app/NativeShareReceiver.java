package com.selrivel.app;

import android.widget.LinearLayout;

/// The TV side of screen sharing. Smallest form until the sharing work lands.
final class NativeShareReceiver {
    final LinearLayout root;

    NativeShareReceiver(MainActivity app) {
        root = TvUi.column(app);
    }
}
