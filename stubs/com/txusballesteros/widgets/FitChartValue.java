package com.txusballesteros.widgets;

/** Stand-in for FitChart's FitChartValue: one arc of the chart, its value and colour. */
public class FitChartValue {

    final float value;
    final int color;

    public FitChartValue(float value, int color) {
        this.value = value;
        this.color = color;
    }
}
