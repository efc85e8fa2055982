/*
 * Tests PieChart geometry and touch handling, and the FastBlur task, with native graphics so
 * bitmaps and drawing are real. setUp builds a two-slice chart (values 1 and 3), hooks item-click,
 * touch and long-click listeners that each append one line to mEvents, sets a ChartView holding it
 * as the activity's content, idles the looper so layout runs, and draws once at the view's size.
 * Each test then drives touches through the view and compares mEvents with the expected sequence.
 */
package com.gardenix.timeit.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.gardenix.timeit.utility.AsyncResponse;
import com.gardenix.timeit.utility.BlurParam;
import com.gardenix.timeit.utility.FastBlur;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartTest {

    private Activity mActivity;
    private ChartData mA, mB;
    private PieChart mChart;
    private ChartView mView;
    /**
     * Lines read "touch n name", "item n name" or "long", so one list check covers which callbacks
     * fired and their order.
     */
    private final ArrayList<String> mEvents = new ArrayList<>();

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mA = new ChartData("a", 1, Color.RED);
        mB = new ChartData("b", 3, Color.BLUE);
        mChart = new PieChart(mActivity, new ArrayList<>(Arrays.asList(mA, mB)));
        mChart.setOuterStrokeWidth(32f);
        mChart.setOnChartItemClickListener(new Chart.OnChartItemClickListener() {
            @Override
            public void onChartItemClicked(int index, ChartData chartData, int flag) {
                mEvents.add("item " + index + " " + chartData.getCategoryName());
            }
        });
        mChart.setOnChartTouchListener(new Chart.OnChartTouchListener() {
            @Override
            public void onChartTouched(int chartType, ChartData chartData, int dataNum) {
                mEvents.add("touch " + dataNum + " " + chartData.getCategoryName());
            }
        });
        mChart.setOnChartLongClickListener(new Chart.OnChartLongClickListener() {
            @Override
            public void onChartLongClick() {
                mEvents.add("long");
            }
        });
        // Attached to a window, as on the Home screen, so the long-press timer can run.
        mView = new ChartView(mActivity, mChart);
        mActivity.setContentView(mView);
        shadowOf(Looper.getMainLooper()).idle();
        mView.draw(new Canvas(Bitmap.createBitmap(mView.getWidth(), mView.getHeight(),
                Bitmap.Config.ARGB_8888)));
    }

    /** Sends a touch at the given drawArc angle on the middle of the ring (or at radius r). */
    private void touch(int action, double angle, float r) {
        // Converts polar to screen points: angle 0 points along +x and, as screen y grows
        // downward, 90 points straight down, which matches drawArc's clockwise angles; angle 90 at
        // radius r gives (cx, cy + r).
        double rad = Math.toRadians(angle);
        float x = mChart.getInnerCircleCenterX() + (float) (r * Math.cos(rad));
        float y = mChart.getInnerCircleCenterY() + (float) (r * Math.sin(rad));
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        mView.dispatchTouchEvent(event);
        event.recycle();
    }

    private float ring() {
        // Sixteen pixels past the hole's edge, half the 32 px outer stroke set in setUp.
        return mChart.getInnerCircleRad() + 16;
    }

    @Test
    public void sliceAnglesFollowDataAndFirstStartAngle() {
        // Values 1 and 3 total 4, so slice a sweeps 1/4 of 360 = 90 from 270, and b starts where a
        // ends, 270 + 90 = 360, sweeping 270.
        assertEquals(270f, mChart.getFirstStartAngle(), 0f);
        assertEquals(270f, mChart.getStartAngles()[0], 0.01f);
        assertEquals(360f, mChart.getStartAngles()[1], 0.01f);
        assertEquals(90f, mChart.getSweepAngles()[0], 0.01f);
        assertEquals(270f, mChart.getSweepAngles()[1], 0.01f);
        // DailyChartFragment rotates the ring by 15 degrees per hour of day start.
        mChart.setFirstStartAngle(mChart.getFirstStartAngle() + 75);
        // mB is the same object the chart holds, so this change alone alters the angles: total 2,
        // each slice sweeps 180, a from 345 and b from 345 + 180 = 525, not reduced below 360.
        mB.setCategoryValue(1);
        assertEquals(345f, mChart.getStartAngles()[0], 0.01f);
        assertEquals(525f, mChart.getStartAngles()[1], 0.01f);
        assertEquals(180f, mChart.getSweepAngles()[1], 0.01f);
        // The ring fills the view round its centre.
        assertEquals(mView.getWidth() / 2f, mChart.getInnerCircleCenterX(), 0.5f);
        assertTrue(mChart.getInnerCircleRad() > 0);
    }

    @Test
    public void tapOnRingReportsSliceUnderFinger() {
        // Angle 315 lies in a's span 270 to 360 and angle 90 in b's span 360 to 630 (0 to 270
        // wrapped), so the two taps report indices 0 and 1, each as a touch then an item click.
        touch(MotionEvent.ACTION_DOWN, 315, ring());
        assertTrue(mChart.isDoughnutAreaTouched());
        assertEquals(315f, mChart.getFirstTouchPointAngle(), 0.5f);
        touch(MotionEvent.ACTION_UP, 315, ring());
        touch(MotionEvent.ACTION_DOWN, 90, ring());
        touch(MotionEvent.ACTION_UP, 90, ring());
        assertEquals(Arrays.asList("touch 0 a", "item 0 a", "touch 1 b", "item 1 b"), mEvents);

        // A press inside the hole is not on the ring.
        touch(MotionEvent.ACTION_DOWN, 90, mChart.getInnerCircleRad() / 2);
        assertFalse(mChart.isDoughnutAreaTouched());
    }

    @Test
    public void longPressFiresWhileFingerIsDown() {
        touch(MotionEvent.ACTION_DOWN, 90, ring());
        // Half the timeout fires nothing; after 1.5 timeouts in all the long click has fired once,
        // and the press itself logged no touch or item event.
        shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getLongPressTimeout() / 2,
                TimeUnit.MILLISECONDS);
        assertTrue(mEvents.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getLongPressTimeout(),
                TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("long"), mEvents);
        // The release after a long press is no tap.
        touch(MotionEvent.ACTION_UP, 90, ring());
        assertEquals(Arrays.asList("long"), mEvents);
    }

    @Test
    public void fastBlurHandsScaledBlurredBitmapToDelegate() throws Exception {
        // Left half black, right half white.
        Bitmap source = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        // Source is 100 by 50; scale 0.2 yields 20 by 10, so the black-white boundary at x = 50
        // lands at x = 10 in the result.
        source.eraseColor(Color.WHITE);
        for (int x = 0; x < 50; x++) {
            for (int y = 0; y < 50; y++) {
                source.setPixel(x, y, Color.BLACK);
            }
        }
        final Bitmap[] result = new Bitmap[1];
        FastBlur blur = new FastBlur();
        blur.setDelegate(new AsyncResponse<Bitmap>() {
            @Override
            public void processFinish(Bitmap output) {
                result[0] = output;
            }
        });
        blur.execute(new BlurParam(source, 0.2f, 4));
        // get blocks up to five seconds for the background work; idling afterwards runs completion
        // work posted to the main looper, such as AsyncTask's onPostExecute, before result[0] is
        // read.
        blur.get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(result[0]);
        assertEquals(20, result[0].getWidth());
        assertEquals(10, result[0].getHeight());
        // The hard edge at x = 10 becomes a ramp; the far ends stay near black and white.
        int edge = Color.red(result[0].getPixel(10, 5));
        assertTrue(edge > 40 && edge < 215);
        assertTrue(Color.red(result[0].getPixel(0, 5)) < 40);
        assertTrue(Color.red(result[0].getPixel(19, 5)) > 215);
    }
}
