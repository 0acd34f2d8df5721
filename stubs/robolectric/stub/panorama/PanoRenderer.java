// Stand-in for the native panorama renderer behind Panorama360Jni, Panorama360JniRS and
// Panorama720Jni (their natives, which no library here provides): the state of one native renderer,
// shared by the three classes' Robolectric shadows. It keeps what it was handed, in order, and the
// modes and switches set, which the getters read back.
package stub.panorama;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class PanoRenderer {
    private static final AtomicLong HANDLES = new AtomicLong();

    /** What the renderer was handed, in order, as "name[arg, ...]" (from the UI and the GL thread). */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    private long handle;
    int displayMode;
    boolean vr;
    boolean gyro;

    long create() {
        handle = HANDLES.incrementAndGet();
        return handle;
    }

    /** Takes one call for the renderer with this handle; a destroyed or unknown one fails as a bad pointer would. */
    void on(long h, String name, Object... args) {
        if (h == 0 || h != handle) throw new IllegalStateException(name + " on renderer " + h + ", not " + handle);
        calls.add(name + Arrays.toString(args));
    }

    void destroy(long h) {
        on(h, "destroy");
        handle = -1;
    }
}
