/*
 * Hands the update file staged in the app's cache to Android's package installer as one read-only
 * content URI. Only the path /update.apk has a type and can be opened, always as the cached
 * kreapub-update.apk. Query, insert, delete and update change nothing and return null or 0.
 */
package com.ellatix.kreapub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves the update that UpdateManager staged to Android's installer, read-only, as content://<package>.updates/update.apk. */
public final class UpdateProvider extends ContentProvider {
    private static final String PATH = "/update.apk";

    /**
     * No state to set up; returning true tells Android the provider loaded.
     */
    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        // Any other path gets no type, so the provider advertises only the one archive.
        return PATH.equals(uri.getPath()) ? "application/vnd.android.package-archive" : null;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Unknown paths fail here, before any file is touched.
        if (!PATH.equals(uri.getPath())) throw new FileNotFoundException(uri.toString());
        // Opens read-only whatever mode the caller asked for; if nothing is staged, opening the
        // missing file throws FileNotFoundException.
        return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "kreapub-update.apk"), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
