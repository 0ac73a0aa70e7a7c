/*
 * Payload-free request fixed to user id 0, supplying only mode and function code.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

public final class EmptyMessage extends KmmRequest {

	public EmptyMessage(Activity activity) {
		super(activity, 0);
	}

	@Override
	public int getMode() {
		return 0x01;
	}

	@Override
	public int getFunctionCode() {
		return 0x10301006;
	}

}
