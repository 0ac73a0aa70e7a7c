/*
 * Shows a five-row panel of name, bid-column and ask-column text that two server requests fill,
 * and dispatches the OpenTickerSummary event on a long press or double tap. onRelease sends both
 * requests. Each response is decoded off the UI thread and then written into the same five rows on
 * the UI thread, so whichever response lands last decides what the panel shows. onShow and onHide
 * reset both requests when they exist. The rows list is built once in createView and holds exactly
 * five entries, which the second response handler indexes directly.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltanor.component.DoubleTapTouchListener;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.common.ScreenView;
import com.teltanor.etrade.th.records.KmmRequest.ResponseListener;
import com.teltanor.etrade.th.records.PositionMessage;
import com.teltanor.etrade.th.records.PositionMessage.PositionRecord;
import com.teltanor.etrade.th.records.QuoteParser;
import com.teltanor.etrade.th.records.QuoteParser.Quote;
import com.teltanor.etrade.th.records.QuoteParser.QuoteList;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.List;

public final class HotDealsHolder implements ScreenView {

	/**
	 * Holds the three text views of one panel row; createView fills every field, so none is null
	 * afterwards.
	 */
	final class HotDealRow {		
		public TextView nameView;
		
		public TextView bidView;
		
		public TextView askView;
	}

	private View view;
	
	ScreenFunction screen;
	
	/**
	 * Exactly five rows after construction, in screen order; both response handlers index into it
	 * by position.
	 */
	List<HotDealRow> rows = new ArrayList<HotDealRow>();
	
	/**
	 * Both request fields stay null until onRelease runs, which is why onHide checks them before
	 * resetting.
	 */
	private QuoteParser hotDealsRequest;
	
	private PositionMessage tickerRequest;
	
	/**
	 * The view is inflated here, so the layout and all five rows exist before any request can
	 * answer.
	 */
	public HotDealsHolder (ScreenFunction screen, ViewGroup parent) {
		this.screen = screen;
		view = createView(parent);
	}
	
	private final View createView (ViewGroup parent) {
		LayoutInflater inflator = LayoutInflater.from(screen.screen2.activity);
		View view = inflator.inflate(R.layout.function_2001_p2_hotdeals, parent, false);
		
		// The three arrays are parallel: index i of each picks the name, bid and ask view of row
		// i, so all three need five ids in the same row order.
		int[] id1 = new int[]{R.id.tv_name1, R.id.tv_name2, R.id.tv_name3, R.id.tv_name4, R.id.tv_name5},
				id2 = new int[]{R.id.tv_bvalue1, R.id.tv_bvalue2, R.id.tv_bvalue3, R.id.tv_bvalue4, R.id.tv_bvalue5},
					id3 = new int[]{R.id.tv_svalue1, R.id.tv_svalue2, R.id.tv_svalue3, R.id.tv_svalue4, R.id.tv_svalue5};
		
		for (int i = 0; i < 5; ++i) {
			HotDealRow row = new HotDealRow();
			
			row.nameView = (TextView) view.findViewById(id1[i]);
			// These starting colors hold until a response recolors the name view; the bid and ask
			// view colors are not changed again in this class.
			row.nameView.setTextColor(AppConfig.priceFlatColor);
			
			row.bidView = (TextView) view.findViewById(id2[i]);
			row.bidView.setTextColor(AppConfig.buySideColor);
			
			row.askView = (TextView) view.findViewById(id3[i]);
			row.askView.setTextColor(AppConfig.colorSlot20);
			
			rows.add(row);
		}
		
		// Long press and double tap both dispatch the same event with no payload; returning true
		// consumes the long press.
		view.setOnLongClickListener(new View.OnLongClickListener () {
			
			@Override
			public final boolean onLongClick(View v) {
				screen.dispatchEvent(screen, ScreenEvent.ScreenEventType.OpenTickerSummary, null);
				return true;
			}
			
		});
		
		view.setOnTouchListener(new DoubleTapTouchListener (screen.screen2.activity, new DoubleTapTouchListener.DoubleTapCallback () {

			@Override
			public final void onDoubleTap2() {
				screen.dispatchEvent(screen, ScreenEvent.ScreenEventType.OpenTickerSummary, null);	
			}
		
		}));
		
		return view;
	}
	
	
	
	/**
	 * Blanks all five rows so values from an earlier response do not linger in rows the new
	 * response leaves empty.
	 */
	private void clearRows () {
		for (HotDealRow row: rows) {
			row.nameView.setText("");
			row.bidView.setText("");
			row.askView.setText("");
		}
	}
	
	
	@Override
	public final View getView() {
		return view;
	}

	@Override
	public final void onShow() {
		// Showing only resets any outstanding requests through onHide; the requests themselves are
		// created and sent from onRelease.
		onHide();
	}

	@Override
	public final void onHide() {
		if (hotDealsRequest != null) {
			hotDealsRequest.reset();
		}
		
		if (tickerRequest != null) {
			tickerRequest.reset();
		}
	}
	
	@Override
	public final void onRelease() {
		
		// Each call builds a new request object and replaces the previous reference; the
		// single-byte payload is sent as is.
		hotDealsRequest = new QuoteParser (screen.screen2.activity, screen.screen2.screenType);		
		hotDealsRequest.send(new byte[]{3}, new ResponseListener () {
			
			@Override
			public final void onResult(final Packet packet) {
				// Parsing runs on the worker pool, and the rows are touched only inside
				// runOnUiThread because Android views must be changed on the UI thread.
				WorkerPool.execute(new Runnable () {
					
					public final void run() {
						final QuoteList quoteList = QuoteParser.parse(packet.payload);
						
						screen.screen2.activity.runOnUiThread(new Runnable () {
						
							public final void run () {
								clearRows();
								// Quotes map to rows by position: quotes past the fifth are
								// ignored, and a quote with an empty symbol leaves its row blank
								// instead of shifting later quotes up. For three quotes whose
								// second symbol is empty, rows 0 and 2 are filled and rows 1, 3
								// and 4 stay cleared.
								for (int i = 0, n = quoteList.quotes.size(); i < n; ++i) {
									if (i >= rows.size()) {
										break;
									}
									Quote record = quoteList.quotes.get(i);
									if (record.symbol.equals("")) {
										continue;
									}
									
									HotDealRow row = rows.get(i);									
									
									row.nameView.setText (record.symbol);									
									PriceFormatter.colorizeReference(row.nameView, record.highPrice, record.openPrice, false);
									
									// Each value column shows two numbers joined by a slash, both
									// grouped with no decimals.
									row.bidView.setText(AppConfig.groupedNoDecimal.format (record.volume) 
											+ "/" 
											+ AppConfig.groupedNoDecimal.format (record.turnover));
									
									row.askView.setText(AppConfig.groupedNoDecimal.format (record.tradeCount) 
											+ "/" 
											+ AppConfig.groupedNoDecimal.format (record.closePrice));
										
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
		
		
		tickerRequest = new PositionMessage (screen.screen2.activity, screen.screen2.screenType);
		tickerRequest.send(PositionMessage.encodeEmpty(), new ResponseListener () {

			@Override
			public final void onResult(final Packet packet) {			
					
				// Decoding happens on the screen's worker thread; the UI runnable then writes
				// fixed record fields into fixed rows.
				screen.screen2.runOnWorkerThread(new Runnable () {
					
					@Override
					public final void run() {
						
						final PositionRecord record = PositionMessage.decode(packet.payload);
						
						screen.screen2.activity.runOnUiThread(new Runnable () {
							
							public final void run () {
								clearRows();
								
								// rows.get(0) through rows.get(4) rely on createView having built
								// exactly five rows.
								HotDealRow row = rows.get(0);
								
								// Each of the five blocks uses one text field of the record as the
								// row name, fills the row only when that text is non-empty, and
								// colors the name from its paired flag field.
								if (!record.remark.equals("")) {
									row.nameView.setText(record.remark);
									PriceFormatter.setTextColorByFlag(row.nameView, record.level);
									
									
									row.bidView.setText(AppConfig.groupedNoDecimal.format (record.qty) 
											+ "/" 
											+ AppConfig.groupedNoDecimal.format (record.amount));
									
									row.askView.setText(AppConfig.groupedNoDecimal.format(record.count) + "/" +
											AppConfig.groupedNoDecimal.format(record.total));
								} else {
									row.nameView.setText("");									
									row.bidView.setText("");
									row.askView.setText("");
								}
								
								
								row = rows.get(1);								
								if (!record.label.equals("")) {
									row.nameView.setText(record.label);
									PriceFormatter.setTextColorByFlag(row.nameView, record.tier);
									
									row.bidView.setText(AppConfig.groupedNoDecimal.format (record.size) 
											+ "/" 
											+ AppConfig.groupedNoDecimal.format (record.value));
									
									row.askView.setText(AppConfig.groupedNoDecimal.format(record.step) + "/" +
											AppConfig.groupedNoDecimal.format(record.sum));
								} else {
									row.nameView.setText("");									
									row.bidView.setText("");
									row.askView.setText("");
								}
								
								
								row = rows.get(2);
								if (!record.note.equals("")) {
									row.nameView.setText(record.note);									
									PriceFormatter.setTextColorByFlag(row.nameView, record.rank);
									
									row.bidView.setText(AppConfig.groupedNoDecimal.format (record.number) 
											+ "/" 
											+ AppConfig.groupedNoDecimal.format (record.grandTotal));
									
									row.askView.setText(AppConfig.groupedNoDecimal.format(record.index) + "/" +
											AppConfig.groupedNoDecimal.format(record.offset));
								} else {
									row.nameView.setText("");									
									row.bidView.setText("");
									row.askView.setText("");
								}
								
								row = rows.get(3);
								if (!record.title.equals("")) {
									row.nameView.setText(record.title);
									PriceFormatter.setTextColorByFlag(row.nameView, record.reserve);
									
									row.bidView.setText(AppConfig.groupedNoDecimal.format (record.slot) 
											+ "/" 
											+ AppConfig.groupedNoDecimal.format (record.balance));
									
									row.askView.setText(AppConfig.groupedNoDecimal.format(record.margin) + "/" +
											AppConfig.groupedNoDecimal.format(record.equity));
								} else {
									row.nameView.setText("");									
									row.bidView.setText("");
									row.askView.setText("");
								}
								
								row = rows.get(4);
								if (!record.tag.equals("")) {
									row.nameView.setText(record.tag);
									PriceFormatter.setTextColorByFlag(row.nameView, record.channel);
									
									row.bidView.setText(AppConfig.groupedNoDecimal.format (record.batch) 
											+ "/" 
											+ AppConfig.groupedNoDecimal.format (record.netValue));
									
									row.askView.setText(AppConfig.groupedNoDecimal.format(record.sequence) + "/" +
											AppConfig.groupedNoDecimal.format(record.checksum));
								} else {
									row.nameView.setText("");									
									row.bidView.setText("");
									row.askView.setText("");
								}
								
							}
						});

					}
				});
				
			}
			
			@Override
			public final void onFinish() {
				
			}});
	}

}
