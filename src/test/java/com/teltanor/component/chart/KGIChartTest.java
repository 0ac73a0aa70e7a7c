/*
 * Checks that an AxisScale bound to a chart series takes its range from the values of the items
 * inside the chart's visible window. Each test builds a chart with no labels, one axis and one
 * line series, sets the window, adds items with putItemValues and reads getVisibleRange or the
 * pixel mapping.
 */
package com.teltanor.component.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KGIChartTest {

    @Test
    public void visibleValuesOfASeriesSetTheAxisScale() {
        KGIChart chart = new KGIChart(RuntimeEnvironment.getApplication());
        chart.setChartItem(new ArrayList<ChartLabel>());
        AxisScale axis = new AxisScale();
        chart.getLayerAxis().setAxis(true, axis, false);
        chart.addChartLine(new ChartSeries("close", new ArrayList<ChartData>(), axis, new LineRenderer()), true);
        chart.setVisibleRange(0, 3);

        // A single 5 is a flat range; 10% of 5 is 0.5, so the range becomes 4.5 to 5.5.
        assertEquals(true, chart.putItemValues("t1", "09:00", "close", new double[] {5}, true));
        // A flat range is padded by 10% on each side.
        assertEquals(4.5, axis.getVisibleRange()[0], 1e-9);
        assertEquals(5.5, axis.getVisibleRange()[1], 1e-9);
        chart.putItemValues("t2", "09:01", "close", new double[] {8}, true);
        // With 5, 8 and 2 in the three-item window the range becomes 2 to 8, with no padding once
        // it is not flat.
        chart.putItemValues("t3", "09:02", "close", new double[] {2}, true);
        // Updating an item inside the range changes nothing.
        assertFalse(chart.putItemValues("t1", null, "close", new double[] {6}, false));
        assertEquals(2, axis.getVisibleRange()[0], 1e-9);
        assertEquals(8, axis.getVisibleRange()[1], 1e-9);

        // Pixels run bottom (100) to top (0): the low value sits at 100, the high one at 0.
        axis.setPixelRange(100, 0);
        // Over 2 to 8 mapped to pixels 100 to 0, the value 5 lies 3 of 6 up, so at pixel 50. Pixel
        // 25 lies three quarters up, so 2 + 0.75 * 6 = 6.5.
        assertEquals(100f, axis.valueToPixel(2), 1e-4);
        assertEquals(50f, axis.valueToPixel(5), 1e-4);
        assertEquals(0f, axis.valueToPixel(8), 1e-4);
        assertEquals(6.5, axis.pixelToValue(25), 1e-9);
    }

    @Test
    public void aFlatRangeAtZeroStillMapsToPixels() {
        KGIChart chart = new KGIChart(RuntimeEnvironment.getApplication());
        chart.setChartItem(new ArrayList<ChartLabel>());
        AxisScale axis = new AxisScale();
        chart.getLayerAxis().setAxis(true, axis, false);
        chart.addChartLine(new ChartSeries("volume", new ArrayList<ChartData>(), axis, new LineRenderer()), true);
        chart.setVisibleRange(0, 3);
        chart.putItemValues("t1", "09:00", "volume", new double[] {0}, true);
        chart.putItemValues("t2", "09:01", "volume", new double[] {0}, true);

        // 0 has no 10% to pad with, so the range is padded by 1 on each side and 0 sits in the middle.
        axis.setPixelRange(100, 0);
        // The range padded by 1 is -1 to 1, so 0 maps halfway, to pixel 50.
        assertEquals(50f, axis.valueToPixel(0), 1e-4);
    }

    @Test
    public void valuesOutsideTheVisibleWindowDoNotWidenTheScale() {
        KGIChart chart = new KGIChart(RuntimeEnvironment.getApplication());
        chart.setChartItem(new ArrayList<ChartLabel>());
        AxisScale axis = new AxisScale();
        chart.getLayerAxis().setAxis(true, axis, false);
        chart.addChartLine(new ChartSeries("close", new ArrayList<ChartData>(), axis, new LineRenderer()), true);
        // The window from 0 to 2 covers only the first two items, so t3's 100 at index 2 is left
        // out, while both of t1's values count: the range is 3 to 6.
        chart.setVisibleRange(0, 2);
        chart.putItemValues("t1", "a", "close", new double[] {3, 4}, true);
        chart.putItemValues("t2", "b", "close", new double[] {6}, true);
        chart.putItemValues("t3", "c", "close", new double[] {100}, true);
        assertEquals(3, axis.getVisibleRange()[0], 1e-9);
        assertEquals(6, axis.getVisibleRange()[1], 1e-9);
    }
}
