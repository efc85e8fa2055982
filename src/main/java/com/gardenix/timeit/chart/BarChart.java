package com.gardenix.timeit.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.ArrayList;

/**
 * Vertical bar chart: one bar per ChartData, left to right in list order, with heights scaled to
 * the largest value. Each bar may sit on a full-height background bar and carry its name below.
 * Sizes are given in dp (text size in sp) and fill the canvas.
 */
public class BarChart extends Chart {

    private static final String TAG = "BarChart";

    private int mBackgroundBarColor = Color.LTGRAY;
    private int mBackgroundBarAlpha = 255;
    private int mDataBarAlpha = 255;

    private boolean mBarTextDisplayed;
    private int mBarTextColor = Color.GRAY;
    private float mBarTextSize;
    private float mBarTextMarginTop;
    private Typeface mBarTextTypeface = Typeface.DEFAULT;

    private float mMarginBetweenBars;
    private float mRoundBarRadius;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRectF = new RectF();

    public BarChart(Context context, ArrayList<ChartData> chartDataSet) {
        super(context, chartDataSet);
        mBarTextSize = toPx(TypedValue.COMPLEX_UNIT_SP, 11);
        mBarTextMarginTop = toPx(TypedValue.COMPLEX_UNIT_DIP, 4);
        mMarginBetweenBars = toPx(TypedValue.COMPLEX_UNIT_DIP, 4);
    }

    private float toPx(int unit, float value) {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(unit, value, metrics);
    }

    @Override
    protected void draw(Canvas canvas, int width, int height) {
        int count = mChartDataSet.size();
        if (count == 0) {
            return;
        }
        float textArea = 0;
        if (mBarTextDisplayed) {
            mPaint.setTextSize(mBarTextSize);
            mPaint.setTypeface(mBarTextTypeface);
            mPaint.setTextAlign(Paint.Align.CENTER);
            textArea = mBarTextMarginTop + mPaint.descent() - mPaint.ascent();
        }
        float barAreaHeight = Math.max(0, height - textArea);
        float barWidth = Math.max(0, (width - mMarginBetweenBars * (count - 1)) / count);
        float max = 0;
        for (ChartData data : mChartDataSet) {
            max = Math.max(max, data.getCategoryValue());
        }

        for (int i = 0; i < count; i++) {
            ChartData data = mChartDataSet.get(i);
            float left = i * (barWidth + mMarginBetweenBars);
            mPaint.setColor(mBackgroundBarColor);
            mPaint.setAlpha(mBackgroundBarAlpha);
            drawBar(canvas, left, 0, barWidth, barAreaHeight);

            // All-zero data leaves only the background bars.
            float value = Math.max(0, data.getCategoryValue());
            if (max > 0 && value > 0) {
                float barHeight = value / max * barAreaHeight;
                int color = data.getCategoryColor();
                mPaint.setColor(color);
                mPaint.setAlpha(Color.alpha(color) * mDataBarAlpha / 255);
                drawBar(canvas, left, barAreaHeight - barHeight, barWidth, barHeight);
            }

            if (mBarTextDisplayed) {
                mPaint.setColor(mBarTextColor);
                canvas.drawText(data.getCategoryName(), left + barWidth / 2,
                        barAreaHeight + mBarTextMarginTop - mPaint.ascent(), mPaint);
            }
        }
    }

    /**
     * Draws one rounded bar; the corner radius shrinks to fit a small bar.
     */
    private void drawBar(Canvas canvas, float left, float top, float width, float height) {
        float radius = Math.min(mRoundBarRadius, Math.min(width, height) / 2);
        mRectF.set(left, top, left + width, top + height);
        canvas.drawRoundRect(mRectF, radius, radius, mPaint);
    }

    public void setBackgroundBarColor(int backgroundBarColor) {
        mBackgroundBarColor = backgroundBarColor;
    }

    /**
     * Alpha 0..255 of the background bars.
     */
    public void setBackgroundBarAlpha(int backgroundBarAlpha) {
        mBackgroundBarAlpha = backgroundBarAlpha;
    }

    /**
     * Alpha 0..255 of the data bars, applied on top of each colour's own alpha.
     */
    public void setDataBarAlpha(int dataBarAlpha) {
        mDataBarAlpha = dataBarAlpha;
    }

    /**
     * Shows each data name under its bar.
     */
    public void setBarTextDisplayed(boolean barTextDisplayed) {
        mBarTextDisplayed = barTextDisplayed;
    }

    public void setBarTextColor(int barTextColor) {
        mBarTextColor = barTextColor;
    }

    /**
     * Label size in sp.
     */
    public void setBarTextSize(float barTextSize) {
        mBarTextSize = toPx(TypedValue.COMPLEX_UNIT_SP, barTextSize);
    }

    /**
     * Gap in dp between the bars and their labels.
     */
    public void setBarTextMarginTop(float barTextMarginTop) {
        mBarTextMarginTop = toPx(TypedValue.COMPLEX_UNIT_DIP, barTextMarginTop);
    }

    public void setBarTextTypeface(String familyName, int style) {
        mBarTextTypeface = Typeface.create(familyName, style);
    }

    /**
     * Gap in dp between neighbouring bars.
     */
    public void setMarginBetweenBars(float marginBetweenBars) {
        mMarginBetweenBars = toPx(TypedValue.COMPLEX_UNIT_DIP, marginBetweenBars);
    }

    /**
     * Corner radius of the bars in dp.
     */
    public void setRoundBarRadius(float roundBarRadius) {
        mRoundBarRadius = toPx(TypedValue.COMPLEX_UNIT_DIP, roundBarRadius);
    }
}
