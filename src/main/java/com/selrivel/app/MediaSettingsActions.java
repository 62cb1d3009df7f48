package com.selrivel.app;

import android.widget.LinearLayout;

/// Extra actions on the media rows of Settings. Smallest form until the settings work lands.
final class MediaSettingsActions {
    private MediaSettingsActions() {}

    static void attach(MainActivity app, LinearLayout list) {}
}
