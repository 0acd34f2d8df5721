// Stand-in for xUtils3's org.xutils.image.ImageOptions: how x.image().bind shows an image.
package org.xutils.image;

import android.widget.ImageView;

/**
 * Only the scale type and the loading and failure drawables take effect; xUtils3's ImageOptions
 * can also size, crop, round and fade images.
 */
public class ImageOptions {
    static final ImageOptions DEFAULT = new ImageOptions();

    ImageView.ScaleType imageScaleType;
    int loadingDrawableId;
    int failureDrawableId;

    public static class Builder {
        private final ImageOptions options = new ImageOptions();

        /** GIFs always show their first frame here; the flag changes nothing. */
        public Builder setIgnoreGif(boolean ignoreGif) {
            return this;
        }

        public Builder setImageScaleType(ImageView.ScaleType scaleType) {
            options.imageScaleType = scaleType;
            return this;
        }

        public Builder setLoadingDrawableId(int id) {
            options.loadingDrawableId = id;
            return this;
        }

        public Builder setFailureDrawableId(int id) {
            options.failureDrawableId = id;
            return this;
        }

        public ImageOptions build() {
            return options;
        }
    }
}
