/*
 * Builds and submits new equity and derivatives orders from one form. The selected account decides
 * the kind: status 'F' switches the price types, shows the close box and good-till fields, and
 * sends the option button to the stop dialog instead of the iceberg dialog. Picking a symbol sends
 * a quote request whose reply sets currentQuote, which stepping and submitOrder need. submitOrder
 * validates with checkOrderInput, builds the request with newEquityOrder or newDerivativeOrder,
 * confirms when displayMode is 1, then sends. Each reply is parsed on a worker thread and shown on
 * the UI thread.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.AlertDialog;
import android.os.Bundle;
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
import com.teltanor.component.ToastUtil;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.common.PinLockController;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.common.PriceTickAdjuster;
import com.teltanor.etrade.th.common.SearchHistory;
import com.teltanor.etrade.th.common.ServerClock;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.component.StockPickDialog;
import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.etrade.th.model.Format;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.DetailMessage;
import com.teltanor.etrade.th.records.ExtendedReportCodec;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.OrderRecordCodec;
import com.teltanor.etrade.th.records.PositionReportCodec;
import com.teltanor.etrade.th.screen.FunctionScreen;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

// 1000 下單: equity orders (0x30310001) and derivatives orders (0x30320001)
public final class OrderEntryFunction extends ScreenFunction {
	/**
	 * Order type byte of a new order; the order book sends 3 for a change and 4 for a cancel.
	 */
	static final byte NEW_ORDER = 1;

	/** Equity price types in the order of tradeType 0..5. */
	static final String[] EQUITY_PRICE_TYPES = {"", "ATO", "ATC", "MP", "MKT", "MTL"};
	/** Derivatives price types in the order of action 0..4. */
	static final String[] DERIVATIVE_PRICE_TYPES = {"", "MKT", "MP", "MTL", "ATO"};
	/** Stop conditions '1'..'6', in the order of the condition spinner. */
	static final String[] STOP_CONDITIONS = {">", "<", "≧", "≦", "=", "≠"};

	private Spinner accountSpinner;
	private RadioButton buyButton;
	private RadioButton sellButton;
	private EditText symbolInput;
	private TextView quoteView;
	private EditText priceInput;
	private Spinner priceTypeSpinner;
	EditText volumeInput;
	private CheckBox closeBox;
	private View goodTillLayout;
	EditText dateInput;
	EditText timeInput;
	private TextView optionView;
	private TextView summaryView;
	private EditText pinInput;

	/**
	 * Same order as the account spinner's entries, so a spinner position indexes it directly.
	 */
	List<DetailMessage.Entry> accounts;
	/** The symbol of the order. */
	Symbol selectedStock;
	/** Quote of the order's symbol. */
	OrderRecordCodec.OrderEntry currentQuote;
	/** Quote of the stop condition's symbol. */
	OrderRecordCodec.OrderEntry cachedQuote;
	/** -1 when no iceberg volume is set. */
	int icebergVolume = -1;
	/** 0 day, 3 IOC, 4 FOK. */
	int timeInForce = 0;
	/**
	 * Set only for derivatives; submitOrder derives the validity from which of goodTillDate and
	 * goodTillTime is set.
	 */
	CalendarDate goodTillDate;
	TimeOfDay goodTillTime;
	/**
	 * Null when there is no stop condition; it is passed as is to newDerivativeOrder.
	 */
	StopCondition stopCondition;
	/**
	 * The most recent dialog opened here; getFlags dismisses it if it is still showing.
	 */
	AlertDialog currentDialog;

	/**
	 * One codec per request stream: order symbol quote, stop symbol quote, equity order and
	 * derivatives order. Field initializers run after the super constructor, so screen is already
	 * set.
	 */
	private OrderRecordCodec quoteApi = new OrderRecordCodec(screen.activity, screen.screenType);
	private OrderRecordCodec stopQuoteApi = new OrderRecordCodec(screen.activity, screen.screenType);
	private PositionReportCodec equityOrderApi = new PositionReportCodec(screen.activity, screen.screenType);
	private ExtendedReportCodec derivativeOrderApi = new ExtendedReportCodec(screen.activity, screen.screenType);

	public OrderEntryFunction(FunctionScreen screen, ViewGroup container) {
		super(screen, container);
		// hideKeyboard inflates the whole form and wires its listeners; its view becomes
		// rootView3.
		rootView3 = hideKeyboard();
	}

	/**
	 * condition holds '1'..'6' and indexes STOP_CONDITIONS as condition - '1', so '3' shows "≧".
	 * triggerPrice stays text until newDerivativeOrder parses it.
	 */
	static final class StopCondition {
		Symbol stock;
		String triggerPrice = "";
		char condition = '1';
	}

	/**
	 * Keeps the PIN beside the request so a confirm listener can send both later.
	 */
	static final class EquityOrderRequest {
		final String pin;
		final PositionReportCodec.OrderRequest order;

		EquityOrderRequest(String pin, PositionReportCodec.OrderRequest order) {
			this.pin = pin;
			this.order = order;
		}
	}

	static final class DerivativeOrderRequest {
		final String pin;
		final ExtendedReportCodec.ExtendedOrderRequest order;

		DerivativeOrderRequest(String pin, ExtendedReportCodec.ExtendedOrderRequest order) {
			this.pin = pin;
			this.order = order;
		}
	}

	/**
	 * A new equity order; price is 0 for the non-limit price types, iceberg 0 or less sends the
	 * whole volume.
	 */
	static PositionReportCodec.OrderRequest newEquityOrder(FixedRecord account, Symbol stock, char side,
			byte priceType, double price, int volume, int lotSize, int iceberg, byte validity, boolean nvdr) {
		// Example: lot size 100, volume 50, price 12.35 and iceberg -1 give oddLot 1, price 50,
		// stopPrice 1235 and quantity 50; iceberg 20 would give quantity 20.
		PositionReportCodec.OrderRequest request = new PositionReportCodec.OrderRequest();
		request.orderNo = 0;
		request.type = NEW_ORDER;
		request.productCode = account;
		request.market = stock.type;
		request.symbol = stock.text;
		// below one board lot
		request.oddLot = (byte) (volume < lotSize ? 1 : 0);
		request.priceFlag = side;
		// The field named price carries the volume.
		request.price = volume;
		// Equity prices travel in hundredths, as in the order book's change.
		request.stopPrice = (int) Math.round(price * 100.0);
		// '2' marks an NVDR order, a space an ordinary one.
		request.separator = nvdr ? '2' : ' ';
		request.tradeType = priceType;
		request.validity = validity;
		request.quantity = iceberg > 0 ? iceberg : volume;
		request.account = "";
		request.accountSuffix = "";
		return request;
	}

	/**
	 * A new derivatives order; position is 'O' to open and 'C' to close. A stop condition, when
	 * given, travels in the remark (its symbol), sign (its condition) and expiry (its price).
	 */
	static ExtendedReportCodec.ExtendedOrderRequest newDerivativeOrder(FixedRecord account, Symbol stock, char side,
			char position, byte priceType, double price, int volume, byte validity, CalendarDate date, TimeOfDay time,
			StopCondition stop) {
		// priceFlag carries the position ('O' or 'C') and sideFlag the side; a price of 950.5
		// gives stopPrice 950500.
		ExtendedReportCodec.ExtendedOrderRequest ereq = new ExtendedReportCodec.ExtendedOrderRequest();
		ereq.orderNo = 0;
		ereq.type = NEW_ORDER;
		ereq.productCode = account;
		ereq.market = stock.type;
		ereq.symbol = stock.text;
		ereq.priceFlag = position;
		ereq.sideFlag = side;
		ereq.price = volume;
		ereq.action = priceType;
		// Derivatives prices travel in thousandths, as in the order book's change.
		ereq.stopPrice = (int) Math.round(price * 1000.0);
		ereq.tradeType = validity;
		ereq.quantity = volume;
		if (stop != null) {
			// 'Y' in separator marks an order with a stop condition; without one, only remark is
			// set, to empty.
			ereq.separator = 'Y';
			ereq.remark = stop.stock.text;
			ereq.sign = stop.condition;
			// triggerPrice must hold a number here, since Double.parseDouble throws on other text;
			// "10.25" travels as 10250.
			ereq.expiry = (int) Math.round(Double.parseDouble(stop.triggerPrice) * 1000.0);
		} else {
			ereq.remark = "";
		}
		ereq.account = "";
		ereq.accountSuffix = "";
		// Without a date or time, these fields keep whatever the new request object starts with.
		if (date != null) {
			ereq.extraCode = date;
		}
		if (time != null) {
			ereq.extraFlag = time;
		}
		return ereq;
	}

	final boolean isDerivative() {
		DetailMessage.Entry entry = selectedAccount();
		// When no account is selected, the order counts as equity.
		return entry != null && entry.account.status == 'F';
	}

	private DetailMessage.Entry selectedAccount() {
		int index = accountSpinner.getSelectedItemPosition();
		// Nothing selected gives position -1, which the range check turns into null.
		return index >= 0 && index < accounts.size() ? accounts.get(index) : null;
	}

	private boolean isLimit() {
		// Position 0 is the limit entry; -1 (nothing selected) also counts as limit.
		return priceTypeSpinner.getSelectedItemPosition() <= 0;
	}

	private char side() {
		return sellButton.isChecked() ? 'S' : 'B';
	}

	/**
	 * 選股: shows the symbol and asks for its quote (lot size, ceiling, floor, last price).
	 */
	final void selectStock(final Symbol stock) {
		selectedStock = stock;
		// Cleared so stepping and submit wait for the new symbol's quote instead of using the old
		// one.
		currentQuote = null;
		symbolInput.setText(stock.text);
		quoteView.setText("");
		quoteApi.send(OrderRecordCodec.encodeOrder(stock), new KmmRequest.ResponseListener() {
			@Override
			public final void onFinish() {
			}

			@Override
			public final void onResult(final Packet packet) {
				// Parsing runs on a worker thread; the result is applied on the UI thread because
				// it touches widgets.
				WorkerPool.execute(new Runnable() {
					@Override
					public final void run() {
						final OrderRecordCodec.OrderList list = OrderRecordCodec.parseOrders(packet.payload);
						screen.activity.runOnUiThread(new Runnable() {
							@Override
							public final void run() {
								if (list.orders.isEmpty()) {
									return;
								}
								OrderRecordCodec.OrderEntry quote = list.orders.get(0);
								// A late reply for an earlier pick is dropped.
								if (selectedStock == null || quote.type != selectedStock.type || !quote.symbol.equals(selectedStock.text)) {
									return;
								}
								currentQuote = quote;
								showQuote(quoteView, priceInput, quote);
								refreshOrderSummary();
							}
						});
					}
				});
			}
		});
		// Refreshes at once with the new symbol; the reply refreshes again once the quote is
		// known.
		refreshOrderSummary();
	}

	/**
	 * Shows floor - ceiling and the last price (the previous close before the first trade), which
	 * also fills an empty price field; shared with the condition order.
	 */
	static void showQuote(TextView quoteView, EditText priceInput, OrderRecordCodec.OrderEntry quote) {
		quoteView.setText(PriceFormatter.formatPrice(quote.floorPrice, quote.decimals) + " - "
				+ PriceFormatter.formatPrice(quote.ceilingPrice, quote.decimals) + "  "
				+ PriceFormatter.formatPrice(quote.lastPrice != 0 ? quote.lastPrice : quote.prevClose, quote.decimals));
		// Only an empty field is filled, so a price typed or handed over before the reply arrives
		// is kept.
		if (priceInput.getText().toString().equals("")) {
			priceInput.setText(PriceFormatter.formatPrice(quote.lastPrice != 0 ? quote.lastPrice : quote.prevClose, quote.decimals));
		}
	}

	/**
	 * Asks for the quote of the stop condition's symbol, which bounds its trigger price.
	 */
	final void fetchStop(final Symbol stock) {
		// Cleared so that a quote for an earlier stop symbol is not used as the bound while this
		// request is pending.
		cachedQuote = null;
		stopQuoteApi.send(OrderRecordCodec.encodeOrder(stock), new KmmRequest.ResponseListener() {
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
								// Kept only when the reply matches the symbol asked for, so a late
								// reply for another symbol is dropped.
								if (!list.orders.isEmpty() && list.orders.get(0).type == stock.type
										&& list.orders.get(0).symbol.equals(stock.text)) {
									cachedQuote = list.orders.get(0);
								}
							}
						});
					}
				});
			}
		});
	}

	/**
	 * The price one tick of its band up or down, kept between floor and ceiling; an empty field
	 * starts from the last price, or the previous close before the first trade.
	 */
	static String steppedPrice(String text, byte exchange, OrderRecordCodec.OrderEntry quote, boolean up) {
		// Negative infinity is what an empty or unreadable field passes on to PriceTickAdjuster.
		double price = Double.NEGATIVE_INFINITY;
		try {
			price = Double.parseDouble(text.replaceAll(",", ""));
		} catch (Exception e) {
		}
		// The adjuster's reference is the last price, or the previous close while lastPrice is 0.
		int reference = quote.lastPrice != 0 ? quote.lastPrice : quote.prevClose;
		price = up ? PriceTickAdjuster.getNextTickPrice(exchange, price, reference, quote.ceilingPrice, quote.floorPrice,
				quote.decimals)
				: PriceTickAdjuster.getPreviousTickPrice(exchange, price, reference, quote.ceilingPrice, quote.floorPrice,
				quote.decimals);
		return PriceFormatter.formatDouble(price, quote.decimals);
	}

	/**
	 * The volume one board lot up or down, landing on a whole number of lots; zero or less gives
	 * an empty field.
	 */
	static String steppedVolume(String text, int lot, boolean up) {
		int volume = 0;
		try {
			volume = Integer.parseInt(text.replaceAll(",", ""));
		} catch (Exception e) {
		}
		// Example with lot 100: "250" up gives (2+1)*100 = 300, and down gives (2+0)*100 = 200
		// because 250 lies between lots. "300" down gives 200. "100" down gives 0, shown as empty.
		// An empty field stepped up gives 100.
		volume = (volume / lot + (up ? 1 : (volume % lot != 0 ? 0 : -1))) * lot;
		return volume > 0 ? Integer.toString(volume) : "";
	}

	final void stepPrice(boolean up) {
		if (currentQuote != null) {
			// selectedStock.type is the exchange argument for the tick table; currentQuote is only
			// set for a matching, non-null selectedStock.
			priceInput.setText(steppedPrice(priceInput.getText().toString(), selectedStock.type, currentQuote, up));
		}
	}

	final void stepVolume(boolean up) {
		if (currentQuote != null) {
			// The lot size comes from the quote, which is why stepping waits for it.
			volumeInput.setText(steppedVolume(volumeInput.getText().toString(), currentQuote.lotSize, up));
		}
	}

	final void refreshOrderSummary() {
		if (selectedStock == null) {
			summaryView.setText("");
			return;
		}
		// A non-limit order shows its price type label, such as "ATO", in place of a price.
		String priceText = isLimit() ? priceInput.getText().toString() : priceTypeSpinner.getSelectedItem().toString();
		String text = screen.activity.getString(side() == 'S' ? R.string.sell : R.string.buy) + " " + selectedStock.text
				+ (!isDerivative() && AppConfig.offsetIndex == 1 ? "-R" : "")
				+ " " + volumeInput.getText().toString() + " @ " + priceText;
		if (goodTillDate != null) {
			// The time is shown only together with a date.
			text += " " + goodTillDate.toSlashString() + (goodTillTime != null ? " " + goodTillTime.toString() : "");
		}
		summaryView.setText(text);
	}

	/**
	 * Shows the stop condition set in the stop dialog.
	 */
	final void refreshBalanceView() {
		// For condition '2', this reads the stop label, the stop symbol, "<" and the trigger price
		// text.
		optionView.setText(stopCondition == null ? ""
				: screen.activity.getString(R.string.bid_order_stop) + " " + stopCondition.stock.text + " "
				+ STOP_CONDITIONS[stopCondition.condition - '1'] + " " + stopCondition.triggerPrice);
		refreshOrderSummary();
	}

	/**
	 * Shows the iceberg volume and time in force set in the iceberg dialog.
	 */
	final void updateIcebergOptions() {
		// trim drops the leading space when neither IOC nor FOK is set, leaving just the iceberg
		// part.
		String text = timeInForce == 3 ? "IOC" : timeInForce == 4 ? "FOK" : "";
		if (icebergVolume > 0) {
			text += " Iceberg " + AppConfig.groupedNoDecimal.format(icebergVolume);
		}
		optionView.setText(text.trim());
	}

	private void resetOptions() {
		// Options belong to one account kind, so every account change drops all of them, of both
		// kinds.
		icebergVolume = -1;
		timeInForce = 0;
		stopCondition = null;
		goodTillDate = null;
		goodTillTime = null;
		dateInput.setText("");
		timeInput.setText("");
		optionView.setText("");
	}

	private void applyAccount() {
		boolean derivative = isDerivative();
		// A clone, so putting the localized limit label in entry 0 never changes the shared static
		// array.
		String[] types = (derivative ? DERIVATIVE_PRICE_TYPES : EQUITY_PRICE_TYPES).clone();
		types[0] = screen.activity.getString(R.string.bid_order_limit);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(screen.activity, android.R.layout.simple_spinner_item, types);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		priceTypeSpinner.setAdapter(adapter);
		// The close box and good-till fields are for derivatives only.
		closeBox.setVisibility(derivative ? View.VISIBLE : View.GONE);
		goodTillLayout.setVisibility(derivative ? View.VISIBLE : View.GONE);
		resetOptions();
		refreshOrderSummary();
	}

	private void showIcebergDialog() {
		View view = LayoutInflater.from(screen.activity).inflate(R.layout.function_1000_option, null);
		// One layout serves both option dialogs; this one hides the stop part.
		view.findViewById(R.id.layout_stop).setVisibility(View.GONE);
		EditText icebergInput = (EditText) view.findViewById(R.id.et_iceberg);
		ImageButton decreaseButton = (ImageButton) view.findViewById(R.id.btn_decrease_iceberg);
		ImageButton addButton = (ImageButton) view.findViewById(R.id.btn_add_iceberg);
		RadioButton dayRadio = (RadioButton) view.findViewById(R.id.rb_validity_day);
		RadioButton iocRadio = (RadioButton) view.findViewById(R.id.rb_validity_ioc);
		RadioButton fokRadio = (RadioButton) view.findViewById(R.id.rb_validity_fok);
		// An iceberg volume goes only with a day order.
		IcebergOptionListener optionListener = new IcebergOptionListener(this, dayRadio, iocRadio, fokRadio,
				decreaseButton, icebergInput, addButton);
		dayRadio.setOnClickListener(optionListener);
		iocRadio.setOnClickListener(optionListener);
		fokRadio.setOnClickListener(optionListener);
		// Runs the listener once with the radio of the current timeInForce, so the dialog opens in
		// the stored state.
		optionListener.onClick(timeInForce == 3 ? iocRadio : timeInForce == 4 ? fokRadio : dayRadio);
		// The watcher is added before setText, so the stored iceberg volume passes through it when
		// the dialog opens.
		icebergInput.addTextChangedListener(new IcebergTextWatcher(this, iocRadio, fokRadio, dayRadio, icebergInput));
		icebergInput.setText(icebergVolume > 0 ? Integer.toString(icebergVolume) : "");
		decreaseButton.setOnClickListener(new DecrementIcebergListener(this, icebergInput));
		addButton.setOnClickListener(new IncrementIcebergListener(this, icebergInput));
		AlertDialog dialog = new AlertDialog.Builder(screen.activity).setView(view)
				.setPositiveButton(R.string.confirm, null).setNegativeButton(R.string.cancel, null).create();
		dialog.show();
		currentDialog = dialog;
		// Set after show so that a refused value keeps the dialog open.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new IcebergConfirmListener(this, icebergInput,
				iocRadio, fokRadio));
	}

	private void showStopDialog() {
		View view = LayoutInflater.from(screen.activity).inflate(R.layout.function_1000_option, null);
		// The stop dialog hides the iceberg and validity parts of the shared layout.
		view.findViewById(R.id.layout_iceberg).setVisibility(View.GONE);
		view.findViewById(R.id.layout_validity).setVisibility(View.GONE);
		Button stopButton = (Button) view.findViewById(R.id.btn_stop);
		TextView stopLabel = (TextView) view.findViewById(R.id.tv_stop_label);
		EditText stopSymbolInput = (EditText) view.findViewById(R.id.et_stop_symbol);
		ImageButton searchButton = (ImageButton) view.findViewById(R.id.ib_stop_search);
		Spinner conditionSpinner = (Spinner) view.findViewById(R.id.sp_stop_condition);
		EditText stopPriceInput = (EditText) view.findViewById(R.id.et_stop_price);
		// The dialog's listeners work on this copy, filled from stopCondition when one is set.
		StopCondition condition = new StopCondition();
		if (stopCondition != null) {
			condition.stock = stopCondition.stock;
			condition.triggerPrice = stopCondition.triggerPrice;
			condition.condition = stopCondition.condition;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<>(screen.activity, android.R.layout.simple_spinner_item, STOP_CONDITIONS);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		conditionSpinner.setAdapter(adapter);
		// The spinner position is condition - '1', so the default '1' selects ">".
		conditionSpinner.setSelection(condition.condition - '1');
		conditionSpinner.setOnItemSelectedListener(new StopSideSelectListener(this, condition));
		// Added before setText, so the stored trigger price passes through the watcher.
		stopPriceInput.addTextChangedListener(new StopPriceWatcher(this, condition));
		stopSymbolInput.setText(condition.stock != null ? condition.stock.text : "");
		stopPriceInput.setText(condition.triggerPrice);
		// The stop row is shown while a condition is set; the stop button shows or hides it.
		int visibility = stopCondition != null ? View.VISIBLE : View.INVISIBLE;
		stopLabel.setVisibility(visibility);
		stopSymbolInput.setVisibility(visibility);
		searchButton.setVisibility(visibility);
		conditionSpinner.setVisibility(visibility);
		stopPriceInput.setVisibility(visibility);
		stopButton.setOnClickListener(new ToggleVisibilityListener(this, stopLabel, stopSymbolInput, searchButton,
				conditionSpinner, stopPriceInput));
		stopSymbolInput.setOnClickListener(new StopSymbolPickListener(this, condition, stopSymbolInput, stopPriceInput));
		searchButton.setOnClickListener(new StopSymbolSearchListener(this, condition, stopSymbolInput, stopPriceInput));
		// An existing stop symbol gets its quote again, since fetchStop is the only place
		// cachedQuote is filled.
		if (condition.stock != null) {
			fetchStop(condition.stock);
		}
		AlertDialog dialog = new AlertDialog.Builder(screen.activity).setView(view)
				.setPositiveButton(R.string.confirm, null).setNegativeButton(R.string.cancel, null).create();
		dialog.show();
		currentDialog = dialog;
		// As in the iceberg dialog, the confirm listener is set after show, because getButton
		// returns the button only once the dialog is shown.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new StopConditionConfirmListener(this,
				stopLabel, condition, stopPriceInput));
	}

	private void showDatePicker() {
		AlertDialog dialog = new AlertDialog.Builder(screen.activity).create();
		DatePickerView picker = new DatePickerView(screen.activity);
		// Dates come from the server clock, and a stored good-till date, if any, is preselected.
		Calendar today = ServerClock.currentServerTime();
		picker.init(today, null, goodTillDate != null ? goodTillDate.toCalendar().getTime() : today.getTime());
		picker.setOnDateSelectedListener(new DateSelectedListener(this, dialog));
		dialog.setView(picker, 0, 0, 0, 0);
		dialog.show();
		// Opening the date picker drops any good-till time, so a time must be picked again after a
		// new date.
		goodTillTime = null;
		timeInput.setText("");
	}

	private void showTimePicker() {
		AlertDialog dialog = new AlertDialog.Builder(screen.activity).create();
		LinearLayout layout = new LinearLayout(screen.activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		DatePickerView datePicker = new DatePickerView(screen.activity);
		Calendar today = ServerClock.currentServerTime();
		datePicker.init(today, null, goodTillDate != null ? goodTillDate.toCalendar().getTime() : today.getTime());
		TimePickerView timePicker = new TimePickerView(screen.activity);
		Button doneButton = new Button(screen.activity);
		doneButton.setText(R.string.confirm);
		doneButton.setOnClickListener(new TimeConfirmListener(this, datePicker, dialog, timePicker));
		layout.addView(datePicker);
		layout.addView(timePicker);
		layout.addView(doneButton);
		dialog.setView(layout, 0, 0, 0, 0);
		dialog.show();
		// The time picker carries its own date picker, and opening it empties the date field.
		dateInput.setText("");
	}

	/**
	 * The order form's checks, shared with the condition order: price (limit orders), volume and PIN
	 * filled in, the price within floor and ceiling, the volume in lots. Shows the first failure and
	 * focuses its field.
	 */
	static boolean checkOrderInput(FunctionScreen screen, OrderRecordCodec.OrderEntry quote, boolean limit,
			EditText priceInput, EditText volumeInput, EditText pinInput) {
		// Commas are stripped so that grouped input such as "1,000" parses.
		String priceText = priceInput.getText().toString().replaceAll(",", "");
		String volumeText = volumeInput.getText().toString().replaceAll(",", "");
		String pin = pinInput.getText().toString();
		if (limit && priceText.equals("")) {
			Dialogs.showMessage(screen.activity, R.string.error_empty_price);
			priceInput.requestFocus();
			return false;
		}
		if (volumeText.equals("")) {
			Dialogs.showMessage(screen.activity, R.string.error_empty_vol);
			volumeInput.requestFocus();
			return false;
		}
		if (pin.equals("")) {
			Dialogs.showMessage(screen.activity, R.string.error_empty_pin);
			pinInput.requestFocus();
			return false;
		}
		double price = limit ? Double.parseDouble(priceText) : 0;
		// The range is checked only when the quote gives a floor or a ceiling; both 0 means there
		// is no band to check against.
		if (limit && (quote.ceilingPrice != 0 || quote.floorPrice != 0)
				&& (price < PriceFormatter.decodePrice(quote.floorPrice, quote.decimals)
				|| price > PriceFormatter.decodePrice(quote.ceilingPrice, quote.decimals))) {
			Dialogs.showErrorDialog(screen.activity, null, screen.activity.getString(R.string.error_price,
					PriceFormatter.formatPrice(quote.floorPrice, quote.decimals),
					PriceFormatter.formatPrice(quote.ceilingPrice, quote.decimals)), null);
			priceInput.requestFocus();
			return false;
		}
		int volume = Integer.parseInt(volumeText);
		// Below one lot is an odd-lot order; from one lot up, whole lots only.
		if (volume <= 0 || (volume > quote.lotSize && volume % quote.lotSize != 0)) {
			Dialogs.showErrorDialog(screen.activity, null,
					screen.activity.getString(R.string.error_vol, Short.valueOf(quote.lotSize)), null);
			volumeInput.requestFocus();
			return false;
		}
		return true;
	}

	/**
	 * 送出委託: checks the form, then confirms (when the order-confirm setting is on) and sends.
	 */
	final void submitOrder() {
		// The quote supplies the lot size and the price band that the checks and the request need.
		if (selectedStock == null || currentQuote == null) {
			Dialogs.showMessage(screen.activity, R.string.alert_error_symbol);
			return;
		}
		boolean limit = isLimit();
		if (!checkOrderInput(screen, currentQuote, limit, priceInput, volumeInput, pinInput)) {
			return;
		}
		// Parsed again after the checks pass; non-limit orders send price 0.
		double price = limit ? Double.parseDouble(priceInput.getText().toString().replaceAll(",", "")) : 0;
		int volume = Integer.parseInt(volumeInput.getText().toString().replaceAll(",", ""));
		String pin = pinInput.getText().toString();
		// The spinner position is the price-type byte, matching the order of EQUITY_PRICE_TYPES or
		// DERIVATIVE_PRICE_TYPES.
		byte priceType = (byte) priceTypeSpinner.getSelectedItemPosition();
		FixedRecord account = selectedAccount().account;
		AlertDialog.Builder builder = new AlertDialog.Builder(screen.activity);
		builder.setCustomTitle(Dialogs.createIconTextView(screen.activity, screen.activity.getString(R.string.confirm), 0));
		// The confirm message repeats the summary and option lines shown on the form.
		builder.setMessage(summaryView.getText() + "\n" + optionView.getText());
		builder.setNegativeButton(R.string.cancel, null);
		if (isDerivative()) {
			// Good till time, good till date, else a day order.
			byte validity = (byte) (goodTillTime != null ? 5 : goodTillDate != null ? 4 : 0);
			DerivativeOrderRequest request = new DerivativeOrderRequest(pin, newDerivativeOrder(account, selectedStock,
					side(), closeBox.isChecked() ? 'C' : 'O', priceType, price, volume, validity, goodTillDate,
					goodTillTime, stopCondition));
			// displayMode 1 asks for confirmation; any other value sends at once, without a
			// dialog.
			if (AppConfig.displayMode != 1) {
				doDerivativeOrder(request);
				return;
			}
			builder.setPositiveButton(R.string.confirm, new DerivativeOrderConfirmListener(this, request));
		} else {
			// An icebergVolume of -1 makes newEquityOrder send the whole volume, and timeInForce
			// becomes the validity byte.
			EquityOrderRequest request = new EquityOrderRequest(pin, newEquityOrder(account, selectedStock, side(),
					priceType, price, volume, currentQuote.lotSize, icebergVolume, (byte) timeInForce,
					AppConfig.offsetIndex == 1));
			if (AppConfig.displayMode != 1) {
				doEquityOrder(request);
				return;
			}
			builder.setPositiveButton(R.string.confirm, new EquityOrderConfirmListener(this, request));
		}
		// Kept so that getFlags can dismiss a confirmation that is still open.
		currentDialog = builder.show();
	}

	final void doEquityOrder(EquityOrderRequest request) {
		// The PIN and the session key are encoded together with the order.
		equityOrderApi.send(PositionReportCodec.encode(request.pin, SessionState.getInstance().sessionKey, request.order),
				new KmmRequest.ResponseListener() {
					@Override
					public final void onFinish() {
					}

					@Override
					public final void onResult(final Packet packet) {
						WorkerPool.execute(new Runnable() {
							@Override
							public final void run() {
								final PositionReportCodec.ReportData ret = PositionReportCodec.decode(packet.payload);
								screen.activity.runOnUiThread(new Runnable() {
									@Override
									public final void run() {
										showOrderResult(ret.title, ret.subtitle);
									}
								});
							}
						});
					}
				});
	}

	final void doDerivativeOrder(DerivativeOrderRequest request) {
		derivativeOrderApi.send(ExtendedReportCodec.encode(request.pin, SessionState.getInstance().sessionKey, request.order),
				new KmmRequest.ResponseListener() {
					@Override
					public final void onFinish() {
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
										showOrderResult(ret.title, ret.subtitle);
									}
								});
							}
						});
					}
				});
	}

	private void showOrderResult(String code, String message) {
		// "0000" is success; anything else shows the code and the server's message.
		if (code.equals("0000")) {
			ToastUtil.makeToast(screen.activity, R.string.buysell_order_send_success).show();
			return;
		}
		Dialogs.showErrorDialog(screen.activity, null, code + "：" + message, null);
	}

	/**
	 * Lists the session's accounts, with their kind, in the spinner and selects the current one;
	 * shared with the condition order.
	 */
	static List<DetailMessage.Entry> listAccounts(FunctionScreen screen, Spinner accountSpinner) {
		// A copy of the session items, so spinner positions keep indexing this list.
		List<DetailMessage.Entry> accounts = new ArrayList<>(SessionState.getInstance().items);
		List<String> accountNames = new ArrayList<>();
		int selected = 0;
		for (int i = 0; i < accounts.size(); i++) {
			FixedRecord account = accounts.get(i).account;
			accountNames.add(account.toString() + " (" + screen.activity.getString(account.status == 'F'
					? R.string.account_type_derivative : R.string.account_type_equity) + ")");
			// Position 0 stays selected when the session's selected account is not in the list.
			if (account.equals(SessionState.getInstance().selectedAccount)) {
				selected = i;
			}
		}
		ArrayAdapter<String> accountAdapter = new ArrayAdapter<>(screen.activity, android.R.layout.simple_spinner_item, accountNames);
		accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		accountSpinner.setAdapter(accountAdapter);
		accountSpinner.setSelection(selected);
		return accounts;
	}

	@Override
	protected final View hideKeyboard() {
		View view = LayoutInflater.from(screen.activity).inflate(R.layout.function_1000_main, container, false);
		accountSpinner = (Spinner) view.findViewById(R.id.sp_account);
		buyButton = (RadioButton) view.findViewById(R.id.rb_buy);
		sellButton = (RadioButton) view.findViewById(R.id.rb_sell);
		symbolInput = (EditText) view.findViewById(R.id.et_symbol);
		quoteView = (TextView) view.findViewById(R.id.tv_quote);
		priceInput = (EditText) view.findViewById(R.id.et_price);
		priceTypeSpinner = (Spinner) view.findViewById(R.id.sp_price_type);
		volumeInput = (EditText) view.findViewById(R.id.et_vol);
		closeBox = (CheckBox) view.findViewById(R.id.cb_close);
		goodTillLayout = view.findViewById(R.id.layout_good_till);
		dateInput = (EditText) view.findViewById(R.id.et_date);
		timeInput = (EditText) view.findViewById(R.id.et_time);
		optionView = (TextView) view.findViewById(R.id.tv_option);
		summaryView = (TextView) view.findViewById(R.id.tv_summary);
		pinInput = (EditText) view.findViewById(R.id.et_pincode);

		accounts = listAccounts(screen, accountSpinner);
		accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public final void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// The choice is stored in the session as selectedAccount before the form is
				// rebuilt.
				SessionState.getInstance().selectedAccount = accounts.get(position).account;
				applyAccount();
			}

			@Override
			public final void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Applied once now, so the price types and visibility match the first account before any
		// selection callback.
		applyAccount();

		symbolInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				StockPickDialog dialog = new StockPickDialog(OrderEntryFunction.this);
				dialog.listener = new StockPickDialog.PickListener() {
					@Override
					public final void onPick(Symbol stock) {
						SearchHistory.addSearchRecord(screen.activity, stock);
						// The price is emptied so that showQuote fills it with the new symbol's
						// last price.
						priceInput.setText("");
						selectStock(stock);
					}
				};
				dialog.show();
			}
		});
		view.findViewById(R.id.btn_add_price).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				stepPrice(true);
			}
		});
		view.findViewById(R.id.btn_decrease_price).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				stepPrice(false);
			}
		});
		view.findViewById(R.id.btn_add_vol).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				stepVolume(true);
			}
		});
		view.findViewById(R.id.btn_decrease_vol).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				stepVolume(false);
			}
		});
		volumeInput.addTextChangedListener(new IcebergZeroWatcher(this, volumeInput));
		TextWatcher summaryWatcher = new TextWatcher() {
			@Override
			public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public final void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public final void afterTextChanged(Editable s) {
				refreshOrderSummary();
			}
		};
		// Both fields refresh the summary on every edit.
		priceInput.addTextChangedListener(summaryWatcher);
		volumeInput.addTextChangedListener(summaryWatcher);
		priceTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public final void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// Only a limit order takes a price.
				priceInput.setEnabled(position == 0);
				refreshOrderSummary();
			}

			@Override
			public final void onNothingSelected(AdapterView<?> parent) {
			}
		});
		View.OnClickListener sideListener = new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				refreshOrderSummary();
			}
		};
		buyButton.setOnClickListener(sideListener);
		sellButton.setOnClickListener(sideListener);
		view.findViewById(R.id.btn_option).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (selectedStock == null) {
					Dialogs.showMessage(screen.activity, R.string.alert_error_symbol);
				} else if (isDerivative()) {
					showStopDialog();
				} else {
					showIcebergDialog();
				}
			}
		});
		dateInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				showDatePicker();
			}
		});
		timeInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				showTimePicker();
			}
		});
		// The PIN field starts from the session's query value.
		pinInput.setText(SessionState.getInstance().query);
		new PinLockController(this).bind(pinInput, (ImageButton) view.findViewById(R.id.btn_lock));
		view.findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				submitOrder();
			}
		});
		return view;
	}

	/**
	 * Fills the form from an order handed over with Open1000 (best five, watchlist, portfolio).
	 */
	private void applyFormat(Format format) {
		if (format.accountKey != null) {
			for (int i = 0; i < accounts.size(); i++) {
				if (accounts.get(i).account.equals(format.accountKey)) {
					// The loop does not stop at a match; each match reselects the account and
					// rebuilds the form, which also resets the options.
					accountSpinner.setSelection(i);
					SessionState.getInstance().selectedAccount = format.accountKey;
					applyAccount();
				}
			}
		}
		sellButton.setChecked(format.separator == 'S');
		buyButton.setChecked(format.separator != 'S');
		closeBox.setChecked(format.fill == 'C');
		// precision is read as the price, formatted with scale; 0 leaves the field empty.
		priceInput.setText(format.precision != 0 ? PriceFormatter.formatPrice(format.precision, format.scale) : "");
		volumeInput.setText(format.quantity > 0 ? Integer.toString(format.quantity) : "");
		if (format.symbol != null) {
			// The symbol is picked last, after the price is set, so showQuote leaves the
			// handed-over price in place.
			selectStock(format.symbol);
		}
	}

	@Override
	protected final boolean consumeEvent(ScreenFunction source, ScreenEvent.ScreenEventType eventType, Object data) {
		if (eventType == ScreenEvent.ScreenEventType.Open1000) {
			if (data instanceof Format) {
				applyFormat((Format) data);
			} else if (data instanceof Bundle && ((Bundle) data).getString("Action", "").length() > 0) {
				// A push's Buy or Sell button: "Action" B or S.
				sellButton.setChecked(((Bundle) data).getString("Action").equals("S"));
				buyButton.setChecked(!sellButton.isChecked());
				refreshOrderSummary();
			}
			// Any Open1000 is consumed, even when its data is of another type.
			return true;
		}
		if (eventType == ScreenEvent.ScreenEventType.NVDRSettingChanged) {
			// The NVDR setting changes the "-R" suffix; the event is not consumed.
			refreshOrderSummary();
		}
		return false;
	}

	@Override
	protected final void destroy() {
		// Only the summary is rebuilt; the form contents and options are kept.
		refreshOrderSummary();
	}

	@Override
	protected final void getLayoutWidth() {
		// Only the two quote codecs are reset here; the order codecs are reset in getFlags.
		quoteApi.reset();
		stopQuoteApi.reset();
	}

	@Override
	public final void getFlags() {
		quoteApi.reset();
		stopQuoteApi.reset();
		equityOrderApi.reset();
		derivativeOrderApi.reset();
		if (currentDialog != null && currentDialog.isShowing()) {
			currentDialog.dismiss();
		}
	}
}
