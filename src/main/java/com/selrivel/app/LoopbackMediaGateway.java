package com.selrivel.app;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Minimal loopback HTTP gateway that serves one upstream media resource under a
 * random path.
 *
 * <p>Each accepted socket handles a single request, and every response carries
 * {@code Connection: close}. For seekable sources, upstream is requested in
 * window-sized byte-range slices that are spliced into a single response; a
 * suffix Range request ({@code bytes=-N}) has no known absolute start offset and
 * is forwarded as is. A whole-file HEAD request is probed upstream with
 * {@code bytes=0-0}; the learned length and type are remembered and used to
 * answer later whole-file HEAD requests directly.
 */
final class LoopbackMediaGateway implements Closeable {
    /**
     * Receives the Range header value to send upstream; serve passes null when no Range is to be
     * sent.
     */
    interface Connector {
        HttpURLConnection open(String range) throws IOException;
    }

    /**
     * Upper bound on bytes per upstream slice, 8 MiB: a slice starting at 0 ends at 8388607.
     */
    private static final long WINDOW = 8L * 1024 * 1024;
    /**
     * Length and type learned from a whole-file HEAD probe, published together through the
     * volatile vodHead field so a reader sees both or neither.
     */
    private static final class HeadMetadata {
        final long length; final String type;
        HeadMetadata(long length, String type){this.length=length;this.type=type;}
    }
    /**
     * Sockets being served; close() closes them so workers blocked on client I/O fail and finish.
     */
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    /**
     * Upstream connections in use; close() disconnects them to interrupt blocking upstream reads.
     */
    private final Set<HttpURLConnection> upstreams = ConcurrentHashMap.newKeySet();
    /**
     * Two workers plus four queued tasks: while six connections are held, a seventh is rejected
     * and the accept loop closes its socket.
     */
    private final ExecutorService workers = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(4), r -> {
                Thread thread = new Thread(r, "prince-media-http");
                thread.setDaemon(true);
                return thread;
            });
    private final Connector connector;
    private final boolean seekable;
    private final String path;
    private final ServerSocket server;
    /**
     * Checked by the accept loop and at several points in serve, so work stops soon after close().
     */
    private volatile boolean closed;
    /**
     * Stays null until a seekable whole-file HEAD learns a non-negative length.
     */
    private volatile HeadMetadata vodHead;

    LoopbackMediaGateway(Connector connector) throws IOException { this(connector, true); }

    LoopbackMediaGateway(Connector connector, boolean seekable) throws IOException {
        this.connector = connector;
        this.seekable = seekable;
        // 32 random bytes become a 64-character lowercase hex path; a request for any other path
        // gets 403.
        byte[] tokenBytes = new byte[32];
        new SecureRandom().nextBytes(tokenBytes);
        StringBuilder token = new StringBuilder();
        for (byte b : tokenBytes) token.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        path = "/" + token;
        server = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!closed) {
                try {
                    Socket socket = server.accept();
                    clients.add(socket);
                    try { workers.execute(() -> serve(socket)); }
                    catch (RejectedExecutionException e) { clients.remove(socket); socket.close(); }
                } catch (IOException e) { if (!closed) close(); }
            }
        }, "prince-media-accept");
        accept.setDaemon(true);
        accept.start();
    }

    String url() { return "http://127.0.0.1:" + server.getLocalPort() + path; }

    /**
     * Handles exactly one request per socket; any IOException or NumberFormatException ends it
     * without a further response, and the finally block unregisters the socket and connection.
     */
    private void serve(Socket socket) {
        HttpURLConnection connection = null;
        try (socket) {
            socket.setTcpNoDelay(true);
            // The 3-second timeout bounds how long a silent client can hold one of the two
            // workers.
            socket.setSoTimeout(3000);
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream headers = new ByteArrayOutputStream();
            int tail = 0;
            // Reads byte by byte so nothing past the blank line is consumed; tail keeps the last
            // four bytes and equals 0x0d0a0d0a exactly after CR LF CR LF. EOF or 8192 bytes
            // without it gives 400.
            while (headers.size() < 8192) {
                int value = in.read();
                if (value == -1) break;
                headers.write(value);
                tail = (tail << 8) | value;
                if (tail == 0x0d0a0d0a) break;
            }
            OutputStream out = socket.getOutputStream();
            if (tail != 0x0d0a0d0a) { error(out, 400); return; }
            String[] lines = headers.toString("US-ASCII").split("\r\n");
            String[] request = lines[0].split(" ");
            // The request line must be method, path and version split by single spaces; a query
            // string makes the path mismatch.
            if (request.length != 3 || !path.equals(request[1])) { error(out, 403); return; }
            boolean head = request[0].equals("HEAD");
            if (!head && !request[0].equals("GET")) { error(out, 405); return; }
            // A non-seekable HEAD is answered locally with a fixed type and no length, without
            // contacting upstream.
            if (head && !seekable) {
                out.write(("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Type: video/mp2t\r\n"
                        + "Accept-Ranges: none\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                return;
            }
            String reqRange = null;
            // Header names are matched case-insensitively; a second Range header is refused with
            // 400.
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0 && lines[i].substring(0, colon).equalsIgnoreCase("Range")) {
                    if (reqRange != null) { error(out, 400); return; }
                    reqRange = lines[i].substring(colon + 1).trim();
                }
            }
            // Strictly bounded byte-range grammar, so the Range value passed
            // upstream can never carry CRLF or other header text.
            if (reqRange != null && !reqRange.matches("bytes=(?:[0-9]{1,19}-[0-9]{0,19}|-[0-9]{1,19})")) {
                error(out, 400);
                return;
            }
            if (closed) { error(out, 503); return; }
            HeadMetadata meta = vodHead;
            // Later whole-file HEAD requests reuse the cached metadata and skip upstream entirely.
            if (seekable && head && reqRange == null && meta != null) {
                out.write(("HTTP/1.1 200 OK\r\nConnection: close\r\nCache-Control: no-store\r\n"
                        + "Accept-Ranges: bytes\r\nContent-Type: " + meta.type
                        + "\r\nContent-Length: " + meta.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.flush();
                return;
            }
            // Bytes already delivered before the current upstream slice.
            long sliceOffset = 0;
            String upstreamRange;
            // Without a known start offset (the suffix form `bytes=-N`, whose
            // absolute position only upstream knows) the request Range is
            // forwarded as is.
            if (seekable && (reqRange == null || !reqRange.startsWith("bytes=-"))) {
                // For "bytes=100-" the digits between "=" and "-" give 100; a 19-digit value past
                // Long.MAX_VALUE throws NumberFormatException.
                long start = reqRange == null ? 0
                        : Long.parseLong(reqRange.substring(6, reqRange.indexOf('-')));
                // Clamping start keeps start + WINDOW - 1 from overflowing; start 100 gives
                // 8388707, and "bytes=100-199" then caps it at 199.
                long sliceEnd = Math.min(Long.MAX_VALUE - WINDOW, start) + WINDOW - 1;
                if (reqRange != null && !reqRange.endsWith("-")) {
                    sliceEnd = Math.min(sliceEnd,
                            Long.parseLong(reqRange.substring(reqRange.indexOf('-') + 1)));
                }
                // A reversed range such as "bytes=500-100" gives sliceEnd 100 below start 500.
                if (sliceEnd < start) { error(out, 400); return; }
                upstreamRange = "bytes=" + start + "-" + (head ? start : sliceEnd);
            } else {
                upstreamRange = reqRange;
            }
            // A non-seekable source is always fetched whole, and the client's Range is dropped so
            // the body is relayed unranged.
            if (!seekable) {
                upstreamRange = null;
                reqRange = null;
            }
            // A whole-file HEAD probes with "bytes=0-0", so upstream reports the total size after
            // the slash in Content-Range while sending one byte.
            connection = connector.open((seekable && head && reqRange == null) ? "bytes=0-0" : upstreamRange);
            upstreams.add(connection);
            // If close() ran before this connection was registered, its cancel thread missed it,
            // so it is disconnected here.
            if (closed) { connection.disconnect(); return; }
            int code = connection.getResponseCode();
            // Upstream statuses other than 200, 206 and 416 reach the client as 502.
            if (code != 200 && code != 206) { error(out, code == 416 ? 416 : 502); return; }
            String contentRange = connection.getHeaderField("Content-Range");
            long advertisedLength = connection.getContentLengthLong();
            boolean fullHeadRequest = head && reqRange == null;
            boolean sliceShape = seekable && code == 206 && contentRange != null
                    && contentRange.matches("bytes [0-9]+-[0-9]+/[0-9]+");
            long upstreamStart = 0, upstreamEnd = -1, upstreamTotal = -1;
            if (sliceShape) {
                // Advertise everything from the slice start to the end of the
                // resource (or the requested end); later slices fill the rest.
                String[] parts = contentRange.split("[- /]");
                // "bytes 0-8388607/20000000" splits into "bytes", "0", "8388607", "20000000"; the
                // slice end is discarded, so the advertised end is 19999999 (or a smaller
                // requested end) and Content-Length 20000000.
                upstreamStart = Long.parseLong(parts[1]);
                upstreamTotal = Long.parseLong(parts[3]);
                upstreamEnd = upstreamTotal - 1;
                if (reqRange != null && !reqRange.startsWith("bytes=-") && !reqRange.endsWith("-")) {
                    upstreamEnd = Math.min(upstreamEnd, Long.parseLong(reqRange.substring(reqRange.indexOf('-') + 1)));
                }
                advertisedLength = upstreamEnd - upstreamStart + 1;
                contentRange = "bytes " + upstreamStart + "-" + upstreamEnd + "/" + upstreamTotal;
            }
            // For a whole-file HEAD the total wins: "bytes 0-0/5000" advertises 5000, not 1.
            if (fullHeadRequest && contentRange != null) {
                int slash = contentRange.lastIndexOf('/');
                if (slash > 0) advertisedLength = Long.parseLong(contentRange.substring(slash + 1));
            }
            String type = connection.getContentType();
            // A type containing CR or LF is replaced, so it cannot split the response header.
            if (type == null || type.contains("\r") || type.contains("\n")) type = "application/octet-stream";
            if (seekable && fullHeadRequest && advertisedLength >= 0) vodHead = new HeadMetadata(advertisedLength, type);
            // The upstream status is kept, except a whole-file HEAD, or an unranged request served
            // by slicing, which gets 200; the reason phrase is always OK.
            StringBuilder response = new StringBuilder("HTTP/1.1 ")
                    .append(!fullHeadRequest && (!sliceShape || reqRange != null) ? code : 200)
                    .append(" OK\r\nConnection: close\r\nCache-Control: no-store\r\n")
                    .append("Content-Type: ").append(type)
                    .append("\r\nAccept-Ranges: ")
                    .append(seekable ? "bytes" : "none")
                    .append("\r\n");
            if (advertisedLength >= 0) {
                response.append("Content-Length: ").append(advertisedLength).append("\r\n");
            }
            // Content-Range is sent only for ranged requests other than a whole-file HEAD, and
            // only in complete numeric form.
            if (!fullHeadRequest && reqRange != null && contentRange != null
                    && contentRange.matches("bytes [0-9]+-[0-9]+/[0-9]+")) {
                response.append("Content-Range: ").append(contentRange).append("\r\n");
            }
            out.write(response.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
            out.flush();
            if (head) return;
            byte[] buffer = new byte[65536];
            while (true) {
                // copied counts bytes since the advertised start across all slices; sliceOffset is
                // what earlier slices delivered.
                long copied = sliceOffset;
                try (InputStream upstream = connection.getInputStream()) {
                    while (!closed && (advertisedLength < 0 || copied < advertisedLength)) {
                        // Reads are capped at the remaining advertised bytes, so surplus upstream
                        // data never reaches the client.
                        int limit = advertisedLength < 0 ? buffer.length
                                : (int) Math.min(buffer.length, advertisedLength - copied);
                        int read = upstream.read(buffer, 0, limit);
                        if (read == -1) break;
                        out.write(buffer, 0, read);
                        copied += read;
                    }
                }
                // The current slice ended before the advertised length: fetch the
                // next window-sized slice and check that it continues exactly.
                if (!closed && sliceShape && copied < advertisedLength) {
                    // A slice that yields no bytes would refetch the same range forever, so the
                    // response is abandoned.
                    if (copied == sliceOffset) throw new IOException("Empty media slice");
                    upstreams.remove(connection);
                    connection.disconnect();
                    long start = upstreamStart + copied;
                    // After a first slice of 8388608 bytes from 0, the next asks for 8388608 to
                    // min(upstreamEnd, 16777215).
                    long end = Math.min(upstreamEnd, start + WINDOW - 1);
                    connection = connector.open("bytes=" + start + "-" + end);
                    upstreams.add(connection);
                    if (!closed) {
                        // Each later slice must return 206 with exactly the requested
                        // Content-Range; otherwise the socket is closed mid-body rather than
                        // splicing misaligned bytes.
                        if (connection.getResponseCode() != 206
                                || !("bytes " + start + "-" + end + "/" + upstreamTotal)
                                        .equals(connection.getHeaderField("Content-Range"))) {
                            throw new IOException("Media slice mismatch");
                        }
                        // If close() happened during the open, the loop falls through to flush and
                        // stop.
                        if (!closed) {
                            sliceOffset = copied;
                            continue;
                        }
                    }
                }
                out.flush();
                break;
            }
        } catch (IOException | NumberFormatException e) {
            // Client disconnects and upstream failures end the response silently.
        } finally {
            clients.remove(socket);
            if (connection != null) {
                upstreams.remove(connection);
                connection.disconnect();
            }
        }
    }

    /**
     * Bodyless error reply; callers return right after, and the socket closes in serve's
     * try-with-resources.
     */
    private static void error(OutputStream out, int code) throws IOException {
        out.write(("HTTP/1.1 " + code + " Error\r\nConnection: close\r\n"
                + "Content-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    @Override
    public void close() {
        // The synchronized check-and-set lets only the first caller perform teardown.
        synchronized (this) { if (closed) return; closed = true; }
        try { server.close(); } catch (IOException e) {}
        // Closing client sockets makes workers blocked on client reads or writes throw and finish.
        for (Socket socket : clients) try { socket.close(); } catch (IOException e) {}
        HttpURLConnection[] active = upstreams.toArray(new HttpURLConnection[0]);
        if (active.length > 0) {
            // Disconnect upstreams on a separate thread, not the caller's.
            Thread cancel = new Thread(() -> {
                for (HttpURLConnection connection : active) connection.disconnect();
            }, "prince-media-cancel");
            cancel.setDaemon(true);
            cancel.start();
        }
        // Interrupts the workers and drops queued tasks, whose sockets were already closed above.
        workers.shutdownNow();
    }
}
