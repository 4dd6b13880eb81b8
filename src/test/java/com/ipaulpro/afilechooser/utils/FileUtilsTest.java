/*
 * Writes a small text file to the app's cache directory under Robolectric and checks that
 * FileUtils maps its file Uri back to the same path and derives the extension and the text/plain
 * type from both the File and the Uri.
 */
package com.ipaulpro.afilechooser.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void resolvesARealFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "notes.txt");
        FileWriter writer = new FileWriter(file);
        writer.write("hello");
        writer.close();
        Uri uri = Uri.fromFile(file);

        assertEquals(file.getPath(), FileUtils.getPath(context, uri));
        // getExtension keeps the leading dot: "notes.txt" gives ".txt".
        assertEquals(".txt", FileUtils.getExtension(file.getPath()));
        assertEquals("text/plain", FileUtils.getMimeType(file));
        assertEquals("text/plain", FileUtils.getMimeType(context, uri));
    }
}
