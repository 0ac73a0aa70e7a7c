/*
 * Links one checkbox of a change form to its CheckBoxGroup and ConfirmFormState. Each instance is
 * bound to one box at construction, and onCheckedChanged reports that stored box rather than
 * buttonView.
 */
package com.teltanor.etrade.th.screen.function;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.teltanor.etrade.th.screen.function.OrderBookScreen.CheckBoxGroup;
import com.teltanor.etrade.th.screen.function.OrderBookScreen.ConfirmFormState;

/**
 * A tick on one of the change form's boxes (price, volume, iceberg, type) drops the other ticks
 * whose input is unchanged, then refreshes the confirm button.
 */
final class BoxCheckedListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * Kept for the owning screen; onCheckedChanged does not read it.
     */
    final OrderBookScreen screen;

    final CheckBoxGroup group;
    final CheckBox box;
    final ConfirmFormState form;

    BoxCheckedListener(OrderBookScreen screen, CheckBoxGroup checkBoxGroup, CheckBox checkBox, ConfirmFormState confirmFormState) {
        this.screen = screen;
        this.group = checkBoxGroup;
        this.box = checkBox;
        this.form = confirmFormState;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // An uncheck skips the group, so only a tick can drop other ticks. Both a tick and an
        // uncheck refresh the confirm button.
        if (isChecked) {
            this.group.onBoxChecked(this.box);
        }
        this.form.updateConfirmButton();
    }
}
