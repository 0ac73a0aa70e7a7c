/*
 * Handles the update button of both update dialogs. It opens the store details page for this app's
 * own package with an ACTION_VIEW intent.
 */
package com.teltanor.etrade.th.screen.function;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.Dialogs;

final class UpdateClickListener implements DialogInterface.OnClickListener {
	final UpdateFunction updateFunction;

	UpdateClickListener(UpdateFunction updateFunction) {
		this.updateFunction = updateFunction;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String gooleUri = "market://details?id=" + updateFunction.screen2.activity.getPackageName();
		try {
			Uri uri = Uri.parse(gooleUri);
			Intent intent1 = new Intent(Intent.ACTION_VIEW, uri);
			updateFunction.screen2.activity.startActivity(intent1);
			// Reached only when startActivity did not throw, so false is reported after the store
			// has been opened.
			updateFunction.screen2.functionEvents.finishUpdateCheck(false);
		}
		catch (ActivityNotFoundException e) {
			// If no app handles the market URI, an error dialog appears instead. Its
			// RetryOpenStoreRunnable reports false when it closes.
			Dialogs.showErrorDialog(updateFunction.screen2.activity, null, updateFunction.screen2.activity.getString(R.string.error_open_google_play), new RetryOpenStoreRunnable(updateFunction));
		}
	}
}
