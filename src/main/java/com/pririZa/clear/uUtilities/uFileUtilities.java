/*
 * Maps files and MIME strings to their top-level media type and a matching placeholder bitmap, and
 * resolves a per-app file location. The top-level type is the text before "/", so "image/png"
 * gives "image", which selects the drawable. getTempFile places files in a package-named directory
 * on external storage when it is mounted, otherwise under the app's internal files directory.
 */
package com.pririZa.clear.uUtilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.drarobex.jolt.R;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;

public class uFileUtilities {
    public static String getFileType(File file){
        // Takes the part of the MIME type before the first slash, e.g. "audio/aac" gives "audio".
        return FileUtils.getMimeType(file).split("/")[0];
    }

    public static Bitmap getFileTypeThumbnail(File file, Context context){
        String fileType = getFileType(file);
        Bitmap typeImg = null;
        // Audio and video share the triangle drawable; "application" and any other type leave
        // typeImg null, unlike the String overload, which falls back to a document icon.
        switch (fileType) {
            case "image":
                typeImg = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.chat_item_download_image);
                break;
            case "audio":
                typeImg = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.play_video_triangle);
                break;
            case "video":
                typeImg = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.play_video_triangle);
                break;
            case "application":
                break;
            default:
                break;
        }

        return typeImg;
    }

    public static Bitmap getFileTypeThumbnail(String mime, Context context){
        String fileType = getFileTypeFromMime(mime);
        Bitmap typeImg;
        // The comparison ignores case, so a MIME of "IMAGE/png" still picks the image drawable.
        if (fileType.equalsIgnoreCase("image"))
            typeImg = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.chat_item_download_image);
        else if (fileType.equalsIgnoreCase("audio"))
            typeImg = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.play_video_triangle);
        else if (fileType.equalsIgnoreCase("video"))
            typeImg = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.play_video_triangle);
        else
            typeImg = BitmapFactory.decodeResource(
                    context.getResources(), R.drawable.doc);

        return typeImg;
    }

    /* Possible mime types:
    *   text/plain	        .txt, .text, .conf, .def, .list, .log, .in
    *   text/css	        .css
    *   text/html	        .html, .htm, .shtml
    *   text/xml	        .xml
    *   text/vnd.wap.wml	.wml
    *   text/vnd.wap.wmlscript	.wmls
    *   image/gif	        .gif
    *   image/jpeg	        .jpg, .jpeg, .jpe
    *   image/png	        .png
    *   image/tiff	        .tif, .tiff
    *   audio/x-wav	        .wav
    *   audio/amr	        .amr
    *   audio/3gpp	        .3gpp
    *   audio/3gpp2	        .3g2, .3gpp2
    *   audio/aac	        .aac
    * */
    public static String getFileTypeFromMime(String mime){
        // Scans to the first '/' or to the end: "text/plain" stops at i=4 and returns "text", and
        // a string with no slash is returned whole.
        int i = 0;
        while ((i < mime.length()) && (mime.charAt(i) != '/')) i++;
        return mime.substring(0, i);
    }

    public static File getTempFile(Context context, String filename){
        // Only the directory is created, and mkdir makes a single level, so the parent must exist;
        // the returned File itself is not created and may not exist yet.
        Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        File myFile;

        if(isSDPresent) {
            File appDirectory = new File(Environment.getExternalStorageDirectory(),
                    context.getPackageName());
            if(!appDirectory.exists())
                appDirectory.mkdir();
            myFile = new File(appDirectory, filename);
        }
        else {
            File appDirectory = new File(context.getFilesDir(),
                    context.getPackageName());
            if (!appDirectory.exists())
                appDirectory.mkdir();
            myFile = new File(appDirectory, filename);
        }

        return myFile;
    }
}
