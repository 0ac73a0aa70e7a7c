/*
 * Holds a typed entry with code, description and a start-to-end date range.
 */
package com.teltanor.etrade.th.model;

import com.teltanor.core.time.CalendarDate;

public final class EmptyEntry {

	/**
	 * Shared default entry with empty text and zero dates for both ends of the range.
	 */
	public static final EmptyEntry EMPTY = new EmptyEntry((byte) 0x01, "", "", new CalendarDate(0, 0, 0), new CalendarDate(0, 0, 0));

	public byte type;
	public String code;
	public String description;
	public CalendarDate startDate;
	public CalendarDate endDate;

	public EmptyEntry(byte type, String code, String description, CalendarDate from, CalendarDate to) {
		this.type = type;
		this.code = code;
		this.description = description;
		this.startDate = from;
		this.endDate = to;
	}
}
