/*
 * Maps D-pad keys over a vertical list of cards to a card index, or to a negative sentinel for the
 * play or search controls outside the list.
 */
package com.valvibex.youtubeplayer;

import android.view.KeyEvent;

import java.util.List;

final class LegacyCardFocusPolicy {
    static final int NOT_HANDLED = -1;
    static final int PLAY_CONTROLS = -2;
    static final int SEARCH_CONTROLS = -3;

    /**
     * With count 3: UP from 0 gives SEARCH_CONTROLS, DOWN from 2 stays at 2, LEFT always gives
     * PLAY_CONTROLS, and RIGHT returns current, which keeps focus in place.
     */
    static int destination(int current, int count, int keyCode) {
        if (current < 0 || current >= count) return NOT_HANDLED;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return current == 0 ? SEARCH_CONTROLS : current - 1;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return Math.min(count - 1, current + 1);
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return PLAY_CONTROLS;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return current;
            default:
                return NOT_HANDLED;
        }
    }

    /**
     * A selected id not in the list falls back to the first card; an empty list gives NOT_HANDLED.
     */
    static int restore(List<String> ids, String selectedId) {
        if (ids.isEmpty()) return NOT_HANDLED;
        int index = ids.indexOf(selectedId);
        return index < 0 ? 0 : index;
    }

    static boolean enabled(boolean cardReady, boolean cardUnsupported, boolean cardFailed) {
        return cardReady && !cardUnsupported && !cardFailed;
    }
}
