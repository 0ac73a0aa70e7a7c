/*
 * Tracks on-balance volume. addBar appends volume and close, update extends obvValues for the new
 * bar, and the newest OBV value is then fed to obvAverage so its moving average stays one-to-one
 * with obvValues.
 */
package com.teltanor.etrade.th.indicators;

import java.util.ArrayList;
import java.util.List;

public final class OnBalanceVolume {
    public List<Double> volumes = new ArrayList<Double>();
    public List<Double> closes = new ArrayList<Double>();

    public List<Double> obvValues = new ArrayList<Double>();

    public SimpleMovingAverage obvAverage;

    public OnBalanceVolume(int period) {
        obvAverage = new SimpleMovingAverage(period);
    }

    private void update() {
        for (int i = obvValues.size(); i < volumes.size(); i++) {
            if (i == 0) {
                obvValues.add(0.0);
            } else {
                double close = closes.get(i);
                double lastClose = closes.get(i - 1);
                double obvDiff = 0;
                // A lower close subtracts the volume, a higher close adds it, and an equal close
                // leaves the total unchanged. For example, closes 10, 11, 11, 9 with volumes 100,
                // 200, 300, 400 give 0, 200, 200, -200.
                if (close < lastClose) {
                    obvDiff = -1 * volumes.get(i);
                } else if (close != lastClose) {
                    obvDiff = volumes.get(i);
                }
                obvValues.add(obvValues.get(i - 1) + obvDiff);
            }
        }
    }

    public final void addBar(double volume, double close) {
        volumes.add(volume);
        closes.add(close);

        update();

        obvAverage.add(obvValues.get(obvValues.size() - 1));
    }
}
