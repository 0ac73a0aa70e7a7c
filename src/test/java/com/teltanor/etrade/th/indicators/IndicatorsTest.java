/*
 * Checks each indicator against values worked out by hand from a few bars. Every indicator keeps
 * one list entry per input and fills the entries that lack enough history with NA, which is
 * negative infinity. The assertions with delta 0 compare NA exactly.
 */
package com.teltanor.etrade.th.indicators;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class IndicatorsTest {
    private static final double NA = Double.NEGATIVE_INFINITY;
    private static final double EPS = 1e-9;

    @Test
    public void simpleMovingAverageRollsItsWindow() {
        // Period 3 over 1, 2, 3, 4, 6: (1+2+3)/3 = 2, (2+3+4)/3 = 3, (3+4+6)/3 = 13/3.
        SimpleMovingAverage sma = new SimpleMovingAverage(3);
        for (double v : new double[] {1, 2, 3, 4, 6}) {
            sma.add(v);
        }
        // Entries before the third input are NA, and each later entry averages the last three
        // inputs.
        assertEquals(Arrays.asList(NA, NA, 2.0, 3.0, 13.0 / 3), sma.averages);
    }

    @Test
    public void relativeStrengthIndexUsesWilderSmoothing() {
        // Closes 10, 12, 11, 14; period 2. Changes 2, -1, 3.
        // Bar 2: gain (2+0)/2 = 1, loss 1/2; rs 2, rsi 100 - 100/3 = 200/3.
        // Bar 3: gain (1+3)/2 = 2, loss (0.5+0)/2 = 0.25; rs 8, rsi 100 - 100/9 = 800/9.
        RelativeStrengthIndex rsi = new RelativeStrengthIndex(2);
        for (double c : new double[] {10, 12, 11, 14}) {
            rsi.addClose(c);
        }
        // Index 1 is NA because period 2 needs three closes, giving two changes, before its first
        // value.
        assertEquals(NA, rsi.rsi.get(1), 0);
        assertEquals(200.0 / 3, rsi.rsi.get(2), EPS);
        assertEquals(800.0 / 9, rsi.rsi.get(3), EPS);
    }

    @Test
    public void smoothedRelativeStrengthIndexAveragesRealRsiValues() {
        // Same closes as above, rsi 200/3 and 800/9; smoothing 2 gives (600/9 + 800/9)/2 = 700/9 at bar 3.
        SmoothedRelativeStrengthIndex srsi = new SmoothedRelativeStrengthIndex(2, 2);
        for (double c : new double[] {10, 12, 11, 14}) {
            srsi.addClose(c);
        }
        assertEquals(800.0 / 9, srsi.rsi.get(3), EPS);
        // The smoothing average counts only real RSI values. Index 2 holds the first one, so the
        // average is NA there and starts at index 3.
        assertEquals(NA, srsi.rsiAverage.averages.get(2), 0);
        assertEquals(700.0 / 9, srsi.rsiAverage.averages.get(3), EPS);
    }

    @Test
    public void flatClosesGiveNeutralRsiAndKeepTheAverage() {
        // Closes 10, 10, 10, 10, 11; period 2. Bars 2 and 3 have no gain and no loss: rsi 50, not 0/0.
        // Bar 4: gain 1/2, loss 0, rsi 100; smoothing 2 gives (50 + 100)/2 = 75 there.
        SmoothedRelativeStrengthIndex srsi = new SmoothedRelativeStrengthIndex(2, 2);
        RelativeStrengthIndex rsi = new RelativeStrengthIndex(2);
        for (double c : new double[] {10, 10, 10, 10, 11}) {
            srsi.addClose(c);
            rsi.addClose(c);
        }
        // Both indicator classes give 50 here, and the smoothed one feeds that 50 into its
        // average.
        assertEquals(50.0, srsi.rsi.get(2), 0);
        assertEquals(75.0, srsi.rsiAverage.averages.get(4), EPS);
        assertEquals(50.0, rsi.rsi.get(2), 0);
    }

    @Test
    public void stochasticOscillatorSmoothsFromFifty() {
        // Period 2. Bar 1 window: high 14, low 8, close 13: K = 5/6*100 = 250/3;
        // slowK = 50*2/3 + (250/3)/3 = 550/9; slowD = 50*2/3 + (550/9)/3 = 1450/27.
        // Bar 2 window: high 15, low 10, close 12: K = 40; slowK = (550/9)*2/3 + 40/3 = 1460/27.
        StochasticOscillator so = new StochasticOscillator(2);
        // Bars are given as open, high, low, close, as the high and low of each two-bar window in
        // the comment above confirm.
        so.addBar(10, 12, 8, 11);
        so.addBar(11, 14, 10, 13);
        so.addBar(13, 15, 12, 12);
        assertEquals(250.0 / 3, so.rawK.get(1), EPS);
        assertEquals(1450.0 / 27, so.slowD.get(1), EPS);
        assertEquals(1460.0 / 27, so.slowK.get(2), EPS);
    }

    @Test
    public void commodityChannelIndexUsesTypicalPriceAndMeanDeviation() {
        // Typical prices (h+l+c)/3: 1, 5, 6; mean 4; mean deviation (3+1+2)/3 = 2;
        // cci = (6-4)/(0.015*2) = 200/3.
        CommodityChannelIndex cci = new CommodityChannelIndex(3);
        // The same open, high, low, close order holds. Only high, low and close enter the typical
        // price, so the open of 6 on the last bar has no effect.
        cci.addBar(0, 3, 0, 0);
        cci.addBar(5, 5, 5, 5);
        cci.addBar(6, 12, 3, 3);
        // Index 1 is NA since period 3 needs three typical prices.
        assertEquals(NA, cci.cciValues.get(1), 0);
        assertEquals(200.0 / 3, cci.cciValues.get(2), EPS);
    }

    @Test
    public void macdSeedsWithAveragesThenSmooths() {
        // Periods given swapped (3, 2): fast 2, slow 3, signal 2, multiplier 2. Closes 1, 2, 4, 7, 5.
        // fast: 1.5, (1.5+8)/3 = 19/6, (19/6+14)/3 = 103/18, (103/18+10)/3 = 283/54.
        // slow: 7/3, (14/3+14)/4 = 14/3, (28/3+10)/4 = 29/6.
        // macd: 5/6, 19/18, 11/27; signal at bar 3 = (15/18+19/18)/2 = 17/18,
        // bar 4 = (17/18 + 2*11/27)/3 = 95/162; histogram 4 = 2*(66/162 - 95/162) = -58/162.
        MovingAverageConvergenceDivergence macd = new MovingAverageConvergenceDivergence(3, 2, 2, 2);
        for (double c : new double[] {1, 2, 4, 7, 5}) {
            macd.addBar(c, c, c, c);
        }
        // The MACD line starts where the slow average first has a value, at index 2, and the
        // signal line starts one bar later.
        assertEquals(NA, macd.macdLine.get(1), 0);
        assertEquals(5.0 / 6, macd.macdLine.get(2), EPS);
        assertEquals(NA, macd.signalLine.get(2), 0);
        assertEquals(17.0 / 18, macd.signalLine.get(3), EPS);
        assertEquals(-58.0 / 162, macd.histogram.get(4), EPS);
    }

    @Test
    public void onBalanceVolumeAddsOrSubtractsVolumeByCloseDirection() {
        // Closes 10, 11 (+50), 9 (-30), 9 (+0): obv 0, 50, 20, 20; period-2 average 25, 35, 20.
        OnBalanceVolume obv = new OnBalanceVolume(2);
        // The first bar sets OBV to 0 whatever its volume. After that, volume is added on a higher
        // close, subtracted on a lower one and ignored on an equal one.
        obv.addBar(100, 10);
        obv.addBar(50, 11);
        obv.addBar(30, 9);
        obv.addBar(20, 9);
        assertEquals(Arrays.asList(0.0, 50.0, 20.0, 20.0), obv.obvValues);
        // The period-2 average starts at index 1: (0 + 50)/2 = 25.
        assertEquals(Arrays.asList(NA, 25.0, 35.0, 20.0), obv.obvAverage.averages);
    }

    @Test
    public void seriesShorterThanPeriodHasOnlyPlaceholders() {
        // RSI needs period + 1 closes, so 3 closes at period 3 give no value.
        RelativeStrengthIndex rsi = new RelativeStrengthIndex(3);
        SimpleMovingAverage sma = new SimpleMovingAverage(3);
        for (double c : new double[] {1, 2, 3}) {
            rsi.addClose(c);
        }
        sma.add(1);
        sma.add(2);
        // Three closes give only two changes, too few for period 3, so every RSI entry stays NA.
        // Two inputs likewise leave the SMA with only NA.
        assertEquals(Arrays.asList(NA, NA, NA), rsi.rsi);
        assertEquals(Arrays.asList(NA, NA), sma.averages);
    }
}
