package com.sollabex.zja.smart.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes bitmaps as JPEG files (by default in the cache folder, as files to upload) and copies files.
 */
public class ImageSaver {

    /** Saves into the cache folder; returns the file's path, or null when it cannot be written. */
    public static String saveBitmap(Context context, String fileName, Bitmap bitmap) {
        // StorageUtils builds its folders from a context that only some screens hand it.
        StorageUtils.setContext(context.getApplicationContext());
        return saveBitmap(context, StorageUtils.getInstance().getCacheDir().getAbsolutePath(), fileName, bitmap);
    }

    /** Saves into dir and tells the media scanner, so the picture shows in the gallery. */
    public static String saveBitmap(Context context, String dir, String fileName, Bitmap bitmap) {
        File file = new File(dir, fileName);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
        return file.getAbsolutePath();
    }

    /** Copies src to dst; an existing dst is kept unless overwrite. Returns whether dst was written. */
    public static boolean copyFile(File src, File dst, boolean overwrite) {
        if (!src.isFile() || (dst.exists() && !overwrite)) {
            return false;
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
