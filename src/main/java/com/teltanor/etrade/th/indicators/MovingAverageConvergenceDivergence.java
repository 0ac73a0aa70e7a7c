/*
 * Computes MACD from closes bar by bar. Each addBar makes update append one entry to fastEma,
 * slowEma, macdLine, signalLine and histogram, so all of them stay index-aligned with closes.
 * Entries without enough history hold Double.NEGATIVE_INFINITY, and each later stage checks for
 * that marker before combining values.
 */
package com.teltanor.etrade.th.indicators;

import java.util.ArrayList;

public final class MovingAverageConvergenceDivergence {
    public ArrayList<Double> opens = new ArrayList<Double>();
    public ArrayList<Double> highs = new ArrayList<Double>();
    public ArrayList<Double> lows = new ArrayList<Double>();
    public ArrayList<Double> closes = new ArrayList<Double>();

    public ArrayList<Double> histogram = new ArrayList<Double>();
    public ArrayList<Double> macdLine = new ArrayList<Double>();
    public ArrayList<Double> signalLine = new ArrayList<Double>();

    public ArrayList<Double> fastEma = new ArrayList<Double>();
    public ArrayList<Double> slowEma = new ArrayList<Double>();

    private int fastPeriod;
    private int slowPeriod;
    private int signalPeriod;
    private int multiplier;

    public MovingAverageConvergenceDivergence(int fastPeriod, int slowPeriod, int signalPeriod, int multiplier) {
        // Taking the min and the max makes fastPeriod the smaller period whatever the argument
        // order, so macdLine is always the shorter EMA minus the longer one.
        this.fastPeriod = Math.min(fastPeriod, slowPeriod);
        this.slowPeriod = Math.max(fastPeriod, slowPeriod);
        this.signalPeriod = signalPeriod;
        this.multiplier = multiplier;
    }

    private void update() {
        // This resumes at the first bar that has no signal value. Both updateEma calls must run
        // first because the MACD step reads fastEma.get(i) and slowEma.get(i).
        for (int i = signalLine.size(); i < closes.size(); i++) {
            updateEma(fastEma, i, fastPeriod);
            updateEma(slowEma, i, slowPeriod);

            if ((fastEma.get(i) != Double.NEGATIVE_INFINITY) && (slowEma.get(i) != Double.NEGATIVE_INFINITY)) {
                macdLine.add(fastEma.get(i) - slowEma.get(i));
            } else {
                macdLine.add(Double.NEGATIVE_INFINITY);
            }

            // macdLine is first valid at index slowPeriod-1. The first window of signalPeriod MACD
            // values therefore ends at slowPeriod+signalPeriod-2, where the signal line is seeded
            // with their simple average; later values use the EMA step with weight
            // 2/(signalPeriod+1).
            if (i < (slowPeriod + signalPeriod - 2)) {
                signalLine.add(Double.NEGATIVE_INFINITY);
            } else if (i == (slowPeriod + signalPeriod - 2)) {
                double total = 0;
                for (int j = 0; j < signalPeriod; j++) {
                    total += macdLine.get(i - j);
                }
                signalLine.add(total / signalPeriod);
            } else {
                double lastSignal = signalLine.get(i - 1);
                double macd = macdLine.get(i);

                signalLine.add(((lastSignal * (signalPeriod - 1)) + (macd * 2)) / (signalPeriod + 1));
            }

            if ((macdLine.get(i) != Double.NEGATIVE_INFINITY) && (signalLine.get(i) != Double.NEGATIVE_INFINITY)) {
                histogram.add((macdLine.get(i) - signalLine.get(i)) * multiplier);
            } else {
                histogram.add(Double.NEGATIVE_INFINITY);
            }
        }
    }

    /**
     * Appends entry i of an EMA over closes: a marker before the window fills, the plain average
     * of the first period closes at index period-1, then (lastEma*(period-1) +
     * close*2)/(period+1). Example with period 3: closes 1, 2, 3 seed 2, and a next close of 6
     * gives (2*2 + 6*2)/4 = 4.
     */
    private void updateEma(ArrayList<Double> list, int i, int period) {
        if (i < period - 1) {
            list.add(Double.NEGATIVE_INFINITY);
        } else if (i == period - 1) {
            double total = 0;
            for (int j = 0; j < period; j++) {
                total += closes.get(i - j);
            }
            list.add(total / period);
        } else {
            double lastEma = list.get(i - 1);
            double close = closes.get(i);
            list.add(((lastEma * (period - 1)) + (close * 2)) / (period + 1));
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
