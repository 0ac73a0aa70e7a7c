/*
 * Moves a price one tick up or down, and checks whether a typed price lies on a tick, using the
 * tick table that SessionState.balanceFilter holds for each exchange. Each table entry has an
 * offset (the price boundary times 10000) and a size (the tick times 10000). The scans stop at the
 * first boundary the price does not pass, so entries are expected in ascending offset order.
 * Stepped prices are clamped to the limit-down and limit-up prices, each only when non-zero. An
 * exchange without a table leaves the price unchanged and passes every check.
 */
package com.teltanor.etrade.th.common;

import com.teltanor.etrade.th.records.IndexRecord;

import java.util.List;

public final class PriceTickAdjuster {
    public static double getNextTickPrice(byte exchangeId, double displayPrice, int encodedPrice, int limitUpPrice, int limitDownPrice,
                                          short preciseIndex) {
        // Negative infinity means there is no price yet, so the decoded encodedPrice is returned
        // as the starting point without a step.
        if (displayPrice == Double.NEGATIVE_INFINITY) {
            return PriceFormatter.decodePrice(encodedPrice, preciseIndex);
        }

        List<IndexRecord.IndexEntry> indices;
        int balanceSize;
        {
            indices = SessionState.getInstance().balanceFilter.entriesByExchange.get(exchangeId);
            if (indices == null) {
                return displayPrice;
            }
        }

        balanceSize = 0;
        // Takes the size of the first entry whose boundary is above the price, or of the last
        // entry if none is. With entries (20000, 100) and (50000, 200), 1.50 steps up to 1.51 and
        // 2.00 steps up to 2.02.
        for (int i = 0, count = indices.size(); i < count; i++) {
            IndexRecord.IndexEntry balance = indices.get(i);
            balanceSize = balance.size;

            if (displayPrice < balance.offset / 10000.0) {
                break;
            }
        }

        displayPrice += balanceSize / 10000.0;

        // The floor is applied before the ceiling, so if the decoded limits cross, the ceiling
        // wins.
        if (limitDownPrice != 0) {
            double floorPrice = PriceFormatter.decodePrice(limitDownPrice, preciseIndex);
            if (displayPrice < floorPrice) {
                displayPrice = floorPrice;
            }
        }

        if (limitUpPrice != 0) {
            double ceilingPrice = PriceFormatter.decodePrice(limitUpPrice, preciseIndex);
            if (displayPrice > ceilingPrice) {
                displayPrice = ceilingPrice;
            }
        }

        return displayPrice;
    }

    public static boolean isValidTickSize(byte exchangeId, String priceStr, TickCheckResult tickCheckResult) {
        List<IndexRecord.IndexEntry> balances;
        double price;
        int tickSize;
        int oldPrice;
        int newPrice;

        balances = SessionState.getInstance().balanceFilter.entriesByExchange.get(exchangeId);
        if (balances == null) {
            return true;
        }

        // Double.parseDouble throws NumberFormatException for text that is not a number.
        price = Double.parseDouble(priceStr);

        IndexRecord.IndexEntry balance;

        tickSize = 0;
        oldPrice = 0;
        newPrice = 0;
        // A price exactly on a boundary is valid at once. Otherwise nextPrice and tickSize come
        // from the first boundary above the price, or from the last entry, and oldPrice comes from
        // the boundary before it, which is 0 for the first band.
        for (int i = 0, count = balances.size(); i < count; i++) {
            balance = balances.get(i);
            if (price == balance.offset / 10000.0) {
                return true;
            }

            newPrice = balance.offset;
            tickSize = balance.size;

            if (price < balance.offset / 10000.0 || i == count - 1) {
                break;
            }

            oldPrice = balance.offset;
        }

        price *= 10000;
        long absPrice = Math.round(price);

        // A price with more than four digits after the point that does not scale to a whole number
        // fails, such as "2.50005".
        if (price % 1 != 0 && (priceStr.lastIndexOf(".") >= 0) &&
                (priceStr.length() - priceStr.lastIndexOf(".") - 1) > 4) {
            tickCheckResult.tickSize = tickSize;
            tickCheckResult.prevPrice = oldPrice;
            tickCheckResult.nextPrice = newPrice;
            return false;
        }
        // Counts ticks from the band's lower boundary. With the entries above, "2.5" gives 25000 -
        // 20000 = 5000, a multiple of 200, and passes. "2.51" leaves 100 and fails with tickSize
        // 200, prevPrice 20000 and nextPrice 50000.
        long offset = absPrice - oldPrice;
        if (offset % tickSize != 0) {
            tickCheckResult.tickSize = tickSize;
            tickCheckResult.prevPrice = oldPrice;
            tickCheckResult.nextPrice = newPrice;
            return false;
        }

        return true;
    }

    public static double getPreviousTickPrice(byte exchangeId, double displayPrice, int encodedPrice, int limitUpPrice, int limitDownPrice,
                                              short preciseIndex) {
        if (displayPrice == Double.NEGATIVE_INFINITY) {
            return PriceFormatter.decodePrice(encodedPrice, preciseIndex);
        }
        List<IndexRecord.IndexEntry> indices;
        int balanceSize;
        {
            indices = SessionState.getInstance().balanceFilter.entriesByExchange.get(exchangeId);
            if (indices == null) {
                return displayPrice;
            }
        }
        balanceSize = 0;
        for (int i = 0, count = indices.size(); i < count; i++) {
            IndexRecord.IndexEntry balance = indices.get(i);
            balanceSize = balance.size;
            // Uses <= where getNextTickPrice uses <, so a price on a boundary steps down with the
            // lower band's size: with the entries above, 2.00 steps down to 1.99.
            if (displayPrice <= balance.offset / 10000.0) {
                break;
            }
        }

        displayPrice -= balanceSize / 10000.0;

        if (limitDownPrice != 0) {
            double floorPrice = PriceFormatter.decodePrice(limitDownPrice, preciseIndex);
            if (displayPrice < floorPrice) {
                displayPrice = floorPrice;
            }
        }

        if (limitUpPrice != 0) {
            double ceilingPrice = PriceFormatter.decodePrice(limitUpPrice, preciseIndex);
            if (displayPrice > ceilingPrice) {
                displayPrice = ceilingPrice;
            }
        }

        return displayPrice;
    }

    /**
     * Filled only when isValidTickSize returns false; all three values are in units of 1/10000.
     */
    public static final class TickCheckResult {

        public int tickSize;
        public int prevPrice;
        public int nextPrice;

        {
            this.tickSize = 0;
            this.prevPrice = 0;
            this.nextPrice = 0;
        }
    }
}
