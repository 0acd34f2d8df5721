package com.talririo.panorama;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

public class Panoramic360ViewRS extends CommonPanoramicView implements GLSurfaceView.Renderer, PGesture.OnGestureListener {
	private static final String	TAG					= "PANORAMA_RS";
	/**
	 * Values for setDisplayMode(), forwarded unchecked to native code.
	 */
	public static final int		SFM_Normal			= 0;
	public static final int		SFM_Cylinder		= 1;
	public static final int		SFM_Quad			= 2;
	private Panorama360JniRS	mPanoJni			= null;
	/**
	 * Records the last mode set. It is not read back here.
	 */
	private MountMode			mMode				= MountMode.TOP;
	
	public static enum MountMode {
		TOP,
		WALL
	}
	
	public Panoramic360ViewRS(Context context) {
		super(context);
		mPanoJni = new Panorama360JniRS();
		// The base class and this view share one wrapper and native object.
		mCommonPanoJni = mPanoJni;
		// Unlike Panoramic360View, no request is made to keep the GL context across pause.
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
	
	public void setDisplayMode(int mode) {
		mPanoJni.setDisplayMode(mode);
	}
	
	public int getDisplayMode() {
		return mPanoJni.getDisplayMode();
	}
	
	/**
	 * Passed through as given. No Java state is kept.
	 */
	public void enableAutoRotation(boolean enable) {
		mPanoJni.enableAutoRotation(enable);
	}

	public void phoneShook() {
		mPanoJni.phoneShook();
	}
	
	@Override
	public void onTextureUpdated() {
		mPanoJni.updateOfflineTexture();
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
