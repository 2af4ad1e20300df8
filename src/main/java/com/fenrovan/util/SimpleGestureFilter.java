/*
 * Wraps a GestureDetector that calls back into this class. The owner must forward its touch events
 * to onTouchEvent; the detector then calls onFling and onDoubleTap, and these report to the
 * listener.
 */
package com.fenrovan.util;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Watches the touch events handed to onTouchEvent and reports horizontal swipes
 * and double taps to a SimpleGestureListener.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {

	public static final int SWIPE_LEFT = 3;
	public static final int SWIPE_RIGHT = 4;

	/**
	 * Both thresholds are multiplied by the screen density. At density 2.0, a swipe needs more
	 * than 120 px of horizontal travel and more than 200 px/s.
	 */
	private static final int SWIPE_MIN_DISTANCE = 60;    // in dips
	private static final int SWIPE_MIN_VELOCITY = 100;   // in dips per second

	private final GestureDetector detector;
	private final SimpleGestureListener listener;
	private final float density;

	public SimpleGestureFilter(Activity context, SimpleGestureListener listener) {
		this.detector = new GestureDetector(context, this);
		this.listener = listener;
		this.density = context.getResources().getDisplayMetrics().density;
	}

	public void onTouchEvent(MotionEvent event) {
		detector.onTouchEvent(event);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Without the start event there is no distance to measure, so the fling is ignored.
		if (e1 == null || e2 == null) {
			return false;
		}
		float xDistance = Math.abs(e1.getX() - e2.getX());
		float yDistance = Math.abs(e1.getY() - e2.getY());
		// Horizontal travel must exceed vertical travel, so 150 px right with 200 px down is not a
		// swipe.
		if (xDistance > yDistance && xDistance > SWIPE_MIN_DISTANCE * density
				&& Math.abs(velocityX) > SWIPE_MIN_VELOCITY * density) {
			// A start x greater than the end x means the finger moved left.
			listener.onSwipe(e1.getX() > e2.getX() ? SWIPE_LEFT : SWIPE_RIGHT);
			return true;
		}
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent event) {
		listener.onDoubleTap();
		return true;
	}
}
