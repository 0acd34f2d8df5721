/*
 * Displays a live MJPEG stream. The first setSource() stores the frame queue and starts one decode
 * thread, which takes each JPEG, decodes it into a Bitmap, keeps that as the latest frame and
 * requests a redraw. onDraw() runs on the UI thread and draws only that latest bitmap, placed by
 * displayMode, with an optional fps counter that the decode thread updates about once per second.
 * stopPlayback() ends the loop by clearing playThread, and a later setSource() then starts a new
 * thread.
 */
package com.renvaria.mqttpush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.util.LinkedList;

/**
 * Shows a device's live video: a thread takes the JPEG frames from the queue the service fills,
 * decodes them, and the view draws the latest one in the chosen display mode.
 */
public class MjpegView extends View {
    public static final int SIZE_STANDARD = 1;
    public static final int SIZE_BEST_FIT = 4;
    public static final int SIZE_FULLSCREEN = 8;

    private final String sn;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private volatile LinkedList<byte[]> source;
    private volatile Thread playThread;
    private volatile Bitmap frame;
    private int displayMode = SIZE_STANDARD;
    private boolean showFps = false;
    private int fps = 0;
    private int frameCount = 0;
    private long fpsStart = 0;

    public MjpegView(Context context, String sn) {
        super(context);
        this.sn = sn;
        paint.setColor(Color.WHITE);
        paint.setTextSize(28);
    }

    /**
     * Plays the frames of this queue, starting playback if it is not running.
     */
    public synchronized void setSource(LinkedList<byte[]> frames) {
        source = frames;
        // Later calls only swap the queue; the running thread picks it up on its next poll because
        // source is volatile.
        if (playThread == null) {
            playThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    decodeFrames();
                }
            }, "MjpegView-" + sn);
            playThread.start();
        }
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
        postInvalidate();
    }

    public void showFps(boolean show) {
        showFps = show;
        postInvalidate();
    }

    public synchronized void stopPlayback() {
        playThread = null;
    }

    private void decodeFrames() {
        try {
            while (playThread == Thread.currentThread()) {
                LinkedList<byte[]> frames = source;
                byte[] jpeg = frames == null ? null : frames.pollFirst();
                if (jpeg == null) {
                    Thread.sleep(10);
                    continue;
                }
                Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                // Frames that fail to decode are dropped without touching the frame counter or the
                // shown image.
                if (bitmap == null) {
                    continue;
                }
                frame = bitmap;
                long now = System.currentTimeMillis();
                frameCount++;
                // fps is the number of frames decoded in a window of at least one second, e.g. 25
                // frames by the time 1000 ms have passed gives fps = 25. fpsStart starts at 0, so
                // the very first frame closes a window at once and fps shows 1.
                if (now - fpsStart >= 1000) {
                    fps = frameCount;
                    frameCount = 0;
                    fpsStart = now;
                }
                postInvalidate();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap = frame;
        if (bitmap == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        Rect dest;
        if (displayMode == SIZE_FULLSCREEN) {
            // Fullscreen stretches the frame to the whole view, ignoring its aspect ratio.
            dest = new Rect(0, 0, width, height);
        } else if (displayMode == SIZE_BEST_FIT && bw > 0 && bh > 0) {
            // Best fit keeps the aspect ratio with the smaller scale factor and centres the
            // result: a 640×480 frame in a 1080×1920 view scales by min(1.6875, 4.0) to 1080×810,
            // with its top at 555.
            float scale = Math.min((float) width / bw, (float) height / bh);
            int w = (int) (bw * scale);
            int h = (int) (bh * scale);
            dest = new Rect((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
        } else {
            // Standard mode, any other mode value, and best fit with a zero-size bitmap all centre
            // the bitmap at its own pixel size; parts beyond the view edges are cut off.
            dest = new Rect((width - bw) / 2, (height - bh) / 2, (width + bw) / 2, (height + bh) / 2);
        }
        canvas.drawBitmap(bitmap, null, dest, paint);
        if (showFps) {
            canvas.drawText(fps + " fps", 10, paint.getTextSize() + 10, paint);
        }
    }
}
