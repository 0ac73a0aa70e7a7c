/*
 * Shows a live trade-by-trade list for one symbol, with a buy/sell volume ratio bar and optional
 * add-on tabs. consumeEvent stores the symbol list from an OnStock event, and destroy() reads its
 * current item; when that symbol is new, it resets all state and sends two requests: a quote
 * subscription that appends ticks to salesData, and a first page of pageSize lots. Scrolling near
 * the bottom pages in earlier lots, and the time picker loads lots from a chosen time into
 * secondSalesData, shown while autoScroll is false. Responses are parsed off the list's Runnable
 * and applied on the UI thread, where every shared field is changed.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.teltanor.component.KGITabHost;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.core.time.TimeOfDay;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.ItemView;
import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.HoldingListParser;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.OrderMessage;
import com.teltanor.etrade.th.screen.FunctionScreen;
import com.teltanor.transport.Packet;

import java.util.Calendar;

/**
 * 即時成交
 *
 */
public final class TimeSalesFunction extends ScreenFunction {
	/**
	 * Symbol whose trades are shown; set only in destroy() and cleared by reset(), and every
	 * response is checked against it before it is used.
	 */
	Symbol stock;
	
	/**
	 * Live list: the first page from buySubscription, with quote ticks appended at the end and
	 * earlier pages inserted at the front.
	 */
	HoldingListParser.Holding salesData;
	/**
	 * Result of the time-picker query; only shown while autoScroll is false, but quote resets also
	 * clear it.
	 */
	HoldingListParser.Holding secondSalesData;
	
	private PagedList<Symbol> stockSource;
	
	/**
	 * Add-on tab content currently placed in addInfoContent, or null when the add-on panel is
	 * closed.
	 */
	ItemView subScreen;
	
	private EditText timeField;
	private Button clearButton;
	ListView listView;
	TimeSalesAdapter adapter;
	private LinearLayout infoLayout1;
	private TextView buyVolText;
	private View buyVolBar;
	private TextView sellVolText;
	private View sellVolBar;
	private ImageButton addInfoOpenButton;
	
	private LinearLayout infoLayout2;
	private KGITabHost tabHost;
	private ImageButton addInfoCloseButton;
	FrameLayout addInfoContent;
	
	/**
	 * Serves as the lot count of the first request and as the width of each earlier page, so also
	 * as the threshold that decides whether more pages may exist.
	 */
	int pageSize = 1000;
	/**
	 * These initializers run after the super constructor returns and read screen2, so they see
	 * whatever the superclass set there.
	 */
	HoldingListParser buySubscription = new HoldingListParser(screen2.activity, screen2.screenType);
	OrderMessage quoteSubscription = new OrderMessage(screen2.activity, screen2.screenType);
	HoldingListParser tradeSubscription = new HoldingListParser(screen2.activity, screen2.screenType);
	/**
	 * True while the list shows salesData and follows new ticks; false while it shows the
	 * time-picker result.
	 */
	boolean autoScroll = true;
	/**
	 * Guards against a second page request while one is in flight; cleared by the response, its
	 * onFinish or reset().
	 */
	boolean loadingMore = false;
	/**
	 * Set only when a full page or a non-empty earlier page arrived, so paging stops once the
	 * server returns fewer lots.
	 */
	boolean hasMore = false;
	
	public TimeSalesFunction(FunctionScreen screen, ViewGroup container, Object param) {
		super(screen, container, param);
		// The whole view tree is built here, so the view fields are non-null before reset() or
		// updateRatioBars() can run.
		rootView3 = hideKeyboard();
	}
	
	@Override
	protected boolean consumeEvent(ScreenFunction source, ScreenEvent.ScreenEventType type, Object data) {
		// Only OnStock is handled; any other event type returns false, and OnStock returns true
		// even when data is null.
		switch (type) {
		default:
			return false;
		case OnStock:
			if (data != null) {
				@SuppressWarnings("unchecked")
				PagedList<Symbol> list = (PagedList<Symbol>) data;
				// When the two functions may not link, a copy is kept so later paging of the
				// source list does not change this one; otherwise the same list is shared.
				if (!screen2.canLink(this, source)) {
					stockSource = list.copy();
				} else {
					stockSource = list;
				}
			}
			return true;
		}
	}
	
