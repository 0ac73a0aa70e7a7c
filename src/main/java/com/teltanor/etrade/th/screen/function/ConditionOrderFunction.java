/*
 * Builds a conditional-order form. The user sets a watched symbol with one price or change
 * condition, or a ceiling-and-floor range, an expiry, and the order to place on a chosen account
 * when the condition is met. Picking a symbol starts quote requests. Their replies are parsed on
 * WorkerPool, applied on the UI thread, and fill monitorQuote and selectedQuote, which enable
 * submit. submitOrder checks the form and encodes it through newRequest, then runs a TaskChain of
 * confirm steps whose final runnable sends the packet with the PIN. The account's status picks the
 * equity path (summary record, iceberg dialog) or the derivatives path (detail record, stop and
 * validity options), and getFlags resets all requests and closes any open dialog.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.core.time.CalendarDate;
import com.teltanor.core.time.TimeOfDay;
import com.teltanor.component.DatePickerView;
import com.teltanor.component.TimePickerView;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.common.PinLockController;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.common.SearchHistory;
import com.teltanor.etrade.th.common.ServerClock;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.common.TaskChain;
import com.teltanor.etrade.th.component.StockPickDialog;
import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.DetailMessage;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.OrderPacket;
import com.teltanor.etrade.th.records.OrderRecordCodec;
import com.teltanor.etrade.th.records.PositionMessage2;
import com.teltanor.etrade.th.records.StockDetailCodec;
import com.teltanor.etrade.th.screen.FunctionScreen;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

// 1001 條件單: a condition on one symbol's quote, and the order sent when it is met (0x30300002)
public final class ConditionOrderFunction extends ScreenFunction {
	/** A single condition, or a range of two (ceiling and floor). */
	static final String[] MONITOR_TYPES = {"Price", "Range"};
	/** Field and relation of a single condition, in the order of the trigger spinner. */
	static final String[] TRIGGERS = {"Last ≧", "Last ≦", "%Chg ≧", "%Chg ≦"};
	/**
	 * Indexed by trigger spinner position, in step with TRIGGERS and TRIGGER_OPERATORS. For
	 * example, position 2 gives type -36 with operator '3', the "%Chg ≧" row.
	 */
	static final byte[] TRIGGER_TYPES = {7, 7, -36, -36};
	static final char[] TRIGGER_OPERATORS = {'3', '4', '3', '4'};

	/**
	 * code is the byte put into the derivatives detail record, and toString gives the spinner
	 * label.
	 */
	enum OrderValidity {
		day(0, "Day"), fok(1, "FOK"), fak(2, "FAK"), gtc(3, "GTC"), gtd(4, "GTD"), gtt(5, "GTT"), gts(6, "GTS"),
		auc(7, "AUC"), autoMonitor(8, "Auto-M");

		final byte code;
		private final String label;

		OrderValidity(int code, String label) {
			this.code = (byte) code;
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Called once the user confirms a dialog from submitCondition or submitConditionLeg.
	 */
	interface ConfirmListener {
		void onConfirm();
	}

	/**
	 * One comparison, sent as an OrderPacket.Leg. amountText is the comma-stripped user text and
	 * is parsed only in newRequest.
	 */
	static final class ConditionLeg {
		/** 7 last price, -36 change %. */
		byte type;
		/** '1'..'6': > < ≧ ≦ = ≠ */
		char operator;
		String amountText;
	}

	/**
	 * Holds one leg for a single condition, or two legs (ceiling first, then floor) for a range.
	 */
	static final class MonitorCondition {
		/** The order as text, confirmed before sending. */
		String criteria;
		final List<ConditionLeg> legs = new ArrayList<>();
	}

	/**
	 * showStopDialog edits a copy of this. The operator is a character from '1' and indexes
	 * STOP_CONDITIONS as operator - '1'.
	 */
	static final class StopCondition {
		Symbol symbol;
		String priceText = "";
		char operator = '1';
	}

	/**
	 * Carries everything the confirm steps and the send need: the legs for the condition dialog,
	 * the built request and the PIN.
	 */
	static final class EquityOrderDraft {
		final MonitorCondition condition = new MonitorCondition();
		OrderPacket.OrderRequest request;
		String pin;
	}

	/**
	 * Has the same content as EquityOrderDraft, kept as its own type for the derivatives chain.
	 */
	static final class DerivativeOrderDraft {
		final MonitorCondition condition = new MonitorCondition();
		OrderPacket.OrderRequest request;
		String pin;
	}

	EditText monitorSymbolEdit;
	Spinner monitorTypeSpinner;
	Spinner triggerSpinner;
	EditText valueEdit;
	EditText valueCeilEdit;
	EditText valueFloorEdit;
	private Spinner repeatSpinner;
	EditText monitorDateEdit;
	private Spinner accountSpinner;
	private RadioButton sellButton;
	private EditText symbolEdit;
	private TextView quoteView;
	private EditText priceEdit;
	private Spinner priceTypeSpinner;
	EditText volumeEdit;
	private CheckBox closeBox;
	private Spinner validitySpinner;
	private OrderValidityAdapter validityAdapter;
	private View goodTillLayout;
	EditText dateEdit;
	EditText timeEdit;
	private TextView optionView;
	private TextView summaryView;
	private EditText pinEdit;
	private Button submitButton;

	/**
	 * Parallel to the account spinner's items; selectedAccount indexes it by spinner position.
	 */
	List<DetailMessage.Entry> accounts;
	/** The symbol whose quote is watched. */
	Symbol monitorSymbol;
	/**
	 * Null until the watched symbol's quote arrives. Its decimals scale the legs' price amounts in
	 * newRequest.
	 */
	OrderRecordCodec.OrderEntry monitorQuote;
	StockDetailCodec.StockDetail monitorInfo;
	/**
	 * Expiry of the condition. Submit stays disabled while it is null.
	 */
	CalendarDate monitorDate;
	/** The symbol of the order. */
	Symbol selectedSymbol;
	/**
	 * Null between an order-symbol pick and its reply. Its lotSize sets the equity odd-lot flag.
	 */
	OrderRecordCodec.OrderEntry selectedQuote;
	/** Quote of the stop condition's symbol. */
	OrderRecordCodec.OrderEntry lastQuote;
	/** Position of the price type spinner; 0 is a limit order. */
	int orderTypeIndex = 0;
	/** -1 when no iceberg volume is set. */
	int icebergVolume = -1;
	/** 0 day, 3 IOC, 4 FOK. */
	byte icebergValidity = 0;
	/**
	 * Set only from the derivatives option dialog; applyAccount clears it.
	 */
	StopCondition stopCondition;
	/**
	 * Good-till date and time. They are cleared whenever the validity or the account changes.
	 */
	CalendarDate orderDate;
	TimeOfDay orderTime;
	/**
	 * The latest confirm or option dialog; getFlags dismisses it if it is still showing.
	 */
	AlertDialog dialog;

	/**
	 * One codec per kind of request, and getLayoutWidth resets all five.
	 */
	private OrderRecordCodec monitorQuoteApi = new OrderRecordCodec(screen.activity, screen.screenType);
	private StockDetailCodec monitorInfoApi = new StockDetailCodec(screen.activity, screen.screenType);
	private PositionMessage2 monitorPushApi = new PositionMessage2(screen.activity, screen.screenType);
	private OrderRecordCodec quoteApi = new OrderRecordCodec(screen.activity, screen.screenType);
	private OrderRecordCodec stopQuoteApi = new OrderRecordCodec(screen.activity, screen.screenType);
	/**
	 * Every order packet sent is added here, and getFlags resets and forgets them all. Nothing
	 * removes an entry when its reply comes.
	 */
	private List<OrderPacket> pendingRequests = new ArrayList<>();

	public ConditionOrderFunction(FunctionScreen screen, ViewGroup container) {
		super(screen, container);
		// hideKeyboard runs after field initialization, so the codecs above already exist when it
		// wires the listeners.
		rootView3 = hideKeyboard();
	}

	/**
	 * Confirms the order that goes with the condition; false (nothing to wait for) when the
	 * order-confirm setting is off.
	 */
	static boolean submitCondition(ConditionOrderFunction function, String criteria, ConfirmListener listener) {
		// When false is returned, no dialog is shown and listener is not called from here.
		if (AppConfig.displayMode != 1) {
			return false;
		}
		function.showConfirm(R.string.monitor_orderlist_field3, criteria, new ConfirmNoListener(function, listener));
		return true;
	}

	/**
	 * Confirms the condition itself, e.g. "PTT Last ≧ 35.25" or, for a range, "PTT Upper 40.00 Lower
	 * 30.00"; false when the order-confirm setting is off.
	 */
	static boolean submitConditionLeg(ConditionOrderFunction function, List<ConditionLeg> legs, ConfirmListener listener) {
		if (AppConfig.displayMode != 1) {
			return false;
		}
		// For a range this first leg is the ceiling, because submitOrder adds the ceiling before
		// the floor.
		ConditionLeg leg = legs.get(0);
		// A range (ceiling, then floor) as the 1002 list shows it.
		String text = function.monitorSymbol.text + " " + (legs.size() == 2
				? "Upper " + leg.amountText + " Lower " + legs.get(1).amountText
				: (leg.type == 7 ? "Last" : "%Chg") + " " + OrderEntryFunction.STOP_CONDITIONS[leg.operator - '1'] + " " + leg.amountText);
		function.showConfirm(R.string.monitor_orderlist_label3, text, new ConfirmYesListener(function, listener));
		return true;
	}

	/**
	 * Cancel only closes the dialog. The shown dialog is kept in dialog so getFlags can dismiss
	 * it.
	 */
	private void showConfirm(int titleId, String text, DialogInterface.OnClickListener onConfirm) {
		AlertDialog.Builder builder = new AlertDialog.Builder(screen.activity);
		builder.setCustomTitle(Dialogs.createIconTextView(screen.activity, screen.activity.getString(titleId), 0));
		builder.setMessage(text);
		builder.setPositiveButton(R.string.confirm, onConfirm);
		builder.setNegativeButton(R.string.cancel, null);
		dialog = builder.show();
	}

	/**
	 * Sends the draft's request with its PIN; EquityResponseListener receives the reply.
	 */
	static void submitEquityOrder(ConditionOrderFunction function, EquityOrderDraft draft) {
		function.send(draft.pin, draft.request, new EquityResponseListener(function));
	}

	static void submitDerivativeOrder(ConditionOrderFunction function, DerivativeOrderDraft draft) {
		function.send(draft.pin, draft.request, new DerivativeResponseListener(function));
	}

	/**
	 * Each send uses a new packet, recorded before sending so getFlags can reset it while the
	 * reply is still outstanding. The session key is read at send time.
	 */
	private void send(String pin, OrderPacket.OrderRequest request, KmmRequest.ResponseListener listener) {
		OrderPacket packet = new OrderPacket(screen.activity, screen.screenType);
		pendingRequests.add(packet);
		packet.send(OrderPacket.buildSingleRequest(pin, SessionState.getInstance().sessionKey, request), listener);
	}

	/**
	 * Shows the iceberg volume and stop condition set in the derivatives option dialog.
	 */
	static void applyStopCondition(ConditionOrderFunction function) {
		// A volume of 0 or -1 adds nothing. trim removes the leading space left when only a stop
		// condition is set.
		String text = function.icebergVolume > 0 ? "Iceberg " + AppConfig.groupedNoDecimal.format(function.icebergVolume) : "";
		if (function.stopCondition != null) {
			text += " " + function.screen.activity.getString(R.string.bid_order_stop) + " " + function.stopCondition.symbol.text
					+ " " + OrderEntryFunction.STOP_CONDITIONS[function.stopCondition.operator - '1'] + " "
					+ function.stopCondition.priceText;
		}
		function.optionView.setText(text.trim());
	}

	/**
	 * Shows the iceberg volume and time in force set in the equity option dialog.
	 */
	final void onIcebergChanged() {
		// Day validity (0) shows no label. Validity 3 with volume 1000 gives "IOC Iceberg "
		// followed by the formatted volume.
		String text = icebergValidity == 3 ? "IOC" : icebergValidity == 4 ? "FOK" : "";
		if (icebergVolume > 0) {
			text += " Iceberg " + AppConfig.groupedNoDecimal.format(icebergVolume);
		}
		optionView.setText(text.trim());
	}

	/**
	 * The submit button waits for the quotes of both symbols and an expiry date.
	 */
	final void updateSubmitButton() {
		// The summary is rebuilt even while submit stays disabled, so it follows every price,
		// volume and side change.
		submitButton.setEnabled(monitorQuote != null && selectedQuote != null && monitorDate != null);
		if (selectedSymbol == null) {
			summaryView.setText("");
			return;
		}
		// For example, a buy of 100 ABC at limit 12.5 reads as the buy string, then "ABC 100 @
		// 12.5". A non-limit order shows the price type's label instead of a price.
		String text = screen.activity.getString(sellButton.isChecked() ? R.string.sell : R.string.buy) + " "
				+ selectedSymbol.text + " " + volumeEdit.getText().toString() + " @ "
				+ (orderTypeIndex == 0 ? priceEdit.getText().toString() : priceTypeSpinner.getSelectedItem().toString());
		if (orderDate != null) {
			text += " " + orderDate.toSlashString() + (orderTime != null ? " " + orderTime.toString() : "");
		}
		summaryView.setText(text);
	}

	/**
	 * An account with status 'F' takes the derivatives path. With no account selected, the form is
	 * treated as equity.
	 */
	final boolean isDerivative() {
		DetailMessage.Entry entry = selectedAccount();
		return entry != null && entry.account.status == 'F';
	}

	private DetailMessage.Entry selectedAccount() {
		int index = accountSpinner.getSelectedItemPosition();
		// Returns null for position -1 from an empty spinner and for any position past the list.
		return index >= 0 && index < accounts.size() ? accounts.get(index) : null;
	}

	/**
	 * 選條件股: the watched symbol's quote fills the form, its detail and pushes keep it current.
	 */
	final void pickMonitorSymbol(Symbol symbol) {
		// Clearing both quote fields disables submit until the new replies arrive. Three requests
		// go out, each with its own listener: a quote, the stock detail and a push subscription.
		monitorSymbol = symbol;
		monitorQuote = null;
		monitorInfo = null;
		monitorSymbolEdit.setText(symbol.text);
		valueEdit.setText("");
		monitorQuoteApi.send(OrderRecordCodec.encodeOrder(symbol), new InfoMonitorListener(this));
		monitorInfoApi.send(StockDetailCodec.serialize(symbol), new DetailMonitorListener(this));
		monitorPushApi.send(PositionMessage2.encode(symbol), new QuoteMonitorListener(this));
		updateSubmitButton();
	}

	/**
	 * 選下單股: asks for the order symbol's quote (lot size, ceiling, floor).
	 */
	final void pickOrderSymbol(final Symbol symbol) {
		// selectedSymbol is set before the request, so the reply callback below can ignore answers
		// for an earlier pick.
		selectedSymbol = symbol;
		selectedQuote = null;
		symbolEdit.setText(symbol.text);
		quoteView.setText("");
		requestQuote(quoteApi, symbol, new QuoteTarget() {
			@Override
			public final void onQuote(OrderRecordCodec.OrderEntry quote) {
				// The symbols are compared by identity, so once another pick has happened, a reply
				// for a previous pick is ignored even if it is the same symbol.
				if (symbol != selectedSymbol) {
					return;
				}
				selectedQuote = quote;
				OrderEntryFunction.showQuote(quoteView, priceEdit, quote);
				// The validity list is redrawn now that a quote is known.
				validityAdapter.notifyDataSetChanged();
				updateSubmitButton();
			}
		});
		updateSubmitButton();
	}

	/**
	 * The stop condition's symbol was picked: its quote bounds the stop price.
	 */
	final void onSymbolPicked(final Symbol symbol) {
		// lastQuote stays null until a reply for this symbol arrives.
		lastQuote = null;
		requestQuote(stopQuoteApi, symbol, new QuoteTarget() {
			@Override
			public final void onQuote(OrderRecordCodec.OrderEntry quote) {
				lastQuote = quote;
			}
		});
	}

	private interface QuoteTarget {
		void onQuote(OrderRecordCodec.OrderEntry quote);
	}

	/**
	 * Parsing runs on a WorkerPool thread, and the result comes back on the UI thread, so
	 * target.onQuote always runs there. onFinish is empty, so a failed, empty or mismatched reply
	 * never reaches target.
	 */
	private void requestQuote(OrderRecordCodec api, final Symbol symbol, final QuoteTarget target) {
		api.send(OrderRecordCodec.encodeOrder(symbol), new KmmRequest.ResponseListener() {
			@Override
			public final void onFinish() {
			}

			@Override
			public final void onResult(final Packet packet) {
				WorkerPool.execute(new Runnable() {
					@Override
					public final void run() {
						final OrderRecordCodec.OrderList list = OrderRecordCodec.parseOrders(packet.payload);
						screen.activity.runOnUiThread(new Runnable() {
							@Override
							public final void run() {
								// Only a reply for the symbol asked for is kept.
								if (!list.orders.isEmpty() && list.orders.get(0).type == symbol.type
										&& list.orders.get(0).symbol.equals(symbol.text)) {
									target.onQuote(list.orders.get(0));
								}
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Builds one leg from a spinner type, an operator character and the raw amount text.
	 */
	private static ConditionLeg leg(byte type, char operator, String amountText) {
		ConditionLeg leg = new ConditionLeg();
		leg.type = type;
		leg.operator = operator;
		leg.amountText = amountText;
		return leg;
	}

	/**
	 * 送出條件單: checks the form, builds the request, then confirms the condition and the order
	 * (TaskChain) before sending.
	 */
	final void submitOrder() {
		// All four must be present. The two quotes come from server replies, so a pick alone is
		// not enough.
		if (monitorSymbol == null || monitorQuote == null || selectedSymbol == null || selectedQuote == null) {
			Dialogs.showMessage(screen.activity, R.string.alert_error_symbol);
			return;
		}
		// Position 1 of MONITOR_TYPES is Range.
		boolean range = monitorTypeSpinner.getSelectedItemPosition() == 1;
		// Commas are stripped, so grouped input such as "1,234.5" parses as 1234.5.
		String value = valueEdit.getText().toString().replaceAll(",", "");
		String ceil = valueCeilEdit.getText().toString().replaceAll(",", "");
		String floor = valueFloorEdit.getText().toString().replaceAll(",", "");
		// A range needs both bounds and a single condition only valueEdit. The hidden fields are
		// not checked.
		if (range ? ceil.equals("") || floor.equals("") : value.equals("")) {
			Dialogs.showMessage(screen.activity, R.string.alert_error_value);
			return;
		}
		boolean limit = orderTypeIndex == 0;
		if (!OrderEntryFunction.checkOrderInput(screen, selectedQuote, limit, priceEdit, volumeEdit, pinEdit)) {
			return;
		}
		// Only a limit order carries a price, and other price types send 0. These parses run only
		// after checkOrderInput returned true.
		double price = limit ? Double.parseDouble(priceEdit.getText().toString().replaceAll(",", "")) : 0;
		int volume = Integer.parseInt(volumeEdit.getText().toString().replaceAll(",", ""));
		String pin = pinEdit.getText().toString();
		MonitorCondition condition = new MonitorCondition();
		if (range) {
			// For example, ceiling 40 and floor 30 become last ≧ 40 ('3') and last ≦ 30 ('4').
			condition.legs.add(leg((byte) 7, '3', ceil));
			condition.legs.add(leg((byte) 7, '4', floor));
		} else {
			int trigger = triggerSpinner.getSelectedItemPosition();
			condition.legs.add(leg(TRIGGER_TYPES[trigger], TRIGGER_OPERATORS[trigger], value));
		}
		// The confirm text is the on-screen summary plus the option line, so it repeats what the
		// user saw.
		condition.criteria = summaryView.getText() + "\n" + optionView.getText();
		OrderPacket.OrderRequest request = newRequest(condition, range, price, volume);
		List<TaskChain.ChainStep> steps = new ArrayList<>();
		// Both paths copy the condition into a draft and queue the leg step, then the condition
		// step, before the send runnable. runNext starts the chain.
		if (isDerivative()) {
			DerivativeOrderDraft draft = new DerivativeOrderDraft();
			draft.condition.criteria = condition.criteria;
			draft.condition.legs.addAll(condition.legs);
			draft.request = request;
			draft.pin = pin;
			steps.add(new DerivativeLegStep(this, draft));
			steps.add(new DerivativeConditionStep(this, draft));
			new TaskChain(steps, new DerivativeOrderRunnable(this, draft)).runNext();
		} else {
			EquityOrderDraft draft = new EquityOrderDraft();
			draft.condition.criteria = condition.criteria;
			draft.condition.legs.addAll(condition.legs);
			draft.request = request;
			draft.pin = pin;
			steps.add(new EquityLegStep(this, draft));
			steps.add(new EquityConditionStep(this, draft));
			new TaskChain(steps, new EquityOrderRunnable(this, draft)).runNext();
		}
	}

	/**
	 * The request: account, expiry, watched symbol and its decimals, daily or once, the order's
	 * symbol, the equity (summary) or derivatives (detail) order, and one leg per condition.
	 */
	private OrderPacket.OrderRequest newRequest(MonitorCondition condition, boolean range, double price, int volume) {
		// rangeMode is 2 for a range and 1 for a single condition. It goes into whichever of
		// detail or summary gets filled.
		OrderPacket.OrderRequest request = new OrderPacket.OrderRequest();
		FixedRecord account = selectedAccount().account;
		byte rangeMode = (byte) (range ? 2 : 1);
		char side = sellButton.isChecked() ? 'S' : 'B';
		request.requestKind = account;
		request.requestSide = monitorDate;
		request.requestFlag = monitorSymbol.type;
		request.requestText = monitorSymbol.text;
		request.requestCount = monitorQuote.decimals;
		// 1 daily, 2 once
		request.requestLimit = (short) (repeatSpinner.getSelectedItemPosition() + 1);
		request.requestType = selectedSymbol.type;
		request.requestRef = selectedSymbol.text;
		// requestState marks which record is filled: 2 for detail, 1 for summary.
		if (isDerivative()) {
			request.requestState = 2;
			OrderPacket.Detail detail = request.detail;
			detail.detailKind = rangeMode;
			detail.detailStatus = selectedSymbol.type;
			detail.detailMarket = closeBox.isChecked() ? 'C' : 'O';
			detail.detailCurrency = side;
			detail.detailNumber = volume;
			detail.detailFlag = (byte) orderTypeIndex;
			detail.detailCode = ' ';
			// Derivatives prices are sent in thousandths, so 12.345 becomes 12345. Math.round
			// keeps a value like 12.3449999 from truncating to 12344.
			detail.detailCount = (int) Math.round(price * 1000.0);
			detail.detailAction = ((OrderValidity) validitySpinner.getSelectedItem()).code;
			// Without an iceberg, the shown amount is the whole volume.
			detail.detailAmount = icebergVolume > 0 ? icebergVolume : volume;
			if (stopCondition != null) {
				detail.detailSpacer = 'Y';
				detail.detailLabel = stopCondition.symbol.text;
				detail.detailFiller = stopCondition.operator;
				// The stop price uses the same thousandths scale, so 850.5 becomes 850500.
				detail.detailLevel = (int) Math.round(Double.parseDouble(stopCondition.priceText) * 1000.0);
			} else {
				detail.detailLabel = "";
			}
			detail.detailText = "";
			detail.detailNote = "";
			// Date and time are written only when chosen; otherwise the detail keeps its defaults.
			if (orderDate != null) {
				detail.detailDate = orderDate;
			}
			if (orderTime != null) {
				detail.detailTime = orderTime;
			}
		} else {
			request.requestState = 1;
			OrderPacket.Summary summary = request.summary;
			summary.summaryKind = rangeMode;
			summary.summaryStatus = selectedSymbol.type;
			// Volume below the board lot marks an odd lot: with lot 100, volume 50 gives 1 and
			// volume 200 gives 0.
			summary.summaryFlag = (byte) (volume < selectedQuote.lotSize ? 1 : 0);
			summary.summaryMarket = side;
			summary.summaryNumber = volume;
			summary.summaryCurrency = ' ';
			// Equity prices are sent in hundredths, so 12.5 becomes 1250.
			summary.summaryRate = (int) Math.round(price * 100.0);
			summary.summarySuffix = AppConfig.offsetIndex == 1 ? '2' : ' ';
			summary.summaryAction = (byte) orderTypeIndex;
			summary.summaryLevel = icebergValidity;
			summary.summaryAmount = icebergVolume > 0 ? icebergVolume : volume;
			summary.summaryCode = "";
			summary.summaryLabel = "";
		}
		for (ConditionLeg item : condition.legs) {
			OrderPacket.Leg leg = new OrderPacket.Leg();
			// legSide is the operator digit's numeric value, so '3' becomes 3. A %Chg of 2.5 is
			// sent as 250.
			double amount = Double.parseDouble(item.amountText);
			leg.legType = item.type;
			leg.legSide = (byte) (item.operator - '0');
			leg.legCode = ' ';
			// Prices in the watched symbol's decimals, a change % in hundredths.
			leg.legAmount = item.type == -36 ? Math.round(amount * 100.0) : PriceFormatter.encodePrice(amount, monitorQuote.decimals);
			request.legs.add(leg);
		}
		return request;
	}

	/**
	 * Switching accounts rebuilds the price types and drops every option set for the previous
	 * account type, so no equity option carries into a derivatives order or the reverse.
	 */
	private void applyAccount() {
		boolean derivative = isDerivative();
		// The array is cloned before item 0 is replaced with the localized limit label, so the
		// shared OrderEntryFunction arrays stay unchanged.
		String[] types = (derivative ? OrderEntryFunction.DERIVATIVE_PRICE_TYPES : OrderEntryFunction.EQUITY_PRICE_TYPES).clone();
		types[0] = screen.activity.getString(R.string.bid_order_limit);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(screen.activity, android.R.layout.simple_spinner_item, types);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		priceTypeSpinner.setAdapter(adapter);
		closeBox.setVisibility(derivative ? View.VISIBLE : View.GONE);
		validitySpinner.setVisibility(derivative ? View.VISIBLE : View.GONE);
		// Position 0 is day validity.
		validitySpinner.setSelection(0);
		goodTillLayout.setVisibility(View.GONE);
		icebergVolume = -1;
		icebergValidity = 0;
		stopCondition = null;
		orderDate = null;
		orderTime = null;
		optionView.setText("");
		updateSubmitButton();
	}

	/**
	 * Reuses the shared option layout with the stop row hidden. The saved icebergValidity
	 * preselects its radio.
	 */
	private void showIcebergDialog() {
		View view = LayoutInflater.from(screen.activity).inflate(R.layout.function_1000_option, null);
		view.findViewById(R.id.layout_stop).setVisibility(View.GONE);
		EditText icebergEdit = (EditText) view.findViewById(R.id.et_iceberg);
		ImageButton minusButton = (ImageButton) view.findViewById(R.id.btn_decrease_iceberg);
		ImageButton plusButton = (ImageButton) view.findViewById(R.id.btn_add_iceberg);
		RadioButton dayRadio = (RadioButton) view.findViewById(R.id.rb_validity_day);
		RadioButton iocRadio = (RadioButton) view.findViewById(R.id.rb_validity_ioc);
		RadioButton fokRadio = (RadioButton) view.findViewById(R.id.rb_validity_fok);
		// An iceberg volume goes only with a day order.
		RadioSelectListener radioListener = new RadioSelectListener(this, dayRadio, iocRadio, fokRadio, minusButton,
				icebergEdit, plusButton);
		dayRadio.setOnClickListener(radioListener);
		iocRadio.setOnClickListener(radioListener);
		fokRadio.setOnClickListener(radioListener);
		// Calling onClick directly applies the radio rule to the preset before the user touches
		// anything.
		radioListener.onClick(icebergValidity == 3 ? iocRadio : icebergValidity == 4 ? fokRadio : dayRadio);
		icebergEdit.addTextChangedListener(new IcebergRadioWatcher(this, iocRadio, fokRadio, dayRadio, icebergEdit));
		// The text is set after the watcher is added, so the watcher also sees the preset volume.
		icebergEdit.setText(icebergVolume > 0 ? Integer.toString(icebergVolume) : "");
		minusButton.setOnClickListener(new MinusClickListener(this, icebergEdit));
		plusButton.setOnClickListener(new PlusClickListener(this, icebergEdit));
		dialog = new AlertDialog.Builder(screen.activity).setView(view)
				.setPositiveButton(R.string.confirm, null).setNegativeButton(R.string.cancel, null).create();
		dialog.show();
		// Set after show so that a refused value keeps the dialog open.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new IcebergConfirmClickListener(this,
				icebergEdit, iocRadio, fokRadio));
	}

	/**
	 * Edits a copy of stopCondition, so cancelling leaves the saved condition unchanged.
	 * StopOrderClickListener decides what is kept.
	 */
	private void showStopDialog() {
		View view = LayoutInflater.from(screen.activity).inflate(R.layout.function_1000_option, null);
		view.findViewById(R.id.layout_validity).setVisibility(View.GONE);
		EditText icebergEdit = (EditText) view.findViewById(R.id.et_iceberg);
		Button stopButton = (Button) view.findViewById(R.id.btn_stop);
		TextView stopLabel = (TextView) view.findViewById(R.id.tv_stop_label);
		EditText stopSymbolEdit = (EditText) view.findViewById(R.id.et_stop_symbol);
		ImageButton searchButton = (ImageButton) view.findViewById(R.id.ib_stop_search);
		Spinner operatorSpinner = (Spinner) view.findViewById(R.id.sp_stop_condition);
		EditText stopPriceEdit = (EditText) view.findViewById(R.id.et_stop_price);
		icebergEdit.setText(icebergVolume > 0 ? Integer.toString(icebergVolume) : "");
		view.findViewById(R.id.btn_decrease_iceberg).setOnClickListener(new MinusFloorClickListener(this, icebergEdit));
		view.findViewById(R.id.btn_add_iceberg).setOnClickListener(new PlusCeilClickListener(this, icebergEdit));
		StopCondition condition = new StopCondition();
		if (stopCondition != null) {
			condition.symbol = stopCondition.symbol;
			condition.priceText = stopCondition.priceText;
			condition.operator = stopCondition.operator;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<>(screen.activity, android.R.layout.simple_spinner_item,
				OrderEntryFunction.STOP_CONDITIONS);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		operatorSpinner.setAdapter(adapter);
		// Operator '1' selects position 0, and the copy defaults to '1' when no condition was set.
		operatorSpinner.setSelection(condition.operator - '1');
		operatorSpinner.setOnItemSelectedListener(new OperatorSelectedListener(this, condition));
		// The watcher is added before setText, so the preset price also passes through it.
		stopPriceEdit.addTextChangedListener(new PriceTextWatcher(this, condition));
		stopSymbolEdit.setText(condition.symbol != null ? condition.symbol.text : "");
		stopPriceEdit.setText(condition.priceText);
		// The stop row is shown while a condition is set; the stop button shows or hides it.
		int visibility = stopCondition != null ? View.VISIBLE : View.INVISIBLE;
		stopLabel.setVisibility(visibility);
		stopSymbolEdit.setVisibility(visibility);
		searchButton.setVisibility(visibility);
		operatorSpinner.setVisibility(visibility);
		stopPriceEdit.setVisibility(visibility);
		stopButton.setOnClickListener(new VisibilityToggleListener(this, stopLabel, stopSymbolEdit, searchButton,
				operatorSpinner, stopPriceEdit));
		stopSymbolEdit.setOnClickListener(new StockPickClickListener(this, condition, stopSymbolEdit, stopPriceEdit));
		searchButton.setOnClickListener(new StopSymbolSearchClickListener(this, condition, stopSymbolEdit, stopPriceEdit));
		// When a stop symbol is already set, its quote is requested again so lastQuote matches it.
		if (condition.symbol != null) {
			onSymbolPicked(condition.symbol);
		}
		dialog = new AlertDialog.Builder(screen.activity).setView(view)
				.setPositiveButton(R.string.confirm, null).setNegativeButton(R.string.cancel, null).create();
		dialog.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new StopOrderClickListener(this, icebergEdit,
				stopLabel, condition, stopPriceEdit));
	}

	/**
	 * The picker starts from server time and opens on today when no date was chosen.
	 */
	private DatePickerView newDatePicker(CalendarDate date) {
		DatePickerView picker = new DatePickerView(screen.activity);
		Calendar today = ServerClock.currentServerTime();
		picker.init(today, null, date != null ? date.toCalendar().getTime() : today.getTime());
		return picker;
	}

	/**
	 * true edits the condition's expiry and false the good-till date; each has its own listener.
	 */
	private void showDatePicker(boolean monitor) {
		AlertDialog pickerDialog = new AlertDialog.Builder(screen.activity).create();
		DatePickerView picker = newDatePicker(monitor ? monitorDate : orderDate);
		picker.setOnDateSelectedListener(monitor ? new MonitorDatePickListener(this, pickerDialog)
				: new OrderDatePickListener(this, pickerDialog));
		pickerDialog.setView(picker, 0, 0, 0, 0);
		pickerDialog.show();
	}

	/**
	 * A date picker and a time picker are stacked above a confirm button. TimePickDoneListener
	 * reads both pickers when the button is tapped.
	 */
	private void showTimePicker() {
		AlertDialog pickerDialog = new AlertDialog.Builder(screen.activity).create();
		LinearLayout layout = new LinearLayout(screen.activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		DatePickerView datePicker = newDatePicker(orderDate);
		TimePickerView timePicker = new TimePickerView(screen.activity);
		Button doneButton = new Button(screen.activity);
		doneButton.setText(R.string.confirm);
		doneButton.setOnClickListener(new TimePickDoneListener(this, datePicker, pickerDialog, timePicker));
		layout.addView(datePicker);
		layout.addView(timePicker);
		layout.addView(doneButton);
		pickerDialog.setView(layout, 0, 0, 0, 0);
		pickerDialog.show();
	}

	private static ArrayAdapter<String> spinnerAdapter(FunctionScreen screen, String[] items) {
		ArrayAdapter<String> adapter = new ArrayAdapter<>(screen.activity, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	@Override
	protected final View hideKeyboard() {
		View view = LayoutInflater.from(screen.activity).inflate(R.layout.function_1001_main, container, false);
		monitorSymbolEdit = (EditText) view.findViewById(R.id.et_monitor_symbol);
		monitorTypeSpinner = (Spinner) view.findViewById(R.id.sp_monitor_type);
		triggerSpinner = (Spinner) view.findViewById(R.id.sp_trigger);
		valueEdit = (EditText) view.findViewById(R.id.et_value);
		valueCeilEdit = (EditText) view.findViewById(R.id.et_value_ceil);
		valueFloorEdit = (EditText) view.findViewById(R.id.et_value_floor);
		repeatSpinner = (Spinner) view.findViewById(R.id.sp_repeat);
		monitorDateEdit = (EditText) view.findViewById(R.id.et_monitor_date);
		accountSpinner = (Spinner) view.findViewById(R.id.sp_account);
		sellButton = (RadioButton) view.findViewById(R.id.rb_sell);
		symbolEdit = (EditText) view.findViewById(R.id.et_symbol);
		quoteView = (TextView) view.findViewById(R.id.tv_quote);
		priceEdit = (EditText) view.findViewById(R.id.et_price);
		priceTypeSpinner = (Spinner) view.findViewById(R.id.sp_price_type);
		volumeEdit = (EditText) view.findViewById(R.id.et_vol);
		closeBox = (CheckBox) view.findViewById(R.id.cb_close);
		validitySpinner = (Spinner) view.findViewById(R.id.sp_validity);
		goodTillLayout = view.findViewById(R.id.layout_good_till);
		dateEdit = (EditText) view.findViewById(R.id.et_date);
		timeEdit = (EditText) view.findViewById(R.id.et_time);
		optionView = (TextView) view.findViewById(R.id.tv_option);
		summaryView = (TextView) view.findViewById(R.id.tv_summary);
		pinEdit = (EditText) view.findViewById(R.id.et_pincode);
		submitButton = (Button) view.findViewById(R.id.btn_submit);

		monitorTypeSpinner.setAdapter(spinnerAdapter(screen, MONITOR_TYPES));
		triggerSpinner.setAdapter(spinnerAdapter(screen, TRIGGERS));
		repeatSpinner.setAdapter(spinnerAdapter(screen, new String[] {
				screen.activity.getString(R.string.monitor_orderlist_type_daily),
				screen.activity.getString(R.string.monitor_orderlist_type_once)}));
		// A single condition takes a field, a relation and a value; a range takes a floor and a
		// ceiling.
		monitorTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public final void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// A single condition takes a field, a relation and a value; a range a floor and a
				// ceiling.
				triggerSpinner.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
				valueEdit.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
				valueCeilEdit.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
				valueFloorEdit.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
			}

			@Override
			public final void onNothingSelected(AdapterView<?> parent) {
			}
		});
		monitorSymbolEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				StockPickDialog pickDialog = new StockPickDialog(ConditionOrderFunction.this);
				pickDialog.listener = new StockPickDialog.PickListener() {
					@Override
					public final void onPick(Symbol symbol) {
						SearchHistory.addSearchRecord(screen.activity, symbol);
						pickMonitorSymbol(symbol);
					}
				};
				pickDialog.show();
			}
		});
		monitorDateEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				showDatePicker(true);
			}
		});

		// listAccounts fills the spinner and returns the entries in the same order, which
		// selectedAccount relies on.
		accounts = OrderEntryFunction.listAccounts(screen, accountSpinner);
		validityAdapter = new OrderValidityAdapter(this, screen.activity, OrderValidity.values());
		validityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		validitySpinner.setAdapter(validityAdapter);
		validitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public final void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				OrderValidity validity = (OrderValidity) parent.getItemAtPosition(position);
				// GTD takes a date, GTT a date and a time.
				goodTillLayout.setVisibility(validity == OrderValidity.gtd || validity == OrderValidity.gtt ? View.VISIBLE : View.GONE);
				dateEdit.setVisibility(validity == OrderValidity.gtd ? View.VISIBLE : View.GONE);
				timeEdit.setVisibility(validity == OrderValidity.gtt ? View.VISIBLE : View.GONE);
				orderDate = null;
				orderTime = null;
				dateEdit.setText("");
				timeEdit.setText("");
				updateSubmitButton();
			}

			@Override
			public final void onNothingSelected(AdapterView<?> parent) {
			}
		});
		accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public final void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// The chosen account also becomes the session's selected account.
				SessionState.getInstance().selectedAccount = accounts.get(position).account;
				applyAccount();
			}

			@Override
			public final void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Run once directly, so the price types and option visibility match the first account
		// before any selection event.
		applyAccount();

		symbolEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				StockPickDialog pickDialog = new StockPickDialog(ConditionOrderFunction.this);
				pickDialog.listener = new StockPickDialog.PickListener() {
					@Override
					public final void onPick(Symbol symbol) {
						SearchHistory.addSearchRecord(screen.activity, symbol);
						// The price is cleared before the new symbol is set, so an old limit price
						// is not reused.
						priceEdit.setText("");
						pickOrderSymbol(symbol);
					}
				};
				pickDialog.show();
			}
		});
		View.OnClickListener stepListener = new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// Stepping needs the quote, so these buttons do nothing until it arrives.
				if (selectedQuote == null) {
					return;
				}
				int id = v.getId();
				// The price buttons step the price; any other id is one of the volume buttons and
				// steps by lotSize.
				if (id == R.id.btn_add_price || id == R.id.btn_decrease_price) {
					priceEdit.setText(OrderEntryFunction.steppedPrice(priceEdit.getText().toString(), selectedSymbol.type,
							selectedQuote, id == R.id.btn_add_price));
				} else {
					volumeEdit.setText(OrderEntryFunction.steppedVolume(volumeEdit.getText().toString(),
							selectedQuote.lotSize, id == R.id.btn_add_vol));
				}
			}
		};
		view.findViewById(R.id.btn_add_price).setOnClickListener(stepListener);
		view.findViewById(R.id.btn_decrease_price).setOnClickListener(stepListener);
		view.findViewById(R.id.btn_add_vol).setOnClickListener(stepListener);
		view.findViewById(R.id.btn_decrease_vol).setOnClickListener(stepListener);
		volumeEdit.addTextChangedListener(new ZeroClearTextWatcher(this, volumeEdit));
		TextWatcher summaryWatcher = new TextWatcher() {
			@Override
			public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public final void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public final void afterTextChanged(Editable s) {
				updateSubmitButton();
			}
		};
		// Any price or volume edit rebuilds the summary.
		priceEdit.addTextChangedListener(summaryWatcher);
		volumeEdit.addTextChangedListener(summaryWatcher);
		priceTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public final void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				orderTypeIndex = position;
				// Only a limit order takes a price.
				priceEdit.setEnabled(position == 0);
				// The validity list is redrawn after a price type change.
				validityAdapter.notifyDataSetChanged();
				updateSubmitButton();
			}

			@Override
			public final void onNothingSelected(AdapterView<?> parent) {
			}
		});
		View.OnClickListener sideListener = new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				updateSubmitButton();
			}
		};
		sellButton.setOnClickListener(sideListener);
		view.findViewById(R.id.rb_buy).setOnClickListener(sideListener);
		view.findViewById(R.id.btn_option).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// The option dialog needs the order symbol's quote first. The account type then
				// picks the stop dialog or the iceberg dialog.
				if (selectedQuote == null) {
					Dialogs.showMessage(screen.activity, R.string.alert_error_symbol);
				} else if (isDerivative()) {
					showStopDialog();
				} else {
					showIcebergDialog();
				}
			}
		});
		dateEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				showDatePicker(false);
			}
		});
		timeEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				showTimePicker();
			}
		});
		// The PIN field starts with the value held in the session.
		pinEdit.setText(SessionState.getInstance().query);
		new PinLockController(this).bind(pinEdit, (ImageButton) view.findViewById(R.id.btn_lock));
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				submitOrder();
			}
		});
		updateSubmitButton();
		return view;
	}

	@Override
	protected final boolean consumeEvent(ScreenFunction source, ScreenEvent.ScreenEventType eventType, Object data) {
		// Takes Open1001 without reading data.
		return eventType == ScreenEvent.ScreenEventType.Open1001;
	}

	@Override
	protected final void destroy() {
		// The pushes of the watched symbol stop while the screen is hidden.
		if (monitorSymbol != null) {
			monitorPushApi.send(PositionMessage2.encode(monitorSymbol), new QuoteMonitorListener(this));
		}
		// Runs after the push request so the summary and button state are current.
		updateSubmitButton();
	}

	@Override
	protected final void getLayoutWidth() {
		// Resets all five quote, detail and push codecs; getFlags calls this first.
		monitorQuoteApi.reset();
		monitorInfoApi.reset();
		monitorPushApi.reset();
		quoteApi.reset();
		stopQuoteApi.reset();
	}

	/**
	 * Resets every sent order packet and clears the list, then dismisses any dialog still showing
	 * so that it does not outlive the page.
	 */
	@Override
	public final void getFlags() {
		getLayoutWidth();
		for (OrderPacket request : pendingRequests) {
			request.reset();
		}
		pendingRequests.clear();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
