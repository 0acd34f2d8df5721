package com.renvaria.mqttpush;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import cn.ralveria.mqttpush.CxAuth;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Push-to-talk sender: records the microphone (8 kHz mono 16-bit PCM), encodes each 40 ms block
 * to ADPCM and appends it to the queue the service forwards to the device's talk topic.
 */
public class ByteSender {
    private static final String TAG = "ByteSender";
    private static final int SAMPLE_RATE = 8000;
    private static final int FRAME_BYTES = 640;

    private static ByteSender instance;
    private final CxAuth cxAuth = new CxAuth();
    private LinkedList<byte[]> frames;
    private volatile Thread recordThread;

    public static synchronized ByteSender getInstance() {
        if (instance == null) {
            instance = new ByteSender();
        }
        return instance;
    }

    /**
     * Starts a talk: the recorded frames go to the given queue until send() ends it.
     */
    public synchronized void sendAll(final LinkedList<byte[]> frames) {
        stopRecording();
        this.frames = frames;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(frames);
            }
        }, TAG);
        recordThread.start();
    }

    /**
     * Ends the talk and queues the frame (the end marker) after the last recorded one.
     */
    public synchronized void send(byte[] frame) {
        stopRecording();
        if (frames != null) {
            frames.addLast(frame);
        }
    }

    private void stopRecording() {
        Thread thread = recordThread;
        recordThread = null;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void record(LinkedList<byte[]> target) {
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, FRAME_BYTES * 4));
        try {
            recorder.startRecording();
            byte[] pcm = new byte[FRAME_BYTES];
            while (recordThread == Thread.currentThread()) {
                int read = recorder.read(pcm, 0, pcm.length);
                if (read < 0) {
                    Log.e(TAG, "record error " + read);
                    break;
                }
                if (read > 0) {
                    target.addLast(cxAuth.encode2Adpcm(Arrays.copyOf(pcm, read)));
                }
            }
            recorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            recorder.release();
        }
    }
}
