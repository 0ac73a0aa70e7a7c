/*
 * Watches the price field of a change form and tracks whether the entry differs from the account
 * record. The field's tag is the changed marker: each edit sets it to 1, and it is cleared when
 * the price matches the record and, if the volume box is ticked, the volume matches too. The tag
 * decides the text colour. Every edit also ticks priceBox, tells the CheckBoxGroup and asks the
 * form to refresh its confirm button.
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

/**
 * Marks priceText red unless it equals account.price and, if volume is ticked, the volume also
 * equals account.fee.
 */
final class IcebergFormatWatcher implements TextWatcher {

    final OrderBookScreen screen;

    final EditText priceText;
    final Record account;
    final CheckBox volumeBox;
    final EditText volumeText;
    final CheckBox priceBox;
    final CheckBoxGroup group;
    final ConfirmFormState form;

    IcebergFormatWatcher(OrderBookScreen screen, EditText editText, Record account, CheckBox checkBox, EditText editText2, CheckBox checkBox2, CheckBoxGroup checkBoxGroup, ConfirmFormState confirmFormState) {
        this.screen = screen;
        this.priceText = editText;
        this.account = account;
        this.volumeBox = checkBox;
        this.volumeText = editText2;
        this.priceBox = checkBox2;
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
        // Tag 1 is set on every edit, so the mirror tag 2 from VolumeTextWatcher is replaced here.
        this.priceText.setTag(Integer.valueOf(1));
        // The record's numbers are compared as strings with the entered text after
        // NumericStrings.stripLeadingZeros; with the volume box unticked, only the price has to
        // match.
        if (Integer.toString(this.account.price).equals(NumericStrings.stripLeadingZeros(s.toString()))
                && (!this.volumeBox.isChecked() || Integer.toString(this.account.fee).equals(NumericStrings.stripLeadingZeros(this.volumeText.getText().toString())))) {
            this.priceText.setTag(null);
        }
        EditText editText = this.priceText;
        // Red means the tag survived, so the entry differs from the record; black means it
        // matches.
        int i = this.priceText.getTag() != null ? Color.RED : Color.BLACK;
        editText.setTextColor(i);
        // Ticking the box here is why VolumeTextWatcher restores it after mirroring.
        this.priceBox.setChecked(true);
        // The group is told after the box is ticked, so it sees priceBox already checked.
        this.group.onBoxChecked(this.priceBox);
        this.form.updateConfirmButton();
    }
}
