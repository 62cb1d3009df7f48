/*
 * Exposes one cached APK to other apps through a read-only content URI. Every data entry point
 * goes through file(), which accepts only a URI whose single path segment is the fixed file name
 * and which points to an existing file in the app cache. openFile then returns a read-only
 * descriptor, query reports the file's name and size, and every kind of write is refused.
 */
package com.valvibex.youtubeplayer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class PlayerApkProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        // Both checks are needed: a URI ending in x/verified-player.apk has two segments and is
        // rejected, so callers cannot reach other paths in the cache.
        if (uri.getPathSegments().size() != 1 || !"verified-player.apk".equals(uri.getLastPathSegment())) {
            throw new FileNotFoundException();
        }
        File file = new File(getContext().getCacheDir(), "player-updates/verified-player.apk");
        if (!file.isFile()) {
            throw new FileNotFoundException();
        }
        return file;
    }
    @Override
    public boolean onCreate() {
        return true;
    }
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "rw" or "w", is refused before the file is
        // looked up.
        if (!"r".equals(mode)) {
            throw new SecurityException("Read only");
        }
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File file = file(uri);
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        } catch (Exception ignored) {
            // A bad URI or a missing file yields null rather than an empty cursor, and the
            // projection argument is ignored.
            return null;
        }
    }
    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
