/*
 * Shows a settings form for choosing how orders are placed (online, speech, or a personal phone
 * number) and keeps that choice in the order SharedPreferences. The constructor inflates the form
 * through hideKeyboard, then restores the stored type and phone. getFlags writes the current
 * choice back and copies it into AppConfig. It dispatches OrderSettingChanged only when the index
 * or phone number differs from what AppConfig held.
 */
package com.teltanor.etrade.th.screen.function;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.AppPreferences;
import com.teltanor.etrade.th.screen.FunctionScreen;

public final class OrderSettingFunction extends ScreenFunction
{
	private RadioButton onlineRadio;
	private RadioButton speechRadio;
	private RadioButton myPhoneRadio;
	
	private TextView hintText;
	private EditText myPhoneInput;
	
	public OrderSettingFunction( FunctionScreen parent, ViewGroup parentView )
	{
		super( parent, parentView );
		// Must run before the lines below, because hideKeyboard assigns the radio and input fields
		// they read. orderTypeClickListener is a field initializer, so it is already set once
		// super returns.
		rootView3 = hideKeyboard();
	
		// Load last phone order#.
		SharedPreferences prefs = screen2.activity.getSharedPreferences( AppPreferences.getOrderPrefsName(), Context.MODE_PRIVATE );
		int orderType = prefs.getInt( "OrderType", 0 );
		String myPhone = prefs.getString( "MyOrderPhone", "" );
		// A stored type outside 0 to 2 matches no case, so the online option stays selected.
		RadioButton radio = onlineRadio;
		// 0 = online, 1 = speech, 2 = my phone.
		switch( orderType )
		{
			case 0: {
				radio = onlineRadio;
				break;
			}
			case 1: {
				radio = speechRadio;
				break;
			}
			case 2: {
				radio = myPhoneRadio;
				break;
			}
		}
		// performClick goes through orderTypeClickListener, so the other radios are cleared and
		// hintText matches the restored type.
		radio.performClick();
		myPhoneInput.setText( myPhone );
	}
	
	@Override
	protected void getLayoutWidth() {}
	@Override
	protected void destroy() {}
	@Override
	public void getFlags() {
		
		// Save phone order.
		SharedPreferences.Editor editor = screen2.activity.getSharedPreferences( AppPreferences.getOrderPrefsName(), Context.MODE_PRIVATE ).edit();
		
		// If no radio is checked, OrderType is not written and the previously stored type is kept.
		if( onlineRadio.isChecked() ) {
			editor.putInt( "OrderType", 0 );
		} else if( speechRadio.isChecked() ) {
			editor.putInt( "OrderType", 1 );
		} else if( myPhoneRadio.isChecked() ) {
			editor.putInt( "OrderType", 2 );
		}
		
		editor.putString( "MyOrderPhone", myPhoneInput.getText().toString() );
		// commit writes synchronously, so the read just below sees the values stored here.
		editor.commit();
		
		// Load last phone order#.
		SharedPreferences prefs = screen2.activity.getSharedPreferences( AppPreferences.getOrderPrefsName(), Context.MODE_PRIVATE );
		int orderType = prefs.getInt( "OrderType", 0 );
		String lastQuery = prefs.getString( "MyOrderPhone", "" );
		
		boolean refresh = false;
		// Example: AppConfig.selectedIndex 0 and stored type 2 sets refresh, and the event fires
		// even if the phone number is unchanged.
		if( AppConfig.selectedIndex != orderType ){
			AppConfig.selectedIndex = orderType;
			refresh = true;
		}
		
		if( !AppConfig.lastQuery.equals( lastQuery ) ){
			AppConfig.lastQuery = lastQuery;
			refresh = true;
		}
		
		if( refresh ) {
			screen2.functionEvents.dispatch( ScreenEventType.OrderSettingChanged, null );
		}
		
	}
	@Override
	protected View hideKeyboard() {
		LayoutInflater mInflater = LayoutInflater.from( screen2.activity );
		View rootView = mInflater.inflate( R.layout.function_0002_main, container2, false );
		
		this.onlineRadio = (RadioButton)rootView.findViewById( R.id.rb_online );
		this.speechRadio = (RadioButton)rootView.findViewById( R.id.rb_speech );
		this.myPhoneRadio = (RadioButton)rootView.findViewById( R.id.rb_myphone );
		
		this.myPhoneInput = (EditText)rootView.findViewById( R.id.et_myphone );
		this.hintText = (TextView)rootView.findViewById( R.id.tv_hint );
		
		this.onlineRadio.setOnClickListener( orderTypeClickListener );
		this.speechRadio.setOnClickListener( orderTypeClickListener );
		this.myPhoneRadio.setOnClickListener( orderTypeClickListener );
		
		return rootView;
	}
	
	private View.OnClickListener orderTypeClickListener = new View.OnClickListener() {
		@Override
		public void onClick( View view ) {
			
			// Exclusivity is handled by hand: every option is cleared, then only the clicked one
			// is checked.
			onlineRadio.setChecked( false );
			speechRadio.setChecked( false );
			myPhoneRadio.setChecked( false );
			( (RadioButton)view ).setChecked( true );
			
			if( view == speechRadio ){
				hintText.setText( R.string.order_setting_hint_speech );
			} else if( view == myPhoneRadio ){
				hintText.setText( R.string.order_setting_hint_myphone );
			}else{
				hintText.setText( R.string.order_setting_hint_online );
			}
			
		}
	};
	
	@Override
	protected boolean consumeEvent( ScreenFunction source, ScreenEventType eventType, Object eventValue ) {
		
		boolean bSuccess = false;
		
		if( eventType == ScreenEventType.Open0002 ) {
			bSuccess = true;
			// Open0002 is always reported as handled; the dirty reset is only posted once loaded
			// is true.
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
