package com.torderio.marykayandroid.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that sizes itself according to the configured aspect ratio, deriving either
 * the height from the width or the width from the height depending on the mode.
 */
public class AspectRatioFrameLayout extends FrameLayout {
    private final static String TAG = AspectRatioFrameLayout.class.getSimpleName();
    /**
     * Multiplied into the derived side: width 400 with ratio 0.5 gives height 200. Mode 1 (derive
     * height from width) is the default.
     */
    private double mAspectRatio = 1.0;
    private int mode = 1;

    public AspectRatioFrameLayout(Context context) {
        super(context);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int modifiedWidth, modifiedHeight;
        switch (mode) {
            // Mode 1 derives the height from the width; any other mode derives the width from the height.
            case 1:
                modifiedWidth = MeasureSpec.getSize(widthMeasureSpec);
                // The cast truncates, so width 401 at ratio 0.5 gives 200, not 200.5.
                modifiedHeight = (int) (modifiedWidth * mAspectRatio);
                break;
            default:
                modifiedHeight = MeasureSpec.getSize(heightMeasureSpec);
                modifiedWidth = (int) (modifiedHeight * mAspectRatio);
        }
        // Both sides are forced to EXACTLY, so the parent's AT_MOST or UNSPECIFIED mode is
        // ignored. A zero source size gives zero on both sides.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(modifiedWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(modifiedHeight, MeasureSpec.EXACTLY));
    }

    public void setAspectRatio(double aspectRatio) {
        mAspectRatio = aspectRatio;
        invalidate();
        // The ratio changes the measured size, so a new layout pass is needed, not only a redraw.
        requestLayout();
    }

    public void setMode(int mode) {
        this.mode = mode;
        invalidate();
        requestLayout();
    }
}
