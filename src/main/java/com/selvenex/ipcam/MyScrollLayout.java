/*
 * Lays page i at x = i*width, so the scroll position alone picks the visible page. A drag past the
 * slop is intercepted, and onTouchEvent then moves the pages with scrollBy. On release it picks a
 * page by fling speed or nearness, and snapToScreen starts a Scroller animation. computeScroll
 * steps that animation each frame. curScreen is shared by layout, touch and snapping.
 */
package com.selvenex.ipcam;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Shows its children as pages side by side, one at a time; a drag or fling snaps to a page and
 * the listener hears of each page change.
 */
public class MyScrollLayout extends ViewGroup {

	public interface OnChangedListener {
		void onChanged(int curIndex);
	}

	/**
	 * Pixels per second, because the tracker is asked for velocity in units of 1000 (per second).
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private int curScreen = 0;
	private float lastMotionX;
	private boolean isDragging = false;
	private int touchSlop;
	private OnChangedListener listener;

	public MyScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnChangedListener(OnChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			// Each page gets the parent's own specs, so each page is as big as the layout.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, i * width + width, child.getMeasuredHeight());
		}
		// Re-applying the scroll keeps the current page aligned after a resize. For example, width
		// 480 and curScreen 2 give scrollX 960.
		scrollTo(curScreen * width, 0);
	}

	public void snapToScreen(int whichScreen) {
		// Clamps the target to the existing pages. With no children, the upper bound is -1 and
		// max() turns it into 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		// The duration in ms equals the distance in pixels, so a 240 px move animates for 240 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
		invalidate();
		// The listener hears of a change when the animation starts, and only when the page really
		// differs.
		if (whichScreen != curScreen) {
			curScreen = whichScreen;
			if (listener != null) {
				listener.onChanged(curScreen);
			}
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	/**
	 * A horizontal drag past the touch slop is taken from the buttons on the page.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastMotionX = ev.getX();
			// A touch that lands while an animation runs takes the gesture at once, so the moving
			// page can be caught.
			isDragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - lastMotionX) > touchSlop) {
				isDragging = true;
			}
			break;
		default:
			isDragging = false;
			break;
		}
		// Returning true routes the rest of the gesture to onTouchEvent and away from the
		// children.
		return isDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// The finger moving left gives a positive delta, which scrolls toward the next page.
			int deltaX = (int) (lastMotionX - x);
			lastMotionX = x;
			scrollBy(deltaX, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) velocityTracker.getXVelocity();
			// A positive velocity is a fling to the right, which goes to the previous page; the
			// bounds checks stop a fling past the first or last page.
			if (velocityX > SNAP_VELOCITY && curScreen > 0) {
				snapToScreen(curScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && curScreen < getChildCount() - 1) {
				snapToScreen(curScreen + 1);
			} else {
				// Rounds to the nearest page. For example, width 480 and scrollX 250 give
				// (250+240)/480 = 1. max(1, …) avoids a division by zero before layout.
				snapToScreen((getScrollX() + getWidth() / 2) / Math.max(1, getWidth()));
			}
			// The tracker is recycled at each gesture end and obtained again on the next event.
			velocityTracker.recycle();
			velocityTracker = null;
			isDragging = false;
			break;
		}
		return true;
	}
}
