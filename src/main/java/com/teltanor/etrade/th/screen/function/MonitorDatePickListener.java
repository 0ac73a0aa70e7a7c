/*
 * Applies a date chosen in the monitor-date picker: the dialog is closed, the date becomes the
 * function's monitorDate, its slash form fills monitorDateEdit, and the submit button state is
 * recalculated.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.AlertDialog;

import com.teltanor.core.time.CalendarDate;
import com.teltanor.component.DatePickerView;

import java.util.Calendar;
import java.util.Date;

final class MonitorDatePickListener implements DatePickerView.DateSelectListener {
    final ConditionOrderFunction function;
    final AlertDialog dialog;

    MonitorDatePickListener(ConditionOrderFunction function, AlertDialog dialog) {
        this.function = function;
        this.dialog = dialog;
    }

    @Override
    public final void onDateSelected(Date date) {
        ConditionOrderFunction function = this.function;
        this.dialog.dismiss();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Set before updateSubmitButton runs, so the refresh sees the new date.
        function.monitorDate = new CalendarDate(calendar);
        function.monitorDateEdit.setText(function.monitorDate.toSlashString());
        function.updateSubmitButton();
    }
}
