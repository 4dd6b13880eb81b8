// Replacement for aFileChooser's FileUtils (com.ipaulpro.afilechooser, not available here): the
// members the app calls, working on files and on file:// and content:// URIs. A content URI has a
// path only when its provider gives one (the "_data" column); otherwise getPath returns null and
// the callers copy the content themselves.
package com.ipaulpro.afilechooser.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Size;
import android.webkit.MimeTypeMap;

import java.io.File;

public class FileUtils {

    /** The extension of a file name or URI with its dot (".jpg"), "" if it has none. */
    public static String getExtension(String uri) {
        if (uri == null)
            return null;
        int dot = uri.lastIndexOf(".");
        return dot >= 0 ? uri.substring(dot) : "";
    }

    /** The MIME type of a file from its extension (null if unknown), "application/octet-stream" without one. */
    public static String getMimeType(File file) {
        String extension = getExtension(file.getName());
        if (extension.length() > 0)
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1));
        return "application/octet-stream";
    }

    /** The MIME type of the file a URI points to (see getPath). */
    public static String getMimeType(Context context, Uri uri) {
        return getMimeType(new File(getPath(context, uri)));
    }

    /** The file system path of a URI, or null if it has none. */
    public static String getPath(Context context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String authority = uri.getAuthority();
            String[] id = DocumentsContract.getDocumentId(uri).split(":", 2);
            if ("com.android.externalstorage.documents".equals(authority) && "primary".equalsIgnoreCase(id[0])) {
                return Environment.getExternalStorageDirectory() + "/" + id[1];
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                if ("raw".equals(id[0]))
                    return id[1];
                try {
                    return getDataColumn(context, ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(id[0])), null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if ("com.android.providers.media.documents".equals(authority)) {
                Uri contentUri = "image".equals(id[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : "video".equals(id[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : "audio".equals(id[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : null;
                return contentUri == null ? null : getDataColumn(context, contentUri, "_id=?", new String[]{id[1]});
            }
            return null;
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /** The thumbnail the media store has for a media URI, or null. */
    public static Bitmap getThumbnail(Context context, Uri uri) {
        if (!"media".equals(uri.getAuthority()))
            return null;
        try {
            return context.getContentResolver().loadThumbnail(uri, new Size(512, 384), null);
        } catch (Exception e) {
            return null;
        }
    }

    /** An intent to pick any openable content. */
    public static Intent createGetContentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("_data");
                if (index >= 0)
                    return cursor.getString(index);
            }
        } catch (Exception e) {
            // The provider has no file path for this URI.
        }
        return null;
    }
}
