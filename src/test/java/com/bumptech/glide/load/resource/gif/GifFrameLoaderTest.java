/*
 * Checks frame loading from a real GIF. The test encodes three 4 x 4 frames of solid red, green
 * and blue, looping, and reads them into a GifDecoder. It starts the loader and runs the main
 * looper until four callbacks arrive. Then it asserts the order of reported indices and that each
 * shown bitmap has the colour of its frame.
 */
package com.bumptech.glide.load.resource.gif;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifencoder.AnimatedGifEncoder;
import com.sollabex.zja.smart.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The GIF frame loader: given a decoder, it loads one frame after another and reports each. */
public class GifFrameLoaderTest extends AppTest {

    @Test
    public void loadsFramesInTurnAndCallsBackOnEach() throws Exception {
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.start(gif);
        // Each frame lasts 100 ms, and a repeat of 0 makes the animation loop forever, so the
        // loader wraps from frame 2 back to 0.
        encoder.setDelay(100);
        encoder.setRepeat(0);
        for (int color : colors) {
            Bitmap frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            frame.eraseColor(color);
            encoder.addFrame(frame);
        }
        encoder.finish();
        // The decoder gets its bitmaps from the Glide pool of the test application.
        GifDecoder decoder = new GifDecoder(new GifBitmapProvider(Glide.get(RuntimeEnvironment.getApplication()).getBitmapPool()));
        decoder.read(gif.toByteArray());

        List<Integer> frames = new ArrayList<>();
        List<Integer> shown = new ArrayList<>();
        // A one-element array lets the callback refer to the loader that is being created.
        f[] loader = new f[1];
        loader[0] = new f(RuntimeEnvironment.getApplication(), index -> {
            frames.add(index);
            shown.add(loader[0].d().getPixel(1, 1));
        }, decoder, 4, 4);
        loader[0].a();
        // Up to 500 rounds, each advancing the main looper 50 ms of clock time and waiting 10 ms
        // of real time, stopping once four frames are reported.
        for (int i = 0; i < 500 && frames.size() < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        loader[0].c();

        // The decoder stands on frame 0 once read; the loader goes on from there, round the loop.
        assertEquals("[1, 2, 0, 1]", frames.subList(0, 4).toString());
        for (int i = 0; i < 4; i++) {
            int expected = colors[frames.get(i)];
            int got = shown.get(i);
            // A tolerance of 40 per channel allows for colour shifts from the GIF palette.
            assertEquals(Color.red(expected), Color.red(got), 40);
            assertEquals(Color.green(expected), Color.green(got), 40);
            assertEquals(Color.blue(expected), Color.blue(got), 40);
        }
    }
}
