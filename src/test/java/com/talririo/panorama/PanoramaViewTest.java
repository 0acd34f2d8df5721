/*
 * Checks that Panoramic720View forwards work to its native renderer, seen through the PanoRenderer
 * shadow's log of "name[args]" strings. The test loads a bitmap, drags from a down through three
 * moves to an up, then destroys the view, and compares the logged call names and pan arguments.
 */
package com.talririo.panorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.sollabex.zja.smart.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

import stub.panorama.PanoRenderer;

/** A panorama view: a picture loaded into it and a drag on it reach its native renderer. */
public class PanoramaViewTest extends AppTest {

    @Test
    public void pictureAndDragReachTheRenderer() throws Exception {
        Panoramic720View view = new Panoramic720View(RuntimeEnvironment.getApplication());
        // Gets the shadow behind the view's native handle, whose calls list records each native
        // call in order.
        PanoRenderer renderer = Shadow.extract(view.mCommonPanoJni);
        view.loadImage(Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
        // Waited for rather than asserted at once, since the texture upload may come after
        // loadImage returns.
        waitFor(() -> renderer.calls.contains("updateOfflineTexture[]"));

        long t = SystemClock.uptimeMillis();
        float[][] moves = {{100, 100}, {140, 110}, {180, 120}, {220, 130}};
        for (int i = 0; i < moves.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Every event shares downTime t and is 20 ms after the last, so the up at t+80 ends a
            // steady drag.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, moves[i][0], moves[i][1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 220, 130, 0));

        List<String> names = new ArrayList<>();
        for (String call : renderer.calls) names.add(call.substring(0, call.indexOf('[')));
        // The down maps to onTouchBegin, each move to one onPan, and the up to onFling then
        // onTouchEnd.
        assertEquals("[updateOfflineTexture, onTouchBegin, onPan, onPan, onPan, onFling, onTouchEnd]", names.toString());
        assertTrue(renderer.calls.get(2), renderer.calls.get(2).startsWith("onPan[100.0, 100.0, 140.0, 110.0, "));
        // Both pans start with the down point (100, 100): the first move gives 140, 110 and the
        // third 220, 130. So the pan is measured from where the drag began, not from the previous
        // move.
        assertTrue(renderer.calls.get(4), renderer.calls.get(4).startsWith("onPan[100.0, 100.0, 220.0, 130.0, "));

        view.onDestroy();
        // destroy must be the last native call.
        assertEquals("destroy[]", renderer.calls.get(renderer.calls.size() - 1));
    }
}
