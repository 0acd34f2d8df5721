package com.sollabex.zja.smart.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Turns an avatar into a blurred header background as wide as the screen.
 */
public class BitmapUtil {

    public static Bitmap createBackground(Bitmap source, Context context) {
        // Shrinking to a tenth and scaling back up with filtering smears the detail into a blur.
        Bitmap small = Bitmap.createScaledBitmap(source, Math.max(1, source.getWidth() / 10), Math.max(1, source.getHeight() / 10), true);
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = Math.max(1, width * source.getHeight() / Math.max(1, source.getWidth()));
        return Bitmap.createScaledBitmap(small, width, height, true);
    }
}
