package com.teltanor.core.time;

import com.teltanor.core.task.NumericStrings;
import java.util.Calendar;

/**
 * <p>
 * This class represents a time of day but where there is no additional context
 * such as the date. No milliseconds components are present as they are assumed
 * to always be <b>0</b>.
 * </p>
 */
public final class TimeOfDay {
	/**
	 * Fields hold raw values; nothing checks they lie in 0 to 23 or 0 to 59.
	 */
	public byte hour;
	
	public byte minute;

	public byte second;
	
	/**
	 * <p>
	 * Constructs an object that takes what is currently the time of day.
	 * </p>
	 */
	public TimeOfDay() {
		Calendar cal = Calendar.getInstance();
		
		hour = (byte) cal.get(Calendar.HOUR_OF_DAY);
		minute = (byte) cal.get(Calendar.MINUTE);
		second = (byte) cal.get(Calendar.SECOND);
	}
	
	/**
	 * <p>
	 * Constructs an object from the components of the time of day. The milliseconds
	 * component is dropped.
	 * </p>
	 * @param hour The hour component of the object.
	 * @param minute The minute component of the object.
	 * @param second The second component of the object.
	 */
	public TimeOfDay(final byte hour, final byte minute, final byte second) {
		this.hour = hour;
		this.minute = minute;
		this.second = second;
	}
	
	/**
	 * <p>
	 * Constructs an object from the components of the time of day. The seconds
	 * component is set to <b>0</b>.
	 * </p>
	 * @param hour The hour component of the object.
	 * @param minute The minute component of the object.
	 */
	public TimeOfDay(final int hour, final int minute) {
		// Arguments are narrowed to byte without range checks, so out-of-range values wrap.
		this.hour = (byte) hour;
		this.minute = (byte) minute;
		this.second = 0;
	}
	
	/**
	 * <p>
	 * Constructs an object from an existing Calendar object. The milliseconds
	 * component is dropped.
	 * </p>
	 * @param cal Calendar providing the time of day.
	 */
	public TimeOfDay(final Calendar cal) {
		hour = (byte) cal.get(Calendar.HOUR_OF_DAY);
		minute = (byte) cal.get(Calendar.MINUTE);
		second = (byte) cal.get(Calendar.SECOND);
	}
	
	/**
	 * <p>
	 * Constructs an object from a byte array representation.
	 * </p>
	 * @param bytes Byte array to create the object from. There must be at least 3 bytes starting at
	 * <b>startInd</b>.
	 * @param startInd Index of <b>bytes</b> to take the time components from.
	 * <table>
	 * <caption>Required bytes to construct an object.</caption>
	 * <tr><td><p><b>bytes[startInd]</b></p></td><td><p>Hour</p></td></tr>
	 * <tr><td><p><b>bytes[startInd + 1]</b></p></td><td><p>Minute</p></td></tr>
	 * <tr><td><p><b>bytes[startInd + 2]</b></p></td><td><p>Second</p></td></tr>
	 * </table>
	 */
	public TimeOfDay(final byte[] bytes, final int startInd) {
		// At least three bytes from startInd must exist, or an index exception is thrown.
		hour = bytes[startInd];
		minute = bytes[startInd + 1];
		second = bytes[startInd + 2];
	}
		
	/**
	 * <p>
	 * Returns if the time represented by this object is the same as the given object.
	 * </p>
	 * @param other The object to compare time components to.
	 * @return True if the time components are identical, false otherwise.
	 */
	public final boolean isSameAs(final TimeOfDay other) {
		return other.hour == this.hour && other.minute == this.minute &&
				other.second == this.second;
	}
	
	/**
	 * <p>
	 * Obtain a byte array representation of the object.
	 * </p>
	 * @return Byte array representing the object, taking up 3 bytes (bytes[0] to bytes[2]).
	 * <table>
	 * <caption>Components of the resulting byte[].</caption>
	 * <tr><td><p><b>bytes[0]</b></p></td><td><p>Hour in the day.</p></td></tr>
	 * <tr><td><p><b>bytes[1]</b></p></td><td><p>Minute in the hour.</p></td></tr>
	 * <tr><td><p><b>bytes[2]</b></p></td><td><p>Second in the minute</p></td></tr>
	 * </table>
	 */
	public final byte[] toBytes() {
		return new byte[]{this.hour, this.minute, this.second};
	}
	
	/**
	 * <p>
	 * Obtains a colon-delimited representation of the time component, e.g. 23:29.
	 * </p>
	 * @return Formatted string representing the time (hour and minute), e.g. <b>HH:mm</b>.
	 */
	public final String toHourMinuteString() {
		return NumericStrings.padLeft(Byte.toString(this.hour), 2) + ":" +
				NumericStrings.padLeft(Byte.toString(this.minute), 2);
	}
	
	/**
	 * <p>
	 * Obtains an <b>HHmm</b> representation of the time component, e.g. 2029.
	 * </p>
	 * @return The time as a number computed from hour * 100 + minute.
	 */
	public final short toHhmm() {
		// For example, 20:29 gives 20 * 100 + 29 = 2029; the largest valid time, 23:59, gives
		// 2359, well inside the short range.
		return (short) (this.hour * 100 + this.minute);
	}
	
	/**
	 * <p>
	 * Obtains a Java <b>Calendar</b> object that represents the time of day on the current date.
	 * </p>
	 * @return Java <b>Calendar</b> object representing the time of the day.
	 */
	public final Calendar toCalendar() {
		// Only the time fields change, so the date stays the current date.
		Calendar cal = Calendar.getInstance();
		
		cal.set(Calendar.HOUR_OF_DAY, this.hour);
		cal.set(Calendar.MINUTE, this.minute);
		cal.set(Calendar.SECOND, this.second);
		// Cleared because the instance otherwise keeps the current milliseconds.
		cal.set(Calendar.MILLISECOND, 0);
		
		return cal;
	}
	
	@Override
	public final boolean equals(final Object obj) {
		// A null or non-TimeOfDay argument is never equal.
		return obj instanceof TimeOfDay && this.isSameAs((TimeOfDay) obj);
	}
	
	@Override
	public final int hashCode() {
		// Constant hash stays consistent with equals.
		return 0;
	}
	
	/**
	 * <p>
	 * Obtains a string representation of this object with colon-delimited HH, mm and ss components.
	 * </p>
	 */
	public final String toString() {
		return NumericStrings.padLeft(Byte.toString(this.hour), 2) + ":" +
				NumericStrings.padLeft(Byte.toString(this.minute), 2) + ":" +
				NumericStrings.padLeft(Byte.toString(this.second), 2);
	}
}
