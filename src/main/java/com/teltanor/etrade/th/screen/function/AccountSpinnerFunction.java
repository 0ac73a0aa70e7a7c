/*
 * Fills a spinner with the session's account entries plus one trailing summary entry, restores the
 * last chosen account, and passes the chosen entry to the six components it owns. A new spinner
 * position, a reload click, destroy, and onPause while the screen is shown each call
 * onAccountSelected on every component in list order. The chosen account is kept in
 * SessionState.cacheA and in selectedIndex. selectedIndex is set whenever the selection is
 * restored, so the spinner's own callback does not notify a second time. getLayoutWidth starts the
 * components, and getFlags releases and drops them.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.records.DetailMessage;
import com.teltanor.etrade.th.screen.FunctionScreen;

import java.util.ArrayList;
import java.util.List;

public final class AccountSpinnerFunction extends ScreenFunction {

	/**
	 * Components are notified in the order they are added in the constructor. getFlags empties
	 * this list, after which notifications reach no component.
	 */
	private List<AccountComponent> components = new ArrayList<AccountComponent>();

	private Spinner accountSpinner;
	private ImageButton reloadButton;

	/**
	 * Spinner entries in adapter order. hideKeyboard always appends the summary entry, whose
	 * account is FixedRecord.EMPTY, as the last one.
	 */
	List<AccountItem> accounts;
	/**
	 * Position last notified or restored. The item listener compares against it to skip repeats.
	 */
	private int selectedIndex;

	public AccountSpinnerFunction(FunctionScreen screen, ViewGroup parent) {
		super(screen, parent);
		// hideKeyboard runs before the components are added, so the list is still empty while the
		// spinner is being filled.
		this.rootView3 = this.hideKeyboard();

		components.add(new AccountPageView(this));
		components.add(new AccountPage(this));
		components.add(new AccountSummaryPanel(this));
		components.add(new EquityPage(this));
		components.add(new DerivativesPortfolioView(this));
		components.add(new SummaryFunction(this));
	}

	private View.OnClickListener reloadListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Notifies every component with the current selection even when it has not changed.
			notifySelectedAccount();
		}
	};

	private AdapterView.OnItemSelectedListener accountSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			AccountItem item = (AccountItem) parent.getItemAtPosition(position);
			// cacheA is updated on every callback before the repeat check, so the cache always
			// follows the spinner.
			SessionState.getInstance().cacheA = item.account.account;

			if (selectedIndex == position)
				return;

			selectedIndex = position;
			notifySelectedAccount();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Looks for cacheA, or AppConfig.pendingOrder when cacheA is null, among the entries and moves
	 * the spinner there. For example, with entries A, B and the summary and cacheA equal to B, it
	 * selects 1. No match, including when both sources are null, falls back to position 0.
	 */
	private int selectCurrentAccount() {
		FixedRecord acc = AppConfig.pendingOrder;
		if (SessionState.getInstance().cacheA != null)
			acc = SessionState.getInstance().cacheA;
		int position = 0;
		boolean valid = false;
		for (int i = 0; i < accounts.size(); i++) {
			AccountItem item = accounts.get(i);
			if (item.account.account.equals(acc)) {
				valid = true;
				position = i;
				break;
			}
		}
		if (!valid)
			position = 0;

		accountSpinner.setSelection(position);

		return position;
	}

	private void notifySelectedAccount() {
		// Nothing is notified if the spinner has no selected item.
		AccountSpinnerFunction.AccountItem selected = (AccountItem) accountSpinner.getSelectedItem();
		if (selected != null) {
			for (int i = 0; i < this.components.size(); i++)
				this.components.get(i).onAccountSelected(selected.account);
		}
	}

	@Override
	public void onPause() {
		// While the screen is shown, the components are notified directly for the restored
		// selection.
		if (this.screen2.shown) {
			selectedIndex = selectCurrentAccount();
			notifySelectedAccount();
		} else
			selectedIndex = selectCurrentAccount();
	}

	@Override
	protected boolean consumeEvent(ScreenFunction sender,
			ScreenEvent.ScreenEventType eventType, Object eventObject) {
		// Open3000 is consumed even when not loaded; when loaded, dirty is cleared later on the
		// handler's queue. DefaultAccountChanged re-selects without updating selectedIndex, so a
		// moved position reaches the components through the item listener, and this event is not
		// consumed.
		if (eventType == ScreenEvent.ScreenEventType.Open3000) {
			if (this.loaded) {
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						AccountSpinnerFunction.this.dirty = false;
					}
				});
			}
			return true;
		} else if (eventType == ScreenEvent.ScreenEventType.DefaultAccountChanged) {
			selectCurrentAccount();
		}
		return false;
	}

	@Override
	protected View hideKeyboard() {
		// The layout is inflated without attaching; the constructor stores the returned view in
		// rootView3.
		View v = LayoutInflater.from(this.screen2.activity).inflate(R.layout.function_3000_main, this.container2, false);
		this.accountSpinner = (Spinner) v.findViewById(R.id.sp_account);
		this.reloadButton = (ImageButton) v.findViewById(R.id.ib_reload);

		List<AccountItem> items = new ArrayList<AccountItem>();
		List<DetailMessage.Entry> entries = SessionState.getInstance().items;
		for (int i = 0, size = entries.size(); i < size; i++) {
			DetailMessage.Entry e = entries.get(i);
			items.add(new AccountItem(e));
		}
		// extra entry that stands for the summary of all accounts
		DetailMessage.Entry cashEntry = new DetailMessage.Entry();
		// toString tests this entry by identity against FixedRecord.EMPTY to show the summary
		// label.
		cashEntry.account = FixedRecord.EMPTY;
		items.add(new AccountItem(cashEntry));

		ArrayAdapter<AccountItem> adapter = new ArrayAdapter<AccountItem>(this.screen2.activity, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.accountSpinner.setAdapter(adapter);
		this.accountSpinner.setOnItemSelectedListener(this.accountSelectedListener);
		this.accounts = items;
		this.selectedIndex = selectCurrentAccount();

		this.reloadButton.setOnClickListener(reloadListener);

		return v;
	}

	@Override
	protected void destroy() {
		// Re-sends the current selection to all components.
		notifySelectedAccount();
	}

	@Override
	protected void getLayoutWidth() {
		for (int i = 0; i < this.components.size(); i++)
			this.components.get(i).start();
	}

	@Override
	public void getFlags() {
		// Each component is released and the list is then cleared, so this is meant to run once.
		for (int i = 0; i < this.components.size(); i++)
			this.components.get(i).release();
		this.components.clear();
	}

	final class AccountItem {
		public AccountItem(DetailMessage.Entry account) {
			this.account = account;
		}

		public DetailMessage.Entry account;

		@Override
		public String toString() {
			// Identity test: only an entry holding the FixedRecord.EMPTY instance gets the summary
			// string. Others use the account's own toString, which the ArrayAdapter displays.
			return this.account.account == FixedRecord.EMPTY ? 
					AccountSpinnerFunction.this.screen2.activity.getString(R.string.deal_summary_account_summary) :
					this.account.account.toString();
		}
	}

}
