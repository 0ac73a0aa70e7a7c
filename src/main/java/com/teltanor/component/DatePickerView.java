/*
 * Builds, in code, a header with previous and next buttons around a month title, and a fixed grid
 * of 6 rows by 7 day cells. showMonth is the single redraw: it fills all 42 cells from shownMonth,
 * selectedDate and the min and max range, and every change of state, whether from init, an arrow
 * or a tap, ends by calling it. A cell carries its Date as its tag only when it lies in the shown
 * month and in range, so the click handler needs no range check of its own.
 */
package com.teltanor.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Month calendar: the arrows change the month, a tap on a day between the first and last allowed
 * dates selects it and tells the listener.
 */
public class DatePickerView extends LinearLayout {
	private Calendar minDate;
	private Calendar maxDate;
	private Date selectedDate;
	/**
	 * Kept on day 1 of the shown month, because showMonth counts back from that day to find the
	 * first cell of the grid.
	 */
	private final Calendar shownMonth = Calendar.getInstance();
	private TextView titleView;
	/**
	 * Six weeks of cells, enough for any month whichever weekday it starts on.
	 */
	private final TextView[] dayViews = new TextView[42];
	private DateSelectListener listener;

	public DatePickerView(Context context) {
		super(context);
		initView();
	}

	public DatePickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		setOrientation(VERTICAL);
		LinearLayout header = new LinearLayout(getContext());
		Button prevButton = new Button(getContext());
		prevButton.setText("<");
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveMonth(-1);
			}
		});
		Button nextButton = new Button(getContext());
		nextButton.setText(">");
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveMonth(1);
			}
		});
		titleView = new TextView(getContext());
		titleView.setGravity(Gravity.CENTER);
		header.addView(prevButton);
		header.addView(titleView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		header.addView(nextButton);
		addView(header);

		for (int row = 0; row < 6; row++) {
			LinearLayout week = new LinearLayout(getContext());
			for (int col = 0; col < 7; col++) {
				final TextView day = new TextView(getContext());
				day.setGravity(Gravity.CENTER);
				day.setPadding(0, 16, 0, 16);
				day.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Padding cells and out-of-range cells have a null tag, so taps on them do
						// nothing.
						if (day.getTag() != null) {
							selectDate((Date) day.getTag());
						}
					}
				});
				dayViews[row * 7 + col] = day;
				week.addView(day, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			}
			addView(week);
		}
		// Until init is called there is no range, so every day of the current month can be
		// selected.
		shownMonth.set(Calendar.DAY_OF_MONTH, 1);
		showMonth();
	}

	/**
	 * Sets the allowed range and the selected date (null for none), and shows the month of the
	 * selected date or of today.
	 */
	public void init(Calendar minDate, Calendar maxDate, Date selectedDate) {
		this.minDate = minDate;
		this.maxDate = maxDate;
		this.selectedDate = selectedDate;
		shownMonth.setTime(selectedDate != null ? selectedDate : new Date());
		shownMonth.set(Calendar.DAY_OF_MONTH, 1);
		showMonth();
	}

	public Date getSelectedDate() {
		return selectedDate;
	}

	public void setOnDateSelectedListener(DateSelectListener listener) {
		this.listener = listener;
	}

	private void moveMonth(int months) {
		shownMonth.add(Calendar.MONTH, months);
		showMonth();
	}

	private void selectDate(Date date) {
		selectedDate = date;
		showMonth();
		if (listener != null) {
			listener.onDateSelected(date);
		}
	}

	private boolean isAllowed(Calendar day) {
		// Both bounds are inclusive whole days: the day cell is at midnight and each bound is cut
		// back to its own midnight, so a max of 15 March 18:00 still allows 15 March.
		return (minDate == null || !day.before(startOfDay(minDate)))
				&& (maxDate == null || !day.after(startOfDay(maxDate)));
	}

	private static Calendar startOfDay(Calendar c) {
		// Works on a clone, so the caller's bounds and shownMonth stay unchanged.
		Calendar day = (Calendar) c.clone();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day;
	}

	private void showMonth() {
		titleView.setText(new SimpleDateFormat("MMMM yyyy", Locale.US).format(shownMonth.getTime()));
		Calendar day = startOfDay(shownMonth);
		// lead is the number of cells before day 1 in its week. With Sunday as the first day (1)
		// and day 1 on a Wednesday (4), lead is 3 and the grid starts on the Sunday three days
		// earlier. With Monday first (2) and day 1 on a Sunday (1), lead is -1, which wraps to 6.
		int lead = day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek();
		day.add(Calendar.DAY_OF_MONTH, -(lead < 0 ? lead + 7 : lead));
		Calendar selected = null;
		if (selectedDate != null) {
			selected = Calendar.getInstance();
			selected.setTime(selectedDate);
		}
		for (TextView view : dayViews) {
			boolean inMonth = day.get(Calendar.MONTH) == shownMonth.get(Calendar.MONTH);
			boolean allowed = inMonth && isAllowed(day);
			view.setText(inMonth ? Integer.toString(day.get(Calendar.DAY_OF_MONTH)) : "");
			view.setTag(allowed ? day.getTime() : null);
			view.setTextColor(allowed ? Color.BLACK : Color.GRAY);
			// Comparing the year and the day of the year ignores the time of day held in
			// selectedDate.
			boolean isSelected = inMonth && selected != null
					&& selected.get(Calendar.YEAR) == day.get(Calendar.YEAR)
					&& selected.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
			view.setBackgroundColor(isSelected ? Color.LTGRAY : Color.TRANSPARENT);
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	public interface DateSelectListener {

		void onDateSelected(Date date);
	}
}
