/*
 * Watches the price field and colours it red while its text differs from
 * OrderBookScreen.priceTypeLabel(account), black when it matches. Each edit also checks the price
 * box, reports it to the CheckBoxGroup and refreshes the confirm button. The field's view tag
 * holds the changed state and is shared with VolumeTextWatcher: null means unchanged and any other
 * value means changed.
 */
package com.teltanor.etrade.th.screen.function;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.EditText;

import com.teltanor.etrade.th.records.AccountInfoCodec.Record;
import com.teltanor.etrade.th.screen.function.OrderBookScreen.CheckBoxGroup;
import com.teltanor.etrade.th.screen.function.OrderBookScreen.ConfirmFormState;
import com.teltanor.core.task.NumericStrings;

final class PriceFormatWatcher implements TextWatcher {

    final OrderBookScreen screen;

    final EditText priceText;
    final Record account;
    final CheckBox priceBox;
    final CheckBoxGroup group;
    final ConfirmFormState form;

    PriceFormatWatcher(OrderBookScreen screen, EditText editText, Record account, CheckBox checkBox, CheckBoxGroup checkBoxGroup, ConfirmFormState confirmFormState) {
        this.screen = screen;
        this.priceText = editText;
        this.account = account;
        this.priceBox = checkBox;
        this.group = checkBoxGroup;
        this.form = confirmFormState;
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // A tag is set only when none exists, so a tag of 2 left by VolumeTextWatcher survives
        // this edit.
        if (this.priceText.getTag() == null) {
            this.priceText.setTag(Integer.valueOf(1));
        }

        // Both sides pass through trimDecimal before comparing. Empty text never clears the tag,
        // so an emptied field shows red.
        if (!s.toString().equals("")
                && NumericStrings.trimDecimal(OrderBookScreen.priceTypeLabel(this.account)).equals(NumericStrings.trimDecimal(s.toString()))) {
            this.priceText.setTag(null);
        }
        EditText editText = this.priceText;
        int i = this.priceText.getTag() != null ? Color.RED : Color.BLACK;
        editText.setTextColor(i);
        this.priceBox.setChecked(true);
        this.group.onBoxChecked(this.priceBox);
        this.form.updateConfirmButton();
    }
}
