package com.gardenix.timeit.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;

/**
 * Ring chart: one stroked arc per ChartData, clockwise in list order from the first start angle
 * and proportional to its value. Size and centre come from the canvas it is drawn on. Angles use
 * the drawArc frame (0 = 3 o'clock, clockwise), so the default 270 puts 00:00 at the top.
 */
public class PieChart extends Chart {

    private static final String TAG = "PieChart";
    private static final int CHART_TYPE_PIE = 0;

    private float mFirstStartAngle = 270;
    private float[] mStartAngles = new float[0];
    private float[] mSweepAngles = new float[0];

    // Geometry of the last draw, in pixels.
    private float mCenterX, mCenterY;
    private float mInnerCircleRad;
    private float mOuterStrokeWidth = 32;
    private float mMarginBetweenOuterStrokes;

    private int mInnerCircleColor = Color.WHITE;
    private int mInnerCircleAlpha = 255;

    private boolean mClockHourShown;
    private int mClockHoursTextColor = Color.GRAY;
    private Typeface mClockHoursTypeface = Typeface.DEFAULT;
    private int mClockLineColor = Color.GRAY;
    private float mClockLineWidth = 1;

    // Touch state of the current gesture.
    private float mFirstTouchPointAngle;
    private boolean mIsDoughnutAreaTouched;
    private float mDownX, mDownY;
    private boolean mIsMoved;
    private boolean mIsLongPressed;
    private final Runnable mLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            mIsLongPressed = true;
            if (mChartLongClickListener != null) {
                mChartLongClickListener.onChartLongClick();
            }
        }
    };

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRectF = new RectF();

    public PieChart(Context context, ArrayList<ChartData> chartDataSet) {
        super(context, chartDataSet);
    }

    public PieChart(Context context, ChartData chartData) {
        super(context, new ArrayList<ChartData>());
        mChartDataSet.add(chartData);
    }

    /**
     * Fills the start and sweep angle arrays from the data; negative values count as 0 and a zero
     * total gives all sweeps 0.
     */
    private void computeAngles() {
        int size = mChartDataSet.size();
        if (mStartAngles.length != size) {
            mStartAngles = new float[size];
            mSweepAngles = new float[size];
        }
        float total = 0;
        for (ChartData data : mChartDataSet) {
            total += Math.max(0, data.getCategoryValue());
        }
        float angle = mFirstStartAngle;
        for (int i = 0; i < size; i++) {
            float value = Math.max(0, mChartDataSet.get(i).getCategoryValue());
            mStartAngles[i] = angle;
            mSweepAngles[i] = total > 0 ? value / total * 360 : 0;
            angle += mSweepAngles[i];
        }
    }

    @Override
    protected void draw(Canvas canvas, int width, int height) {
        computeAngles();
        mCenterX = width / 2f;
        mCenterY = height / 2f;
        // One pixel is left at the edge for anti-aliasing.
        float outerRad = Math.min(mCenterX, mCenterY) - 1;
        mInnerCircleRad = Math.max(0, outerRad - mOuterStrokeWidth);

        mPaint.setStyle(Paint.Style.FILL);
        if (mInnerCircleAlpha > 0) {
            mPaint.setColor(mInnerCircleColor);
            mPaint.setAlpha(mInnerCircleAlpha);
            canvas.drawCircle(mCenterX, mCenterY, mInnerCircleRad, mPaint);
        }

        // The stroke is centred on its path, so the path radius is the ring's middle.
        float pathRad = mInnerCircleRad + mOuterStrokeWidth / 2;
        mRectF.set(mCenterX - pathRad, mCenterY - pathRad, mCenterX + pathRad,
                mCenterY + pathRad);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mOuterStrokeWidth);
        for (int i = 0; i < mSweepAngles.length; i++) {
            float sweep = mSweepAngles[i];
            // The gap is split over both ends; a full ring has no gap.
            float margin = sweep < 360 ? mMarginBetweenOuterStrokes : 0;
            if (sweep - margin > 0) {
                mPaint.setColor(mChartDataSet.get(i).getCategoryColor());
                canvas.drawArc(mRectF, mStartAngles[i] + margin / 2, sweep - margin, false,
                        mPaint);
            }
        }

        if (mClockHourShown) {
            drawClock(canvas);
        }
    }

    /**
     * Draws 24 hour ticks just inside the ring and the labels 0..23 inside them, with 0 at the
     * top whatever the first start angle is.
     */
    private void drawClock(Canvas canvas) {
        float tickLength = mOuterStrokeWidth / 4;
        float textSize = mInnerCircleRad * 0.08f;
        float labelRad = mInnerCircleRad - tickLength - textSize;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(textSize);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTypeface(mClockHoursTypeface);
        mPaint.setStrokeWidth(mClockLineWidth);
        // Vertical offset that centres a digit on its point.
        float textOffset = -(mPaint.ascent() + mPaint.descent()) / 2;
        for (int hour = 0; hour < 24; hour++) {
            double rad = Math.toRadians(270 + hour * 15);
            float cos = (float) Math.cos(rad);
            float sin = (float) Math.sin(rad);
            mPaint.setColor(mClockLineColor);
            canvas.drawLine(mCenterX + cos * (mInnerCircleRad - tickLength),
                    mCenterY + sin * (mInnerCircleRad - tickLength),
                    mCenterX + cos * mInnerCircleRad, mCenterY + sin * mInnerCircleRad, mPaint);
            mPaint.setColor(mClockHoursTextColor);
            canvas.drawText(Integer.toString(hour), mCenterX + cos * labelRad,
                    mCenterY + sin * labelRad + textOffset, mPaint);
        }
    }

    /**
     * Angle of a point relative to the centre, in 0..360 of the drawArc frame.
     */
    private float getAngle(float x, float y) {
        float angle = (float) Math.toDegrees(Math.atan2(y - mCenterY, x - mCenterX));
        return angle < 0 ? angle + 360 : angle;
    }

    /**
     * Index of the slice that covers the angle, or -1 if none does.
     */
    private int findDataIndex(float angle) {
        computeAngles();
        for (int i = 0; i < mSweepAngles.length; i++) {
            float offset = ((angle - mStartAngles[i]) % 360 + 360) % 360;
            if (mSweepAngles[i] > 0 && offset < mSweepAngles[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Down records the touch angle and whether the ring was hit, and starts the long-press timer.
     * A move past the touch slop cancels it. Up without a long press or move reports the slice
     * under the finger to both listeners.
     */
    @Override
    protected boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mFirstTouchPointAngle = getAngle(mDownX, mDownY);
                float distance = (float) Math.hypot(mDownX - mCenterX, mDownY - mCenterY);
                mIsDoughnutAreaTouched = distance >= mInnerCircleRad
                        && distance <= mInnerCircleRad + mOuterStrokeWidth;
                mIsMoved = false;
                mIsLongPressed = false;
                view.removeCallbacks(mLongPressRunnable);
                if (mChartLongClickListener != null) {
                    view.postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsMoved && Math.hypot(event.getX() - mDownX, event.getY() - mDownY)
                        > ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
                    mIsMoved = true;
                    view.removeCallbacks(mLongPressRunnable);
                }
                break;
            case MotionEvent.ACTION_UP:
                view.removeCallbacks(mLongPressRunnable);
                if (!mIsLongPressed && !mIsMoved) {
                    int index = findDataIndex(getAngle(event.getX(), event.getY()));
                    if (index >= 0) {
                        ChartData data = mChartDataSet.get(index);
                        if (mChartTouchListener != null) {
                            mChartTouchListener.onChartTouched(CHART_TYPE_PIE, data, index);
                        }
                        if (mChartItemClickListener != null) {
                            mChartItemClickListener.onChartItemClicked(index, data, 0);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                view.removeCallbacks(mLongPressRunnable);
                break;
        }
        return true;
    }

    public float getFirstStartAngle() {
        return mFirstStartAngle;
    }

    public void setFirstStartAngle(float firstStartAngle) {
        mFirstStartAngle = firstStartAngle;
    }

    /**
     * Start angle of each data index in the drawArc frame, from the first start angle on.
     */
    public float[] getStartAngles() {
        computeAngles();
        return mStartAngles;
    }

    /**
     * Sweep angle of each data index; they add up to 360 unless the total is 0.
     */
    public float[] getSweepAngles() {
        computeAngles();
        return mSweepAngles;
    }

    public float getOuterStrokeWidth() {
        return mOuterStrokeWidth;
    }

    /**
     * Ring thickness in pixels.
     */
    public void setOuterStrokeWidth(float outerStrokeWidth) {
        mOuterStrokeWidth = outerStrokeWidth;
    }

    /**
     * Gap in degrees left between neighbouring arcs.
     */
    public void setMarginBetweenOuterStrokes(float marginBetweenOuterStrokes) {
        mMarginBetweenOuterStrokes = marginBetweenOuterStrokes;
    }

    /**
     * Radius of the ring's inner edge at the last draw.
     */
    public float getInnerCircleRad() {
        return mInnerCircleRad;
    }

    public float getInnerCircleCenterX() {
        return mCenterX;
    }

    public float getInnerCircleCenterY() {
        return mCenterY;
    }

    public void setInnerCircleColor(int innerCircleColor) {
        mInnerCircleColor = innerCircleColor;
    }

    /**
     * Alpha 0..255 of the disc inside the ring; 0 leaves it out.
     */
    public void setInnerCircleAlpha(int innerCircleAlpha) {
        mInnerCircleAlpha = innerCircleAlpha;
    }

    public void setClockHourShown(boolean clockHourShown) {
        mClockHourShown = clockHourShown;
    }

    public void setClockHoursTextColor(int clockHoursTextColor) {
        mClockHoursTextColor = clockHoursTextColor;
    }

    public void setClockHoursTypeface(Typeface clockHoursTypeface) {
        mClockHoursTypeface = clockHoursTypeface;
    }

    public void setClockLineColor(int clockLineColor) {
        mClockLineColor = clockLineColor;
    }

    /**
     * Width of the hour ticks in pixels.
     */
    public void setClockLineWidth(float clockLineWidth) {
        mClockLineWidth = clockLineWidth;
    }

    /**
     * Angle of the last touch-down point in 0..360, drawArc frame.
     */
    public float getFirstTouchPointAngle() {
        return mFirstTouchPointAngle;
    }

    public boolean isDoughnutAreaTouched() {
        return mIsDoughnutAreaTouched;
    }

    public void setIsDoughnutAreaTouched(boolean isDoughnutAreaTouched) {
        mIsDoughnutAreaTouched = isDoughnutAreaTouched;
    }
}
