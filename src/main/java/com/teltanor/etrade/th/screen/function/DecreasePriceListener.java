package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.EditText;

import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.common.PriceTickAdjuster;
import com.teltanor.etrade.th.records.QuotePacket.QuoteRecord;

/**
 * Lowers the price field by one tick of its band, kept at or above the floor; an empty or
 * unreadable field starts from the ceiling.
 */
final class DecreasePriceListener implements View.OnClickListener {

    final OrderBookScreen screen;

    final EditText text;
    final QuoteRecord quote;

    DecreasePriceListener(OrderBookScreen screen, EditText editText, QuoteRecord quoteRecord) {
        this.screen = screen;
        this.text = editText;
        this.quote = quoteRecord;
    }

    @Override
    public final void onClick(View v) {
        double price = Double.NEGATIVE_INFINITY;
        try {
            price = Double.parseDouble(this.text.getText().toString().replaceAll(",", ""));
        } catch (Exception e) {}

        price = PriceTickAdjuster.getPreviousTickPrice(this.quote.tickCode, price, this.quote.upperPrice,
                this.quote.upperPrice, this.quote.lowerPrice, this.quote.scale);
        this.text.setText(PriceFormatter.formatDouble(price, this.quote.scale));
    }
}
