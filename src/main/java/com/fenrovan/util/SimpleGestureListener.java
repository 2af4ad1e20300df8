package com.fenrovan.util;

/**
 * Gesture callbacks. The meaning of the direction values is set by whatever detector calls
 * onSwipe.
 */
public interface SimpleGestureListener {
	
	/**
	 * Callback that is invoked when a swipe gesture has been detected.
	 * @param direction the direction of the swipe.
	 */
	public void onSwipe(int direction);
	
	/**
	 * Callback that is invoked when a double tap gesture has been detected.
	 */
	public void onDoubleTap();
}
