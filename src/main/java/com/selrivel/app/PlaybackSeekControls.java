/*
 * Adds back and forward seek buttons to a row; their step comes from a shared SeekAcceleration and
 * is passed to seek as a signed millisecond delta. Each press shows the step in seconds on the
 * pressed button and resets the other button to 10. Both labels are restored 1.5 seconds after the
 * last press.
 */
package com.selrivel.app;

import android.content.Context;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.function.LongConsumer;

final class PlaybackSeekControls {
    static void add(Context context, LinearLayout row, LongConsumer seek) {
        SeekAcceleration acceleration = new SeekAcceleration();
        Button back = TvUi.button(context, "−10", () -> { });
        Button forward = TvUi.button(context, "+10", () -> { });
        Runnable reset = () -> {
            back.setText("−10");
            forward.setText("+10");
        };
        back.setOnClickListener(view ->
                jump(acceleration, -1, seek, back, forward, reset));
        forward.setOnClickListener(view ->
                jump(acceleration, 1, seek, forward, back, reset));
        TvUi.add(row, back);
        TvUi.add(row, forward);
    }

    private static void jump(
            SeekAcceleration acceleration, int direction, LongConsumer seek,
            Button changed, Button unchanged, Runnable reset) {
        long delta = acceleration.next(direction, SystemClock.elapsedRealtime());
        changed.setText((direction < 0 ? "−" : "+") + Math.abs(delta) / 1_000L);
        unchanged.setText(direction < 0 ? "+10" : "−10");
        // The reset may have been posted on either button, so both are cleared before posting it
        // again; for example, a delta of -30000 shows "−30".
        changed.removeCallbacks(reset);
        unchanged.removeCallbacks(reset);
        changed.postDelayed(reset, 1_500L);
        seek.accept(delta);
    }

    private PlaybackSeekControls() { }
}
