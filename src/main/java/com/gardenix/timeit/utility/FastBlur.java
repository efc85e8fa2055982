package com.gardenix.timeit.utility;

import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * Blurs a bitmap off the main thread: it is scaled down by the parameter's scale, then box
 * blurred twice in both directions with its radius. The result goes to the delegate.
 */
public class FastBlur extends AsyncTask<BlurParam, Void, Bitmap> {

    private static final String TAG = "FastBlur";

    private AsyncResponse<Bitmap> mDelegate;

    public FastBlur() {
    }

    public void setDelegate(AsyncResponse<Bitmap> delegate) {
        mDelegate = delegate;
    }

    @Override
    protected Bitmap doInBackground(BlurParam... params) {
        BlurParam param = params[0];
        Bitmap source = param.getBitmap();
        if (source == null || source.isRecycled()) {
            return null;
        }
        int width = Math.max(1, Math.round(source.getWidth() * param.getScale()));
        int height = Math.max(1, Math.round(source.getHeight() * param.getScale()));
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);

        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        int radius = param.getRadius();
        // Two box passes each way come close to a Gaussian blur.
        for (int i = 0; i < 2 && radius > 0; i++) {
            boxBlur(pixels, buffer, width, height, radius, true);
            boxBlur(buffer, pixels, width, height, radius, false);
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (mDelegate != null) {
            mDelegate.processFinish(bitmap);
        }
    }

    /**
     * One box blur pass along rows (horizontal) or columns, from src into dst. Each channel is the
     * mean over 2 * radius + 1 pixels, with edge pixels repeated past the border.
     */
    private static void boxBlur(int[] src, int[] dst, int width, int height, int radius,
                                boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int step = horizontal ? 1 : width;
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * width : line;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = src[start + clamp(i, length) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                dst[start + i * step] = ((a / window) << 24) | ((r / window) << 16)
                        | ((g / window) << 8) | (b / window);
                // Slide the window: add the pixel entering, drop the one leaving.
                int in = src[start + clamp(i + radius + 1, length) * step];
                int out = src[start + clamp(i - radius, length) * step];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int clamp(int index, int length) {
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }
}
