package com.talririo.panorama;

import android.graphics.Bitmap;

/**
 * What a panorama view hands its native renderer: the picture, the GL surface's life and draws,
 * the touch gestures and the device's motion.
 */
public interface CommonPanoJniInterface {
	void loadImage(Bitmap bitmap);
	
	void dispose();
	
	void onSurfaceCreated();
	
	void onSurfaceChanged(int width, int height);
	
	void onDraw_gl();
	
	void setOrientation(int orientation);
	
	void onPinch(float scaleFactor, float cx, float cy);
	
	void onDoubleTap(float cx, float cy);
	
	void onPan(float sx, float sy, float cx, float cy, float vx, float vy);
	
	void onTouchBegin();
	
	void onTouchEnd();
	
	void onFling(float vx, float vy);
	
	void onDeviceMotionChanged(float decl, float alpha, float gamma, float dtms);
	
	void onFirstFrameEvent();
}
