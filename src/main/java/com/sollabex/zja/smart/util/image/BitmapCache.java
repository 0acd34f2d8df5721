/*
 * Keeps an in-memory LRU cache of bitmaps keyed by URL. Each entry is weighted by its pixel byte
 * size, and the total is capped at an eighth of the VM's maximum heap.
 */
package com.sollabex.zja.smart.util.image;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class BitmapCache {
    private LruCache<String,Bitmap> lruCache;

    public  BitmapCache(){
        long maxMemory = Runtime.getRuntime().maxMemory();
        // Counted in bytes, to match sizeOf. For example, a 256 MB maximum heap gives a 32 MB
        // budget.
        int cacheSize = (int)(maxMemory/8);
        lruCache = new LruCache<String,Bitmap>(cacheSize){

            @Override
            protected int sizeOf(String key, Bitmap value) {
                return bitmapSize(key,value);
            }

            protected int bitmapSize(String key,Bitmap value){
                // Bytes per row times the row count. For example, a 100x100 RGB_565 bitmap is 200
                // * 100 = 20000 bytes.
                return value.getRowBytes()*value.getHeight();
            }
        };
    }

    public Bitmap get(String url){
        return lruCache.get(url);
    }

    public void put(String url,Bitmap bitmap){
        lruCache.put(url,bitmap);
    }
}
