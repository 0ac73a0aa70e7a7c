/*
 * Runs when the iceberg dialog is confirmed. It reads the iceberg amount from its own field and
 * the order volume from the owner's volumeEdit, then applies three checks in order. On the first
 * failure it shows that check's message, clears the iceberg field and puts focus back on it. Only
 * when every check passes does it write icebergVolume and icebergValidity into the owner, call
 * onIcebergChanged and dismiss the dialog.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.Dialogs;

/**
 * Validates the iceberg quantity against the lot size and volume before storing it and closing the
 * dialog.
 */
final class IcebergConfirmClickListener implements View.OnClickListener {
    final RadioButton firstValidityRadio;
    final RadioButton secondValidityRadio;
    final EditText icebergEdit;
    final ConditionOrderFunction owner;

    IcebergConfirmClickListener(ConditionOrderFunction conditionOrderFunction, EditText editText, RadioButton radioButton, RadioButton radioButton2) {
        this.owner = conditionOrderFunction;
        this.icebergEdit = editText;
        this.firstValidityRadio = radioButton;
        this.secondValidityRadio = radioButton2;
    }

    @Override
    public final void onClick(View v) {
        int num1;
        int num2;
        try {
            num1 = Integer.parseInt(this.icebergEdit.getText().toString());
        } catch (Exception e) {
            // An empty field gives -1, which passes every check and is stored as the iceberg
            // volume.
            num1 = -1;
        }
        try {
            // Commas are stripped first, so "10,000" reads as 10000; a volume that cannot be
            // parsed becomes 0.
            num2 = Integer.parseInt(this.owner.volumeEdit.getText().toString().replaceAll(",", ""));
        } catch (Exception e2) {
            num2 = 0;
        }
        // Zero up to one below the lot size is rejected.
        if (num1 >= 0 && num1 < this.owner.selectedQuote.lotSize) {
            Dialogs.showMessage(this.owner.screen2.activity, R.string.error_iceberg3);
            this.icebergEdit.setText("");
            this.icebergEdit.requestFocus();
        } else if (num1 > num2) {
            Dialogs.showMessage(this.owner.screen2.activity, R.string.error_iceberg);
            this.icebergEdit.setText("");
            this.icebergEdit.requestFocus();
        } else if (num1 > 0 && num2 / num1 > 100) {
            Dialogs.showMessage(this.owner.screen2.activity, R.string.error_iceberg5);
            this.icebergEdit.setText("");
            this.icebergEdit.requestFocus();
        } else {
            this.owner.icebergVolume = num1;
            if (this.firstValidityRadio.isChecked()) {
                // Validity codes 3 and 4 correspond to the first and second radio; 0 otherwise.
                this.owner.icebergValidity = (byte) 3;
            } else if (this.secondValidityRadio.isChecked()) {
                this.owner.icebergValidity = (byte) 4;
            } else {
                this.owner.icebergValidity = (byte) 0;
            }
            // Owner is notified before the dialog closes.
            this.owner.onIcebergChanged();
            this.owner.dialog.dismiss();
        }
    }
}
