/*
 * Confirms a good-till date and time: it requires a date chosen in the date picker, then closes
 * the dialog, combines that date with the time picker's hour, minute and second, stores the result
 * on the screen as both goodTillDate and goodTillTime, writes them into the time field and
 * refreshes the order summary.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.app.AlertDialog;

import com.teltanor.core.time.CalendarDate;
import com.teltanor.core.time.TimeOfDay;
import com.teltanor.component.DatePickerView;
import com.teltanor.component.TimePickerView;
import com.teltanor.component.ToastUtil;

import java.util.Calendar;
import java.util.Date;

final class TimeConfirmListener implements View.OnClickListener
{
    final OrderEntryFunction screen;
    final DatePickerView datePicker;
    final AlertDialog dialog;
    final TimePickerView timePicker;
    
    TimeConfirmListener (OrderEntryFunction screen,
                         DatePickerView datePicker,
                         AlertDialog dialog,
                         TimePickerView timePicker)
    {
        this.screen = screen;
        this.datePicker = datePicker;
        this.dialog = dialog;
        this.timePicker = timePicker;
    }
    
    @Override
    public final void onClick(View btn)
    {
        Date date = datePicker.getSelectedDate();
        // With no date picked a toast is shown and the dialog stays open.
        if (date == null)
        {
            ToastUtil.makeToast(this.screen.screen2.context, "Please select date first.").show();
            return;
        }
        this.dialog.dismiss();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Only hour, minute and second are overwritten; the milliseconds carried by the picked
        // Date stay in the Calendar.
        calendar.set(Calendar.HOUR_OF_DAY, this.timePicker.getCurrentHour());
        calendar.set(Calendar.MINUTE, this.timePicker.getCurrentMinute());
        calendar.set(Calendar.SECOND, this.timePicker.getCurrentSecond());
        this.screen.goodTillDate = new CalendarDate(calendar);
        this.screen.goodTillTime = new TimeOfDay(calendar);
        // The field shows the date's slash string, a space, then the time string, and is written
        // only after both screen fields are set.
        this.screen.timeInput.setText(this.screen.goodTillDate.toSlashString() +
                                 " " +
                                 this.screen.goodTillTime.toString());
        this.screen.refreshOrderSummary();
    }
}
