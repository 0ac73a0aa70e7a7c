/*
 * Holds a type byte with its text; EMPTY is a shared instance with empty text.
 */
package com.teltanor.etrade.th.model;

public final class Marker {

	public static final Marker EMPTY = new Marker((byte) 0x01, "");

	public byte type;
	public String text;

	public Marker(byte type, String text) {
		this.type = type;
		this.text = text;
	}
}
