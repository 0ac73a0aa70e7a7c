/*
 * Drives a screen where the user creates, lists and deletes two kinds of conditional alerts: price
 * alerts on a symbol chosen by search, and profit-and-loss alerts on a position held in one of the
 * session's accounts. hideKeyboard, called once from the constructor, inflates the layout and
 * wires every widget; choosing an alert type resets the form and calls queryAlerts, which
 * subscribes to alert and status notices and loads the first page of alerts into alertList. Every
 * server exchange has the same shape: a codec service sends an encoded request, the reply is
 * decoded on a worker thread, and widgets are touched only on the UI thread. Submitting needs
 * selectedSymbol, which only the symbol info reply fills, and showProgress stops a second submit
 * or delete from starting while progressDialog is showing.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.teltanor.component.ItemLayoutHelper;
import com.teltanor.component.KGIListView;
import com.teltanor.component.MaskAutoResizeTextView;
import com.teltanor.component.MaskTextView;
import com.teltanor.component.NumericEditText;
import com.teltanor.component.ToastUtil;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.ByteCodes;
import com.teltanor.etrade.th.common.DensityUtil;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.common.QuoteFormatter;
import com.teltanor.etrade.th.common.SearchDialogController;
import com.teltanor.etrade.th.common.SearchHistory;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.common.WatchlistColumns;
import com.teltanor.etrade.th.component.StockPickDialog;
import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.etrade.th.model.Selection;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.BatchCodec;
import com.teltanor.etrade.th.records.DetailCodec;
import com.teltanor.etrade.th.records.DetailMessage;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.ListRecordCodec;
import com.teltanor.etrade.th.records.OrderFile;
import com.teltanor.etrade.th.records.PositionFile;
import com.teltanor.etrade.th.records.PositionListMessage;
import com.teltanor.etrade.th.records.PositionMessage2;
import com.teltanor.etrade.th.records.SummaryCodec;
import com.teltanor.etrade.th.screen.FunctionScreen;
import com.teltanor.transport.Packet;
import com.teltanor.core.time.CalendarDate;
import com.teltanor.core.task.WorkerPool;

import java.util.ArrayList;
import java.util.List;

public final class ConditionAlertScreen extends ScreenFunction {
    /**
     * Adapter with no items, set on symbolSpinner to clear it while a new position list is
     * requested or after the accounts are reloaded.
     */
    ArrayAdapter emptyAdapter = new ArrayAdapter(screen.activity, android.R.layout.simple_spinner_item, new ArrayList[0]);
    /**
     * Shared by the delete and submit flows; showProgress treats a showing dialog as a request
     * still in flight, and both reply paths and both onFinish callbacks dismiss it.
     */
    ProgressDialog progressDialog;
    /**
     * Each service below serves one request kind. These initializers run after super(...) returns,
     * which is when they read screen.activity and screen.screenType. accountQuoteService loads an
     * account's positions and unrealQuoteService loads the figures for one position.
     */
    private BatchCodec accountQuoteService = new BatchCodec(screen.activity, screen.screenType);
    private BatchCodec unrealQuoteService = new BatchCodec(screen.activity, screen.screenType);
    /**
     * orderService sends new alerts, alertListService fetches the alert page, and deleteService
     * sends delete requests.
     */
    private ListRecordCodec orderService = new ListRecordCodec(screen.activity, screen.screenType);
    private DetailCodec alertListService = new DetailCodec(screen.activity, screen.screenType);
    SummaryCodec deleteService = new SummaryCodec(screen.activity, screen.screenType);
    /**
     * alertQueryService and alertUpdateService carry the notice and status subscriptions opened in
     * queryAlerts; reset(true, ...) resets both before a new query.
     */
    PositionFile alertQueryService = new PositionFile(screen.activity, screen.screenType);
    OrderFile alertUpdateService = new OrderFile(screen.activity, screen.screenType);
    /**
     * symbolInfoService fills selectedSymbol; priceService sends the second request made by
     * requestSymbolInfo, whose reply updates selectedSymbol's figures.
     */
    private PositionListMessage symbolInfoService = new PositionListMessage(screen.activity, screen.screenType);
    PositionMessage2 priceService = new PositionMessage2(screen.activity, screen.screenType);
    // 狀態
    PositionListMessage.Position selectedSymbol = null;
    /**
     * Last alert page from alertListService, or null before its reply and after reset(true, ...).
     * Both notice handlers do nothing while it is null, so notices that arrive before the page are
     * dropped.
     */
    DetailCodec.DetailData alertList = null;
    // UI 元件
    private ViewGroup priceLayout;
    Spinner alertTypeSpinner;
    // 到價格提醒
    EditText symbolEdit;
    Spinner priceConditionSpinner;
    NumericEditText priceValueEdit;
    private ImageButton symbolSearchButton;
    private TextView priceUnitText;
    // 到部位損益提醒
    private ViewGroup portLayout;
    private Spinner accountSpinner;
    Spinner symbolSpinner;
    TextView unrealValueText;
    Spinner portConditionSpinner;
    NumericEditText portValueEdit;
    private ImageButton reloadButton;
    private TextView portUnitText;
    private Button submitButton;
    // 提醒清單
    KGIListView<AlertItem> alertListView;
    /**
     * Column layout for alertListView. Each row wraps one DetailRecord in an AlertItem, and
     * layoutItem fills the cells that getChildrenAt creates.
     */
    private ItemLayoutHelper<AlertItem> alertListBuilder = new ItemLayoutHelper() {
        @Override
        public View[] getChildren() {
            return new View[0];
        }

        @Override
        public int getColumnCount() {
            return DensityUtil.dpToPx(screen.activity, WatchlistColumns.WIDTH_XLARGE);
        }

        @Override
        public int getRowCount() {
            return 0;
        }

        @Override
        public int getCount() {
            // Three columns (delete, symbol, conditions) on the price tab; the position tab adds a
            // fourth column for the account.
            return alertTypeSpinner.getSelectedItemPosition() == 0 ? 3 : 4;
        }

        @Override
        public int indexOf(Object o, Object o1, int i) {
            return 0;
        }

        @Override
        public int[] getOffsets() {
            // Per-column offsets converted from dp to pixels, in the order marked on each entry.
            return new int[] {
                    -DensityUtil.dpToPx(screen.activity, 50), // DELETE
                    DensityUtil.dpToPx(screen.activity, 80), // SYMBOL
                    DensityUtil.dpToPx(screen.activity, 160), // CONDITION
                    DensityUtil.dpToPx(screen.activity, 90) // ACCOUNT
            };
        }

        @Override
        public View[] getChildrenAt(int i) {
            // Creates i cell views, one per column. Each column has its own view type, so
            // layoutItem casts the cell view by index.
            View[] children = new View[i];

            for (int q = 0; q < i; ++q) {
                TextView textView;

                switch (q + 0) {
                    case 0: {
                        // Delete cell: the icon sits centred in a FrameLayout with 6 dp padding,
                        // and layoutItem reaches it as child 0.
                        FrameLayout layout = new FrameLayout(screen.activity);
                        ImageView imageView = new ImageView(screen.activity);
                        imageView.setImageResource(R.drawable.icon_edit2_0);
                        int dp = DensityUtil.dpToPx(screen.activity, 6);
                        imageView.setPadding(dp, dp, dp, dp);
                        layout.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                        // Starts hidden; layoutItem shows it per row from the alert's state.
                        imageView.setVisibility(View.GONE);
                        children[q] = layout;
                        continue;
                    }

                    case 1:
                        // Symbol cell: the text may shrink to fit, but not below 10 dp.
                        textView = new MaskAutoResizeTextView(screen.activity);
                        textView.setGravity(Gravity.CENTER_VERTICAL);
                        ((MaskAutoResizeTextView) textView).setMinTextSize(DensityUtil.dpToPx(screen.activity, 10));
                        break;

                    case 2:
                        textView = new MaskTextView(screen.activity);
                        textView.setGravity(Gravity.CENTER_VERTICAL);
                        break;

                    case 3:
                    default:
                        // Account cell and any later column: text centred both ways, unlike the
                        // vertically centred symbol and condition cells.
                        textView = new MaskTextView(screen.activity);
                        textView.setGravity(Gravity.CENTER);
                        break;

                }

                // Every text cell is white; the delete cell skips this line because case 0
                // continues the loop.
                textView.setTextColor(Color.WHITE);
                children[q] = textView;
            }

            return children;
        }

        @Override
        public void layoutItem(View view, int position, int index, Object item) {
            // Fills one cell of one row; index is the column. The row's DetailRecord is the same
            // object held in alertList.records, so in-place edits from the notice handlers show
            // here after alertListView.refresh().
            final AlertItem alertItem = (AlertItem) item;
            final DetailCodec.DetailRecord alert = alertItem.alert;

            switch (index + 0) {
                case 0: {
                    // The delete icon is hidden for alerts whose state is 2 or 3.
                    boolean visible = !(alert.state == 2 || alert.state == 3);
                    ImageView deleteButton = (ImageView) ((FrameLayout) view).getChildAt(0);
                    deleteButton.setVisibility(visible ? View.VISIBLE : View.GONE);
                    // A new listener is set each time the cell is laid out, so a reused cell
                    // always deletes the alert it now shows.
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // If another request already has progressDialog showing, the
                                    // OK press does nothing.
                                    if (!showProgress()) {
                                        return;
                                    }

                                    SummaryCodec.SummaryRequest summary = new SummaryCodec.SummaryRequest();
                                    // The delete request is kind 'D' on the session account, with
                                    // the alert id in the count field.
                                    summary.kind = 'D';
                                    summary.productCode = new FixedRecord('I', SessionState.getInstance().accountNo, '\0', "");
                                    summary.count = alert.id;
                                    deleteService.send(SummaryCodec.encode(new SummaryCodec.SummaryRequest[]{summary}), new KmmRequest.ResponseListener() {

                                        @Override
                                        public void onResult(final Packet packet) {
                                            // The reply is decoded off the UI thread; only the
                                            // dialog and error handling run on it.
                                            WorkerPool.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    final SummaryCodec.SummaryData summaryData = SummaryCodec.decode(packet.payload);
                                                    screen.activity.runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                                progressDialog.dismiss();
                                                            }

                                                            // An empty reply shows nothing further. Only the
                                                            // first entry is checked: a name other than "0000"
                                                            // shows its value text in an error dialog, and
                                                            // "0000" needs no further action here.
                                                            if (summaryData.entries.isEmpty()) {
                                                                return;
                                                            }

                                                            SummaryCodec.SummaryEntry entry = summaryData.entries.get(0);
                                                            // The row is not removed in this handler; the list
                                                            // changes only through the notice and status
                                                            // handlers in queryAlerts.
                                                            if (!entry.name.equals("0000")) {
                                                                Dialogs.showErrorDialog(screen.activity, null, entry.value, null);
                                                                return;
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                        }

                                        @Override
                                        public void onFinish() {
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                        }
                                    });
                                }
                            };

                            // Display name built the same way as in column 1. For example, code
                            // ABC with markB '2' (and a symbolType passing ByteCodes.isZeroOrOne)
                            // and markA 'P' becomes "ABC-R (P)".
                            String name = alert.symbolCode;
                            if (ByteCodes.isZeroOrOne(alert.symbolType)) {
                                if (alert.markB == '2') {
                                    name = name + "-R";
                                }
                            }
                            if (alert.markA == 'P') {
                                name = name + " (P)";
                            }

                            String conditions = describeConditions(alert);
                            // The prompt shows the name and the same conditions text as column 2,
                            // which may span several lines for multi-group alerts.
                            String message = screen.activity.getString(R.string.alert_delete_msg, name + " " + conditions);
                            Dialogs.DialogHandle handle = Dialogs.showTitledDialog(screen.activity, null, message, screen.activity.getString(R.string.ok), listener, screen.activity.getString(R.string.cancel), null, null);
                            // The dialog cannot be closed by a touch outside; only its two buttons
                            // or back close it, and only OK runs listener.
                            handle.dialog.setCanceledOnTouchOutside(false);
                            ((TextView) handle.contentView).setGravity(Gravity.CENTER);
                            return;
                        }
                    });
                    break;
                }

                case 1: {
                    // The same suffix rules as the delete prompt, so the row and the prompt name
                    // the alert alike.
                    TextView typeText = (TextView) view;
                    String name = alert.symbolCode;
                    if (ByteCodes.isZeroOrOne(alert.symbolType)) {
                        if (alert.markB == '2') {
                            name = name + "-R";
                        }
                    }
                    if (alert.markA == 'P') {
                        name = name + " (P)";
                    }
                    typeText.setText(name);
                    break;
                }

                case 2: {
                    TextView nameText = (TextView) view;
                    // describeConditions may return several lines, one per condition group.
                    String conditions = describeConditions(alert);
                    nameText.setText(conditions);
                    break;
                }

                case 3: {
                    boolean noStock;
                    // Column 3 exists only on the position tab, where getCount returns 4.
                    TextView valueText = (TextView) view;

                    // Rows with no sub-account, or one whose status is '\0', show a blank
                    // account cell.
                    noStock = alert.subAccount == FixedRecord.EMPTY || alert.subAccount.status == '\0';
                    if (noStock) {
                        valueText.setText("");
                        return;
                    }

                    // The label is the sub-account's own toString.
                    valueText.setText(alert.subAccount.toString());
                    break;
                }

            }
        }
    };

    public ConditionAlertScreen(FunctionScreen screen, ViewGroup rootHolder) {
        super(screen, rootHolder);

        // hideKeyboard inflates and wires the whole screen; it runs after the field initializers,
        // so the services and alertListBuilder already exist.
        this.rootView3 = hideKeyboard();
    }

    // Queries the unrealized profit/loss of the given position and shows it as a percentage
    private void requestUnrealValue(final BatchCodec.PositionEntry quote) {
        // Cleared first, so a position with no matching entry in the reply stays blank.
        unrealValueText.setText("");
        Symbol symbol = new Symbol(quote.kind, quote.code);
        // The request names the position's account key and symbol; the reply may list several
        // positions, which are matched below.
        unrealQuoteService.send(BatchCodec.encodeWithJob(quote.key, symbol), new KmmRequest.ResponseListener() {
            @Override
            public void onResult(final Packet packet) {
                screen.runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        final BatchCodec.BatchResult result = BatchCodec.parseBatch(packet.payload);
                        screen.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A reply entry counts only if its account key text, code, sideA
                                // and sideC all equal the requested quote's; only the first match
                                // is used.
                                for (BatchCodec.PositionEntry entry : result.entries) {
                                    if (entry.key.toString().equals(quote.key.toString()) && entry.code.equals(quote.code)
                                            && entry.sideA == quote.sideA && entry.sideC == quote.sideC) {
                                        int color;
                                        // A figure is computed only for a non-zero rank and a note
                                        // allowed for the account: "02", "04" or "20" when the key
                                        // suffix is '1', only "02" otherwise. Any other entry
                                        // shows "-" in the flat colour.
                                        if (entry.rank != 0 && (entry.key.suffix == '1'
                                                && (entry.note.equals("02") || entry.note.equals("04") || entry.note.equals("20"))
                                                || entry.key.suffix != '1' && entry.note.equals("02"))) {
                                            double quantity = entry.count;
                                            double price = PriceFormatter.decodePrice(entry.rank, entry.lot);
                                            double cost = entry.value;
                                            // The cost arrives in hundredths and is divided by 100
                                            // before it is subtracted. For example, 100 shares at
                                            // 10.00 with a value of 90000 give a profit of
                                            // 1000 - 900 = 100, which shows as 11.11%.
                                            double profit = quantity * price - cost / 100.0;
                                            // A position whose sideC is 'S' has the sign turned,
                                            // so with the numbers above it would show -11.11% in
                                            // the down colour.
                                            if (entry.sideC == 'S' && profit != 0.0) {
                                                profit = -profit;
                                            }
                                            // A zero value would make the divisor zero, so "-" is
                                            // shown instead of a percentage.
                                            if (entry.value != 0L) {
                                                unrealValueText.setText(String.format("%s%%",
                                                        AppConfig.format2Decimals.format(profit / (cost / 100.0) * 100.0)));
                                            } else {
                                                unrealValueText.setText("-");
                                            }
                                            // The colour follows the sign of profit even when the
                                            // text is "-".
                                            if (profit > 0.0) {
                                                color = AppConfig.priceUpColor;
                                            } else if (profit < 0.0) {
                                                color = AppConfig.priceDownColor;
                                            } else {
                                                color = AppConfig.priceFlatColor;
                                            }
                                        } else {
                                            unrealValueText.setText("-");
                                            color = AppConfig.priceFlatColor;
                                        }
                                        unrealValueText.setTextColor(color);
                                        // Stops at the first match so a later duplicate entry
                                        // cannot overwrite the shown value.
                                        return;
                                    }
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onFinish() {}
        });
    }

    /**
     * Sends two requests for one symbol and fills selectedSymbol from their replies, which submit
     * later reads for the decimal count and the price fields use for prefill.
     */
    private void requestSymbolInfo(Symbol symbol) {
        // Cleared at once, so submit is refused until the symbol info reply for the new symbol
        // arrives.
        selectedSymbol = null;
        // 即時報價
        priceService.send(PositionMessage2.encode(symbol), new KmmRequest.ResponseListener() {
            @Override
            public void onResult(final Packet packet) {
                WorkerPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        final PositionMessage2.PositionRecord record = PositionMessage2.decode(packet.payload);
                        screen.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Applies only when selectedSymbol is already set and its type and
                                // name equal the record's; a reply that lands before the symbol
                                // info reply, or for a symbol chosen earlier, is dropped.
                                if (selectedSymbol != null && (record.type == selectedSymbol.type &&
                                        record.orderNo.equals(selectedSymbol.name))) {
                                    // A flag of -1 copies three figures and zeroes totalQty; any
                                    // other flag only sets totalQty from count. The prefill below
                                    // uses totalQty when non-zero, else rate.
                                    if (record.flag == -1) {
                                        selectedSymbol.rate = record.count;
                                        selectedSymbol.balance = record.volume;
                                        selectedSymbol.margin = record.bid;
                                        selectedSymbol.totalQty = 0;
                                    } else {
                                        selectedSymbol.totalQty = record.count;
                                    }
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onFinish() {}
        });

        // A one-symbol array is encoded; only the first position of the reply is used.
        symbolInfoService.send(PositionListMessage.encode(new Symbol[]{symbol}), new KmmRequest.ResponseListener() {
            @Override
            public void onResult(final Packet packet) {
                WorkerPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        final PositionListMessage.PositionList positionList = PositionListMessage.parse(packet.payload);

                        screen.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An empty reply leaves selectedSymbol null, so submit keeps
                                // failing with the invalid symbol error.
                                if (positionList.positions.isEmpty()) {
                                    return;
                                }

                                selectedSymbol = positionList.positions.get(0);
                                // 更新現價
                                if (alertTypeSpinner.getSelectedItemPosition() == 0) {
                                    // Prefills only on the price tab and only for the price-level
                                    // conditions 0 and 1; percentage conditions keep whatever the
                                    // user typed.
                                    int tab = priceConditionSpinner.getSelectedItemPosition();
                                    if (tab == 0 || tab == 1) {
                                        // The value is formatted with the symbol's weight, the
                                        // same field submit sends as block.decimals.
                                        priceValueEdit.setText(PriceFormatter.formatPrice(selectedSymbol.totalQty != 0 ? selectedSymbol.totalQty : selectedSymbol.rate,
                                                selectedSymbol.weight));
                                    }
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onFinish() {}
        });
    }

    /**
     * Clears the input form. clearAlerts also resets the two subscriptions and drops the alert
     * list; reloadAccounts rebuilds the account spinner and empties the symbol spinner. Type
     * changes pass true for both; a successful submit passes false for both and keeps the list and
     * accounts.
     */
    private void reset(boolean clearAlerts, boolean reloadAccounts) {
        if (clearAlerts) {
            alertQueryService.reset();
            alertUpdateService.reset();
        }
        // priceService is reset on every call, but symbolInfoService is not, so only
        // selectedSymbol = null stops a late symbol info reply from being used.
        priceService.reset();
        selectedSymbol = null;
        if (clearAlerts) {
            alertList = null;
        }
        // Removing the tag matters: submit on the price tab checks the tag, not the text.
        symbolEdit.setText("");
        symbolEdit.setTag(null);
        priceConditionSpinner.setSelection(0);
        priceValueEdit.setText("");
        // A new adapter on accountSpinner leads to a fresh position list only through that
        // spinner's selection listener; until then symbolSpinner holds emptyAdapter.
        if (reloadAccounts) {
            loadAccounts();
            symbolSpinner.setAdapter(emptyAdapter);
        } else if (symbolSpinner.getCount() > 0) {
            symbolSpinner.setSelection(0);
        }
        unrealValueText.setText("");
        portConditionSpinner.setSelection(0);
        portValueEdit.setText("");
        // The list body is cleared only with the data, so view and alertList stay in step.
        if (clearAlerts) {
            alertListView.setBody(null);
        }
    }

    // Whether the alert belongs in the list for the currently selected alert type
    private boolean isAlertVisible(DetailCodec.DetailRecord alert) {
        // State 3 is never listed, whatever the alert type.
        if (alert.state == 3) {
            return false;
        }
        // Tab 0 lists only alertType 1 and tab 1 lists only alertType 2; a record that fails its
        // test is dropped from both data and view by the notice handlers.
        if (alertTypeSpinner.getSelectedItemPosition() == 0) {
            if (alert.alertType != 1) {
                return false;
            }
        } else if (alert.alertType != 2) {
            return false;
        }
        return true;
    }

    /**
     * Opens two subscriptions and requests the first alert page; the notice handlers only edit
     * alertList after the page reply has set it. It is called only from the alert type listener,
     * so each type change starts fresh requests.
     */
    private void queryAlerts() {
        // All three requests are keyed by the same 'I' record built from the session account
        // number.
        FixedRecord noticeAccount = new FixedRecord('I', SessionState.getInstance().accountNo, '\0', "");
        List<FixedRecord> noticeAccounts = new ArrayList<FixedRecord>();
        noticeAccounts.add(noticeAccount);
        // Subscribes to alert notices; each notice carries one full record.
        alertQueryService.send(PositionFile.encode(noticeAccounts), new KmmRequest.ResponseListener() {
            @Override
            public void onResult(final Packet packet) {
                screen.runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        final PositionFile.AlertNotice notice = PositionFile.decode(packet.payload);
                        screen.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Notices arriving before the page reply, or after a reset cleared
                                // the list, are ignored.
                                if (alertList == null) {
                                    return;
                                }
                                // The notice can add, update or remove a row. A record that no
                                // longer matches the chosen alert type, or that now has state 3,
                                // is taken out.
                                boolean visible = isAlertVisible(notice.alert);
                                // The match uses the record list's indexOf, so it depends on how
                                // DetailRecord defines equality.
                                int index = alertList.records.indexOf(notice.alert);
                                if (!visible) {
                                    if (index >= 0) {
                                        alertList.records.remove(index);
                                        alertListView.removeItem(new AlertItem(notice.alert));
                                    }
                                } else if (index >= 0) {
                                    // Copying field by field keeps the existing object, which the
                                    // AlertItem in the view also holds, so refresh shows the new
                                    // values without rebuilding the row.
                                    DetailCodec.DetailRecord target = alertList.records.get(index);
                                    DetailCodec.DetailRecord source = notice.alert;
                                    target.id = source.id;
                                    target.state = source.state;
                                    target.sequence = source.sequence;
                                    target.category = source.category;
                                    target.symbolType = source.symbolType;
                                    target.symbolCode = source.symbolCode;
                                    target.precision = source.precision;
                                    target.decimals = source.decimals;
                                    target.scope = source.scope;
                                    target.alertKind = source.alertKind;
                                    target.option = source.option;
                                    target.frequency = source.frequency;
                                    target.period = source.period;
                                    target.source = source.source;
                                    target.remark = source.remark;
                                    target.alertType = source.alertType;
                                    target.subAccount = source.subAccount;
                                    target.markA = source.markA;
                                    target.markB = source.markB;
                                    target.details.clear();
                                    target.details.addAll(source.details);
                                } else {
                                    // An unseen visible alert goes to the front of the data list
                                    // and is handed to the view.
                                    alertList.records.add(0, notice.alert);
                                    alertListView.addItem(new AlertItem(notice.alert));
                                }
                                // Runs in every case, including when nothing changed.
                                alertListView.refresh();
                            }
                        });
                    }
                });
            }

            @Override
            public void onFinish() {}
        });

        FixedRecord statusAccount = new FixedRecord('I', SessionState.getInstance().accountNo, '\0', "");
        List<FixedRecord> statusAccounts = new ArrayList<FixedRecord>();
        statusAccounts.add(statusAccount);
        // Subscribes to status changes, which carry only an alert id and a new state.
        alertUpdateService.send(OrderFile.encode(statusAccounts), new KmmRequest.ResponseListener() {
            @Override
            public void onResult(final Packet packet) {
                screen.runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        final OrderFile.StatusNotice notice = OrderFile.decode(packet.payload);
                        screen.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Dropped for the same reason as in the notice handler.
                                if (alertList == null) {
                                    return;
                                }
                                DetailCodec.DetailRecord changed = null;
                                // Only the first record with the id is updated; an id not in the
                                // list changes nothing but still refreshes.
                                for (DetailCodec.DetailRecord record : alertList.records) {
                                    if (record.id == notice.alertId) {
                                        record.state = notice.status;
                                        changed = record;
                                        break;
                                    }
                                }
                                // A status change can make an alert invisible, for example state
                                // 3. Such a record is dropped from both the data and the view.
                                if (changed != null && !isAlertVisible(changed)) {
                                    alertList.records.remove(changed);
                                    // A new AlertItem stands in for the one in the view because
                                    // AlertItem equality compares only alert ids.
                                    alertListView.removeItem(new AlertItem(changed));
                                }
                                alertListView.refresh();
                            }
                        });
                    }
                });
            }

            @Override
            public void onFinish() {}
        });

        // The first page is requested: 8 records, starting at 0, in states 0, 1, 2 and 4. State 3
        // is left out, which matches the hidden state in isAlertVisible.
        DetailCodec.QueryRequest request = new DetailCodec.QueryRequest();
        request.account = new FixedRecord('I', SessionState.getInstance().accountNo, '\0', "");
        request.start = 0;
        request.limit = 8;
        request.states = new byte[]{0, 1, 2, 4};
        // The page reply replaces alertList whole and rebuilds the view from the records that pass
        // isAlertVisible; the data keeps the hidden ones.
        alertListService.send(DetailCodec.encode(request), new KmmRequest.ResponseListener() {
            @Override
            public void onResult(final Packet packet) {
                WorkerPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        final DetailCodec.DetailData data = DetailCodec.decode(packet.payload);
                        screen.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Set before filtering, so notices are applied from here on,
                                // including to records of the other alert type that the view does
                                // not show.
                                alertList = data;
                                List<AlertItem> items = new ArrayList<AlertItem>();
                                for (DetailCodec.DetailRecord record : data.records) {
                                    if (isAlertVisible(record)) {
                                        items.add(new AlertItem(record));
                                    }
                                }
                                alertListView.setBody(items);
                            }
                        });
                    }
                });
            }

            @Override
            public void onFinish() {}
        });
    }

    /**
     * Resets all nine request services; getLayoutWidth and getFlags both call it.
     */
    private void releaseServices() {
        this.accountQuoteService.reset();
        this.unrealQuoteService.reset();
        this.orderService.reset();
        this.alertListService.reset();
        this.deleteService.reset();
        this.alertQueryService.reset();
        this.alertUpdateService.reset();
        this.symbolInfoService.reset();
        this.priceService.reset();
    }

    @Override
    public final void onPause() {
    }

    /**
     * Turns an alert's legs into display text. Each leg gives one group of up to five conditions,
     * joined by " & " and each put in parentheses when there are two or more. Several groups are
     * numbered and put on separate lines. For example, one leg with A and B gives "(A) & (B)"; two
     * legs, A alone and B with C, give "1. A" and "2. (B) & (C)" on two lines.
     */
    static String describeConditions(DetailCodec.DetailRecord alert) {
        List<String> groupedNames = new ArrayList<String>();

        // 階層結構
        for (ListRecordCodec.Leg detail : alert.details) {
            List<String> names = new ArrayList<String>();
            // A field of 0 marks an unused slot; the five slots are checked in order, so the text
            // keeps slot order.
            if (detail.field1 != 0) {
                names.add(QuoteFormatter.formatCondition(alert.alertKind, alert.decimals, detail.field1, detail.operator1,
                        detail.floorCeil1, detail.value1));
            }
            if (detail.field2 != 0) {
                names.add(QuoteFormatter.formatCondition(alert.alertKind, alert.decimals, detail.field2, detail.operator2,
                    detail.floorCeil2, detail.value2));
            }
            if (detail.field3 != 0) {
                names.add(QuoteFormatter.formatCondition(alert.alertKind, alert.decimals, detail.field3, detail.operator3,
                        detail.floorCeil3, detail.value3));
            }
            if (detail.field4 != 0) {
                names.add(QuoteFormatter.formatCondition(alert.alertKind, alert.decimals, detail.field4, detail.operator4,
                    detail.floorCeil4, detail.value4));
            }
            if (detail.field5 != 0) {
                names.add(QuoteFormatter.formatCondition(alert.alertKind, alert.decimals, detail.field5, detail.operator5,
                        detail.floorCeil5, detail.value5));
            }

            String innerName = "";
            // Parentheses are added only when the group has more than one condition, so a single
            // condition shows bare.
            boolean and = names.size() > 1;
            for (String name : names) {
                if (!innerName.isEmpty()) {
                    innerName += " & ";
                }
                if (and) {
                    innerName += String.format("(%s)", name);
                } else {
                    innerName += name;
                }
            }

            // A leg with every field 0 adds no group, so it is not counted in the numbering
            // either.
            if (!innerName.isEmpty()) {
                groupedNames.add(innerName);
            }
        }

        // flatten
        boolean or = groupedNames.size() > 1;
        // An alert whose legs are all empty returns an empty string, and its condition cell shows
        // nothing.
        String finalName = "";
        for (int q = 0; q < groupedNames.size(); ++q) {
            String name = groupedNames.get(q);

            if (!finalName.isEmpty()) {
                finalName += "\n";
            }
            // Numbers start at 1 and are added only when there are two or more groups.
            if (or) {
                name = String.format("%d. %s", q + 1, name);
            }

            finalName += name;
        }

        return finalName;
    }

    // Action
    final void loadAccounts() {
        // Builds the account spinner from the session's entries, leaving out every account whose
        // suffix is '5'.
        List<FixedRecord> accounts = new ArrayList<FixedRecord>();
        List<DetailMessage.Entry> entries = SessionState.getInstance().items;
        for (int q = 0, count = entries.size(); q < count; ++q) {
            DetailMessage.Entry entry = entries.get(q);
            if (entry.account.suffix != '5') {
                accounts.add(entry.account);
            }
        }

        // Setting the adapter goes through the account listener below, which loads that account's
        // positions.
        ArrayAdapter adapter = new ArrayAdapter(screen.activity, android.R.layout.simple_spinner_item, accounts);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accountSpinner.setAdapter(adapter);
    }

    /**
     * Acts as a guard: returns false without changes when progressDialog is already showing, so
     * callers stop instead of sending a second request.
     */
    final boolean showProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            return false;
        }

        progressDialog = new ProgressDialog(screen.activity);
        // Back can cancel the dialog, which ends the guard before the reply arrives; touches
        // outside cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        return true;
    }

    // Override
    @Override
    protected final boolean consumeEvent(ScreenFunction sender, ScreenEvent.ScreenEventType event, Object e) {
        // Only Open2088 is handled and it is always reported as consumed; every other event
        // returns false.
        if (event == ScreenEvent.ScreenEventType.Open2088) {
            if (loaded) {
                // The flag is cleared on the handler's queue, and only once loaded is set.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dirty = false;
                    }
                });
            }

            return true;
        }

        return false;
    }

    @Override
    protected final void destroy() {
    }

    @Override
    protected final View hideKeyboard() {
        // Builds the screen's view tree and wires every listener; the constructor stores the
        // result in rootView3.
        View mainView = LayoutInflater.from(screen.activity).inflate(R.layout.function_2088_main, container, false);

        // find views
        alertTypeSpinner = (Spinner) mainView.findViewById(R.id.sp_alert_type);
        priceLayout = (ViewGroup) mainView.findViewById(R.id.layout_alert_type_price);
        symbolEdit = (EditText) mainView.findViewById(R.id.et_symbol);
        symbolSearchButton = (ImageButton) mainView.findViewById(R.id.ib_search);
        priceConditionSpinner = (Spinner) mainView.findViewById(R.id.sp_condition_price);
        priceValueEdit = (NumericEditText) mainView.findViewById(R.id.et_value_price);
        priceUnitText = (TextView) mainView.findViewById(R.id.tv_unit_price);
        portLayout = (ViewGroup) mainView.findViewById(R.id.layout_alert_type_port);
        accountSpinner = (Spinner) mainView.findViewById(R.id.sp_account);
        symbolSpinner = (Spinner) mainView.findViewById(R.id.sp_symbol);
        unrealValueText = (TextView) mainView.findViewById(R.id.tv_unreal_value);
        reloadButton = (ImageButton) mainView.findViewById(R.id.ib_reload_unreal);
        portConditionSpinner = (Spinner) mainView.findViewById(R.id.sp_condition_port);
        portValueEdit = (NumericEditText) mainView.findViewById(R.id.et_value_port);
        portUnitText = (TextView) mainView.findViewById(R.id.tv_unit_port);
        submitButton = (Button) mainView.findViewById(R.id.btn_submit);
        alertListView = (KGIListView<AlertItem>) mainView.findViewById(R.id.list);

        // init views
        alertTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                EditText focusEdit;
                // Position 0 is the price alert form and any other position is the position alert
                // form; the choice also decides which alerts isAlertVisible lets through.
                if (i == 0) {
                    priceLayout.setVisibility(View.VISIBLE);
                    portLayout.setVisibility(View.GONE);
                    focusEdit = priceValueEdit;
                } else {
                    priceLayout.setVisibility(View.GONE);
                    portLayout.setVisibility(View.VISIBLE);
                    focusEdit = portValueEdit;
                }
                focusEdit.requestFocus();
                // The form and the list are cleared before the new query, so rows of the previous
                // type do not stay on screen.
                reset(true, true);
                queryAlerts();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Tapping the symbol field opens a picker instead of taking typed text.
        symbolEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StockPickDialog dialog = new StockPickDialog(ConditionAlertScreen.this);
                dialog.listener = new StockPickDialog.PickListener() {
                    @Override
                    public void onPick(Symbol symbol) {
                        SearchHistory.addSearchRecord(screen.activity, symbol);
                        symbolEdit.setText(symbol.text);
                        // The Symbol goes in the tag because submit on the price tab reads the tag
                        // and refuses when it is null.
                        symbolEdit.setTag(symbol);
                        requestSymbolInfo(symbol);
                    }
                };
                dialog.show();
            }
        });
        // The search dialog gives a second way to pick a symbol, with the same steps as the
        // picker.
        symbolSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Selection selection = new Selection(screen.screenType, 2);
                selection.enabled = false;
                selection.listener = new Selection.ResultListener() {
                    @Override
                    public void onResult(PagedList results) {
                        // Only the results' current item is used.
                        results.current(new PagedList.ItemCallback() {
                            @Override
                            public void onItem(Object object) {
                                Symbol symbol = (Symbol) object;
                                SearchHistory.addSearchRecord(screen.activity, symbol);
                                symbolEdit.setText(symbol.text);
                                symbolEdit.setTag(symbol);
                                requestSymbolInfo(symbol);
                            }
                        });
                    }
                };
                new SearchDialogController(screen, selection).show();
            }
        });
        priceConditionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                priceValueEdit.setText("");
                String label;
                // Conditions 0 and 1 take a price with at most 8 characters and prefill from
                // selectedSymbol; 2 and 3 take a percentage and show the "(%)" unit.
                if (i == 0 || i == 1) {
                    priceValueEdit.setDecimalInputMode();
                    priceValueEdit.setMaxLength(8);

                    // The same totalQty-then-rate choice as in requestSymbolInfo.
                    if (selectedSymbol != null) {
                        priceValueEdit.setText(PriceFormatter.formatPrice(selectedSymbol.totalQty != 0 ? selectedSymbol.totalQty : selectedSymbol.rate,
                                selectedSymbol.weight));
                    }

                    label = "";
                } else {
                    priceValueEdit.setDecimalInputMode();
                    priceValueEdit.applyInputFilters();

                    label = "(%)";
                }
                priceUnitText.setText(label);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Items are the FixedRecord objects loadAccounts put into the adapter.
                FixedRecord account = (FixedRecord) adapterView.getItemAtPosition(i);

                // Cleared before the request so no position from the previous account can be
                // picked while it runs.
                symbolSpinner.setAdapter(emptyAdapter);
                accountQuoteService.send(BatchCodec.encodeSingle(account), new KmmRequest.ResponseListener() {
                    @Override
                    public void onResult(final Packet packet) {
                        screen.runOnWorkerThread(new Runnable() {
                            @Override
                            public void run() {
                                final BatchCodec.BatchResult result = BatchCodec.parseBatch(packet.payload);
                                screen.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        List<SymbolItem> quotes = new ArrayList<SymbolItem>();
                                        // The placeholder is always first, so the spinner starts
                                        // on "Please select" and no position is queried until the
                                        // user picks one.
                                        quotes.add(SymbolItem.PLACEHOLDER);
                                        for (BatchCodec.PositionEntry positionEntry : result.entries) {
                                            // Keeps an entry only if sideA is blank, '\0' or '2'
                                            // and sideC is blank, '\0' or 'P'; these are the only
                                            // values SymbolItem.toString marks.
                                            if (!((positionEntry.sideA != ' ' && positionEntry.sideA != '\0' && positionEntry.sideA != '2') ||
                                                    (positionEntry.sideC != ' ' && positionEntry.sideC != '\0' && positionEntry.sideC != 'P'))) {

                                                quotes.add(new SymbolItem(positionEntry));
                                            }
                                        }
                                        ArrayAdapter adapter = new ArrayAdapter(screen.activity, android.R.layout.simple_spinner_item, quotes);
                                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                        symbolSpinner.setAdapter(adapter);
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onFinish() {}
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Called after the account listener is set, so the first account's positions get loaded.
        loadAccounts();
        symbolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SymbolItem item = (SymbolItem) adapterView.getItemAtPosition(i);

                // The placeholder clears the figure and sends nothing.
                if (item == SymbolItem.PLACEHOLDER) {
                    unrealValueText.setText("");
                    return;
                }

                // Two requests: one for the unrealized figure, one to fill selectedSymbol, which
                // submit needs for the decimal count.
                requestUnrealValue(item.quote);
                requestSymbolInfo(new Symbol(item.quote.kind, item.quote.code));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Reload re-requests only the unrealized figure, leaving selectedSymbol as it is.
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SymbolItem item = (SymbolItem) symbolSpinner.getSelectedItem();
                // getSelectedItem can be null while symbolSpinner holds emptyAdapter.
                if (item == null || item == SymbolItem.PLACEHOLDER) {
                    return;
                }

                requestUnrealValue(item.quote);
            }
        });
        // Both position conditions take a percentage, so each change only clears the value and
        // sets the same unit.
        portConditionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                portValueEdit.setText("");
                portValueEdit.setDecimalInputMode();
                portValueEdit.applyInputFilters();
                portUnitText.setText("(%)");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Checks the form in a fixed order, each failure showing one error and stopping, then
        // builds one block with one leg and sends it.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int tab = alertTypeSpinner.getSelectedItemPosition();
                if (tab == 0) {
                    // The price tab needs a symbol picked by picker or search, which leaves the
                    // Symbol in the tag.
                    if (symbolEdit.getTag() == null) {
                        Dialogs.showErrorDialog(screen.activity, null, screen.activity.getString(R.string.alert_error_symbol), null);
                        return;
                    }
                } else {
                    // The position tab needs a real position, not the placeholder or an empty
                    // list.
                    SymbolItem item = (SymbolItem) symbolSpinner.getSelectedItem();
                    if (item == null || item == SymbolItem.PLACEHOLDER) {
                        Dialogs.showErrorDialog(screen.activity, null, screen.activity.getString(R.string.alert_error_symbol), null);
                        return;
                    }
                }

                // 檢查必填
                if (tab == 0) {
                    // Only emptiness is checked here; text that does not parse is dealt with when
                    // the amount is read.
                    String numberText = priceValueEdit.getText().toString();
                    if (numberText.isEmpty()) {
                        Dialogs.showErrorDialog(screen.activity, null, screen.activity.getString(R.string.alert_error_value), null);
                        priceValueEdit.requestFocus();
                        return;
                    }
                } else {
                    String numberText = portValueEdit.getText().toString();
                    if (numberText.isEmpty()) {
                        Dialogs.showErrorDialog(screen.activity, null, screen.activity.getString(R.string.alert_error_value), null);
                        portValueEdit.requestFocus();
                        return;
                    }
                }

                // 檢查損益股票 - 已建倉
                if (tab == 1) {
                    // Past the checks above, the item is a real position; one whose rank and limit
                    // are both 0 gets the symbol2 error.
                    SymbolItem item = (SymbolItem) symbolSpinner.getSelectedItem();
                    if (item.quote.rank == 0 && item.quote.limit == 0) {
                        Dialogs.showErrorDialog(screen.activity, null, screen.activity.getString(R.string.alert_error_symbol2), null);
                        return;
                    }
                }

                // 檢查損益股票 - 價格資訊
                if ((tab == 1) && (((SymbolItem)symbolSpinner.getSelectedItem()).quote.count == 0)) {
                    // Zero count and zero cost share the same symbol3 error.
                    Dialogs.showErrorDialog(screen.activity, null, screen.activity.getString(R.string.alert_error_symbol3), null);
                    return;
                }

                // 檢查損益股票 - 當前價值資訊
                if ((tab == 1) && (((SymbolItem)symbolSpinner.getSelectedItem()).quote.cost == 0)) {
                    Dialogs.showErrorDialog(screen.activity, null, screen.activity.getString(R.string.alert_error_symbol3), null);
                    return;
                }

                // Both alert types need the symbol info reply, because block.decimals takes the
                // decimal count from it.
                if (selectedSymbol == null) {
                    Dialogs.showErrorDialog(screen.activity, null, screen.activity.getString(R.string.invalid_symbol), null);
                    return;
                }

                // Stops if another request is still showing progressDialog.
                if (!showProgress()) {
                    return;
                }

                // Read again from the spinner, with the same value as tab.
                final int serviceType = alertTypeSpinner.getSelectedItemPosition();

                // combine
                ListRecordCodec.Block block = new ListRecordCodec.Block();
                // Fields common to both types: the session account header and a fixed end date of
                // 9999-12-31.
                block.count = 0;
                block.header = new FixedRecord('I', SessionState.getInstance().accountNo, '\0', "");
                block.time = new CalendarDate(9999, 12, 31);
                if (serviceType == 0) {
                    Symbol symbol = (Symbol) symbolEdit.getTag();
                    block.kind = symbol.type;
                    block.symbol = symbol.text;
                } else {
                    SymbolItem item = (SymbolItem) symbolSpinner.getSelectedItem();
                    block.kind = item.quote.kind;
                    block.symbol = item.quote.code;
                }
                // Taken from the symbol info reply, so the price scaling below follows the chosen
                // symbol's precision.
                block.decimals = selectedSymbol.weight;
                block.channel = AppConfig.channelCode;
                if (serviceType == 0) {
                    block.size = 0;
                } else {
                    block.size = 2;
                }
                block.flag = 2;
                block.offset = 2;
                block.mode = 8;
                block.level = 1;
                if (serviceType == 0) {
                    block.mark = 1;
                } else {
                    block.mark = 2;
                }
                // Only position alerts carry the selected account; price alerts send null.
                block.trailer = serviceType == 0 ? null : (FixedRecord) accountSpinner.getSelectedItem();
                if (serviceType == 0) {
                    block.type = 0;
                } else {
                    // Position alerts copy sideC and sideA from the chosen position; price alerts
                    // send 0 for both.
                    block.type = ((SymbolItem) symbolSpinner.getSelectedItem()).quote.sideC;
                }
                if (serviceType == 0) {
                    block.side = 0;
                } else {
                    block.side = ((SymbolItem) symbolSpinner.getSelectedItem()).quote.sideA;
                }

                if (serviceType == 0) {
                    int condition = priceConditionSpinner.getSelectedItemPosition();

                    ListRecordCodec.Leg detail = new ListRecordCodec.Leg();
                    // Conditions 0 and 1 are absolute price levels and conditions 2 and 3 are
                    // percentage conditions, each pair using its own field. The operator
                    // tells the two directions within a pair apart.
                    detail.field1 = condition == 0 || condition == 1 ? (byte) 7 : (byte) '\u00DC';
                    // Conditions 0 and 2 use operator 3; conditions 1 and 3 use operator 4.
                    detail.operator1 = (condition == 0 || condition == 2) ? (byte) 3 : (byte) 4;
                    detail.floorCeil1 = 'N';
                    double amount = 0.0;
                    try {
                        // Commas are removed first, so "1,234.5" reads as 1234.5; text that still
                        // fails to parse leaves amount at 0.0 and 0 is sent.
                        amount = Double.parseDouble(priceValueEdit.getText().toString().replaceAll(",", ""));
                    } catch (Exception e) {
                    }
                    // Price conditions (0, 1) are scaled by 10^block.decimals, the symbol's decimal
                    // count; percentage conditions are scaled by 100. With decimals 2, a price of
                    // 12.35 is sent as 1235. A change of 1.5 percent is sent as 150.
                    detail.value1 = Math.round(condition == 0 || condition == 1 ? amount * Math.pow(10, block.decimals) : amount * 100);

                    // Each alert from this form has one leg with one condition, so
                    // describeConditions shows it as a single unnumbered line.
                    block.legs.add(detail);
                } else {
                    int condition = portConditionSpinner.getSelectedItemPosition();

                    ListRecordCodec.Leg detail = new ListRecordCodec.Leg();
                    detail.field1 = 1;
                    // Condition 0 uses operator 3 and any other uses 4, like the two directions of
                    // the price form.
                    detail.operator1 = condition == 0 ? (byte) 3 : (byte) 4;
                    detail.floorCeil1 = 'N';
                    double amount = 0.0;
                    try {
                        amount = Double.parseDouble(portValueEdit.getText().toString().replaceAll(",", ""));
                    } catch (Exception e) {
                    }
                    // The percentage is always scaled by 100: 5 becomes 500 and 2.5 becomes 250.
                    detail.value1 = Math.round(amount * 100);

                    block.legs.add(detail);
                }

                // send
                orderService.send(ListRecordCodec.encodeBlocks(new ListRecordCodec.Block[]{block}), new KmmRequest.ResponseListener() {
                    @Override
                    public void onResult(final Packet packet) {
                        WorkerPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                final ListRecordCodec.EntryList entryList = ListRecordCodec.parseEntries(packet.payload);
                                screen.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Dismissed before the reply is read, so an empty reply
                                        // also closes the dialog.
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }

                                        if (entryList.entries.isEmpty()) {
                                            return;
                                        }

                                        ListRecordCodec.Entry entry = entryList.entries.get(0);
                                        // Only the first entry is read; a flag of "0000" is
                                        // handled as success and any other shows the entry's label
                                        // in an error dialog.
                                        boolean success = entry.flag.equals("0000");
                                        if (success) {
                                            ToastUtil.makeToast(screen.activity, R.string.alert_send_success).show();
                                            // The form is cleared but the list is not re-queried;
                                            // a new alert shows up only through the notice
                                            // subscription from queryAlerts.
                                            reset(false, false);
                                            Activity activity = screen.activity;
                                            if (activity != null) {
                                                View view = activity.getCurrentFocus();
                                                if (view != null) {
                                                    // The focused view's window token is needed to hide
                                                    // the soft keyboard; with no focused view the
                                                    // keyboard is left alone.
                                                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                                }
                                            }
                                            return;
                                        } else {
                                            Dialogs.showErrorDialog(screen.activity, null, entry.label, null);
                                            return;
                                        }
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onFinish() {
                        // Covers the case where onResult never runs, so progressDialog does not
                        // block later requests.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        });

        // init list
        alertListView.setEnableCellChangedPrompt(false);
        // The first two columns, delete and symbol, stay frozen; selection, sorting and
        // pull-to-refresh are all turned off, so deleting is the only row action.
        alertListView.setFreezeCount(2);
        alertListView.setEnableSelect(false);
        alertListView.setEnableUnselect(false);
        alertListView.setEnableSelectTheSameItem(false);
        alertListView.setEnableSort(false);
        alertListView.setBuilder(alertListBuilder);
        alertListView.getPullToRefreshListView().setMode(PullToRefreshBase.Mode.DISABLED);

        return mainView;
    }

    @Override
    protected final void getLayoutWidth() {
        // Releases every request service; getFlags does the same.
        releaseServices();
    }

    @Override
    public final void getFlags() {
        releaseServices();
    }

    static final class SymbolItem {
        /**
         * A single shared instance with no quote; callers compare by identity to tell it from a
         * real position, and it must never reach code that reads quote.
         */
        public static SymbolItem PLACEHOLDER = new SymbolItem(null);
        public BatchCodec.PositionEntry quote;

        public SymbolItem(BatchCodec.PositionEntry quote) {
            this.quote = quote;
        }

        @Override
        public final String toString() {
            // Only the placeholder reaches this branch, since it is the only instance with a null
            // quote.
            if (this == PLACEHOLDER) {
                return "Please select";
            }

            // Spinner label in the same style as the list's symbol column, e.g. code ABC with
            // sideA '2' and sideC 'P' shows "ABC-R (P)".
            String text = quote.code;
            if (quote.sideA == '2') {
                text += "-R";
            }
            if (quote.sideC == 'P') {
                text += " (P)";
            }

            return text;
        }
    }

    final class AlertItem {
        public DetailCodec.DetailRecord alert;

        public AlertItem(DetailCodec.DetailRecord alert) {
            this.alert = alert;
        }

        @Override
        public final boolean equals(Object other) {
            // Two items are equal when their alerts have the same id, so a new wrapper can stand
            // for a row in add and remove calls.
            if (!(other instanceof AlertItem)) {
                return false;
            }

            AlertItem that = (AlertItem) other;
            return this.alert.id == that.alert.id;
        }

        @Override
        public final int hashCode() {
            // A constant hash keeps items that equals treats as equal on the same hash value.
            return 0;
        }
    }
}
