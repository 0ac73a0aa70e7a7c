/*
 * Builds an account picker screen. A spinner lists every account entry from the session plus one
 * final summary entry, and three sub-panels are told which entry is selected. Picking an item
 * records its account in SessionState and, when the position changes, passes the entry to each
 * panel's update. selectAccount moves the spinner to the session's selected account, or to
 * AppConfig.pendingOrder when none is set. It runs again on onPause and on DefaultAccountChanged.
 * The other lifecycle overrides pass through to the panels' refresh and reload, and getFlags drops
 * the panels afterwards.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.records.DetailMessage;
import com.teltanor.etrade.th.screen.FunctionScreen;

import java.util.ArrayList;
import java.util.List;

public final class AccountFunction extends ScreenFunction {
    /**
     * Spinner items in adapter order: one per session entry, then the summary entry last.
     * selectAccount searches this list, so it must be assigned before selectAccount runs.
     */
    List<AccountItem> items;
    private List<FunctionPanel> subPanels;
    private Spinner accountSpinner;
    private ImageButton reloadButton;
    /**
     * The position that last led to a panel refresh. onItemSelected compares against it, so
     * reselecting the same position does not refresh the panels again.
     */
    private int selectedPosition;

    private View.OnClickListener reloadListener;
    private AdapterView.OnItemSelectedListener accountSelectListener;

    public AccountFunction(FunctionScreen screen, ViewGroup container2) {
        super(screen, container2);

        this.subPanels = new ArrayList<>();
        this.reloadListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshPanels();
            }
        };
        this.accountSelectListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AccountItem item = (AccountItem) parent.getItemAtPosition(position);
                // The session account is recorded on every selection, even when the position
                // repeats. For the summary entry this stores FixedRecord.EMPTY.
                SessionState.getInstance().selectedAccount = item.account.account;
                if (selectedPosition == position) {
                    return;
                }
                selectedPosition = position;
                refreshPanels();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        // The listeners and the subPanels list must already exist here, because this call attaches
        // the listeners and selects the starting account.
        this.rootView3 = this.hideKeyboard();
        this.subPanels.add(new EquityPage2(this));
        this.subPanels.add(new DerivativesPage(this));
        this.subPanels.add(new FeeSummaryPage(this));
    }

    private int selectAccount() {
        // Falls back to AppConfig.pendingOrder when the session has no selected account. When
        // nothing in items matches, position stays 0, the first account. For items A, B and the
        // summary entry, with B selected, the result is 1.
        final FixedRecord account = SessionState.getInstance().selectedAccount != null ? SessionState.getInstance().selectedAccount : AppConfig.pendingOrder;

        int position = 0;
        for (int i = 0, size = items.size(); i < size; i++) {
            if (items.get(i).account.account.equals(account)) {
                position = i;
                break;
            }
        }
        accountSpinner.setSelection(position);
        return position;
    }

    private void refreshPanels() {
        // Does nothing when the spinner has no selected item. Otherwise each panel gets the
        // selected entry, including the summary entry.
        AccountItem item = (AccountItem) accountSpinner.getSelectedItem();
        if (item != null) for (int i = 0; i < subPanels.size(); i++) {
            subPanels.get(i).update(item.account);
        }
    }

    @Override
    public final void onPause() {
        if (this.screen2.shown) {
            // With the screen shown, panels are refreshed directly for the selected item.
            this.selectedPosition = selectAccount();
            refreshPanels();
        } else {
            this.selectedPosition = selectAccount();
        }
    }

    @Override
    protected final boolean consumeEvent(ScreenFunction sender, ScreenEvent.ScreenEventType action, Object state) {
        if (action == ScreenEvent.ScreenEventType.Open3001) {
            // The event counts as consumed whether or not the reset is posted, and the reset is
            // posted only once loaded is true.
            if (this.loaded) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dirty = false;
                    }
                });
            }

            return true;
        }

        if (action == ScreenEvent.ScreenEventType.DefaultAccountChanged) {
            // selectedPosition is left unchanged here. When the spinner reports the new position,
            // the listener sees a change and refreshes the panels.
            selectAccount();
        }

        return false;
    }

    @Override
    protected final View hideKeyboard() {
        // Inflated without being attached to container2. The caller stores the returned view as
        // rootView3.
        final View rootView3 = LayoutInflater.from(this.screen2.activity).inflate(R.layout.function_3001_main, this.container2, false);
        this.accountSpinner = (Spinner) rootView3.findViewById(R.id.sp_account);
        this.reloadButton = (ImageButton) rootView3.findViewById(R.id.ib_reload);

        List<AccountItem> items = new ArrayList<>();
        List<DetailMessage.Entry> srcItems = SessionState.getInstance().items;

        for (int i = 0, size = srcItems.size(); i < size; i++) {
            DetailMessage.Entry accountItem = srcItems.get(i);
            items.add(new AccountItem(accountItem));
        }

        // extra entry that stands for the summary of all accounts
        DetailMessage.Entry summaryAccount = new DetailMessage.Entry();
        summaryAccount.account = FixedRecord.EMPTY;
        items.add(new AccountItem(summaryAccount));
        ArrayAdapter<AccountItem> adapter = new ArrayAdapter<>(screen2.activity, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accountSpinner.setAdapter(adapter);
        accountSpinner.setOnItemSelectedListener(this.accountSelectListener);
        // The field is assigned before selectAccount because selectAccount searches this.items,
        // not the local list.
        this.items = items;
        this.selectedPosition = selectAccount();
        this.reloadButton.setOnClickListener(this.reloadListener);

        return rootView3;
    }

    @Override
    protected final void destroy() {
        refreshPanels();
    }

    @Override
    protected final void getLayoutWidth() {
        for (int i = 0; i < subPanels.size(); i++) {
            subPanels.get(i).refresh();
        }
    }

    @Override
    public final void getFlags() {
        for (int i = 0; i < subPanels.size(); i++) {
            subPanels.get(i).reload();
        }
        // After reload each panel is dropped, so later refreshes and updates reach no panel.
        subPanels.clear();
    }

    final class AccountItem {
        public DetailMessage.Entry account;

        public AccountItem(DetailMessage.Entry account) {
            this.account = account;
        }

        @Override
        public final String toString() {
            // ArrayAdapter displays this text. The summary entry is recognised by identity with
            // FixedRecord.EMPTY and shown with a string resource instead of the account's own
            // text.
            return this.account.account == FixedRecord.EMPTY
                    ? AccountFunction.this.screen2.activity.getString(R.string.deal_summary_account_summary)
                    : this.account.account.toString();
        }
    }
}
