/*
 * Drives an order-book screen that loads the orders of one account or of all accounts, filters
 * them by status and symbol into a list, and lets the user cancel one order, several orders or
 * every order, or change one order, through confirmation dialogs that ask for a PIN. Picking an
 * account calls loadAccount, which sends an account-info request, a request handled by
 * OrderUpdatePushCallback and an order query; callbacks in other classes fill orderRecords, and
 * the filter listeners rebuild orderItems through isOrderVisible. The cancel and change paths
 * split orders on accountId.isSuccess() into PositionReportCodec or ExtendedReportCodec requests,
 * and keep each per-send codec so clearRequests can reset it. The view tree and all listeners are
 * built in the constructor through hideKeyboard, so every view field is set before any listener
 * can run; mode, the three spinner indexes, confirmDialog and the order lists are state shared by
 * all of these paths.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.component.DataListener;
import com.teltanor.component.ItemLayoutHelper;
import com.teltanor.component.KGIListView;
import com.teltanor.component.KGITabHost;
import com.teltanor.component.ToastUtil;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.ByteCodes;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.common.PinLockController;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.AccountInfoCodec;
import com.teltanor.etrade.th.records.CodeTablePacket;
import com.teltanor.etrade.th.records.DetailMessage;
import com.teltanor.etrade.th.records.ExtendedRecordCodec;
import com.teltanor.etrade.th.records.ExtendedReportCodec;
import com.teltanor.etrade.th.records.HoldingsCodec;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.ListRecordCodec2;
import com.teltanor.etrade.th.records.PositionReportCodec;
import com.teltanor.etrade.th.records.QuotePacket;
import com.teltanor.etrade.th.records.ShortReportCodec;
import com.teltanor.etrade.th.records.TypedRecordCodec;
import com.teltanor.etrade.th.screen.FunctionScreen;
import com.teltanor.transport.Packet;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 1050 線上改價/撤單
public final class OrderBookScreen extends ScreenFunction {
	/**
	 * Backs the symbol spinner; loadSymbols replaces it on each call and always puts the
	 * Symbol.EMPTY "all symbols" entry at position 0.
	 */
	List<SymbolItem> symbolItems;
	ArrayAdapter<SymbolItem> symbolAdapter;

	/**
	 * Selected positions of these spinners are copied into statusIndex and symbolIndex, which
	 * isOrderVisible reads when deciding which orders to show.
	 */
	private Spinner statusSpinner;
	private Spinner symbolSpinner;
	/**
	 * Its click listener is swapped by modeToggleListener between the single-cancel listener and
	 * the multi-cancel listener.
	 */
	private ImageButton cancelButton;
	private ImageButton cancelAllButton;
	/**
	 * Shows orderItems; rows are drawn by OrderTableAdapter and row actions go to
	 * OrderListActionListener, both holding this screen.
	 */
	KGIListView<OrderItem> orderListView;

	// -----------------------------------------------------------
	// master view 模式
	int modeIdle = 0;
	/**
	 * The modes are plain ints compared with ==; modeToggleListener cycles idle, then
	 * cancel-select, then change-select, then back to idle.
	 */
	int modeCancelSelect = 1;
	int modeChangeSelect = 2;

	/**
	 * The one open cancel or change dialog; each new dialog first dismisses the previous one, and
	 * ConfirmFormState reads this field to enable or disable its positive button.
	 */
	Dialog confirmDialog;

	/**
	 * Starts in change-select, so the first press of the toggle button takes the final else branch
	 * and moves to idle, not to cancel-select.
	 */
	int mode = modeChangeSelect;

	/**
	 * 明細程式碼段落
	 */
	OrderBookDetailPanel detailHolder = new OrderBookDetailPanel(this);
	/**
	 * 歷史程式碼段落
	 */
	OrderHistoryPanel historyHolder = new OrderHistoryPanel(this);
	/**
	 * 成交程式碼段落
	 */
	DealListPanel dealHolder = new DealListPanel(this);

	int[] statusLabelIds = {
			0,
			R.string.orderbook_field2,
			R.string.orderbook_field8,
			R.string.orderbook_field3,
			R.string.orderbook_field4,
			R.string.orderbook_field5,
			R.string.orderbook_field6,
			R.string.orderbook_field7};

	/**
	 * Start at -1, but hideKeyboard sets statusIndex to 0 and loadSymbols sets symbolIndex to 0
	 * before the listeners are attached, so a first selection event at position 0 returns early as
	 * a repeat.
	 */
	private int statusIndex = -1;
	private int symbolIndex = -1;
	/**
	 * Position in accountSpinner; onPause sets it to -1 so the account listener sees a new
	 * position and reloads the account.
	 */
	private int accountIndex = 0;

	/**
	 * 報價快取
	 */
	Map<Symbol, QuotePacket.QuoteRecord> quoteCache = new HashMap<>();

	/**
	 * loadAccount switches these labels by account status and clears the three value views before
	 * it requests fresh account info.
	 */
	private TextView accountLabel1;
	private TextView accountLabel2;
	private TextView accountLabel3;
	TextView accountValue1;
	TextView accountValue2;
	TextView accountValue3;

	//-----------------------------------------------------------
	// two fields holds all orders

	List<AccountInfoCodec.Record> orderRecords;

	/**
	 * Filtered rows rebuilt from orderRecords by the filter listeners and buildFilteredOrderList;
	 * null before orders arrive and right after loadAccount, which the multi-cancel listener
	 * checks.
	 */
	List<OrderItem> orderItems;

	/**
	 * clearDetailViews sets this and pendingChange back to null whenever the filter or account
	 * changes.
	 */
	AccountInfoCodec.Record selectedOrder;

	HoldingsCodec.Result pendingChange;

	/**
	 * Each of these request objects lives as long as the screen and is reset by clearRequests;
	 * codecs created per change or cancel send are kept in the two lists below instead.
	 */
	private AccountInfoCodec orderQueryApi = new AccountInfoCodec(screen.activity, screen.screenType);
	HoldingsCodec changeApi = new HoldingsCodec(screen.activity, screen.screenType);
	private TypedRecordCodec accountInfoApi = new TypedRecordCodec(screen.activity, screen.screenType);
	private ListRecordCodec2 orderListApi = new ListRecordCodec2(screen.activity, screen.screenType);
	ExtendedRecordCodec cancelApi = new ExtendedRecordCodec(screen.activity, screen.screenType);
	QuotePacket symbolInfoApi = new QuotePacket(screen.activity, screen.screenType);
	/**
	 * Each change or cancel send appends its new codec here; clearRequests resets every entry and
	 * then empties both lists, which is the only place they shrink.
	 */
	List<PositionReportCodec> stockOrderRequests = new ArrayList<>();
	List<ExtendedReportCodec> foreignOrderRequests = new ArrayList<>();

	/**
	 * Used only by the cancel-all path, which sends one request covering every session account.
	 */
	private ShortReportCodec cancelRequestApi = new ShortReportCodec(screen.activity, screen.screenType);

	/**
	 * Cancels the list's selected row; when no row is selected nothing happens.
	 */
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View view) {
			// single cancel
			OrderItem orderItem = (OrderItem) orderListView.getSelectedItem();
			if (orderItem == null) {
				return;
			}
			showCancelDialog(orderItem);
		}
	};

	/**
	 * 單筆撤單 (the cancel button of a row, and the cancel button while one row is selected)
	 */
	final void showCancelDialog(OrderItem orderItem) {
		// Only channels 0, 10, 30 and 35 can be cancelled, except channel 30 with mode 12; for
		// example channel 20, or channel 30 with mode 12, returns without any dialog or message.
		AccountInfoCodec.Record order = orderItem.order;
		if ((order.channel == 0 || order.channel == 10 || order.channel == 30 || order.channel == 35)
				&& (order.channel != 30 || order.mode != 12)) {
			// When the order-confirm setting is off and a non-empty PIN is saved, the cancel is
			// sent straight away with that PIN and no confirmation dialog is shown.
			if (AppConfig.displayMode == 0 && SessionState.getInstance().loading
					&& !SessionState.getInstance().query.equals("")) {
				// The saved PIN is reused and onDone is null, because no dialog was opened that
				// would need closing afterwards.
				String pin = SessionState.getInstance().query;
				List<AccountInfoCodec.Record> orderList = new ArrayList<>();
				orderList.add(order);
				sendOrders(pin, orderList, null);
				return;
			}
			// Otherwise a one-order list goes to confirmCancel, and SingleOrderConfirmCallback
			// receives the entered PIN when the user confirms.
			List<AccountInfoCodec.Record> orderList = new ArrayList<>();
			orderList.add(order);
			confirmCancel(orderList, new SingleOrderConfirmCallback(OrderBookScreen.this));
		}
	}

	private View.OnClickListener cancelSelectedClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View viewO) {
			// multi cancel
			if (OrderBookScreen.this.orderItems == null) {
				return;
			}
			boolean canCancel;
			List<AccountInfoCodec.Record> orderList = new ArrayList<>();
			int n = orderItems.size();
			// Keeps only checked rows that pass the same channel rule as showCancelDialog; for
			// example checked rows with channels 10, 20 and 35 give a list of two orders, and the
			// channel-20 row is dropped without notice.
			for (int i = 0; i < n; i++) {
				OrderItem orderItem = orderItems.get(i);
				if (orderItem.checked) {
					AccountInfoCodec.Record order = orderItem.order;
					canCancel = true;
					if (order.channel != 0 && order.channel != 10 && order.channel != 30 && order.channel != 35) {
						canCancel = false;
					}
					if (order.channel == 30 && order.mode == 12) {
						canCancel = false;
					}
					if (canCancel) {
						orderList.add(order);
					}
				}
			}
			// When no checked row is eligible, neither a request nor a dialog is produced.
			if (orderList.isEmpty()) {
				return;
			}
			// Same shortcut as single cancel: with the confirm setting off and a non-empty saved
			// PIN, the batch is sent at once with that PIN.
			if (AppConfig.displayMode == 0 && SessionState.getInstance().loading
					&& !SessionState.getInstance().query.equals("")) {
				sendOrders(SessionState.getInstance().query, orderList, null);
				return;
			}
			confirmCancel(orderList, new OrderConfirmCallback() {
				@Override
				public final void onConfirm(View view, List<AccountInfoCodec.Record> orderList, String pin) {
					// The view is the dialog's positive button, disabled so a second tap cannot
					// send the batch twice; onDone then closes the dialog.
					view.setEnabled(false);
					sendOrders(pin, orderList, new Runnable() {
						@Override
						public final void run() {
							dismissConfirmDialog();
						}
					});
				}
			});
		}
	};

	private View.OnClickListener cancelAllClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View view) {
			// cancel all orders of every account
			confirmCancel(null, new OrderConfirmCallback() {
				@Override
				public final void onConfirm(View view, List<AccountInfoCodec.Record> orderList, String pin) {
					view.setEnabled(false);
					final Runnable onDone = new Runnable() {
						@Override
						public final void run() {
							dismissConfirmDialog();
						}
					};
					// One reply item is built for every account in the session list, whatever
					// account the spinner shows; the side is 'S' when the account's isSuccess() is
					// true, otherwise 'C'.
					List<ShortReportCodec.ReplyItem> itemList = new ArrayList<>();
					List<DetailMessage.Entry> entryList = SessionState.getInstance().items;
					int n = entryList.size();
					for (int i = 0; i < n; i++) {
						DetailMessage.Entry entry = entryList.get(i);
						ShortReportCodec.ReplyItem item = new ShortReportCodec.ReplyItem();
						item.productCode = entry.account;
						item.side = entry.account.isSuccess() ? 'S' : 'C';
						item.flag = ' ';
						item.label = "";
						itemList.add(item);
					}
					// All accounts go out in a single request; OrderSubmitCallback receives
					// onDone, which closes the confirm dialog.
					cancelRequestApi.send(ShortReportCodec.encode(pin,
							SessionState.getInstance().sessionKey,
							itemList.toArray(new ShortReportCodec.ReplyItem[0])
					),
							new OrderSubmitCallback(OrderBookScreen.this, onDone));
				}
			});
		}
	};

	View.OnClickListener modeToggleListener = new View.OnClickListener() {
		@Override
		public final void onClick(View view) {
			// Each step sets the button text and rebinds cancelButton; entering cancel-select
			// checks every current row, while leaving it keeps the checked flags as they are.
			Button cancelSelectButton = (Button) view;
			if (OrderBookScreen.this.mode == OrderBookScreen.this.modeIdle) {
				// change button into master view 'cancel' mode
				OrderBookScreen.this.mode = OrderBookScreen.this.modeCancelSelect;
				cancelSelectButton.setText(R.string.orderbook_field1_muti_cancel);
				// 設定取消按鈕執行多筆取消委託
				OrderBookScreen.this.cancelButton.setOnClickListener(OrderBookScreen.this.cancelSelectedClickListener);
				// 預設全部選取
				if (OrderBookScreen.this.orderItems != null) {
					int n = OrderBookScreen.this.orderItems.size();
					for (int i = 0; i < n; i++) {
						OrderBookScreen.this.orderItems.get(i).checked = true;
					}
				}
			} else if (OrderBookScreen.this.mode == OrderBookScreen.this.modeCancelSelect) {
				// change button into master view 'change' mode
				OrderBookScreen.this.mode = OrderBookScreen.this.modeChangeSelect;
				cancelSelectButton.setText(R.string.orderbook_field1_cancel);
				OrderBookScreen.this.cancelButton.setOnClickListener(OrderBookScreen.this.cancelClickListener);
			} else {
				// change button into master view 'idle' mode
				OrderBookScreen.this.mode = OrderBookScreen.this.modeIdle;
				cancelSelectButton.setText(R.string.orderbook_field1_chg);
				// 設定取消按鈕執行單一取消委託
				OrderBookScreen.this.cancelButton.setOnClickListener(OrderBookScreen.this.cancelClickListener);
			}
			OrderBookScreen.this.orderListView.promptColumn(0);
		}
	};

	/**
	 * Both list delegates are given this screen so they can read and update its fields.
	 */
	private DataListener<OrderItem> listActionListener = new OrderListActionListener(this);

	private ItemLayoutHelper<OrderItem> listBuilderListener = new OrderTableAdapter(this);

	private AdapterView.OnItemSelectedListener statusSelectListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public final void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
			// A repeat of the current position does nothing, so rows are only rebuilt on a real
			// change of filter.
			if (OrderBookScreen.this.statusIndex == pos)
				return;
			OrderBookScreen.this.statusIndex = pos;
			// Detail tabs are cleared before the rows change so they never show an order that has
			// been filtered out.
			OrderBookScreen.this.clearDetailViews();
			// Before orders load, the new index is still stored, so the later load is filtered
			// with it.
			if (OrderBookScreen.this.orderRecords == null)
				return;
			List<OrderItem> bindings = new ArrayList<>();
			int n = OrderBookScreen.this.orderRecords.size();
			for (int i = 0; i < n; i++) {
				AccountInfoCodec.Record order = OrderBookScreen.this.orderRecords.get(i);
				if (OrderBookScreen.this.isOrderVisible(order)) {
					OrderItem orderItem = OrderBookScreen.this.new OrderItem(order);
					bindings.add(orderItem);
					if (OrderBookScreen.this.mode == OrderBookScreen.this.modeCancelSelect) {
						// check all in multi cancel mode
						orderItem.checked = true;
					}
				}
			}
			OrderBookScreen.this.orderItems = bindings;
			OrderBookScreen.this.orderListView.setBody(bindings);
			if (!bindings.isEmpty()) {
				// Selects the first row when any row remains, so the detail tabs follow the top
				// order of the new list.
				OrderBookScreen.this.orderListView.setSelectedItemPosition(0);
			}
		}

		@Override
		public final void onNothingSelected(AdapterView<?> adapterView) {
		}
	};

	private AdapterView.OnItemSelectedListener symbolSelectListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public final void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
			// Same rebuild as the status listener, keyed on symbolIndex; isOrderVisible reads the
			// spinner's selected item for the symbol test.
			if (OrderBookScreen.this.symbolIndex == pos)
				return;
			OrderBookScreen.this.symbolIndex = pos;
			OrderBookScreen.this.clearDetailViews();
			if (OrderBookScreen.this.orderRecords == null)
				return;
			List<OrderItem> bindings = new ArrayList<>();
			int n = OrderBookScreen.this.orderRecords.size();
			for (int i = 0; i < n; i++) {
				AccountInfoCodec.Record order = OrderBookScreen.this.orderRecords.get(i);
				if (OrderBookScreen.this.isOrderVisible(order)) {
					OrderItem orderItem = OrderBookScreen.this.new OrderItem(order);
					bindings.add(orderItem);
					if (OrderBookScreen.this.mode == OrderBookScreen.this.modeCancelSelect) {
						// check all in multi cancel mode
						orderItem.checked = true;
					}
				}
			}
			OrderBookScreen.this.orderItems = bindings;
			OrderBookScreen.this.orderListView.setBody(bindings);
			if (!bindings.isEmpty()) {
				OrderBookScreen.this.orderListView.setSelectedItemPosition(0);
			}
		}

		@Override
		public final void onNothingSelected(AdapterView<?> adapterView) {
		}
	};

	private AdapterView.OnItemSelectedListener accountSelectListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// The choice is stored in the session before the repeat check, so even reselecting the
			// same position updates it; selectAccount restores this account later.
			AccountItem item = (AccountItem) parent.getItemAtPosition(pos);
			// 記住使用者選過的帳號
			SessionState.getInstance().selectedAccount = item.account.account;
			// A repeated position skips the reload; onPause sets accountIndex to -1 to get past
			// this check.
			if (OrderBookScreen.this.accountIndex == pos) {
				return;
			}
			OrderBookScreen.this.accountIndex = pos;
			AccountItem info = (AccountItem) parent.getItemAtPosition(pos);
			OrderBookScreen.this.loadAccount(info.account);
			// The third tab row is shown only for accounts whose type flag is '1'; the "all
			// accounts" entry has type ' ', so it hides the row.
			if (info.accountType == '1') {
				OrderBookScreen.this.tabRows[2].setVisibility(View.VISIBLE);
			} else {
				OrderBookScreen.this.tabRows[2].setVisibility(View.GONE);
			}
			OrderBookScreen.this.orderListView.promptColumn(2);
		}

		@Override
		public final void onNothingSelected(AdapterView<?> parent) {
		}
	};

	private ImageButton accountReloadButton;
	/**
	 * Index 0 is the "all accounts" entry built on FixedRecord.EMPTY, followed by one entry for
	 * each session account in session order.
	 */
	List<AccountItem> accountItems;
	Spinner accountSpinner;

	private KGITabHost tabHost;
	private FrameLayout tabContent;
	private View detailView;
	private View historyView;
	private View dealView;
	/**
	 * Only index 2 is used here; its visibility follows the account type or the account's suffix.
	 */
	View[] tabRows;

	public OrderBookScreen(FunctionScreen screen, ViewGroup rootView) {
		super(screen, rootView);
		// Builds the whole view tree and wires every listener during construction, so the view
		// fields are ready before any callback can use them.
		rootView3 = hideKeyboard();
	}

	/**
	 * 送出改單
	 */
	void submitChange(QuotePacket.QuoteRecord quote, String pin, AccountInfoCodec.Record order, String volumeText,
			String icebergText, String priceText, int conditionIndex, Runnable onDone) {
		// Accounts whose accountId.isSuccess() is true go through PositionReportCodec, the others
		// through ExtendedReportCodec; both use type 3 here, where sendOrders uses type 4 for
		// cancels.
		if (order.accountId.isSuccess()) {
			PositionReportCodec.OrderRequest request = new PositionReportCodec.OrderRequest();
			request.orderNo = 0;
			request.type = 3;
			request.productCode = order.accountId;
			request.market = order.statusCode;
			request.symbol = order.name;
			request.priceFlag = order.market;
			// A null text means the field is unchanged, so the order's own fee value is sent as
			// the volume.
			request.price = volumeText != null ? Integer.parseInt(volumeText) : order.fee;
			// below one board lot
			if (request.price < quote.lotSize) {
				request.oddLot = 1;
			} else {
				request.oddLot = 0;
			}
			// A typed price is scaled by 100 and rounded, "12.35" giving 1235; an unchanged price
			// takes order.quantity / 10 with integer division, 12350 giving 1235, the same stored
			// value priceTypeLabel divides by 1000 for display.
			request.stopPrice = priceText != null ? (int) Math.round(Double.parseDouble(priceText) * 100.0) : order.quantity / 10;
			// A non-negative conditionIndex is the user's choice, 1 mapping to '2' and any other
			// index to ' '; a negative index falls back to orderCondition, 2 to '2', 3 to '1',
			// anything else to ' '.
			if (conditionIndex >= 0) {
				if (conditionIndex != 1) {
					request.separator = ' ';
				} else {
					request.separator = '2';
				}
			} else if (order.orderCondition == 2) {
				request.separator = '2';
			} else if (order.orderCondition == 3) {
				request.separator = '1';
			} else {
				request.separator = ' ';
			}
			// With a new price tradeType is 0, the value priceTypeLabel treats as a priced order;
			// without one the order's side is kept.
			if (priceText != null) {
				request.tradeType = 0;
			} else {
				request.tradeType = order.side;
			}
			request.validity = order.kind;
			// A typed iceberg value that is zero or negative falls back to the new volume; without
			// text the stored order.price is kept when it is non-zero and differs from fee, so fee
			// 1000 and price 200 give 200 while fee 1000 and price 0 give the volume.
			if (icebergText != null) {
				request.quantity = Integer.parseInt(icebergText);
				if (request.quantity <= 0) {
					request.quantity = request.price;
				}
			} else if (order.fee != order.price && order.price != 0) {
				request.quantity = order.price;
			} else {
				request.quantity = request.price;
			}
			request.sideFlag = ' ';
			request.account = order.code;
			request.accountSuffix = order.date;
			request.amountValue = order.branch;
			// A new codec per send is kept in stockOrderRequests so clearRequests can reset it;
			// ChangeOrderCallback receives onDone.
			PositionReportCodec req = new PositionReportCodec(screen.activity, screen.screenType);
			stockOrderRequests.add(req);
			req.send(PositionReportCodec.encode(pin, SessionState.getInstance().sessionKey, request),
					new ChangeOrderCallback(this, onDone));
			return;
		}
		// The extended request scales a typed price by 1000, so "12.35" gives 12350, while an
		// unchanged price keeps order.quantity as stored.
		ExtendedReportCodec.ExtendedOrderRequest ereq = new ExtendedReportCodec.ExtendedOrderRequest();
		ereq.orderNo = 0;
		ereq.type = 3;
		ereq.productCode = order.accountId;
		ereq.market = order.statusCode;
		ereq.symbol = order.name;
		ereq.priceFlag = order.category;
		ereq.sideFlag = order.market;
		ereq.price = volumeText != null ? Integer.parseInt(volumeText) : order.fee;
		if (priceText != null) {
			ereq.action = 0;
		} else {
			ereq.action = order.side;
		}
		ereq.stopPrice = priceText != null ? (int) Math.round(Double.parseDouble(priceText) * 1000.0) : order.quantity;
		ereq.tradeType = order.kind;
		// Board type 6 sends "FC", any other board type "FN"; sendOrders always sends "FN" for
		// cancels.
		ereq.code = quote.boardType == 6 ? "FC" : "FN";
		if (icebergText != null) {
			ereq.quantity = Integer.parseInt(icebergText);
			if (ereq.quantity <= 0) {
				ereq.quantity = ereq.price;
			}
		} else if (order.fee != order.price && order.price != 0) {
			ereq.quantity = order.price;
		} else {
			ereq.quantity = ereq.price;
		}
		// The separator is 'Y' only when the order carries a non-empty memo, which is passed on as
		// the remark.
		ereq.separator = !order.memo.equals("") ? 'Y' : ' ';
		ereq.remark = order.memo;
		ereq.sign = order.level;
		ereq.expiry = order.count;
		ereq.account = order.code;
		ereq.accountSuffix = order.date;
		ereq.amountValue = order.branch;
		ereq.extraCode = order.owner;
		ereq.extraFlag = order.extra;
		ereq.extraValue = order.option;
		ExtendedReportCodec freq = new ExtendedReportCodec(screen.activity, screen.screenType);
		foreignOrderRequests.add(freq);
		freq.send(ExtendedReportCodec.encode(pin, SessionState.getInstance().sessionKey, ereq),
				new ForeignChangeCallback(this, onDone));
	}

	/**
	 * 確認改單
	 */
	void showChangeDialog(AccountInfoCodec.Record order, QuotePacket.QuoteRecord quote) {
		// Any open dialog is closed first so confirmDialog refers to this dialog only.
		dismissConfirmDialog();
		View view = LayoutInflater.from(screen.activity).inflate(R.layout.function_1050_change_confirm, null);
		TextView symbolView = (TextView) view.findViewById(R.id.tv_symbol);
		TextView orderNoView = (TextView) view.findViewById(R.id.tv_value_orderno);
		TextView balanceView = (TextView) view.findViewById(R.id.tv_value_balance);
		CheckBox priceBox = (CheckBox) view.findViewById(R.id.cb_price);
		CheckBox volumeBox = (CheckBox) view.findViewById(R.id.cb_vol);
		CheckBox icebergBox = (CheckBox) view.findViewById(R.id.cb_iceberg);
		CheckBox typeBox = (CheckBox) view.findViewById(R.id.cb_type);
		ImageButton decreasePriceButton = (ImageButton) view.findViewById(R.id.btn_decrease_price);
		ImageButton addPriceButton = (ImageButton) view.findViewById(R.id.btn_add_price);
		ImageButton decreaseVolumeButton = (ImageButton) view.findViewById(R.id.btn_decrease_vol);
		ImageButton addVolumeButton = (ImageButton) view.findViewById(R.id.btn_add_vol);
		ImageButton decreaseIcebergButton = (ImageButton) view.findViewById(R.id.btn_decrease_iceberg);
		ImageButton addIcebergButton = (ImageButton) view.findViewById(R.id.btn_add_iceberg);
		EditText priceText = (EditText) view.findViewById(R.id.et_price);
		EditText volumeText = (EditText) view.findViewById(R.id.et_vol);
		EditText icebergText = (EditText) view.findViewById(R.id.et_iceberg);
		Spinner typeSpinner = (Spinner) view.findViewById(R.id.sp_type);
		EditText pinText = (EditText) view.findViewById(R.id.et_pincode);
		ImageButton btnLock = (ImageButton) view.findViewById(R.id.btn_lock);
		new PinLockController(this).bind(pinText, btnLock);
		// formState and boxGroup wrap the same widgets; a non-null tag on an input widget marks
		// its value as valid, boxGroup unchecks siblings whose input is invalid, and formState
		// re-evaluates the confirm button.
		ConfirmFormState formState = new ConfirmFormState(priceBox, volumeBox, icebergBox, typeBox, priceText,
				volumeText, icebergText, typeSpinner);
		CheckBoxGroup boxGroup = new CheckBoxGroup(priceBox, priceText, volumeBox, volumeText, icebergBox,
				icebergText, typeBox, typeSpinner);
		priceBox.setOnCheckedChangeListener(new BoxCheckedListener(this, boxGroup, priceBox, formState));
		volumeBox.setOnCheckedChangeListener(new BoxCheckedListener(this, boxGroup, volumeBox, formState));
		icebergBox.setOnCheckedChangeListener(new BoxCheckedListener(this, boxGroup, icebergBox, formState));
		typeBox.setOnCheckedChangeListener(new BoxCheckedListener(this, boxGroup, typeBox, formState));
		// Each step button gets the field it edits and the quote; the volume buttons and the
		// iceberg-up button also get the order.
		decreasePriceButton.setOnClickListener(new DecreasePriceListener(this, priceText, quote));
		addPriceButton.setOnClickListener(new IncreasePriceListener(this, priceText, quote));
		decreaseVolumeButton.setOnClickListener(new VolumeDownListener(this, volumeText, order, quote));
		addVolumeButton.setOnClickListener(new VolumeUpListener(this, volumeText, order, quote));
		decreaseIcebergButton.setOnClickListener(new LotDownListener(this, icebergText, quote));
		addIcebergButton.setOnClickListener(new LotUpListener(this, icebergText, order, volumeBox,
				volumeText, quote));
		for (CodeTablePacket.Code code : SessionState.getInstance().codeTable.codes) {
			if (ByteCodes.isZeroOrOne(order.statusCode) && code.code.equals("") && order.statusCode == code.type
					|| !(ByteCodes.isZeroOrOne(order.statusCode) || ByteCodes.isTwo(order.statusCode))) {
				continue;
			}
			quote.marketCode.equals(code.code);
		}
		// Price is the default field to change; a non-zero side below disables price and iceberg
		// and checks volume instead.
		priceBox.setChecked(true);
		view.requestFocus();
		if (order.side != 0) {
			// 市價類委託不可改價
			priceBox.setChecked(false);
			priceBox.setEnabled(false);
			decreasePriceButton.setEnabled(false);
			addPriceButton.setEnabled(false);
			priceText.setEnabled(false);
			volumeBox.setChecked(true);
			icebergBox.setEnabled(false);
			decreaseIcebergButton.setEnabled(false);
			addIcebergButton.setEnabled(false);
			icebergText.setEnabled(false);
		}
		// Board type 6, the same value that selects "FC" in submitChange, disables the iceberg
		// controls.
		if (quote.boardType == 6) {
			icebergBox.setEnabled(false);
			decreaseIcebergButton.setEnabled(false);
			addIcebergButton.setEnabled(false);
			icebergText.setEnabled(false);
		}
		// Orders smaller than one lot cannot change the iceberg value, for example fee 50 with
		// lotSize 100.
		if (order.fee < quote.lotSize) {
			icebergBox.setEnabled(false);
			decreaseIcebergButton.setEnabled(false);
			addIcebergButton.setEnabled(false);
			icebergText.setEnabled(false);
		}
		// For sides B, S, R and P, tradeRule 1 or any rule other than 2 and 3 leaves the type
		// editable, rule 3 locks it, and rule 2 locks it only for B and R; side Z locks when bit 2
		// of quote.flags is clear; any other side stays editable.
		boolean typeLocked = order.market != 'B' && order.market != 'S' && order.market != 'R' && order.market != 'P'
				? order.market == 'Z' && (quote.flags & 2) == 0
				: quote.tradeRule != 1 && (quote.tradeRule == 2 ? order.market != 'S' && order.market != 'P'
						: quote.tradeRule == 3);
		if (typeLocked) {
			typeBox.setEnabled(false);
			typeSpinner.setEnabled(false);
		}
		// Status codes zero or one use the buy, sell, short and cover labels, with P shown as
		// sell; other status codes show the buy2 or sell2 label followed by "-" and the category.
		String sideLabel;
		if (ByteCodes.isZeroOrOne(order.statusCode)) {
			if (order.market == 'B') {
				sideLabel = screen.activity.getString(R.string.buy);
			} else if (order.market != 'S' && order.market != 'P') {
				if (order.market == 'Z') {
					sideLabel = screen.activity.getString(R.string.cb_short);
				} else if (order.market != 'R') {
					sideLabel = "";
				} else {
					sideLabel = screen.activity.getString(R.string.cb_cover);
				}
			} else {
				sideLabel = screen.activity.getString(R.string.sell);
			}
		} else {
			String side;
			if (order.market == 'B') {
				side = screen.activity.getString(R.string.buy2);
			} else if (order.market != 'S') {
				side = "";
			} else {
				side = screen.activity.getString(R.string.sell2);
			}
			sideLabel = side + "-" + order.category;
		}
		symbolView.setText(sideLabel + " " + order.name);
		// The order number is the date field when it is neither empty nor "0", otherwise the code,
		// the same rule confirmCancel uses.
		String orderNo;
		if (!order.date.equals("") && !order.date.equals("0")) {
			orderNo = order.date;
		} else {
			orderNo = order.code;
		}
		orderNoView.setText(orderNo);
		// Remaining balance is fee minus tax minus total, for example 1000 - 200 - 300 = 500.
		int balance = order.fee - order.tax - order.total;
		balanceView.setText(AppConfig.groupedNoDecimal.format(balance));
		// Prefilled before the text watchers are added below, so these initial values do not run
		// the watchers.
		volumeText.setText(Integer.toString(order.fee));
		icebergText.setText(Integer.toString(order.price));
		priceText.setText(priceTypeLabel(order));
		// Status code 2 hides the type controls; orderCondition 2 preselects option 1, which
		// submitChange maps back to separator '2'.
		if (order.statusCode == 2) {
			typeBox.setVisibility(View.GONE);
			typeSpinner.setVisibility(View.GONE);
		} else if (order.orderCondition == 2) {
			typeSpinner.setSelection(1);
		}
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(screen.activity);
		View titleView = Dialogs.createIconTextView(screen.activity,
				screen.activity.getString(R.string.orderbook_change_confirm_title), 0);
		dialogBuilder.setCustomTitle(titleView);
		// Buttons are created with no listener; the positive one is rebound after show so a click
		// runs the submit listener instead of closing the dialog at once.
		dialogBuilder.setPositiveButton(R.string.confirm, null);
		dialogBuilder.setNegativeButton(R.string.cancel, null);
		AlertDialog dialog = dialogBuilder.create();
		dialog.setView(view, 0, 0, 0, 0);
		// Touching outside the dialog does not close it, so the form can only be left through its
		// buttons.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		confirmDialog = dialog;
		// Read after show, once the title view has been added to the dialog and carries layout
		// params, so it can be stretched to full height.
		ViewGroup.LayoutParams params = titleView.getLayoutParams();
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		titleView.setLayoutParams(params);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new SubmitClickListener(this, boxGroup,
				volumeBox, icebergBox, priceBox, typeBox, priceText, volumeText, icebergText, pinText, typeSpinner,
				order, quote));
		volumeText.addTextChangedListener(new VolumeTextWatcher(this, volumeText, order, icebergText, icebergBox,
				volumeBox, boxGroup, formState));
		icebergText.addTextChangedListener(new IcebergFormatWatcher(this, icebergText, order, volumeBox, volumeText,
				icebergBox, boxGroup, formState));
		priceText.addTextChangedListener(new PriceFormatWatcher(this, priceText, order, priceBox, boxGroup, formState));
		ArrayList typeOptions = new ArrayList<>();
		typeSpinner.setOnItemSelectedListener(new OrderTypeSelectListener(this, order, typeSpinner, typeOptions,
				typeBox, boxGroup, formState));
		// Evaluated once after every listener exists, so the positive button starts in the state
		// matching the prefilled form.
		formState.updateConfirmButton();
	}

	/**
	 * 重新讀入帳號詳細資訊與委託
	 */
	void loadAccount(DetailMessage.Entry entry) {
		accountValue1.setText("");
		accountValue2.setText("");
		accountValue3.setText("");
		// Only accounts with status 'S' or 'F' request account info; 'F' uses the line, equity and
		// ee labels, 'S' with suffix '1' the credit, line and ee labels, any other 'S' the credit,
		// line and cash labels; other statuses keep the labels and send nothing.
		accountInfoApi.reset();
		if (entry.account.status == 'S' || entry.account.status == 'F') {
			if (entry.account.status == 'F') {
				// 期貨
				accountLabel1.setText(R.string.orderbook_account_info_label_line);
				accountLabel2.setText(R.string.orderbook_account_info_label_equity);
				accountLabel3.setText(R.string.orderbook_account_info_label_ee);
			} else if (entry.account.suffix != '1') {
				accountLabel1.setText(R.string.orderbook_account_info_label_credit);
				accountLabel2.setText(R.string.orderbook_account_info_label_line);
				accountLabel3.setText(R.string.orderbook_account_info_label_cash);
			} else {
				accountLabel1.setText(R.string.orderbook_account_info_label_credit);
				accountLabel2.setText(R.string.orderbook_account_info_label_line);
				accountLabel3.setText(R.string.orderbook_account_info_label_ee);
			}
			accountInfoApi.send(TypedRecordCodec.encode(entry.account),
					new QuoteLoadCallback(OrderBookScreen.this));
		}
		// 清理已有的委託資料
		orderRecords = null;
		// Old rows are dropped before the new load, and the filter listeners return early on a
		// null orderRecords until the load callback fills it.
		orderItems = null;
		orderListView.setBody(null);
		clearDetailViews();
		List<FixedRecord> a = new ArrayList<>();
		// The "all accounts" entry is detected by identity with FixedRecord.EMPTY and expands into
		// every session account in order.
		if (entry.account == FixedRecord.EMPTY) {
			// 全部的帳號
			List<DetailMessage.Entry> e = SessionState.getInstance().items;
			int n = e.size();
			for (int i = 0; i < n; i++) {
				a.add(e.get(i).account);
			}
		} else {
			a.add(entry.account);
		}
		// Both requests carry the same account list; the order query is sent with an empty first
		// argument.
		orderListApi.send(ListRecordCodec2.serialize(a),
				new OrderUpdatePushCallback(OrderBookScreen.this));
		orderQueryApi.send(AccountInfoCodec.writeRecords("", a),
				new OrderListLoadCallback(OrderBookScreen.this));
	}

	/**
	 * 批次送出撤單
	 *
	 * @param pin
	 * @param orderList
	 */
	void sendOrders(String pin, List<AccountInfoCodec.Record> orderList, final Runnable onDone) {
		// Orders are split into two batches by accountId.isSuccess(); orderNo is the position in
		// the combined list, so [stock, foreign, stock] gives stock orderNos 0 and 2 and foreign
		// orderNo 1.
		List<PositionReportCodec.OrderRequest> queries = new ArrayList<>();
		List<ExtendedReportCodec.ExtendedOrderRequest> foreignQueries = new ArrayList<>();
		int n = orderList.size();
		for (int i = 0; i < n; i++) {
			AccountInfoCodec.Record record = orderList.get(i);
			if (record.accountId.isSuccess()) {
				PositionReportCodec.OrderRequest request = new PositionReportCodec.OrderRequest();
				request.orderNo = i;
				request.type = 4;
				request.productCode = record.accountId;
				request.market = record.statusCode;
				request.symbol = record.name;
				request.priceFlag = record.market;
				request.price = record.fee;
				// A cancel resends the stored values unchanged, with the price reduced by the same
				// integer division by 10 that submitChange uses for an unchanged price.
				request.stopPrice = record.quantity / 10;
				if (record.orderCondition == 2) {
					request.separator = '2';
				} else if (record.orderCondition == 3) {
					request.separator = '1';
				} else {
					request.separator = ' ';
				}
				request.tradeType = record.side;
				request.validity = record.kind;
				request.quantity = record.price;
				request.sideFlag = ' ';
				request.account = record.code;
				request.accountSuffix = record.date;
				request.amountValue = record.branch;
				queries.add(request);
			} else {
				ExtendedReportCodec.ExtendedOrderRequest ereq = new ExtendedReportCodec.ExtendedOrderRequest();
				ereq.orderNo = i;
				ereq.type = 4;
				ereq.productCode = record.accountId;
				ereq.market = record.statusCode;
				ereq.symbol = record.name;
				ereq.priceFlag = record.category;
				ereq.sideFlag = record.market;
				ereq.price = record.fee;
				ereq.action = record.side;
				ereq.stopPrice = record.quantity;
				ereq.tradeType = record.kind;
				ereq.code = "FN";
				ereq.quantity = record.price;
				ereq.separator = record.memo.equals("") ? ' ' : 'Y';
				ereq.remark = record.memo;
				ereq.sign = record.level;
				ereq.expiry = record.count;
				ereq.account = record.code;
				ereq.accountSuffix = record.date;
				ereq.amountValue = record.branch;
				foreignQueries.add(ereq);
			}
		}
		// An empty batch sends nothing; when both batches are present two requests go out, and
		// onDone can run from each onFinish and after an error result, which dismissConfirmDialog
		// tolerates because it checks isShowing.
		if (!queries.isEmpty()) {
			PositionReportCodec req = new PositionReportCodec(screen.activity, screen.screenType);
			stockOrderRequests.add(req);
			req.send(PositionReportCodec.encodeAll(pin,
					SessionState.getInstance().sessionKey,
					queries.toArray(new PositionReportCodec.OrderRequest[0])
			),
					new KmmRequest.ResponseListener() {
						@Override
						public final void onFinish() {
							if (onDone != null) {
								onDone.run();
							}
						}

						@Override
						public final void onResult(final Packet packet) {
							// Decoding runs on WorkerPool and the toast or dialog then runs on the
							// UI thread through runOnUiThread.
							WorkerPool.execute(new Runnable() {
								@Override
								public final void run() {
									final PositionReportCodec.ReportData ret = PositionReportCodec.decode(packet.payload);
									screen.activity.runOnUiThread(new Runnable() {
										@Override
										public final void run() {
											// A title of "0000" counts as success and closes the
											// dialog; any other title is shown together with its
											// subtitle in an error dialog before onDone runs.
											if (ret.title.equals("0000")) {
												ToastUtil.makeToast(screen.activity, R.string.buysell_order_send_success).show();
												// 成功的話關閉畫面
												OrderBookScreen.this.dismissConfirmDialog();
												return;
											}
											// error message
											Dialogs.showErrorDialog(screen.activity, null,
													ret.title + "：" + ret.subtitle,
													null);
											if (onDone != null) {
												onDone.run();
											}
										}
									});
								}
							});
						}
					});
		}
		// The extended batch follows the same send, decode and report steps as the stock batch.
		if (!foreignQueries.isEmpty()) {
			ExtendedReportCodec freq = new ExtendedReportCodec(screen.activity, screen.screenType);
			foreignOrderRequests.add(freq);
			freq.send(ExtendedReportCodec.encodeAll(pin,
					SessionState.getInstance().sessionKey,
					foreignQueries.toArray(new ExtendedReportCodec.ExtendedOrderRequest[0])
			),
					new KmmRequest.ResponseListener() {
						@Override
						public final void onFinish() {
							if (onDone != null) {
								onDone.run();
							}
						}

						@Override
						public final void onResult(final Packet packet) {
							WorkerPool.execute(new Runnable() {
								@Override
								public final void run() {
									final ExtendedReportCodec.ReportData ret = ExtendedReportCodec.decode(packet.payload);
									screen.activity.runOnUiThread(new Runnable() {
										@Override
										public final void run() {
											if (ret.title.equals("0000")) {
												ToastUtil.makeToast(screen.activity, R.string.buysell_order_send_success).show();
												// 成功的話關閉畫面
												OrderBookScreen.this.dismissConfirmDialog();
												return;
											}
											// error message
											Dialogs.showErrorDialog(screen.activity, null,
													ret.title + "：" + ret.subtitle,
													null);
											if (onDone != null) {
												onDone.run();
											}
										}
									});
								}
							});
						}
					});
		}
	}

	/**
	 * Rebuilds the visible rows from orderRecords with the current status and symbol filters.
	 */
	final void buildFilteredOrderList() {
		// Unlike the spinner listeners, it neither clears the detail tabs nor selects a row, and
		// it needs orderRecords to be non-null.
		List<OrderItem> bindings = new ArrayList<>();
		int n = orderRecords.size();
		for (int i = 0; i < n; i++) {
			AccountInfoCodec.Record order = orderRecords.get(i);
			if (isOrderVisible(order)) {
				OrderItem orderItem = new OrderItem(order);
				bindings.add(orderItem);
				if (mode == modeCancelSelect) {
					// check all in multi cancel mode
					orderItem.checked = true;
				}
			}
		}
		orderItems = bindings;
		orderListView.setBody(bindings);
	}

	void loadSymbols(List<Symbol> symbolList) {
		// Reset to 0 to match the new adapter's first position, so the spinner's next selection
		// event at 0 is treated as a repeat.
		symbolIndex = 0;
		List<SymbolItem> symbolItems = new ArrayList<>();
		// A null list leaves only the "all symbols" entry, which is what hideKeyboard and the
		// reload button use.
		symbolItems.add(new SymbolItem(Symbol.EMPTY));
		if (symbolList != null) {
			int n = symbolList.size();
			for (int i = 0; i < n; i++) {
				symbolItems.add(new SymbolItem(symbolList.get(i)));
			}
		}
		ArrayAdapter<SymbolItem> adapter = new ArrayAdapter<>(screen.activity, android.R.layout.simple_spinner_item, symbolItems);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		symbolSpinner.setAdapter(adapter);
		this.symbolItems = symbolItems;
		symbolAdapter = adapter;
	}

	/**
	 * 確認刪單
	 *
	 * @param orderList null 表示全部撤單
	 * @param callback
	 */
	final void confirmCancel(List<AccountInfoCodec.Record> orderList, final OrderConfirmCallback callback) {
		// The previous dialog is dismissed before the empty-list check, so an empty list leaves no
		// dialog open at all.
		dismissConfirmDialog();
		final View view = LayoutInflater.from(screen.activity).inflate(R.layout.function_1050_cancel_confirm, null);
		TextView textView = (TextView) view.findViewById(R.id.tv_hint);
		TextView textV = (TextView) view.findViewById(R.id.tv_msg);
		final EditText editText = (EditText) view.findViewById(R.id.et_pincode);
		ImageButton btnLock = (ImageButton) view.findViewById(R.id.btn_lock);
		// 為PIN Code 按鈕設置點擊事件
		new PinLockController(this).bind(editText, btnLock);
		final List<AccountInfoCodec.Record> orders = orderList;
		// A null list shows the cancel-all message, with the second line rendered in red through
		// Html.fromHtml.
		if (orders == null) {
			String msg1 = screen.activity.getString(R.string.orderbook_cancel_all_confirm_msg);
			String msg2 = screen.activity.getString(R.string.orderbook_cancel_all_alarm_msg);
			textView.setText(Html.fromHtml(String.format("%s<br><br><font color=\"red\">%s</font>", msg1, msg2)));
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			editText.setText(SessionState.getInstance().query);
		} else if (orders.isEmpty()) {
			return;
		} else {
			// Each row lists the order number, side, symbol, price label and formatted fee; any
			// side other than 'B' is labelled as sell.
			textView.setText(screen.activity.getString(R.string.orderbook_cancel_confirm_msg, orders.size()));
			editText.setText(SessionState.getInstance().query);
			String label = screen.activity.getString(R.string.orderbook_cancel_confirm_label_order) + "\n";
			for (AccountInfoCodec.Record order : orders) {
				if (ByteCodes.isZeroOrOne(order.statusCode)) {
					label += String.format("\n[%s]:%s %s %s %s",
							(order.date.equals("") || order.date.equals("0")) ? order.code : order.date,
							order.market == 'B' ? screen.activity.getString(R.string.buy) : screen.activity.getString(R.string.sell),
							order.name,
							OrderBookScreen.priceTypeLabel(order),
							AppConfig.groupedNoDecimal.format(order.fee));
				} else {
					label += String.format("\n[%s]:%s-%s %s %s %s",
							(order.date.equals("") || order.date.equals("0")) ? order.code : order.date,
							order.market == 'B' ? screen.activity.getString(R.string.buy2) : screen.activity.getString(R.string.sell2),
							"" + order.category,
							order.name,
							OrderBookScreen.priceTypeLabel(order),
							AppConfig.groupedNoDecimal.format(order.fee));
				}
			}
			textV.setText(label);
		}
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(screen.activity);
		View titleView = Dialogs.createIconTextView(screen.activity,
				screen.activity.getString(R.string.orderbook_cancel_confirm_title),
				R.drawable.icon_warning
		);
		dialogBuilder.setCustomTitle(titleView);
		// The positive button is rebound after show so the PIN can be checked without the dialog
		// closing on its own.
		dialogBuilder.setPositiveButton(R.string.cancel_ok, null);
		dialogBuilder.setNegativeButton(R.string.cancel_cancel, null);
		AlertDialog dialog = dialogBuilder.create();
		dialog.setView(view, 0, 0, 0, 0);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		confirmDialog = dialog;
		// 對齊title view
		ViewGroup.LayoutParams params = titleView.getLayoutParams();
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		titleView.setLayoutParams(params);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view_) {
				String pin = editText.getText().toString();
				// An empty PIN shows a toast and keeps the dialog open.
				if (pin.equals("")) {
					ToastUtil.makeToast(OrderBookScreen.this.screen.activity, R.string.error_empty_pin).show();
					return;
				}

				// For cancel-all the list passed on is null.
				callback.onConfirm(view_, orders, pin);
			}
		});
	}

	// region helper

	final boolean isOrderVisible(AccountInfoCodec.Record order) {
		SymbolItem item = (SymbolItem) symbolSpinner.getSelectedItem();
		// The symbol test passes when nothing is selected, when "all symbols" is selected, or when
		// both the symbol type and text match the order.
		boolean passSymbol = (item == null) || (item.symbol == Symbol.EMPTY) || ((item.symbol.type == order.statusCode) && item.symbol.text.equals(order.name));
		// Channels 0, 10 and 30 show under status 1, channel 35 under 1 or 2, 20 under 3, 40 under
		// 2, 50 under 4 and any other channel under 5; status 0 shows every order, and -1 matches
		// none.
		return
				// 使用全部過濾
				((statusIndex == 0)
						|| (order.channel == 0 ? statusIndex == 1
						: order.channel == 10 ? statusIndex == 1
						: order.channel == 20 ? statusIndex == 3
						: order.channel == 30 ? statusIndex == 1
						: order.channel == 35 ? statusIndex == 1 || statusIndex == 2
						: order.channel == 40 ? statusIndex == 2
						: order.channel == 50 ? statusIndex == 4
						: statusIndex == 5)) && passSymbol;
	}

	static String priceTypeLabel(AccountInfoCodec.Record order) {
		// Status code 2 uses the first table (1 MKT, 2 MP, 3 MTL, 4 ATO), other codes the second
		// (1 ATO, 2 ATC, 3 MP, 4 MKT, 5 MTL); an unknown non-zero side gives "".
		if (order.statusCode == 2) {
			if (order.side != 0) {
				if (order.side == 1) {
					return "MKT";
				}
				if (order.side == 2) {
					return "MP";
				}
				if (order.side == 3) {
					return "MTL";
				}
				if (order.side == 4) {
					return "ATO";
				}
				return "";
			}
		} else if (order.side != 0) {
			if (order.side == 1) {
				return "ATO";
			}
			if (order.side == 2) {
				return "ATC";
			}
			if (order.side == 3) {
				return "MP";
			}
			if (order.side == 4) {
				return "MKT";
			}
			if (order.side == 5) {
				return "MTL";
			}
			return "";
		}
		// 限價委託顯示價格
		DecimalFormat format = AppConfig.defaultPriceFormat;
		// Side 0 shows quantity divided by 1000 in the default price format, so 12350 is shown as
		// 12.35.
		double price = order.quantity;
		return format.format(price / 1000.0);
	}

	final void clearDetailViews() {
		// Empties the three detail tabs, forgets the selected order and the pending change, and
		// resets cancelApi with them.
		detailHolder.clear();
		historyHolder.clear();
		dealHolder.clear();
		selectedOrder = null;
		pendingChange = null;
		cancelApi.reset();
	}

	final void dismissConfirmDialog() {
		// Safe to call when no dialog exists or it is already closed.
		if (confirmDialog != null && confirmDialog.isShowing()) {
			confirmDialog.dismiss();
		}
	}

	@Override
	public final void onPause() {
		// When the screen is shown, accountIndex is set to -1 before reselecting, so the account
		// listener sees a new position and reloads the account.
		if (screen.shown) {
			// force the account to reload
			accountIndex = -1;
			selectAccount();
			return;
		}
		accountIndex = selectAccount();
	}

	@Override
	protected final boolean consumeEvent(ScreenFunction source, ScreenEvent.ScreenEventType eventType, Object eventData) {
		// Only Open1050 events are consumed; when the screen is loaded, dirty is cleared later
		// through the handler.
		if (eventType == ScreenEvent.ScreenEventType.Open1050) {
			if (loaded) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						OrderBookScreen.this.dirty = false;
					}
				});
			}
			return true;
		}
		return false;
	}

	// region screen handler

	@Override
	protected final View hideKeyboard() {
		LayoutInflater inflater = LayoutInflater.from(screen.activity);
		// Inflated with container2 as parent for layout params but not attached, and returned to
		// the constructor.
		View ret = inflater.inflate(R.layout.function_1050_main, container2, false);

		statusSpinner = (Spinner) ret.findViewById(R.id.sp_status);
		symbolSpinner = (Spinner) ret.findViewById(R.id.sp_symbol);
		cancelButton = (ImageButton) ret.findViewById(R.id.ib_cancel);
		cancelAllButton = (ImageButton) ret.findViewById(R.id.ib_cancel_all);
		orderListView = (KGIListView<OrderItem>) ret.findViewById(R.id.list);

		tabHost = (KGITabHost) ret.findViewById(R.id.tabhost);
		tabContent = (FrameLayout) ret.findViewById(R.id.layout_tab_content);

		accountSpinner = (Spinner) ret.findViewById(R.id.sp_account);
		accountReloadButton = (ImageButton) ret.findViewById(R.id.ib_reload_account);
		accountLabel1 = (TextView) ret.findViewById(R.id.tv_account_info_name1);
		accountLabel2 = (TextView) ret.findViewById(R.id.tv_account_info_name2);
		accountLabel3 = (TextView) ret.findViewById(R.id.tv_account_info_name3);
		accountValue1 = (TextView) ret.findViewById(R.id.tv_account_info_value1);
		accountValue2 = (TextView) ret.findViewById(R.id.tv_account_info_value2);
		accountValue3 = (TextView) ret.findViewById(R.id.tv_account_info_value3);

		// create tab contents
		OrderBookDetailPanel detailPanel = detailHolder;
		// Each panel view is inflated only once; if this method runs again, the existing panel
		// views are reused.
		if (detailPanel.view == null) {
			View detail = LayoutInflater.from(detailPanel.owner.screen.activity)
					.inflate(R.layout.function_1050_detail, tabContent, false);
			detailPanel.view = detail;
			detailPanel.leftValue1 = (TextView) detail.findViewById(R.id.tv_left_value1);
			detailPanel.leftValue2 = (TextView) detail.findViewById(R.id.tv_left_value2);
			detailPanel.leftValue3 = (TextView) detail.findViewById(R.id.tv_left_value3);
			detailPanel.leftValue4 = (TextView) detail.findViewById(R.id.tv_left_value4);
			detailPanel.leftValue5 = (TextView) detail.findViewById(R.id.tv_left_value5);
			detailPanel.leftValue6 = (TextView) detail.findViewById(R.id.tv_left_value6);
			detailPanel.rightValue1 = (TextView) detail.findViewById(R.id.tv_right_value1);
			detailPanel.rightValue2 = (TextView) detail.findViewById(R.id.tv_right_value2);
			detailPanel.rightValue3 = (TextView) detail.findViewById(R.id.tv_right_value3);
			detailPanel.rightValue4 = (TextView) detail.findViewById(R.id.tv_right_value4);
			detailPanel.rightValue5 = (TextView) detail.findViewById(R.id.tv_right_value5);
			detailPanel.rightLabel1 = (TextView) detail.findViewById(R.id.tv_right_label1);
			detailPanel.rightLabel2 = (TextView) detail.findViewById(R.id.tv_right_label2);
			detailPanel.rightLabel3 = (TextView) detail.findViewById(R.id.tv_right_label3);
			detailPanel.rightLabel4 = (TextView) detail.findViewById(R.id.tv_right_label4);
			detailPanel.rightLabel5 = (TextView) detail.findViewById(R.id.tv_right_label5);
			// Only the sixth left value in the detail panel is clickable.
			detailPanel.leftValue6.setOnClickListener(detailPanel.valueClickListener);
		}
		detailView = detailPanel.view;
		OrderHistoryPanel historyPanel = historyHolder;
		if (historyPanel.view == null) {
			historyPanel.view = LayoutInflater.from(historyPanel.owner.screen.activity)
					.inflate(R.layout.function_1050_history, tabContent, false);
			historyPanel.historyList = (ListView) historyPanel.view.findViewById(R.id.list);
		}
		historyView = historyPanel.view;
		DealListPanel dealPanel = dealHolder;
		if (dealPanel.view == null) {
			dealPanel.view = LayoutInflater.from(dealPanel.owner.screen.activity)
					.inflate(R.layout.function_1050_deal, tabContent, false);
			dealPanel.dealList = (ListView) dealPanel.view.findViewById(R.id.list);
		}
		dealView = dealPanel.view;
		// All three panels start hidden until a tab is selected.
		detailView.setVisibility(View.GONE);
		historyView.setVisibility(View.GONE);
		dealView.setVisibility(View.GONE);
		tabContent.addView(detailView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		tabContent.addView(historyView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		tabContent.addView(dealView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

		// create tabs
		tabHost.addTab(screen.activity.getString(R.string.orderbook_tab_detail), 0, 1);
		tabHost.addTab(screen.activity.getString(R.string.orderbook_tab_history), 0, 1);
		tabHost.addTab(screen.activity.getString(R.string.orderbook_tab_deal), 0, 1);
		tabHost.setOnTabListener(new KGITabHost.TabListener() {
			@Override
			public final void onTabSelected(int newIndex) {
				OrderBookScreen.this.detailView.setVisibility(View.GONE);
				OrderBookScreen.this.historyView.setVisibility(View.GONE);
				OrderBookScreen.this.dealView.setVisibility(View.GONE);
				// Index 0 shows the detail panel, 1 the history panel and any other index the deal
				// panel, after hiding all three.
				View newTabView = newIndex == 0 ? OrderBookScreen.this.detailView
						: newIndex == 1 ? OrderBookScreen.this.historyView
						: OrderBookScreen.this.dealView;
				newTabView.setVisibility(View.VISIBLE);
			}
		});

		// setup event handlers
		statusIndex = 0;
		// The six entries are in the order isOrderVisible expects: all, adjustable, matched,
		// rejected, cancelled, others.
		String[] statuses = {
				screen.activity.getString(R.string.orderbook_status_all),
				screen.activity.getString(R.string.orderbook_status_adjustable),
				screen.activity.getString(R.string.orderbook_status_matched),
				screen.activity.getString(R.string.orderbook_status_rejected),
				screen.activity.getString(R.string.orderbook_status_cancelled),
				screen.activity.getString(R.string.orderbook_status_others),};
		ArrayAdapter<String> statusAdapter = new ArrayAdapter<>(screen.activity, android.R.layout.simple_spinner_item, statuses);
		statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		statusSpinner.setAdapter(statusAdapter);
		statusSpinner.setOnItemSelectedListener(statusSelectListener);

		// Runs before the listener is attached, so building the adapter cannot trigger a refilter.
		loadSymbols(null);
		symbolSpinner.setOnItemSelectedListener(symbolSelectListener);

		cancelButton.setOnClickListener(cancelClickListener);

		cancelAllButton.setOnClickListener(cancelAllClickListener);

		orderListView.setEnableCellChangedPrompt(false);
		// Two frozen columns, row selection that cannot be cleared, sorting on, and
		// pull-to-refresh disabled.
		orderListView.setFreezeCount(2);
		orderListView.setEnableSelect(true);
		orderListView.setEnableUnselect(false);
		orderListView.setEnableSelectTheSameItem(false);
		orderListView.setEnableSort(true);
		orderListView.setBuilder(listBuilderListener);
		orderListView.setOnActionListener(listActionListener);
		orderListView.refreshHeader();
		orderListView.getPullToRefreshListView().setMode(PullToRefreshBase.Mode.DISABLED);
		// 以下行為依據account type更改
		tabRows[2].setVisibility(View.GONE);
		// The "all accounts" entry gets type ' ', and each session entry gets its own flag as its
		// type.
		accountItems = new ArrayList<>();
		DetailMessage.Entry entry = new DetailMessage.Entry();
		entry.account = FixedRecord.EMPTY;
		accountItems.add(new AccountItem(entry, ' '));
		for (DetailMessage.Entry e : SessionState.getInstance().items) {
			accountItems.add(new AccountItem(e, e.flag));
		}
		ArrayAdapter<AccountItem> accountAdapter = new ArrayAdapter<>(screen.activity, android.R.layout.simple_spinner_item, accountItems);
		accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		accountSpinner.setAdapter(accountAdapter);
		accountSpinner.setOnItemSelectedListener(accountSelectListener);
		// Selects the account remembered in the session, or position 0 when none matches.
		accountIndex = selectAccount();
		accountReloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View unused) {
				// Resets the symbol filter, then reloads whatever account the spinner currently
				// shows.
				loadSymbols(null);
				// 取現在account spinner裡面被選定的帳號來更新資訊
				AccountItem accountItem = (AccountItem) accountSpinner.getSelectedItem();
				loadAccount(accountItem.account);
			}
		});
		return ret;
	}

	@Override
	protected final void destroy() {
		// The performed click runs the reload listener, resetting the symbols and reloading the
		// selected account.
		accountReloadButton.performClick();
	}

	private int selectAccount() {
		// select account, get index
		FixedRecord account = SessionState.getInstance().selectedAccount != null ? SessionState.getInstance().selectedAccount : null;
		int index = -1;
		// The first account equal to the session's selected account wins; the third tab row
		// follows that account's suffix here, while the account listener uses the type flag.
		for (int i = 0, c = accountItems.size(); i < c; i++) {
			AccountItem accountInfo = accountItems.get(i);
			FixedRecord a = accountInfo.account.account;
			if (!a.equals(account)) {
				continue;
			}
			index = i;
			if (a.suffix == '1') {
				tabRows[2].setVisibility(View.VISIBLE);
			} else {
				tabRows[2].setVisibility(View.GONE);
			}
			break;
		}
		// No match selects position 0, the "all accounts" entry, without changing the third tab
		// row.
		if (index == -1) {
			index = 0;
		}
		accountSpinner.setSelection(index);
		return index;
	}

	@Override
	protected final void getLayoutWidth() {
		// Delegates to clearRequests, resetting every request this screen has sent.
		clearRequests();
	}

	private void clearRequests() {
		// Shared request objects are reset first, then each per-send codec, and both lists are
		// emptied so they do not keep growing.
		orderQueryApi.reset();
		changeApi.reset();
		accountInfoApi.reset();
		orderListApi.reset();
		cancelApi.reset();
		symbolInfoApi.reset();
		cancelRequestApi.reset();
		int n = stockOrderRequests.size();
		for (int i = 0; i < n; i++) {
			stockOrderRequests.get(i).reset();
		}
		stockOrderRequests.clear();
		n = foreignOrderRequests.size();
		for (int i = 0; i < n; i++) {
			foreignOrderRequests.get(i).reset();
		}
		foreignOrderRequests.clear();
	}

	@Override
	public final void getFlags() {
		// Resets all requests and closes any open confirm dialog.
		clearRequests();
		dismissConfirmDialog();
	}

	// region data binder

	final class OrderItem {
		/**
		 * Wraps one order with the checked flag used by multi-cancel; rows are compared through
		 * their wrapped order.
		 */
		public AccountInfoCodec.Record order;

		public boolean checked = false;

		public OrderItem(AccountInfoCodec.Record record) {
			this.order = record;
		}

		@Override
		public final boolean equals(Object obj) {
			// hashCode is a constant, so the equals overrides stay consistent with it. A null or
			// non-OrderItem argument is never equal.
			return obj instanceof OrderItem && this.order.equals(((OrderItem) obj).order);
		}

		@Override
		public final int hashCode() {
			return 0;
		}
	}

	final class CheckBoxGroup {
		final CheckBox priceBox;
		final EditText priceText;
		final CheckBox volumeBox;
		final EditText volumeText;
		final CheckBox icebergBox;
		final EditText icebergText;
		final CheckBox typeBox;
		final Spinner typeSpinner;

		CheckBoxGroup(CheckBox priceBox, EditText et, CheckBox volumeBox, EditText et2, CheckBox icebergBox, EditText et3, CheckBox typeBox, Spinner spinner) {
			this.priceBox = priceBox;
			this.priceText = et;
			this.volumeBox = volumeBox;
			this.volumeText = et2;
			this.icebergBox = icebergBox;
			this.icebergText = et3;
			this.typeBox = typeBox;
			this.typeSpinner = spinner;
		}

		// uncheck the other boxes whose input is not valid
		public final void onBoxChecked(CheckBox checkBox) {
			// The box passed in is never unchecked; for example, with price checked and an
			// untagged price field, checking volume unchecks price.
			if (checkBox != priceBox && priceBox.isChecked() && priceText.getTag() == null) {
				priceBox.setChecked(false);
			}
			if (checkBox != volumeBox && volumeBox.isChecked() && volumeText.getTag() == null) {
				volumeBox.setChecked(false);
			}
			if (checkBox != icebergBox && icebergBox.isChecked() && icebergText.getTag() == null) {
				icebergBox.setChecked(false);
			}
			if (checkBox != typeBox && typeBox.isChecked() && typeSpinner.getTag() == null) {
				typeBox.setChecked(false);
			}
		}
	}

	final class ConfirmFormState {
		final CheckBox priceBox;
		final CheckBox volumeBox;
		final CheckBox icebergBox;
		final CheckBox typeBox;
		final EditText priceText;
		final EditText volumeText;
		final EditText icebergText;
		final Spinner typeSpinner;

		ConfirmFormState(CheckBox cb1, CheckBox cb2, CheckBox cb3, CheckBox cb4, EditText et1, EditText et2, EditText et3, Spinner spinner) {
			this.priceBox = cb1;
			this.volumeBox = cb2;
			this.icebergBox = cb3;
			this.typeBox = cb4;
			this.priceText = et1;
			this.volumeText = et2;
			this.icebergText = et3;
			this.typeSpinner = spinner;
		}

		// the confirm button is enabled when a checked item has a valid input
		public final void updateConfirmButton() {
			// Needs at least one checked box whose input carries a tag; volume checked with a null
			// tag and every other box unchecked leaves the button disabled.
			boolean ok = priceBox.isChecked() || volumeBox.isChecked() || icebergBox.isChecked() || typeBox.isChecked();
			if (ok) {
				ok = (priceBox.isChecked() && priceText.getTag() != null)
						|| (volumeBox.isChecked() && volumeText.getTag() != null)
						|| (icebergBox.isChecked() && icebergText.getTag() != null)
						|| (typeBox.isChecked() && typeSpinner.getTag() != null);
			}
			// Before any dialog exists the field is null and the button is left alone.
			AlertDialog dialog = (AlertDialog) confirmDialog;
			if (dialog != null) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(ok);
			}
		}
	}

	final class SymbolItem {
		public Symbol symbol;

		public SymbolItem(Symbol symbol) {
			this.symbol = symbol;
		}

		@Override
		public final boolean equals(Object obj) {
			return obj instanceof SymbolItem && this.symbol.equals(((SymbolItem) obj).symbol);
		}

		@Override
		public final int hashCode() {
			// A constant hash keeps the equals override consistent with hashing.
			return 0;
		}

		@Override
		public final String toString() {
			// The "all symbols" entry shows a string resource; other entries show the symbol text
			// in the spinner.
			return symbol == Symbol.EMPTY ? screen.activity.getString(R.string.orderbook_symbol_all) : symbol.text;
		}
	}

	final class AccountItem {
		public DetailMessage.Entry account;
		public char accountType;

		public AccountItem(DetailMessage.Entry record, char caltCode) {
			this.account = record;
			this.accountType = caltCode;
		}

		@Override
		public final String toString() {
			// The "all accounts" entry shows a string resource; status 'F' and 'S' accounts add a
			// type label to the account text, and other accounts show their raw code.
			if (this.account.account == FixedRecord.EMPTY) {
				return screen.activity.getString(R.string.orderbook_account_all);
			}
			return this.account.account.status == 'F' ? String.format("%s (%s)", this.account.account.toString(), screen.activity.getString(R.string.account_type_derivative)) :
					this.account.account.status == 'S' ? String.format("%s (%s)", this.account.account.toString(), screen.activity.getString(R.string.account_type_equity)) :
							this.account.account.code;
		}
	}
	//endregion

	interface OrderConfirmCallback {
		/**
		 * The view is the dialog's positive button, orderList is null for cancel-all, and
		 * confirmCancel only calls this with a non-empty PIN.
		 */
		void onConfirm(View view, List<AccountInfoCodec.Record> orderList, String pin);
	}
}
