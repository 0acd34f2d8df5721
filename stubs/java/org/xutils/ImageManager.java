// Stand-in for xUtils3's org.xutils.ImageManager: what x.image() returns.
package org.xutils;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.xutils.common.Callback;
import org.xutils.image.ImageOptions;

/**
 * Only bind here; xUtils3 also has loadDrawable and loadFile.
 */
public interface ImageManager {
    void bind(ImageView view, String url);

    void bind(ImageView view, String url, ImageOptions options);

    void bind(ImageView view, String url, Callback.CommonCallback<Drawable> callback);

    void bind(ImageView view, String url, ImageOptions options, Callback.CommonCallback<Drawable> callback);
}
