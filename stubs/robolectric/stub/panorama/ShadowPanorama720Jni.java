// Stand-in for the natives of Panorama720Jni (the native panorama renderer) as a Robolectric shadow; see PanoRenderer.
package stub.panorama;

import com.talririo.panorama.Panorama720Jni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow in which each native apart from create and destroy passes its handle, its own
 * name as a string and its arguments to the inherited on, while those two go to the inherited
 * create and destroy; the display-mode, VR and gyro getters do no native work and give back the
 * values their setters last stored in the inherited displayMode, vr and gyro fields.
 */
@Implements(Panorama720Jni.class)
public class ShadowPanorama720Jni extends PanoRenderer {

    @Implementation
    protected long native_create() {
        return create();
    }

    @Implementation
    protected void native_destroy(long nativeObj) {
        destroy(nativeObj);
    }

    @Implementation
    protected void native_configV720(long nativeObj) {
        on(nativeObj, "configV720");
    }

    @Implementation
    protected void native_configV720WithXML(long nativeObj, String xml) {
        on(nativeObj, "configV720WithXML", xml);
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
    protected void native_updateOfflineTexture(long nativeObj) {
        on(nativeObj, "updateOfflineTexture");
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
    protected void native_onDeviceMotionChanged(long nativeObj, float decl, float alpha, float gamma, float dtms) {
        on(nativeObj, "onDeviceMotionChanged", decl, alpha, gamma, dtms);
    }

    @Implementation
    protected void native_onFirstFrameEvent(long nativeObj) {
        on(nativeObj, "onFirstFrameEvent");
    }

    @Implementation
    protected void native_set720DisplayMode(long nativeObj, int mode) {
        on(nativeObj, "set720DisplayMode", mode);
        displayMode = mode;
    }

    @Implementation
    protected int native_get720DisplayMode(long nativeObj) {
        on(nativeObj, "get720DisplayMode");
        return displayMode;
    }

    @Implementation
    protected void native_enableVRMode(long nativeObj, boolean enable) {
        on(nativeObj, "enableVRMode", enable);
        vr = enable;
    }

    @Implementation
    protected void native_enableGyro(long nativeObj, boolean enable) {
        on(nativeObj, "enableGyro", enable);
        gyro = enable;
    }

    @Implementation
    protected boolean native_isVREnabled(long nativeObj) {
        on(nativeObj, "isVREnabled");
        return vr;
    }

    @Implementation
    protected boolean native_isGyroEnabled(long nativeObj) {
        on(nativeObj, "isGyroEnabled");
        return gyro;
    }
}