	@Override
	protected void getLayoutWidth() {
		// Only drops the three requests and hides the sub screen; the chosen symbol and loaded
		// data stay.
		releaseSubscriptions();
	}
	
	@Override
	protected View hideKeyboard() {		
		// Inflates the layout, wires the time picker, clear button, header, add-on panel and
		// paging scroll listener, and returns the root view.
		LayoutInflater inflater = LayoutInflater.from(screen2.activity);
		View rootView = inflater.inflate(R.layout.function_2031_p2, container2, false);
		LinearLayout layoutHeader = (LinearLayout) rootView.findViewById(R.id.layout_header);
		timeField = (EditText) rootView.findViewById(R.id.et_time);
		clearButton = (Button) rootView.findViewById(R.id.btn_clear);
		listView = (ListView) rootView.findViewById(R.id.list);
		infoLayout1 = (LinearLayout) rootView.findViewById(R.id.layout_info1);
		buyVolText = (TextView) rootView.findViewById(R.id.tv_buyvol_p);
		sellVolText = (TextView) rootView.findViewById(R.id.tv_sellvol_p);
		addInfoOpenButton = (ImageButton) rootView.findViewById(R.id.btn_addinfo_open);
		infoLayout2 = (LinearLayout) rootView.findViewById(R.id.layout_info2);
		buyVolBar = rootView.findViewById(R.id.vw_buyvol_p2);
		sellVolBar = rootView.findViewById(R.id.vw_sellvol_p2);
		tabHost = (KGITabHost) rootView.findViewById(R.id.tabhost);
		addInfoCloseButton = (ImageButton) rootView.findViewById(R.id.btn_addinfo_close);
		addInfoContent = (FrameLayout) rootView.findViewById(R.id.layout_addinfo_content);
		
		// Opens a 24-hour picker preset to the device's current time and, on OK, requests the lots
		// from the chosen time onward.
		timeField.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				final TimePicker picker = new TimePicker(screen2.activity);
				picker.setIs24HourView(true);

				Calendar cal = Calendar.getInstance();
				picker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
				picker.setCurrentMinute(cal.get(Calendar.MINUTE));
				
				AlertDialog.Builder builder = new AlertDialog.Builder(screen2.activity);
				builder.setTitle(R.string.quote_p2_enter_time);
				builder.setView(picker);

				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Switching off autoScroll first makes live ticks and the initial page
						// stop replacing the adapter while the chosen-time list is shown.
						autoScroll = false;
						clearButton.setEnabled(true);

						final int hour = picker.getCurrentHour();
						final int minute = picker.getCurrentMinute();
						// Pads to two digits by prefixing "00" and keeping the last two
						// characters: hour 9 gives "009", which becomes "09", and 14 gives "0014",
						// which becomes "14".
						String hourText = ("00" + String.valueOf(hour)).substring(("00" + String.valueOf(hour)).length() - 2);
						String minuteText = ("00" + String.valueOf(minute)).substring(("00" + String.valueOf(minute)).length() - 2);
						timeField.setText(hourText + ":" + minuteText);
						
						// The list is emptied at once so stale rows are not shown while the new
						// query is pending; nothing is sent if no symbol is selected yet.
						secondSalesData = null;
						adapter = null;
						listView.setAdapter(null);
						
						if (stock != null) {
							TimeOfDay tod = new TimeOfDay(hour, minute);
							// Mode 1 with count pageSize and the chosen time, unlike the paging
							// request, which uses mode 2 with a lotId range.
							tradeSubscription.send(HoldingListParser.build(stock, (byte) 1, pageSize, 0, tod), new KmmRequest.ResponseListener() {
								public void onResult(final Packet packet) {
									// 解訊息
									WorkerPool.execute(new Runnable() {
										public void run() {
											final HoldingListParser.HoldingList tmp = HoldingListParser.parse(packet.payload);
											
											screen2.activity.runOnUiThread(new Runnable() {
												public void run() {
													// 無資料
													if (tmp.holdings.isEmpty()) {
														return;
													}
													
													final HoldingListParser.Holding holding = tmp.holdings.get(0);
													
													// A reply for a symbol other than the current one is
													// dropped, for example after the user switched
													// symbols while it was in flight.
													if (holding.kind != stock.type || !holding.symbol.equals(stock.text)) {
														return;
													}
													
													secondSalesData = holding;
													
													// 非 autoScroll 時改顯示指定時間的資料
													if (!autoScroll) {
														// If Clear was pressed before the reply came,
														// autoScroll is true again and the reply is only
														// stored, not shown.
														adapter = new TimeSalesAdapter(holding);
														listView.setAdapter(adapter);
													}
												}
											});
										}
									});
								}

								public void onFinish() {
				
								}
							});
						}
					}
				});

				builder.setNegativeButton(R.string.cancel, null);
				Dialog d = builder.create();
				d.show();
			}
		});

		// Disabled until a time is picked, because there is nothing to clear yet.
		clearButton.setEnabled(false);
		clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancels any pending time query, returns to the live list, and rebuilds the
				// adapter on salesData; a null salesData just gives an empty list.
				tradeSubscription.reset();
				autoScroll = true;
				clearButton.setEnabled(false);
				timeField.setText("00:00");
				adapter = new TimeSalesAdapter(salesData);
				listView.setAdapter(adapter);
			}
		});
		
		// 初始化 header
		int[] hints = new int[] {
			R.string.quote_p2_field_time,
			R.string.quote_p2_field_side,
			R.string.quote_p2_field_vol,
			R.string.quote_p2_field_price,
			R.string.quote_p2_field_change
		};
		// Assumes the header layout has at least as many TextView children as there are hint
		// strings, in the same column order.
		for (int i = 0; i < hints.length; i++) {
			TextView item = (TextView) layoutHeader.getChildAt(i);
			item.setBackgroundResource(R.drawable.listview_header);
			item.setGravity(Gravity.CENTER);
			item.setTextColor(-3750202);
			item.setText(hints[i]);
		}

		addInfoOpenButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The slide animation plays only when the panel was hidden, so a repeated tap does
				// not replay it.
				if (infoLayout2.getVisibility() != View.VISIBLE) {
					Animation slideAnimation = AnimationUtils.loadAnimation(screen2.activity, R.anim.addinfo_slide_up);
					infoLayout2.startAnimation(slideAnimation);
				}

				infoLayout1.setVisibility(View.GONE);
				infoLayout2.setVisibility(View.VISIBLE);

				// 加入三個附加資訊分頁
				tabHost.addTab(screen2.activity.getString(R.string.quote_p2_addinfo_big_odd_label), -2, 0);
				tabHost.addTab(screen2.activity.getString(R.string.quote_p2_addinfo_odd_lot_label), -2, 0);
				tabHost.addTab(screen2.activity.getString(R.string.quote_p2_addinfo_bs_vol_label), -2, 0);

				// Each tab selection replaces the content: the previous sub screen gets onShow()
				// before it is dropped, then a new one is built for the index.
				tabHost.setOnTabListener(new KGITabHost.TabListener() {
					public void onTabSelected(int index) {
						// 換一個新的
						if (subScreen != null) {
							subScreen.onShow();
						}
						
						addInfoContent.removeAllViews();

						// Index 0 and 1 pick the two holder types, and any other index falls
						// through to BuySellVolumeView.
						if (index == 0) {
							// 大戶小戶
							subScreen = new BigOddLotHolder(TimeSalesFunction.this, addInfoContent); 
						} else if (index == 1) {
							// 零股
							subScreen = new OddLotHolder(TimeSalesFunction.this, addInfoContent); 
						} else {
							// BS量
							subScreen = new BuySellVolumeView(TimeSalesFunction.this, addInfoContent);
						}

						// 顯示在當前畫面
						addInfoContent.addView(subScreen.getView());

						// 重設資料
						if (stock != null) {
							// With no symbol yet, the new sub screen is left unbound until
							// destroy() binds one.
							subScreen.bind(stock);
						}
					}
				});
			}
		});

		addInfoCloseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Mirrors the open button: the animation runs only when the panel is still
				// visible.
				if (infoLayout2.getVisibility() == View.VISIBLE) {
					Animation slideAnimation = AnimationUtils.loadAnimation(screen2.activity, R.anim.addinfo_slide_down);
					infoLayout2.startAnimation(slideAnimation);
				}

				infoLayout1.setVisibility(View.VISIBLE);
				infoLayout2.setVisibility(View.GONE);

				// 釋放之前的 sub function
				if (subScreen != null) {
					// The current sub screen gets onShow() and is then dropped, so the next open
					// builds a fresh one.
					subScreen.onShow();
					subScreen = null;
				}
				
				// 強迫清除舊紀錄
				tabHost.selectedIndex = -1;
				// selectedIndex is set to -1 first so that no tab counts as selected after the
				// tabs are removed.
				tabHost.removeAllViews();
				addInfoContent.removeAllViews();
			}
		});
		
		// 捲到底部附近時分頁載入較早的資料
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			// Fires when the last visible row is within 10 of the end, e.g. totalItemCount 1000,
			// firstVisible 985 and visibleItemCount 6 give 991 >= 990; paging only runs in live
			// mode with data loaded and more pages expected.
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// 有更多資料, 又不在載入, 要定位的頁還存在
				if (firstVisibleItem + visibleItemCount >= totalItemCount - 10 && !loadingMore && hasMore && autoScroll && salesData != null) {
					
					// 無資料
					if (salesData.lots.isEmpty()) {
						hasMore = false;
						return;
					}
					
					// The page ends just before the oldest lot held: with the oldest lotId 1001
					// and pageSize 1000, end is 1000 and start is 1.
					int end = salesData.lots.get(0).lotId - 1;
					int start = end - (pageSize - 1);
					
					// 確認 start 有沒有超載
					if (start <= 0) {
						// Clamped so lotIds stay positive: an oldest lotId of 501 gives end 500
						// and start -499, which becomes 1.
						start = 1;
					}

					// 沒地方取了...
					if (start > end) {
						// Happens when the oldest lot held is lotId 1: end is 0 and start is
						// clamped to 1, so there is nothing earlier to ask for.
						hasMore = false;
						return;
					}

					// 準備取資料了...
					loadingMore = true;

					// 送出要求
					buySubscription.send(HoldingListParser.build(stock, (byte) 2, start, end, new TimeOfDay(0, 0)), new KmmRequest.ResponseListener() {
						// Clears the in-flight flag even when no result arrives, so scrolling can
						// retry.
						public void onFinish() {
							loadingMore = false;
						}

						// Parsing happens in a WorkerPool task; the merge runs on the UI thread,
						// where loadingMore, stock and salesData are checked again, since any of
						// them may have changed meanwhile.
						public void onResult(final Packet packet) {
							WorkerPool.execute(new Runnable() {
								public void run() {
									final HoldingListParser.HoldingList tmp = HoldingListParser.parse(packet.payload);

									screen2.activity.runOnUiThread(new Runnable() {
										public void run() {
											// 已取消或已完成載入
											if (!loadingMore) {
												return;
											}
											
											// 無資料
											if (tmp.holdings.isEmpty()) {
												return;
											}
											
											final HoldingListParser.Holding holding = tmp.holdings.get(0);
											
											if (stock == null || holding.kind != stock.type || !holding.symbol.equals(stock.text)) {
												return;
											}
											
											if (salesData == null) {
												return;
											}
											
											// An empty page means the start of the day's lots was
											// reached, so paging stops for this symbol.
											loadingMore = false;
											if (holding.lots.isEmpty()) {
												hasMore = false;
												return;
											}
											
											// 加到現有 holding 裡
											salesData.lots.addAll(0, holding.lots);
											
											// 通知 adapter 資料變動
											if (autoScroll) {
												// Earlier lots were inserted at the front of
												// salesData.lots; because the adapter reverses the
												// order, they appear at the bottom of the list.
												adapter.notifyDataSetChanged();
											}
											
											hasMore = true;
										}
									});
								}
							});
						}
					});
				}
			}
		});

		return rootView;
	}
	
	@Override
	protected void destroy() {
		// Does nothing until an OnStock list has arrived; then it binds the list's current symbol
		// if nothing is loaded yet or the symbol changed.
		if (stockSource != null) {
			stockSource.current(new PagedList.ItemCallback() {
				public void onItem(Object data) {
					final Symbol symbol = (Symbol) data;
					if (symbol != null && (!loaded || !symbol.equals(stock))) {
						// reset() runs before stock is assigned because it sets stock to null.
						reset();
						stock = symbol;
						
						// 停止舊的明細查詢
						tradeSubscription.reset();
						// Paging is stopped until the new first page says whether more lots exist.
						loadingMore = false;
						hasMore = false;
						
						// 取報價資訊
						quoteSubscription.send(OrderMessage.encodeOne(symbol), new KmmRequest.ResponseListener() {
							public void onFinish() {

							}

							// The record is decoded in the Runnable handed to
							// screen2.runOnWorkerThread, and the result is applied on the UI
							// thread, where it is dropped unless it matches the symbol of
							// salesData.
							public void onResult(final Packet packet) {
								screen2.runOnWorkerThread(new Runnable() {
									public void run() {
										final OrderMessage.OrderRecord record = OrderMessage.decode(packet.payload);
										screen2.activity.runOnUiThread(new Runnable() {
											public void run() {
												// Ticks that arrive before the first page are
												// ignored, since salesData is still null.
												if (salesData == null) {
													return;
												}

												final HoldingListParser.Holding holding = salesData;

												if (holding.kind != record.symbolType || !holding.symbol.equals(record.code)) {
													return;
												}
												
												// 重設資料
												if (record.tickNumber == -1) {
													// 清除
													salesData.lots.clear();
													// A tickNumber of -1 empties both lists, copies the
													// reference values from the record, and zeroes every
													// volume total, so the ratio bar goes back to the
													// hidden 50/50 state.
													salesData.quantity = record.tradePrice;
													salesData.availableQty = record.price;
													salesData.frozenQty = record.lotSize;

													// 全部歸零
													salesData.avgPrice = 0;
													salesData.lastPrice = 0;
													salesData.profitLoss = 0;
													salesData.costBasis = 0;
													salesData.openValue = 0;
													salesData.accountNo = 0;

													if (secondSalesData != null) {
														// 清除
														secondSalesData.lots.clear();
														secondSalesData.quantity = record.tradePrice;
														secondSalesData.availableQty = record.price;
														secondSalesData.frozenQty = record.lotSize;
														
														// 全部歸零
														secondSalesData.avgPrice = 0;
														secondSalesData.lastPrice = 0;
														secondSalesData.profitLoss = 0;
														secondSalesData.costBasis = 0;
														secondSalesData.openValue = 0;
														secondSalesData.accountNo = 0;
													}

													// 不重設 adapter, 直接通知更新
													if (adapter != null) {
														// The adapter keeps a reference to the same Holding
														// that was just cleared, so notifying it is enough.
														adapter.notifyDataSetChanged();
													}
												} else {
													// 確認資料是不是最新了
													if (!holding.lots.isEmpty()) {
														// 資料已存在
														if (record.tickNumber <= holding.lots.get(holding.lots.size() - 1).lotId) {
															// Ticks whose number is not above the newest lot
															// held are duplicates or out of order: with the
															// newest lotId 120, ticks 118 and 120 are dropped
															// and 121 is kept.
															return;
														}
													}

													// Records with flagB set are not added to the list
													// or the totals.
													if (record.flagB != 0) {
														return;
													}

													// The tick becomes a lot in the same field layout
													// the list parser uses: time in costValue, price in
													// quantity, volume in marketValue.
													HoldingListParser.HoldingLot item = new HoldingListParser.HoldingLot();
													item.lotId = record.tickNumber;
													item.costValue = new TimeOfDay(record.hour, record.minute, record.second);
													item.quantity = record.tradePrice;
													item.marketValue = record.volume;
													item.side = record.tradeSide;

													// 加到現有 holding 裡
													holding.lots.add(item);

													// Volume is summed per side: sides 0 and 2 into
													// lastPrice, 1 and 3 into profitLoss, 4 into
													// costBasis; openValue takes every tick, so other
													// sides only raise the total.
													if (record.tradeSide == 0 || record.tradeSide == 2) {
														holding.lastPrice += record.volume;
													} else if (record.tradeSide == 1 || record.tradeSide == 3) {
														holding.profitLoss += record.volume;
													} else if (record.tradeSide == 4) {
														holding.costBasis += record.volume;
													}
													holding.openValue += record.volume;

													// 通知 adapter 資料變動
													if (autoScroll) {
														if (adapter != null) {
															adapter.notifyDataSetChanged();
														}
													}
												}

												// 更新買賣量比例
												updateRatioBars();
											}
										});
									}
								});
							}
						});

						// 取成交明細
						buySubscription.send(HoldingListParser.build(symbol, (byte) 1, pageSize, 0, new TimeOfDay(0, 0)), new KmmRequest.ResponseListener() {
							// The first page is requested with mode 1, count pageSize and time
							// 00:00.
							public void onFinish() {

							}

							public void onResult(final Packet packet) {
								WorkerPool.execute(new Runnable() {
									public void run() {
										final HoldingListParser.HoldingList tmp = HoldingListParser.parse(packet.payload);
										
										screen2.activity.runOnUiThread(new Runnable() {
											public void run() {
												// 無資料
												if (tmp.holdings.isEmpty()) {
													return;
												}

												final HoldingListParser.Holding holding = tmp.holdings.get(0);
												
												if (stock == null || holding.kind != stock.type || !holding.symbol.equals(stock.text)) {
													return;
												}
												
												// The page replaces salesData even in time-picker
												// mode, but the adapter is only swapped while
												// autoScroll is true, so Clear later shows this
												// data.
												salesData = holding;
												
												// autoScroll 時才更新 adapter
												if (autoScroll) {
													adapter = new TimeSalesAdapter(holding);
													listView.setAdapter(adapter);
												}
												
												updateRatioBars();
												
												// 資料滿一頁, 可能還有更早的資料
												if (holding.lots.size() >= pageSize) {
													// A full page (size >= pageSize, e.g. 1000 lots)
													// enables paging; a shorter page leaves hasMore
													// false.
													hasMore = true;
												}
											}
										});
									}
								});
							}
						});

						// An open add-on tab is rebound to the new symbol without being rebuilt.
						if (subScreen != null) {
							subScreen.bind(symbol);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Releases all three requests and then calls onShow() on the sub screen, keeping the reference
	 * so it can be reused.
	 */
	@Override
	public void getFlags() {
		// 所有訂閱的資料都要刪除
		releaseSubscriptions();

		// 一併關閉附加資訊的子畫面
		if (subScreen != null) {
			subScreen.onShow();
		}
	}
	
	/**
	 * Returns every field and view to the empty state and cancels all three requests; it touches
	 * views, so it needs hideKeyboard() to have run.
	 */
	public void reset() {
		stock = null;
		autoScroll = true;
		clearButton.setEnabled(false);
		timeField.setText("00:00");
		salesData = null;
		secondSalesData = null;
		loadingMore = false;
		hasMore = false;
		adapter = null;
		listView.setAdapter(null);
		updateRatioBars();
		buySubscription.reset();
		quoteSubscription.reset();
		tradeSubscription.reset();
		if (subScreen != null) {
			subScreen.bind(null);
		}
	}
	
	/**
	 * Resets the three requests and calls onHide() on the sub screen while keeping stock and the
	 * loaded lists.
	 */
	private void releaseSubscriptions() {
		buySubscription.reset();
		quoteSubscription.reset();
		tradeSubscription.reset();
		if (subScreen != null) {
			subScreen.onHide();
		}
	}
	
	
	/**
	 * Splits the bar by volume share: sell percent is lastPrice over openValue, buy percent is the
	 * rest; with no data or a zero total both halves are hidden at 50%.
	 */
	final void updateRatioBars() {
		boolean isZero = true;
		float buyVolP = 50, sellVolP = 50;
		
		if (salesData != null && salesData.openValue != 0) {
			// Example: lastPrice 300 and openValue 1200 give a sell share of 25 and a buy share of
			// 75, used both as layout weights and label text.
			sellVolP = (float) ((double) salesData.lastPrice / (double) salesData.openValue * 100);
			buyVolP = 100 - sellVolP;
			isZero = false;
		}

		if (isZero) {
			// 同時歸零
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) buyVolText.getLayoutParams();
			// Equal weights of 1 keep the hidden bars evenly split, so they do not reappear with
			// stale widths.
			params.weight = 1;
			buyVolText.setLayoutParams(params);
			buyVolText.setText("50%");

			params = (LinearLayout.LayoutParams) buyVolBar.getLayoutParams();
			params.weight = 1;
			buyVolBar.setLayoutParams(params);

			params = (LinearLayout.LayoutParams) sellVolText.getLayoutParams();
			params.weight = 1;
			sellVolText.setLayoutParams(params);
			sellVolText.setText("50%");

			params = (LinearLayout.LayoutParams) sellVolBar.getLayoutParams();
			params.weight = 1;
			sellVolBar.setLayoutParams(params);

			buyVolText.setVisibility(View.INVISIBLE);
			buyVolBar.setVisibility(View.INVISIBLE);
			sellVolText.setVisibility(View.INVISIBLE);
			sellVolBar.setVisibility(View.INVISIBLE);
		} else {
			// The weights are the percentages themselves, so the two halves of the LinearLayout
			// share the width in that ratio.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) buyVolText.getLayoutParams();

			params.weight = buyVolP;
			buyVolText.setLayoutParams(params);
			buyVolText.setText(AppConfig.formatOptional2.format(buyVolP) + "%");

			params = (LinearLayout.LayoutParams) buyVolBar.getLayoutParams();
			params.weight = buyVolP;
			buyVolBar.setLayoutParams(params);

			params = (LinearLayout.LayoutParams) sellVolText.getLayoutParams();
			params.weight = sellVolP;
			sellVolText.setLayoutParams(params);
			sellVolText.setText(AppConfig.formatOptional2.format(sellVolP) + "%");

			params = (LinearLayout.LayoutParams) sellVolBar.getLayoutParams();
			params.weight = sellVolP;
			sellVolBar.setLayoutParams(params);

			// Visibility is only set when it changed, since this runs on every tick.
			if (buyVolText.getVisibility() != View.VISIBLE) {
				buyVolText.setVisibility(View.VISIBLE);
			}

			if (buyVolBar.getVisibility() != View.VISIBLE) {
				buyVolBar.setVisibility(View.VISIBLE);
			}

			if (sellVolText.getVisibility() != View.VISIBLE) {
				sellVolText.setVisibility(View.VISIBLE);
			}

			if (sellVolBar.getVisibility() != View.VISIBLE) {
				sellVolBar.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Lists the lots of one Holding newest first; the Holding is held by reference, so changes to
	 * its lots show after notifyDataSetChanged().
	 */
	final class TimeSalesAdapter extends BaseAdapter {
		private HoldingListParser.Holding data;
		
		public TimeSalesAdapter(HoldingListParser.Holding data) {
			this.data = data;
		}
		
		/**
		 * A null Holding, e.g. from Clear before any data came, gives an empty list.
		 */
		public int getCount() {
			if (data == null) {
				return 0;
			} else {
				return data.lots.size();
			}
		}

		public Object getItem(int position) {
			// 應該要倒置
			int idx = data.lots.size() - 1 - position;
			// Reverses the order so that the newest lot is on top: with 5 lots, position 0 maps to
			// index 4 and position 4 to index 0.
			return data.lots.get(idx);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds one row: time, side letter, volume, price and change against the Holding's
		 * reference price, colored by side and by price.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder;
			// New rows get an ItemHolder tag with the five cells and their alignment; recycled
			// rows reuse that tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(screen2.activity).inflate(R.layout.function_2031_p2_listitem, parent, false);
				holder = new ItemHolder();
				holder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
				holder.sideText = (TextView) convertView.findViewById(R.id.tv_side);
				holder.volText = (TextView) convertView.findViewById(R.id.tv_vol);
				holder.priceText = (TextView) convertView.findViewById(R.id.tv_price);
				holder.changeText = (TextView) convertView.findViewById(R.id.tv_change);
				holder.timeText.setGravity(Gravity.CENTER);
				holder.sideText.setGravity(Gravity.CENTER);
				holder.volText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				holder.priceText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				holder.changeText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				convertView.setTag(holder);
			}
			
			holder = (ItemHolder) convertView.getTag();
			final HoldingListParser.Holding holding = data;

			final HoldingListParser.HoldingLot item = (HoldingListParser.HoldingLot) getItem(position);
			
			// 決定整列的色票
			int tmpColor = Color.WHITE;
			// Row color by side: 0 and 2 use colorSlot20, 1, 3 and 4 use buySideColor, 5 uses
			// noSideVolumeColor, and any other value stays white.
			if (item.side == 0 || item.side == 2) {
				tmpColor = AppConfig.colorSlot20;
			} else if (item.side == 1 || item.side == 3 || item.side == 4) {
				tmpColor = AppConfig.buySideColor;
			} else if (item.side == 5) {
				tmpColor = AppConfig.noSideVolumeColor;
			}

			final int color = tmpColor;
			
			holder.timeText.setText(item.costValue.toString());
			// The time cell is colored by comparing the lot price with holding.quantity, with zero
			// in both last arguments; the price cell also passes availableQty and frozenQty.
			PriceFormatter.colorizePriceWithBackground(holder.timeText, item.quantity, holding.quantity, 0, 0);

			String sideText = "";
			// Sides 0 and 2 are labeled "S" and 1, 3 and 4 "B", matching how the quote handler
			// adds their volumes to lastPrice and profitLoss; other sides show no letter.
			if (item.side == 0 || item.side == 2) {
				sideText = "S";
			} else if (item.side == 1 || item.side == 3 || item.side == 4) {
				sideText = "B";
			} else if (item.side == 5) {
				sideText = "";
			}

			holder.sideText.setText(sideText);
			holder.sideText.setTextColor(color);

			holder.volText.setText(AppConfig.groupedNoDecimal.format(item.marketValue));
			holder.volText.setTextColor(color);

			holder.priceText.setText(PriceFormatter.formatPrice(item.quantity, holding.market));
			PriceFormatter.colorizePriceWithBackground(holder.priceText, item.quantity, holding.quantity, holding.availableQty, holding.frozenQty);

			// The change column stays empty while the reference price is 0, which is the value
			// holding.quantity gets when a reset record carries 0.
			if (holding.quantity != 0) {
				// Example: a lot price of 105 against a reference of 100 gives diff 5, shown as
				// "▲" followed by the formatted 5; a price of 95 gives "▼" and 5, and an equal
				// price shows the formatted 0 with no arrow.
				int diff = item.quantity - holding.quantity;
				
				String amountText = PriceFormatter.formatPrice(Math.abs(diff), holding.market);
				if (diff > 0) {
					amountText = "▲" + amountText;	
				} else if (diff < 0) {
					amountText = "▼" + amountText;	
				}
				holder.changeText.setText(amountText);
				PriceFormatter.colorizePriceWithBackground(holder.changeText, item.quantity, holding.quantity, 0, 0);
			} else {
				holder.changeText.setText("");
			}
			
			// even rows transparent, odd rows #111111
			if (position % 2 == 0) {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			} else {
				convertView.setBackgroundColor(-15658735);
			}

			return convertView;
		}

		/**
		 * Per-row cache of the five cells, stored as the row's tag so findViewById runs only when
		 * a row is first inflated.
		 */
		final class ItemHolder {
			TextView timeText, sideText, volText, priceText, changeText;
		}
	}
}
