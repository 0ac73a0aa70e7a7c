package com.teltanor.core.time;

import com.teltanor.core.task.ByteDecoder;
import com.teltanor.core.task.NumericStrings;
import com.teltanor.core.task.ShortBytes;
import java.util.Calendar;

/**
 * <p>
 * Represents a calendar date.
 * </p>
 */
public final class CalendarDate {
	/**
	 * <p>
	 * Year of the date represented by this object.
	 * </p>
	 */
	public short year;
	/**
	 * <p>
	 * Month of the date represented by this object.
	 * </p>
	 */
	public byte month;
	/**
	 * <p>
	 * Day of the date represented by this object.
	 * </p>
	 */
	public byte day;
	
	/**
	 * <p>
	 * Constructs an object with today's date.
	 * </p>
	 */
	public CalendarDate() {
		// Calendar months run from 0, so one is added to store 1 for January through 12 for
		// December.
		Calendar cal = Calendar.getInstance();
		this.year = (short) cal.get(Calendar.YEAR);
		this.month = (byte) (cal.get(Calendar.MONTH) + 1);
		this.day = (byte) cal.get(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * <p>
	 * Constructs an object with a specified date.
	 * </p>
	 * @param year The year, e.g. 2014.
	 * @param month The month, e.g. 1 for January, 12 for December.
	 * @param day The day in the month, e.g. 1, 31.
	 */
	public CalendarDate(final int year, final int month, final int day) {
		// Values are narrowed without checks: a year above 32767 or a month or day above 127 wraps
		// to a different number.
		this.year = (short) year;
		this.month = (byte) month;
		this.day = (byte) day;
	}

	/**
	 * <p>
	 * Constructs an object from a Java <b>Calendar</b> object.
	 * </p>
	 * @param cal Calendar providing the date.
	 */
	public CalendarDate(final Calendar cal) {
		this.year = (short) cal.get(Calendar.YEAR);
		this.month = (byte) (cal.get(Calendar.MONTH) + 1);
		this.day = (byte) cal.get(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * <p>
	 * Constructs an object with a specified date.
	 * </p>
	 * @param year The year, e.g. 2014.
	 * @param month The month, e.g. 1 for January, 12 for December.
	 * @param day The day in the month, e.g. 1, 31.
	 */
	public CalendarDate(final short year, final byte month, final byte day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}
	
	/**
	 * <p>
	 * Constructs an object from a 4-byte representation obtained from another CalendarDate object.
	 * </p>
	 * @param bytes The byte array representing the date.
	 * <table><tr><td><p><b>bytes[0] - bytes[1]</b></p></td><td><p>Year</p></td></tr>
	 * <tr><td><p><b>bytes[2]</b></p></td><td><p>Month</p></td></tr>
	 * <tr><td><p><b>bytes[3]</b></p></td><td><p>Day</p></td></tr>
	 * </table>
	 * @see CalendarDate#toBytes()
	 */
	public CalendarDate(final byte[] bytes) {
		// The year is read big-endian from the first two bytes, so the array must hold at least
		// four bytes or an index exception follows.
		this.year = ByteDecoder.readShort(bytes);
		this.month = bytes[2];
		this.day = bytes[3];
	}
	
	/**
	 * <p>
	 * Parses a CalendarDate object from a String.
	 * </p>
	 * @param dateStr The date string which should be in the format <b>DD/MM/YYYY</b>. A null or empty
	 * string gives a date with all fields set to <b>0</b>.
	 * @return The CalendarDate object parsed from the <b>dateStr</b> parameter.
	 */
	public static CalendarDate parse(final String dateStr) {
		String dateStr2 = dateStr;
		
		// An empty or null input becomes 0/0/0, giving the all-zero date that isEmpty() reports.
		if (dateStr2 == null || dateStr2.equals(""))
			dateStr2 = "0/0/0";
		
		// Components are taken as day, month, year in that order; fewer than three parts throws,
		// and a non-numeric part throws NumberFormatException.
		String[] components = dateStr2.split("/");
		
		return new CalendarDate(Integer.parseInt(components[2]), Integer.parseInt(components[1]),
				Integer.parseInt(components[0]));
	}
	
	
	/**
	 * <p>
	 * Returns if the other object is the same day as this object.
	 * </p>
	 * @param other The other CalendarDate object to compare to.
	 * @return True if the day, month and year of <b>other</b> are identical to the ones in this object. False otherwise.
	 */
	public final boolean isSameAs(final CalendarDate other) {
		// Throws NullPointerException when other is null.
		return other.year == this.year && other.month == this.month && other.day == this.day;
	}
	
	/**
	 * <p>
	 * Obtain a byte array representation of the CalendarDate object.
	 * </p>
	 * @return 4-byte array representing the calendar date. The byte array may be constructed to the CalendarDate class constructor byte[].
	 * <table><tr><td><p><b>bytes[0] - bytes[1]</b></p></td><td><p>Year</p></td></tr>
	 * <tr><td><p><b>bytes[2]</b></p></td><td><p>Month</p></td></tr>
	 * <tr><td><p><b>bytes[3]</b></p></td><td><p>Day</p></td></tr>
	 * </table>
	 * @see CalendarDate#CalendarDate(byte[])
	 */
	public final byte[] toBytes() {
		byte[] bytes = new byte[4];
		
		// The year takes two bytes, high byte first, matching the order that CalendarDate(byte[])
		// reads back.
		System.arraycopy(ShortBytes.shortToBytes(this.year), 0, bytes, 0, 2);
		bytes[2] = this.month;
		bytes[3] = this.day;
		
		return bytes;
	}
	
	/**
	 * <p>
	 * Obtain a slash-delimited representation of the date, .e.g. <b>05/01/2014</b>.
	 * </p>
	 * @return Date formatted as <b>DD/MM/YYYY</b>.
	 */
	public final String toSlashString() {
		// padLeft keeps only the last characters, so a year of 12345 would print as 2345.
		return NumericStrings.padLeft(Byte.toString(this.day), 2) + "/" + NumericStrings.padLeft(Byte.toString(this.month), 2) +
				"/" + NumericStrings.padLeft(Short.toString(this.year), 4);
	}
	
	/**
	 * <p>
	 * Obtain a pseudo-formal representation of the date, .e.g. <b>05 Jan 2014</b>.
	 * </p>
	 * @return Date formatted as <b>DD MMM YYYY</b>.
	 */
	public final String toDisplayString() {
		String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul",
				"Aug", "Sep", "Oct", "Nov", "Dec"};
		
		// A month outside 1 to 12, such as the 0 of an empty date, prints as a blank month name
		// instead of throwing.
		return NumericStrings.padLeft(Byte.toString(this.day), 2) + " " + (this.month > 0 && this.month <= 12 ? MONTHS[this.month - 1] : "") +
				" " + NumericStrings.padLeft(Short.toString(this.year), 4);
	}
	
	@Override
	public final Object clone() {
		return new CalendarDate(this.year, this.month, this.day);
	}
	
	/**
	 * <p>
	 * Obtains a slash-delimited representation of the year-month, e.g. 2014/01.
	 * </p>
	 * @return Formatted string representing the year and month, e.g. <b>YYYY/MM</b>.
	 */
	public final String toYearMonthString() {
		return NumericStrings.padLeft(Short.toString(this.year), 4) + "/" +
				NumericStrings.padLeft(Byte.toString(this.month), 2);
	}
	
	/**
	 * <p>
	 * Obtains the year as a string with 4 characters, e.g. 2014
	 * </p>
	 * @return 4-character string representing the year of the date.
	 */
	public final String toYearString() {
		return NumericStrings.padLeft(Short.toString(this.year), 4);
	}
	
	@Override
	public final boolean equals(final Object obj) {
		if (obj == null)
			return false;
		
		if (!(obj instanceof CalendarDate))
			return false;
		
		return this.isSameAs((CalendarDate) obj);
	}
	
	/**
	 * <p>
	 * Obtains a slash-delimited representation of the month-day, e.g. 01/01.
	 * </p>
	 * @return Formatted string representing the month and day, e.g. <b>MM/DD</b>.
	 */
	public final String toMonthDayString() {
		return NumericStrings.padLeft(Byte.toString(this.month), 2) + "/" +
				NumericStrings.padLeft(Byte.toString(this.day), 2);
	}
	
	/**
	 * <p>
	 * Constructs a Java <b>Calendar</b> object representing the date.
	 * </p>
	 * @return Java <b>Calendar</b> object with same properties as this object.
	 */
	public final Calendar toCalendar() {
		Calendar cal = Calendar.getInstance();
		
		// Month is converted back to Calendar's 0-based form; time is set to midnight, and the
		// millisecond is cleared because set() leaves it at the current value.
		cal.set(this.year, this.month - 1, this.day, 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		return cal;
	}
	
	/**
	 * <p>
	 * Returns if this object represents a date where all fields are <b>0</b>.
	 * </p>
	 * @return True if day, month and year are all <b>0</b>, false otherwise.
	 */
	public final boolean isEmpty() {
		return this.year == 0 && this.month == 0 && this.day == 0;
	}
	
	@Override
	public final int hashCode() {
		// A constant hash keeps hashCode consistent with equals, but every date lands in the same
		// hash bucket.
		return 0;
	}
	
	/**
	 * <p>
	 * Provides the date in string form, e.g. 2014/05/01.
	 * </p>
	 * @return Date in string form.
	 */
	public final String toString() {
		// Year-first form, e.g. year 2014, month 5, day 1 gives 2014/05/01, so these strings sort
		// in date order.
		return NumericStrings.padLeft(Short.toString(this.year), 4) +
				"/" + NumericStrings.padLeft(Byte.toString(this.month), 2) +
				"/" + NumericStrings.padLeft(Byte.toString(this.day), 2);
	}
}
