/*
 * Shows a frame from a local or remote video in an ImageView. displayImage sets a cached bitmap at
 * once; otherwise a new thread grabs the frame with getVideoThumbnail, caches it and posts it to
 * the main thread. The LruCache is static, so all loaders share it, while each loader has its own
 * main-thread handler. Callers must set the view's tag to the same url before calling, or the
 * posted bitmap is dropped.
 */
package com.sollabex.zja.smart.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.HashMap;

/**
 * 异步加载视频缩略图（本地路径或网络地址），先查内存缓存；
 * 显示前比较ImageView的Tag，防止列表复用时图片错位
 */
public class ImageLoader {

    /**
     * The budget is an eighth of the heap in bytes, and sizeOf counts each bitmap's bytes, so
     * eviction follows memory use, not the number of entries.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
            (int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void displayImage(final String url, final ImageView imageView) {
        Bitmap bitmap = cache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                final Bitmap thumb = getVideoThumbnail(url);
                if (thumb == null) {
                    return;
                }
                cache.put(url, thumb);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the bitmap when the view was reused for another url while the
                        // frame loaded.
                        if (url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(thumb);
                        }
                    }
                });
            }
        }.start();
    }

    private static Bitmap getVideoThumbnail(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Urls starting with http use the overload that takes headers, for network sources;
            // anything else is opened as a file path.
            if (url.startsWith("http")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
