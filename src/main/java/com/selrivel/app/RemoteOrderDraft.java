/*
 * Holds the reorderable id list: begin picks up a position, move shifts it one step, confirm makes
 * the current order the saved one, and cancel restores the saved order. A selected value of -1
 * means nothing is picked up.
 */
package com.selrivel.app;

import java.util.ArrayList;
import java.util.List;

final class RemoteOrderDraft {
    private List<String> ids;
    private List<String> saved;
    private int selected = -1;

    RemoteOrderDraft(List<String> source) {
        ids = new ArrayList<>(source);
        saved = new ArrayList<>(source);
    }

    List<String> ids() { return new ArrayList<>(ids); }
    boolean moving() { return selected >= 0; }
    int selected() { return selected; }

    void begin(int position) {
        if (position >= 0 && position < ids.size()) selected = position;
    }

    boolean move(int direction) {
        if (!moving()) return false;
        // Clamped, so a move past either end returns false and changes nothing.
        int target = Math.max(0, Math.min(ids.size() - 1, selected + direction));
        if (target == selected) return false;
        String id = ids.remove(selected);
        ids.add(target, id);
        selected = target;
        return true;
    }

    List<String> confirm() {
        saved = new ArrayList<>(ids);
        selected = -1;
        return ids();
    }

    void cancel() {
        ids = new ArrayList<>(saved);
        selected = -1;
    }
}
