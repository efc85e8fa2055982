/*
 * Draws one translucent arc of a ring chart, centred on its own canvas. The ring's inner radius
 * and stroke width come from the owning DailyChart at each draw, and the start and sweep angles
 * are set by the constructor or the setters. The stroke's inner edge sits on the chart's inner
 * circle. A stored moved-distance value is kept for callers but is not used in drawing.
 */
package com.gardenix.timeit.view.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.gardenix.timeit.R;

public class DailyChartItem extends View {

    private float mStartAngle;
    private float mSweepAngle;

    private DailyChart mDailyChart;

    /**
     * Stored and returned only; onDraw never reads it.
     */
    private float mMovedDistanceByAngle;
    /**
     * Starts as the normal item colour; a change made by setColor shows at the next draw.
     */
    private int mColor;

    private Context mContext;

    public DailyChartItem(Context context, DailyChart dailyChart, float sweepAngle, float startAngle) {
        super(context);

        mContext = context;
        mDailyChart = dailyChart;
        mStartAngle = startAngle;
        mSweepAngle = sweepAngle;
        mColor = context.getResources().getColor(R.color.main_mobileitem_normal);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int Cx = canvas.getWidth() / 2;
        int Cy = canvas.getHeight() / 2;
        float r = mDailyChart.getInnerCircleRad();
        float edgeWidth = mDailyChart.getOuterStrokeWidth();

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(edgeWidth);
        paint.setColor(mColor);
        // Set after setColor, so it replaces whatever alpha the chosen colour had.
        paint.setAlpha(50);

        RectF rectF = new RectF();
        // Growing the oval by half the stroke width puts the stroke's inner edge on radius r. For
        // example, r = 100 and edgeWidth = 20 give an oval reaching 110 from the centre, so the
        // stroke covers radii 100 to 120.
        rectF.set(Cx - r - edgeWidth/2, Cy - r - edgeWidth/2, Cx + r + edgeWidth/2, Cy + r + edgeWidth/2);
        canvas.drawArc(rectF, mStartAngle, mSweepAngle, false, paint);
    }

    public void setStartAngle(float startAngle) {
        mStartAngle = startAngle;
    }

    public float getStartAngle() {
        return mStartAngle;
    }

    public float getSweepAngle() {
        return mSweepAngle;
    }

    public void setSweepAngle(float sweepAngle) {
        mSweepAngle = sweepAngle;
    }

    public float getMovedDistanceByAngle() {
        return mMovedDistanceByAngle;
    }

    public void setMovedDistanceByAngle(float movedDistanceByAngle) {
        mMovedDistanceByAngle = movedDistanceByAngle;
    }

    public void setColor(int color) {
        mColor = color;
    }
}
