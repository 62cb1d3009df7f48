/*
 * Keeps an ordered list of YouTube videos with no repeated IDs, plus an index marking the current
 * one. replace loads a new list of up to 80 videos and keeps the current video by ID when it
 * survives. opened adds a video or points at it, and select and step move the index within bounds.
 * The private find method does a linear ID search for all of them.
 */
package com.selrivel.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class YouTubeVideoQueue {
    static final class Video {
        final String id;
        final String title;

        Video(String id, String title) {
            // IDs must be exactly 11 letters, digits, underscores or hyphens; a null or blank
            // title falls back to the ID.
            if (id == null || !id.matches("[A-Za-z0-9_-]{11}")) throw new IllegalArgumentException("Invalid video ID");
            this.id = id;
            this.title = title == null || title.trim().isEmpty() ? id : title.trim();
        }

        String url() {
            return "https://www.youtube.com/watch?v=" + id;
        }
    }

    private final ArrayList<Video> videos = new ArrayList<>();
    private int current = -1;

    List<Video> items() {
        return Collections.unmodifiableList(videos);
    }

    Video current() {
        return current >= 0 && current < videos.size() ? videos.get(current) : null;
    }

    void replace(List<Video> nextVideos) {
        String currentId = current() == null ? null : current().id;
        videos.clear();
        // find searches the list built so far, so later duplicates are dropped.
        for (Video video : nextVideos) if (find(video.id) < 0 && videos.size() < 80) videos.add(video);
        // If the previous current video is gone, find yields -1 and nothing is current.
        current = currentId == null ? -1 : find(currentId);
    }

    Video select(int index) {
        if (index < 0 || index >= videos.size()) return null;
        current = index;
        return videos.get(index);
    }

    void opened(String id, String title) {
        int index = find(id);
        if (index < 0) {
            videos.add(new Video(id, title));
            index = videos.size() - 1;
        }
        current = index;
    }

    Video step(int offset) {
        // Out-of-range targets are rejected by select, leaving the index unchanged.
        if (current < 0) return null;
        return select(current + offset);
    }

    private int find(String id) {
        for (int i = 0; i < videos.size(); i++) if (videos.get(i).id.equals(id)) return i;
        return -1;
    }
}
