/*
 * Handles a date picked in the date-picker dialog: it closes the dialog, stores the date on the
 * owning order screen as its good-till date, shows it in the date field and refreshes the order
 * summary.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.AlertDialog;

import com.teltanor.core.time.CalendarDate;
import com.teltanor.component.DatePickerView;

import java.util.Calendar;
import java.util.Date;

final class DateSelectedListener implements DatePickerView.DateSelectListener
{
    final OrderEntryFunction screen;
    final AlertDialog dialog;
    
    DateSelectedListener (OrderEntryFunction screen, AlertDialog dialog)
    {
        this.screen = screen;
        this.dialog = dialog;
    }
    
    @Override
    public final void onDateSelected(Date date)
    {
        this.dialog.dismiss();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Set before the next two lines, which both read goodTillDate back from the screen.
        this.screen.goodTillDate = new CalendarDate(calendar);
        this.screen.dateInput.setText(this.screen.goodTillDate.toSlashString());
        this.screen.refreshOrderSummary();
    }
}
