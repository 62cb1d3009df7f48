package com.selrivel.app;

import android.widget.LinearLayout;

/// The AI options rows of Settings, one for live TV and one for movies and series; each opens
/// MainActivity.openAi for its side.
final class MediaSettingsActions {
    private MediaSettingsActions() {}

    static void attach(MainActivity app, LinearLayout list) {
        String options = HomeText.t(app, "ccAi") + " · " + HomeText.t(app, "audioAi") + " · ";
        list.addView(TvUi.button(app, options + HomeText.t(app, "live"), () -> app.openAi(true)));
        list.addView(TvUi.button(app, options + HomeText.t(app, "movie"), () -> app.openAi(false)));
    }
}
