/*
 * Resolves a file Uri directly and any other Uri by asking its content provider for the DATA
 * column.
 */
package com.collection.audio.client.utils;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 由 file 或 content Uri 得到文件路径
 */
public class GetPathFromUri {

    public static String getPath(Activity activity, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // Yields null when the query gives no cursor or no rows. Otherwise the first row's DATA
        // value is used and the cursor is closed.
        Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }
}
