/*
 * Steps a volume field up on each click, by one lot or by 1 when the account's fee value is below
 * the lot size. The result is capped at the quote's maxVolume when statusCode is 2 or when
 * stepping by whole lots.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.EditText;

import com.teltanor.etrade.th.records.AccountInfoCodec.Record;
import com.teltanor.etrade.th.records.QuotePacket.QuoteRecord;

final class VolumeUpListener implements View.OnClickListener {

    final OrderBookScreen screen;

    final EditText text;
    final Record account;
    final QuoteRecord quote;

    VolumeUpListener(OrderBookScreen screen, EditText editText, Record account, QuoteRecord quoteRecord) {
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

        lots += step;
        // Empty or unparsable text starts from 0, so the first click writes the step itself.
        if (this.account.statusCode == 2) {
            if (lots <= this.quote.maxVolume) {
                this.text.setText(Integer.toString(lots));
                return;
            }
            this.text.setText(Integer.toString(this.quote.maxVolume));
        } else if (step >= this.quote.lotSize) {
            if (lots <= this.quote.maxVolume) {
                this.text.setText(Integer.toString(lots));
                return;
            }
            this.text.setText(Integer.toString(this.quote.maxVolume));
        } else if (lots < this.quote.lotSize) {
            // When stepping by 1 with a statusCode other than 2, the count climbs only while it is
            // below one lot. With lotSize 100 and fee 50, "99" would become 100, so the field
            // stays at "99".
            this.text.setText(Integer.toString(lots));
        }
    }
}
