/*
 * Steps a quantity field up by the quote's lot size on each click. The result is capped by the
 * account's fee value or, while the iceberg box is checked, by the number in the iceberg field.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.teltanor.etrade.th.records.AccountInfoCodec.Record;
import com.teltanor.etrade.th.records.QuotePacket.QuoteRecord;

final class LotUpListener implements View.OnClickListener {

    final OrderBookScreen screen;

    final Record account;
    final CheckBox icebergBox;
    final EditText icebergText;
    final QuoteRecord quote;
    final EditText text;

    LotUpListener(OrderBookScreen screen, EditText editText, Record account, CheckBox checkBox, EditText editText2, QuoteRecord quoteRecord) {
        this.screen = screen;
        this.text = editText;
        this.account = account;
        this.icebergBox = checkBox;
        this.icebergText = editText2;
        this.quote = quoteRecord;
    }

    @Override
    public final void onClick(View v) {
        int lots = 0;

        try {
            lots = Integer.parseInt(this.text.getText().toString());
        } catch (Exception e) {}

        // The cap switches to the iceberg text only when that box is checked. Unparsable iceberg
        // text gives a cap of 0, so the field is set to "0".
        int maxLots = this.account.fee;

        if (this.icebergBox.isChecked()) {
            maxLots = 0;
            try {
                maxLots = Integer.parseInt(this.icebergText.getText().toString());
            } catch (Exception e2) {}
        }

        lots += this.quote.lotSize;
        // With fee 1000 and lotSize 100, the text "950" gives 1050. That is over the cap, so
        // "1000" is written.
        if (lots <= maxLots) {
            this.text.setText(Integer.toString(lots));
        } else {
            this.text.setText(Integer.toString(maxLots));
        }
    }
}
