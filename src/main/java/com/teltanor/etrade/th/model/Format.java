/*
 * Holds formatting settings tied to a symbol.
 */
package com.teltanor.etrade.th.model;

import com.teltanor.etrade.th.data.FixedRecord;

public final class Format {
	
	public int quantity;
	public char separator = ' ';
	public byte sign = 0;
	public int precision;
	public short scale;
	public char fill = ' ';
	public FixedRecord accountKey = null;
	public Symbol symbol;

	public Format(Symbol symbol, char separator, byte sign, int precision, short scale) {
		this.symbol = symbol;
		this.separator = separator;
		this.sign = sign;
		this.precision = precision;
		this.scale = scale;
	}
	
	/**
	 * Leaves separator and fill as a space, sign as zero and the account key null, as set by the
	 * field initializers.
	 */
	public Format(Symbol symbol) {
		this.symbol = symbol;
	}
}
