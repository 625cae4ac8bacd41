/*
 * Builds an AriakeDetailLineGraph from hand-made samples. It then either records the smoothed line
 * segments the graph draws on a stub Canvas, or checks the position the graph gives a sample.
 */
package com.draratro.smarttennissensor.view.parts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.draratro.smarttennissensor.view.util.ShotDataUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The detail graph's 5-point moving average of speed or spin. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AriakeDetailLineGraphTest {

    /**
     * Lays the graph out at 400x200 before reloadSamples, over a 0 to 4000 time range, so every
     * sample the tests build falls inside it.
     */
    private static AriakeDetailLineGraph graphOf(List<AriakeDetailLineGraph.DataPoint> points) {
        AriakeDetailLineGraph graph = new AriakeDetailLineGraph(RuntimeEnvironment.getApplication());
        graph.setLineColor(Color.RED);
        graph.setTimeRange(0, 4000);
        graph.setSamples(points, 1000);
        graph.layout(0, 0, 400, 200);
        graph.reloadSamples();
        return graph;
    }

    /**
     * Only the timestamp is set on the shot; the value is carried by the DataPoint.
     */
    private static AriakeDetailLineGraph.DataPoint point(long time, double value) {
        ShotDataUtil.ShotDetail shot = new ShotDataUtil.ShotDetail();
        shot.timestamp = time;
        return new AriakeDetailLineGraph.DataPoint(shot, value);
    }

    @Test
    public void singleSpikeAveragesToFlatLine() {
        List<AriakeDetailLineGraph.DataPoint> points = new ArrayList<AriakeDetailLineGraph.DataPoint>();
        double[] values = { 0, 0, 10, 0, 0 };
        // Samples at 0, 1000, ..., 4000 ms, spanning the whole time range.
        for (int i = 0; i < values.length; i++) points.add(point(i * 1000, values[i]));
        AriakeDetailLineGraph graph = graphOf(points);

        final List<float[]> smoothed = new ArrayList<float[]>();
        graph.draw(new Canvas() {
            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
                // Keeps only fully opaque lines in the line colour; all other drawing is ignored.
                if (paint.getColor() == Color.RED && paint.getAlpha() == 0xff) smoothed.add(new float[] { y0, y1 });
            }
        });

        // Each window of five (edges repeat the end sample) holds the spike exactly once.
        assertEquals(4, smoothed.size());
        // Five samples give four segments. Each window averages to 10 / 5 = 2; for example, the
        // first sample's window is 0, 0, 0, 0, 10. So every endpoint lies at the same height.
        for (float[] line : smoothed) {
            assertEquals(smoothed.get(0)[0], line[0], 0.01f);
            assertEquals(smoothed.get(0)[0], line[1], 0.01f);
        }
    }

    @Test
    public void oneVisibleSampleGetsAPosition() {
        List<AriakeDetailLineGraph.DataPoint> points = new ArrayList<AriakeDetailLineGraph.DataPoint>();
        points.add(point(1000, 5));
        graphOf(points);
        // The one sample lies inside the range; a NaN x would mean the graph never placed it.
        assertFalse(Float.isNaN(points.get(0).point.x));
    }
}
