/*
 * Runs the login screen: it builds the login form, remembers account names, and signs in either
 * with a typed password or with a stored credential after a fingerprint check. Both sign-in paths
 * send a request, parse the reply on a worker thread, and then branch on the reply name on the UI
 * thread. Every reply that can continue first goes through ensureAgreement, which may demand that
 * the user accept an agreement. Only then does it run a task that sets a PIN, changes a password,
 * shows a message or completes login directly. The task writes SessionState, syncs ServerClock,
 * saves the account list and calls finishLogin(true). The progress dialog, pinDialog and
 * fingerprint signal are shared by all these callbacks, and getFlags tears them down together with
 * the activity lifecycle listener.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.component.BackBlockingDialog;
import com.teltanor.etrade.th.MainActivity;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.DeviceInfo;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.common.ServerClock;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.developer.SecretTapListener;
import com.teltanor.etrade.th.model.Pair;
import com.teltanor.etrade.th.records.DetailMessage;
import com.teltanor.etrade.th.records.ExtendedMessage;
import com.teltanor.etrade.th.records.FooterMessage;
import com.teltanor.etrade.th.records.HeaderMessage;
import com.teltanor.etrade.th.records.KmmRequest.ResponseListener;
import com.teltanor.etrade.th.records.SessionMessage;
import com.teltanor.etrade.th.records.TextRecordCodec;
import com.teltanor.etrade.th.screen.FunctionScreen;
import com.teltanor.transport.Packet;
import com.teltanor.transport.Subscription;

import java.util.ArrayList;
import java.util.List;

public final class LoginFunction extends ScreenFunction {

	/**
	 * The two extra entries appended to the account popup. The click handler tells them apart by
	 * reference, so they must be these exact String instances and not equal copies.
	 */
	private final String otherAccountLabel;
	private final String clearAccountLabel;

	private CheckBox rememberCheck;
	/**
	 * Saved account names in the order read from the "Accounts" preference. The first entry is
	 * prefilled into the form, and the popup lists them above the two labels.
	 */
	private List<String> accounts = new ArrayList<String>();
	/**
	 * Kept so a second tap on the account button is ignored while the popup shows, and so the back
	 * handler can dismiss it.
	 */
	ListPopupWindow accountPopup;
	/**
	 * Each service object sends one kind of request, and all six are reset in getFlags. These
	 * field initializers read screen.activity, so they depend on screen being set by the time the
	 * super constructor returns.
	 */
	private DetailMessage loginService = new DetailMessage(screen.activity, screen.screenType);
	ExtendedMessage fingerprintService = new ExtendedMessage(screen.activity, screen.screenType);
	private HeaderMessage changePinService = new HeaderMessage(screen.activity, screen.screenType);
	private FooterMessage changePasswordService = new FooterMessage(screen.activity, screen.screenType);
	private TextRecordCodec agreementService = new TextRecordCodec(screen.activity, screen.screenType);
	SessionMessage agreementAcceptService = new SessionMessage(screen.activity, screen.screenType);

	private ImageButton accountButton;
	EditText accountInput;
	EditText passwordInput;
	private Button loginButton;
	private Button cancelButton;
	/**
	 * Holds whichever of the PIN, password-change or agreement dialogs was shown last. The PIN and
	 * password tasks dismiss it before opening their own dialog.
	 */
	Dialog pinDialog;
	private TextView trialText;
	private TextView forgetPasswordText;
	private TextView telText;
	private TextView webText;
	private TextView versionText;
	private TextView versionIdentifyText;
	/**
	 * Created once by showProgress and reused afterwards. It also acts as the busy flag that stops
	 * a second login request while one is in flight.
	 */
	BackBlockingDialog progressDialog;

	Dialog fingerprintDialog;
	/**
	 * Signal for the current fingerprint authentication. It is null when the permission or the
	 * fingerprint service was missing at the time the prompt was started.
	 */
	CancellationSignal fingerprintSignal;

	public LoginFunction(FunctionScreen screen, ViewGroup container) {
		super(screen, container);
		// Builds the whole view before the two labels below are assigned. This works because the
		// labels are only read inside click callbacks, which cannot fire during construction.
		this.rootView3 = this.hideKeyboard();
		this.otherAccountLabel = screen.activity.getString(R.string.login_input_other_account);
		this.clearAccountLabel = screen.activity.getString(R.string.login_clear_account);
	}

	@Override
	public boolean consumeEvent(ScreenFunction sender, ScreenEventType event, Object state) {
		// Only Login events are claimed by this function, and every other event type is left for
		// other handlers.
		if (event == ScreenEvent.ScreenEventType.Login)
			return true;
		return false;
	}

	@Override
	public boolean getBackgroundMode() {
		// The first back press only closes an open account popup. Any later press leaves the login
		// screen. The method always returns true, so back is never passed further.
		if (accountPopup != null && accountPopup.isShowing()) {
			accountPopup.dismiss();
			return true;
		}

		this.closeLogin();
		return true;
	}

	@Override
	protected View hideKeyboard() {
		// Inflates the login layout, binds the views and wires every listener. It prefills a
		// remembered account, may start the fingerprint prompt, and returns the root view to the
		// constructor.
		View root = LayoutInflater.from(this.screen.activity).inflate(R.layout.function_login, this.container, false);
		this.accountInput = (EditText) root.findViewById(R.id.et_user);
		this.accountButton = (ImageButton) root.findViewById(R.id.ib_user);
		this.passwordInput = (EditText) root.findViewById(R.id.et_password);
		this.rememberCheck = (CheckBox) root.findViewById(R.id.cb_remember);
		this.loginButton = (Button) root.findViewById(R.id.btn_login);
		this.cancelButton = (Button) root.findViewById(R.id.btn_cancel);
		this.trialText = (TextView) root.findViewById(R.id.tv_trial);
		this.forgetPasswordText = (TextView) root.findViewById(R.id.tv_forget_pwd);
		this.telText = (TextView) root.findViewById(R.id.tv_tel);
		this.webText = (TextView) root.findViewById(R.id.tv_web);
		this.versionText = (TextView) root.findViewById(R.id.tv_version);
		this.versionIdentifyText = (TextView) root.findViewById(R.id.tv_version_identify);

		this.telText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Any failure to start the call is shown as an error dialog instead of being
					// thrown. This includes a SecurityException when phone-call permission is
					// missing.
					Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:02-5550100"));
					screen.activity.startActivity(intent);
				} catch (Exception e) {
					Dialogs.showErrorDialog(screen.activity, null, e.getMessage(), null);
				}
			}
		});

		this.webText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// The web base URL is substituted into a format string from AppConfig. The
					// forgot-password, trial and disclaimer links below are built the same way.
					String url = String.format(AppConfig.websiteUrlFormat, AppConfig.webBaseUrl);
					Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
					screen.activity.startActivity(intent);
				} catch (Exception e) {
					Dialogs.showErrorDialog(screen.activity, null, e.getMessage(), null);
				}
			}
		});

		String versionName = DeviceInfo.getVersionName(this.screen.activity);
		// The version label gets the "(Unsigned)" suffix whenever the signature check fails.
		if (!DeviceInfo.isSignatureValid(screen.activity)) {
			versionName += "(Unsigned)";
		}

		String versionText = this.screen.activity.getString(R.string.login_kgi4, versionName);
		this.versionText.setText(versionText);
		this.versionText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String title = LoginFunction.this.screen.activity.getResources().getString(R.string.login_disclaimer);
				String url = String.format(AppConfig.disclaimerUrlFormat, AppConfig.webBaseUrl);
				// Opens the disclaimer in the in-app web screen by dispatching OpenCommonWeb with
				// a Pair holding the title and the URL.
				LoginFunction.this.dispatchEvent(LoginFunction.this, ScreenEventType.OpenCommonWeb, new Pair(title, url));
			}
		});

		String testMessage = null;
		// Builds the identification label. A host or port that differs from the built-in pair adds
		// "Test Version(sessionId)". A different web base URL is added on its own line, or stands
		// alone. When nothing differs, the label is hidden.
		if (!AppConfig.serverHost.equals("trade.example") || AppConfig.serverPort != 443) {
			testMessage = String.format("Test Version(%s)", AppConfig.sessionId);
		}

		if (!AppConfig.webBaseUrl.equals("https://web.example/portal")) {
			if (testMessage != null) {
				testMessage += "\n" + AppConfig.webBaseUrl;
			}
			else {
				testMessage = AppConfig.webBaseUrl;
			}
		}

		if (testMessage != null) {
			this.versionIdentifyText.setText(testMessage);
			this.versionIdentifyText.setVisibility(View.VISIBLE);
		}
		else {
			this.versionIdentifyText.setVisibility(View.GONE);
		}

		this.accountButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ignores a tap while a popup is still showing, so popups never stack.
				if (LoginFunction.this.accountPopup != null && LoginFunction.this.accountPopup.isShowing())
					return;

				final ListPopupWindow popup = new ListPopupWindow(LoginFunction.this.screen.activity);
				popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						String account = (String) parent.getItemAtPosition(position);
						// Reference comparison against the label instances appended below. A saved
						// account whose text equals a label still falls through to the last
						// branch.
						if (account == LoginFunction.this.otherAccountLabel) {
							LoginFunction.this.accountInput.setText("");
							LoginFunction.this.passwordInput.setText("");
							LoginFunction.this.accountInput.requestFocus();
							InputMethodManager inputMethodManager = (InputMethodManager) LoginFunction.this.screen.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
							inputMethodManager.showSoftInput(LoginFunction.this.accountInput, InputMethodManager.SHOW_IMPLICIT);
						} else if (account == LoginFunction.this.clearAccountLabel) {
							LoginFunction.this.accountInput.setText("");
							LoginFunction.this.passwordInput.setText("");
							// Empties the in-memory list and also writes an empty "Accounts"
							// value. Passing "" with remember false lets saveAccounts keep
							// nothing.
							accounts.clear();
							saveAccounts("", false);
						} else {
							// Picking a saved account fills in the name and clears the password,
							// so a password from another account is never reused.
							LoginFunction.this.accountInput.setText(account);
							LoginFunction.this.passwordInput.setText("");
						}
						popup.dismiss();
					}
				});
				// Works on a copy, so the two labels never enter the accounts list itself.
				List<String> values = new ArrayList<String>(LoginFunction.this.accounts);
				values.add(LoginFunction.this.otherAccountLabel);
				values.add(LoginFunction.this.clearAccountLabel);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(LoginFunction.this.screen.activity, R.layout.my_dropdown, values);
				popup.setAdapter(adapter);
				popup.setAnchorView(LoginFunction.this.accountInput);
				// Makes the popup the same width as the account field it drops down from.
				popup.setWidth(accountInput.getWidth());
				popup.show();
				LoginFunction.this.accountPopup = popup;
			}
		});

		// 按下密碼輸入框的 Done 時就幫他登入
		this.passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action on the password field hides the keyboard and clicks login.
				// Returning true marks the action as handled.
				InputMethodManager inputMethodManager = (InputMethodManager) LoginFunction.this.screen.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				LoginFunction.this.loginButton.performClick();
				return true;
			}
		});
		SecretTapListener tapListener = new SecretTapListener(this.screen.activity);
		this.passwordInput.setOnTouchListener(tapListener);

		this.loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the stored fingerprint credential and sets defaultSort to 0 before any
				// validation. Even a click with an empty field therefore turns off fingerprint
				// login until a fingerprint reply stores a new credential.
				SharedPreferences preferences = LoginFunction.this.screen.activity.getSharedPreferences("Common", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.remove("FingerprintLoginEnable");
				editor.remove("FingerprintData");
				editor.remove("FingerprintAccount");
				editor.commit();
				AppConfig.defaultSort = 0;

				final String username = LoginFunction.this.accountInput.getText().toString();
				// Empty name or password stops here with a message, and no progress dialog or
				// request is started.
				if (username.equals("")) {
					Dialogs.showMessage(screen.activity, R.string.error_empty_account);
					return;
				}

				final String password = LoginFunction.this.passwordInput.getText().toString();
				if (password.equals("")) {
					Dialogs.showMessage(screen.activity, R.string.error_empty_password);
					return;
				}

				// A progress dialog that is still showing means a request is in flight, so the
				// click is ignored instead of sending a second login.
				if (LoginFunction.this.progressDialog != null && LoginFunction.this.progressDialog.isShowing()) {
					return;
				}

				LoginFunction.this.showProgress();
				// Builds the login record that is passed on to every later step: the agreement
				// request, the PIN and password tasks, and the SessionState write.
				final FixedRecord loginInfo = new FixedRecord('I', username, (char) 0, "");
				Subscription.send(loginInfo.toBytes(), password.getBytes());
				// hideProgress runs both in onFinish and after the reply is parsed. It does
				// nothing when the dialog is already hidden, so the order of the two calls does
				// not matter.
				LoginFunction.this.loginService.send(DetailMessage.serialize(loginInfo, password, DeviceInfo.getVersionName(screen.activity)), new ResponseListener() {

					@Override
					public void onFinish() {
						LoginFunction.this.hideProgress();
					}

					@Override
					public void onResult(final Packet packet) {
						WorkerPool.execute(new Runnable() {
							@Override
							public void run() {
								// Parsing happens on a WorkerPool thread. All view and dialog work
								// is then posted back with runOnUiThread.
								final DetailMessage.Document response = DetailMessage.parse(packet.payload);
								LoginFunction.this.screen.activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										LoginFunction.this.hideProgress();
										// Each reply name chooses the task to run after the
										// agreement check. A000 opens the password dialog, A009
										// the PIN dialog, A011 a message, and 0000 completes login
										// at once. Any other name shows a failure dialog with the
										// name and symbol and goes no further.
										if (response.name.equals("A000")) {
											Runnable next = new SetPasswordDialogTask(loginInfo, password, response);
											ensureAgreement(loginInfo, response.count, next);
										} else if (response.name.equals("A009")) {
											Runnable next = new SetPinDialogTask(loginInfo, response);
											ensureAgreement(loginInfo, response.count, next);
										} else if (response.name.equals("A011")) {
											Runnable next = new ShowMessageTask(loginInfo, response);
											ensureAgreement(loginInfo, response.count, next);
										} else if (!response.name.equals("0000")) {
											Dialogs.showErrorDialog(LoginFunction.this.screen.activity, null, LoginFunction.this.screen.activity.getString(R.string.login_fail, response.name, response.symbol), null);
										} else {
											Runnable next = new LoginSuccessTask(loginInfo, response);
											ensureAgreement(loginInfo, response.count, next);
										}
									}
								});
							}
						});
					}
				});
			}
		});

		this.cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LoginFunction.this.closeLogin();
			}
		});

		this.forgetPasswordText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					String url = String.format(AppConfig.forgetPasswordUrlFormat, AppConfig.webBaseUrl);
					Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
					screen.activity.startActivity(intent);
				} catch (Exception e) {
					Dialogs.showErrorDialog(screen.activity, null, e.getMessage(), null);
				}
			}
		});

		this.trialText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					String url = String.format(AppConfig.trialUrlFormat, AppConfig.webBaseUrl);
					Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
					screen.activity.startActivity(intent);
				} catch (Exception e) {
					Dialogs.showErrorDialog(screen.activity, null, e.getMessage(), null);
				}
			}
		});

		// Must run before the prefill check below, which reads the loaded list.
		this.loadAccounts();

		SessionState state = SessionState.getInstance();
		MainActivity activity = (MainActivity) state.activity;
		// Registered here and removed again in getFlags, so pause and restart stop and restart the
		// fingerprint prompt only while this screen exists.
		activity.lifecycleListeners.add(this.activityListener);

		if (!this.accounts.isEmpty()) {
			// The most recently saved account comes first, because saveAccounts puts the
			// remembered account at the front. The remember box is ticked since the list is
			// non-empty.
			this.accountInput.setText(this.accounts.get(0));
			this.rememberCheck.setChecked(true);
			// Posted to the handler so the fingerprint prompt opens after construction has
			// finished rather than while the view is still being built.
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					// The prompt opens only when defaultSort is 1, fingerprint is ready, a
					// credential is stored, and the stored account equals the prefilled name. For
					// example, a stored account "X" with "Y" in the field means no prompt.
					if (AppConfig.defaultSort == 1 && DeviceInfo.isFingerprintReady(screen.activity, false)) {
						SharedPreferences preferences = LoginFunction.this.screen.activity.getSharedPreferences("Common", Context.MODE_PRIVATE);
						String data = preferences.getString("FingerprintData", null);
						String account = preferences.getString("FingerprintAccount", null);
						if (data != null && account != null && account.equals(accountInput.getText().toString())) {
							try {
								// Cancels any earlier authentication so that only one is ever
								// active.
								if (fingerprintSignal != null && !fingerprintSignal.isCanceled()) {
									fingerprintSignal.cancel();
								}

								Context context = screen.activity;
								FingerprintManager.AuthenticationCallback callback = new FingerprintManager.AuthenticationCallback() {
									@Override
									public void onAuthenticationError(int code, CharSequence message) {
										// A cancel error comes from our own cancel calls: the
										// button, back, pause or dismiss. It closes the prompt
										// quietly, while any other error is shown.
										if (code != FingerprintManager.FINGERPRINT_ERROR_CANCELED)
											Dialogs.showErrorDialog(screen.activity, null, message.toString(), null);
										dismissFingerprint();
									}

									@Override
									public void onAuthenticationFailed() {
										Vibrator vibrator = (Vibrator) screen.activity.getSystemService(Context.VIBRATOR_SERVICE);
										// A non-matching finger only vibrates for 100 ms. The
										// prompt stays open for another try.
										vibrator.vibrate(100);
									}

									@Override
									public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
										dismissFingerprint();

										final String username = account;

										// Same in-flight guard as the login button. The
										// fingerprint prompt is already dismissed at this point.
										if (LoginFunction.this.progressDialog != null && LoginFunction.this.progressDialog.isShowing()) {
											return;
										}

										LoginFunction.this.showProgress();
										final FixedRecord record = new FixedRecord('I', username, (char) 0, "");
										// The stored credential takes the place of the typed
										// password. It is passed to Subscription and to the
										// request just as the password is in the typed path.
										final String password = data;
										Subscription.send(record.toBytes(), password.getBytes());
										final boolean bindFingerprint = true;
										// Unlike the typed path, this request also carries the
										// Android ID. Its reply is parsed into the same Document
										// type, so the branching below mirrors the typed path.
										LoginFunction.this.fingerprintService.send(ExtendedMessage.serialize(record, DeviceInfo.getAndroidId(screen.activity), password, DeviceInfo.getVersionName(screen.activity)), new ResponseListener() {

											@Override
											public void onFinish() {
												LoginFunction.this.hideProgress();
											}

											@Override
											public void onResult(final Packet packet) {
												WorkerPool.execute(new Runnable() {
													@Override
													public void run() {
														final DetailMessage.Document response = ExtendedMessage.parse(packet.payload);
														LoginFunction.this.screen.activity.runOnUiThread(new Runnable() {

															@Override
															public void run() {
																LoginFunction.this.hideProgress();
																// A non-empty remark is passed to Subscription with
																// the record. The A000 branch then passes the
																// remark, not the stored credential, to the password
																// dialog task.
																if (bindFingerprint && !response.remark.isEmpty()) {
																	Subscription.send(record.toBytes(), response.remark.getBytes());
																}
																if (response.name.equals("A000")) {
																	Runnable next = new SetPasswordDialogTask(record, response.remark, response);
																	ensureAgreement(record, response.count, next);
																} else if (response.name.equals("A009")) {
																	Runnable next = new SetPinDialogTask(record, response);
																	ensureAgreement(record, response.count, next);
																} else if (response.name.equals("A011")) {
																	Runnable next = new ShowMessageTask(record, response);
																	ensureAgreement(record, response.count, next);
																} else if (!response.name.equals("0000")) {
																	Dialogs.showErrorDialog(LoginFunction.this.screen.activity, null, LoginFunction.this.screen.activity.getString(R.string.login_fail, response.name, response.symbol), null);
																} else {
																	Runnable next = new LoginSuccessTask(record, response);
																	ensureAgreement(record, response.count, next);
																}

																// A non-empty currency field replaces the stored
																// credential and binds it to this account. This runs
																// whatever reply name came back.
																if (bindFingerprint && response.currency != null && !response.currency.isEmpty()) {
																	SharedPreferences preferences = LoginFunction.this.screen.activity.getSharedPreferences("Common", Context.MODE_PRIVATE);
																	SharedPreferences.Editor editor = preferences.edit();
																	editor.putString("FingerprintData", response.currency);
																	editor.putString("FingerprintAccount", record.code);
																	editor.commit();
																}
															}
														});
													}
												});
											}
										});
									}
								};

								CancellationSignal signal = null;
								// Without the permission or the service, signal stays null and no
								// authentication starts, but the dialog below is still shown.
								if (ContextCompat.checkSelfPermission(context, "android.permission.USE_FINGERPRINT") == PackageManager.PERMISSION_GRANTED) {
									if ((context.getSystemService(Context.FINGERPRINT_SERVICE)) != null) {
										FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
										signal = new CancellationSignal();
										fingerprintManager.authenticate(null, signal, 0, callback, null);
									}
								}

								fingerprintSignal = signal;

								// The cancel button, back and dismiss all cancel the signal, so
								// authentication never outlives its dialog.
								AlertDialog.Builder builder = new AlertDialog.Builder(screen.activity);
								builder.setNegativeButton(R.string.cancel, new Dialog.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										fingerprintSignal.cancel();
									}
								});
								builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										fingerprintSignal.cancel();
									}
								});
								builder.setOnDismissListener(new Dialog.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										if (!fingerprintSignal.isCanceled()) {
											fingerprintSignal.cancel();
										}
									}
								});
								AlertDialog dialog = builder.create();
								dialog.setView(LayoutInflater.from(screen.activity).inflate(R.layout.function_login_fingerprint, null), 0, 0, 0, 0);
								// A touch outside cannot close the prompt. Only the cancel button,
								// back, or a callback can close it.
								dialog.setCanceledOnTouchOutside(false);
								dialog.show();
								fingerprintDialog = dialog;
							} catch (Exception e) {
								// Any exception while setting up the prompt is only printed, and
								// the user can still log in by password.
								e.printStackTrace();
							}
						}
					}
				}
			});
		}
		return root;
	}

	/**
	 * Splits the stored value on ';' and skips empty parts. "A;;B" gives [A, B], and a missing key
	 * gives "", which splits to [""] and leaves the list empty.
	 */
	private void loadAccounts() {
		SharedPreferences preferences = this.screen.activity.getSharedPreferences("Common", Context.MODE_PRIVATE);
		String usernameText = preferences.getString("Accounts", "");
		String[] userNames = usernameText.split(";");
		for (int i = 0; i < userNames.length; i++) {
			if (!userNames[i].equals("")) {
				this.accounts.add(userNames[i]);
			}
		}
	}

	/**
	 * Rewrites the stored list and leaves the in-memory list alone. With accounts [A, B, C],
	 * saveAccounts("B", true) stores "B;A;C" and saveAccounts("B", false) stores "A;C". This drops
	 * B and puts a remembered account first, never twice.
	 */
	private void saveAccounts(String account, boolean remember) {
		String usernames = "";
		if (remember) {
			usernames = account;
		}
		for (int i = 0; i < this.accounts.size(); i++) {
			String temp = this.accounts.get(i);
			if (!temp.equals(account)) {
				if (usernames.equals("")) {
					usernames += temp;
				} else {
					usernames += ";" + temp;
				}
			}
		}
		SharedPreferences preferences = this.screen.activity.getSharedPreferences("Common", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("Accounts", usernames);
		editor.commit();
	}

	private void closeLogin() {
		// Leaves the login screen with finishLogin(false). This is the path used by cancel and
		// back.
		this.screen.functionEvents.finishLogin(false);
	}

	/**
	 * Shows the reply's symbol text in a confirm dialog. Only after it is confirmed does it commit
	 * the session and finish login, as LoginSuccessTask does.
	 */
	final class ShowMessageTask implements Runnable {

		FixedRecord loginInfo;
		DetailMessage.Document response;

		public ShowMessageTask(FixedRecord loginInfo, DetailMessage.Document response) {
			this.loginInfo = loginInfo;
			this.response = response;
		}

		@Override
		public void run() {
			Dialogs.showConfirmDialog(screen.activity, null, this.response.symbol, new Runnable() {
				@Override
				public void run() {
					SessionState.getInstance().accountNo = ShowMessageTask.this.loginInfo.code;
					SessionState.getInstance().items = ShowMessageTask.this.response.entries;
					SessionState.getInstance().sessionKey = ShowMessageTask.this.response.market;
					ServerClock.syncServerTime(ShowMessageTask.this.response.date);
					LoginFunction.this.saveAccounts(ShowMessageTask.this.loginInfo.code, LoginFunction.this.rememberCheck.isChecked());
					LoginFunction.this.screen.functionEvents.finishLogin(true);
				}
			});
		}
	}

	/**
	 * Asks for a new PIN after a login whose reply requires one. Setting the PIN, failing to set
	 * it, or cancelling all end in a finished login, so the PIN step can always be skipped.
	 */
	final class SetPinDialogTask implements Runnable {

		FixedRecord loginInfo;
		DetailMessage.Document response;

		public SetPinDialogTask(FixedRecord loginInfo, DetailMessage.Document response) {
			this.loginInfo = loginInfo;
			this.response = response;
		}

		@Override
		public void run() {
			// Dismisses any earlier dialog held in pinDialog so that two of these dialogs never
			// stack.
			if (LoginFunction.this.pinDialog != null && LoginFunction.this.pinDialog.isShowing()) {
				LoginFunction.this.pinDialog.dismiss();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(LoginFunction.this.screen.activity);
			View view = LayoutInflater.from(LoginFunction.this.screen.activity).inflate(R.layout.function_login_set_pin, null);
			final EditText newPinEdit = (EditText) view.findViewById(R.id.et_newpin);
			final EditText confirmPinEdit = (EditText) view.findViewById(R.id.et_confirmpin);
			View titleView = Dialogs.createIconTextView(LoginFunction.this.screen.activity, LoginFunction.this.screen.activity.getString(R.string.login_set_pin_title), 0);
			builder.setCustomTitle(titleView);
			// The positive button starts with no listener and gets one after show(). This stops
			// AlertDialog from auto-dismissing, so the dialog stays open when validation fails.
			builder.setPositiveButton(R.string.ok, null);
			// Cancelling skips the PIN change but still commits the session and finishes login.
			builder.setNegativeButton(R.string.cancel, new Dialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					SessionState.getInstance().accountNo = SetPinDialogTask.this.loginInfo.code;
					SessionState.getInstance().items = SetPinDialogTask.this.response.entries;
					SessionState.getInstance().sessionKey = SetPinDialogTask.this.response.market;
					ServerClock.syncServerTime(SetPinDialogTask.this.response.date);
					LoginFunction.this.saveAccounts(SetPinDialogTask.this.loginInfo.code, LoginFunction.this.rememberCheck.isChecked());
					LoginFunction.this.screen.functionEvents.finishLogin(true);
				}
			});
			final AlertDialog dialog = builder.create();
			dialog.setView(view, 0, 0, 0, 0);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			LoginFunction.this.pinDialog = dialog;
			// The title view only has layout params after show() has attached it. That is why its
			// height is set to MATCH_PARENT here and not before.
			ViewGroup.LayoutParams layoutParams = titleView.getLayoutParams();
			layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			titleView.setLayoutParams(layoutParams);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String newPin = newPinEdit.getText().toString();
					String confirmPin = confirmPinEdit.getText().toString();
					// Checks run in order: empty new PIN, then an empty or differing confirmation,
					// then length. For example, "12345" confirmed as "12345" passes the first two
					// and fails on length, because exactly 6 characters are needed.
					if (newPin.equals("")) {
						Dialogs.showErrorDialog(LoginFunction.this.screen.activity, null, LoginFunction.this.screen.activity.getString(R.string.setting_account_change_pin_input_error), null);
						newPinEdit.requestFocus();
					} else if (confirmPin.equals("") || !confirmPin.equals(newPin)) {
						Dialogs.showErrorDialog(LoginFunction.this.screen.activity, null, LoginFunction.this.screen.activity.getString(R.string.setting_account_change_pin_input_error2), null);
						confirmPinEdit.requestFocus();
					} else if (newPin.length() != 6) {
						Dialogs.showErrorDialog(LoginFunction.this.screen.activity, null, LoginFunction.this.screen.activity.getString(R.string.setting_account_change_pin_input_error), null);
						newPinEdit.requestFocus();
					} else {
						dialog.dismiss();
						// Sends the new PIN twice along with the login record, after closing the
						// dialog so it cannot be submitted again.
						LoginFunction.this.changePinService.send(HeaderMessage.serialize('0', SetPinDialogTask.this.loginInfo, newPin, newPin), new ResponseListener() {

							@Override
							public void onFinish() {
							}

							@Override
							public void onResult(final Packet packet) {
								LoginFunction.this.screen.activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The reply is parsed directly on the UI thread here, with
										// no WorkerPool step as in the login reply.
										HeaderMessage.Header document = HeaderMessage.parse(packet.payload);
										if (document.code.equals("0000")) {
											Dialogs.showConfirmDialog(LoginFunction.this.screen.activity, null, LoginFunction.this.screen.activity.getString(R.string.setting_account_change_pin_success), new Runnable() {
												@Override
												public void run() {
													SessionState.getInstance().accountNo = SetPinDialogTask.this.loginInfo.code;
													SessionState.getInstance().items = SetPinDialogTask.this.response.entries;
													SessionState.getInstance().sessionKey = SetPinDialogTask.this.response.market;
													ServerClock.syncServerTime(SetPinDialogTask.this.response.date);
													LoginFunction.this.saveAccounts(SetPinDialogTask.this.loginInfo.code, LoginFunction.this.rememberCheck.isChecked());
													LoginFunction.this.screen.functionEvents.finishLogin(true);
												}
											});
										} else {
											// A failed PIN change shows the server text and code.
											// Once that dialog is closed, login still completes.
											Dialogs.showErrorDialog(LoginFunction.this.screen.activity, null, LoginFunction.this.screen.activity.getString(R.string.setting_account_change_pin_fail, document.text, document.code), new Runnable() {
												@Override
												public void run() {
													SessionState.getInstance().accountNo = SetPinDialogTask.this.loginInfo.code;
													SessionState.getInstance().items = SetPinDialogTask.this.response.entries;
													SessionState.getInstance().sessionKey = SetPinDialogTask.this.response.market;
													ServerClock.syncServerTime(SetPinDialogTask.this.response.date);
													LoginFunction.this.saveAccounts(SetPinDialogTask.this.loginInfo.code, LoginFunction.this.rememberCheck.isChecked());
													LoginFunction.this.screen.functionEvents.finishLogin(true);
												}
											});
										}
									}
								});
							}
						});
					}
				}
			});
			// Posted so focus and the keyboard are requested after the dialog has been laid out.
			newPinEdit.post(new Runnable() {

				@Override
				public void run() {
					newPinEdit.requestFocus();
					InputMethodManager inputMethodManager = (InputMethodManager) LoginFunction.this.screen.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.toggleSoftInputFromWindow(newPinEdit.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			});
		}
	}

	/**
	 * Shows a password-change dialog after a login whose reply requires it. No branch here calls
	 * finishLogin, so the user stays on the login screen and must log in again.
	 */
	final class SetPasswordDialogTask implements Runnable {

		private FixedRecord loginInfo;
		private String account;
		private DetailMessage.Document response;

		public SetPasswordDialogTask(FixedRecord loginInfo, String password, DetailMessage.Document response) {
			this.loginInfo = loginInfo;
			// Despite its name, this field holds the password given to the constructor. It is
			// passed to FooterMessage.serialize along with the new password.
			this.account = password;
			this.response = response;
		}

		@Override
		public void run() {
			if (LoginFunction.this.pinDialog != null && LoginFunction.this.pinDialog.isShowing()) {
				LoginFunction.this.pinDialog.dismiss();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(LoginFunction.this.screen.activity);
			View view = LayoutInflater.from(LoginFunction.this.screen.activity).inflate(R.layout.function_login_set_pwd, null);
			final EditText newPwdEdit = (EditText) view.findViewById(R.id.et_newpwd);
			final EditText confirmPwdEdit = (EditText) view.findViewById(R.id.et_confirmpwd);
			View titleView = Dialogs.createIconTextView(LoginFunction.this.screen.activity, LoginFunction.this.screen.activity.getString(R.string.setting_account_change_pwd), 0);
			builder.setCustomTitle(titleView);
			builder.setPositiveButton(R.string.ok, null);
			// Cancel just closes the dialog, and the user stays on the login screen.
			builder.setNegativeButton(R.string.cancel, null);
			final AlertDialog dialog = builder.create();
			dialog.setView(view, 0, 0, 0, 0);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			LoginFunction.this.pinDialog = dialog;
			ViewGroup.LayoutParams layoutParams = titleView.getLayoutParams();
			layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			titleView.setLayoutParams(layoutParams);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String newPwd = newPwdEdit.getText().toString();
					String confirmPwd = confirmPwdEdit.getText().toString();
					if (newPwd.equals("")) {
						Dialogs.showErrorDialog(LoginFunction.this.screen.activity, null, LoginFunction.this.screen.activity.getString(R.string.setting_account_change_pwd_input_error), null);
						newPwdEdit.requestFocus();
					} else if (confirmPwd.equals("") || !confirmPwd.equals(newPwd)) {
						Dialogs.showErrorDialog(LoginFunction.this.screen.activity, null, LoginFunction.this.screen.activity.getString(R.string.setting_account_change_pwd_input_error2), null);
						confirmPwdEdit.requestFocus();
					} else if (newPwd.length() < 6) {
						Dialogs.showErrorDialog(LoginFunction.this.screen.activity, null, LoginFunction.this.screen.activity.getString(R.string.setting_account_change_pwd_input_error4), null);
						newPwdEdit.requestFocus();
					} else {
						dialog.dismiss();
						LoginFunction.this.changePasswordService.send(FooterMessage.serialize(SetPasswordDialogTask.this.loginInfo, SetPasswordDialogTask.this.account, newPwd), new ResponseListener() {

							@Override
							public void onFinish() {
							}

							@Override
							public void onResult(final Packet packet) {
								LoginFunction.this.screen.activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										FooterMessage.Footer document = FooterMessage.parse(packet.payload);
										if (document.code.equals("0000")) {
											// Success only shows a confirmation with no follow-up
											// action, so the login is not completed from here.
											Dialogs.showConfirmDialog(LoginFunction.this.screen.activity, null, LoginFunction.this.screen.activity.getString(R.string.setting_account_change_pwd_success2), null);
										} else {
											Dialogs.showErrorDialog(LoginFunction.this.screen.activity, null, LoginFunction.this.screen.activity.getString(R.string.setting_account_change_pwd_fail, document.text, document.code), null);
										}
									}
								});
							}
						});
					}
				}
			});
			newPwdEdit.post(new Runnable() {

				@Override
				public void run() {
					newPwdEdit.requestFocus();
					InputMethodManager inputMethodManager = (InputMethodManager) LoginFunction.this.screen.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.toggleSoftInputFromWindow(newPwdEdit.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			});
		}
	}

	/**
	 * Commits a finished login. It stores account, items and session key, syncs the server clock,
	 * and saves the account list, keeping the name first when remember is ticked. Last of all it
	 * calls finishLogin(true). The PIN and message tasks repeat this sequence, so a change here
	 * has to be made in all of them.
	 */
	final class LoginSuccessTask implements Runnable {

		private DetailMessage.Document response;
		private FixedRecord loginInfo;

		public LoginSuccessTask(FixedRecord loginInfo, DetailMessage.Document response) {
			this.loginInfo = loginInfo;
			this.response = response;
		}

		@Override
		public void run() {
			SessionState.getInstance().accountNo = this.loginInfo.code;
			SessionState.getInstance().items = this.response.entries;
			SessionState.getInstance().sessionKey = this.response.market;
			ServerClock.syncServerTime(this.response.date);
			LoginFunction.this.saveAccounts(this.loginInfo.code, LoginFunction.this.rememberCheck.isChecked());
			LoginFunction.this.screen.functionEvents.finishLogin(true);
		}
	}

	/**
	 * Stops the fingerprint prompt when the activity pauses and starts it again on restart.
	 */
	private MainActivity.LifecycleListener activityListener = new MainActivity.LifecycleListener() {

		@Override
		public void pause() {
			cancelFingerprint();
		}

		@Override
		public void restart() {
			// Repeats the startup fingerprint flow. It uses the same conditions, the same reply
			// branching and the same credential update, but compares against whatever name is in
			// the field now.
			if (AppConfig.defaultSort == 1 && DeviceInfo.isFingerprintReady(screen.activity, false)) {
				SharedPreferences preferences = LoginFunction.this.screen.activity.getSharedPreferences("Common", Context.MODE_PRIVATE);
				String data = preferences.getString("FingerprintData", null);
				String account = preferences.getString("FingerprintAccount", null);
				if (data != null && account != null && account.equals(LoginFunction.this.accountInput.getText().toString())) {
					try {
						if (fingerprintSignal != null && !fingerprintSignal.isCanceled()) {
							fingerprintSignal.cancel();
						}

						Context context = screen.activity;
						FingerprintManager.AuthenticationCallback callback = new FingerprintManager.AuthenticationCallback() {
							@Override
							public void onAuthenticationError(int code, CharSequence message) {
								if (code != FingerprintManager.FINGERPRINT_ERROR_CANCELED)
									Dialogs.showErrorDialog(screen.activity, null, message.toString(), null);
								dismissFingerprint();
							}

							@Override
							public void onAuthenticationFailed() {
								Vibrator vibrator = (Vibrator) screen.activity.getSystemService(Context.VIBRATOR_SERVICE);
								vibrator.vibrate(100);
							}

							@Override
							public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
								dismissFingerprint();

								final String username = account;

								if (LoginFunction.this.progressDialog != null && LoginFunction.this.progressDialog.isShowing()) {
									return;
								}

								LoginFunction.this.showProgress();
								final FixedRecord record = new FixedRecord('I', username, (char) 0, "");
								final String password = data;
								// As at startup, the stored credential is used as the password for
								// this request.
								Subscription.send(record.toBytes(), password.getBytes());
								final boolean bindFingerprint = true;
								LoginFunction.this.fingerprintService.send(ExtendedMessage.serialize(record, DeviceInfo.getAndroidId(screen.activity), password, DeviceInfo.getVersionName(screen.activity)), new ResponseListener() {

									@Override
									public void onFinish() {
										LoginFunction.this.hideProgress();
									}

									@Override
									public void onResult(final Packet packet) {
										WorkerPool.execute(new Runnable() {
											@Override
											public void run() {
												final DetailMessage.Document response = ExtendedMessage.parse(packet.payload);
												LoginFunction.this.screen.activity.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														LoginFunction.this.hideProgress();
														// The remark is forwarded to Subscription and later
														// used by the password task, as in the startup flow.
														if (bindFingerprint && !response.remark.isEmpty()) {
															Subscription.send(record.toBytes(), response.remark.getBytes());
														}
														if (response.name.equals("A000")) {
															Runnable next = new SetPasswordDialogTask(record, response.remark, response);
															ensureAgreement(record, response.count, next);
														} else if (response.name.equals("A009")) {
															Runnable next = new SetPinDialogTask(record, response);
															ensureAgreement(record, response.count, next);
														} else if (response.name.equals("A011")) {
															Runnable next = new ShowMessageTask(record, response);
															ensureAgreement(record, response.count, next);
														} else if (!response.name.equals("0000")) {
															Dialogs.showErrorDialog(LoginFunction.this.screen.activity, null, LoginFunction.this.screen.activity.getString(R.string.login_fail, response.name, response.symbol), null);
														} else {
															Runnable next = new LoginSuccessTask(record, response);
															ensureAgreement(record, response.count, next);
														}

														// Replaces the stored credential whenever the reply
														// carries a non-empty currency value.
														if (bindFingerprint && response.currency != null && !response.currency.isEmpty()) {
															SharedPreferences preferences = LoginFunction.this.screen.activity.getSharedPreferences("Common", Context.MODE_PRIVATE);
															SharedPreferences.Editor editor = preferences.edit();
															editor.putString("FingerprintData", response.currency);
															editor.putString("FingerprintAccount", record.code);
															editor.commit();
														}
													}
												});
											}
										});
									}
								});
							}
						};

						// The signal stays null without the fingerprint permission or service, yet
						// the prompt dialog is still shown.
						CancellationSignal signal = null;
						if (ContextCompat.checkSelfPermission(context, "android.permission.USE_FINGERPRINT") == PackageManager.PERMISSION_GRANTED) {
							if ((context.getSystemService(Context.FINGERPRINT_SERVICE)) != null) {
								FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
								signal = new CancellationSignal();
								fingerprintManager.authenticate(null, signal, 0, callback, null);
							}
						}

						fingerprintSignal = signal;

						AlertDialog.Builder builder = new AlertDialog.Builder(screen.activity);
						builder.setNegativeButton(R.string.cancel, new Dialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								fingerprintSignal.cancel();
							}
						});
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								fingerprintSignal.cancel();
							}
						});
						builder.setOnDismissListener(new Dialog.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								if (!fingerprintSignal.isCanceled()) {
									fingerprintSignal.cancel();
								}
							}
						});
						AlertDialog dialog = builder.create();
						dialog.setView(LayoutInflater.from(screen.activity).inflate(R.layout.function_login_fingerprint, null), 0, 0, 0, 0);
						dialog.setCanceledOnTouchOutside(false);
						dialog.show();
						fingerprintDialog = dialog;
					} catch (Exception e) {
						// Setup failures are only printed, and password login is still possible.
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * Runs next at once when this account has already accepted the current agreement under the
	 * current app version. Otherwise it fetches the agreement text, shows it, and runs next only
	 * after the server confirms acceptance. Accepted state is stored per account in the
	 * "<code>_User" preferences.
	 */
	private void ensureAgreement(final FixedRecord record, final int version, final Runnable next) {
		SharedPreferences preferences = this.screen.activity.getSharedPreferences(record.code + "_User", 0);
		// A stored number below the reply's count forces the agreement. For example, stored 3 and
		// count 4 means it is shown. With stored 4 and count 4, it is still shown if the saved app
		// version differs from the current one.
		boolean updateNeeded = preferences.getInt("AgreementNo", -1) < version;
		if (!updateNeeded) {
			String versionName = preferences.getString("AgreementAppVersion", "");
			updateNeeded = !versionName.equals(DeviceInfo.getVersionName(screen.activity));
		}
		if (updateNeeded) {
			LoginFunction.this.showProgress();
			// The agreement request sends an empty body, and the reply carries the text to
			// display.
			this.agreementService.send(new byte[0], new ResponseListener() {

				@Override
				public void onFinish() {
					LoginFunction.this.hideProgress();
				}

				@Override
				public void onResult(final Packet packet) {
					WorkerPool.execute(new Runnable() {
						@Override
						public void run() {
							final TextRecordCodec.TextRecord textRecord = TextRecordCodec.parseText(packet.payload);
							LoginFunction.this.screen.activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									LoginFunction.this.hideProgress();

									AlertDialog.Builder builder = new AlertDialog.Builder(LoginFunction.this.screen.activity);
									View contentView = Dialogs.createTextView(LoginFunction.this.screen.activity, textRecord.text);
									((TextView)contentView).setMovementMethod(new ScrollingMovementMethod());
									TextView title = (TextView) Dialogs.createIconTextView(LoginFunction.this.screen.activity, LoginFunction.this.screen.activity.getString(R.string.login_agreement_title), 0);
									title.setGravity(Gravity.CENTER);
									title.setTypeface(title.getTypeface(), Typeface.BOLD);
									builder.setCustomTitle(title);
									// Closing without accepting clears the password and refocuses
									// it. next never runs, so the login does not go on.
									builder.setPositiveButton(R.string.close, new Dialog.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											passwordInput.setText("");
											passwordInput.requestFocus();
										}
									});
									// Accept starts with no listener and is overridden after
									// show(). The dialog then stays open until the server confirms
									// acceptance.
									builder.setNegativeButton(R.string.accept, null);
									builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

										@Override
										public void onCancel(DialogInterface dialog) {
											passwordInput.setText("");
											passwordInput.requestFocus();
										}
									});
									final AlertDialog dialog = builder.create();
									dialog.setView(contentView, 0, 0, 0, 0);
									dialog.setCanceledOnTouchOutside(false);
									dialog.show();
									// Stored in pinDialog, so a later PIN or password dialog
									// dismisses it before opening.
									LoginFunction.this.pinDialog = dialog;
									ViewGroup.LayoutParams layoutParams = title.getLayoutParams();
									layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
									title.setLayoutParams(layoutParams);
									dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// Splits the app version on dots. "2.15.3" gives major
											// 2 and minor 15, while "3" gives minor 0. The parts
											// must be plain numbers, and the second part must fit
											// in a byte.
											String[] versions = DeviceInfo.getVersionName(screen.activity).split("\\.");
											short major = Short.parseShort(versions[0]);
											byte minor = 0;
											if (versions.length > 1) {
												minor = Byte.parseByte(versions[1]);
											}
											LoginFunction.this.agreementAcceptService.send(SessionMessage.encode(record, DeviceInfo.getAndroidId(screen.activity), version, major, minor), new ResponseListener() {
												@Override
												public void onFinish() {
												}

												@Override
												public void onResult(final Packet packet) {
													WorkerPool.execute(new Runnable() {
														@Override
														public void run() {
															final SessionMessage.SessionRecord result = SessionMessage.decode(packet.payload);
															LoginFunction.this.screen.activity.runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	// After a successful accept, the agreement number
																	// and app version are saved first, then next runs,
																	// then the dialog closes. This lets the next login
																	// with the same values skip the agreement.
																	if (result.code.equals("0000")) {
																		SharedPreferences.Editor editor = LoginFunction.this.screen.activity.getSharedPreferences(record.code + "_User", Context.MODE_PRIVATE).edit();
																		editor.putInt("AgreementNo", version);
																		editor.putString("AgreementAppVersion", DeviceInfo.getVersionName(screen.activity));
																		editor.commit();
																		next.run();
																		dialog.dismiss();
																	} else {
																		// Any other result only shows its code. The
																		// agreement dialog stays open so the user can accept
																		// again.
																		Dialogs.showErrorDialog(LoginFunction.this.screen.activity, null, result.code, null);
																	}
																}
															});
														}
													});
												}
											});
										}
									});
								}
							});
						}
					});
				}
			});
		} else {
			// The agreement is already accepted for this number and version, so the login
			// continues at once.
			next.run();
		}
	}

	/**
	 * Closes the prompt dialog and also stops an authentication that is still running. Used on
	 * pause and in getFlags.
	 */
	private void cancelFingerprint() {
		dismissFingerprint();
		if (fingerprintSignal != null && !fingerprintSignal.isCanceled()) {
			fingerprintSignal.cancel();
		}
	}

	/**
	 * Only closes the dialog. Its dismiss listener then cancels the signal if it is still active.
	 */
	void dismissFingerprint() {
		if (fingerprintDialog != null && fingerprintDialog.isShowing()) {
			fingerprintDialog.dismiss();
		}
	}

	void showProgress() {
		// Built on first use and kept for the life of this function.
		if (progressDialog == null) {
			BackBlockingDialog dialog = new BackBlockingDialog(screen.activity);
			dialog.setMessage(screen.activity.getString(R.string.login_login_msg));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.interceptor = new BackBlockingDialog.BackInterceptor() {
				@Override
				public boolean shouldBlockBack() {
					// Back is always blocked while the progress dialog shows, and each attempt
					// sets the function's loading flag.
					screen.functionEvents.setFunctionLoading(true);
					return true;
				}
			};
			progressDialog = dialog;
		}
		// Calling it again while already showing does nothing, so nested steps can call it freely.
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	void hideProgress() {
		// Safe to call before any dialog exists or after it is hidden.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void getLayoutWidth() {
	}

	@Override
	public void getFlags() {
		this.loginService.reset();
		this.fingerprintService.reset();
		this.changePinService.reset();
		this.changePasswordService.reset();
		this.agreementService.reset();
		this.agreementAcceptService.reset();
		hideProgress();
		SessionState state = SessionState.getInstance();
		MainActivity activity = (MainActivity) state.activity;
		activity.lifecycleListeners.remove(this.activityListener);
		cancelFingerprint();
	}

	@Override
	public void destroy() {
	}
}
