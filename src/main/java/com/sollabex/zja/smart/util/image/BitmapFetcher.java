/*
 * Disk cache of bitmaps. put writes a PNG named by Md5.digest2 of the url into StorageUtils' cache
 * directory, and get decodes it back. Both return quietly on failure. getBitmap and putBitmap are
 * plain aliases.
 */
package com.sollabex.zja.smart.util.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sollabex.zja.smart.util.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 磁盘缓存: bitmaps kept as PNG files in the cache directory, named by the MD5 of their url.
 * */
public class BitmapFetcher {

    private File fileOf(String url) throws Exception {
        return new File(StorageUtils.getInstance().getCacheDir(), Md5.digest2(url));
    }

    public Bitmap get(String url){
        try {
            File file = fileOf(url);
            // Null for a missing file; decodeFile also returns null for a file it can't decode.
            return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public void put(String url, Bitmap bitmap){
        try (FileOutputStream out = new FileOutputStream(fileOf(url))) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Bitmap getBitmap(String url){
        return get(url);
    }

    public void putBitmap(String url, Bitmap bitmap){
        put(url, bitmap);
    }
}
