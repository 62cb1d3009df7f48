/*
 * Serves positioned reads from a single forward stream, reopening the source only when a read does
 * not continue from where the last one ended.
 */
package com.selrivel.app;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

final class SequentialMediaReader implements Closeable {
    interface Source {
        InputStream open(long offset) throws IOException;
    }

    private final Source source;
    private InputStream stream;
    private long position;

    SequentialMediaReader(Source source) { this.source = source; }

    synchronized int read(long offset, int length, byte[] buffer) throws IOException {
        if (offset < 0 || length < 0 || length > buffer.length) throw new IOException("Invalid read");
        if (length == 0) return 0;
        // Any other offset reopens the source at that offset with a 64 KiB buffer.
        if (stream == null || position != offset) {
            close();
            stream = new BufferedInputStream(source.open(offset), 64 * 1024);
            position = offset;
        }
        int read = stream.read(buffer, 0, length);
        // End of stream is reported as 0, not -1.
        if (read < 0) return 0;
        position += read;
        return read;
    }

    @Override public synchronized void close() throws IOException {
        InputStream current = stream;
        if (current == null) return;
        // stream is cleared even if closing throws, so the next read reopens it.
        try { current.close(); } finally { stream = null; }
    }
}
