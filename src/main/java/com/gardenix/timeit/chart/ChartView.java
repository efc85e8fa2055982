package com.gardenix.timeit.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * View that draws a Chart and passes its touches to it.
 */
public class ChartView extends View {

    private static final String TAG = "ChartView";

    private Chart mChart;

    public ChartView(Context context, Chart chart) {
        super(context);
        mChart = chart;
    }

    /**
     * Takes the offered size; an unspecified side (e.g. height in a ScrollView) copies the other
     * side, so the chart is square there instead of 0 high.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = width;
        } else if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = height;
        }
        setMeasuredDimension(width, height);
    }

    /**
     * The chart fills the view; a view that was never laid out (drawn straight into a bitmap)
     * gives the canvas size instead.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (getWidth() > 0 && getHeight() > 0) {
            mChart.draw(canvas, getWidth(), getHeight());
        } else {
            mChart.draw(canvas, canvas.getWidth(), canvas.getHeight());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mChart.onTouch(this, event);
    }
}
