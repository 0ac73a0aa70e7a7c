/*
 * Maps data values on one chart axis to pixel positions and back. setRange or expandRange fix the
 * data range, and setPixelRange fixes the two pixel ends. Both must happen before a conversion,
 * which otherwise returns NEGATIVE_INFINITY. getVisibleRange narrows the padded range to a window
 * set by zoom and focus, and valueToPixel and pixelToValue interpolate linearly across that
 * window. getStep picks a tick spacing for a range, and formatValue turns values into label text.
 */
package com.teltanor.component.chart;

/**
 * Controls the scale on an axis. The value range is set by min and max values and mapped onto a pixel range.
 * A formatter can be set to format values.
 */
public class AxisScale {

    /**
     * Starting at positive and negative infinity means the first finite values given to
     * expandRange replace both bounds.
     */
    protected double min = Double.POSITIVE_INFINITY;
    protected double max = Double.NEGATIVE_INFINITY;
    protected double paddedMin = Double.POSITIVE_INFINITY;
    protected double paddedMax = Double.NEGATIVE_INFINITY;
    /**
     * NEGATIVE_INFINITY marks a pixel end as unset until setPixelRange is called.
     */
    protected float pixelStart = Float.NEGATIVE_INFINITY;
    protected float pixelEnd = Float.NEGATIVE_INFINITY;
    public ValueFormatter formatter = new ValueFormatter.DecimalFormatter();
    /**
     * Below 1 only that fraction of the padded range is visible; 1 or more shows all of it.
     */
    public float zoom = 1.0f;
    double focus = Double.NEGATIVE_INFINITY;
    /**
     * Any value other than NEGATIVE_INFINITY makes getStep return it instead of the computed step.
     */
    public double fixedInterval = Double.NEGATIVE_INFINITY;

    public final double pixelToValue(float pixel) {

        if (pixelStart == Float.NEGATIVE_INFINITY
                || pixelEnd == Float.NEGATIVE_INFINITY) {
            return Double.NEGATIVE_INFINITY;
        }

        double[] range = getVisibleRange();
        double realMin = range[0];
        double realMax = range[1];
        // Fails while no range has been set, because the padded bounds still hold positive and
        // negative infinity.
        if (realMin <= realMax) {
            // Inverse of valueToPixel: with pixelStart 100, pixelEnd 0 and range 0 to 50, pixel 40
            // gives ratio 0.6 and value 30.
            double ratio = (pixelStart - pixel) / (pixelStart - pixelEnd);
            return (realMin + (ratio * (realMax - realMin)));
        }

        return Double.NEGATIVE_INFINITY;
    }

    public String formatValue(double value) {
        if (formatter != null) {
            return formatter.format(value);
        }

        return Double.toString(value);
    }

    public void setRange(double min, double max) {
        this.min = min;
        this.max = max;
        // A flat range is padded by 10% of its magnitude on each side, for example 50 becomes
        // 45–55. A flat range at 0 is padded by 1 on each side so it keeps a non-zero width.
        if (min != max) {
            paddedMin = min;
            paddedMax = max;
        } else {
            double delta = min != 0 ? Math.abs(min) * 0.1 : 1;
            paddedMin = min - delta;
            paddedMax = max + delta;
        }
    }

    public void setPixelRange(float start, float end) {
        pixelStart = start;
        pixelEnd = end;
    }

    public final boolean expandRange(double[] values) {

        if (values == null || values.length == 0) {
            return false;
        }

        double newMin = Double.POSITIVE_INFINITY, newMax = Double.NEGATIVE_INFINITY;
        for (double value : values) {
            newMin = Math.min(newMin, value);
            newMax = Math.max(newMax, value);
        }
        // Only widens: range 0 to 10 with values 5 and 12 becomes 0 to 12 and returns true, while
        // values inside the range return false.
        if (newMin < min || newMax > max) {
            setRange(Math.min(newMin, min), Math.max(newMax, max));
            return true;
        }

        return false;
    }

    public double[] getVisibleRange() {

        if (zoom >= 1) {
            return new double[]{paddedMin, paddedMax};
        }

        // With padded range 0 to 100, zoom 0.5 and focus 90, the window is 65 to 115, which the
        // clamp below shifts to 50 to 100 so it keeps its width.
        double range = (paddedMax - paddedMin) * zoom;
        double realMin = focus - range / 2;
        double realMax = focus + range / 2;

        if (realMin < paddedMin) {
            realMin = paddedMin;
            realMax = realMin + range;
        } else if (realMax > paddedMax) {
            realMax = paddedMax;
            realMin = realMax - range;
        }

        return new double[]{realMin, realMax};
    }

    public float valueToPixel(double value) {

        if (pixelStart == Float.NEGATIVE_INFINITY
                || pixelEnd == Float.NEGATIVE_INFINITY) {
            return Float.NEGATIVE_INFINITY;
        }

        double[] range = getVisibleRange();
        double realMin = range[0];
        double realMax = range[1];
        if (realMin <= realMax) {

            // pixelStart holds realMin and pixelEnd realMax, so value 30 on range 0 to 50 with
            // pixels 100 to 0 maps to 40.
            double ratio = (value - realMin) / (realMax - realMin);
            return (float) (pixelStart - (ratio * (pixelStart - pixelEnd)));
        }

        return Float.NEGATIVE_INFINITY;
    }

    /**
     * Raising zoom widens the visible window, up to the full padded range at 1.
     */
    public void zoomIn() {
        zoom += 0.05;
        if (zoom > 1) {
            zoom = 1;
        }
    }

    /**
     * Lowering zoom narrows the window, never below a tenth of the padded range.
     */
    public void zoomOut() {
        zoom -= 0.05f;
        if (zoom < 0.1) {
            zoom = 0.1f;
        }
    }

    public final double getStep(double range) {

        if (fixedInterval != Double.NEGATIVE_INFINITY) {
            return fixedInterval;
        }

        return computeStep(range);
    }

    /**
     * Bounds up to 5 are inclusive and bounds from 10 up are exclusive; a zero range gets 0.1 and
     * a negative one gets 0.0001.
     */
    protected double computeStep(double range) {

        double step;
        if (range == 0) {
            step = 0.1;
        } else if (range <= 0.001) {
            step = 0.0001;
        } else if (range <= 0.002) {
            step = 0.0002;
        } else if (range <= 0.005) {
            step = 0.0005;
        } else if (range <= 0.01) {
            step = 0.001;
        } else if (range <= 0.02) {
            step = 0.002;
        } else if (range <= 0.05) {
            step = 0.005;
        } else if (range <= 0.1) {
            step = 0.01;
        } else if (range <= 0.2) {
            step = 0.02;
        } else if (range <= 0.5) {
            step = 0.05;
        } else if (range <= 1) {
            step = 0.1;
        } else if (range <= 2) {
            step = 0.2;
        } else if (range <= 5) {
            step = 0.5;
        } else if (range < 10) {
            step = 1;
        } else if (range < 20) {
            step = 2;
        } else if (range < 50) {
            step = 5;
        } else if (range < 200) {
            step = 10;
        } else if (range < 500) {
            step = 50;
        } else if (range < 2000) {
            step = 100;
        }
        else {
            // Half the largest power of ten not above the range, for example 5000 gives 10^3 / 2 =
            // 500.
            step = Math.pow(10, (int)Math.log10(range)) / 2;
        }

        return step;
    }
}
