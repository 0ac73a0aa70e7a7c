/*
 * Checks tick stepping and tick validation against a band table that is put into the shared
 * session singleton before each test. Each band entry's offset is the band's upper bound and its
 * size is the tick, both in 1/10000, so a price below an offset uses that entry's tick.
 */
package com.teltanor.etrade.th.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.teltanor.etrade.th.records.IndexRecord;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class PriceTickAdjusterTest {

    /**
     * Builds one band, with the price bound in offset and the tick in size.
     */
    private static IndexRecord.IndexEntry band(int offset, int size) {
        IndexRecord.IndexEntry entry = new IndexRecord.IndexEntry();
        entry.offset = offset;
        entry.size = size;
        return entry;
    }

    @Before
    public void bands() {
        // Exchange 0: tick 0.01 below 2.00, 0.02 below 5.00, 0.05 below 10.00 (units of 1/10000).
        List<IndexRecord.IndexEntry> bands = new ArrayList<IndexRecord.IndexEntry>();
        bands.add(band(20000, 100));
        bands.add(band(50000, 200));
        bands.add(band(100000, 500));
        // A new table replaces whatever an earlier test left in the singleton, so every test
        // starts from these three bands.
        SessionState.getInstance().balanceFilter = new IndexRecord.IndexTable();
        SessionState.getInstance().balanceFilter.entriesByExchange.put((byte) 0, bands);
    }

    @Test
    public void stepsUseTheTickOfTheBandAndStopAtTheLimits() {
        // 1.98 lies in the first band, so one step of 0.01 gives 1.99.
        assertEquals(1.99, PriceTickAdjuster.getNextTickPrice((byte) 0, 1.98, 0, 0, 0, (short) 2), 1e-9);
        // On a band edge, up takes the upper band's tick and down the lower band's.
        assertEquals(2.02, PriceTickAdjuster.getNextTickPrice((byte) 0, 2.00, 0, 0, 0, (short) 2), 1e-9);
        assertEquals(1.99, PriceTickAdjuster.getPreviousTickPrice((byte) 0, 2.00, 0, 0, 0, (short) 2), 1e-9);
        assertEquals(5.05, PriceTickAdjuster.getNextTickPrice((byte) 0, 5.00, 0, 0, 0, (short) 2), 1e-9);
        // Here 503 and 400 act as upper and lower limits in hundredths: 5.05 is cut to 5.03, and
        // 4.01 minus 0.02 is raised from 3.99 to 4.00. Zeros leave the step unbounded.
        assertEquals(5.03, PriceTickAdjuster.getNextTickPrice((byte) 0, 5.00, 0, 503, 400, (short) 2), 1e-9);
        assertEquals(4.00, PriceTickAdjuster.getPreviousTickPrice((byte) 0, 4.01, 0, 503, 400, (short) 2), 1e-9);
        // No typed price starts from the encoded one; an unknown exchange leaves the price.
        assertEquals(3.10, PriceTickAdjuster.getNextTickPrice((byte) 0, Double.NEGATIVE_INFINITY, 310, 0, 0, (short) 2), 1e-9);
        assertEquals(3.11, PriceTickAdjuster.getNextTickPrice((byte) 9, 3.11, 0, 0, 0, (short) 2), 1e-9);
    }

    @Test
    public void pricesOffTheTickGridAreRejectedWithTheirBand() {
        PriceTickAdjuster.TickCheckResult result = new PriceTickAdjuster.TickCheckResult();
        // 2.16 is 21600 in 1/10000, a multiple of its band's 200 tick. 5 is 50000, which lies on
        // the grid of both bands around it.
        assertTrue(PriceTickAdjuster.isValidTickSize((byte) 0, "2.16", result));
        assertTrue(PriceTickAdjuster.isValidTickSize((byte) 0, "5", result));
        // On rejection the same result object is filled with the band's tick and its bounds, 20000
        // and 50000.
        assertFalse(PriceTickAdjuster.isValidTickSize((byte) 0, "2.15", result));
        assertEquals(200, result.tickSize);
        assertEquals(20000, result.prevPrice);
        assertEquals(50000, result.nextPrice);
        // 1.00001 has more digits than 1/10000 can hold, so it is rejected.
        assertFalse(PriceTickAdjuster.isValidTickSize((byte) 0, "1.00001", result));
    }
}
