/*
 * Builds a form with separate password-change and PIN-change sections, prefilled with the
 * session's account number. Each section's button runs local checks on its three fields and
 * reports the result in an AlertDialog. The listeners shown make no other use of the entered
 * values. A successful password change dispatches a Login event once its dialog is closed. The PIN
 * success dialog only closes. Pressing the editor action key in either confirm field hides the
 * keyboard and clicks that section's button, so both paths run the same check.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.screen.FunctionScreen;

public final class PasswordChangeFunction extends ScreenFunction
{
	private Button changePasswordButton;
	private Button changePinButton;
	
	private EditText accountInput;
	private EditText oldPasswordInput;
	private EditText newPasswordInput;
	private EditText confirmPasswordInput;
	
	private EditText oldPinInput;
	private EditText newPinInput;
	private EditText confirmPinInput;
	
	public PasswordChangeFunction( FunctionScreen parent, ViewGroup parentView )
	{
		super( parent, parentView );
		
		// The inflated view is stored in rootView3; getFlags and destroy do nothing here.
		rootView3 = hideKeyboard();
	}
	
	@Override
	protected void getLayoutWidth() {}
	@Override
	public void getFlags() {}
	@Override
	protected void destroy() {}
	@Override
	protected View hideKeyboard() {
		LayoutInflater mInflater = LayoutInflater.from( screen2.activity );
		View rootView = mInflater.inflate( R.layout.function_0003_main, container2, false);
		
		// Find views.
		this.accountInput = (EditText)rootView.findViewById( R.id.et_account );
		this.oldPasswordInput = (EditText)rootView.findViewById( R.id.et_oldpwd );
		this.newPasswordInput = (EditText)rootView.findViewById( R.id.et_newpwd );
		this.confirmPasswordInput = (EditText)rootView.findViewById( R.id.et_confirmpwd );
		this.changePasswordButton = (Button)rootView.findViewById( R.id.btn_changepwd );
		
		this.oldPinInput = (EditText)rootView.findViewById( R.id.et_oldpin );
		this.newPinInput = (EditText)rootView.findViewById( R.id.et_newpin );
		this.confirmPinInput = (EditText)rootView.findViewById( R.id.et_confirmpin );
		this.changePinButton = (Button)rootView.findViewById( R.id.btn_changepin );
		
		// Update controls.
		this.accountInput.setText( SessionState.getInstance().accountNo );
		
		// Add events listener.
		this.changePasswordButton.setOnClickListener( changePasswordClickListener );
		this.changePinButton.setOnClickListener( changePinClickListener );
		
		// Fires for any editor action on the confirm field, whatever actionId is. Returning true
		// marks the action consumed.
		this.confirmPasswordInput.setOnEditorActionListener( new TextView.OnEditorActionListener() {
			@Override
	        public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
			{
				InputMethodManager imm = (InputMethodManager)screen2.activity.getSystemService( Context.INPUT_METHOD_SERVICE );
		        imm.hideSoftInputFromWindow( v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
	        	changePasswordButton.performClick();
	        	return true;
			}
	    });
		
		this.confirmPinInput.setOnEditorActionListener( new TextView.OnEditorActionListener() {
			@Override
	        public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
			{
				InputMethodManager imm = (InputMethodManager)screen2.activity.getSystemService( Context.INPUT_METHOD_SERVICE );
		        imm.hideSoftInputFromWindow( v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
		        changePinButton.performClick();
	        	return true;
			}
	    });
		
		return rootView;
	}
	
	private View.OnClickListener changePasswordClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			
			String strOldPassword = oldPasswordInput.getText().toString();
			String strNewPassword = newPasswordInput.getText().toString();
			String strConfirmPwd = confirmPasswordInput.getText().toString();
			
			boolean isSuccess = false;
			// Rule: all three fields non-empty, new equals confirm, and new is at least 6
			// characters. Example: "abc123"/"abc123" passes, "abc12"/"abc12" fails, and
			// "abc123"/"abc124" fails. The old password is only checked for being non-empty.
			if( !strOldPassword.equals("") && !strNewPassword.equals("") && !strConfirmPwd.equals("") ) {
				isSuccess = strNewPassword.equals( strConfirmPwd ) && strNewPassword.length() >= 6;
			}

			// Show messagebox.
			if( isSuccess )
			{
				AlertDialog.Builder builder = new AlertDialog.Builder( screen2.activity );
				builder.setMessage( R.string.password_setting_change_pwd_success );
				builder.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						InputMethodManager imm = (InputMethodManager)screen2.activity.getSystemService( Context.INPUT_METHOD_SERVICE );
				        imm.hideSoftInputFromWindow( oldPasswordInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
				        
						// Go to login screen.
						dispatchEvent( PasswordChangeFunction.this, ScreenEventType.Login, null );
					}
				});
				// Back dismisses the dialog through cancel rather than the OK button, so this
				// listener repeats the OK action. Without it, leaving the dialog would skip the
				// move to login.
				builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						InputMethodManager imm = (InputMethodManager)screen2.activity.getSystemService( Context.INPUT_METHOD_SERVICE );
				        imm.hideSoftInputFromWindow( oldPasswordInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
				        
						// Go to login screen.
						dispatchEvent( PasswordChangeFunction.this, ScreenEventType.Login, null );
					}
				});
				AlertDialog dialog = builder.create();
				// Disabling outside-touch cancel means the dialog can only end through OK or back,
				// and both of those dispatch Login.
				dialog.setCanceledOnTouchOutside( false );
				dialog.show();
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder( screen2.activity );
				builder.setMessage( screen2.activity.getString( R.string.password_setting_change_pwd_input_error ) );
				// A null listener means OK just dismisses the dialog, leaving the entered values
				// in place for correction.
				builder.setPositiveButton( R.string.ok, null );
				builder.create().show();
			}

		}
	};
	
	private View.OnClickListener changePinClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			
			String strOldPinCode = oldPinInput.getText().toString();
			String strNewPinCode = newPinInput.getText().toString();
			String strConfirmPinCode = confirmPinInput.getText().toString();
			
			boolean isSuccess;
			if( !strOldPinCode.equals("") && !strNewPinCode.equals("") && !strConfirmPinCode.equals("") ) {
				// Unlike the password, the new PIN must be exactly 6 characters. Example: "12345"
				// and "1234567" both fail, while "123456" with a matching confirm passes.
				isSuccess = strNewPinCode.equals( strConfirmPinCode ) && strNewPinCode.length() == 6;
			} else {
				isSuccess = false;
			}
			
			// Show messagebox.
			Context context = isSuccess ? screen2.activity : screen2.activity;
			// Only the message resource depends on the result; both outcomes show the same
			// one-button dialog without navigating anywhere.
			int rid = isSuccess ? R.string.password_setting_change_pin_success : R.string.password_setting_change_pin_input_error;
			
			AlertDialog.Builder builder = new AlertDialog.Builder( screen2.activity );
			builder.setMessage( context.getString( rid ) );
			builder.setPositiveButton( R.string.ok, null );
			builder.create().show();
			
		}
	};
	
	@Override
	protected boolean consumeEvent( ScreenFunction source, ScreenEventType eventType, Object eventValue ) {
		
		boolean bSuccess = false;
		
		// Open0003 is always reported as handled, while dirty is only cleared, on the handler,
		// once loaded is true.
		if( eventType == ScreenEventType.Open0003 ) {
			bSuccess = true;
			if( loaded ) {
				handler.post( new Runnable() {
					@Override
					public void run() {
						dirty = false;
					}
				} );
			}
		}

		return bSuccess;
		
	}
	
}
