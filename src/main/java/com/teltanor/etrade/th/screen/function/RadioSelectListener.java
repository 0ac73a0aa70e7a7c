/*
 * Makes three radio buttons act as one exclusive group, and ties a value field and two image
 * buttons to the first radio. Choosing the first radio enables the field and both buttons.
 * Choosing either of the others clears the field and disables all three.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;

final class RadioSelectListener implements View.OnClickListener {
    final ImageButton firstButton;
    final ImageButton secondButton;
    final RadioButton firstRadio;
    final RadioButton secondRadio;
    final RadioButton thirdRadio;
    final EditText valueEdit;
    final ConditionOrderFunction owner;

    RadioSelectListener(ConditionOrderFunction conditionOrderFunction, RadioButton radioButton, RadioButton radioButton2, RadioButton radioButton3, ImageButton imageButton, EditText editText, ImageButton imageButton2) {
        this.owner = conditionOrderFunction;
        this.firstRadio = radioButton;
        this.secondRadio = radioButton2;
        this.thirdRadio = radioButton3;
        this.firstButton = imageButton;
        this.valueEdit = editText;
        this.secondButton = imageButton2;
    }

    @Override
    public final void onClick(View v) {
        // All three radios are unchecked before the clicked one is checked, so exactly one stays
        // selected. The clicked view must be a RadioButton for the cast below.
        this.firstRadio.setChecked(false);
        this.secondRadio.setChecked(false);
        this.thirdRadio.setChecked(false);
        ((RadioButton) v).setChecked(true);
        // Only the first option allows entering a value
        if (v == this.firstRadio) {
            this.firstButton.setEnabled(true);
            this.valueEdit.setEnabled(true);
            this.secondButton.setEnabled(true);
            return;
        }
        this.firstButton.setEnabled(false);
        // The text is cleared before the field is disabled, so no old value stays in a field the
        // user can no longer edit.
        this.valueEdit.setText("");
        this.valueEdit.setEnabled(false);
        this.secondButton.setEnabled(false);
    }
}
