/*
 * Shows a derivatives account's positions as a sortable list with expandable rows, plus a total of
 * unrealized profit and loss. When an account is selected, the view hides unless the account's
 * status is 'F'. Otherwise it clears earlier state and sends a position query. The reply is parsed
 * on a worker thread and applied on the UI thread, but only if no newer selection has come in. Two
 * tabs choose whether prices come from entry.lot (scaled by 100) or entry.bid (scaled by
 * 1,000,000), and each tab change or applied reply rebuilds the adapter and the total. The
 * adapter, the sort listener and the item click listener share selectedPosition and selectedRow to
 * track the highlighted row and the expanded row.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.teltanor.component.KGITabHost;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.common.SortIndicatorController;
import com.teltanor.etrade.th.model.Format;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.DetailMessage;
import com.teltanor.etrade.th.records.BatchCodec;
import com.teltanor.etrade.th.records.ExtendedOrderMessage;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The constructor attaches a hidden root view once, so later account selections only toggle its
 * visibility and reload data.
 */
public final class DerivativesPortfolioView extends AccountComponent {
	
	private FrameLayout contentLayout;
	private View rootView;
	private TextView headerSymbol;
	private TextView headerLast;
	private TextView headerUnrealizedPl;
	private TextView avgHeader;
	ListView listView;
	PositionAdapter adapter;
	private TextView totalText;
	private KGITabHost tabHost;
	
	/**
	 * Stays null until a reply is applied, and reset sets it back to null. Each PositionAdapter
	 * copies the list when it is built, so a new value shows only after refreshList makes a new
	 * adapter.
	 */
	List<BatchCodec.AccountEntry> positions = null;
	/**
	 * Rebuilt from scratch on each applied reply; the key is a Symbol made from each entry's kind
	 * and code.
	 */
	Map<Symbol, List<BatchCodec.AccountEntry>> positionsBySymbol = new HashMap<Symbol, List<BatchCodec.AccountEntry>>();
	/**
	 * Row whose detail panel was last opened by a tap, or null after a collapse or reset.
	 */
	PositionRow selectedRow = null;
	/**
	 * Index into the adapter's displayRows of the highlighted row; -1 means none.
	 */
	int selectedPosition = -1;
	// Incremented on each account selection; replies for an earlier one are dropped.
	private int requestSeq = 0;
	
	private SortIndicatorController sorter;
	
	/**
	 * Field initializers run after super(screen) returns, so account is already set here.
	 */
	private BatchCodec positionQuery = new BatchCodec(account.screen2.activity, account.screen2.screenType);
	private ExtendedOrderMessage summaryQuery = new ExtendedOrderMessage(account.screen2.activity, account.screen2.screenType);
	
	/**
	 * The same PositionRow object sits in both allRows and displayRows, so a row's expanded flag
	 * survives sorting and unsorting.
	 */
	final class PositionRow {
		public BatchCodec.AccountEntry position;
		public boolean expanded = false;
		
		public PositionRow(BatchCodec.AccountEntry position) {
			this.position = position;
		}
	}
	
	/**
	 * Caches one row view's child lookups; it is stored as the view's tag, so a recycled view
	 * skips findViewById.
	 */
	private class PositionHolder {
		public TextView symbol;
		public TextView side;
		public TextView available;
		public TextView avgPrice;
		public TextView lastPrice;
		public TextView unrealizedPct;
		public TextView optionValue;
		public TextView amount;
		public TextView actualValue;
		public TextView marketValue;
		public TextView unrealizedPl;
		public TextView realizedPl;
		public Button orderButton;
		public LinearLayout moreLayout;
	}
	
	/**
	 * allRows keeps the reply order so the unsorted order can be restored; displayRows is what the
	 * list shows and what sorting reorders.
	 */
	final class PositionAdapter extends BaseAdapter {
		List<PositionRow> allRows;
		List<PositionRow> displayRows;
		
		private boolean usesLots = false;
		
		/**
		 * Takes a snapshot of positions; if positions is null, the adapter is empty and both lists
		 * stay empty.
		 */
		public PositionAdapter(boolean lots) {
			super();
			
			allRows = new ArrayList<PositionRow>();
			displayRows = new ArrayList<PositionRow>();
			usesLots = lots;
			
			if(positions == null)
				return;
			
			for(int i = 0, len = positions.size(); i < len; i++) {
				PositionRow row = new PositionRow(positions.get(i));
				allRows.add(row);
				displayRows.add(row);
			}
		}
		
