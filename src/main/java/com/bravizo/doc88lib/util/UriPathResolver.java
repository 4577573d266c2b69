/*
 * Turns a uri into a local file path when one exists. It checks the scheme first, then asks the
 * content provider for its data column.
 */
package com.bravizo.doc88lib.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Finds the file behind a uri that another app handed in.
 */
public class UriPathResolver {
    /**
     * Path of the file for a file:// uri, or for a content:// uri whose provider names a readable
     * file; null otherwise, so the caller reads the content through the resolver instead.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        String path = null;
        // try-with-resources closes the cursor; a null cursor or a result with no rows leaves path
        // null.
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        } catch (Exception e) {
            // providers without a data column
            return null;
        }
        // A path the provider names may still be unreadable to this app, so it is returned only
        // when canRead passes.
        return path != null && new File(path).canRead() ? path : null;
    }
}
