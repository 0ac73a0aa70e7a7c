/*
 * Computes a stochastic oscillator bar by bar. addBar appends prices, and update extends rawK,
 * slowK and slowD by one entry per new bar, keeping them index-aligned with closes. rawK places
 * the close within the window's range, slowK smooths rawK, and slowD smooths slowK, each keeping
 * two thirds of its previous value.
 */
package com.teltanor.etrade.th.indicators;

import java.util.ArrayList;

public final class StochasticOscillator {
    public ArrayList<Double> opens = new ArrayList<Double>();
    public ArrayList<Double> highs = new ArrayList<Double>();
    public ArrayList<Double> lows = new ArrayList<Double>();
    public ArrayList<Double> closes = new ArrayList<Double>();

    public ArrayList<Double> rawK = new ArrayList<Double>();
    public ArrayList<Double> slowK = new ArrayList<Double>();
    public ArrayList<Double> slowD = new ArrayList<Double>();

    private int period;

    public StochasticOscillator(int period) {
        this.period = period;
    }

    private static double smoothK(double lastK, double k) {
        return lastK * 2.0 / 3.0 + k * 1.0 / 3.0;
    }

    private static double smoothD(double lastD, double d) {
        return lastD * 2.0 / 3.0 + d * 1.0 / 3.0;
    }

    private static double percentK(double close, double lowestLow, double highestHigh) {
        // A close at the window high, or a window with zero range, gives 100, which also avoids
        // dividing by zero. A close of 15 in the range 10..20 gives 50.
        if (close == highestHigh || highestHigh == lowestLow) {
            return 100;
        } else {
            return ((close - lowestLow) / (highestHigh - lowestLow)) * 100;
        }
    }

    private void update() {
        for (int i = slowK.size(); i < closes.size(); i++) {
            if (i < (period - 1)) {
                rawK.add(Double.NEGATIVE_INFINITY);
                slowK.add(Double.NEGATIVE_INFINITY);
                slowD.add(Double.NEGATIVE_INFINITY);
            } else {
                double highestHigh, lowestLow;

                double lastK, lastD;

                // The first full window has no earlier smoothed values, so both start from a
                // neutral 50. For example, a first rawK of 80 gives slowK = 50*2/3 + 80/3 = 60.
                if (i != (period - 1)) {
                    lastK = slowK.get(i - 1);
                    lastD = slowD.get(i - 1);
                } else {
                    lastK = 50;
                    lastD = 50;
                }

                // The range spans the open, high, low and close of each of the last period bars,
                // not just the highs and lows.
                highestHigh = Double.NEGATIVE_INFINITY;
                lowestLow = Double.POSITIVE_INFINITY;
                for (int j = 0; j < period; j++) {
                    highestHigh = Math.max(opens.get(i - j), highestHigh);
                    highestHigh = Math.max(highs.get(i - j), highestHigh);
                    highestHigh = Math.max(lows.get(i - j), highestHigh);
                    highestHigh = Math.max(closes.get(i - j), highestHigh);

                    lowestLow = Math.min(opens.get(i - j), lowestLow);
                    lowestLow = Math.min(highs.get(i - j), lowestLow);
                    lowestLow = Math.min(lows.get(i - j), lowestLow);
                    lowestLow = Math.min(closes.get(i - j), lowestLow);
                }

                rawK.add(percentK(closes.get(i), lowestLow, highestHigh));

                slowK.add(smoothK(lastK, rawK.get(i)));
                slowD.add(smoothD(lastD, slowK.get(i)));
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
