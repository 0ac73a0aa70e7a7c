/*
 * Shows a live quote for one symbol taken from a paged stock list. The view has a header with the
 * symbol, deal price, change and percent change, and five pages in a ViewPager. hideKeyboard,
 * called from the constructor, builds that view and wires the pin button, pick dialog, search,
 * pagination and pages. Every path that changes symbol ends in setStock. It dispatches SaveStock,
 * pushes OnStock to all five pages, resets and shows them, and sends two requests. Their responses
 * are decoded off the UI thread and applied to quoteInfo only while they still match the current
 * symbol. stockList is shared by events, pagination and onPause, and pinned protects it from
 * session updates.
 */
package com.teltanor.etrade.th.screen.function;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teltanor.component.MaskTextView;
import com.teltanor.component.MyImageButton;
import com.teltanor.component.PageIndicator;
import com.teltanor.component.Pagination2;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.common.PagedList.ItemCallback;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.common.SearchDialogController;
import com.teltanor.etrade.th.common.SearchHistory;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.component.StockPickDialog;
import com.teltanor.etrade.th.component.StockPickDialog.PickListener;
import com.teltanor.etrade.th.model.Selection;
import com.teltanor.etrade.th.model.Selection.ResultListener;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest.ResponseListener;
import com.teltanor.etrade.th.records.PositionMessage2;
import com.teltanor.etrade.th.records.PositionMessage2.PositionRecord;
import com.teltanor.etrade.th.records.StockDetailCodec;
import com.teltanor.etrade.th.records.StockDetailCodec.StockDetail;
import com.teltanor.etrade.th.records.StockDetailCodec.StockDetailList;
import com.teltanor.etrade.th.screen.FunctionScreen;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.List;

/**
 * 即時行情，main. <br/>
 */
public final class  StockQuoteMainFunction extends ScreenFunction {

	// pages
	private QuoteP1Page chartPage;
	/**
	 * The five pages, in pager order 0 to 4; showPage and setStock address them by these fields.
	 */
	private TimeSalesFunction pageTwo;
	private QuoteP3Function pageThree;
	private QuoteFieldsPage pageFour;
	private PivotPointScreen pageFive;
	
	private MyImageButton pinButton;
	private ImageButton searchButton;
	private EditText stockNameEdit;
	private Pagination2 pagination;

	private TextView symbolText;
	private MaskTextView dealText;
	private MaskTextView changeText;
	private MaskTextView changeRangeText;
	
	private ViewPager viewPager;
	private PageIndicator pageIndicator;
	
	/**
	 * Mirrors the pin button. While true, onPause keeps the list, and consumeEvent leaves it
	 * unchanged for every event except Open2031.
	 */
	private boolean pinned = false;
	/**
	 * Compared in onPageSelected so that selecting the page already shown does nothing.
	 */
	private int currentPage = 0;
	
	/**
	 * Either the session's pendingQuotes instance itself, when canLink allows it, or a copy of it,
	 * or a list built locally from a pick or a search.
	 */
	private PagedList<Symbol> stockList;
	/**
	 * Last symbol given to setStock. Callers set it to null before a deliberate reload so the
	 * equality check in setStock cannot skip that reload.
	 */
	private Symbol currentStock;
	/**
	 * Header data. It is null until a quote-header response matches currentStock, and the
	 * last-tick response only patches it once it is non-null.
	 */
	private StockDetailCodec.StockDetail quoteInfo;
	
	public StockQuoteMainFunction(FunctionScreen screen, ViewGroup container) {
		super(screen, container);
		// Field initializers, including the two request objects, run after super(...) returns and
		// before this line, so they already exist when hideKeyboard wires listeners that call
		// setStock.
		rootView3 = hideKeyboard();
	}
	
	/**
	 * Only the selected page gets visible2 true and an onShow call. A position outside 0 to 4
	 * leaves all five hidden but is still passed to the pager.
	 */
	private void showPage(int position) {
		currentPage = position;
		pageIndicator.setPagePosition(position);
		
		chartPage.visible2 = false;
		pageTwo.visible2 = false;
		pageThree.visible2 = false;
		pageFour.visible2 = false;
		pageFive.visible2 = false;
		if (position == 0) {
			chartPage.visible2 = true;
			chartPage.onShow();
		} else if (position == 1) {
			pageTwo.visible2 = true;
			pageTwo.onShow();
		} else if (position == 2) {
			pageThree.visible2 = true;
			pageThree.onShow();
		} else if (position == 3) {
			pageFour.visible2 = true;
			pageFour.onShow();
		} else if (position == 4) {
			pageFive.visible2 = true;
			pageFive.onShow();
		}
		
		viewPager.setCurrentItem(position);
	}
	
