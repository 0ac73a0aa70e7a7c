package com.teltanor.core.time;

import com.teltanor.core.task.NumericStrings;
import java.util.Calendar;

/**
 * <p>
 * Represents a date and a precise time of day.
 * </p>
 */
public final class PreciseDateTime {
	public CalendarDate date;
	
	public TimeOfDay time;
	
	/**
	 * <p>
	 * Constructs an object with the current datetime.
	 * </p>
	 */
	public PreciseDateTime() {
		this.date = new CalendarDate();
		this.time = new TimeOfDay();
	}
	
	/**
	 * <p>
	 * Constructs an object with the given date details and time values set to <b>0</b>.
	 * </p>
	 * @param year Year of the date.
	 * @param month Month of the date. Example: <b>1</b> represents January, and <b>12</b> represents December.
	 * @param day Day of the month. Example: <b>1, 31</b>.
	 */
	public PreciseDateTime(final int year, final int month, final int day) {
		this.date = new CalendarDate(year, month, day);
		this.time = new TimeOfDay(0, 0);
	}
	
	/**
	 * <p>
	 * Constructs an object from two objects - a date object and a time object.
	 * </p>
	 * @param date Date component.
	 * @param time Time component.
	 */
	public PreciseDateTime(final CalendarDate date, final TimeOfDay time) {
		// The given objects are held directly, so later changes to them show through this object.
		this.date = date;
		this.time = time;
	}
	
	/**
	 * <p>
	 * Constructs an object from an existing Calendar object. The milliseconds component of the Calendar's
	 * instant in time is stripped and assumed to be <b>0</b>.
	 * </p>
	 * @param cal The Java <b>Calendar</b> object to take the date and time components from.
	 */
	public PreciseDateTime(final Calendar cal) {
		// Milliseconds are not carried over because TimeOfDay holds none.
		this.date = new CalendarDate(cal);
		this.time = new TimeOfDay(cal);
	}
	
	/**
	 * <p>
	 * Constructs an object with a specific precise time. The milliseconds component is given the assumed value of
	 * <b>0</b>.
	 * </p>
	 * @param year Year of the date. Example: <b>2014</b>.
	 * @param month Month of the date. Example: <b>1</b> represents January, and <b>12</b> represents December.
	 * @param day Day of the month. Example: <b>1, 31</b>.
	 * @param hour Hour in the day. Example: <b>0, 23</b>.
	 * @param minute Minute in the hour. Example: <b>0, 59</b>.
	 * @param second Second in the minute. Example: <b>0, 59</b>.
	 */
	public PreciseDateTime(final short year, final byte month, final byte day, final byte hour,
			final byte minute, final byte second) {
		this.date = new CalendarDate(year, month, day);
		this.time = new TimeOfDay(hour, minute, second);
	}
	
	/**
	 * Constructs an object from a byte representation of a datetime object.
	 * @param bytes The byte array to construct the object from. The 7 bytes correspond to the following properties:<br>
	 * 
	 * <table>
	 * <caption>Required bytes to construct an object.</caption>
	 * <tr><td><p><b>bytes[0] to bytes[1]</b></p></td><td><p>Year</p></td></tr>
	 * <tr><td><p><b>bytes[2]</b></p></td><td><p>Month</p></td></tr>
	 * <tr><td><p><b>bytes[3]</b></p></td><td><p>Day</p></td></tr>
	 * <tr><td><p><b>bytes[4]</b></p></td><td><p>Hour</p></td></tr>
	 * <tr><td><p><b>bytes[5]</b></p></td><td><p>Minute</p></td></tr>
	 * <tr><td><p><b>bytes[6]</b></p></td><td><p>Second</p></td></tr>
	 * </table>
	 */
	public PreciseDateTime(final byte[] bytes) {
		// The date decoder reads bytes 0 to 3 and the time decoder bytes 4 to 6, so at least 7
		// bytes are needed.
		this.date = new CalendarDate(bytes);
		this.time = new TimeOfDay(bytes, 4);
	}

	/**
	 * Obtain the 7-byte representation of the datetime object.
	 * @return The bytes required to reconstruct the datetime object using the PreciseDateTime(byte[]) constructor.
	 */
	public final byte[] toBytes() {
		// Layout is four date bytes then three time bytes, the reverse of PreciseDateTime(byte[]).
		byte[] bytes = new byte[7];
		
		System.arraycopy(this.date.toBytes(), 0, bytes, 0, 4);
		System.arraycopy(this.time.toBytes(), 0, bytes, 4, 3);
		
		return bytes;
	}
	
	/**
	 * <p>
	 * Obtains a string representing the date and hour, e.g. 2014/01/01 23.
	 * </p>
	 * @return Formatted string representing the date and hour, e.g. <b>YYYY/MM/DD HH</b>.
	 */
	public final String toDateHourString() {
		// For example, 1 January 2014 at hour 9 gives 2014/01/01 09.
		return this.date.toString() + " " + NumericStrings.padLeft(Byte.toString(this.time.hour), 2);
	}
	
	/**
	 * <p>
	 * Obtains a slash-delimited representation of the date and time block, e.g. 2014/12/31 15:31.
	 * </p>
	 * @return Formatted string representing the date and time, e.g. <b>YYYY/MM/DD HH:mm</b>.
	 */
	public final String toDateTimeString() {
		return this.date.toString() + " " + this.time.toHourMinuteString();
	}

	/**
	 * <p>
	 * Constructs a Java <b>Calendar</b> object to represent this object.
	 * </p>
	 * @return Java <b>Calendar</b> object, with the milliseconds component set to <b>0</b>.
	 */
	public final Calendar toCalendar() {
		// Calendar months are 0-based, hence the minus one.
		Calendar cal = Calendar.getInstance();
		
		cal.set(this.date.year, this.date.month - 1, this.date.day,
				this.time.hour, this.time.minute, this.time.second);
		// Cleared because set() leaves the current instant's milliseconds in place.
		cal.set(Calendar.MILLISECOND, 0);
		
		return cal;
	}
	
	@Override
	public final boolean equals(final Object obj) {
		// A null or non-PreciseDateTime argument is never equal.
		if (!(obj instanceof PreciseDateTime)) {
			return false;
		}
		PreciseDateTime other = (PreciseDateTime) obj;
		
		return this.date.isSameAs(other.date) && this.time.isSameAs(other.time);
	}
	
	@Override
	public final int hashCode() {
		// Constant hash matches equals but puts every value in one bucket.
		return 0;
	}
	
	/**
	 * <p>
	 * Provides the datetime in string form, e.g. 2014/05/01 22:37:28.
	 * </p>
	 * @return Datetime in string form.
	 */
	public final String toString() {
		return this.date.toString() + " " + this.time.toString();
	}
}
