/*
 * Computes a smoothed relative strength index one close at a time. addClose appends a close, then
 * update brings changes, averageGains and averageLosses up to date in that order, because both
 * averages read changes, and finally extends rsi. Every list shares its indices with closes.
 */
package com.teltanor.etrade.th.indicators;

import java.util.ArrayList;

public final class RelativeStrengthIndex {
    public ArrayList<Double> closes = new ArrayList<Double>();

    public ArrayList<Double> rsi = new ArrayList<Double>();

    public ArrayList<Double> changes = new ArrayList<Double>();
    public ArrayList<Double> averageGains = new ArrayList<Double>();
    public ArrayList<Double> averageLosses = new ArrayList<Double>();

    public int period;

    public RelativeStrengthIndex(int period) {
        this.period = period;
    }

    private void update() {
        // This is captured before the helpers run and is the first close without an rsi value;
        // each helper resumes from its own list size.
        int i = rsi.size();

        computeChanges();
        computeAverageGains();
        computeAverageLosses();

        while (i < closes.size()) {
            if (i >= period) {
                // With no losses the division gives infinity and rsi becomes 100; with no gains
                // and no losses rsi is taken as the neutral 50.
                double rs = averageGains.get(i) / averageLosses.get(i);
                if (averageGains.get(i) == 0 && averageLosses.get(i) == 0) {
                    rsi.add(50.0);
                } else {
                    rsi.add(100 - (100 / (rs + 1)));
                }
            } else {
                rsi.add(Double.NEGATIVE_INFINITY);
            }
            i++;
        }
    }

    private void computeChanges() {
        for (int i = changes.size(); i < closes.size(); i++) {
            // The first close has no predecessor, so its change is 0, which keeps changes
            // index-aligned with closes.
            if (i != 0) {
                changes.add(closes.get(i) - closes.get(i - 1));
            } else {
                changes.add(0.0);
            }
        }
    }

    private void computeAverageGains() {
        for (int i = averageGains.size(); i < changes.size(); i++) {
            double gain = changes.get(i);
            if (gain < 0) {
                gain = 0;
            }

            // Index 0 holds no real change, so the first full window is changes 1..period,
            // averaged at i == period; after that each value is (previous*(period-1) +
            // gain)/period. Example with period 2 and closes 10, 12, 11: the changes are 0, 2, -1,
            // giving an average gain of 1 and an average loss of 0.5 at index 2, so rs = 2 and rsi
            // = 100 - 100/3 ≈ 66.67.
            if (i < period) {
                averageGains.add(0.0);
            } else if (i == period) {
                double sum = 0;

                for (int j = 0; j < period; j++) {
                    if (changes.get(i - j) > 0) {
                        sum += changes.get(i - j);
                    }
                }

                averageGains.add(sum / period);
            } else {
                averageGains.add(((averageGains.get(i - 1) * (period - 1)) + gain) / period);
            }
        }
    }

    private void computeAverageLosses() {
        for (int i = averageLosses.size(); i < changes.size(); i++) {
            // This mirrors the gain average, with losses stored as positive magnitudes.
            double loss = changes.get(i);
            if (loss > 0) {
                loss = 0;
            } else {
                loss = Math.abs(loss);
            }

            if (i < period) {
                averageLosses.add(0.0);
            } else if (i == period) {
                double sum = 0;

                for (int j = 0; j < period; j++) {
                    if (changes.get(i - j) < 0) {
                        sum += Math.abs(changes.get(i - j));
                    }
                }

                averageLosses.add(sum / period);
            } else {
                averageLosses.add(((averageLosses.get(i - 1) * (period - 1)) + loss) / period);
            }
        }
    }

    public final void addClose(double close) {
        closes.add(close);

        update();
    }
}
