// Stand-in for xUtils3's image loader: decodes an http(s), assets:// or file image on a worker and sets it on the main looper.
package org.xutils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import org.xutils.ImageManager;
import org.xutils.common.Callback;
import org.xutils.http.HttpManagerImpl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageManagerImpl implements ImageManager {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    /** The URL last bound to each view; a load finishing for an older one is cancelled. */
    private final Map<ImageView, String> bound = new WeakHashMap<>();

    @Override
    public void bind(ImageView view, String url) {
        bind(view, url, null, null);
    }

    @Override
    public void bind(ImageView view, String url, ImageOptions options) {
        bind(view, url, options, null);
    }

    @Override
    public void bind(ImageView view, String url, Callback.CommonCallback<Drawable> callback) {
        bind(view, url, null, callback);
    }

    @Override
    public void bind(ImageView view, String url, ImageOptions options, Callback.CommonCallback<Drawable> callback) {
        ImageOptions opts = options != null ? options : ImageOptions.DEFAULT;
        Handler main = new Handler(Looper.getMainLooper());
        synchronized (bound) {
            bound.put(view, url);
        }
        // As xUtils forces the loading image by default: a bind replaces the view's picture, emptying it when none is given.
        main.post(() -> {
            if (opts.loadingDrawableId != 0) view.setImageResource(opts.loadingDrawableId);
            else view.setImageDrawable(null);
        });
        // There is no memory or disk cache: each bind reads and decodes the whole image again at
        // full size, while xUtils3 caches decoded images and scales them down to the view.
        POOL.execute(() -> {
            Bitmap bitmap = null;
            Throwable error = null;
            try {
                bitmap = load(view, url);
            } catch (Throwable t) {
                error = t;
            }
            Bitmap bmp = bitmap;
            Throwable err = error;
            main.post(() -> deliver(view, url, opts, callback, bmp, err));
        });
    }

    private void deliver(ImageView view, String url, ImageOptions opts, Callback.CommonCallback<Drawable> callback,
                         Bitmap bitmap, Throwable error) {
        boolean current;
        synchronized (bound) {
            current = url == null ? bound.get(view) == null : url.equals(bound.get(view));
        }
        try {
            if (!current) {
                if (callback != null) callback.onCancelled(new Callback.CancelledException("view bound to another url"));
            } else if (error != null) {
                if (opts.failureDrawableId != 0) view.setImageResource(opts.failureDrawableId);
                if (callback != null) callback.onError(error, false);
            } else {
                Drawable drawable = new BitmapDrawable(view.getResources(), bitmap);
                if (opts.imageScaleType != null) view.setScaleType(opts.imageScaleType);
                view.setImageDrawable(drawable);
                if (callback != null) {
                    try {
                        callback.onSuccess(drawable);
                    } catch (Throwable t) {
                        callback.onError(t, true);
                    }
                }
            }
        } finally {
            if (callback != null) callback.onFinished();
        }
    }

    private static Bitmap load(ImageView view, String url) throws IOException {
        if (url == null || url.isEmpty()) throw new IllegalArgumentException("url is empty");
        HttpURLConnection conn = null;
        InputStream in;
        if (url.startsWith("assets://")) {
            in = view.getContext().getAssets().open(url.substring("assets://".length()));
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            conn = HttpManagerImpl.open(url, null, 15000);
            int code = conn.getResponseCode();
            if (code >= 300) throw new IOException("HTTP " + code + ": " + url);
            in = conn.getInputStream();
        } else {
            in = new FileInputStream(url.startsWith("file://") ? url.substring("file://".length()) : url);
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) throw new IOException("not an image: " + url);
            return bitmap;
        } finally {
            in.close();
            if (conn != null) conn.disconnect();
        }
    }
}
