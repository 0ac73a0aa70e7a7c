/*
 * Adds three NumberPicker wheels of equal weight, for hours 0 to 23 and for minutes and seconds 0
 * to 59. Each wheel is set from the clock once, at construction, and does not follow it
 * afterwards; the getters read the wheels' current values.
 */
package com.teltanor.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * Hour, minute and second wheels side by side, starting at the current time.
 */
public class TimePickerView extends LinearLayout {
	private NumberPicker hourPicker;
	private NumberPicker minutePicker;
	private NumberPicker secondPicker;

	public TimePickerView(Context context) {
		super(context);
		initView();
	}

	public TimePickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		setOrientation(HORIZONTAL);
		Calendar now = Calendar.getInstance();
		hourPicker = addPicker(23, now.get(Calendar.HOUR_OF_DAY));
		minutePicker = addPicker(59, now.get(Calendar.MINUTE));
		secondPicker = addPicker(59, now.get(Calendar.SECOND));
	}

	private NumberPicker addPicker(int max, int value) {
		NumberPicker picker = new NumberPicker(getContext());
		// The range is set before the value because NumberPicker keeps its value inside the
		// current range.
		picker.setMinValue(0);
		picker.setMaxValue(max);
		picker.setValue(value);
		picker.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int v) {
				// Pads to two digits, so 7 shows as 07.
				return String.format("%02d", v);
			}
		});
		addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return picker;
	}

	public int getCurrentHour() {
		return hourPicker.getValue();
	}

	public int getCurrentMinute() {
		return minutePicker.getValue();
	}

	public int getCurrentSecond() {
		return secondPicker.getValue();
	}
}
