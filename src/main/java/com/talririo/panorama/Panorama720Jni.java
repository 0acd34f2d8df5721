package com.talririo.panorama;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * Wrapper for the native 720 renderer. Unlike the 360 wrappers, it forwards device motion and
 * holds VR and gyro state natively.
 */
public class Panorama720Jni implements CommonPanoJniInterface {
	private static final String	TAG = "PANORAMA720";
	/**
	 * Zero means no native object is held.
	 */
	private long _nativeObj = 0;
	private TextureLoader mTextureLoader = new TextureLoader();
	
	public Panorama720Jni() {
		_nativeObj = native_create();
	}
	
	@Override
	public void finalize() throws Throwable {
		Log.i(TAG, "Panorama720Jni finalize ");
		super.finalize();
		if (_nativeObj != 0) {
			dispose();
		}
	}
	
	@Override
	public void loadImage(Bitmap bitmap) {
		if (bitmap != null) {
			GLUtils.Logi("loadtexture from image");
			mTextureLoader.loadImage(bitmap);
		}
	}
	
	/**
	 * There are two ways to configure: without arguments, or from an XML string passed through
	 * unchanged.
	 */
	public void configV720() {
		native_configV720(_nativeObj);
	}
	
	public void configV720WithXML(String configXML) {
		native_configV720WithXML(_nativeObj, configXML);
	}
	
	/**
	 * The int is passed through unchecked. Panoramic720View defines DM_Equirectangular, DM_Normal,
	 * DM_LittlePlanet and DM_Fisheye (0 to 3) for it.
	 */
	public void set720DisplayMode(int mode) {
		native_set720DisplayMode(_nativeObj, mode);
	}
	
	public int get720DisplayMode() {
		return native_get720DisplayMode(_nativeObj);
	}
	
	/**
	 * This only sets the native flag. Panoramic720View also switches the mode and turns on the
	 * gyro before calling it.
	 */
	public void enableVRMode(boolean enable) {
		native_enableVRMode(_nativeObj, enable);
	}
	
	/**
	 * This only sets the native flag. Panoramic720View starts or stops the sensor itself.
	 */
	public void enableGyro(boolean enable) {
		native_enableGyro(_nativeObj, enable);
	}
	
	/**
	 * Both getters report native state, so they can differ from whether the Java gyro sensor is
	 * running.
	 */
	public boolean isVREnabled() {
		return native_isVREnabled(_nativeObj);
	}
	
	public boolean isGyroEnabled() {
		return native_isGyroEnabled(_nativeObj);
	}
	
	@Override
	public void dispose() {
		native_destroy(_nativeObj);
		// Zeroing prevents a second destroy in finalize().
		_nativeObj = 0;
	}
	
	@Override
	public void onSurfaceCreated() {
		native_onSurfaceCreated(_nativeObj);
	}
	
	@Override
	public void onSurfaceChanged(int width, int height) {
		native_onSurfaceChanged(_nativeObj, width, height);
	}
	
	@Override
	public void onDraw_gl() {
		native_onDraw_gl(_nativeObj);
	}
	
	/**
	 * Called when the view's render callback reports a result above 0, and from
	 * onTextureUpdated().
	 */
	public void updateOfflineTexture() {
		native_updateOfflineTexture(_nativeObj);
	}
	
	@Override
	public void setOrientation(int orientation) {
		native_setOrientation(_nativeObj, orientation);
	}
	
	@Override
	public void onPinch(float scaleFactor, float cx, float cy) {
		native_onPinch(_nativeObj, scaleFactor, cx, cy);
	}
	
	@Override
	public void onDoubleTap(float cx, float cy) {
		native_onDoubleTap(_nativeObj, cx, cy);
	}
	
	@Override
	public void onPan(float sx, float sy, float cx, float cy, float vx, float vy) {
		native_onPan(_nativeObj, sx, sy, cx, cy, vx, vy);
	}
	
	@Override
	public void onTouchBegin() {
		native_onTouchBegin(_nativeObj);
	}
	
	@Override
	public void onTouchEnd() {
		native_onTouchEnd(_nativeObj);
	}
	
	@Override
	public void onFling(float vx, float vy) {
		native_onFling(_nativeObj, vx, vy);
	}
	
	@Override
	public void onDeviceMotionChanged(float decl, float alpha, float gamma, float dtms) {
		// All four values, including the dtms time step, are forwarded unchanged.
		native_onDeviceMotionChanged(_nativeObj, decl, alpha, gamma, dtms);
	}
	
	@Override
	public void onFirstFrameEvent() {
		native_onFirstFrameEvent(_nativeObj);
	}
	
	private native long native_create();
	
	private native void native_destroy(long _nativeObj);
	
	private native void native_configV720(long _nativeObj);
	
	private native void native_configV720WithXML(long _nativeObj, String xml);
	
	private native void native_onSurfaceCreated(long _nativeObj);
	
	private native void native_onSurfaceChanged(long _nativeObj, int width, int height);
	
	private native void native_onDraw_gl(long _nativeObj);
	
	private native void native_updateOfflineTexture(long _nativeObj);
	
	private native void native_setOrientation(long _nativeObj, int deviceOrientation);
	
	private native void native_onPinch(long _nativeObj, float scaleFactor, float cx, float cy);
	
	private native void native_onDoubleTap(long _nativeObj, float cx, float cy);
	
	private native void native_onPan(long _nativeObj, float sx, float sy, float cx, float cy, float vx, float vy);
	
	private native void native_onTouchBegin(long _nativeObj);
	
	private native void native_onTouchEnd(long _nativeObj);
	
	private native void native_onFling(long _nativeObj, float vx, float vy);
	
	private native void native_onDeviceMotionChanged(long _nativeObj, float decl, float alpha, float gamma, float dtms);
	
	private native void native_onFirstFrameEvent(long _nativeObj);
	
	private native void native_set720DisplayMode(long _nativeObj, int mode);
	
	private native int native_get720DisplayMode(long _nativeObj);
	
	private native void native_enableVRMode(long _nativeObj, boolean enable);
	
	private native void native_enableGyro(long _nativeObj, boolean enable);
	
	private native boolean native_isVREnabled(long _nativeObj);
	
	private native boolean native_isGyroEnabled(long _nativeObj);
}
