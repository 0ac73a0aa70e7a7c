/*
 * Shows order records for the user's accounts in a three-column list and lets the user narrow them
 * by account, by success or failure status and by symbol. Building the view fills an account
 * spinner whose first entry stands for every session account, and restores the last chosen account
 * from SessionState. reloadOrders clears the list and sends the chosen accounts through
 * StockListRequest. It parses the reply on a worker thread and filters the rows back on the UI
 * thread. Filter choices live in SessionState.quoteType, and quoteTypeBackup keeps the last values
 * so the filter dialog can refill them after the switch is turned off.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.teltanor.component.ItemLayoutHelper;
import com.teltanor.component.KGIListView;
import com.teltanor.component.MyImageButton;
import com.teltanor.component.ToastUtil;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.ByteCodes;
import com.teltanor.etrade.th.common.DensityUtil;
import com.teltanor.etrade.th.common.PriceAlertText;
import com.teltanor.etrade.th.common.ProductPair;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.common.WatchlistColumns;
import com.teltanor.etrade.th.records.DetailMessage;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.StockListRequest;
import com.teltanor.etrade.th.screen.FunctionScreen;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.transport.Packet;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AccountOrderScreen extends ScreenFunction {
    /**
     * Package-private so ApplyFilterClickListener and ClearFilterClickListener can switch it. Its
     * on state decides whether reloadOrders applies the status and symbol filter.
     */
    MyImageButton filterButton;

    private Spinner accountSpinner;
    private ImageButton reloadButton;
    private KGIListView<OrderRow> listView;

    /**
     * Spinner entries in adapter order: index 0 is always the all-accounts entry, followed by one
     * entry per SessionState item.
     */
    private List<AccountChoice> accounts;
    /**
     * Spinner position last acted on. onItemSelected reloads only when a new position differs from
     * it, so -1 forces the next selection to reload.
     */
    private int selectedPosition = 0;

    /**
     * Parsed reply of the latest request, set back to null by reloadOrders before each send.
     */
    private StockListRequest.ResultSet orderResult = null;
    /**
     * Rows that passed the filters and were given to the list; also null while a request is
     * pending.
     */
    private List<OrderRow> filteredRows = null;

    /**
     * As a field initializer this runs after super(...) returns and before the constructor body,
     * so it reads screen2 as the super constructor left it.
     */
    private StockListRequest orderService = new StockListRequest(this.screen2.activity, this.screen2.screenType);

    /**
     * Stores the picked account in SessionState.cacheB on every callback, including repeats, and
     * reloads only when the position changed.
     */
    private AdapterView.OnItemSelectedListener accountSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            AccountChoice selectedAccount = (AccountChoice) adapterView.getItemAtPosition(position);

            SessionState.getInstance().cacheB = selectedAccount.account.account;

            // Picking the same entry again stops here after caching the account, so no request is
            // sent.
            if (selectedPosition == position)
                return;

            selectedPosition = position;

            adapterView.getItemAtPosition(position);
            reloadOrders();
        }

        @Override
        public final void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    public AccountOrderScreen(FunctionScreen screen, ViewGroup container) {
        super(screen, container);
        // hideKeyboard inflates and wires the whole layout. Field initializers such as rowBuilder
        // and accountSelectedListener have already run at this point, so they are non-null when it
        // uses them.
        this.rootView3 = hideKeyboard();
    }

    /**
     * Spinner entry that pairs an account entry with its flag. The all-accounts entry uses
     * FixedRecord.EMPTY and a space.
     */
    final class AccountChoice {
        public DetailMessage.Entry account;
        public char filterCode;

        public AccountChoice(DetailMessage.Entry account, char filterCode) {
            this.account = account;
            this.filterCode = filterCode;
        }

        @Override
        public final String toString() {
            // Compared by identity with the shared EMPTY record, so only the entry built in
            // hideKeyboard reads as the all-accounts label. Status 70 appends the derivative label
            // and 83 the equity label; for example account X with status 83 shows "X (equity
            // label)". Any other status shows just the code.
            if (this.account.account == FixedRecord.EMPTY)
                return AccountOrderScreen.this.screen2.activity.getString(R.string.orderbook_account_all);
            else if (this.account.account.status == 70) {
                return String.format("%s (%s)", account.account.toString(),
                        AccountOrderScreen.this.screen2.activity.getString(R.string.account_type_derivative));
            } else if (this.account.account.status == 83) {
                return String.format("%s (%s)", account.account.toString(),
                        AccountOrderScreen.this.screen2.activity.getString(R.string.account_type_equity));
            } else
                return this.account.account.code;
        }
    }

    /**
     * One list row; layoutItem reads its order for every column.
     */
    final class OrderRow {
        public StockListRequest.ItemRecord order;

        public OrderRow(StockListRequest.ItemRecord order) {
            this.order = order;
        }
    }

    /**
     * While the screen is still shown, -1 forces a reload on the next spinner selection, and the
     * cached account is selected again. Otherwise the cached account's index is stored, or -1 when
     * it is not in the list.
     */
    @Override
    public final void onPause() {
        if (this.screen2.shown) {
            // -1 makes the next spinner selection trigger a reload
            this.selectedPosition = -1;
            // Only its setSelection effect is used here, which moves the spinner back to the
            // cached account.
            findCurrentAccountIndex();
        } else
            this.selectedPosition = findCurrentAccountIndex();
    }

    /**
     * Returns true only for Open1003. When the screen is loaded, dirty is cleared later through
     * the handler rather than during this call.
     */
    @Override
    protected final boolean consumeEvent(ScreenFunction sender, ScreenEvent.ScreenEventType event, Object payload) {
        if (event == ScreenEvent.ScreenEventType.Open1003) {
            if (this.loaded) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        AccountOrderScreen.this.dirty = false;
                    }
                });
            }
            return true;
        }
        return false;
    }

    /**
     * Inflates the layout, fills the account spinner, wires the filter, reload and list settings,
     * and returns the root view for the constructor to store.
     */
    @Override
    protected final View hideKeyboard() {
        View view = LayoutInflater.from(this.screen2.activity)
                .inflate(R.layout.function_1003_main, this.container2, false);

        this.filterButton = (MyImageButton) view.findViewById(R.id.ib_filter);
        this.accountSpinner = (Spinner) view.findViewById(R.id.sp_account);
        this.reloadButton = (ImageButton) view.findViewById(R.id.ib_reload);
        this.listView = (KGIListView) view.findViewById(R.id.list);

        // Entry 0 is the all-accounts choice. reloadOrders and the row filter recognise it by
        // identity against FixedRecord.EMPTY.
        List<AccountChoice> list = new ArrayList<>();
        DetailMessage.Entry entry = new DetailMessage.Entry();
        entry.account = FixedRecord.EMPTY;
        list.add(new AccountChoice(entry, ' '));

        List<DetailMessage.Entry> accountList = SessionState.getInstance().items;
        int i = 0;

        for (int j = accountList.size(); i < j; i++) {
            DetailMessage.Entry e = accountList.get(i);
            list.add(new AccountChoice(e, e.flag));
        }

        ArrayAdapter<AccountChoice> arrayAdapter = new ArrayAdapter<>(this.screen2.activity,
                android.R.layout.simple_spinner_item, list);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.accountSpinner.setAdapter(arrayAdapter);
        this.accountSpinner.setOnItemSelectedListener(accountSelectedListener);

        this.accounts = list;

        // Storing the position that was just selected means a selection callback for that same
        // entry does not reload.
        this.selectedPosition = selectCurrentAccount();

        // Turning the switch off clears the active filter but not quoteTypeBackup, and reloads
        // only if a filter was active. Turning it on only enables it, because a filter is applied
        // through the dialog.
        this.filterButton.setOnStateChangedListener(new MyImageButton.OnStateChangedListener() {
            @Override
            public final void onStateChanged(boolean on) {
                if (on)
                    AccountOrderScreen.this.filterButton.setEnableSwitch(true);
                else {
                    AccountOrderScreen.this.filterButton.setEnableSwitch(false);
                    if (SessionState.getInstance().quoteType != ProductPair.EMPTY) {
                        SessionState.getInstance().quoteType = ProductPair.EMPTY;
                        AccountOrderScreen.this.reloadOrders();
                    }
                }
            }
        });

        // Opens the filter dialog filled from quoteTypeBackup, so earlier values come back even
        // after the switch was turned off.
        this.filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                View view1 = LayoutInflater.from(AccountOrderScreen.this.screen2.activity)
                        .inflate(R.layout.function_1003_filter, null);

                Spinner statusSpinner = (Spinner) view1.findViewById(R.id.sp_status);
                EditText symbolText = (EditText) view1.findViewById(R.id.et_symbol);
                symbolText.setOnClickListener(new SymbolSearchClickListener(AccountOrderScreen.this, symbolText));

                ProductPair pair = SessionState.getInstance().quoteTypeBackup;

                // kind is the status spinner position saved by ApplyFilterClickListener, so the
                // same entry comes back. In reloadOrders, 1 keeps only category 1 rows and 2 only
                // category 0 rows.
                statusSpinner.setSelection(pair.kind);

                if (pair.stock != null) {
                    symbolText.setText(pair.stock.text);
                    // The tag carries the chosen Symbol; ApplyFilterClickListener reads the tag,
                    // not the typed text.
                    symbolText.setTag(pair.stock);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(AccountOrderScreen.this.screen2.activity);
                // Buttons get null listeners here and real ones after show(), because getButton
                // returns a button only once the dialog is shown. Listeners set directly on the
                // buttons also skip the automatic dismiss, so each handler dismisses the dialog
                // itself.
                builder.setPositiveButton(R.string.clear, null);
                builder.setNeutralButton(R.string.ok, null);

                AlertDialog dialog = builder.create();
                dialog.setView(view1, 0, 0, 0, 0);
                dialog.show();

                // -1 is AlertDialog's positive button, labelled clear here.
                dialog.getButton(-1).setOnClickListener(new ClearFilterClickListener(AccountOrderScreen.this, dialog));

                // -3 is the neutral button, labelled ok, which applies the filter.
                dialog.getButton(-3).setOnClickListener(new ApplyFilterClickListener(AccountOrderScreen.this, dialog,
                        statusSpinner, symbolText));
            }
        });

        // Restores the switch from any filter still held in SessionState when the view is rebuilt.
        if (SessionState.getInstance().quoteType == ProductPair.EMPTY)
            this.filterButton.setEnableSwitch(false);
        else {
            this.filterButton.setEnableSwitch(true);
            this.filterButton.setOn(true);
        }

        this.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                AccountOrderScreen.this.reloadOrders();
            }
        });

        // Pull-to-refresh is off; reloads come from the reload button, account changes and filter
        // actions.
        this.listView.getPullToRefreshListView().setMode(PullToRefreshBase.Mode.DISABLED);

        this.listView.getListView().setDivider(new ColorDrawable(0xff262626));

        this.listView.getListView().setDividerHeight(1);

        this.listView.setFreezeCount(1);

        this.listView.setEnableSelect(false);

        this.listView.setEnableUnselect(false);

        this.listView.setEnableSelectTheSameItem(false);

        this.listView.setEnableSort(false);

        this.listView.setBuilder(rowBuilder);

        this.listView.refreshHeader();

        return view;
    }

    /**
     * Describes three columns: the header labels, per-column cells with seven label and value
     * pairs each, and how one order fills them.
     */
    private ItemLayoutHelper<OrderRow> rowBuilder = new ItemLayoutHelper() {

        @Override
        public final int getColumnCount() {
            return DensityUtil.dpToPx(AccountOrderScreen.this.screen2.activity, 150);
        }

        @Override
        public final int getRowCount() {
            return DensityUtil.dpToPx(AccountOrderScreen.this.screen2.activity, WatchlistColumns.WIDTH_LARGE);
        }

        // Three equal widths of 160dp in pixels, one for each column counted by getCount.
        @Override
        public final int[] getOffsets() {
            int i = DensityUtil.dpToPx(AccountOrderScreen.this.screen2.activity, 160);
            int[] arrayOfInt = new int[3];
            arrayOfInt[0] = i;
            arrayOfInt[1] = i;
            arrayOfInt[2] = i;

            return arrayOfInt;
        }

        // Header row with one centred label per column, in the same order as the offsets.
        @Override
        public final View[] getChildren() {
            int[] arrayOfInt = new int[3];
            arrayOfInt[0] = R.string.monitor_triggerlog_field1;
            arrayOfInt[1] = R.string.monitor_triggerlog_field2;
            arrayOfInt[2] = R.string.monitor_triggerlog_field3;
            int j = 3;
            TextView[] views = new TextView[j];

            for (int i = 0; i < j; i++) {
                TextView label = new TextView(AccountOrderScreen.this.screen2.activity);
                label.setText(arrayOfInt[i]);
                label.setGravity(Gravity.CENTER);
                label.setTextColor(0xffc6c6c6);
                views[i] = label;
            }

            return views;
        }

        // Builds count cells from the same layout. The cell index picks the label set: 0 for the
        // first column, 1 for the second, and anything higher for the third.
        @Override
        public final View[] getChildrenAt(int count) {
            View[] views = new View[count];

            for (int i = 0; i < count; i++) {
                int j = i + 0;

                final View view = LayoutInflater.from(AccountOrderScreen.this.screen2.activity).inflate(R.layout.function_1003_cell, null);

                TextView label1 = (TextView) view.findViewById(R.id.tv_label1);
                TextView label2 = (TextView) view.findViewById(R.id.tv_label2);
                TextView label3 = (TextView) view.findViewById(R.id.tv_label3);
                TextView label4 = (TextView) view.findViewById(R.id.tv_label4);
                TextView label5 = (TextView) view.findViewById(R.id.tv_label5);
                TextView label6 = (TextView) view.findViewById(R.id.tv_label6);
                TextView label7 = (TextView) view.findViewById(R.id.tv_label7);

                if (j == 0) {
                    label1.setText(R.string.monitor_triggerlog_label1);
                    label2.setText(R.string.monitor_triggerlog_label2);
                    label3.setText(R.string.monitor_triggerlog_label3);
                    label4.setText(R.string.monitor_triggerlog_label4);
                    label5.setText(R.string.monitor_triggerlog_label5);
                    label6.setText(R.string.monitor_triggerlog_label6);
                    label7.setText(R.string.monitor_triggerlog_label7);

                    ((TextView) view.findViewById(R.id.tv_value7))
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public final void onClick(View clicked) {
                                    TextView valueView = (TextView) clicked;

                                    // Tapping the seventh value shows its text as a toast; nothing
                                    // happens when it is empty.
                                    if (!valueView.getText().toString().equals(""))
                                        ToastUtil.makeToast(AccountOrderScreen.this.screen2.activity, valueView.getText().toString())
                                                .show();
                                }
                            });
                } else if (j == 1) {
                    label1.setText(R.string.monitor_triggerlog_label8);
                    label2.setText(R.string.monitor_triggerlog_label9);
                    label3.setText(R.string.monitor_triggerlog_label10);
                    label4.setText(R.string.monitor_triggerlog_label11);
                    label5.setText(R.string.monitor_triggerlog_label12);
                    label6.setText(R.string.monitor_triggerlog_label13);
                    label7.setText(R.string.monitor_triggerlog_label14);
                    ((TextView) view.findViewById(R.id.tv_value7)).setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                } else {
                    label1.setText(R.string.monitor_triggerlog_label15);
                    label2.setText(R.string.monitor_triggerlog_label16);
                    label3.setText(R.string.monitor_triggerlog_label17);
                    label4.setText(R.string.monitor_triggerlog_label18);
                    label5.setText(R.string.monitor_triggerlog_label19);
                    label6.setText(R.string.monitor_triggerlog_label20);
                    label7.setText(R.string.monitor_triggerlog_label21);
                }

                views[i] = view;
            }

            return views;
        }

        @Override
        public final int indexOf(Object o, Object search, int fromIndex) {
            return 0;
        }

        // Column count, which must match the three offsets and the three header labels.
        @Override
        public final int getCount() {
            return 3;
        }

        // Fills one cell from the row's ItemRecord for column 0, 1 or 2; any other column value is
        // treated like 2.
        @Override
        public final void layoutItem(View view, int level, int column, Object item) {
            OrderRow order = (OrderRow) item;

            TextView cellValue1 = (TextView) view.findViewById(R.id.tv_value1);
            TextView cellValue2 = (TextView) view.findViewById(R.id.tv_value2);
            TextView cellValue3 = (TextView) view.findViewById(R.id.tv_value3);
            TextView cellValue4 = (TextView) view.findViewById(R.id.tv_value4);
            TextView cellValue5 = (TextView) view.findViewById(R.id.tv_value5);
            TextView cellValue6 = (TextView) view.findViewById(R.id.tv_value6);
            TextView cellValue7 = (TextView) view.findViewById(R.id.tv_value7);

            // Every value is blanked first, so any cell a branch does not set shows empty.
            cellValue1.setText("");
            cellValue2.setText("");
            cellValue3.setText("");
            cellValue4.setText("");
            cellValue5.setText("");
            cellValue6.setText("");
            cellValue7.setText("");

            String status = "";
            StockListRequest.ItemRecord item2 = order.order;

            // Column 0 describes the alert group: name, condition text, bounds, repeat type and
            // trigger result. All group fields stay blank when group is null.
            if (column == 0) {
                if (item2.group != null) {
                    cellValue1.setText(item2.group.name);

                    // A status other than 2 describes one condition from the first detail. Status
                    // 2 describes a range from the first two details and is left blank with fewer
                    // than two.
                    boolean isNoLossMode = item2.status != 2;

                    if (isNoLossMode) {
                        if (!item2.group.details.isEmpty()) {
                            StockListRequest.DetailRecord detail = item2.group.details.get(0);
                            status = PriceAlertText.describeCondition(item2.group.offset,
                                    detail.type1, detail.flag1, detail.code1, detail.amount1);
                        } else
                            status = "";
                    } else {
                        if (item2.group.details.size() < 2)
                            status = "";
                        else {
                            StockListRequest.DetailRecord detail0 = item2.group.details.get(0);
                            StockListRequest.DetailRecord detail1 = item2.group.details.get(1);
                            status = PriceAlertText.describeRange(item2.group.offset, detail0.type1, detail0.flag1, detail0.code1, detail0.amount1,
                                    detail1.type1, detail1.flag1, detail1.code1, detail1.amount1);
                        }
                    }
                } else
                    cellValue1.setText("");

                cellValue2.setText(status);

                cellValue4.setText(item2.group != null ? item2.group.bounds.toDisplayString() : "");

                if (item2.group != null) {
                    // length 1 shows daily and 2 shows once; any other length leaves the cell
                    // blank.
                    if (item2.group.length == 1)
                        cellValue5.setText(R.string.monitor_orderlist_type_daily);
                    else if (item2.group.length == 2)
                        cellValue5.setText(R.string.monitor_orderlist_type_once);
                } else
                    cellValue5.setText("");

                // category 1 shows success and 0 shows failure, the same values the status filter
                // in reloadOrders tests.
                if (item2.category == 1)
                    cellValue6.setText(R.string.monitor_triggerlog_status_success);
                else if (item2.category == 0)
                    cellValue6.setText(R.string.monitor_triggerlog_status_fail);
            } else if (column == 1) {
                // Column 1 shows the order itself: account, side, code, quantity, price with time
                // in force, amount and remark.
                cellValue1.setText(item2.account.toString());

                // Flags where ByteCodes.isTwo holds use their own side labels. For example market
                // 'B' with side 'O' shows "L-O"; sides other than O and C fall back to buy2 or
                // sell2.
                if (ByteCodes.isTwo(item2.flag)) {
                    if ((item2.side == 'O') || (item2.side == 'C')) {
                        if (item2.market == 'B') {
                            StringBuilder builder = new StringBuilder("L-");
                            cellValue2.setText(builder.append(item2.side).toString());
                        } else if (item2.market == 'S') {
                            StringBuilder builder = new StringBuilder("S-");
                            cellValue2.setText(builder.append(item2.side).toString());
                        }
                    } else if (item2.market == 'B')
                        cellValue2.setText(R.string.buy2);
                    else if (item2.market == 'S') {
                        cellValue2.setText(R.string.sell2);
                    }
                } else {
                    if (item2.market == 'B')
                        cellValue2.setText(R.string.buy);
                    else if (item2.market == 'S') {
                        cellValue2.setText(R.string.sell);
                    }
                }

                String code = item2.code;

                // Currency '1' appends -U and '2' appends -R, so code ABC with currency '2' shows
                // "ABC-R".
                if (item2.currency == '1') {
                    code = code + "-U";
                } else if (item2.currency == '2') {
                    code = code + "-R";
                }

                cellValue3.setText(code);
                cellValue4.setText(AppConfig.groupedNoDecimal
                        .format(item2.quantity));

                String timeInForce = null;

                // In this branch types 1 to 4 map to MKT, MP, MTL and ATO, and any other non-zero
                // type shows no price text.
                if (ByteCodes.isTwo(item2.flag)) {
                    if (item2.type == 0) {
                        if (item2.unit == 'P') {
                            // Tick offsets from the last price: -2 gives "Last -2 tick", 0 gives
                            // "Last" and 3 gives "Last +3 tick".
                            if (item2.price < 0) {
                                StringBuilder builder = new StringBuilder("Last ");
                                status = builder.append(item2.price).append(" tick").toString();
                            } else if (item2.price <= 0)
                                status = "Last";
                            else {
                                StringBuilder builder = new StringBuilder("Last +");
                                status = builder.append(item2.price).append(" tick").toString();
                            }
                        } else {
                            // Price is divided by 1000 before formatting, so 12500 is formatted as
                            // 12.5.
                            DecimalFormat format = AppConfig.formatMin2Max4;
                            double amount = item2.price;
                            status = format.format(amount / 1000);
                        }
                    } else if (item2.type == 1)
                        status = "MKT";
                    else if (item2.type == 2)
                        status = "MP";
                    else if (item2.type == 3)
                        status = "MTL";
                    else if (item2.type == 4)
                        status = "ATO";
                    else {
                        status = "";
                    }
                    // Subtypes 1 to 8 add a time in force after a dash; for example type 1 with
                    // subtype 3 shows "MKT-GTC". Any other subtype shows the price text alone.
                    if (item2.subtype == 1)
                        timeInForce = "FOK";
                    else if (item2.subtype == 2)
                        timeInForce = "FAK";
                    else if (item2.subtype == 3)
                        timeInForce = "GTC";
                    else if (item2.subtype == 4)
                        timeInForce = "GTD";
                    else if (item2.subtype == 5)
                        timeInForce = "GTT";
                    else if (item2.subtype == 6)
                        timeInForce = "GTS";
                    else if (item2.subtype == 7)
                        timeInForce = "AUC";
                    else if (item2.subtype == 8) {
                        timeInForce = "Auto-M";
                    }

                    if (timeInForce == null) {
                        cellValue5.setText(status);
                    } else {
                        StringBuilder builder = new StringBuilder();
                        cellValue5.setText(builder.append(status).append("-").append(timeInForce).toString());
                    }
                } else {
                    // Other flags use a different type table, where 1 to 5 map to ATO, ATC, MP,
                    // MKT and MTL. The same number can therefore name a different order type than
                    // in the branch above.
                    if (item2.type == 0) {
                        if (item2.unit == 'P') {
                            StringBuilder builder;
                            if (item2.price < 0) {
                                builder = new StringBuilder("Last ");
                                status = builder.append(item2.price).append(" tick").toString();
                            } else if (item2.price <= 0)
                                status = "Last";
                            else {
                                builder = new StringBuilder("Last +");
                                status = builder.append(item2.price).append(" tick").toString();
                            }
                        } else {
                            DecimalFormat format = AppConfig.formatMin2Max4;
                            // This branch formats price, like the matching branch above.
                            double amount = item2.price;
                            status = format.format(amount / 1000);
                        }
                    } else if (item2.type == 1)
                        status = "ATO";
                    else if (item2.type == 2)
                        status = "ATC";
                    else if (item2.type == 3)
                        status = "MP";
                    else if (item2.type == 4)
                        status = "MKT";
                    else if (item2.type == 5)
                        status = "MTL";
                    else {
                        status = "";
                    }
                    // Only subtypes 3 (IOC) and 4 (FOK) add a suffix here; for example type 4 with
                    // subtype 4 shows "MKT-FOK".
                    if (item2.subtype == 3)
                        timeInForce = "IOC";
                    else if (item2.subtype == 4) {
                        timeInForce = "FOK";
                    }

                    if (timeInForce == null) {
                        cellValue5.setText(status);
                    } else {
                        StringBuilder builder = new StringBuilder();
                        cellValue5.setText(builder.append(status).append("-").append(timeInForce).toString());
                    }
                }

                // Amount is divided by 1000 like price and is shown only for type 0; otherwise it
                // stays blank.
                if (item2.type == 0) {
                    DecimalFormat format = AppConfig.formatMin2Max4;
                    double amount = item2.amount;
                    cellValue6.setText(format.format(amount / 1000));
                }

                cellValue7.setText(item2.remark);
            } else {
                // Column 2 and any higher column show the expiry and order timestamps, each pair
                // only when its date is not empty.
                if (!item2.expiry.date.isEmpty()) {
                    cellValue1.setText(item2.expiry.date.toDisplayString());
                    cellValue2.setText(item2.expiry.time.toString());
                }

                if (!item2.date.date.isEmpty()) {
                    cellValue4.setText(item2.date.date.toDisplayString());
                    cellValue5.setText(item2.date.time.toString());
                }
            }
        }

    };

    /**
     * Calls reloadOrders, which clears the list and sends a new request.
     */
    @Override
    protected final void destroy() {
        reloadOrders();
    }

    @Override
    protected final void getLayoutWidth() {
    }

    @Override
    public final void getFlags() {
    }

    /**
     * Clears the stored results and the list first, so no old rows show while the request is
     * pending. It then requests orders for the selected account, or for every SessionState account
     * when the all entry is chosen.
     */
    final void reloadOrders() {
        this.orderResult = null;

        this.filteredRows = null;

        this.listView.setBody(null);

        List<FixedRecord> accounts = new ArrayList<>();
        AccountChoice account = (AccountChoice) this.accountSpinner.getSelectedItem();

        // The identity test against EMPTY detects the all entry. That account list is read from
        // SessionState at call time, not from the spinner.
        if (account.account.account == FixedRecord.EMPTY) {
            Iterator<DetailMessage.Entry> iterator = SessionState.getInstance().items.iterator();

            while (iterator.hasNext()) {
                DetailMessage.Entry entry = iterator.next();
                accounts.add(entry.account);
            }
        } else {
            accounts.add(account.account.account);
        }

        orderService.send(StockListRequest.serialize(accounts), new KmmRequest.ResponseListener() {

            @Override
            public final void onResult(final Packet received) {
                // Parsing runs on a WorkerPool thread, and the result is applied through
                // runOnUiThread because listView must be updated on the UI thread.
                WorkerPool.execute(new Runnable() {
                    @Override
                    public final void run() {
                        final StockListRequest.ResultSet resultSet = StockListRequest.parse(received.payload);
                        screen2.activity.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                orderResult = resultSet;
                                // A null parse result leaves orderResult null and the list empty.
                                if (orderResult != null) {
                                    List<AccountOrderScreen.OrderRow> rows = new ArrayList<>();

                                    for (StockListRequest.ItemRecord order : orderResult.items) {
                                        boolean accept = true;

                                        // With the switch on, a row is dropped when the status
                                        // kind disagrees with its category. It is also dropped
                                        // when a symbol is set and matches neither the order's
                                        // flag and code nor its group's level and name; for
                                        // example a filter on ABC keeps an XYZ order whose group
                                        // is named ABC with a matching level.
                                        if (AccountOrderScreen.this.filterButton.on) {
                                            ProductPair pair = SessionState.getInstance().quoteType;

                                            // The symbol filter matches either the order itself or its alert group
                                            if (((pair.kind == 1) && (order.category != 1)) ||
                                                    ((pair.kind == 2) && (order.category != 0)) ||
                                                    ((pair.stock != null)
                                                            && ((pair.stock.type != order.flag) || (!pair.stock.text.equals(order.code)))
                                                            && ((order.group == null) || (pair.stock.type != order.group.level) || (!pair.stock.text.equals(order.group.name)))))
                                                accept = false;
                                        }

                                        // A specific account also drops reply rows for other
                                        // accounts, even with the filter switch off.
                                        AccountOrderScreen.AccountChoice selectedItem = (AccountOrderScreen.AccountChoice) AccountOrderScreen.this.accountSpinner.getSelectedItem();

                                        if ((selectedItem.account.account != FixedRecord.EMPTY) && (!selectedItem.account.account.equals(order.account))) {
                                            accept = false;
                                        }

                                        if (accept)
                                            rows.add(new AccountOrderScreen.OrderRow(order));
                                    }

                                    filteredRows = rows;
                                    listView.setBody(filteredRows);
                                }

                            }

                        });
                    }
                });
            }

            @Override
            public final void onFinish() {
            }

        });
    }

    /**
     * Picks the spinner position for SessionState.cacheB, or for AppConfig.pendingOrder when
     * cacheB is null, and falls back to the all entry at 0 when neither matches. It selects that
     * position and returns it.
     */
    private int selectCurrentAccount() {
        FixedRecord cachedAccount = AppConfig.pendingOrder;

        if (SessionState.getInstance().cacheB != null) {
            cachedAccount = SessionState.getInstance().cacheB;
        }

        int position = -1;
        int itemsSize = this.accounts.size();

        for (int i = 0; i < itemsSize; i++) {
            if (this.accounts.get(i).account.account.equals(cachedAccount)) {
                position = i;
                break;
            }
        }

        if (position == -1)
            position = 0;

        this.accountSpinner.setSelection(position);

        return position;
    }


    /**
     * Like selectCurrentAccount but without the pendingOrder or position-0 fallback. It selects
     * only when cacheB matches an entry; otherwise it returns -1 and leaves the spinner as it is.
     */
    private int findCurrentAccountIndex() {
        FixedRecord cachedAccount = null;
        int index;

        if (SessionState.getInstance().cacheB != null)
            cachedAccount = SessionState.getInstance().cacheB;

        index = -1;
        int itemsSize = this.accounts.size();

        for (int i = 0; i < itemsSize; i++) {
            if (this.accounts.get(i).account.account.equals(cachedAccount)) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            this.accountSpinner.setSelection(index);
        }

        return index;
    }
}