	private void setMaskAuto(boolean value) {
		dealText.setAutoMask(value);
		changeText.setAutoMask(value);
		changeRangeText.setAutoMask(value);
	}
	
	/**
	 * Each request object is created once and reused for every symbol; releaseRequests resets
	 * both.
	 */
	private StockDetailCodec quoteInfoRequest = new StockDetailCodec(screen2.activity, screen2.screenType);
	private PositionMessage2 quoteDetailRequest = new PositionMessage2(screen2.activity, screen2.screenType);
	/**
	 * SaveStock is dispatched even for a null symbol. When loaded is set and the symbol equals
	 * currentStock, only the edit text changes.
	 */
	public void setStock(Symbol stock) {
		// save monitored
		dispatchEvent(this, ScreenEventType.SaveStock, stockList);
		
		// ignore invalid request.
		if (stock == null) return;
		
		// set quote search edit view
		stockNameEdit.setText(stock.text);
		
		// test existing same request.
		if (loaded && stock.equals(currentStock)) return;
			
		// chain current symbol downward
		chartPage.consumeEvent(this, ScreenEventType.OnStock, stockList);
		// Each page receives the whole list, not the single symbol.
		pageTwo.consumeEvent(this, ScreenEventType.OnStock, stockList);
		pageThree.consumeEvent(this, ScreenEventType.OnStock, stockList);
		pageFour.consumeEvent(this, ScreenEventType.OnStock, stockList);
		pageFive.consumeEvent(this, ScreenEventType.OnStock, stockList);
		
		// force regenerant content
		chartPage.dirty = true;
		pageTwo.dirty = true;
		pageThree.dirty = true;
		pageFour.dirty = true;
		pageFive.dirty = true;
		
		// chartPage rebuilds its view while the other pages reset or clear. All five then get
		// onShow, whichever page is currently visible.
		chartPage.createView();
		pageTwo.reset();
		pageThree.reset();
		pageFour.clearList();
		pageFive.clearQuotes();
		chartPage.onShow();
		pageTwo.onShow();
		pageThree.onShow();
		pageFour.onShow();
		pageFive.onShow();
		
		// show caption text and quote history.
		{
			// reset base quote
			currentStock = stock;
			// Nulling quoteInfo first means a last-tick response that arrives before the header
			// response is dropped by its null check. Masks stay off while the header is empty.
			quoteInfo = null;
			setMaskAuto(false);
			updateQuoteLabels();
	
			// load last tick record into the quote header
			quoteDetailRequest.send(PositionMessage2.encode(stock), new ResponseListener() {

				@Override
				public void onResult(final Packet packet) {
					// The decode runs on a worker thread, and fields are written only inside the
					// UI-thread runnable, so quoteInfo changes only on the UI thread.
					screen2.runOnWorkerThread(new Runnable() {

						@Override
						public void run() {
							final PositionRecord record = PositionMessage2.decode(packet.payload);
							screen2.activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
	
									// These three checks discard a tick for a different kind or
									// code, such as a late reply for the previous symbol.
									if (quoteInfo == null) return;
									if (quoteInfo.kind != record.type) return;
									if (!quoteInfo.codeText.equals(record.orderNo)) return;
	
									// With flag -1, count, volume and bid become groupNo,
									// sessionNo and boardNo, and the deal fields become 0.
									// updateQuoteLabels then shows groupNo as the price. For
									// example, groupNo 1000 gives price 1000, change 0 and the
									// flat color.
									if (record.flag == -1) {
										quoteInfo.groupNo = record.count;
										quoteInfo.sessionNo = record.volume;
										quoteInfo.boardNo = record.bid;
	
										quoteInfo.dealPrice = 0;
										quoteInfo.avgPrice = 0;
										quoteInfo.volume = 0;
										quoteInfo.closeTime = 0;
									} else {
										// Any other flag updates only the deal fields, and the
										// reference price groupNo is kept.
										quoteInfo.dealPrice = record.count;
										quoteInfo.avgPrice = record.unitCount;
										// Keeps only the low 62 bits of packedVolume and drops the top two
										// bits.
										quoteInfo.volume = record.packedVolume & 0x3FFFFFFFFFFFFFFFL;
										quoteInfo.closeTime = record.high;
									}
	
									updateQuoteLabels();
								}
							});
						}
					});
				}

				@Override
				public void onFinish() {
				}
		    });
		        
			// load quote header
			quoteInfoRequest.send(StockDetailCodec.serialize(stock), new ResponseListener() {
	
				@Override
				public void onResult(final Packet packet) {
					
					// The header is parsed on WorkerPool, and the result is applied on the UI
					// thread.
					WorkerPool.execute(new Runnable() {
	
						@Override
						public void run() {
							final StockDetailList detailList = StockDetailCodec.parse(packet.payload);
							
							screen2.runOnUiThread(new Runnable() {
		
								@Override
								public void run() {
									// Only the first item is used. An empty list, a null
									// currentStock or a kind or code mismatch leaves quoteInfo as
									// it was, null after setStock.
									if (detailList.items.isEmpty()) return;
									StockDetail detail = detailList.items.get(0);
									if (currentStock == null) return;
									if (detail.kind != currentStock.type)return;
									if(!detail.codeText.equals(currentStock.text))return;
									quoteInfo = detailList.items.get(0);
									updateQuoteLabels();
									// Masks are switched on only after real header data has been
									// drawn.
									setMaskAuto(true);
								}
							});
						}
					});
				}
	
				@Override
				public void onFinish() {
				}
		    });
		}
	}
	
	/**
	 * Posted by onPause and removed by consumeEvent, so an open or OnStock event that arrives
	 * before the handler runs cancels the refresh.
	 */
	private Runnable refreshTask2 = new Runnable() {

		@Override
		public void run() {
			refreshStockList();
		}
	};
	
	@Override
	public void onPause() {
		// Nothing happens when pinned or when the session has no pending quotes. Removing before
		// posting keeps at most one refresh queued.
		PagedList<Symbol> data = SessionState.getInstance().pendingQuotes;
		if (data != null && !pinned) {
			stockList = data.copy();
			
			handler.removeCallbacks(refreshTask2);
			handler.post(refreshTask2);
		}
	}
	
	@Override
	protected boolean consumeEvent(ScreenFunction source, ScreenEventType eventType, Object eventData) {
		if (	eventType == ScreenEventType.Open2031 || 
				eventType == ScreenEventType.Open2031_Weak ||
				eventType == ScreenEventType.OnStock) {
			
			// apply monitored stock list
			PagedList<Symbol> data = SessionState.getInstance().pendingQuotes;
			if (data != null) {
				// While pinned, Open2031_Weak and OnStock return without touching the list or the
				// queued refresh, but Open2031 still replaces the list.
				if (pinned && eventType != ScreenEventType.Open2031) return true;
				// When linking is allowed, the function holds the same PagedList instance as the
				// session; otherwise it works on a copy.
				if (screen2.canLink(this, source))  {
					stockList = data;
				} else {
					stockList = data.copy();
				}
			}
			
			// cancel post-task
			handler.removeCallbacks(refreshTask2);
			// All three event types count as handled even when pendingQuotes is null; any other
			// event returns false.
			return true;
		}
		return false;
	}
	
	/**
	 * Pagination stays disabled unless the list reports more items. currentStock is not cleared
	 * here, so a loaded, unchanged symbol is not requested again.
	 */
	private void refreshStockList() {
		if (stockList == null) return;
		
		pagination.setEnabled(false);
		stockList.current(new ItemCallback<Symbol>() {

			@Override
			public void onItem(Symbol stock) {
				if (stockList.hasMore()) {
					pagination.setEnabled(true);
				}
				setStock(stock);
			}
		});
	}
	
	@Override
	protected View hideKeyboard() {
		
		// Inflated without attaching to container2; the caller stores the returned view in
		// rootView3.
		View view = 
				LayoutInflater.from(screen2.activity).inflate(R.layout.function_2031_main, container2, false);
		
		pinButton = (MyImageButton) view.findViewById(R.id.ib_pin);
		searchButton = (ImageButton) view.findViewById(R.id.ib_search);
		stockNameEdit = (EditText) view.findViewById(R.id.et_stkname);
		pagination = (Pagination2) view.findViewById(R.id.page);

		symbolText = (TextView) view.findViewById(R.id.tv_symbol);
		dealText = (MaskTextView) view.findViewById(R.id.tv_deal);
		changeText = (MaskTextView) view.findViewById(R.id.tv_change);
		changeRangeText = (MaskTextView) view.findViewById(R.id.tv_change_range);

		viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		pageIndicator = (PageIndicator) view.findViewById(R.id.pageindicator);
		
		pinButton.setOnStateChangedListener(new MyImageButton.OnStateChangedListener() {
			
			@Override
			public void onStateChanged(boolean pinned) {
				StockQuoteMainFunction.this.pinned = pinned;
			}
		});
		
		stockNameEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    
				StockPickDialog dialog = new StockPickDialog(StockQuoteMainFunction.this);
				dialog.listener = new PickListener() {
					
					@Override
					public void onPick(Symbol stock) {
						
						// The picked symbol is saved to search history and becomes a one-item list
						// at position 0.
						SearchHistory.addSearchRecord(screen2.activity, stock);
						
						List<Symbol> list = new ArrayList<Symbol>();
						list.add(stock);
						{
							stockList = new PagedList<Symbol>(list, 0);
							pagination.setEnabled(stockList.hasMore());
						}
						
						// Clearing currentStock forces setStock to reload even when the same
						// symbol is picked again. OnStock is dispatched before setStock runs.
						currentStock = null;
						dispatchEvent(StockQuoteMainFunction.this, ScreenEventType.OnStock, stockList);
						setStock(stock);
					}
				};
				dialog.show();
			}
		});
		
		searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    
				Selection model = new Selection(screen2.screenType, 2);
				model.listener = new ResultListener() {
					
					@Override
					public void onResult(final PagedList<?> rowList) {
						// Unchecked cast: the search result is assumed to hold Symbol items.
						final PagedList<Symbol> list = (PagedList<Symbol>) rowList;
						
						pagination.setEnabled(false);
						list.current(new ItemCallback<Symbol>() {

							@Override
							public void onItem(Symbol stock) {
								
								// The search list replaces stockList only once its current item
								// has been delivered.
								stockList = list;
								if (stockList.hasMore()) {
									pagination.setEnabled(true);
								}
								currentStock = null;
								dispatchEvent(StockQuoteMainFunction.this, ScreenEventType.OnStock, stockList);
								setStock(stock);
							}
							
						});
					}
				};
				
				new SearchDialogController(screen2, model).show();
			}
		});
		
		// Pagination stays disabled until a list that reports more items is loaded.
		pagination.setEnabled(false);
		pagination.setOnActionListener(new Pagination2.OnActionListener() {
			
			@Override
			public void onNext() {
				if (stockList == null) return;
				// Moving next or previous goes through stockListListener, which forces a reload of
				// the new symbol.
				stockList.next(stockListListener);
			}

			
			@Override
			public void onPrevious() {
				if (stockList == null) return;
				stockList.previous(stockListListener);
			}
		});
		
		chartPage = new QuoteP1Page(screen2, viewPager, this);
		pageTwo = new TimeSalesFunction(screen2, viewPager, this);
		pageThree = new QuoteP3Function(screen2, viewPager, this);
		pageFour = new QuoteFieldsPage(screen2, viewPager, this);
		pageFive = new PivotPointScreen(screen2, viewPager, this);
		
		List<View> views = new ArrayList<View>();
		// The order in which views are added fixes the pager positions 0 to 4 that showPage uses.
		views.add(chartPage.notifyScreenChanged());
		views.add(pageTwo.notifyScreenChanged());
		views.add(pageThree.notifyScreenChanged());
		views.add(pageFour.notifyScreenChanged());
		views.add(pageFive.notifyScreenChanged());
		pageIndicator.setPageCount(views.size());
		pageIndicator.setPagePosition(0);
		
		viewPager.setAdapter(new QuotePageAdapter(views));
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageSelected(final int position) {
				// Reselecting the current page is ignored. Otherwise showPage is deferred until
				// the pager callback has returned.
				if (currentPage == position) return;
				
				// switch the page after the current callback has finished
				viewPager.post(new Runnable() {
					
					@Override
					public void run() {
						showPage(position);
					}
				});
			}
			
		});
		
		// set first visible page
		showPage(0);
		
		return view;
	}

	@Override
	protected void getLayoutWidth() {
		// Only releases the requests and hides the pages.
		releaseRequests();
	}
	
	@Override
	public void getFlags() {
		// The requests are released before each page gets its own getFlags call.
		releaseRequests();
		chartPage.getFlags();
		pageTwo.getFlags();
		pageThree.getFlags();
		pageFour.getFlags();
		pageFive.getFlags();
	}

	@Override
	protected void destroy() {
		// Reloads the list's current item through refreshStockList.
		refreshStockList();
	}

	/**
	 * Shared by next and previous: it clears currentStock and dispatches OnStock before setStock.
	 */
	private ItemCallback<Symbol> stockListListener = new ItemCallback<Symbol>() {

		@Override
		public void onItem(Symbol stock) {
			currentStock = null;
			dispatchEvent(StockQuoteMainFunction.this, ScreenEventType.OnStock, stockList);
			setStock(stock);
		}
	};
	
	/**
	 * Always posts to the UI thread, so it can be called from any thread. groupNo is the reference
	 * price, and a deal price of 0 falls back to it. For example, groupNo 1000 and dealPrice 1050
	 * give change 50, text "▲" plus formatted 50, the up color, and 50/1000*100 = 5 formatted with
	 * "+" and "%".
	 */
	private void updateQuoteLabels() {
		screen2.activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (quoteInfo != null) {
					
					StockDetail info = quoteInfo;
					symbolText.setText(info.fullText);
					
					// base color : plain
					int color = AppConfig.priceFlatColor;
					int price = info.dealPrice == 0 ? info.groupNo : info.dealPrice;
					// groupNo 0 means there is no reference price, so the no-reference color is
					// used and the change and percent fields stay empty.
					if (info.groupNo == 0) {
						color = AppConfig.priceNoRefColor;
					} else if (price > info.groupNo) {
						color = AppConfig.priceUpColor;
					} else if (price < info.groupNo) {
						color = AppConfig.priceDownColor;
					}
					
					// deal
					dealText.setText(PriceFormatter.formatPrice(price, info.shortCode));
					dealText.setTextColor(color);
					
					if (info.groupNo != 0) {
						int change = price - info.groupNo;
						String absPrice = PriceFormatter.formatPrice(Math.abs(change), info.shortCode);
						if (change > 0) {
							absPrice = '▲' + absPrice;
						} else if(change < 0) {
							absPrice = '▼' + absPrice;
						}
						changeText.setText(absPrice);
						changeText.setTextColor(color);
					} else {
						changeText.setText("");
					}
					
					if (info.groupNo != 0) {
						int change = price - info.groupNo;
						// The float cast keeps the fraction; an int division of 50 by 1000 would
						// give 0.
						float value = info.groupNo == 0 ? 0 : (change / (float) Math.abs(info.groupNo)) * 100;
						String text = AppConfig.format2Decimals.format(value) + "%";
						if (change > 0) {
							text = '+' + text;
						}
						changeRangeText.setText(' ' + text);
						changeRangeText.setTextColor(color);
					} else {
						changeRangeText.setText("");
					}
					
				} else {
					symbolText.setText("");
					dealText.setText("");
					changeText.setText("");
					changeRangeText.setText("");
				}
			}
		});
	}

	/**
	 * Resets both header requests, then calls onHide on each of the five pages.
	 */
	private void releaseRequests() {
		quoteInfoRequest.reset();
		quoteDetailRequest.reset();
		
		chartPage.onHide();
		pageTwo.onHide();
		pageThree.onHide();
		pageFour.onHide();
		pageFive.onHide();
	}
	
	/**
	 * Serves a fixed list of prebuilt views. instantiateItem returns the view itself as the key,
	 * which is why isViewFromObject compares by identity. destroyItem only detaches a view, so the
	 * same view is added again later.
	 */
	public final class QuotePageAdapter extends PagerAdapter {
		private List<View> views;
		
		public QuotePageAdapter(List<View> views) {
			this.views = views;
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position));
			return views.get(position);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
		}
	}
}
