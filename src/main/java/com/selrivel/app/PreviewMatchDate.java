package com.selrivel.app;

/// The date whose matches are asked for: today, or a fixed capture date in preview builds.
final class PreviewMatchDate {
    private PreviewMatchDate() {}

    static String effective(boolean preview, String date, String today) {
        return preview && !date.isEmpty() ? date : today;
    }
}
