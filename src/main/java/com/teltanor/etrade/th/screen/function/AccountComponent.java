/*
 * Abstract base for parts that an owning ScreenFunction starts, notifies of each chosen account
 * entry, and releases.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.records.DetailMessage;

public abstract class AccountComponent {

	ScreenFunction account;

	public AccountComponent(ScreenFunction account) {
		this.account = account;
	}

	public abstract void start();

	public abstract void onAccountSelected(DetailMessage.Entry account);

	public abstract void release();

}
