/*
 * Scroll view that forwards its vertical scroll offset and the start and end of each touch gesture
 * to one ScrollCallbacks object set through setCallbacks. With no callbacks set, it behaves as a
 * plain ScrollView.
 */
package com.torderio.marykayandroid.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * {@link ScrollView} implementation that allows for binding to scroll callbacks easily
 */
public class ObservableScrollView extends ScrollView {
	private ScrollCallbacks callbacks;

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public int computeVerticalScrollRange() {
		return super.computeVerticalScrollRange();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (callbacks != null) {
			// Only the new top offset t is passed on; the horizontal and previous offsets are
			// dropped.
			callbacks.onScrolled(t);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (callbacks != null) {
			switch (ev.getActionMasked()) {

				case MotionEvent.ACTION_DOWN:
					callbacks.onTouchPressed();
					break;
				// CANCEL is handled like UP, so a gesture that a parent takes over still reports a
				// release.
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					callbacks.onTouchReleased();
					break;
			}
		}
		return super.onTouchEvent(ev);
	}

	public void setCallbacks(ScrollCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	public interface ScrollCallbacks {

		public abstract void onScrolled(int scrolledY);

		public abstract void onTouchPressed();

		public abstract void onTouchReleased();
	}
}
