/*
 * Binds a name to a page source route, tagged with a kind byte.
 */
package com.teltanor.etrade.th.model;

import com.teltanor.etrade.th.common.PageSource;

public final class NamedRef {

	public byte kind;
	public String name = "";
	public PageSource route;

	public NamedRef(String name, PageSource route, byte kind) {
		this.name = name;
		this.route = route;
		this.kind = kind;
	}
	
}
