/*
 * Builds a CircleChart the way the play report does and draws it into a 300x300 bitmap to read
 * pixel colours. It then sends touch events to check which click callbacks fire and in what order.
 */
package com.draratro.smarttennissensor.view.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.draratro.smarttennissensor.data.ShotData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The day's play-report doughnut: parts sized by the shots of each kind, taps on parts and centre. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleChartTest {
    private static final int SIZE = 300;
    /**
     * Callbacks are kept in the order they fire; JUnit makes a new test object per test, so each
     * test starts empty.
     */
    private final List<String> clicks = new ArrayList<String>();

    /** Builds the chart as the play report does: one part per kind, its stroke width the count. */
    private CircleChart chartFor(List<ShotData> shots, int[] colors) {
        int[] counts = new int[colors.length];
        // Counts are indexed by getSwingType while shot() sets only the swing id; the tests expect
        // id 0 to land in part 0 and id 1 in part 1.
        for (ShotData shot : shots) counts[shot.getSwingType()]++;
        CircleChart chart = new CircleChart(RuntimeEnvironment.getApplication());
        chart.reset();
        chart.setup(200, 100, 220, 80, Color.YELLOW, 0, Color.GRAY, Color.DKGRAY);
        chart.clearParts();
        for (int i = 0; i < colors.length; i++) {
            ShapeStyle style = new ShapeStyle();
            style.setOrder(i);
            // The count is given as the stroke width, which the tests read as the part's share of
            // the ring.
            style.setStrokeWidth(counts[i]);
            style.setColor(colors[i]);
            chart.addPart(style);
        }
        chart.setOnPartsClickedListener(new CircleChart.PartClickListener() {
            @Override
            public void onCenterClicked() {
                clicks.add("center");
            }

            @Override
            public void onPartClicked(int index) {
                clicks.add("part" + index);
            }
        });
        // The chart is built and laid out at 300x300 before the tests draw or tap it.
        chart.update();
        chart.display();
        chart.measure(View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, SIZE, SIZE);
        return chart;
    }

    private static ShotData shot(int swingId) {
        ShotData shot = new ShotData();
        shot.setSwingId(swingId);
        return shot;
    }

    private static int pixelAt(View view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down, then an up at the same point 10 ms later, makes a plain tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void drawsPartsByShotCountAndReportsTaps() {
        List<ShotData> shots = new ArrayList<ShotData>();
        // Three shots of kind 0 and one of kind 1 give parts of 3/4 red, 1/4 blue and no green.
        for (int i = 0; i < 3; i++) shots.add(shot(0));
        shots.add(shot(1));
        CircleChart chart = chartFor(shots, new int[] { Color.RED, Color.BLUE, Color.GREEN });
        assertEquals(View.VISIBLE, chart.getVisibility());

        // From the top, clockwise: three quarters red, then one quarter blue; no green.
        assertEquals(Color.RED, pixelAt(chart, 150 + 75, 150));
        // The right and bottom points, at 90 and 180 degrees clockwise from the top and radius 75,
        // lie in red's first 270 degrees.
        assertEquals(Color.RED, pixelAt(chart, 150, 150 + 75));
        // 53 is about 75 / sqrt 2, so this point is at radius 75 and 315 degrees, inside blue's
        // last quarter.
        assertEquals(Color.BLUE, pixelAt(chart, 150 - 53, 150 - 53));
        assertEquals(Color.TRANSPARENT, pixelAt(chart, 150, 150));

        tap(chart, 150 - 53, 150 - 53);
        tap(chart, 150 + 75, 150);
        tap(chart, 150, 150);
        // Taps land where the pixel checks looked: blue part 1, then red part 0, then the centre.
        assertEquals("[part1, part0, center]", clicks.toString());
    }

    @Test
    public void dayWithoutShotsShowsZeroRing() {
        CircleChart chart = chartFor(new ArrayList<ShotData>(), new int[] { Color.RED, Color.BLUE });
        // With no shots every stroke width is 0, and the ring at radius 75 shows the dark-grey
        // colour passed to setup.
        assertEquals(Color.DKGRAY, pixelAt(chart, 150 + 75, 150));
        tap(chart, 150 + 75, 150);
        // Tapping that ring reports no part.
        assertEquals(0, clicks.size());
    }
}
