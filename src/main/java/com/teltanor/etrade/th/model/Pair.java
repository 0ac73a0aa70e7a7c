/*
 * Holds a key and value string, both set at construction.
 */
package com.teltanor.etrade.th.model;

public final class Pair {

	public String key;
	public String value;

	public Pair(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
