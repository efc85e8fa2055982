/*
 * Holds a bitmap together with a float scale and an int radius; all three are set only by the
 * constructor and read back through getters.
 */
package com.gardenix.timeit.utility;

import android.graphics.Bitmap;

public class BlurParam {
    private Bitmap mBitmap;
    private float mScale;
    private int mRadius;

    public BlurParam(Bitmap bitmap, float scale, int radius) {
        mBitmap = bitmap;
        mScale = scale;
        mRadius = radius;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public float getScale() {
        return mScale;
    }

    public int getRadius() {
        return mRadius;
    }
}
