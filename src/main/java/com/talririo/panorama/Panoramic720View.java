package com.talririo.panorama;

import android.content.Context;
import android.util.Log;

import javax.microedition.khronos.opengles.GL10;

public class Panoramic720View extends CommonPanoramicView {
	private static final String		TAG					= "PANORAMA720";
	
	protected GLRenderCallback		mRenderCallback		= null;
	
	/**
	 * Values for setDisplayMode(), forwarded unchecked to native code.
	 */
	public static final int			DM_Equirectangular	= 0;
	public static final int			DM_Normal			= 1;
	public static final int			DM_LittlePlanet		= 2;
	public static final int			DM_Fisheye			= 3;
	
	private Panorama720Jni			mPanoJni			= null;
	
	public Panoramic720View(Context context) {
		super(context);
		mPanoJni = new Panorama720Jni();
		mCommonPanoJni = mPanoJni;
		mConstRender.start();
	}
	
	public void configV720() {
		mPanoJni.configV720();
	}
	
	public void configV720WithXML(String configXML) {
		mPanoJni.configV720WithXML(configXML);
	}
	
	public void setGLRenderCallback(GLRenderCallback callback) {
		this.mRenderCallback = callback;
	}
	
	public void enableVRMode(boolean enable) {
		// Enabling VR first forces DM_Normal and turns on the gyro. Disabling VR leaves the
		// display mode and gyro as they were.
		if (enable) {
			setDisplayMode(DM_Normal);
			enableGyro(true);
		}
		mPanoJni.enableVRMode(enable);
	}
	
	public boolean isVREnabled() {
		return mPanoJni.isVREnabled();
	}
	
	public void enableGyro(boolean enable) {
		// The native flag is set before the sensor starts or stops.
		mPanoJni.enableGyro(enable);
		if (enable) {
			mGyroSensor.start();
		} else {
			mGyroSensor.stop();
		}
	}
	
	public boolean isGyroEnabled() {
		return mPanoJni.isGyroEnabled();
	}
	
	public void setDisplayMode(int mode) {
		mPanoJni.set720DisplayMode(mode);
	}
	
	public int getDisplayMode() {
		return mPanoJni.get720DisplayMode();
	}
	
	@Override
	public void onDrawFrame(GL10 gl10) {
		// Starts at -1, so with no callback set the texture is never refreshed here.
		int result = -1;
		if (mRenderCallback != null) {
			result = mRenderCallback.onGLDrawFrame();
		}
		// Only a positive result refreshes the texture, and it does so before the base class draws
		// the frame. Zero or a negative result skips the refresh.
		if (result > 0) {
			mPanoJni.updateOfflineTexture();
		}
		super.onDrawFrame(gl10);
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
		// The gyro sensor follows the view's pause and resume.
		mGyroSensor.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "PanoramicView onResume");
		mConstRender.start();
		mGyroSensor.onResume();
	}
	
	/**
	 * Does not stop the gyro sensor. Drops the wrapper, so later calls on this view must not
	 * happen.
	 */
	public void onDestroy() {
		Log.d(TAG, "PanoramicView onDestroy");
		mConstRender.stop();
		mPanoJni.dispose();
		mPanoJni = null;
	}
}
