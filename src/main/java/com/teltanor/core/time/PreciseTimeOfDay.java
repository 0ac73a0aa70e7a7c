package com.teltanor.core.time;

import com.teltanor.core.task.NumericStrings;
import java.util.Calendar;

/**
 * Time of day with a millisecond field, unlike TimeOfDay.
 */
public final class PreciseTimeOfDay {
	public byte hour;
	
	public byte minute;

	public byte second;
	
	public short millis;
	
	/**
	 * <p>
	 * Constructs an object that takes what is currently the time of day.
	 * </p>
	 */
	public PreciseTimeOfDay() {
		Calendar cal = Calendar.getInstance();
		
		this.hour = (byte) cal.get(Calendar.HOUR_OF_DAY);
		this.minute = (byte) cal.get(Calendar.MINUTE);
		this.second = (byte) cal.get(Calendar.SECOND);
		// Milliseconds run 0 to 999, which fits in a short.
		this.millis = (short) cal.get(Calendar.MILLISECOND);
	}
	
	/**
	 * Seconds and milliseconds both start at 0.
	 */
	public PreciseTimeOfDay(final byte hour, final byte minute) {
		this.hour = hour;
		this.minute = minute;
		this.second = 0;
		this.millis = 0;
	}
	
	/**
	 * <p>
	 * Constructs an object from an existing Calendar object, including the milliseconds
	 * component.
	 * </p>
	 * @param cal Calendar providing the time of day.
	 */
	public PreciseTimeOfDay(final Calendar cal) {
		this.hour = (byte) cal.get(Calendar.HOUR_OF_DAY);
		this.minute = (byte) cal.get(Calendar.MINUTE);
		this.second = (byte) cal.get(Calendar.SECOND);
		this.millis = (short) cal.get(Calendar.MILLISECOND);
	}
		
	public final boolean isSameAs(final PreciseTimeOfDay other) {
		return other.hour == this.hour && other.minute == this.minute &&
				other.second == this.second && other.millis == this.millis;
	}
	
	@Override
	public final boolean equals(final Object obj) {
		// A null or non-PreciseTimeOfDay argument is never equal.
		return obj instanceof PreciseTimeOfDay && this.isSameAs((PreciseTimeOfDay) obj);
	}
	
	@Override
	public final int hashCode() {
		return 0;
	}
	
	public final String toString() {
		// Milliseconds are padded to three digits, e.g. 7 shows as .007.
		return NumericStrings.padLeft(Byte.toString(this.hour), 2) + ":" +
				NumericStrings.padLeft(Byte.toString(this.minute), 2) + ":" +
				NumericStrings.padLeft(Byte.toString(this.second), 2) + "." +
				NumericStrings.padLeft(Short.toString(this.millis), 3);
	}

}
