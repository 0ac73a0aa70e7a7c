/*
 * Supplies the downward step for the price handling inherited from IncreasePriceListener: step()
 * is overridden to ask PriceTickAdjuster for the previous tick price, using the quote's tick code,
 * price limits and scale.
 */
package com.teltanor.etrade.th.screen.function;

import android.widget.EditText;

import com.teltanor.etrade.th.common.PriceTickAdjuster;
import com.teltanor.etrade.th.records.QuotePacket.QuoteRecord;

/**
 * Lowers the price field by one tick of its band, kept at or above the floor; an empty or
 * unreadable field starts from the ceiling.
 */
final class DecreasePriceListener extends IncreasePriceListener {

    DecreasePriceListener(OrderBookScreen screen, EditText editText, QuoteRecord quoteRecord) {
        super(screen, editText, quoteRecord);
    }

    @Override
    final double step(double price) {
        return PriceTickAdjuster.getPreviousTickPrice(this.quote.tickCode, price, this.quote.upperPrice,
                this.quote.upperPrice, this.quote.lowerPrice, this.quote.scale);
    }
}
