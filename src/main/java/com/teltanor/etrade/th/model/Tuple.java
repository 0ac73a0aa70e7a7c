/*
 * Pairs a title with an option item from an option request.
 */
package com.teltanor.etrade.th.model;

import com.teltanor.etrade.th.records.OptionRequest;

public final class Tuple {

	public String title;
	public OptionRequest.Option item;

	public Tuple(String title, OptionRequest.Option item) {
		this.title = title;
		this.item = item;
	}
}
