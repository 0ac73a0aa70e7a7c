/*
 * Steps a volume field down on each click, by one lot or by 1 when the account's fee value is
 * below the lot size. It refuses to go below the account's tax plus total.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.EditText;

import com.teltanor.etrade.th.records.AccountInfoCodec.Record;
import com.teltanor.etrade.th.records.QuotePacket.QuoteRecord;

final class VolumeDownListener implements View.OnClickListener {

    final OrderBookScreen screen;

    final EditText text;
    final Record account;
    final QuoteRecord quote;

    VolumeDownListener(OrderBookScreen screen, EditText editText, Record account, QuoteRecord quoteRecord) {
        this.screen = screen;
        this.text = editText;
        this.account = account;
        this.quote = quoteRecord;
    }

    @Override
    public final void onClick(View v) {
        int lots = 0;
        try {
            lots = Integer.parseInt(this.text.getText().toString());
        } catch (Exception e) {}

        int step = this.account.fee < this.quote.lotSize ? 1 : this.quote.lotSize;

        lots -= step;
        // A step that would break the floor leaves the field untouched. With lotSize 100 and fee
        // 300, the text "150" gives 50, which is kept only if tax plus total is at most 50.
        if (lots > 0 && lots >= this.account.tax + this.account.total) {
            this.text.setText(Integer.toString(lots));
        }
    }
}
