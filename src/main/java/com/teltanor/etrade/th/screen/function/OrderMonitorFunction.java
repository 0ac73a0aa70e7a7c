/*
 * Shows conditional orders for one account or for all accounts in a three-column list, and lets
 * the user cancel the selected orders or every cancellable one. reloadOrders clears the cached
 * data and sends three requests. The report-list reply replaces orderData and refreshOrderRows
 * filters it into rows. A status query and a push stream then patch reports in place through
 * ordersById. A cancel collects reports with status 0, 1 or 4, asks for a PIN in a dialog unless a
 * stored value is reused, and sends one EntryPacket for the whole batch. The account choice and
 * the filter are kept in SessionState.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.component.ItemLayoutHelper;
import com.teltanor.component.KGIListView;
import com.teltanor.component.MyImageButton;
import com.teltanor.component.ToastUtil;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.DensityUtil;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.common.PinLockController;
import com.teltanor.etrade.th.common.PriceAlertText;
import com.teltanor.etrade.th.common.ProductSlot;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.common.WatchlistColumns;
import com.teltanor.etrade.th.component.StockPickDialog;
import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.DetailMessage;
import com.teltanor.etrade.th.records.DetailMessage.Entry;
import com.teltanor.etrade.th.records.EntryPacket;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.OrderRecord;
import com.teltanor.etrade.th.records.ReportBatchPacket;
import com.teltanor.etrade.th.records.ReportCodec;
import com.teltanor.etrade.th.records.ReportCodec.Item;
import com.teltanor.etrade.th.records.ReportCodec.Report;
import com.teltanor.etrade.th.records.ReportCodec.ReportList;
import com.teltanor.etrade.th.screen.FunctionScreen;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.List;

public final class OrderMonitorFunction extends ScreenFunction {
	/**
	 * Its on state decides whether refreshOrderRows applies SessionState.sortField at all; the
	 * dialog and the state listener both toggle it.
	 */
	MyImageButton filterButton;
	
	private Spinner accountSpinner;
	private ImageButton reloadButton;
	private ImageButton cancelAllButton;
	private ImageButton cancelButton;
	private KGIListView<OrderRow> orderList;

	/**
	 * Spinner position of the last handled selection, used to skip a reload when the same position
	 * is reported again.
	 */
	private int selectedAccountIndex = 0;
	private List<AccountItem> accounts;

	private Dialog dialog;

	/**
	 * Stays null from the start of reloadOrders until the list reply arrives; status and push
	 * callbacks return early while it is null.
	 */
	private ReportCodec.ReportList orderData = null;// 目前已同步到資料
	/**
	 * Only the rows that passed the filter. doCancelListener reads their checked flags, so hidden
	 * orders are never cancelled by that button.
	 */
	private List<OrderRow> rows = null;// 畫面上的資料
	/**
	 * Keyed by report sequence. It holds every report in orderData, filtered or not, so later
	 * status updates can find any of them.
	 */
	private SparseArray<Report> ordersById = new SparseArray<>();
	
	private ReportCodec orderQueryService = new ReportCodec(screen.activity,
			screen.screenType);// 查詢委託書
	private OrderRecord conditionQueryService = new OrderRecord(
			screen.activity, screen.screenType);// 查詢交易所狀態
	private ReportBatchPacket orderStatusService = new ReportBatchPacket(
			screen.activity, screen.screenType);// 委託書狀態異動推播

	// 送出的所有連線
	private List<EntryPacket> pendingRequests = new ArrayList<>();

	/**
	 * Field initializers, including the listeners and cellBuilder, run after super returns and
	 * before this body, so hideKeyboard can already wire them.
	 */
	public OrderMonitorFunction(FunctionScreen screen, ViewGroup container) {
		super(screen, container);
		rootView3 = hideKeyboard();
	}

	@Override
	protected void destroy() {
		reloadOrders();
	}

	@Override
	protected void getLayoutWidth() {
		releaseRequests();
	}

	/**
	 * The spinner's first callback for the default position finds selectedAccountIndex equal to it
	 * and returns without a second reload.
	 */
	private OnItemSelectedListener accountSelectedListener = new OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			AccountItem item = (AccountItem) parent.getItemAtPosition(position);
			// The session account is stored before the duplicate check, so it is saved even when
			// no reload follows.
			SessionState.getInstance().selectedAccount = item.account.account;

			// 一樣的query不查
			if (selectedAccountIndex == position) {
				return;
			} else {
				selectedAccountIndex = position;
			}
			parent.getItemAtPosition(position);
			reloadOrders();
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}

	};

	/**
	 * An empty list does nothing. Otherwise it either sends at once or opens a confirmation dialog
	 * that lists each order and asks for a PIN.
	 */
	private void cancelOrders(final List<Report> list) {
		if (list.isEmpty()) {
			return;
		}
		// With displayMode 0, loading set and a non-empty stored query, that stored value is sent
		// as the PIN with no dialog and no callback.
		if (AppConfig.displayMode == 0
				&& SessionState.getInstance().loading
				&& !SessionState.getInstance().query.equals("")) {
			sendCancelRequests(SessionState.getInstance().query, list, null);
			return;
		}

		// Disables the pressed button so it cannot send twice, and closes the dialog once the
		// request finishes.
		final PinConfirmListener pinListener = new PinConfirmListener() {
			@Override
			public void onPinEntered(View v, String pin) {
				v.setEnabled(false);
				sendCancelRequests(pin, list, new Runnable() {
					@Override
					public void run() {
						dismissDialog();
					}
				});
			}
		};

		// Any earlier confirmation dialog is closed, since this.dialog can only track one.
		dismissDialog();

		// 檢查生效的刪除
		View confirmView = LayoutInflater.from(screen.activity).inflate(
				R.layout.function_1002_cancel_confirm, null);
		TextView hintView = (TextView) confirmView.findViewById(R.id.tv_hint);
		TextView msgView = (TextView) confirmView.findViewById(R.id.tv_msg);
		final EditText pinInput = (EditText) confirmView.findViewById(R.id.et_pincode);
		ImageButton lockButton = (ImageButton) confirmView.findViewById(R.id.btn_lock);
		new PinLockController(this).bind(pinInput, lockButton);
		// 顯示訊息
		if (!list.isEmpty()) {
			hintView.setText(screen.activity.getString(
					R.string.monitor_orderlist_cancel_confirm_msg, list.size()));
			// 帶入上次的密碼
			pinInput.setText(SessionState.getInstance().query);
			String msg = screen.activity
					.getString(R.string.monitor_orderlist_cancel_confirm_label_order);
			msg += "\n";
			for (int k = 0; k < list.size(); k++) {
				Report order = list.get(k);
				String symbolCode = order.symbolCode;
				String cond = conditionText(order);
				String exp = order.expiry.toDisplayString();
				String type = "";
				if(order.triggerType == 1){
					type = screen.activity.getString(R.string.monitor_orderlist_type_daily);
				}else if(order.triggerType == 2){
					type = screen.activity.getString(R.string.monitor_orderlist_type_once);
				}
				// For example, the first order gives a line such as "1. <symbol> <condition>
				// Exp.<date> <type>", where type stays blank unless triggerType is 1 or 2.
				msg += "\n" + String.format("%d. %s %s Exp.%s %s", k + 1, symbolCode, cond, exp, type);
			}

			msgView.setText(msg);

			AlertDialog.Builder builder = new AlertDialog.Builder(
					screen.activity);

			View headerView = Dialogs.createIconTextView(
					screen.activity,
					screen.activity
							.getString(R.string.monitor_orderlist_cancel_confirm_title),
					R.drawable.icon_warning);
			builder.setCustomTitle(headerView);
			// Null listeners here, with the positive click bound after show(), keep the dialog
			// open when the PIN is empty.
			builder.setPositiveButton(R.string.cancel_ok, null);
			builder.setNegativeButton(R.string.cancel_cancel, null);
			final AlertDialog dialog = builder.create();
			dialog.setView(confirmView, 0, 0, 0, 0);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			this.dialog = dialog;

			// 修改標題高度
			ViewGroup.LayoutParams lp = headerView.getLayoutParams();
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			headerView.setLayoutParams(lp);

			// 點確定，確認易登錄密碼。
			dialog.getButton(DialogInterface.BUTTON_POSITIVE)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String pin = pinInput.getText().toString();
							if (pin.equals("")) {
								ToastUtil
										.makeToast(screen.activity,
												R.string.error_empty_pin)
										.show();
								return;
							}

							pinListener.onPinEntered(v, pin);
						}
					});
		}
	}

	/**
	 * 傳送有效刪除 request
	 */
	private void sendCancelRequests(final String pin,
			final List<Report> list, final Runnable entryListener) {
		// Builds one request per report, in list order, then sends them all in a single packet.
		EntryPacket.Request[] arr = new EntryPacket.Request[list.size()];
		for (int k = 0; k < arr.length; k++) {
			Report order = list.get(k);
			EntryPacket.Request req = new EntryPacket.Request();
			// Each request carries kind 'D', the report's account, its sequence in count, and
			// limit 0.
			req.kind = 'D';
			req.account = order.account;
			req.count = order.sequence;
			req.limit = 0;
			arr[k] = req;
		}
		EntryPacket request = new EntryPacket(screen.activity, screen.screenType);
		// Registered before sending so releaseRequests can reset it if the screen is torn down
		// mid-flight.
		pendingRequests.add(request);
		request.send(EntryPacket.buildRequest(pin, SessionState.getInstance().sessionKey,
				arr), new KmmRequest.ResponseListener() {

			@Override
			public void onFinish() {
				// The optional callback runs here, and again after errors are shown in onResult,
				// so it must tolerate being called twice.
				if (entryListener != null) {
					entryListener.run();
				}
			}

			@Override
			public void onResult(final Packet packet) {
				// The payload is parsed on a worker thread, and only the results are handled on
				// the UI thread.
				WorkerPool.execute(new Runnable() {
					@Override
					public void run() {
						final EntryPacket.EntryList result = EntryPacket.parseEntries(packet.payload);

						screen.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								List<EntryPacket.Result> entries = new ArrayList<>();
								for (EntryPacket.Result entry : result.entries) {
									// A result named "0000" counts as success. Any other name is
									// gathered as an error and shown as "name:description".
									if (!entry.name.equals("0000")) {
										entries.add(entry);
									}
								}
								// 沒有錯誤，輸出成功
								if (entries.isEmpty()) {
									ToastUtil
											.makeToast(
													screen.activity,
													R.string.monitor_condition_send_success)
											.show();
									dismissDialog();
									return;
								}

								for (EntryPacket.Result s : entries) {
									Dialogs.showErrorDialog(
											screen.activity,
											null,
											s.name + ":"
													+ s.description,
											null);
								}

								if (entryListener != null) {
									entryListener.run();
								}
							}
						});
					}
				});
			}

		});
	}

	@Override
	protected boolean consumeEvent(ScreenFunction sender, ScreenEvent.ScreenEventType type,
			Object param) {
		// Consumes Open1002. If already loaded, it clears dirty on the handler thread rather than
		// reloading. Any other event is not consumed.
		if (type == ScreenEvent.ScreenEventType.Open1002) {
			if (loaded) {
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

	interface PinConfirmListener {
		void onPinEntered(View v, String pin);
	}

	@Override
	public void getFlags() {
		releaseRequests();
	}

	/**
	 * Re-selects the spinner item whose account equals the session account. If none matches, the
	 * spinner is left as it is.
	 */
	@Override
	public void onPause() {
		FixedRecord account = null;
		if (SessionState.getInstance().selectedAccount != null) {
			account = SessionState.getInstance().selectedAccount;
		}

		// 選上次使用帳號
		int startIndex = -1;
		for (int k = 0; k < accounts.size(); k++) {
			if (accounts.get(k).account.account.equals(account)) {
				startIndex = k;
				break;
			}
		}
		if (startIndex != -1) {
			accountSpinner.setSelection(startIndex);
		}
	}

	/**
	 * Builds "price-TIF" text. For example, a single-leg limit order with priceValue 12345 and
	 * timeInForce 3 gives 12345/100 = 123.45, formatted and then "-IOC". When no TIF code matches,
	 * the result is only the price text.
	 */
	static String formatPriceAndTif(Report order) {
		// 1:FOK, 2:FAK, 3:GTC, 4:GTD, 5:GTT, 6:GTS, 7:AUC, 8:Auto-M
		String s1 = null;
		// Code 0: 委託價格, 1:市價, 2:MP, 3:MTL（市價轉限價單）, 4：ATO（自動採用開盤價委託）
		String s2 = null;
		// orderKind 2 reads spreadLeg, and its priceKind and TIF codes map to labels differently
		// from the single-leg branch.
		if (order.orderKind == 2) {
			if (order.spreadLeg.priceKind == 0) {
				if (order.spreadLeg.priceUnit == 'P') {
					// Priced in ticks ('P'). A value of -3 gives "Last -3 tick" and 2 gives "Last
					// +2 tick". Zero falls through to plain "Last", because values below zero were
					// already caught.
					if (order.spreadLeg.priceValue < 0) {
						s2 = "Last " + order.spreadLeg.priceValue + " tick";
					} else if (order.spreadLeg.priceValue <= 0) {
						s2 = "Last";
					} else {
						s2 = "Last +" + order.spreadLeg.priceValue + " tick";
					}
				} else {
					// Spread prices are scaled by 1000, unlike single-leg prices, which are scaled
					// by 100.
					s2 = AppConfig.formatMin2Max4
							.format(order.spreadLeg.priceValue / 1000d);
				}
			} else if (order.spreadLeg.priceKind == 1) {
				s2 = "MKT";
			} else if (order.spreadLeg.priceKind == 2) {
				s2 = "MP";
			} else if (order.spreadLeg.priceKind == 3) {
				s2 = "MTL";
			} else if (order.spreadLeg.priceKind == 4) {
				s2 = "ATO";
			} else {
				s2 = "";
			}
			// Only codes 1 to 8 get a label. Any other code leaves s1 null.
			if (order.spreadLeg.timeInForce == 1) {
				s1 = "FOK";
			} else if (order.spreadLeg.timeInForce == 2) {
				s1 = "FAK";
			} else if (order.spreadLeg.timeInForce == 3) {
				s1 = "GTC";
			} else if (order.spreadLeg.timeInForce == 4) {
				s1 = "GTD";
			} else if (order.spreadLeg.timeInForce == 5) {
				s1 = "GTT";
			} else if (order.spreadLeg.timeInForce == 6) {
				s1 = "GTS";
			} else if (order.spreadLeg.timeInForce == 7) {
				s1 = "AUC";
			} else if (order.spreadLeg.timeInForce == 8) {
				s1 = "Auto-M";
			}
			if (s1 == null) {
				return s2;
			} else {
				return new StringBuilder().append(s2).append("-").append(s1)
						.toString();
			}
		} else {
			if (order.singleLeg.priceKind == 0) {
				if (order.singleLeg.priceUnit == 'P') {
					if (order.singleLeg.priceValue < 0) {
						s2 = "Last " + order.singleLeg.priceValue + " tick";
					} else if (order.singleLeg.priceValue <= 0) {
						s2 = "Last";
					} else {
						s2 = "Last +" + order.singleLeg.priceValue + " tick";
					}
				} else {
					s2 = AppConfig.formatMin2Max4
							.format(order.singleLeg.priceValue / 100d);
				}
			} else if (order.singleLeg.priceKind == 1) {
				s2 = "ATO";
			} else if (order.singleLeg.priceKind == 2) {
				s2 = "ATC";
			} else if (order.singleLeg.priceKind == 3) {
				s2 = "MP";
			} else if (order.singleLeg.priceKind == 4) {
				s2 = "MKT";
			} else if (order.singleLeg.priceKind == 5) {
				s2 = "MTL";
			} else {
				s2 = "";
			}
			// The single-leg branch labels only TIF codes 3 and 4. Anything else returns the price
			// text alone.
			if (order.singleLeg.timeInForce == 3) {
				s1 = "IOC";
			} else if (order.singleLeg.timeInForce == 4) {
				s1 = "FOK";
			}
			if (s1 == null) {
				return s2;
			} else {
				return new StringBuilder().append(s2).append("-").append(s1)
						.toString();
			}
		}
	}
	/**
	 * Collects every report with status 0, 1 or 4 from the whole orderData, ignoring the row
	 * filter and the account filter.
	 */
	private OnClickListener cancelAllListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if (orderData == null) {
				return;
			}
			// 全刪
			List<Report> all = new ArrayList<>();
			for (Report order : orderData.reports) {
				if (order.status == 0 || order.status == 1 || order.status == 4) {
					all.add(order);
				}
			}
			cancelOrders(all);
		}
	};

	/**
	 * rangeMode 2 on the active leg means a two-sided range built from the first two items.
	 * Otherwise only the first item is described. Too few items gives "".
	 */
	static String conditionText(Report order) {
		if (order.orderKind == 1 && order.singleLeg.rangeMode == 2
				|| order.orderKind == 2 && order.spreadLeg.rangeMode == 2) {
			if (order.items.size() < 2) {
				return "";
			}
			Item first = order.items.get(0);
			Item second = order.items.get(1);

			return PriceAlertText.describeRange(order.priceCondition,
					first.comparator, first.referenceType, first.unit, first.value,
					second.comparator, second.referenceType, second.unit, second.value);
		} else {
			if (order.items.isEmpty()) {
				return "";
			}
			Item item = order.items.get(0);
			return PriceAlertText.describeCondition(order.priceCondition,
					item.comparator, item.referenceType, item.unit, item.value);
		}
	}

	/**
	 * Pre-fills the form from sortFieldBackup, so the last settings come back even after the
	 * filter button was switched off.
	 */
	private void showFilterDialog() {
		View filterView = LayoutInflater.from(screen.activity).inflate(
				R.layout.function_1002_filter, null);
		final Spinner spStatus = (Spinner) filterView.findViewById(R.id.sp_status);
		final EditText symbol = (EditText) filterView.findViewById(R.id.et_symbol);
		// The chosen Symbol is kept in the field's tag, because the text alone is not enough to
		// build the filter.
		symbol.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				StockPickDialog dlg = new StockPickDialog(
						OrderMonitorFunction.this);
				dlg.listener = new StockPickDialog.PickListener() {
					@Override
					public void onPick(Symbol stock) {
						symbol.setText(stock.text);
						symbol.setTag(stock);
					}
				};
				dlg.show();
			}
		});

		ProductSlot filter = SessionState.getInstance().sortFieldBackup;
		spStatus.setSelection(filter.kind);
		if (filter.stock != null) {
			symbol.setText(filter.stock.text);
			symbol.setTag(filter.stock);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(screen.activity);
		// The positive button acts as Clear and the neutral button as OK. Both listeners are
		// rebound after show().
		builder.setPositiveButton(R.string.clear, null);
		builder.setNeutralButton(R.string.ok, null);
		final AlertDialog dlg = builder.create();
		dlg.setView(filterView, 0, 0, 0, 0);
		dlg.show();

		// 清除
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg.dismiss();
						// 貼標籤，過濾資料。
						SessionState.getInstance().sortField = ProductSlot.EMPTY;
						SessionState.getInstance().sortFieldBackup = ProductSlot.EMPTY;

						filterButton.setOn(false);
						reloadOrders();
					}
				});
		// 確定
		dlg.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg.dismiss();

						int kind = spStatus.getSelectedItemPosition();
						Symbol stock = symbol.getTag() != null ? (Symbol) symbol
								.getTag() : null;

						// kind is the status spinner position: 0 means any status, 1 to 4 select
						// one status code.
						ProductSlot sds = new ProductSlot(kind, stock);
						// 貼標籤，過濾資料。
						SessionState.getInstance().sortField = sds;
						SessionState.getInstance().sortFieldBackup = sds;

						filterButton.setOn(true);
						reloadOrders();
					}
				});
	}

	/**
	 * 刷新列表
	 */
	private void refreshOrderRows() {
		if (orderData == null) {
			return;
		}
		List<OrderRow> list = new ArrayList<>();

		for (Report data : orderData.reports) {
			boolean include = true;
			if (filterButton.on) {
				ProductSlot f = SessionState.getInstance().sortField;
				// Filter kinds 1, 2, 3 and 4 keep status 0, 3, 1 and 2 respectively. When the
				// status passes, the chain moves on to the stock check.
				if (f.kind == 1 && data.status != 0) {
					include = false;
				} else if (f.kind == 2 && data.status != 3) {
					include = false;
				} else if (f.kind == 3 && data.status != 1) {
					include = false;
				} else if (f.kind == 4 && data.status != 2) {
					include = false;
				} else if (f.stock != null) {
					if(!(f.stock.type == data.symbolType && f.stock.text.equals(data.symbolCode)) &&
							!(f.stock.type == data.symbolType2 && f.stock.text.equals(data.symbolCode2))){
						include = false;
					}
				}
			}
			if (include) {
				// The ALL item holds FixedRecord.EMPTY and skips the account check. Any other item
				// keeps only reports whose account equals it.
				AccountItem item = (AccountItem) accountSpinner.getSelectedItem();
				if (item.account.account != FixedRecord.EMPTY) {
					// 非ALL，比對帳號
					if (!item.account.account.equals(data.account)) {
						include = false;
					}
				}
			}
			if (include) {
				OrderRow orderRow = new OrderRow(data);
				list.add(orderRow);
			}

			// Indexed whether shown or not, so status updates still reach hidden reports.
			ordersById.put(data.sequence, data);
		}
		rows = list;
		orderList.setBody(list);
	}

	/**
	 * Only checked rows that are currently shown, and that have a cancellable status of 0, 1 or 4,
	 * are sent.
	 */
	private OnClickListener doCancelListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if (orderData == null) {
				return;
			}
			if (rows == null) {
				return;
			}
			// 檢查所有Row，判斷出刪除的條件
			List<Report> list = new ArrayList<>();
			for (OrderRow row : rows) {
				if (row.checked) {
					if (row.order.status == 0 || row.order.status == 1
							|| row.order.status == 4) {
						list.add(row.order);
					}
				}
			}
			cancelOrders(list);
		}
	};

	/**
	 * Resets the three query services and every pending cancel request, then forgets the requests.
	 */
	private void releaseRequests() {
		orderQueryService.reset();
		conditionQueryService.reset();
		orderStatusService.reset();

		// 未完成的查詢釋出
		for (EntryPacket d : pendingRequests) {
			d.reset();
		}
		pendingRequests.clear();
	}

	/**
	 * Clears everything first, so stale replies from before the reload find orderData null and are
	 * dropped.
	 */
	final void reloadOrders() {
		// 清除原始資料
		orderData = null;
		rows = null;
		ordersById.clear();
		orderList.setBody(null);

		// 查詢交易所狀態
		List<FixedRecord> accounts = new ArrayList<>();
		// Selecting ALL queries every account in the session. Otherwise it queries only the chosen
		// account.
		AccountItem item = (AccountItem) accountSpinner.getSelectedItem();
		if (item.account.account == FixedRecord.EMPTY) {
			// all
			for (Entry entry : SessionState.getInstance().items) {
				accounts.add(entry.account);
			}
		} else {
			accounts.add(item.account.account);
		}

		conditionQueryService.send(OrderRecord.encodeHeaders(accounts),
				new KmmRequest.ResponseListener() {

					@Override
					public void onFinish() {
					}

					@Override
					public void onResult(final Packet packet) {
						screen.runOnWorkerThread(new Runnable() {
							@Override
							public void run() {
								final OrderRecord.OrderDetail detail = OrderRecord
										.parseOrder(packet.payload);
								screen.activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// 交易所狀態
										if (orderData == null) {
											return;
										}
										// 找到委託書
										Report report = ordersById
												.get(detail.orderId);
										if (report == null) {
											return;
										}
										// The report is updated in place, and refresh redraws the
										// rows that share this object.
										report.status = detail.status;

										orderList.refresh();
									}
								});
							}
						});
					}
				});
		orderStatusService.send(ReportBatchPacket.encode(accounts),
				new KmmRequest.ResponseListener() {
					@Override
					public void onFinish() {
					}

					@Override
					public void onResult(final Packet packet) {
						screen.runOnWorkerThread(new Runnable() {
							@Override
							public void run() {
								final Report o = ReportBatchPacket
										.parse(packet.payload);
								screen.activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (orderData == null) {
											return;
										}
										// 檢查是否有現存的委託書。
										Report r = ordersById.get(o.sequence);
										// A report not seen before is appended to orderData and to
										// the list as it arrives, without passing through the
										// filter.
										if (r == null) {
											// 委託書不在清單內，所以新增一個
											orderData.reports.add(o);
											ordersById.put(o.sequence, o);

											orderList.addItem(new OrderRow(o));
										} else {
											// 委託書已存在，修改資料
											r.status = o.status;
											orderList.refresh();
										}
									}
								});
							}
						});
					}
				});

		orderQueryService.send(ReportCodec.toBytes(accounts),
				new KmmRequest.ResponseListener() {
					@Override
					public void onFinish() {
					}

					@Override
					public void onResult(final Packet packet) {
						WorkerPool.execute(new Runnable() {
							@Override
							public void run() {
								final ReportList data = ReportCodec
										.parseReportList(packet.payload);
								screen.activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// Replaces the whole data set, then rebuilds the filtered
										// rows.
										orderData = data;
										refreshOrderRows();
									}
								});
							}
						});
					}
				});
	}

	@Override
	protected View hideKeyboard() {
		View view = LayoutInflater.from(screen.activity).inflate(
				R.layout.function_1002_main, container, false);
		filterButton = (MyImageButton) view.findViewById(R.id.ib_filter);
		accountSpinner = (Spinner) view.findViewById(R.id.sp_account);
		reloadButton = (ImageButton) view.findViewById(R.id.ib_reload);
		cancelAllButton = (ImageButton) view.findViewById(R.id.ib_cancel_all);
		cancelButton = (ImageButton) view.findViewById(R.id.ib_cancel);
		orderList = (KGIListView<OrderRow>) view.findViewById(R.id.list);

		// 更新帳號下拉選單 & 判斷預設資料
		List<AccountItem> accountsSpinnerItems = new ArrayList<>();
		{
			Entry allEntry = new Entry();
			allEntry.account = FixedRecord.EMPTY;
			accountsSpinnerItems.add(new AccountItem(allEntry, ' '));
		}

		List<Entry> entries = SessionState.getInstance().items;
		for (int i = 0, l = entries.size(); i < l; i++) {
			Entry entry = entries.get(i);
			AccountItem item = new AccountItem(entry, entry.flag);
			accountsSpinnerItems.add(item);
		}

		ArrayAdapter<AccountItem> accountSpinnerAdapter = new ArrayAdapter<>(
				screen.activity, android.R.layout.simple_spinner_item,
				accountsSpinnerItems);
		accountSpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		accountSpinner.setAdapter(accountSpinnerAdapter);

		accountSpinner.setOnItemSelectedListener(accountSelectedListener);

		this.accounts = accountsSpinnerItems;


		// 選上次使用帳號
		selectedAccountIndex = selectDefaultAccount();

		// 過濾按鈕狀態
		filterButton
				.setOnStateChangedListener(new MyImageButton.OnStateChangedListener() {
					@Override
					public void onStateChanged(boolean on) {
						if (!on) {
							filterButton.setEnableSwitch(false);

							// Switching off clears only sortField and reloads only if a filter was
							// active. The backup stays, so the dialog can restore it.
							if (SessionState.getInstance().sortField != ProductSlot.EMPTY) {
								SessionState.getInstance().sortField = ProductSlot.EMPTY;
								reloadOrders();
								return;
							}
						} else {
							filterButton.setEnableSwitch(true);
						}
					}
				});

		filterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showFilterDialog();
			}
		});

		// The button starts on only when SessionState still holds an active filter.
		if (SessionState.getInstance().sortField == ProductSlot.EMPTY) {
			// 沒有過濾條件
			filterButton.setEnableSwitch(false);
		} else {
			filterButton.setEnableSwitch(true);
			filterButton.setOn(true);
		}

		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				reloadOrders();
			}
		});
		cancelAllButton.setOnClickListener(cancelAllListener);
		cancelButton.setOnClickListener(doCancelListener);

		// 關閉下拉更新
		orderList.getPullToRefreshListView().setMode(Mode.DISABLED);

		orderList.getListView().setDivider(new ColorDrawable(0xff262626));
		orderList.getListView().setDividerHeight(1);

		orderList.setFreezeCount(1);
		orderList.setEnableSelect(false);
		orderList.setEnableUnselect(false);
		orderList.setEnableSelectTheSameItem(false);
		orderList.setEnableSort(false);

		orderList.setBuilder(cellBuilder);
		orderList.refreshHeader();

		return view;
	}

	/**
	 * Defines three columns: a checkbox column, then two five-line columns of order details.
	 */
	private ItemLayoutHelper<OrderRow> cellBuilder = new ItemLayoutHelper<OrderRow>() {
		@Override
		public int getRowCount() {
			// Both sizes are given in dp and converted to pixels with DensityUtil.
			return DensityUtil.dpToPx(screen.activity, WatchlistColumns.WIDTH_LARGE);
		}

		@Override
		public int getColumnCount() {
			return DensityUtil.dpToPx(screen.activity, 110);
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public int[] getOffsets() {
			return new int[] { -DensityUtil.dpToPx(screen.activity, 60), 1, 1 };
		}

		@Override
		public View[] getChildren() {
			int[] titles = { R.string.monitor_orderlist_field1,
					R.string.monitor_orderlist_field2,
					R.string.monitor_orderlist_field3 };
			// Header titles for the three columns, all centred and in the same text colour.
			View[] children = new TextView[3];
			for (int i = 0; i < 3; i++) {
				TextView label = new TextView(screen.activity);
				label.setText(titles[i]);
				label.setGravity(Gravity.CENTER);
				label.setTextColor(0xffc6c6c6);
				children[i] = label;
			}
			return children;
		}


		@Override
		public int indexOf(OrderRow arg0, OrderRow arg1, int arg2) {
			return 0;
		}

		// Column 0 inflates the checkbox cell. Column 1 gets labels 1 to 5 and column 2 gets
		// labels 6 to 10.
		@Override
		public View[] getChildrenAt(int count) {
			View[] views = new View[count];
			for (int i = 0; i < count; i++) {
				int index = i + 0;// offset
				if (index == 0) {
					views[i] = LayoutInflater.from(screen.activity).inflate(
							R.layout.function_1002_cell1, null);
				} else {
					View view = LayoutInflater.from(screen.activity).inflate(
							R.layout.function_1002_cell2, null);
					TextView label1 = (TextView) view.findViewById(R.id.tv_label1);
					TextView label2 = (TextView) view.findViewById(R.id.tv_label2);
					TextView label3 = (TextView) view.findViewById(R.id.tv_label3);
					TextView label4 = (TextView) view.findViewById(R.id.tv_label4);
					TextView label5 = (TextView) view.findViewById(R.id.tv_label5);
					if (index == 1) {
						label1.setText(R.string.monitor_orderlist_label1);
						label2.setText(R.string.monitor_orderlist_label2);
						label3.setText(R.string.monitor_orderlist_label3);
						label4.setText(R.string.monitor_orderlist_label4);
						label5.setText(R.string.monitor_orderlist_label5);
					} else {
						label1.setText(R.string.monitor_orderlist_label6);
						label2.setText(R.string.monitor_orderlist_label7);
						label3.setText(R.string.monitor_orderlist_label8);
						label4.setText(R.string.monitor_orderlist_label9);
						label5.setText(R.string.monitor_orderlist_label10);

					}


					views[i] = view;
				}
			}
			return views;
		}

		// Column 1 shows status, symbol, condition, expiry and type. Column 2 shows account, side,
		// symbol, quantity and price-TIF.
		@Override
		public void layoutItem(View view, int row, int column, final OrderRow orderRow) {
			if (column == 0) {
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb);
				checkBox.setChecked(orderRow.checked);
				// The checkbox writes straight into the row, which is where doCancelListener reads
				// it.
				checkBox.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox box = (CheckBox) v;
						orderRow.checked = box.isChecked();
					}
				});
				// 類型:僅能刪除狀態 0,1,4

				if (orderRow.order.status == 0 || orderRow.order.status == 1
						|| orderRow.order.status == 4) {
					checkBox.setVisibility(View.VISIBLE);
				} else {
					checkBox.setVisibility(View.GONE);
				}
			} else {
				TextView value1 = (TextView) view.findViewById(R.id.tv_value1);
				TextView value2 = (TextView) view.findViewById(R.id.tv_value2);
				TextView value3 = (TextView) view.findViewById(R.id.tv_value3);
				TextView value4 = (TextView) view.findViewById(R.id.tv_value4);
				TextView value5 = (TextView) view.findViewById(R.id.tv_value5);
				// Every value is cleared first so a reused view shows no old text when a branch
				// sets nothing.
				value1.setText("");
				value2.setText("");
				value3.setText("");
				value4.setText("");
				value5.setText("");
				Report order = orderRow.order;
				if (column == 1) {
					// 狀態
					if (order.status == 0) {
						value1.setText(R.string.monitor_orderlist_status_active);
					} else if (order.status == 1) {
						value1.setText(R.string.monitor_orderlist_status_daily);
					} else if (order.status == 2) {
						value1.setText(R.string.monitor_orderlist_status_once);
					} else if (order.status == 3) {
						value1.setText(R.string.monitor_orderlist_status_cancel);
					} else if (order.status == 4) {
						value1.setText(R.string.monitor_orderlist_status_suspend);
					}
					// 商品
					value2.setText(order.symbolCode);
					// 條件
					value3.setText(conditionText(order));
					// 到期日
					value4.setText(order.expiry.toDisplayString());
					// 類型
					if (order.triggerType == 1) {
						value5.setText(R.string.monitor_orderlist_type_daily);
					} else if (order.triggerType == 2) {
						value5.setText(R.string.monitor_orderlist_type_once);
					}
				} else {
					// 帳號
					value1.setText(order.account.toString());
					// 買賣別
					// 1 : Limit Order │ 2 : Spread Order
					if (order.orderKind == 2) {
						if (order.spreadLeg.positionEffect == 'O'
								|| order.spreadLeg.positionEffect == 'C') {
							if (order.spreadLeg.side == 'B') {
								value2.setText("L-" + order.spreadLeg.positionEffect);
							} else if (order.spreadLeg.side == 'S') {
								value2.setText("S-" + order.spreadLeg.positionEffect);
							}
						} else {
							if (order.spreadLeg.side == 'B') {
								value2.setText(R.string.buy2);
							} else if (order.spreadLeg.side == 'S') {
								value2.setText(R.string.sell2);
							}
						}

					} else {
						if (order.singleLeg.side == 'B') {
							value2.setText(R.string.buy);
						} else if (order.singleLeg.side == 'S') {
							value2.setText(R.string.sell);
						}
					}
					// 商品
					String symbol = order.symbolCode2;
					if(order.orderKind == 1){
						if (order.singleLeg.modifier == '1') {
							symbol = symbol + "-U";
						} else if (order.singleLeg.modifier == '2') {
							symbol = symbol + "-R";
						}
					}
					value3.setText(symbol);
					// 數量
					if (order.orderKind == 2) {
						value4.setText(AppConfig.groupedNoDecimal.format(order.spreadLeg.quantity));
					} else {
						value4.setText(AppConfig.groupedNoDecimal.format(order.singleLeg.quantity));
					}
					// 價格-tif
					value5.setText(formatPriceAndTif(order));
				}
			}
		}
	};

	/**
	 * 選擇預設帳號
	 */
	private int selectDefaultAccount() {
		FixedRecord account = AppConfig.pendingOrder;
		if (SessionState.getInstance().selectedAccount != null) {
			account = SessionState.getInstance().selectedAccount;
		}

		int defaultIndex = 0;
		for (int i = 0, l = accounts.size(); i < l; i++) {
			if (accounts.get(i).account.account.equals(account)) {
				defaultIndex = i;
				break;
			}
		}

		accountSpinner.setSelection(defaultIndex);
		return defaultIndex;
	}
	
	/**
	 * Only closes the confirmation dialog that cancelOrders stored.
	 */
	final void dismissDialog() {
		if (this.dialog != null && this.dialog.isShowing()) {
			this.dialog.dismiss();
		}
	}

	/**
	 * Wraps one report for the list and carries the checkbox state, which is lost when rows are
	 * rebuilt.
	 */
	final class OrderRow {
		public boolean checked = false;
		Report order;

		public OrderRow(Report order) {
			this.order = order;
		}
	}

	final class AccountItem {
		public DetailMessage.Entry account;
		public char type;

		public AccountItem(Entry account, char type) {
			this.account = account;
			this.type = type;
		}

		/**
		 * The spinner shows this text. ALL gets its own label, status 'F' and 'S' add an
		 * account-type suffix, and any other account shows its name.
		 */
		public String toString() {
			if (account.account == FixedRecord.EMPTY) {
				return screen.activity
						.getString(R.string.orderbook_account_all);
			} else if (account.account.status == 'F') {// 期
				return String.format("%s (%s)", account.account.toString(),
						screen.activity
								.getString(R.string.account_type_derivative));
			} else if (account.account.status == 'S') {
				return String.format("%s (%s)", account.account.toString(),
						screen.activity
								.getString(R.string.account_type_equity));
			}

			return account.account.name;
		}
	};
}
