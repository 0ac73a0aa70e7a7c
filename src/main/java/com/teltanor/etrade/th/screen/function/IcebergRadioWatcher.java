/*
 * Locks and unlocks three validity radio buttons according to the number typed in an iceberg
 * quantity field. Only afterTextChanged does any work. It parses the whole text. A positive number
 * checks the default radio, then unchecks and disables the other two. Zero or less re-enables
 * those two without changing which one is checked. An entered zero is also cleared, so the watcher
 * runs a second time, on empty text.
 */
package com.teltanor.etrade.th.screen.function;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.RadioButton;

/**
 * Keeps the validity radios consistent with the iceberg quantity typed.
 */
final class IcebergRadioWatcher implements TextWatcher {
    final RadioButton firstValidityRadio;
    final RadioButton secondValidityRadio;
    final RadioButton defaultValidityRadio;
    final EditText icebergEdit;
    final ConditionOrderFunction owner;

    /**
     * Argument order matters: the first two radio arguments become the lockable choices, and the
     * third is the default that a positive quantity selects.
     */
    IcebergRadioWatcher(ConditionOrderFunction conditionOrderFunction, RadioButton radioButton, RadioButton radioButton2, RadioButton radioButton3, EditText editText) {
        this.owner = conditionOrderFunction;
        this.firstValidityRadio = radioButton;
        this.secondValidityRadio = radioButton2;
        this.defaultValidityRadio = radioButton3;
        this.icebergEdit = editText;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable epd) {
        int num;
        try {
            // Integer.parseInt takes no grouping commas or decimals, so "1,000" or "10.5" counts
            // as unparsable here.
            num = Integer.parseInt(epd.toString());
        } catch (Exception e) {
            // Unparsable or empty text is treated as -1, which re-enables both radios without
            // clearing.
            num = -1;
        }
        if (num <= 0) {
            this.firstValidityRadio.setEnabled(true);
            this.secondValidityRadio.setEnabled(true);
        } else {
            // A positive iceberg quantity forces the default validity and locks the other two
            // choices.
            this.defaultValidityRadio.setChecked(true);
            this.firstValidityRadio.setChecked(false);
            this.secondValidityRadio.setChecked(false);
            this.firstValidityRadio.setEnabled(false);
            this.secondValidityRadio.setEnabled(false);
        }
        // An entered 0 is cleared, which re-triggers this watcher with empty text.
        if (num == 0) {
            this.icebergEdit.setText("");
        }
    }
}
