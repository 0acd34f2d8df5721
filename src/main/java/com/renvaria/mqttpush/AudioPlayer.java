/*
 * Plays 8 kHz mono 16-bit PCM from a shared frame queue on one background thread. start() spawns
 * the thread, which opens a streaming AudioTrack on the voice-call stream, takes frames from the
 * queue given to setSource() and writes each one, sleeping 10 ms whenever none is ready. stop()
 * only clears playThread; the loop ends at its next check, then stops and releases the track.
 */
package com.renvaria.mqttpush;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.LinkedList;

/**
 * Plays the device's audio: takes the decoded PCM frames (8 kHz mono 16-bit) from the queue
 * the service fills and writes them to an AudioTrack on the voice-call stream.
 */
public class AudioPlayer {
    private static final int SAMPLE_RATE = 8000;

    private static AudioPlayer instance;
    private volatile LinkedList<byte[]> source;
    private volatile Thread playThread;

    public static synchronized AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    public void setSource(LinkedList<byte[]> frames) {
        source = frames;
    }

    public synchronized void start() {
        // A second start() while the thread reference is set does nothing, so one loop drains the
        // queue.
        if (playThread != null) {
            return;
        }
        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                play();
            }
        }, "AudioPlayer");
        playThread.start();
    }

    public synchronized void stop() {
        playThread = null;
    }

    private void play() {
        int minSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minSize, 3200), AudioTrack.MODE_STREAM);
        try {
            track.play();
            while (playThread == Thread.currentThread()) {
                // source is volatile and reread on each pass, so setSource() can swap or set the
                // queue while playback runs; a null queue just means waiting.
                LinkedList<byte[]> frames = source;
                byte[] pcm = frames == null ? null : frames.pollFirst();
                if (pcm == null) {
                    Thread.sleep(10);
                } else {
                    track.write(pcm, 0, pcm.length);
                }
            }
            track.stop();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            track.release();
        }
    }
}
