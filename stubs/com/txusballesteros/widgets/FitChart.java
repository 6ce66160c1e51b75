package com.txusballesteros.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stand-in for FitChart (com.txusballesteros.widgets): a ring that draws its values as arcs. */
public class FitChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<FitChartValue> values = new ArrayList<>();
    private float minValue;
    private float maxValue = 100f;

    public FitChart(Context context, AttributeSet attrs) {
        // The XML attributes go only to View; unlike the real FitChart, stroke size and colours
        // are not read from them.
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }

    public void setValues(Collection<FitChartValue> values) {
        this.values.clear();
        this.values.addAll(values);
        // Redraws at once with no animation, whereas the real FitChart can animate the arcs in.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        paint.setStrokeWidth(stroke);
        RectF bounds = new RectF(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        float range = maxValue - minValue;
        float start = -90f;
        for (FitChartValue value : values) {
            float sweep = range <= 0 ? 0 : 360f * (value.value - minValue) / range;
            paint.setColor(value.color);
            canvas.drawArc(bounds, start, sweep, false, paint);
            start += sweep;
        }
    }
}
