/*
 * Lets the user pick a default trading account and change the login password or PIN. createView
 * fills an account spinner from the session's entries and wires two buttons. Each button opens a
 * dialog that checks the input; when the input is valid, it sends a request and shows the reply in
 * a confirm or error dialog. onShow compares the spinner against the last recorded position. On a
 * change it clears two session caches, stores the account as DefaultAccount and reloads it through
 * AppPreferences. The selectedPosition field is the state that createView and onShow share.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.AppPreferences;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.etrade.th.records.DetailMessage.Entry;
import com.teltanor.etrade.th.records.KmmRequest.ResponseListener;
import com.teltanor.etrade.th.records.FooterMessage;
import com.teltanor.etrade.th.records.HeaderMessage;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.List;

public final class AccountSettingScreen extends SearchPanel {

	private Spinner accountSpinner;

	Button changePwdButton;
	Button changePinButton;
	
	/**
	 * Kept so that a second tap on a button first dismisses the dialog it opened before, if that
	 * one is still showing, instead of stacking two dialogs.
	 */
	AlertDialog changePwdDialog;
	AlertDialog changePinDialog;

	/**
	 * Spinner index last treated as saved. onShow compares the spinner against it to detect a new
	 * choice, so every position the screen sets by itself must also be recorded here.
	 */
	private int selectedPosition = 0;
	
	public AccountSettingScreen(ScreenFunction screen) {
		super(screen);
	}

	@Override
	public View createView(ViewGroup container) {
		LayoutInflater inflater = LayoutInflater.from(screen.screen2.activity);
		View view = inflater.inflate(R.layout.function_0001_account2, container, false);

		accountSpinner = (Spinner) view.findViewById(R.id.sp_account);
		changePwdButton = (Button) view.findViewById(R.id.btn_changepwd);
		changePinButton = (Button) view.findViewById(R.id.btn_changepin);

		// One AccountItem per session entry, in the same order, so spinner index i refers to entry
		// i of SessionState items.
		List<AccountItem> accounts = new ArrayList<AccountItem>();
		List<Entry> items = SessionState.getInstance().items;
		for (int n = 0; n < items.size(); ++n) {
			accounts.add(new AccountItem(items.get(n).account));
		}

		ArrayAdapter<AccountItem> adapter = new ArrayAdapter<AccountItem>(screen.screen2.activity, android.R.layout.simple_spinner_item, accounts);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		accountSpinner.setAdapter(adapter);

		// Preselects the first account equal to AppConfig.pendingOrder and records that index in
		// selectedPosition, so onShow does not see the preselection as a user change. With no
		// match the spinner stays at index 0.
		if (AppConfig.pendingOrder != null) {
			for (int i = 0; i < accounts.size(); ++i) {
				if (accounts.get(i).account.equals(AppConfig.pendingOrder)) {
					accountSpinner.setSelection(i, true);
					selectedPosition = i;
					break;
				}
			}
		}
		
		changePwdButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field then points at the new dialog, so only one password dialog is open at
				// a time.
				if (changePwdDialog != null && changePwdDialog.isShowing())
					changePwdDialog.dismiss();

				AlertDialog.Builder builder = new AlertDialog.Builder(screen.screen2.activity);

				LayoutInflater inflater = LayoutInflater.from(screen.screen2.activity);
				View layout = inflater.inflate(R.layout.function_0001_account_change_pwd, null);
				final EditText oldPwdEdit = (EditText) layout.findViewById(R.id.et_oldpwd);
				final EditText newPwdEdit = (EditText) layout.findViewById(R.id.et_newpwd);
				final EditText confirmPwdEdit = (EditText) layout.findViewById(R.id.et_confirmpwd);

				View title = Dialogs.createIconTextView(screen.screen2.activity, screen.screen2.activity.getString(R.string.setting_account_change_pwd_title), 0);
				
				builder.setCustomTitle(title);
				// Null listeners still create the OK and Cancel buttons; OK gets its real listener
				// below, after show().
				builder.setPositiveButton(R.string.ok, null);
				builder.setNegativeButton(R.string.cancel, null);

				final AlertDialog dialog = builder.create();
				dialog.setView(layout, 0, 0, 0, 0);
				// A tap outside the dialog does not close it.
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();

				changePwdDialog = dialog;
			    
			    // Stretches the custom title view to the full height its parent gives it.
			    ViewGroup.LayoutParams params = title.getLayoutParams();
			    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			    title.setLayoutParams(params);
			    
				// Replace the default positive handler so the dialog stays open on validation errors
				Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				btnPositive.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Checks run in a fixed order and stop at the first failure, which shows
						// its message and focuses the field to correct. For example, old "abc123",
						// new "abc123", confirm "abc123" passes the empty and match checks but
						// fails the old-equals-new check. Only when all checks pass is the dialog
						// dismissed.
						String oldPwd = oldPwdEdit.getText().toString();
						String newPwd = newPwdEdit.getText().toString();
						String confirmPwd = confirmPwdEdit.getText().toString();

						if (oldPwd.equals("")) {
							Dialogs.showErrorDialog(screen.screen2.activity, null, screen.screen2.activity.getString(R.string.setting_account_change_pwd_input_error), null);
							oldPwdEdit.requestFocus();
							return;
						}

						if (newPwd.equals("")) {
							Dialogs.showErrorDialog(screen.screen2.activity, null, screen.screen2.activity.getString(R.string.setting_account_change_pwd_input_error), null);
							newPwdEdit.requestFocus();
							return;
						}

						if (confirmPwd.equals("") || !confirmPwd.equals(newPwd)) {
							Dialogs.showErrorDialog(screen.screen2.activity, null, screen.screen2.activity.getString(R.string.setting_account_change_pwd_input_error2), null);
							confirmPwdEdit.requestFocus();
							return;
						}

						if (oldPwd.equals(newPwd)) {
							Dialogs.showErrorDialog(screen.screen2.activity, null, screen.screen2.activity.getString(R.string.setting_account_change_pwd_input_error3), null);
							newPwdEdit.requestFocus();
							return;
						}

						// The minimum length is six characters: "abc12" (5) is rejected, "abc123"
						// (6) passes.
						if (newPwd.length() < 6) {
							Dialogs.showErrorDialog(screen.screen2.activity, null, screen.screen2.activity.getString(R.string.setting_account_change_pwd_input_error4), null);
							newPwdEdit.requestFocus();
							return;
						}

						dialog.dismiss();
						// The button stays disabled while the request is outstanding, so no second
						// change can start; onResult and onFinish both enable it again.
						changePwdButton.setEnabled(false);

						final FooterMessage footerRequest = new FooterMessage(screen.screen2.activity, screen.screen2.screenType);
						// The request carries a FixedRecord built from the session's account
						// number, plus the old and new password.
						footerRequest.send(FooterMessage.serialize(new FixedRecord('I', SessionState.getInstance().accountNo, ' ', ""), oldPwd, newPwd), new ResponseListener() {
							@Override
							public void onResult(final Packet packet) {
								// The request is reset before the reply is handled. All dialog and
								// view work is then posted with runOnUiThread, since Android views
								// may only be touched on the UI thread.
								footerRequest.reset();

								screen.screen2.activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										FooterMessage.Footer footer = FooterMessage.parse(packet.payload);
										// A reply code of "0000" counts as success. Any other code
										// is shown, together with the reply text, in the fail
										// message.
										if (footer.code.equals("0000")) {
											Dialogs.showConfirmDialog(screen.screen2.activity, null, screen.screen2.activity.getString(R.string.setting_account_change_pwd_success), null);
										} else {
											Dialogs.showErrorDialog(screen.screen2.activity, null, screen.screen2.activity.getString(R.string.setting_account_change_pwd_fail, footer.text, footer.code), null);
										}
										changePwdButton.setEnabled(true);
									}
								});
							}

							@Override
							public void onFinish() {
								// onFinish shows no message; it only resets the request and
								// enables the button again.
								footerRequest.reset();

								screen.screen2.activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										changePwdButton.setEnabled(true);
									}
								});
							}
						});
					}
				});

				// Posting defers focus and the keyboard until the dialog's views are attached, so
				// the window token used to toggle the soft keyboard is available.
				oldPwdEdit.post(new Runnable() {
					@Override
					public void run() {
						oldPwdEdit.requestFocus();
						InputMethodManager imm = (InputMethodManager) screen.screen2.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.toggleSoftInputFromWindow(oldPwdEdit.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
					}
				});
			}
		});

		// Same dialog flow as the password button, but with PIN fields, a HeaderMessage request
		// and an exact length rule.
		changePinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (changePinDialog != null && changePinDialog.isShowing())
					changePinDialog.dismiss();

				AlertDialog.Builder builder = new AlertDialog.Builder(screen.screen2.activity);

				LayoutInflater inflater = LayoutInflater.from(screen.screen2.activity);
				View layout = inflater.inflate(R.layout.function_0001_account_change_pin, null);
				final EditText oldPinEdit = (EditText) layout.findViewById(R.id.et_oldpin);
				final EditText newPinEdit = (EditText) layout.findViewById(R.id.et_newpin);
				final EditText confirmPinEdit = (EditText) layout.findViewById(R.id.et_confirmpin);

				View title = Dialogs.createIconTextView(screen.screen2.activity, screen.screen2.activity.getString(R.string.setting_account_change_pin_title), 0);
				
				builder.setCustomTitle(title);
				builder.setPositiveButton(R.string.ok, null);
				builder.setNegativeButton(R.string.cancel, null);

				final AlertDialog dialog = builder.create();
				dialog.setView(layout, 0, 0, 0, 0);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();

				changePinDialog = dialog;
				
				ViewGroup.LayoutParams params = title.getLayoutParams();
			    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			    title.setLayoutParams(params);

				Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				// The positive button only exists once show() has run, so its listener is attached
				// here; a failed check returns early and leaves the dialog open.
				btnPositive.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String oldPin = oldPinEdit.getText().toString();
						String newPin = newPinEdit.getText().toString();
						String confirmPin = confirmPinEdit.getText().toString();

						if (oldPin.equals("")) {
							Dialogs.showErrorDialog(screen.screen2.activity, null, screen.screen2.activity.getString(R.string.setting_account_change_pin_input_error), null);
							oldPinEdit.requestFocus();
							return;
						}

						if (newPin.equals("")) {
							Dialogs.showErrorDialog(screen.screen2.activity, null, screen.screen2.activity.getString(R.string.setting_account_change_pin_input_error), null);
							newPinEdit.requestFocus();
							return;
						}

						if (confirmPin.equals("") || !confirmPin.equals(newPin)) {
							Dialogs.showErrorDialog(screen.screen2.activity, null, screen.screen2.activity.getString(R.string.setting_account_change_pin_input_error2), null);
							confirmPinEdit.requestFocus();
							return;
						}

						if (oldPin.equals(newPin)) {
							Dialogs.showErrorDialog(screen.screen2.activity, null, screen.screen2.activity.getString(R.string.setting_account_change_pin_input_error3), null);
							newPinEdit.requestFocus();
							return;
						}

						// The PIN must be exactly six characters, so "12345" and "1234567" are
						// both rejected, with the same message used for empty fields.
						if (newPin.length() != 6) {
							Dialogs.showErrorDialog(screen.screen2.activity, null, screen.screen2.activity.getString(R.string.setting_account_change_pin_input_error), null);
							newPinEdit.requestFocus();
							return;
						}

						dialog.dismiss();
						changePinButton.setEnabled(false);

						final HeaderMessage headerRequest = new HeaderMessage(screen.screen2.activity, screen.screen2.screenType);
						// The request is built from the '1' argument, a FixedRecord for the
						// session's account number, and the old and new PIN.
						headerRequest.send(HeaderMessage.serialize('1', new FixedRecord('I', SessionState.getInstance().accountNo, ' ', ""), oldPin, newPin), new ResponseListener() {
							@Override
							public void onResult(final Packet packet) {
								headerRequest.reset();

								screen.screen2.activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										HeaderMessage.Header header = HeaderMessage.parse(packet.payload);
										if (header.code.equals("0000")) {
											Dialogs.showConfirmDialog(screen.screen2.activity, null, screen.screen2.activity.getString(R.string.setting_account_change_pin_success), null);
											// After a successful change, the session's loading
											// flag is set to false and its query emptied before
											// PinCodeLockChanged is dispatched to functionEvents.
											SessionState.getInstance().loading = false;
											SessionState.getInstance().query = "";
											screen.screen2.functionEvents.dispatch(ScreenEventType.PinCodeLockChanged, null);
										} else {
											// The fail message is formatted with the reply text
											// and code, the same way as the password path.
											Dialogs.showErrorDialog(screen.screen2.activity, null, screen.screen2.activity.getString(R.string.setting_account_change_pin_fail, header.text, header.code), null);
										}
										changePinButton.setEnabled(true);
									}
								});
							}

							@Override
							public void onFinish() {
								headerRequest.reset();

								screen.screen2.activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										changePinButton.setEnabled(true);
									}
								});
							}
						});
					}
				});

				oldPinEdit.post(new Runnable() {
					@Override
					public void run() {
						oldPinEdit.requestFocus();
						InputMethodManager imm = (InputMethodManager) screen.screen2.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.toggleSoftInputFromWindow(oldPinEdit.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
					}
				});
			}
		});

		return view;
	}

	@Override
	public void onShow() {
		// The editor is committed on every call, even when nothing was put into it.
		SharedPreferences prefs = screen.screen2.activity.getSharedPreferences(AppPreferences.getAccountPrefsName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// Only a position different from the recorded one counts as a change. Then both session
		// caches are dropped and the account is stored as status-code-suffix; for example, status
		// 'S', code 12345 and suffix 01 are stored as "S-12345-01".
		if (selectedPosition != accountSpinner.getSelectedItemPosition()) {
			SessionState.getInstance().cacheA = null;
			SessionState.getInstance().cacheB = null;

			AccountItem selected = (AccountItem)accountSpinner.getSelectedItem();
			// With no session entries the spinner is empty: its position is -1 and its item is
			// null, so the caches are cleared but no account is written.
			if (selected != null) {
				editor.putString("DefaultAccount", selected.account.status + "-" + selected.account.code + "-" + selected.account.suffix);
			}

			selectedPosition = accountSpinner.getSelectedItemPosition();
		}

		editor.commit();

		// DefaultAccountChanged is dispatched only when loadDefaultAccount returns true.
		if (AppPreferences.loadDefaultAccount(screen.screen2.activity))
			screen.screen2.functionEvents.dispatch(ScreenEventType.DefaultAccountChanged, null);
	}
	
	/**
	 * Spinner row that wraps one account record; ArrayAdapter displays its toString.
	 */
	final class AccountItem {
		public FixedRecord account;

		public AccountItem(FixedRecord account) {
			this.account = account;
		}

		@Override
		public String toString() {
			// Status 'F' appends the derivative label and 'S' the equity label in brackets; any
			// other status shows the record's own text alone.
			if (account.status == 'F')
				return String.format("%s (%s)", account.toString(), screen.screen2.activity.getString(R.string.account_type_derivative));
			else if (account.status == 'S')
				return String.format("%s (%s)", account.toString(), screen.screen2.activity.getString(R.string.account_type_equity));
				
			return account.toString();
		}
	}
}
