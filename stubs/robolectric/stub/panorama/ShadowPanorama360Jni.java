// Stand-in for the natives of Panorama360Jni (the native panorama renderer) as a Robolectric shadow; see PanoRenderer.
package stub.panorama;

import com.talririo.panorama.Panorama360Jni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Panorama360Jni.class)
public class ShadowPanorama360Jni extends PanoRenderer {

    @Implementation
    protected long native_create() {
        return create();
    }

    @Implementation
    protected void native_destroy(long nativeObj) {
        destroy(nativeObj);
    }

    @Implementation
    protected void native_configV360(long nativeObj, int cx, int cy, int r, int w, int h, int fov) {
        on(nativeObj, "configV360", cx, cy, r, w, h, fov);
    }

    @Implementation
    protected void native_setMountMode(long nativeObj, int mode) {
        on(nativeObj, "setMountMode", mode);
    }

    @Implementation
    protected void native_onSurfaceCreated(long nativeObj) {
        on(nativeObj, "onSurfaceCreated");
    }

    @Implementation
    protected void native_onSurfaceChanged(long nativeObj, int width, int height) {
        on(nativeObj, "onSurfaceChanged", width, height);
    }

    @Implementation
    protected void native_onDraw_gl(long nativeObj) {
        on(nativeObj, "onDraw_gl");
    }

    @Implementation
    protected void native_setOrientation(long nativeObj, int orientation) {
        on(nativeObj, "setOrientation", orientation);
    }

    @Implementation
    protected void native_onPinch(long nativeObj, float scaleFactor, float cx, float cy) {
        on(nativeObj, "onPinch", scaleFactor, cx, cy);
    }

    @Implementation
    protected void native_onDoubleTap(long nativeObj, float cx, float cy) {
        on(nativeObj, "onDoubleTap", cx, cy);
    }

    @Implementation
    protected void native_onPan(long nativeObj, float sx, float sy, float cx, float cy, float vx, float vy) {
        on(nativeObj, "onPan", sx, sy, cx, cy, vx, vy);
    }

    @Implementation
    protected void native_onTouchBegin(long nativeObj) {
        on(nativeObj, "onTouchBegin");
    }

    @Implementation
    protected void native_onTouchEnd(long nativeObj) {
        on(nativeObj, "onTouchEnd");
    }

    @Implementation
    protected void native_onFling(long nativeObj, float vx, float vy) {
        on(nativeObj, "onFling", vx, vy);
    }

    @Implementation
    protected void native_onFirstFrameEvent(long nativeObj) {
        on(nativeObj, "onFirstFrameEvent");
    }

    @Implementation
    protected void native_configTimeDisplay(long nativeObj, int timeType) {
        on(nativeObj, "configTimeDisplay", timeType);
    }
}
