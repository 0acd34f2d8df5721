/*
 * Produces a fake progress percentage on its own HandlerThread. start() raises it by one every
 * 200–699 ms up to a random cap between 60 and 89 and then stops scheduling. accelerate() cancels
 * that slow phase and ticks every tickInterval ms until progress hits 90, when the listener gets
 * onProgress(90) and then onComplete(). Listener callbacks run on the handler thread, not the main
 * thread. stop() clears all messages and quits the thread; a later start or accelerate builds a
 * new thread and handler through ensureThread.
 */
package com.sollabex.zja.smart.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.Random;

public class ProgressSimulator implements Handler.Callback {
    private static final String TAG = "SimulatePercent";
    private static final int MSG_START = 0;
    private static final int MSG_TICK = 1;
    /**
     * Drawn once per instance, so every start() on the same object stops at the same cap.
     */
    private final int stopAt = new Random().nextInt(30) + 60;
    private int progress;
    private int tickInterval;
    private int baseDelay;// 基数时间
    private Handler handler;
    private HandlerThread thread;
    private ProgressListener listener;

    public ProgressSimulator() {
        ensureThread();
    }

    private void ensureThread() {
        if (thread == null) {
            thread = new HandlerThread("simulate");
            thread.start();
            this.handler = new Handler(thread.getLooper(), this);
        }
    }

    public void start() {
        progress = 0;
        ensureThread();
        // Clears any pending slow or fast ticks so that a restart does not run two chains at once.
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessage(MSG_START);
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        if (thread != null) {
            thread.quit();
            thread = null;
        }
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    public void setProgress(int progress) {
    }

    public void accelerate() {
        ensureThread();
        handler.removeMessages(MSG_START);
        // Spreads the remaining steps over about two seconds: at progress 70, 2000/20 gives 100 ms
        // per tick, and at 89 a single 2000 ms wait. At 90 it uses 1 ms instead of dividing by
        // zero.
        tickInterval = progress == 90 ? 1 : 2 * 1000 / (90 - progress);
        handler.sendEmptyMessage(MSG_TICK);
    }

    public int getProgress() {
        return progress;
    }

    public void pause(){
    }

    public void resume(){
    }

    private long randomDelay() {
        return new Random().nextInt(500) + 200;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_START:
                // Progress is raised before the check, so after the cap it ends one past stopAt,
                // that value goes unreported, and no further tick is scheduled.
                progress++;
                if (progress <= stopAt) {
                    if (listener != null) {
                        listener.onProgress(progress);
                    }
                    handler.sendEmptyMessageDelayed(MSG_START, randomDelay());
                }
                break;
            case MSG_TICK:
                progress++;
                // Clamping to 90 makes the final report exactly 90 even when accelerate starts at
                // 90, where the increment gives 91.
                if (progress >= 90) {
                    progress = 90;
                    if (listener != null) {
                        listener.onProgress(progress);
                        listener.onComplete();
                    }
                    handler.removeMessages(MSG_TICK);
                } else {
                    if (listener != null) {
                        listener.onProgress(progress);
                    }
                    if (tickInterval == 0){
                        tickInterval = 50;
                    }
                    handler.sendEmptyMessageDelayed(MSG_TICK, tickInterval);
                }
                break;
        }
        return true;
    }

    public interface ProgressListener {
        void onProgress(int percent);

        void onComplete();
    }
}
