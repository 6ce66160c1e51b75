package com.torderio.marykayandroid.home.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * This class is to clip a circle as the container.
 */
public class CircleFrameLayout extends FrameLayout {

	public CircleFrameLayout(Context context) {
		super(context);
		initLayerType();
	}

	public CircleFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayerType();
	}

	public CircleFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initLayerType();
	}

	// Software layer below API 18 so clipPath works.
	private void initLayerType() {
		if (Build.VERSION.SDK_INT < 18){
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The division is on ints before it becomes a float, so a width of 101 gives a cx of 50.0.
		float cx = canvas.getWidth()/2;
		float cy = canvas.getHeight()/2;
		// Uses the smaller half. On 200x100 the radius is 50, so the circle touches the height edges
		// and fits inside the view.
		float radius = Math.min(cx, cy);
		Path path = new Path();
		path.addCircle(cx, cy, radius, Path.Direction.CCW);
		// The clip is set before the children draw. The view's own background is drawn outside
		// dispatchDraw, so it is not clipped.
		canvas.clipPath(path);
		super.dispatchDraw(canvas);
	}
}
