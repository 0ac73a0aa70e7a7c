/*
 * Axis scale that formats every value as an empty label.
 */
package com.teltanor.component.chart;

public final class BlankLabelFormatter extends AxisScale {
    @Override
    public final String formatValue(double value) {
        return "";
    }
}
