/*
 * Lets the owner veto the back key on a progress dialog through a public interceptor field; with
 * no interceptor set, the back key acts as it does in ProgressDialog.
 */
package com.teltanor.component;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Progress dialog whose back key goes to an interceptor first; a true answer keeps the dialog open.
 */
public class BackBlockingDialog extends ProgressDialog {

	public BackInterceptor interceptor;

	public BackBlockingDialog(Context context) {
		super(context);
	}

	@Override
	public void onBackPressed() {
		if (interceptor != null && interceptor.shouldBlockBack()) {
			return;
		}
		super.onBackPressed();
	}

	public interface BackInterceptor {

		boolean shouldBlockBack();
	}
}
