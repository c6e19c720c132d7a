/*
 * Lets the package installer read one file, game-update.apk in the app's external Downloads
 * folder, through the single path /update.apk. Every other path fails, query returns null and
 * every write operation throws.
 */
package com.lorrotor.lagoon;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the verified update to the Android installer, read-only, as
 * content://com.lorrotor.lagoon.files/update.apk: the URI that UpdateService.install builds.
 */
public final class UpdateFileProvider extends ContentProvider {
    private static final String PATH = "/update.apk";

    @Override
    public boolean onCreate() { return true; }

    @Override
    public String getType(Uri uri) {
        // Only the update path has a type, the APK MIME type; any other path returns null.
        return PATH.equals(uri.getPath()) ? "application/vnd.android.package-archive" : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // getExternalFilesDir returns null when external storage is unavailable, and that case is
        // reported as a missing file.
        File root = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (!PATH.equals(uri.getPath()) || root == null) throw new FileNotFoundException(uri.toString());
        // Any mode other than plain "r" is refused, including "rw" and "w".
        if (!"r".equals(mode)) throw new SecurityException("Read-only: " + uri);
        return ParcelFileDescriptor.open(new File(root, "game-update.apk"), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Queries are not served; null means no cursor.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Read-only"); }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException("Read-only"); }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only");
    }
}
