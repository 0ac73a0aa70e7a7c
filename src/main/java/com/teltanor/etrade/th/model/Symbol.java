/*
 * Holds a typed text token with display and sign details, and derives starred variants by adding
 * or removing a trailing "**".
 */
package com.teltanor.etrade.th.model;

public final class Symbol {
	
	public static Symbol EMPTY = new Symbol((byte) 0x00, "");
	
	public byte type;
	public String text;

	public int index;
	public int start;
	public int end;
	public String display;
	public char positiveSign = '-';
	public char negativeSign = '-';
	public String suffix;
	public int result;
	
	public Symbol(byte type, String text) {
		this.type = type;
		this.text = text;
	}

	public Symbol() {
	}
	
	public final boolean isStarred() {
		return text.endsWith("**");
	}
	
	public final Symbol withoutStar() {
		if(text.endsWith("**")) {
			// Removes every "**" in the text, not only the trailing one.
			return new Symbol(type, text.replace("**", ""));
		} else {
			return this;
		}
	}
	
	public final Symbol withStar() {
		if(text.endsWith("**")) {
			return this;
		}
		
		// Only types 0x00 and 0x01 can be starred; other types yield null.
		if((type == 0x00) || (type == 0x01)) {
			return new Symbol(type, text + "**");
		} else {
			return null;
		}
	}
	
	@Override
	public final String toString() {
		return this.text;
	}
	
	@Override
	public final int hashCode() {
		// A constant hash keeps equal symbols, which compare text ignoring case, sharing a hash
		// code.
		return 0;
	}
	
	@Override
	public final boolean equals(Object obj) {
		if(!(obj instanceof Symbol)) {
			return false;
		}
		
		Symbol symbol = (Symbol) obj;
		
		return (symbol != null) && (type == symbol.type) && text.equalsIgnoreCase(symbol.text);
	}
}
