/*
 * Feeds every touch of a view to a velocity tracker, a scale detector and a gesture detector, and
 * forwards what they find to one listener. Each gesture is bracketed by onTouchBegin on the first
 * down and onTouchEnd on up or cancel, with pan, pinch, fling and double tap reported in between.
 * The pan's velocity comes from this class's own tracker, which is cleared at each down.
 */
package com.talririo.panorama;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;

/**
 * Turns a view's touches into the panorama's gestures: touch begin and end, pan, fling, pinch and
 * double tap, from Android's gesture detectors. Velocities are in pixels per second.
 */
public class PGesture {
	public interface OnGestureListener {
		void onPinch(float scaleFactor, float cx, float cy);
		
		/** From (sx, sy), where the finger went down, now at (cx, cy), moving at (vx, vy). */
		void onPan(float sx, float sy, float cx, float cy, float vx, float vy);
		
		void onFling(float vx, float vy);
		
		void onDoubleTap(float cx, float cy);
		
		void onTouchBegin();
		
		void onTouchEnd();
	}
	
	private final OnGestureListener		mListener;
	private final ScaleGestureDetector	mScaleDetector;
	private final GestureDetector		mGestureDetector;
	/**
	 * The tracker is fed every event and cleared at each down, so its velocity covers only the
	 * current gesture.
	 */
	private final VelocityTracker		mVelocity	= VelocityTracker.obtain();
	
	public PGesture(Context context, OnGestureListener listener) {
		mListener = listener;
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				mListener.onPinch(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent down, MotionEvent e, float distanceX, float distanceY) {
				// Pans are left out while a pinch is in progress, so two fingers only zoom. A null
				// down event is skipped.
				if (down != null && !mScaleDetector.isInProgress()) {
					// The units value of 1000 gives pixels per second.
					mVelocity.computeCurrentVelocity(1000);
					mListener.onPan(down.getX(), down.getY(), e.getX(), e.getY(), mVelocity.getXVelocity(), mVelocity.getYVelocity());
				}
				return true;
			}
			
			@Override
			public boolean onFling(MotionEvent down, MotionEvent e, float velocityX, float velocityY) {
				mListener.onFling(velocityX, velocityY);
				return true;
			}
			
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				mListener.onDoubleTap(e.getX(), e.getY());
				return true;
			}
		});
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			// The tracker is cleared before the first event is added, so the previous gesture's
			// motion does not carry over.
			mVelocity.clear();
			mListener.onTouchBegin();
		}
		// The event is added before the detectors run, so a pan reported from this event uses a
		// velocity that includes it.
		mVelocity.addMovement(event);
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		// This runs after the detectors, so a fling detected on the up is reported before
		// onTouchEnd.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mListener.onTouchEnd();
		}
		// It always returns true so the view keeps receiving the rest of the gesture.
		return true;
	}
}
