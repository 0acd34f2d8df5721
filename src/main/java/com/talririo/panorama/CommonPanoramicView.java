package com.talririo.panorama;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Base of the panorama views: a GL surface that is its own renderer and hands the draws, the
 * touch gestures and the device's motion to the native renderer that a subclass puts in
 * mCommonPanoJni.
 */
public class CommonPanoramicView extends GLSurfaceView implements GLSurfaceView.Renderer, PGesture.OnGestureListener {
	protected CommonPanoJniInterface	mCommonPanoJni	= null;
	protected final ConstRender			mConstRender	= new ConstRender();
	protected final GyroSensor			mGyroSensor;
	private final PGesture				mGesture;
	
	public CommonPanoramicView(Context context) {
		super(context);
		setEGLContextClientVersion(2);
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		mGesture = new PGesture(context, this);
		mGyroSensor = new GyroSensor(context);
	}
	
	/**
	 * Loads the picture into the renderer's texture on the GL thread, then lets the view update.
	 */
	public void loadImage(final Bitmap bitmap) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mCommonPanoJni.loadImage(bitmap);
				onTextureUpdated();
			}
		});
		requestRender();
	}
	
	/**
	 * Called on the GL thread after a picture was loaded.
	 */
	public void onTextureUpdated() {
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGesture.onTouchEvent(event);
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl10, EGLConfig config) {
		mCommonPanoJni.onSurfaceCreated();
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl10, int width, int height) {
		mCommonPanoJni.onSurfaceChanged(width, height);
	}
	
	@Override
	public void onDrawFrame(GL10 gl10) {
		mCommonPanoJni.onDraw_gl();
	}
	
	@Override
	public void onPinch(float scaleFactor, float cx, float cy) {
		mCommonPanoJni.onPinch(scaleFactor, cx, cy);
		requestRender();
	}
	
	@Override
	public void onPan(float sx, float sy, float cx, float cy, float vx, float vy) {
		mCommonPanoJni.onPan(sx, sy, cx, cy, vx, vy);
		requestRender();
	}
	
	@Override
	public void onFling(float vx, float vy) {
		mCommonPanoJni.onFling(vx, vy);
		requestRender();
	}
	
	@Override
	public void onDoubleTap(float cx, float cy) {
		mCommonPanoJni.onDoubleTap(cx, cy);
		requestRender();
	}
	
	@Override
	public void onTouchBegin() {
		mCommonPanoJni.onTouchBegin();
	}
	
	@Override
	public void onTouchEnd() {
		mCommonPanoJni.onTouchEnd();
		requestRender();
	}
	
	/**
	 * Starts and stops drawing frames continuously; while stopped, frames are drawn on request.
	 */
	protected class ConstRender {
		public void start() {
			setRenderMode(RENDERMODE_CONTINUOUSLY);
		}
		
		public void stop() {
			setRenderMode(RENDERMODE_WHEN_DIRTY);
		}
	}
	
	/**
	 * Feeds the gyroscope's rotation rates (rad/s about x, y, z) and the milliseconds since the
	 * last reading to the renderer, from start() to stop(), except while the view is paused.
	 */
	protected class GyroSensor implements SensorEventListener {
		private final SensorManager	mSensorManager;
		private boolean				mStarted;
		private boolean				mPaused;
		private long				mLastTimestamp;
		
		GyroSensor(Context context) {
			mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		}
		
		public void start() {
			mStarted = true;
			register();
		}
		
		public void stop() {
			mStarted = false;
			mSensorManager.unregisterListener(this);
		}
		
		public void onPause() {
			mPaused = true;
			mSensorManager.unregisterListener(this);
		}
		
		public void onResume() {
			mPaused = false;
			register();
		}
		
		private void register() {
			Sensor gyro = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			if (mStarted && !mPaused && gyro != null) {
				mLastTimestamp = 0;
				mSensorManager.registerListener(this, gyro, SensorManager.SENSOR_DELAY_GAME);
			}
		}
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			float dtms = mLastTimestamp == 0 ? 0 : (event.timestamp - mLastTimestamp) / 1000000f;
			mLastTimestamp = event.timestamp;
			mCommonPanoJni.onDeviceMotionChanged(event.values[0], event.values[1], event.values[2], dtms);
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	}
}
