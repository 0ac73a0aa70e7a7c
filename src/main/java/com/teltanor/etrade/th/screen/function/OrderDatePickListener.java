/*
 * Applies a date chosen for the order: it closes the picker dialog, stores the date as orderDate,
 * shows its slash form in dateEdit and refreshes the submit button.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.AlertDialog;

import com.teltanor.core.time.CalendarDate;
import com.teltanor.component.DatePickerView;

import java.util.Calendar;
import java.util.Date;

final class OrderDatePickListener implements DatePickerView.DateSelectListener {
    final ConditionOrderFunction function;
    final AlertDialog dialog;

    OrderDatePickListener(ConditionOrderFunction function, AlertDialog dialog) {
        this.function = function;
        this.dialog = dialog;
    }

    @Override
    public final void onDateSelected(Date date) {
        ConditionOrderFunction function = this.function;
        this.dialog.dismiss();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Stored before updateSubmitButton so the refresh works from the newly picked date.
        function.orderDate = new CalendarDate(calendar);
        function.dateEdit.setText(function.orderDate.toSlashString());
        function.updateSubmitButton();
    }
}
