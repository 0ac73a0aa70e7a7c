/*
 * Watches the volume field and colours it red while its text differs from the account's fee value,
 * black when it matches. While the account's price is zero or equals its fee, it also copies each
 * edit into priceText. View tags hold the shared state: null means unchanged, 1 means changed, and
 * 2 on priceText means it still mirrors the volume.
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

final class VolumeTextWatcher implements TextWatcher {

    final OrderBookScreen screen;

    final EditText volumeText;
    final Record account;
    final EditText priceText;
    final CheckBox priceBox;
    final CheckBox volumeBox;
    final CheckBoxGroup group;
    final ConfirmFormState form;

    VolumeTextWatcher(OrderBookScreen screen, EditText editText, Record account, EditText editText2, CheckBox checkBox, CheckBox checkBox2, CheckBoxGroup checkBoxGroup, ConfirmFormState confirmFormState) {
        this.screen = screen;
        this.volumeText = editText;
        this.account = account;
        this.priceText = editText2;
        this.priceBox = checkBox;
        this.volumeBox = checkBox2;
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
        if (this.volumeText.getTag() == null) {
            this.volumeText.setTag(Integer.valueOf(1));
        }
        // Leading zeros are stripped before comparing, so with fee 500 the text "0500" clears the
        // tag and turns black.
        if (Integer.toString(this.account.fee).equals(NumericStrings.stripLeadingZeros(s.toString()))) {
            this.volumeText.setTag(null);
        }
        EditText editText = this.volumeText;
        int i = this.volumeText.getTag() != null ? Color.RED : Color.BLACK;
        editText.setTextColor(i);
        // keep the second field in step with this one while it still mirrors it (tag 2)
        if (this.account.price == 0 || this.account.price == this.account.fee) {
            if (this.priceText.getTag() == null) {
                this.priceText.setTag(Integer.valueOf(2));
            }
            // The copy happens only while priceText still mirrors the volume or its box is
            // unchecked, so a value typed into a checked second field is kept.
            if (((Integer) this.priceText.getTag()).intValue() == 2 || !this.priceBox.isChecked()) {
                boolean priceChecked = this.priceBox.isChecked();
                this.priceText.setText(s);
                // The tag and the box's earlier checked state are set again after setText.
                this.priceText.setTag(Integer.valueOf(2));
                this.priceBox.setChecked(priceChecked);
            }
        }
        // This runs after the copy. Once the volume is back at the account value, a mirrored
        // second field is marked unchanged too.
        if (this.volumeText.getTag() == null && this.priceText.getTag() != null && ((Integer) this.priceText.getTag()).intValue() == 2) {
            this.priceText.setTag(null);
        }
        this.volumeBox.setChecked(true);
        this.group.onBoxChecked(this.volumeBox);
        this.form.updateConfirmButton();
    }
}
