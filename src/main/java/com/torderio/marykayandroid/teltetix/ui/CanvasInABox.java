/*
 * Draws one bubble as a filled circle, centred, with its text on top. updateBubble takes new text
 * and flags only from a Bubble with the same id. startAnimation fades both paints from opaque to
 * transparent over half a second and redraws on every frame.
 */
package com.torderio.marykayandroid.teltetix.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.torderio.marykayandroid.teltetix.model.Bubble;

/**
 * Draws the selected bubble large and centred with its text; startAnimation fades it out once
 * the bubble is done.
 */
public class CanvasInABox extends View {

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int bubbleId;
    private String text;
    private boolean hidden;
    private boolean recurring;

    public CanvasInABox(Context context, int bubbleId, String text, int color, boolean hidden, boolean recurring) {
        super(context);
        this.bubbleId = bubbleId;
        this.text = text;
        this.hidden = hidden;
        this.recurring = recurring;
        fill.setColor(color);
        label.setTextAlign(Paint.Align.CENTER);
        // 28 scaled by screen density, i.e. 28 dp. On a density-2 screen the text is 56 px.
        label.setTextSize(28 * getResources().getDisplayMetrics().density);
    }

    public void updateBubble(Bubble bubble) {
        // Changes for any other bubble id are ignored, so one bubble's update never overwrites
        // another box.
        if (bubble.bubbleId != bubbleId) {
            return;
        }
        text = bubble.text;
        hidden = bubble.hidden;
        recurring = bubble.recurring;
        invalidate();
    }

    public void startAnimation() {
        // Animates alpha from 255 to 0 over 500 ms. The last frame leaves both paints fully
        // transparent, and no code shown here sets them back.
        ValueAnimator fade = ValueAnimator.ofInt(255, 0);
        fade.setDuration(500);
        fade.addUpdateListener(animation -> {
            int alpha = (int) animation.getAnimatedValue();
            fill.setAlpha(alpha);
            label.setAlpha(alpha);
            invalidate();
        });
        fade.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is 0.4 of the shorter side. A 1000x600 view gives radius 240 centred at
        // (500,300).
        canvas.drawCircle(cx, cy, Math.min(getWidth(), getHeight()) * 0.4f, fill);
        if (text != null) {
            // CENTER alignment centres the text horizontally, but y is its baseline, so the text
            // sits just above the middle.
            canvas.drawText(text, cx, cy, label);
        }
    }
}
