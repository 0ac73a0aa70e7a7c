/*
 * Steps a price field up by one tick when clicked. It reads the field, asks PriceTickAdjuster for
 * the next tick price within the quote's band, and writes the result back formatted to the quote's
 * scale.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.EditText;

import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.common.PriceTickAdjuster;
import com.teltanor.etrade.th.records.QuotePacket.QuoteRecord;

/**
 * Raises the price field by one tick of its band, capped at the ceiling; an empty or unreadable
 * field starts from the floor.
 */
class IncreasePriceListener implements View.OnClickListener {

    final OrderBookScreen screen;

    final EditText text;
    final QuoteRecord quote;

    IncreasePriceListener(OrderBookScreen screen, EditText editText, QuoteRecord quoteRecord) {
        this.screen = screen;
        this.text = editText;
        this.quote = quoteRecord;
    }

    @Override
    public final void onClick(View v) {
        // Negative infinity stays as the value when the text does not parse, for example an empty
        // field; grouping commas are stripped first, so "1,234.5" parses as 1234.5.
        double price = Double.NEGATIVE_INFINITY;
        try {
            price = Double.parseDouble(this.text.getText().toString().replaceAll(",", ""));
        } catch (Exception e) {}

        this.text.setText(PriceFormatter.formatDouble(step(price), this.quote.scale));
    }

    double step(double price) {
        // lowerPrice fills both the reference and the floor position of the call, with upperPrice
        // as the ceiling.
        return PriceTickAdjuster.getNextTickPrice(this.quote.tickCode, price, this.quote.lowerPrice,
                this.quote.upperPrice, this.quote.lowerPrice, this.quote.scale);
    }
}
