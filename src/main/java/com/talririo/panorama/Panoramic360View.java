package com.talririo.panorama;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

/**
 * 360 view. The wrapper is shared with the base class through mCommonPanoJni.
 */
public class Panoramic360View extends CommonPanoramicView implements GLSurfaceView.Renderer, PGesture.OnGestureListener {
	private static final String	TAG		= "PANORAMA";
	private Panorama360Jni		mPanoJni	= null;
	/**
	 * Records the last mode set. It is not read back here.
	 */
	private MountMode			mMode	= MountMode.TOP;
	
	public static enum MountMode {
		TOP,
		WALL
	}
	
	public Panoramic360View(Context context) {
		super(context);
		mPanoJni = new Panorama360Jni();
		// Both fields refer to one wrapper, so a single native object serves this view and its
		// base class.
		mCommonPanoJni = mPanoJni;
		// Keeps the GL context across pause. Panoramic360ViewRS and Panoramic720View do not
		// request this.
		setPreserveEGLContextOnPause(true);
		mConstRender.start();
	}
	
	public void configV360(CameraParam config) {
		GLUtils.Logi(String.format("configV360 param: %s", config));
		mPanoJni.configV360(config.cx, config.cy, config.r, config.w, config.h, config.fov);
	}
	
	public void setMountMode(MountMode mode) {
		this.mMode = mode;
		mPanoJni.setMountMode(mode);
		Log.d("setMountMode", "setMountMode " + mode);
	}
	
	public void configTimeDisplay(int timeType) {
		mPanoJni.configTimeDisplay(timeType);
		Log.d(TAG, "configTimeDisplay " + timeType);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "PanoramicView onPause");
		mConstRender.stop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "PanoramicView onResume");
		mConstRender.start();
	}
	
	/**
	 * Drops the wrapper, so no other method of this view may be called afterwards.
	 */
	public void onDestroy() {
		Log.d(TAG, "PanoramicView onDestroy");
		mConstRender.stop();
		mPanoJni.dispose();
		mPanoJni = null;
	}
}
