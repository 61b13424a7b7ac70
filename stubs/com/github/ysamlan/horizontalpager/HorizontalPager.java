// Small replacement for the outside library class com.github.ysamlan.horizontalpager.HorizontalPager, written from this project's callers.
package com.github.ysamlan.horizontalpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Shows its children side by side, each as wide as the pager, one screen at a time. A sideways
 * drag scrolls; on release it settles on the nearest screen, or on the next one after a fling.
 */
public class HorizontalPager extends ViewGroup {

	private final Scroller scroller;
	private final int touchSlop;
	private final int minFlingVelocity;
	private VelocityTracker velocityTracker;
	private int currentScreen;
	private float lastX;
	private float downX;
	private boolean dragging;

	public HorizontalPager(Context context) {
		this(context, null);
	}

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		ViewConfiguration config = ViewConfiguration.get(context);
		touchSlop = config.getScaledTouchSlop();
		minFlingVelocity = config.getScaledMinimumFlingVelocity();
	}

	/** Moves to the given screen, scrolling there when animate is true. */
	public void setCurrentScreen(int screen, boolean animate) {
		currentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
		int target = currentScreen * getWidth();
		scroller.forceFinished(true);
		if (animate) {
			scroller.startScroll(getScrollX(), 0, target - getScrollX(), 0);
			invalidate();
		} else {
			scrollTo(target, 0);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		if (changed && scroller.isFinished()) {
			scrollTo(currentScreen * width, 0);
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
				dragging = true;
				lastX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			downX = lastX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			int max = Math.max(0, (getChildCount() - 1) * getWidth());
			int x = getScrollX() + (int) (lastX - ev.getX());
			scrollTo(Math.max(0, Math.min(x, max)), 0);
			lastX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			float velocity = velocityTracker.getXVelocity();
			int width = Math.max(getWidth(), 1);
			int screen = (getScrollX() + width / 2) / width;
			if (velocity > minFlingVelocity && screen >= currentScreen) {
				screen = currentScreen - 1;
			} else if (velocity < -minFlingVelocity && screen <= currentScreen) {
				screen = currentScreen + 1;
			}
			setCurrentScreen(screen, true);
			velocityTracker.recycle();
			velocityTracker = null;
			dragging = false;
			break;
		}
		return true;
	}
}
