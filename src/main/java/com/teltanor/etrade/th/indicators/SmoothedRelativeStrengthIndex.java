/*
 * Computes a smoothed RSI from closes and also feeds every rsi entry, marker or not, into
 * rsiAverage, a simple moving average of the RSI. addClose appends a close, and update refreshes
 * changes, gains and losses in that order before extending rsi and rsiAverage together, so both
 * stay index-aligned with closes.
 */
package com.teltanor.etrade.th.indicators;

import java.util.ArrayList;

public final class SmoothedRelativeStrengthIndex {
    public ArrayList<Double> closes = new ArrayList<Double>();

    public ArrayList<Double> rsi = new ArrayList<Double>();

    public ArrayList<Double> changes = new ArrayList<Double>();
    public ArrayList<Double> gains = new ArrayList<Double>();
    public ArrayList<Double> losses = new ArrayList<Double>();

    public int period;

    public SimpleMovingAverage rsiAverage;

    public SmoothedRelativeStrengthIndex(int period, int smoothingPeriod) {
        this.period = period;
        // rsi is a marker below index period, so the average gets offset period and its first
        // value appears at index period+smoothingPeriod-1, the first window holding only real RSI
        // values. For example, with period 14 and smoothing 3 the first average is at index 16,
        // over rsi 14..16.
        rsiAverage = new SimpleMovingAverage(smoothingPeriod, period);
    }

    private void update() {
        // This is the first close lacking an rsi value, read before the helpers extend their own
        // lists.
        int i = rsi.size();

        computeChanges();
        computeGains();
        computeLosses();

        while (i < closes.size()) {
            if (i >= period) {
                // With no losses the division gives infinity and rsi becomes 100; with no gains
                // and no losses rsi is taken as the neutral 50.
                double rs = gains.get(i) / losses.get(i);
                if (gains.get(i) == 0 && losses.get(i) == 0) {
                    rsi.add(50.0);
                } else {
                    rsi.add(100 - (100 / (rs + 1)));
                }
                // Pushing exactly one value per rsi entry keeps rsiAverage's indices equal to
                // those of rsi.
                rsiAverage.add(rsi.get(rsi.size() - 1));
            } else {
                rsi.add(Double.NEGATIVE_INFINITY);
                rsiAverage.add(Double.NEGATIVE_INFINITY);
            }
            i++;
        }
    }

    private void computeChanges() {
        for (int i = changes.size(); i < closes.size(); i++) {
            if (i != 0) {
                changes.add(closes.get(i) - closes.get(i - 1));
            } else {
                changes.add(0.0);
            }
        }
    }

    private void computeGains() {
        for (int i = gains.size(); i < changes.size(); i++) {
            double gain = changes.get(i);
            if (gain < 0) {
                gain = 0;
            }

            // Change 0 is a placeholder, so the seed at i == period averages changes 1..period;
            // later entries use (previous*(period-1) + gain)/period. Example with period 3 and
            // changes 0, 1, -2, 3: the gain seed is (1+3)/3 ≈ 1.33 and the loss seed is 2/3, so
            // rsi ≈ 66.67.
            if (i < period) {
                gains.add(0.0);
            } else if (i == period) {
                double sum = 0;

                for (int j = 0; j < period; j++) {
                    if (changes.get(i - j) > 0) {
                        sum += changes.get(i - j);
                    }
                }

                gains.add(sum / period);
            } else {
                gains.add(((gains.get(i - 1) * (period - 1)) + gain) / period);
            }
        }
    }

    private void computeLosses() {
        for (int i = losses.size(); i < changes.size(); i++) {
            double loss = changes.get(i);
            if (loss > 0) {
                loss = 0;
            } else {
                loss = Math.abs(loss);
            }

            // Losses are stored as positive magnitudes, so rs = gains/losses is never negative.
            if (i < period) {
                losses.add(0.0);
            } else if (i == period) {
                double sum = 0;

                for (int j = 0; j < period; j++) {
                    if (changes.get(i - j) < 0) {
                        sum += Math.abs(changes.get(i - j));
                    }
                }

                losses.add(sum / period);
            } else {
                losses.add(((losses.get(i - 1) * (period - 1)) + loss) / period);
            }
        }
    }

    public final void addClose(double close) {
        closes.add(close);
        update();
    }
}
