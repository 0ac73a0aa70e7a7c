/*
 * Done handler for a combined date and time picker: it merges the picked date with the picked
 * hour, minute and second into one Calendar, stores that as both orderDate and orderTime, shows
 * them together in timeEdit and refreshes the submit button. With no date picked, it only shows a
 * toast and leaves the dialog open.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.AlertDialog;
import android.view.View;

import com.teltanor.core.time.CalendarDate;
import com.teltanor.core.time.TimeOfDay;
import com.teltanor.component.DatePickerView;
import com.teltanor.component.TimePickerView;
import com.teltanor.component.ToastUtil;

import java.util.Calendar;
import java.util.Date;

final class TimePickDoneListener implements View.OnClickListener {
    final ConditionOrderFunction function;
    final DatePickerView datePicker;
    final AlertDialog dialog;
    final TimePickerView timePicker;

    TimePickDoneListener(ConditionOrderFunction function, DatePickerView datePicker, AlertDialog dialog, TimePickerView timePicker) {
        this.function = function;
        this.datePicker = datePicker;
        this.dialog = dialog;
        this.timePicker = timePicker;
    }

    @Override
    public final void onClick(View view) {
        ConditionOrderFunction function = this.function;
        DatePickerView datePicker = this.datePicker;
        AlertDialog dialog = this.dialog;
        TimePickerView timePicker = this.timePicker;
        Date selectedDate = datePicker.getSelectedDate();
        if (selectedDate == null) {
            ToastUtil.makeToast(function.screen2.activity, "Please select date first.").show();
            return;
        }

        dialog.dismiss();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(selectedDate);
        // Calendar fields 11, 12 and 13 are HOUR_OF_DAY, MINUTE and SECOND; they replace the time
        // of day carried by the picked date.
        calendar.set(11, timePicker.getCurrentHour());
        calendar.set(12, timePicker.getCurrentMinute());
        calendar.set(13, timePicker.getCurrentSecond());
        // Both values come from the same Calendar, so date and time agree. This also overwrites
        // orderDate, the field the order-date picker sets.
        function.orderDate = new CalendarDate(calendar);
        function.orderTime = new TimeOfDay(calendar);
        function.timeEdit.setText(function.orderDate.toSlashString() + " " + function.orderTime.toString());
        function.updateSubmitButton();
    }
}
