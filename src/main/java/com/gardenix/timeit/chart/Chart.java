package com.gardenix.timeit.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Chart model drawn by a ChartView. It is not a View itself: ChartView hands it the canvas and
 * forwards touches to it.
 */
public abstract class Chart {

    private static final String TAG = "Chart";

    /**
     * Called when a tap lands on a chart item.
     */
    public interface OnChartTouchListener {
        void onChartTouched(int chartType, ChartData chartData, int dataNum);
    }

    /**
     * Called when a tap lands on a chart item; index is the item's position in the data set.
     */
    public interface OnChartItemClickListener {
        void onChartItemClicked(int index, ChartData chartData, int flag);
    }

    /**
     * Called once the finger has been held down for the long-press timeout.
     */
    public interface OnChartLongClickListener {
        void onChartLongClick();
    }

    protected Context mContext;
    protected ArrayList<ChartData> mChartDataSet;

    protected OnChartTouchListener mChartTouchListener;
    protected OnChartItemClickListener mChartItemClickListener;
    protected OnChartLongClickListener mChartLongClickListener;

    public Chart(Context context, ArrayList<ChartData> chartDataSet) {
        mContext = context;
        mChartDataSet = chartDataSet != null ? chartDataSet : new ArrayList<ChartData>();
    }

    public ArrayList<ChartData> getChartDataSet() {
        return mChartDataSet;
    }

    public void setOnChartTouchListener(OnChartTouchListener listener) {
        mChartTouchListener = listener;
    }

    public void setOnChartItemClickListener(OnChartItemClickListener listener) {
        mChartItemClickListener = listener;
    }

    public void setOnChartLongClickListener(OnChartLongClickListener listener) {
        mChartLongClickListener = listener;
    }

    /**
     * Draws the chart into a width x height area at the canvas origin.
     */
    protected abstract void draw(Canvas canvas, int width, int height);

    /**
     * Handles a touch event of the given view. Returns true if the gesture is consumed; the base
     * chart consumes nothing.
     */
    protected boolean onTouch(View view, MotionEvent event) {
        return false;
    }
}
