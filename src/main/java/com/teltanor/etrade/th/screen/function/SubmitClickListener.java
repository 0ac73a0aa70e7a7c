/*
 * Validates the order-change form when its submit button is clicked and, if every check passes,
 * disables the button and calls screen.submitChange. The checks run in a fixed order. First at
 * least one box must be checked, then each checked field and the PIN must be non-empty. Next come
 * the price's band, tick and digit checks, then the volume checks, and last the iceberg size
 * against the total. The first check that fails shows a dialog, usually resets and focuses its
 * field, and returns, so later checks do not run for that click.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.ByteCodes;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.common.PriceTickAdjuster;
import com.teltanor.etrade.th.common.PriceTickAdjuster.TickCheckResult;
import com.teltanor.etrade.th.records.AccountInfoCodec.Record;
import com.teltanor.etrade.th.records.QuotePacket.QuoteRecord;
import com.teltanor.etrade.th.screen.function.OrderBookScreen.CheckBoxGroup;
import com.teltanor.core.task.NumericStrings;

final class SubmitClickListener implements View.OnClickListener {

    /**
     * Its screen2.activity is the context for every dialog and string lookup in this listener.
     */
    final OrderBookScreen screen;

    final CheckBoxGroup group;
    final CheckBox volumeBox;
    final CheckBox icebergBox;
    final CheckBox priceBox;
    final CheckBox typeBox;
    final EditText priceText;
    final EditText volumeText;
    final EditText icebergText;
    final EditText pinText;
    final Spinner typeSpinner;
    final Record account;
    final QuoteRecord quote;

    SubmitClickListener(OrderBookScreen screen, CheckBoxGroup group, CheckBox volumeBox, CheckBox icebergBox, CheckBox priceBox, CheckBox typeBox, EditText priceText, EditText volumeText, EditText icebergText, EditText pinText, Spinner typeSpinner, Record account, QuoteRecord quote) {
        this.screen = screen;
        this.group = group;
        this.volumeBox = volumeBox;
        this.icebergBox = icebergBox;
        this.priceBox = priceBox;
        this.typeBox = typeBox;
        this.priceText = priceText;
        this.volumeText = volumeText;
        this.icebergText = icebergText;
        this.pinText = pinText;
        this.typeSpinner = typeSpinner;
        this.account = account;
        this.quote = quote;
    }

    @Override
    public final void onClick(View v) {
        int i = 0;
        this.group.onBoxChecked(null);
        // A click with none of the four boxes checked is rejected before anything else, so an
        // empty change never reaches submitChange.
        if (!this.volumeBox.isChecked()
                && !this.icebergBox.isChecked()
                && !this.priceBox.isChecked()
                && !this.typeBox.isChecked()) {
            Dialogs.showMessage(this.screen.screen2.activity, R.string.error_empty_item);
        } else if (this.priceBox.isChecked()
                && this.priceText.getText().toString().equals("")) {
            Dialogs.showMessage(this.screen.screen2.activity, R.string.error_empty_price);
            this.priceText.requestFocus();
        } else if (this.volumeBox.isChecked()
                && this.volumeText.getText().toString().equals("")) {
            Dialogs.showMessage(this.screen.screen2.activity, R.string.error_empty_vol);
            this.volumeText.requestFocus();
        } else if (this.icebergBox.isChecked()
                && this.icebergText.getText().toString().equals("")) {
            Dialogs.showMessage(this.screen.screen2.activity, R.string.error_empty_iceberg);
            this.icebergText.requestFocus();
        } else if (this.pinText.getText().toString().equals("")) {
            Dialogs.showMessage(this.screen.screen2.activity, R.string.error_empty_pin);
            this.pinText.requestFocus();
        } else {
            // Each unchecked field becomes null, and an unchecked type box gives -1 instead of a
            // spinner position. These are the values handed to submitChange.
            String volume = this.volumeBox.isChecked() ? this.volumeText.getText().toString() : null;
            String iceberg = this.icebergBox.isChecked() ? this.icebergText.getText().toString() : null;
            // Commas are removed first, so "1,234.5" is checked and sent as "1234.5".
            String price = this.priceBox.isChecked() ? this.priceText.getText().toString().replaceAll(",", "") : null;
            if (this.typeBox.isChecked()) {
                i = this.typeSpinner.getSelectedItemPosition();
            } else {
                i = -1;
            }
            int typeIndex = i;
            if (price != null) {
                double value = Double.parseDouble(price);

                // Exceptions thrown inside this block are caught and ignored, and the click then
                // goes on to the tick check.
                try {
                    // The band check is skipped when the account's channel is 10 or when both
                    // quote limits are zero. The limits are decoded with the quote's scale before
                    // the comparison.
                    if (this.account.channel != 10 && (this.quote.upperPrice != 0 || this.quote.lowerPrice != 0)) {
                        double max = PriceFormatter.decodePrice(this.quote.upperPrice, this.quote.scale);
                        double min = PriceFormatter.decodePrice(this.quote.lowerPrice, this.quote.scale);
                        // A price outside the band shows both limits, resets the field to
                        // priceTypeLabel(account) and ends the click.
                        if (value < min || value > max) {
                            Dialogs.showErrorDialog(this.screen.screen2.activity, null,
                                    this.screen.screen2.activity.getString(R.string.error_price,
                                            new Object[]{PriceFormatter.formatPrice(this.quote.lowerPrice, this.quote.scale),
                                                    PriceFormatter.formatPrice(this.quote.upperPrice, this.quote.scale)}), null);
                            this.priceText.setText(OrderBookScreen.priceTypeLabel(this.account));
                            this.priceText.requestFocus();
                            return;
                        }
                    }
                } catch (Exception e) {
                }
                TickCheckResult result;
                try {
                    // isValidTickSize fills result with prevPrice, nextPrice and tickSize. Each is
                    // shown divided by 10000, so a prevPrice of 125000 is formatted from 12.5.
                    result = new TickCheckResult();
                    if (!PriceTickAdjuster.isValidTickSize(this.quote.tickCode, price, result)) {
                        // When ByteCodes.isZeroOrOne(statusCode) holds, the message lists the
                        // surrounding prices. Otherwise it gives only the tick size.
                        if (ByteCodes.isZeroOrOne(this.account.statusCode)) {
                            int msgId;
                            Activity activity;
                            Context context;
                            Object[] args;
                            // next price at the int limit: there is no higher tick
                            if (result.nextPrice / 10000 == 214748) {
                                // Integer division turns 2147483647 into 214748, so any nextPrice
                                // from 2147480000 up to Integer.MAX_VALUE takes this branch.
                                activity = this.screen.screen2.activity;
                                context = this.screen.screen2.activity;
                                // This message takes only two values, prevPrice and tickSize, and
                                // leaves out nextPrice.
                                msgId = R.string.error_price5;
                                args = new Object[2];
                                args[0] = AppConfig.formatOptional4.format(((double) result.prevPrice) / 10000.0d);
                                args[1] = AppConfig.formatOptional4.format(((double) result.tickSize) / 10000.0d);
                            } else {
                                activity = this.screen.screen2.activity;
                                context = this.screen.screen2.activity;
                                msgId = R.string.error_price2;
                                args = new Object[3];
                                args[0] = AppConfig.formatOptional4.format(((double) result.prevPrice) / 10000.0d);
                                args[1] = AppConfig.formatOptional4.format(((double) result.nextPrice) / 10000.0d);
                                args[2] = AppConfig.formatOptional4.format(((double) result.tickSize) / 10000.0d);
                            }
                            Dialogs.showErrorDialog(activity, null, context.getString(msgId, args), null);
                        } else {
                            Activity activity = this.screen.screen2.activity;
                            Context context = this.screen.screen2.activity;
                            Object[] args = new Object[1];
                            args[0] = AppConfig.formatOptional4.format(((double) result.tickSize) / 10000.0d);
                            Dialogs.showErrorDialog(activity, null,
                                    context.getString(R.string.error_price3, args), null);
                        }
                        // Whichever tick message was shown, the field goes back to
                        // priceTypeLabel(account) and the click ends.
                        this.priceText.setText(OrderBookScreen.priceTypeLabel(this.account));
                        this.priceText.requestFocus();
                        return;
                    }
                } catch (Exception e3) {
                }
                try {
                    // Only the text before the first dot counts, after stripLeadingZeros.
                    // "1234567.5" has seven characters there and is rejected, while "123456.75"
                    // passes.
                    if (NumericStrings.stripLeadingZeros(price.split("\\.")[0]).length() > 6) {
                        Dialogs.showErrorDialog(this.screen.screen2.activity, null,
                                this.screen.screen2.activity.getString(R.string.error_price4), null);
                        this.priceText.setText(OrderBookScreen.priceTypeLabel(this.account));
                        this.priceText.requestFocus();
                        return;
                    }
                } catch (Exception e4) {
                }
            }
            // Every failed volume check below puts the account's fee value back into the volume
            // field.
            if (volume != null) {
                int qty = Integer.parseInt(volume);
                Activity activity;
                // The volume must be at least the account's tax plus total.
                if (qty < this.account.tax + this.account.total) {
                    Dialogs.showMessage(this.screen.screen2.activity, R.string.error_vol4);
                    this.volumeText.setText(Integer.toString(this.account.fee));
                    this.volumeText.requestFocus();
                    return;
                } else if (ByteCodes.isZeroOrOne(this.account.statusCode)
                        && ((qty >= this.quote.lotSize && this.account.fee < this.quote.lotSize)
                        || (qty < this.quote.lotSize && this.account.fee >= this.quote.lotSize))) {
                    // Under isZeroOrOne(statusCode), the volume and the account's fee value must
                    // lie on the same side of lotSize. With lotSize 100 and fee 50, a volume of
                    // 200 is rejected, and so is 50 when fee is 300.
                    Dialogs.showErrorDialog(this.screen.screen2.activity, null,
                            this.screen.screen2.activity.getString(R.string.error_vol6), null);
                    this.volumeText.setText(Integer.toString(this.account.fee));
                    this.volumeText.requestFocus();
                    return;
                } else if (qty <= 0 || (qty > this.quote.lotSize && qty % this.quote.lotSize != 0)) {
                    // A volume above one lot must be a whole multiple of lotSize, while any
                    // positive volume up to lotSize passes. With lotSize 100, the volumes 50 and
                    // 300 pass and 150 fails.
                    Dialogs.showErrorDialog(this.screen.screen2.activity, null,
                            this.screen.screen2.activity.getString(R.string.error_vol, Short.valueOf(this.quote.lotSize)), null);
                    this.volumeText.setText(Integer.toString(this.account.fee));
                    this.volumeText.requestFocus();
                    return;
                } else if (qty > this.quote.maxVolume) {
                    // Under isZeroOrOne(statusCode), the message shows maxVolume divided by
                    // 1000000. Otherwise it shows the raw value.
                    if (ByteCodes.isZeroOrOne(this.account.statusCode)) {
                        activity = this.screen.screen2.activity;
                        Context context = this.screen.screen2.activity;
                        Object[] args = new Object[1];
                        args[0] = AppConfig.formatOptional4.format(((double) this.quote.maxVolume) / 1000000.0d);
                        Dialogs.showErrorDialog(activity, null,
                                context.getString(R.string.error_vol2, args), null);
                    } else {
                        activity = this.screen.screen2.activity;
                        Context context = this.screen.screen2.activity;
                        Object[] args = new Object[1];
                        args[0] = Integer.valueOf(this.quote.maxVolume);
                        Dialogs.showErrorDialog(activity, null,
                                context.getString(R.string.error_vol3, args), null);
                    }
                    this.volumeText.setText(Integer.toString(this.account.fee));
                    this.volumeText.requestFocus();
                    return;
                }
            }
            if (!(price == null && volume == null)) {
                if (price != null) {
                    Double.parseDouble(price);
                }
                if (volume != null) {
                    Integer.parseInt(volume);
                }
            }
            if (volume != null || iceberg != null) {
                // Without a new volume, the account's fee value is used as the total for the
                // iceberg checks.
                int qty = this.account.fee;
                if (volume != null) {
                    qty = Integer.parseInt(volume);
                }
                // The shown size defaults to the total when the account's price equals its fee or
                // is zero. Otherwise it defaults to the account's price.
                int iceberg_qty = this.account.fee == this.account.price || this.account.price == 0 ? qty : this.account.price;
                if (iceberg != null) {
                    int shown;
                    // An iceberg entry of 0 means the whole total is shown.
                    if (Integer.parseInt(iceberg) == 0) {
                        shown = qty;
                    } else {
                        shown = Integer.parseInt(iceberg);
                    }
                    iceberg_qty = shown;
                }
                // The shown size may not exceed the total. Only a field changed on its own is
                // reset: when both volume and iceberg were changed, the message appears and
                // neither field is touched.
                if (iceberg_qty > qty) {
                    Dialogs.showMessage(this.screen.screen2.activity, R.string.error_iceberg);
                    if (volume != null && iceberg == null) {
                        this.volumeText.setText(Integer.toString(this.account.fee));
                        this.volumeText.requestFocus();
                    } else if (volume == null && iceberg != null) {
                        this.icebergText.setText(Integer.toString(this.account.price));
                        this.icebergText.requestFocus();
                    }
                    return;
                } else {
                    Activity activity = this.screen.screen2.activity;
                    Context context;
                    // Under isTwo(statusCode), a shown size that differs from the total must be at
                    // least 10. With a total of 500, a shown size of 5 fails and 500 passes.
                    if (ByteCodes.isTwo(this.account.statusCode)
                            && qty != iceberg_qty
                            && iceberg_qty > 0
                            && iceberg_qty < 10) {
                        Dialogs.showMessage(activity, R.string.error_iceberg2);
                        if (volume != null && iceberg == null) {
                            this.volumeText.setText(Integer.toString(this.account.fee));
                            this.volumeText.requestFocus();
                        } else if (volume == null && iceberg != null) {
                            this.icebergText.setText(Integer.toString(this.account.price));
                            this.icebergText.requestFocus();
                        }
                        return;
                    } else if (ByteCodes.isZeroOrOne(this.account.statusCode)
                            && qty < this.quote.lotSize
                            && qty != iceberg_qty) {
                        // Under isZeroOrOne(statusCode), a total below one lot cannot be split.
                        // With lotSize 100, a total of 50 with a shown size of 20 fails.
                        activity = this.screen.screen2.activity;
                        context = this.screen.screen2.activity;
                        Dialogs.showErrorDialog(activity, null,
                                context.getString(R.string.error_iceberg3), null);
                        if (volume != null && iceberg == null) {
                            this.volumeText.setText(Integer.toString(this.account.fee));
                            this.volumeText.requestFocus();
                        } else if (volume == null && iceberg != null) {
                            this.icebergText.setText(Integer.toString(this.account.price));
                            this.icebergText.requestFocus();
                        }
                        return;
                    } else if (ByteCodes.isZeroOrOne(this.account.statusCode)
                            && iceberg_qty > 0
                            && qty / iceberg_qty > 100) {
                        // Integer division caps the total at 100 slices. A total of 10099 with a
                        // shown size of 100 gives 100 and passes, while 10100 gives 101 and fails.
                        Dialogs.showMessage(this.screen.screen2.activity, R.string.error_iceberg5);
                        if (volume != null && iceberg == null) {
                            this.volumeText.setText(Integer.toString(this.account.fee));
                            this.volumeText.requestFocus();
                        } else if (volume == null && iceberg != null) {
                            this.icebergText.setText(Integer.toString(this.account.price));
                            this.icebergText.requestFocus();
                        }
                        return;
                    }
                }
            }
            // Disabling the button first stops further taps on it from calling this listener. The
            // Runnable handed to submitChange dismisses the confirm dialog when it is run.
            v.setEnabled(false);
            this.screen.submitChange(this.quote, this.pinText.getText().toString(),
                    this.account, volume, iceberg, price, typeIndex, new Runnable() {
                        @Override
                        public final void run() {
                            SubmitClickListener.this.screen.dismissConfirmDialog();
                        }
                    });
        }
    }
}
