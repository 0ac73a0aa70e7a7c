/*
 * Shows or hides a label, two edit fields, an image button and a spinner together on each click.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

final class VisibilityToggleListener implements View.OnClickListener {
    final TextView labelView;
    final EditText firstEdit;
    final ImageButton imageButton;
    final Spinner spinner;
    final EditText secondEdit;
    final ConditionOrderFunction owner;

    VisibilityToggleListener(ConditionOrderFunction conditionOrderFunction, TextView textView, EditText editText, ImageButton imageButton, Spinner spinner, EditText editText2) {
        this.owner = conditionOrderFunction;
        this.labelView = textView;
        this.firstEdit = editText;
        this.imageButton = imageButton;
        this.spinner = spinner;
        this.secondEdit = editText2;
    }

    @Override
    public final void onClick(View v) {
        int state;
        // The label's current visibility decides all five views. If the label reports 0, every
        // view gets 4; otherwise every view gets 0, so the group stays in step even if one of the
        // others was changed elsewhere.
        if (this.labelView.getVisibility() == 0) {
            state = 4;
        } else {
            state = 0;
        }
        this.labelView.setVisibility(state);
        this.firstEdit.setVisibility(state);
        this.imageButton.setVisibility(state);
        this.spinner.setVisibility(state);
        this.secondEdit.setVisibility(state);
    }
}
