/*
 * Steps a quantity field down by the quote's lot size on each click and never leaves a value below
 * zero.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.EditText;

import com.teltanor.etrade.th.records.QuotePacket.QuoteRecord;

final class LotDownListener implements View.OnClickListener {
    final OrderBookScreen screen;
    final QuoteRecord quote;
    final EditText text;

    LotDownListener(OrderBookScreen screen, EditText editText, QuoteRecord quoteRecord) {
        this.screen = screen;
        this.text = editText;
        this.quote = quoteRecord;
    }

    @Override
    public final void onClick(View v) {
        // Empty or unparsable text leaves lots at 0. With lotSize 100, the text "50" gives -50, so
        // the field shows "0".
        int lots = 0;

        try {
            lots = Integer.parseInt(this.text.getText().toString());
        } catch (Exception e) {}

        lots -= this.quote.lotSize;
        if (lots > 0) {
            this.text.setText(Integer.toString(lots));
        } else {
            this.text.setText("0");
        }
    }
}
