/*
 * Tracks the newest playback request by ticket and holds its open connection, so starting a newer
 * request disconnects the older one.
 */
package com.selrivel.app;

import java.net.HttpURLConnection;

final class LatestPlaybackRequest {
    private long generation;
    private HttpURLConnection active;

    synchronized long next() {
        generation++;
        HttpURLConnection stale = active;
        active = null;
        // Disconnect the superseded request off the caller's thread.
        if (stale != null) {
            Thread cancel = new Thread(stale::disconnect, "prince-play-cancel");
            cancel.setDaemon(true);
            cancel.start();
        }
        return generation;
    }

    /**
     * A ticket stays live only until next() is called again.
     */
    synchronized boolean current(long ticket) { return ticket == generation; }

    /**
     * A connection for a stale ticket is refused, so the caller knows its request was superseded.
     */
    synchronized boolean attach(long ticket, HttpURLConnection connection) {
        if (!current(ticket)) return false;
        active = connection;
        return true;
    }

    /**
     * Clears the slot only if it still holds this connection, so a connection attached later is
     * kept.
     */
    synchronized void finished(HttpURLConnection connection) {
        if (active == connection) active = null;
    }
}
