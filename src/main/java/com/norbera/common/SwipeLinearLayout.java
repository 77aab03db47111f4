/*
 * Turns touches on a LinearLayout into tap and horizontal swipe callbacks. onTouchEvent feeds each
 * event to a GestureDetector whose listener reports single taps with raw screen coordinates, and
 * flings that pass distance and speed thresholds. setOnSwipeListener must be called before the
 * first tap.
 */
package com.norbera.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.norbera.common.Utils.LogUtil;

public class SwipeLinearLayout extends LinearLayout {
	public interface OnSwipeListener {
		void onSingleTapUp(int x, int y, View sourceView);
		void onSwipeLeft();
		void onSwipeRight();
	}
	
	private OnSwipeListener listener;
	private GestureDetector gestureDetector;

	public SwipeLinearLayout(Context context, AttributeSet attr){
		super(context, attr);
		gestureDetector = new GestureDetector(context, new LeftRightSwipeListener());
	}
	
	public void setOnSwipeListener(OnSwipeListener _listener){
		listener = _listener;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Never intercepts, so children get touches first; this layout only sees events its
		// children leave unhandled.
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		// Consuming every event keeps the later moves and the up event coming here, which the
		// detector needs in order to recognise a fling.
		return true;
	}
	
	private class LeftRightSwipeListener extends GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_THRESHOLD_VELOCITY = 100;
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			int x = (int)e.getRawX();
			int y = (int)e.getRawY();
			LogUtil.i("LeftRightSwipeListener", "onSingleTapUp");
			
			listener.onSingleTapUp(x, y, SwipeLinearLayout.this);
			
			return true;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// Flings that drift more than 250 px vertically are ignored.
				if(Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					return false;
				}
				
				// A finger moving right to left reports onSwipeRight. For example, start x 400 and
				// end x 250 give 150 > 120, so with speed above 100 px/s this calls onSwipeRight.
				if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					listener.onSwipeRight();
				} else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					listener.onSwipeLeft();
				}
			} catch (Exception e) {
				
			}
			return false;
		}
	}
}
