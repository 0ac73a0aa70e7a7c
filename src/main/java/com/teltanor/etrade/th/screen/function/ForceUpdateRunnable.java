/*
 * Builds and shows the dialog for a newer major or minor version, on the UI thread. It has no
 * "later" button. Its only button opens the store through UpdateClickListener. Cancelling it, as
 * with the back key, reports the check finished with false through UpdateCancelListener. A touch
 * outside does not dismiss it, so the user has to choose update or go back.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.developer.SecretTapListener;

final class ForceUpdateRunnable implements Runnable {
	final UpdateFunction updateFunction;
	final UpdateFunction.VersionInfo versionInfo;

	ForceUpdateRunnable(UpdateFunction updateFunction, UpdateFunction.VersionInfo versionInfo) {
		this.updateFunction = updateFunction;
		this.versionInfo = versionInfo;
	}

	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(updateFunction.screen2.activity);
		View titleView = Dialogs.createIconTextView(updateFunction.screen2.activity, updateFunction.screen2.activity.getString(R.string.new_version_found_title), 0);
		builder.setCustomTitle(titleView);

		builder.setPositiveButton(R.string.update, new UpdateClickListener(updateFunction));
		builder.setOnCancelListener(new UpdateCancelListener(updateFunction));

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		// The fetched text is the format argument, so a server reply of "1.5.0" is shown as that
		// version.
		String message = updateFunction.screen2.activity.getString(R.string.new_version_found, versionInfo.latestVersion);
		View contentView = Dialogs.createTextView(updateFunction.screen2.activity, message);
		((TextView)contentView).setGravity(Gravity.CENTER);

		// Zero spacing on all four sides lets the centred text view fill the dialog's content
		// area.
		dialog.setView(contentView, 0, 0, 0, 0);
		dialog.show();
		// Runs after show(), by which point the dialog has placed the custom title in its layout.
		// The value -1 equals MATCH_PARENT, so the title takes its parent's full height.
		ViewGroup.LayoutParams layoutParams = titleView.getLayoutParams();
		layoutParams.height = -1;
		titleView.setLayoutParams(layoutParams);

		contentView.setClickable(true);
		contentView.setOnTouchListener(new SecretTapListener(updateFunction.screen2.activity));
	}
}
