/*
 * Computes the commodity channel index one bar at a time. addBar appends the bar's prices, then
 * update extends typicalPrices and cciValues starting from where cciValues stops, so every list
 * stays index-aligned with closes.
 */
package com.teltanor.etrade.th.indicators;

import java.util.ArrayList;

public final class CommodityChannelIndex {
    public ArrayList<Double> opens = new ArrayList<Double>();
    public ArrayList<Double> highs = new ArrayList<Double>();
    public ArrayList<Double> lows = new ArrayList<Double>();
    public ArrayList<Double> closes = new ArrayList<Double>();
    public ArrayList<Double> typicalPrices = new ArrayList<Double>();

    public ArrayList<Double> cciValues = new ArrayList<Double>();

    public int period;

    public CommodityChannelIndex(int period) {
        this.period = period;
    }

    private void update() {
        // Starting at cciValues.size() means only bars added since the last call are processed.
        for (int i = cciValues.size(); i < closes.size(); i++) {
            typicalPrices.add((highs.get(i) + lows.get(i) + closes.get(i)) * (1.0 / 3));
            // The first period-1 bars have no full window, so they get Double.NEGATIVE_INFINITY as
            // a not-yet-available marker.
            if (i < period - 1) {
                cciValues.add(Double.NEGATIVE_INFINITY);
            } else {
                double typicalPriceAverage = 0;
                for (int j = 0; j < period; j++) {
                    typicalPriceAverage += typicalPrices.get(i - j);
                }
                typicalPriceAverage /= period;
                double meanDeviation = 0;
                for (int j = 0; j < period; j++) {
                    meanDeviation += Math.abs(typicalPrices.get(i - j) - typicalPriceAverage);
                }
                meanDeviation /= period;

                // A flat window has zero mean deviation, so 0 is stored instead of dividing by
                // zero. Example with period 3 and typical prices 10, 11, 12: the average is 11 and
                // the deviation is 2/3, so CCI = 1 / (0.015 * 2/3) = 100.
                if (meanDeviation != 0) {
                    cciValues.add((typicalPrices.get(i) - typicalPriceAverage) / (0.015 * meanDeviation));
                } else {
                    cciValues.add(0.0);
                }
            }
        }
    }

    public final void addBar(double open, double high, double low, double close) {
        opens.add(open);
        highs.add(high);
        lows.add(low);
        closes.add(close);

        update();
    }

}
