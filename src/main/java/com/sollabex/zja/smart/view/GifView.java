/*
 * Plays the GIF named by the layout's android:src in a loop. The constructor decodes it once into
 * a Movie. Each onDraw picks the frame for the time since the first draw, scales it to the view
 * and asks for another draw.
 */
package com.sollabex.zja.smart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * 播放GIF动图的View：布局中 android:src 指定的GIF资源（如 res/raw 下的 .gif）用 Movie 循环播放，缩放到View大小。
 */
public class GifView extends View {
    private Movie movie;
    private long startTime = 0;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int resId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
        if (resId != 0) {
            InputStream in = getResources().openRawResource(resId);
            try {
                movie = Movie.decodeStream(in);
            } finally {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        //Movie 只能画在软件画布上
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Zero sizes would divide by zero in the scale below.
        if (movie == null || movie.width() == 0 || movie.height() == 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (startTime == 0) {
            startTime = now;
        }
        int duration = movie.duration();
        // Elapsed time wraps at the duration, e.g. 2500 ms into a 1000 ms GIF shows frame time
        // 500; a zero duration keeps frame 0.
        movie.setTime(duration > 0 ? (int) ((now - startTime) % duration) : 0);
        canvas.save();
        canvas.scale((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // Schedules the next frame, so drawing continues while the view is shown.
        invalidate();
    }
}
