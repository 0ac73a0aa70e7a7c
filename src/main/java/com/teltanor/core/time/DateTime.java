package com.teltanor.core.time;

import java.util.Calendar;

/**
 * Date together with a time that keeps milliseconds.
 */
public final class DateTime {
	public CalendarDate date;
	
	public PreciseTimeOfDay time;
	
	public DateTime() {
		this.date = new CalendarDate();
		this.time = new PreciseTimeOfDay();
	}
	
	public DateTime(final Calendar calendar) {
		this.date = new CalendarDate(calendar);
		this.time = new PreciseTimeOfDay(calendar);
	}
	
	public DateTime(final short year, final byte month, final byte day, final byte hour, final byte minute) {
		this.date = new CalendarDate(year, month, day);
		this.time = new PreciseTimeOfDay(hour, minute);
	}
	
	/**
	 * The month is changed back to 0-based for Calendar, and the stored milliseconds replace those
	 * of the current instant.
	 */
	public final Calendar toCalendar() {
		Calendar cal = Calendar.getInstance();
		
		cal.set(this.date.year, this.date.month - 1, this.date.day,
				this.time.hour, this.time.minute, this.time.second);
		cal.set(Calendar.MILLISECOND, this.time.millis);
		
		return cal;
	}
	
	@Override
	public final boolean equals(final Object obj) {
		// Null or an object of another type is never equal to this one.
		if (!(obj instanceof DateTime)) {
			return false;
		}
		DateTime other = (DateTime) obj;
		
		return this.date.isSameAs(other.date) && this.time.isSameAs(other.time);
	}
	
	@Override
	public final int hashCode() {
		// Constant hash keeps equality and hashing consistent at the cost of spreading.
		return 0;
	}
	
	/**
	 * <p>
	 * Provides the datetime in string form, e.g. 2014/05/01 22:37:28.251.
	 * </p>
	 * @return Datetime in string form.
	 */
	public final String toString() {
		return this.date.toString() + " " + this.time.toString();
	}
}
