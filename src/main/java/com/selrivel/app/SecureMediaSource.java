/*
 * Media3 data source that fetches media over HttpURLConnection with the player session cookie,
 * once PrinceHostPlayback.prepare accepts the URI. open requests a byte range, checks the status,
 * skips ahead when the server sends the whole file, and works out the bytes that remain. read
 * counts those bytes down, and close releases the connection and ends the transfer.
 */
package com.selrivel.app;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class SecureMediaSource extends BaseDataSource {
    private final TvApi api;
    private final SessionVault vault;
    private Uri uri;
    private InputStream stream;
    private HttpURLConnection connection;
    private long remaining;
    private boolean opened;

    SecureMediaSource(TvApi api, SessionVault vault) {
        // Marks the source as network-backed for transfer listeners.
        super(true);
        this.api = api;
        this.vault = vault;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        transferInitializing(dataSpec);
        uri = dataSpec.uri;
        if (!PrinceHostPlayback.prepare(api, uri)) throw new IOException("Media origin rejected");
        try {
            String cookie = PrinceHostPlayback.playerCookie(vault);
            if (cookie.isEmpty()) throw new IOException("Session expired");
            connection = (HttpURLConnection) PrinceHostPlayback.open(new URL(uri.toString()));
            // Redirects are not followed, so any 3xx fails the status check below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("User-Agent", "TVStream-Native/2.0");
            // Asks for uncompressed bytes so Content-Length and positions count the media bytes
            // themselves.
            connection.setRequestProperty("Accept-Encoding", "identity");
            // For example, position 1000 with length 500 sends bytes=1000-1499, and with an unset
            // length sends bytes=1000-. A whole-file request sends no Range.
            if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
                String range = "bytes=" + dataSpec.position + "-";
                if (dataSpec.length != C.LENGTH_UNSET) {
                    range += dataSpec.position + dataSpec.length - 1;
                }
                connection.setRequestProperty("Range", range);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new HttpDataSource.InvalidResponseCodeException(code, connection.getResponseMessage(),
                        null, getResponseHeaders(), dataSpec, new byte[0]);
            }
            stream = connection.getInputStream();
            // A full (200) response ignores the range, so skip up to the requested position.
            long skip = code == 200 ? dataSpec.position : 0;
            byte[] discard = new byte[8 * 1024];
            while (skip > 0) {
                int read = stream.read(discard, 0, (int) Math.min(skip, discard.length));
                // The body ended before the requested position was reached.
                if (read < 0) throw new IOException("Range unavailable");
                skip -= read;
            }
            String value = connection.getHeaderField("Content-Length");
            long length = C.LENGTH_UNSET;
            if (value != null) {
                try { length = Long.parseLong(value); } catch (NumberFormatException ignored) {}
            }
            // A 206 Content-Length already covers only the range, while a 200 covers the whole
            // file; for example, 5000 bytes from position 1000 leaves 4000.
            if (dataSpec.length != C.LENGTH_UNSET) remaining = dataSpec.length;
            else if (length >= 0) remaining = length - (code == 200 ? dataSpec.position : 0);
            else remaining = C.LENGTH_UNSET;
            opened = true;
            transferStarted(dataSpec);
            return remaining;
        } catch (IOException error) {
            close();
            throw error;
        } catch (Exception error) {
            close();
            throw new IOException("Secure media session unavailable");
        }
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (remaining == 0) return C.RESULT_END_OF_INPUT;
        // Reads are capped at the remaining count. The int cast holds because the value is at most
        // length.
        int limit = remaining == C.LENGTH_UNSET ? length : (int) Math.min(length, remaining);
        int result = stream.read(buffer, offset, limit);
        if (result == -1) return C.RESULT_END_OF_INPUT;
        if (remaining != C.LENGTH_UNSET) remaining -= result;
        bytesTransferred(result);
        return result;
    }

    @Override public android.net.Uri getUri() { return uri; }
    @Override public Map<String, List<String>> getResponseHeaders() {
        return connection == null ? Collections.<String, List<String>>emptyMap() : connection.getHeaderFields();
    }
    @Override public void close() {
        if (stream != null) {
            try { stream.close(); } catch (IOException ignored) {}
            stream = null;
        }
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        uri = null;
        // transferEnded pairs only with the transferStarted of a successful open, so close may be
        // called repeatedly or after a failed open.
        if (opened) {
            opened = false;
            transferEnded();
        }
    }
}
