/*
 * Keeps a simple moving average over a growing list of values. add appends a value, and
 * recalculate fills averages and a parallel list of running sums for each index not yet computed.
 * The three lists stay equal in length, which removeLast relies on.
 */
package com.teltanor.etrade.th.indicators;

import java.util.ArrayList;
import java.util.List;

public final class SimpleMovingAverage {
    public int period;
    /**
     * Delays the first average by this many extra indices, so it appears at index period-1+offset.
     */
    private int offset = 0;

    private List<Double> values = new ArrayList<Double>();
    private ArrayList<Double> sums = new ArrayList<Double>();
    public List<Double> averages = new ArrayList<Double>();

    public SimpleMovingAverage(int period) {
        this.period = period;
    }

    public SimpleMovingAverage(int period, int offset) {
        this.period = period;
        this.offset = offset;
    }

    // Double.NEGATIVE_INFINITY marks a value that is not available yet
    private void recalculate() {
        for (int i = averages.size(); i < values.size(); i++) {
            if (i < period - 1 + offset) {
                averages.add(Double.NEGATIVE_INFINITY);
                sums.add(Double.NEGATIVE_INFINITY);
            } else {
                double sum;
                int numValues;
                // With no previous sum, the window is summed directly, skipping markers and
                // dividing by the count of real values. Otherwise the sum rolls forward by adding
                // the new value and removing the one that left the window.
                if (i == 0 || sums.get(i - 1) == Double.NEGATIVE_INFINITY) {
                    sum = 0;
                    numValues = 0;
                    for (int j = 0; j < period; j++) {
                        if (values.get(i - j) != Double.NEGATIVE_INFINITY) {
                            sum += values.get(i - j);
                            numValues += 1;
                        }
                    }
                } else {
                    sum = sums.get(i - 1) + values.get(i);
                    if (values.get(i - period) != Double.NEGATIVE_INFINITY) {
                        sum -= values.get(i - period);
                    }
                    numValues = period;
                }

                // A window with no real values stays a marker, which also makes the next index
                // recompute from scratch.
                if (numValues != 0) {
                    averages.add(sum / numValues);
                    sums.add(sum);
                } else {
                    averages.add(Double.NEGATIVE_INFINITY);
                    sums.add(Double.NEGATIVE_INFINITY);
                }
            }
        }
    }

    public final void clear() {
        values.clear();
        sums.clear();
        averages.clear();
    }

    public final void add(double value) {
        values.add(value);
        recalculate();
    }

    public final void removeLast() {
        int count = values.size();
        if (count > 0) {
            values.remove(count - 1);
            sums.remove(count - 1);
            averages.remove(count - 1);
        }
    }

    /**
     * Because recalculate resumes at averages.size(), removing and then adding recomputes only the
     * last average.
     */
    public final void replaceLast(double value) {
        removeLast();
        add(value);
    }
}
