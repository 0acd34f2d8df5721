package com.talririo.panorama;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * Java wrapper around one native 360 renderer. Every call passes _nativeObj, which is set by the
 * constructor and reset to 0 by dispose().
 */
public class Panorama360Jni implements CommonPanoJniInterface{
	private static final String	TAG				= "PANORAMA";
	/**
	 * Zero means no native object is held.
	 */
	private long				_nativeObj		= 0;
	private TextureLoader		mTextureLoader	= new TextureLoader();
	
	public Panorama360Jni() {
		_nativeObj = native_create();
	}
	
	/**
	 * Destroys the native object only if dispose() has not already zeroed the handle, so an
	 * explicit dispose() prevents a second destroy here.
	 */
	public void finalize() throws Throwable {
		Log.i(TAG, "Panorama360Jni finalize ");
		super.finalize();
		if(_nativeObj != 0) {
			dispose();
		}
	}
	
	@Override
	public void loadImage(Bitmap bitmap) {
		// A null bitmap is skipped without logging or error.
		if(bitmap != null) {
			GLUtils.Logi("loadtexture from image");
			mTextureLoader.loadImage(bitmap);
		}
	}
	
	public void configV360(int cx, int cy, int r, int w, int h, int fov) {
		native_configV360(_nativeObj, cx, cy, r, w, h, fov);
	}
	
	public void setMountMode(Panoramic360View.MountMode mode) {
		// TOP is sent as 0. WALL, and any other value including null, is sent as 1.
		int modeValue = mode == Panoramic360View.MountMode.TOP ? 0 : 1;
		native_setMountMode(_nativeObj, modeValue);
	}
	
	public void configTimeDisplay(int timeDisplay) {
		native_configTimeDisplay(_nativeObj, timeDisplay);
	}
	
	@Override
	public void dispose() {
		// The handle is zeroed after destroy so finalize() will not destroy it again.
		native_destroy(_nativeObj);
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
	
	/**
	 * Motion input is dropped here and never reaches native code.
	 */
	@Override
	public void onDeviceMotionChanged(float decl, float alpha, float gamma, float dtms) {
	}
	
	@Override
	public void onFirstFrameEvent() {
		native_onFirstFrameEvent(_nativeObj);
	}
	
	private native long native_create();
	
	private native void native_destroy(long _nativeObj);
	
	private native void native_configV360(long _nativeObj, int cx, int cy, int r, int w, int h, int fov);
	
	private native void native_setMountMode(long _nativeObj, int mode);
	
	private native void native_onSurfaceCreated(long _nativeObj);
	
	private native void native_onSurfaceChanged(long _nativeObj, int width, int height);
	
	private native void native_onDraw_gl(long _nativeObj);
	
	private native void native_setOrientation(long _nativeObj, int deviceOrientation);
	
	private native void native_onPinch(long _nativeObj, float scaleFactor, float cx, float cy);
	
	private native void native_onDoubleTap(long _nativeObj, float cx, float cy);
	
	private native void native_onPan(long _nativeObj, float sx, float sy, float cx, float cy, float vx, float vy);
	
	private native void native_onTouchBegin(long _nativeObj);
	
	private native void native_onTouchEnd(long _nativeObj);
	
	private native void native_onFling(long _nativeObj, float vx, float vy);
	
	private native void native_onFirstFrameEvent(long _nativeObj);
	
	private native void native_configTimeDisplay(long _nativeObj, int timeType);
}
