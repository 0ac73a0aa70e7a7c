/*
 * Checks whether the server offers a newer app version and shows the matching dialog. destroy()
 * shows a progress dialog, then on a worker thread reads the installed versionName and fetches the
 * latest version text with fetchVersion. It compares the two part by part. It then posts one
 * runnable to the UI thread: forced, optional, skip or error. That runnable, or a listener on its
 * dialog, calls finishUpdateCheck. getBackgroundMode also reports finishUpdateCheck(false).
 */
package com.teltanor.etrade.th.screen.function;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.component.BackBlockingDialog;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.MainActivity;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.screen.FunctionScreen;

import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Update functionality. Used for checking updates.
 */
public final class UpdateFunction extends ScreenFunction {

	/**
	 * The dialog showing "checking version" message box.
	 */
	private Dialog dialog;

	/** Constructor. */
	public UpdateFunction(FunctionScreen sc, ViewGroup vg) {
		super(sc, vg);
		rootView3 = hideKeyboard();
	}

	@Override
	public boolean consumeEvent(ScreenFunction source, ScreenEvent.ScreenEventType action, Object data) {
		// Claims only Update events and returns false for every other type.
		return action == ScreenEvent.ScreenEventType.Update;
	}

	@Override
	protected View hideKeyboard() {
		// A blank view with colour 0, fully transparent, is this function's root view, so it draws
		// nothing in the container.
		View view = new View(screen2.activity);
		view.setBackgroundColor(0);
		return view;
	}

    @Override
    public void destroy() {
		BackBlockingDialog dialog = new BackBlockingDialog(screen2.activity);
		dialog.setMessage(screen2.activity.getString(R.string.check_version_msg));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		// When the dialog consults this interceptor on a back press, the function is marked as
		// loading and true is returned.
		dialog.interceptor = new BackBlockingDialog.BackInterceptor() {
			@Override
			public boolean shouldBlockBack() {
				screen2.functionEvents.setFunctionLoading(true);
				return true;
			}
		};
		dialog.show();
		// Kept so the worker can dismiss it at the end of its run. The early returns on a missing
		// or finishing activity leave it shown.
		this.dialog = dialog;
		
		// fetchVersion does blocking network I/O, so it runs off the UI thread. Every dialog is
		// posted back with screen2.runOnUiThread.
		WorkerPool.execute(new Runnable() {
			@Override
			public void run() {
				String version = "";
				String errorMessage = null;
				// 看设备上所安装的版本.
				try {
					String packageName = screen2.activity.getPackageName();
					PackageManager manager = screen2.activity.getPackageManager();
					PackageInfo packageInfo = manager.getPackageInfo(packageName, 0);
					// Any failure here, such as the package not being found, sets errorMessage.
					// That skips the fetch and leads straight to the error dialog.
					version = packageInfo.versionName;
				}
				catch (Exception e) {
					errorMessage = e.toString();
				}

				if (errorMessage == null) {
					// 比較远端的版本.
					VersionInfo versionInfo = new VersionInfo();
					boolean success = fetchVersion(versionInfo);
					// After the network call the activity may be gone or finishing. In that case
					// no dialog is posted.
					if (SessionState.getInstance().activity == null) {
						return;
					}
					if (SessionState.getInstance().activity != null) {
						if (((MainActivity)SessionState.getInstance().activity).finishing) {
							return;
						}
					}
					if (success) {
						// 为复数字串array。
						String[] strAry1 = version.split("\\.");
						String[] strAry2 = versionInfo.latestVersion.split("\\.");
						// Each part defaults to 0 if it is missing or not a number. "3" yields
						// 3.0.0, and "2.x.1" yields 2.0.1. An empty reply yields 0.0.0, which is
						// never newer, so the skip path runs.
						int iMajor2 = 0;
						try {
							iMajor2 = Integer.parseInt(strAry2[0]);
						}
						catch (Exception e) {
						}
						int iMinor2 = 0;
						try {
							iMinor2 = Integer.parseInt(strAry2[1]);
						}
						catch (Exception e) {
						}
						int iBugFix2 = 0;
						try {
							iBugFix2 = Integer.parseInt(strAry2[2]);
						}
						catch (Exception e) {
						}

						int iMajor1 = 0;
						try {
							iMajor1 = Integer.parseInt(strAry1[0]);
						}
						catch (Exception e) {
						}
						int iMinor1 = 0;
						try {
							iMinor1 = Integer.parseInt(strAry1[1]);
						}
						catch (Exception e) {
						}
						int iBugFix1 = 0;
						try {
							iBugFix1 = Integer.parseInt(strAry1[2]);
						}
						catch (Exception e) {
						}
						//version原来的版本，versionInfo是最新的版本
						boolean isMustUpdate = false;
						
						
						boolean isOptionalUpdate = false;
						// Example: installed 1.4.9 against latest 1.5.0 gives a forced update.
						// 1.5.0 against 1.5.2 gives an optional one. 1.6.0 against 1.5.9 gives
						// neither, because a higher installed major or minor ends the comparison.
						if (iMajor1 < iMajor2) {//强制更新
							isMustUpdate = true;
						}
						else if (iMajor1 == iMajor2 && iMinor1 < iMinor2) {//强制更新
							isMustUpdate = true;
						}
						else if (iMajor1 == iMajor2 && iMinor1 == iMinor2 && iBugFix1 < iBugFix2) {
							isOptionalUpdate = true;
						}
						
						if (isMustUpdate || isOptionalUpdate) {
							// 有新版本
							screen2.runOnUiThread(	isOptionalUpdate?
									new OptionalUpdateRunnable(UpdateFunction.this, versionInfo) :
										new ForceUpdateRunnable(UpdateFunction.this, versionInfo));
						}
						else {
							screen2.runOnUiThread(new SkipUpdateRunnable(UpdateFunction.this));
						}
					}
					else {
						// A failed fetch shows the generic network error text, not the exception
						// text stored in versionInfo.
						errorMessage = screen2.activity.getString(R.string.error_network);
					}
				}
				if (errorMessage != null) {
					screen2.runOnUiThread(new ErrorDialogRunnable(UpdateFunction.this, errorMessage));
				}
				UpdateFunction.this.dialog.dismiss();
			}
		});
	}

