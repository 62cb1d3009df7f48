/*
 * Exposes panel media to external video player apps through short-lived content URIs. launch asks
 * the panel for a stream path, checks that it shares the API origin, stores a one-hour Lease under
 * a random id and starts a viewer with a read grant; embeddedGrant builds the same kind of URI
 * without launching anything. When a player opens the URI, openFile resolves the lease and fetches
 * the bytes over HTTP with the session cookie. Live transport streams are copied through a pipe,
 * other files through a seekable proxy descriptor backed by range requests; the static leases map
 * is the only state these paths share.
 */
package com.selrivel.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.os.ProxyFileDescriptorCallback;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.view.View;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class ExternalVideoProvider extends ContentProvider {
    /**
     * Keyed by the random UUID that forms the first path segment of each grant; expired entries
     * are pruned when a new grant is made and rejected on read.
     */
    private static final ConcurrentHashMap<String, Lease> leases = new ConcurrentHashMap<>();

    static Uri embeddedGrant(MainActivity app, String path, String title,
                             String ext) {
        Uri src = Uri.parse(path);
        if (!app.api.sameOrigin(src)) {
            throw new SecurityException("Untrusted media origin");
        }
        leases.entrySet().removeIf(e -> e.getValue().expires <
                SystemClock.elapsedRealtime());
        String id = UUID.randomUUID().toString();
        leases.put(id, new Lease(path, title, ext));
        return new Uri.Builder().scheme("content")
                .authority(app.getPackageName() + ".media").appendPath(id)
                .appendPath("video." + ext).build();
    }

    static void revokeEmbedded(Uri grant) {
        if (grant != null && !grant.getPathSegments().isEmpty()) {
            leases.remove(grant.getPathSegments().get(0));
        }
    }

    /**
     * Maps the player label to a package, asks the panel for the stream, then grants and starts
     * the viewer on success; an unrecognised label leaves the package null and shows a chooser
     * titled with the label.
     */
    static void launch(MainActivity app, String kind, String tracking,
                       String extension, String title, String player) {
        // Captured so that callbacks arriving after the user has left this view do nothing.
        View origin = app.activeView();
        String pkg = null;
        if (player.equals("VLC")) pkg = "org.videolan.vlc";
        else if (player.equals("Just")) pkg = "com.brouken.player";
        else if (player.equals("MX")) pkg = "com.mxtech.videoplayer.ad";
        if (pkg != null) {
            try {
                app.getPackageManager().getPackageInfo(pkg, 0);
            } catch (PackageManager.NameNotFoundException e) {
                // For this label a second package is tried before the player is reported
                // unavailable.
                if (player.equals("MX")) {
                    try {
                        app.getPackageManager().getPackageInfo(
                                "com.mxtech.videoplayer.pro", 0);
                        pkg = "com.mxtech.videoplayer.pro";
                    } catch (PackageManager.NameNotFoundException ignored) {
                        unavailable(app, player);
                        return;
                    }
                } else {
                    if (player.equals("VLC")) NativePlayers.missingVlc(app);
                    else unavailable(app, player);
                    return;
                }
            }
        }
        // Live streams are always given the ts extension, which also sends them through the pipe
        // in openFile instead of the seekable bridge.
        String ext = kind.equals("live") ? "ts" : extension;
        String finalPkg = pkg;
        app.post(MainActivity.object("action", "play", "kind", kind,
                        "id", tracking, "ext", ext), new TvApi.Callback() {
            public void success(Object payload) {
                if (!app.isCurrent(origin)) return;
                // The panel serves the provider's media path under its own origin (DESIGN §5).
                String path = app.api.absolute(Uri.parse(((JSONObject) payload)
                        .optString("src")).buildUpon().scheme(null).encodedAuthority(null).build().toString());
                Uri src = Uri.parse(path);
                // Checked again because the path comes from the panel's response; a mismatch is
                // shown as an unavailable player rather than an error.
                if (!app.api.sameOrigin(src)) {
                    unavailable(app, player);
                    return;
                }
                leases.entrySet().removeIf(e -> e.getValue().expires <
                        SystemClock.elapsedRealtime());
                String id = UUID.randomUUID().toString();
                leases.put(id, new Lease(path, title, ext));
                Uri grant = new Uri.Builder().scheme("content")
                        .authority(app.getPackageName() + ".media").appendPath(id)
                        .appendPath("video." + ext).build();
                // The ts type matches what getType reports; other extensions use a wildcard here,
                // while getType reports a concrete type.
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(grant, ext.equals("ts")
                                ? "video/mp2t" : "video/*");
                // Gives the target app temporary read access to this one URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_TITLE, title);
                if (finalPkg != null) intent.setPackage(finalPkg);
                try {
                    app.startActivity(finalPkg == null
                            ? Intent.createChooser(intent, player) : intent);
                } catch (ActivityNotFoundException e) {
                    // Without this the lease would stay in the map until it expires, although no
                    // app received it.
                    leases.remove(id);
                    unavailable(app, player);
                }
            }

            public void failure(String message) {
                if (app.isCurrent(origin)) Toast.makeText(app,
                        app.strings.text(message), Toast.LENGTH_LONG).show();
            }
        });
    }

    private static void unavailable(MainActivity app, String player) {
        String[] labels = {"المشغّل غير مثبّت أو غير متاح: ",
                "Lecteur non installé ou indisponible : ", "Player not installed or unavailable: "};
        new AlertDialog.Builder(app).setMessage(labels[app.strings.index()] + player)
                .setPositiveButton(app.strings.text("yes"), null).show();
    }

    /**
     * A grant must have exactly two segments, the id and a file name; the file name is not
     * checked, so any name with a live id resolves.
     */
    private Lease lease(Uri uri) throws FileNotFoundException {
        if (uri.getPathSegments().size() != 2) throw new FileNotFoundException("Invalid media grant");
        Lease lease = leases.get(uri.getPathSegments().get(0));
        if (lease == null || lease.expires < SystemClock.elapsedRealtime()) {
            throw new FileNotFoundException("Media grant expired");
        }
        return lease;
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public String getType(Uri uri) {
        try {
            String ext = lease(uri).ext;
            return ext.equals("ts") ? "video/mp2t"
                    : ext.equals("mkv") ? "video/x-matroska" : "video/mp4";
        } catch (FileNotFoundException exception) {
            return "application/octet-stream";
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] args, String sort) {
        // An invalid or expired grant yields an empty cursor instead of an error, and the size
        // column is always null.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name", "_size"});
        try {
            Lease lease = lease(uri);
            cursor.addRow(new Object[]{lease.title + "." + lease.ext, null});
        } catch (Exception ignored) { }
        return cursor;
    }

    /**
     * Builds but does not connect the request; the caller's getResponseCode performs the network
     * call. Length 0 sends no Range header, 1 asks for the single byte at position, -1 for
     * everything from position on.
     */
    private HttpURLConnection connection(Lease lease, long position,
                                         int length) throws Exception {
        if (lease.expires < SystemClock.elapsedRealtime()) {
            throw new FileNotFoundException("Expired");
        }
        // This TvApi exists only for the origin check and is closed in finally whether or not the
        // connection is built.
        TvApi endpointApi = new TvApi(BuildConfig.TV_SITE_URL,
                new SessionVault(getContext()));
        try {
            Uri uri = Uri.parse(lease.url);
            if (!endpointApi.sameOrigin(uri))
                throw new SecurityException("Untrusted media origin");
            HttpURLConnection connection = (HttpURLConnection)
                    new URL(lease.url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // A redirect response is returned to the caller instead of being fetched from an
            // unchecked location.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Cookie", new SessionVault(getContext()).cookie());
            // Identity encoding keeps Range and Content-Range offsets aligned with the raw media
            // bytes.
            connection.setRequestProperty("Accept-Encoding", "identity");
            // A positive length asks for a bounded range, a negative one for everything from position on.
            if (length > 0) {
                connection.setRequestProperty("Range", "bytes=" + position + "-"
                        + (position + length - 1));
            } else if (length < 0) {
                connection.setRequestProperty("Range", "bytes=" + position + "-");
            }
            return connection;
        } finally {
            endpointApi.close();
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than r fails before the lease is looked up.
        if (!mode.equals("r")) throw new FileNotFoundException("Read only");
        Lease lease = lease(uri);
        // Transport streams go through a one-way pipe, which cannot seek but needs no known
        // length.
        if (lease.ext.equals("ts")) return pipe(lease);

        // Proxy callbacks run on this thread's looper; it is stopped in onRelease, or at once if
        // the descriptor cannot be created.
        HandlerThread thread = new HandlerThread("prince-external-video");
        thread.start();
        SequentialMediaReader[] reader = new SequentialMediaReader[1];
        // The lambda opens a stream that starts at the given byte position, for the reader to
        // consume.
        reader[0] = new SequentialMediaReader(position -> {
            HttpURLConnection connection = null;
            boolean ready = false;
            try {
                connection = connection(lease, position, -1);
                int code = connection.getResponseCode();
                // Accepts 206, or 200 only at position 0, because a full-body 200 starts at byte
                // 0; for position 5000 a 200 would deliver the wrong bytes and is rejected.
                if (code != 206 && !(code == 200 && position == 0)) {
                    throw new IOException("Seekable range unavailable");
                }
                if (code == 206) {
                    String range = connection.getHeaderField("Content-Range");
                    // For position 5000 the header must begin with bytes 5000-, which catches a
                    // server answering a different range.
                    if (range == null || !range.startsWith(
                            "bytes " + position + "-")) {
                        throw new IOException("Incorrect media range");
                    }
                }
                // From here the returned stream owns the connection and disconnects it on close;
                // ready stops the finally block from disconnecting it first.
                HttpURLConnection owned = connection;
                InputStream stream = new FilterInputStream(
                        connection.getInputStream()) {
                    @Override public void close() throws IOException {
                        try {
                            super.close();
                        } finally {
                            owned.disconnect();
                        }
                    }
                };
                ready = true;
                return stream;
            } catch (Exception exception) {
                throw new IOException("Media stream unavailable", exception);
            } finally {
                if (!ready && connection != null) connection.disconnect();
            }
        });
        try {
            StorageManager storage = getContext()
                    .getSystemService(StorageManager.class);
            return storage.openProxyFileDescriptor(
                    ParcelFileDescriptor.MODE_READ_ONLY,
                    new ProxyFileDescriptorCallback() {
                        @Override
                        public long onGetSize() throws ErrnoException {
                            HttpURLConnection connection = null;
                            try {
                                // Requests bytes 0-0; a 206 reply with Content-Range bytes
                                // 0-0/73400320 yields 73400320, the text after the last slash. A
                                // non-numeric total makes parseLong throw, which becomes EIO.
                                connection = connection(lease, 0, 1);
                                int code = connection.getResponseCode();
                                String range = connection.getHeaderField("Content-Range");
                                if (code == 206 && range != null) {
                                    return Long.parseLong(range.substring(
                                            range.lastIndexOf('/') + 1));
                                }
                                long length = connection.getContentLengthLong();
                                // A 200 means the server ignored the range, so its content length
                                // is the whole file.
                                if (code == 200 && length > 0) return length;
                                throw new Exception("No seekable media length");
                            } catch (Exception exception) {
                                throw new ErrnoException("media size",
                                        OsConstants.EIO);
                            } finally {
                                if (connection != null) connection.disconnect();
                            }
                        }

                        @Override
                        public int onRead(long position, int size, byte[] data)
                                throws ErrnoException {
                            try {
                                // Any failure, including a lease that expires during playback,
                                // reaches the reading app as EIO.
                                return reader[0].read(position, size, data);
                            } catch (Exception exception) {
                                throw new ErrnoException("media read",
                                        OsConstants.EIO);
                            }
                        }

                        @Override
                        public void onRelease() {
                            try {
                                reader[0].close();
                            } catch (IOException ignored) { }
                            // Runs when the descriptor is closed; quitSafely lets already queued
                            // callbacks finish before the thread ends.
                            thread.quitSafely();
                        }
                    }, new Handler(thread.getLooper()));
        } catch (Exception exception) {
            thread.quitSafely();
            throw new FileNotFoundException("Media bridge unavailable");
        }
    }

    private ParcelFileDescriptor pipe(Lease lease) throws FileNotFoundException {
        try {
            // A reliable pipe lets the writer report failure through closeWithError, which the
            // reading side sees as an error rather than a clean end of stream.
            ParcelFileDescriptor[] pair = ParcelFileDescriptor.createReliablePipe();
            new Thread(() -> {
                HttpURLConnection connection = null;
                OutputStream out =
                        new ParcelFileDescriptor.AutoCloseOutputStream(pair[1]);
                try {
                    // No Range header is sent, so only a full 200 response is accepted.
                    connection = connection(lease, 0, 0);
                    if (connection.getResponseCode() != 200) {
                        throw new Exception("Unavailable");
                    }
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[32768];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                    out.close();
                } catch (Exception exception) {
                    try {
                        pair[1].closeWithError("Stream unavailable");
                    } catch (Exception ignored) { }
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }, "prince-live-bridge").start();
            return pair[0];
        } catch (Exception exception) {
            throw new FileNotFoundException("Stream unavailable");
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] args) {
        throw new UnsupportedOperationException();
    }

    private static final class Lease {
        final String url;
        final String title;
        final String ext;
        /**
         * Uses elapsedRealtime, so the one-hour lifetime counts from construction and does not
         * shift with wall-clock changes.
         */
        final long expires = SystemClock.elapsedRealtime() + 3_600_000L;

        Lease(String url, String title, String ext) {
            this.url = url;
            this.title = title;
            this.ext = ext;
        }
    }
}
