/*
 * Serves downloaded update packages from the cache's updates folder to other apps, read-only.
 * Every request resolves its URI through file, which accepts only a single path segment named
 * verified-, then digits, then .apk, and only when that file exists, so no other cache file can be
 * reached. query reports the name and size of such a file, and all writes throw.
 */
package com.selrivel.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateApkProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // For example, verified-42.apk passes, while a nested path or any other name is refused.
        if (name == null || !name.matches("verified-[0-9]+\\.apk") ||
                uri.getPathSegments().size() != 1) throw new FileNotFoundException("Invalid update path");
        File file = new File(new File(getContext().getCacheDir(), "updates"), name);
        if (!file.isFile()) throw new FileNotFoundException("Update unavailable");
        return file;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode but r, such as w or rw, is refused.
        if (!"r".equals(mode)) throw new SecurityException("Read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override public Cursor query(Uri uri, String[] requested, String selection, String[] args, String order) {
        try {
            File file = file(uri);
            // With no projection, name and size are returned; requested columns the provider does
            // not know stay null in the row.
            String[] columns = requested == null ? new String[]{OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE} : requested;
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (columns[i].equals(OpenableColumns.DISPLAY_NAME)) row[i] = file.getName();
                else if (columns[i].equals(OpenableColumns.SIZE)) row[i] = file.length();
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException ignored) { return null; }
    }

    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
