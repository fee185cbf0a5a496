// Stand-in for Atlassian's JIRA Mobile Connect library (no registry serves it): makes a compressed temporary
// copy of a picked image.
package com.atlassian.jconnect.droid.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

public class ImageUtil {
    private static final int MAX_SIDE = 1024;

    /** The path of a JPEG copy at most 1024 px on a side, or null when the image can't be read. */
    public static String getCompressPathName(String path) {
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min(1f, MAX_SIDE / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        try {
            File copy = File.createTempFile("jconnect", ".jpg");
            try (FileOutputStream out = new FileOutputStream(copy)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
            }
            return copy.getPath();
        } catch (Exception e) {
            return null;
        }
    }
}
