package com.gardenix.timeit.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Filled, anti-aliased circle. Centre and radius are in pixels, measured from the padded content
 * origin, so a left padding shifts the circle right.
 */
public class Circle extends View {

    private static final String TAG = "Circle";

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mCx, mCy, mRadius;

    public Circle(Context context) {
        super(context);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getPaddingLeft() + mCx, getPaddingTop() + mCy, mRadius, mPaint);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void setCx(int cx) {
        mCx = cx;
        invalidate();
    }

    public void setCy(int cy) {
        mCy = cy;
        invalidate();
    }

    public void setRadius(int radius) {
        mRadius = radius;
        invalidate();
    }
}