		@Override
		public int getCount() {
			return displayRows.size();
		}

		@Override
		public Object getItem(int position) {
			return displayRows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			//recycle view holders
			View view = convertView;
	        
	        // Inflates and builds a holder only when no recycled view is passed in; a recycled
	        // view already carries its holder in the tag.
	        if(view == null) {
	        	LayoutInflater inflater = LayoutInflater.from(account.screen2.activity);
	            view = inflater.inflate(R.layout.function_3000_derivatives_item, parent, false);
	            
	            PositionHolder holder = new PositionHolder();
                holder.symbol = (TextView)view.findViewById(R.id.tv_symbol);
                holder.side = (TextView)view.findViewById(R.id.tv_ls);
                holder.available = (TextView)view.findViewById(R.id.tv_available);
                holder.avgPrice = (TextView)view.findViewById(R.id.tv_avg);
                holder.lastPrice = (TextView)view.findViewById(R.id.tv_last);
                holder.unrealizedPct = (TextView)view.findViewById(R.id.tv_unrl_p);
                holder.optionValue = (TextView)view.findViewById(R.id.tv_option_val);
                holder.amount = (TextView)view.findViewById(R.id.tv_amount);
                holder.actualValue = (TextView)view.findViewById(R.id.tv_actual2);
                holder.marketValue = (TextView)view.findViewById(R.id.tv_market_value);
                holder.unrealizedPl = (TextView)view.findViewById(R.id.tv_unrealized_pl);
                holder.realizedPl = (TextView)view.findViewById(R.id.tv_realized_pl);
                holder.orderButton = (Button)view.findViewById(R.id.btn_order);
                holder.moreLayout = (LinearLayout)view.findViewById(R.id.layout_more);
	            view.setTag(holder);
	        }
	
	        //bind row data
	        PositionHolder holder = (PositionHolder)view.getTag();
	        PositionRow pos = (PositionRow)getItem(position);
	        
	        final BatchCodec.AccountEntry entry = pos.position;
	        // Set again on every bind, because a recycled view's button would otherwise still open
	        // an order for the entry it showed before.
	        holder.orderButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Symbol symbol = new Symbol(entry.kind, entry.code);
					Format format = new Format(symbol);
					
					// The order opens on the opposite side of the position. Any level other than
					// '0' or '1' leaves separator as Format set it. Quantity is the whole count
					// and fill is 'C'.
					if(entry.level == '0')					//多
						format.separator = 'S';
					else if(entry.level == '1')	{			//空
						format.separator = 'B';
					}
					format.quantity = entry.count;
					format.fill = 'C';
					format.accountKey = entry.key;
					
					account.dispatchEvent(account, ScreenEvent.ScreenEventType.Open1000, format);
				}
			});
	        
	        // Lots tab example: lot=1250, amount=2, rank=50 gives costPrice 12.50 and marketPrice
	        // 1250*2*50/100 = 1250.00. Other tab: bid=12500000 gives 12.5 and, with the same
	        // amount and rank, 1250.00. The long cast makes the lot product use 64-bit arithmetic.
	        double costPrice = 0, marketPrice = 0;
	        if(usesLots) {
	        	costPrice = entry.lot / 100.0;
	        	marketPrice = ((long)entry.lot * entry.amount * entry.rank) / 100.0;
	        }
	        else {
	        	costPrice = entry.bid / 1000000.0;
	        	marketPrice = (entry.bid * entry.amount * entry.rank) / 1000000.0;
	        }
	        
	        int color = AppConfig.zeroAmountColor;
			
			holder.symbol.setText(entry.code);
			holder.side.setText(entry.level == '1' ? "S" : "L");
			holder.available.setText(AppConfig.groupedNoDecimal.format(entry.count));
			if(costPrice != 0)
				holder.avgPrice.setText(AppConfig.groupedMin2Max6.format(costPrice));
			else
				holder.avgPrice.setText("-");
			if(entry.flags != 0)
				holder.lastPrice.setText(PriceFormatter.formatPrice(entry.flags, entry.extra));
			else
				holder.lastPrice.setText("-");
			
			// Status 'O' takes the value from limit, otherwise from balance; both are in
			// hundredths.
			long total2 = entry.status == 'O' ? entry.limit : entry.balance;
			double unrealizedPl = 0, unrealizedPlPct = 0;
			// Example: total2=130000 gives 1300.00 minus marketPrice 1250.00, so 50.00. Level '1'
			// flips it to -50.00, and the percentage is -50/1250*100 = -4.00. A zero result keeps
			// zeroAmountColor.
			if((total2 != 0) && (marketPrice != 0)) {
				unrealizedPl = (total2 / 100.0) - marketPrice;
				if((entry.level == '1') && (unrealizedPl != 0))
					unrealizedPl = -unrealizedPl;
				unrealizedPlPct = unrealizedPl / marketPrice * 100;
				
				holder.unrealizedPct.setText(AppConfig.format2Decimals.format(unrealizedPlPct));
				
				if(unrealizedPl > 0)
					color = AppConfig.positiveAmountColor;
				else if(unrealizedPl < 0)
					color = AppConfig.negativeAmountColor;
			}
			else {
				holder.unrealizedPct.setText("-");
			}
			
			// The six summary cells share one colour, chosen by the sign of the unrealized result.
			holder.symbol.setTextColor(color);
			holder.side.setTextColor(color);
			holder.available.setTextColor(color);
			holder.avgPrice.setTextColor(color);
			holder.lastPrice.setTextColor(color);
			holder.unrealizedPct.setTextColor(color);
			
			if(entry.limit != 0)
				holder.optionValue.setText(AppConfig.grouped2DecimalsAlt2.format(entry.limit / 100.0));
			else
				holder.optionValue.setText("-");
			
			if(marketPrice != 0)
				holder.amount.setText(AppConfig.grouped2DecimalsAlt2.format(marketPrice));
			else
				holder.amount.setText("-");
			
			holder.actualValue.setText(AppConfig.groupedNoDecimal.format(entry.amount));
			
			if(entry.balance != 0)
				holder.marketValue.setText(AppConfig.grouped2DecimalsAlt2.format(entry.balance / 100.0));
			else
				holder.marketValue.setText("-");
			
			//未實現損益 (未實現百分比)
			if((total2 != 0) && (marketPrice != 0)) {
				// Same condition as the first block, so unrealizedPlPct from there is still the
				// value for this row's bracketed percentage.
				unrealizedPl = (total2 / 100.0) - marketPrice;
				if((entry.level == '1') && (unrealizedPl != 0))
					unrealizedPl = -unrealizedPl;
				holder.unrealizedPl.setText(String.format("%s (%s)",
						AppConfig.grouped2DecimalsAlt2.format(unrealizedPl),
						AppConfig.format2Decimals.format(unrealizedPlPct)));
				
				if(unrealizedPl > 0)
					holder.unrealizedPl.setTextColor(AppConfig.positiveAmountColor);
				else if(unrealizedPl < 0)
					holder.unrealizedPl.setTextColor(AppConfig.negativeAmountColor);
				else
					holder.unrealizedPl.setTextColor(AppConfig.zeroAmountColor);
			}
			else {
				holder.unrealizedPl.setText("- (-)");
				holder.unrealizedPl.setTextColor(AppConfig.zeroAmountColor);
			}
			
			// ask is in hundredths, so 12345 shows as 123.45; zero shows "-" in the neutral
			// colour.
			if(entry.ask != 0) {
				double realizedPl = (entry.ask / 100.0);
				holder.realizedPl.setText(AppConfig.grouped2DecimalsAlt2.format(realizedPl));
				if(realizedPl > 0)
					holder.realizedPl.setTextColor(AppConfig.positiveAmountColor);
				else if(realizedPl < 0)
					holder.realizedPl.setTextColor(AppConfig.negativeAmountColor);
				else
					holder.realizedPl.setTextColor(AppConfig.zeroAmountColor);
			}
			else {
				holder.realizedPl.setText("-");
				holder.realizedPl.setTextColor(AppConfig.zeroAmountColor);
			}
			
			// Expansion and highlight come from the model and selectedPosition, not from the view,
			// so recycled views show the right panel and background.
			holder.moreLayout.setVisibility(pos.expanded ? View.VISIBLE : View.GONE);
			
			//highlight selected row
			if((selectedPosition == -1) || (position != selectedPosition))
				view.setBackground(null);
			else
				view.setBackgroundResource(R.drawable.listview_selected);
	        
	        return view;
		}
	}
	
	/**
	 * Column numbers follow the label list built in the constructor: 0 symbol, 4 last price, 5
	 * unrealized percentage. Any other column compares equal, and since Collections.sort is
	 * stable, those rows keep their order. Order 2 reverses the result.
	 */
	final class RowComparator implements Comparator {
		private int sortColumn;
		private int sortOrder;
		private boolean usesLots;
		
		public RowComparator(int column, int order,boolean lots) {
			sortColumn = column; sortOrder= order;
			usesLots = lots;
		}

		@Override
		public int compare(Object lhs, Object rhs) {
			PositionRow lhsRow = (PositionRow)lhs;
			PositionRow rhsRow = (PositionRow)rhs;
			
			int result = 0;

			switch(sortColumn) {
			case 0:
				String lhsSymbol  = lhsRow.position.code;
				String rhsSymbol = rhsRow.position.code;
				result = lhsSymbol.compareTo(rhsSymbol);
				break;
			case 4:
				double lhsPrice  = PriceFormatter.decodePrice(lhsRow.position.flags, lhsRow.position.extra);
				double rhsPrice = PriceFormatter.decodePrice(rhsRow.position.flags, rhsRow.position.extra);
				// Compares decoded numeric prices, so "9.5" sorts below "10" instead of by text.
				result = lhsPrice > rhsPrice ? 1 : (lhsPrice < rhsPrice ? -1 : 0);
				break;
			case 5:
				// holds the market price first, then the unrealized percentage
				double[] marketPrice = new double[2];
				
				for(int i = 0; i < 2; i++) {
					BatchCodec.AccountEntry acc;
					if(i == 0)
						acc = lhsRow.position;
					else
						acc = rhsRow.position;
					
					if(usesLots) {
			        	marketPrice[i] = ((long)acc.lot * acc.amount * acc.rank) / 100.0;
		        	}
		        	else {
		        		marketPrice[i] = (acc.bid * acc.amount * acc.rank) / 1000000.0;
		        	}
					
					long total2 = acc.status == 'O' ? acc.limit : acc.balance;
					// Rows with no computable P/L get negative infinity, so they sort below every
					// real percentage in ascending order; for example, -4.00 against none gives 1.
					double unrealizedPl = 0, unrealizedPlPct = Double.NEGATIVE_INFINITY;
					if((total2 != 0) && (marketPrice[i] != 0)) {
						unrealizedPl = (total2 / 100.0) - marketPrice[i];
						if((acc.level == '1') && (unrealizedPl != 0))
							unrealizedPl = -unrealizedPl;
						unrealizedPlPct = unrealizedPl / marketPrice[i] * 100;
					}
					
					// Each slot held the market price only until the percentage was worked out,
					// then it is overwritten so the comparison below compares percentages.
					if(i == 0)
						marketPrice[0] = unrealizedPlPct;
					else
						marketPrice[1] = unrealizedPlPct;
				}
				
				result = marketPrice[0] > marketPrice[1] ? 1 : (marketPrice[0] < marketPrice[1] ? -1 : 0);
				break;
			}
			
			return sortOrder == 2 ? -result : result;
		}
	}
	
	/**
	 * Order 0 copies allRows back to restore the reply order; any other order sorts displayRows in
	 * place. The selected row object is captured before reordering and found again after, so the
	 * highlight follows the row and not the old index.
	 */
	private SortIndicatorController.SortChangeListener sortListener = new SortIndicatorController.SortChangeListener() {
		
		@Override
		public void onSortChanged(int column, int order) {
			if(adapter == null)
				return;
			
			PositionRow selected = (selectedPosition >= 0 && selectedPosition < adapter.displayRows.size()) ?
					adapter.displayRows.get(selectedPosition) : null;
			if(order == 0) {
				adapter.displayRows = new ArrayList<PositionRow>();
				for(PositionRow row : adapter.allRows) {
					adapter.displayRows.add(row);
				}
			}
			else {
				final RowComparator comparator = new RowComparator(column, order, adapter.usesLots);
				Collections.sort(adapter.displayRows, comparator);
			}
			if(selected != null)
				selectedPosition = adapter.displayRows.indexOf(selected);
			adapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Inflates the layout into the screen's content frame, adds two tabs, and wires the tab, row
	 * click and sort handlers; no data is loaded until an account is selected.
	 */
	public DerivativesPortfolioView(ScreenFunction screen) {
		super(screen);
		
		contentLayout = (FrameLayout)account.notifyScreenChanged().findViewById(R.id.layout_content);
		
		//inflate layout
		LayoutInflater inflater = LayoutInflater.from(account.screen2.activity);
		rootView = inflater.inflate(R.layout.function_3000_derivatives, contentLayout, false);
		
		headerSymbol = (TextView)rootView.findViewById(R.id.tv_header_symbol);
		headerLast = (TextView)rootView.findViewById(R.id.tv_header_last);
		headerUnrealizedPl = (TextView)rootView.findViewById(R.id.tv_header_unrl_p);
		
		listView = (ListView)rootView.findViewById(R.id.list);
		totalText = (TextView)rootView.findViewById(R.id.tv_total);
		
		tabHost = (KGITabHost)rootView.findViewById(R.id.tabhost);
		avgHeader = (TextView)rootView.findViewById(R.id.tv_avg_header);
		
		// Hidden until a derivatives account is selected; the -1, -1 size is MATCH_PARENT for
		// width and height.
		rootView.setVisibility(View.GONE);
		contentLayout.addView(rootView, -1, -1);
		
		tabHost.addTab(account.screen2.activity.getString(R.string.portfolio_derivatives_tab1), 0, 1);
		tabHost.addTab(account.screen2.activity.getString(R.string.portfolio_derivatives_tab2), 0, 1);
		// Changing tab relabels the average-cost header and rebuilds the list, since costs and
		// market prices come from a different field.
		tabHost.setOnTabListener(new KGITabHost.TabListener() {
					
					@Override
					public void onTabSelected(int tabIdx) {
						avgHeader.setText(tabIdx == 0 ? R.string.portfolio_derivatives_field4 : R.string.portfolio_derivatives_field4_settle);
						
						refreshList();
					}
				});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Toggles the panel on the tapped view directly instead of calling
				// notifyDataSetChanged, so the list is not rebound.
				PositionRow row = (PositionRow) listView.getItemAtPosition(position);
				if(row.expanded) {
					row.expanded = false;
					final PositionHolder holder = (PositionHolder)view.getTag();
					holder.moreLayout.setVisibility(View.GONE);
					selectedRow = null;
				}
				else {
					row.expanded = true;
					final PositionHolder holder = (PositionHolder)view.getTag();
					holder.moreLayout.setVisibility(View.VISIBLE);
					
					// The earlier row is collapsed in the model. Its view is changed only if it is
					// on screen, because off-screen rows read the flag when rebound. getChildAt
					// takes an index counted from the first visible position.
					if(selectedRow != null) {
						selectedRow.expanded = false;
						int idx = adapter.displayRows.indexOf(selectedRow);
						if(idx >= 0) {
							if((idx >= listView.getFirstVisiblePosition()) &&
									(idx < (listView.getFirstVisiblePosition() + listView.getChildCount()))) {
								View anotherView = listView.getChildAt(idx - listView.getFirstVisiblePosition());
								final PositionHolder holder2 = (PositionHolder)anotherView.getTag();
								holder2.moreLayout.setVisibility(View.GONE);
							}
						}
					}
					selectedRow = row;
				}
				
				// Moves the highlight only when a different position is tapped, clearing the old
				// one if it is visible, and stores the row's symbol in SessionState.quoteBackup.
				if(selectedPosition != position) {
					view.setBackgroundResource(R.drawable.listview_selected);
					
					if((selectedPosition >= listView.getFirstVisiblePosition()) &&
							(selectedPosition < (listView.getFirstVisiblePosition() + listView.getChildCount()))) {
						View othersView = listView.getChildAt(selectedPosition - listView.getFirstVisiblePosition());
						othersView.setBackground(null);
					}
					selectedPosition = position;
					
					BatchCodec.AccountEntry acc = row.position;
					Symbol symbol = new Symbol(acc.kind, acc.code);
					SessionState.getInstance().quoteBackup = symbol;
				}
			}
		});
		
		// Each index here is the column number passed to the sort listener; null entries are
		// columns whose header takes no sort indicator.
		List<TextView> labels = new ArrayList<TextView>();
		labels.add(headerSymbol);//代碼
		labels.add(null);//Side
		labels.add(null);//口數
		labels.add(null);//平均成本
		labels.add(headerLast);//最新
		labels.add(headerUnrealizedPl);//未實現損益
		sorter = new SortIndicatorController(labels, sortListener);
	}
	
	// rebuilds the list for the selected tab and recomputes the total unrealized P/L
	private void refreshList() {
		// A fresh adapter snapshots positions in reply order, so the sort indicator is cleared to
		// match. Tab 1 prices from lot, tab 0 from bid.
		adapter = tabHost.getSelection() == 1 ? new PositionAdapter(true) : new PositionAdapter(false);
		listView.setAdapter(adapter);
		
		sorter.clearSortIndicator();
		
		boolean usesLots = tabHost.getSelection() == 1;
		totalText.setText("");
		if(positions != null) {
			// Only rows where both total2 and marketPrice are nonzero count. Example: P/L 50 on
			// 1250 and -20 on 750 gives 30.00 (1.50). With positions null, the text stays empty.
			double totalCost = 0, totalPl = 0;
			for(int i = 0, len = positions.size(); i < len; i++) {
				BatchCodec.AccountEntry entry = positions.get(i);
				
				double marketPrice = 0;
				if(usesLots) {
		        	marketPrice = ((long)entry.lot * entry.amount * entry.rank) / 100.0;
	        	}
	        	else {
	        		marketPrice = (entry.bid * entry.amount * entry.rank) / 1000000.0;
	        	}
				
				long total2 = entry.status == 'O' ? entry.limit : entry.balance;
				double unrealizedPl = 0;
				if((total2 != 0) && (marketPrice != 0)) {
					unrealizedPl = (total2 / 100.0) - marketPrice;
					if((entry.level == '1') && (unrealizedPl != 0))
						unrealizedPl = -unrealizedPl;
					totalPl += unrealizedPl;
					totalCost += marketPrice;
				}
			}
			
			if(totalCost != 0) {
				totalText.setText(String.format("%s (%s)",
						AppConfig.grouped2DecimalsAlt2.format(totalPl),
						AppConfig.format2Decimals.format(totalPl / totalCost * 100)));
			}
			else
				totalText.setText("0.00 (0.00)");
			
			if(totalPl > 0)
				totalText.setTextColor(AppConfig.positiveAmountColor);
			else if(totalPl < 0)
				totalText.setTextColor(AppConfig.negativeAmountColor);
			else
				totalText.setTextColor(AppConfig.zeroAmountColor);
		}
	}
	
	/**
	 * Clears list, sort indicator, total, selection and cached data, and resets both queries; runs
	 * before every new account selection.
	 */
	private void reset() {
		listView.setAdapter(null);
		sorter.clearSortIndicator();
		totalText.setText("");
		
		adapter = null;
		selectedRow = null;
		selectedPosition = -1;
		positions = null;
		positionsBySymbol.clear();
		
		positionQuery.reset();
		summaryQuery.reset();
	}
	
	/**
	 * Resets only the two queries; UI state is left as it is.
	 */
	@Override
	public void start() {
		positionQuery.reset();
		summaryQuery.reset();
	}
	
	@Override
	public void onAccountSelected(DetailMessage.Entry entry) {
		// The captured seq lets a reply check whether a later selection has happened since this
		// request was sent.
		final int seq = ++requestSeq;
		// Only status 'F' shows the view; any other account hides it and drops earlier data.
		boolean isDerivatives = (entry.account.status == 'F');
		
		if(!isDerivatives) {
			rootView.setVisibility(View.GONE);
			reset();
			return;
		}
		
		rootView.setVisibility(View.VISIBLE);
		
		reset();
		
		positionQuery.send(BatchCodec.encodeSingle(entry.account), new KmmRequest.ResponseListener() {
			
			@Override
			public void onResult(final Packet packet) {
				// Parsing runs on a worker thread; the view fields and shared state are changed
				// only inside runOnUiThread.
				WorkerPool.execute(new Runnable() {
					
					@Override
					public void run() {
						final BatchCodec.BatchResult result = BatchCodec.parseBatch(packet.payload);
						account.screen2.activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// Drops a reply when requestSeq has moved on, so a slow answer for
								// an earlier account cannot overwrite the current one.
								if(seq != requestSeq)
									return;
								positions = result.accounts;
								refreshList();

								List<Symbol> supportedSymbols = new ArrayList<Symbol>();
								positionsBySymbol.clear();
								
								// Groups entries by Symbol; supportedSymbols gets each distinct
								// symbol once, in first-seen order.
								for(BatchCodec.AccountEntry entry : positions) {
									Symbol symbol = new Symbol(entry.kind, entry.code);
									List<BatchCodec.AccountEntry> accounts = positionsBySymbol.get(symbol);
									if(accounts == null) {
										accounts = new ArrayList<BatchCodec.AccountEntry>();
										positionsBySymbol.put(symbol, accounts);
										supportedSymbols.add(symbol);
									}
									accounts.add(entry);
								}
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
	
	/**
	 * Delegates to start, which resets both queries.
	 */
	@Override
	public void release() {
		start();
	}
}