	/**
	 * Out-parameter of fetchVersion. latestVersion holds the concatenated response text.
	 * errorMessage receives the exception text when the fetch fails.
	 */
	final class VersionInfo {
		public String latestVersion;
		public String errorMessage = null;
	}


	/**
	 * 連線取得遠端的版本.
	 *
	 * @param versionInfo 要返回的值.
	 * @return 取是否有成功.
	 */
	private static boolean fetchVersion(VersionInfo versionInfo) {
		try {
			// AppConfig.urlKey60300001 is a format string that takes webBaseUrl as its argument.
			String urlKey60300001 = String.format(AppConfig.urlKey60300001, AppConfig.webBaseUrl);
			if (AppConfig.isEnabled) {
				PrintStream out = System.out;
			}
			
			URL url = new URL(urlKey60300001);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setConnectTimeout(10 * 1000);// 10秒timeout.
			conn.setRequestProperty("User-Agent","Mozilla/5.0");
			conn.setRequestProperty("Connection","close");
			conn.connect();

			InputStream inputStream = conn.getInputStream();
			// The body is read in 24-byte chunks. Each chunk is trimmed before it is appended, so
			// a reply of "1.2.3\n" becomes "1.2.3".
			byte[] buffer = new byte[24];
			String version = "";
			// Set before reading, so a successful fetch with an empty body still leaves a non-null
			// "".
			versionInfo.latestVersion = version;
			int count;
			while ((count = inputStream.read(buffer)) > 0) {
				version += new String(buffer, 0, count).trim();
				versionInfo.latestVersion = version;
			}

			inputStream.close();
			conn.disconnect();
		}
		catch (Exception e) {
			// Any exception gives false: a malformed URL, a connect timeout after 10 seconds, or
			// an error status that makes getInputStream throw.
			versionInfo.errorMessage = e.toString();
			return false;
		}
		return true;
	}

	@Override
	public boolean getBackgroundMode() {
		// Leaving for the background ends the check the same way a cancel does, with false.
		screen2.functionEvents.finishUpdateCheck(false);
		return true;
	}

	@Override
	protected void getLayoutWidth() {
	}

	@Override
	public void getFlags() {
	}
}
