/*
 * Shows a quote board where each row pairs a call symbol and a put symbol around one strike, and
 * fills each cell from live quote data. bind takes the rows from the page's CaPageLoader source
 * and collects every non-null call and put symbol into keys and rowByKey. loadQuotes then sends up
 * to three requests: a full snapshot per symbol into quoteInfoByKey, incremental updates that
 * patch those snapshots, and, on bind only, the underlying's price, which picks centerIndex.
 * Responses are decoded on worker threads, and every view change is posted back to the UI thread,
 * where cellBuilder reads quoteInfoByKey and centerIndex to draw cells. Selecting or long-pressing
 * a cell picks its call or put symbol, which drives the add button and OnStock events carrying a
 * PagedList over keys.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.component.DataListener;
import com.teltanor.component.ItemLayoutHelper;
import com.teltanor.component.KGIListView;
import com.teltanor.component.MaskTextView;
import com.teltanor.component.Pagination2;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.CaPageLoader;
import com.teltanor.etrade.th.common.DensityUtil;
import com.teltanor.etrade.th.common.FavoriteDialogs;
import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.common.WatchlistColumns;
import com.teltanor.etrade.th.model.NamedRef;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.PositionMessage2;
import com.teltanor.etrade.th.records.ReportRecord;
import com.teltanor.etrade.th.records.StockDetailCodec;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A SearchTab whose lifecycle is bind for a new page, start to reload quotes for the current page
 * and stop to reset pending requests; the fields below are shared between the UI thread and the
 * worker runnables started in loadQuotes.
 */
public final class FuturesQuoteScreen extends SearchTab {
	private ImageButton infoButton;
	ImageButton addButton;
	private Pagination2 pagination;
	KGIListView<ReportRecord.ReportKey> listView;
	private LinearLayout sfuturesLayout;
	private NamedRef pageParam;
	
	/**
	 * Maps each HEADER_FIELDS id to its column position and is filled once in the constructor;
	 * loadQuotes uses it to turn changed field ids into columns for promptItem, and an id missing
	 * from it is skipped.
	 */
	Map<Long, Integer> columnIndexById; 
	/**
	 * Row source of the current page, replaced on each bind; its items are the list body rows, and
	 * its status and text name the underlying whose price chooses centerIndex.
	 */
	ReportRecord.ReportHeader quoteResult;
	/**
	 * All non-null call and put symbols in row order, used both as the request list and as the
	 * paging list sent out with OnStock events.
	 */
	List<Symbol> keys;
	/**
	 * Reverse lookup from a symbol to the row holding it, so an incremental update can find which
	 * row to repaint and which side it belongs to.
	 */
	Map<Symbol, ReportRecord.ReportKey> rowByKey;
	
	/**
	 * Latest snapshot per symbol, recreated empty on each bind; cells stay blank until the
	 * snapshot response fills it, and incremental updates only patch entries already present here.
	 */
	Map<Symbol, StockDetailCodec.StockDetail> quoteInfoByKey;
	TextView lastPriceView;// 履約價欄位的TextView
	/**
	 * Symbol chosen by the last selection, or null; the add button acts only when it is set.
	 */
	Symbol selectedKey;
	
	/**
	 * Each request has its own task so stop can reset all three; this one carries the full
	 * snapshot request for every key.
	 */
	private StockDetailCodec quoteTask = new StockDetailCodec(handler.screen2.activity,
			handler.screen2.screenType);
	/**
	 * Carries the incremental update request whose records loadQuotes applies to the cached
	 * snapshots.
	 */
	private PositionMessage2 detailTask = new PositionMessage2(handler.screen2.activity,
			handler.screen2.screenType);
	/**
	 * Requests the single underlying symbol whose price decides which row is centred.
	 */
	private StockDetailCodec priceTask = new StockDetailCodec(handler.screen2.activity,
			handler.screen2.screenType);
	/**
	 * -1 means no row is highlighted, since row indexes start at 0; bind resets it and the
	 * underlying price response sets it.
	 */
	int centerIndex = -1;// 目前現價的履約價
	
	/**
	 * Receives list selection callbacks and turns them into the add button state and OnStock
	 * events.
	 */
	private DataListener<ReportRecord.ReportKey> actionListener = new DataListener<ReportRecord.ReportKey>() {
		@Override
		public void clear() {
			// Clearing the selection disables the add button and sends null so listeners know no
			// symbol is active.
			addButton.setEnabled(false);
			selectedKey = null;
			handler.dispatchEvent(handler, ScreenEventType.OnStock, null);
		}

		@Override
		public void setItem(int position, ReportRecord.ReportKey item) {
			// Call or Put
			Symbol key = (position > (WatchlistColumns.HEADER_FIELDS.length / 2)) ? item.second :
				item.first;
			// Stored even when null so the add button's click handler always sees the current
			// choice.
			selectedKey = key;
			if (key != null) {
				addButton.setEnabled(true);
				// The event carries the whole keys list plus the chosen position so receivers can
				// page through neighbouring symbols; a symbol missing from keys falls back to
				// position 0.
				int index = keys.indexOf(key);
				if (index < 0) {
					index = 0;
				}
				PagedList<Symbol> pager = new PagedList<Symbol>(keys, index);
				handler.dispatchEvent(handler, ScreenEventType.OnStock, pager);
			} else {
				addButton.setEnabled(false);
				handler.dispatchEvent(handler, ScreenEventType.OnStock, null);
			}
		}

		// Left empty; rows are supplied in bind through setBody rather than through this listener.
		@Override
		public void setItems(List<ReportRecord.ReportKey> items) {
		}

		@Override
		public void showLoading() {
		}

		@Override
		public void hideLoading() {
		}
	};

	/**
	 * Supplies the column count, sizes, header views and per-cell drawing for the list; column i
	 * always stands for HEADER_FIELDS[i].
	 */
	private ItemLayoutHelper<ReportRecord.ReportKey> cellBuilder = new ItemLayoutHelper<ReportRecord.ReportKey>() {
		@Override
		public int getCount() {
			return WatchlistColumns.HEADER_FIELDS.length;
		}

		// Always returns 0, which fits with sorting being switched off in the constructor.
		@Override
		public int indexOf(ReportRecord.ReportKey left, ReportRecord.ReportKey right, int column) {
			return 0;
		}

		// Returns a pixel size converted from the WIDTH_LARGE dp value; getColumnCount does the
		// same with WIDTH_XLARGE.
		@Override
		public int getRowCount() {
			return DensityUtil.dpToPx(handler.screen2.activity, WatchlistColumns.WIDTH_LARGE);
		}

		@Override
		public int getColumnCount() {
			return DensityUtil.dpToPx(handler.screen2.activity, WatchlistColumns.WIDTH_XLARGE);
		}

		// Column widths in pixels, looked up per field id and converted from dp, kept in
		// HEADER_FIELDS order so index i sizes column i.
		@Override
		public int[] getOffsets() {
			final int count = WatchlistColumns.HEADER_FIELDS.length;
			final int[] widths = new int[count];
			for (int index = 0; index < count; index++) {
				final int width = WatchlistColumns.getColumnWidth(
						WatchlistColumns.HEADER_FIELDS[index]);
				widths[index] = DensityUtil.dpToPx(handler.screen2.activity, width);
			}
			return widths;
		}

		@Override
		public View[] getChildren() {
			final int count = WatchlistColumns.HEADER_FIELDS.length;
			final TextView[] result = new TextView[count];
			for (int index = 0; index < count; index++) {
				final long item = WatchlistColumns.HEADER_FIELDS[index];
				final TextView textView = new TextView(handler.screen2.activity);
				textView.setText(WatchlistColumns.getFieldTitle(handler.screen2.activity, item));
				textView.setGravity(Gravity.CENTER);
				textView.setTextColor(-3750202);
				result[index] = textView;
				final int background;
				if (item == WatchlistColumns.DEAL_PRICE_CALL ||// 買權成交價
						item == WatchlistColumns.CHANGE_CALL ||// 買權價格升跌
						item == WatchlistColumns.CHANGE_RANGE_CALL ||// 買權漲跌幅
						item == WatchlistColumns.AVG_CALL ||// 買權均價
						item == WatchlistColumns.BID_VOL_CALL ||// 買權買進量
						item == WatchlistColumns.BID_PRICE_CALL ||// 買權委買價
						item == WatchlistColumns.ASK_PRICE_CALL ||// 買權委賣價
						item == WatchlistColumns.ASK_VOL_CALL ||// 買權賣出量
						item == WatchlistColumns.TOTAL_VOL_CALL) {// 買權總量
					background = R.drawable.bg5;
				} else if (item == WatchlistColumns.DEAL_PRICE_PUT ||// 賣權成交價
						item == WatchlistColumns.CHANGE_PUT ||// 賣權價格升跌
						item == WatchlistColumns.CHANGE_RANGE_PUT ||// 賣權漲跌幅
						item == WatchlistColumns.AVG_PUT ||// 賣權均價
						item == WatchlistColumns.BID_VOL_PUT ||// 賣權買進量
						item == WatchlistColumns.BID_PRICE_PUT ||// 賣權委買價
						item == WatchlistColumns.ASK_PRICE_PUT ||// 賣權委賣價
						item == WatchlistColumns.ASK_VOL_PUT ||// 賣權賣出量
						item == WatchlistColumns.TOTAL_VOL_PUT) {// 賣權總量
					background = R.drawable.bg6;
				} else {
					background = R.drawable.listview_header;
				}
				textView.setBackgroundResource(background);
				// Keeps a handle on the strike header label; it is replaced whenever the header is
				// rebuilt.
				if (item == WatchlistColumns.STRIKE) {// 履約價
					lastPriceView = textView;
				}
			}
			return result;
		}

		@Override
		public View[] getChildrenAt(int count) {
			final View[] result = new View[count];
			for (int index = 0; index < count; index++) {
				final MaskTextView textView =
						new MaskTextView(handler.screen2.activity);
				WatchlistColumns.styleCenteredHeader(textView, index + 0);
				textView.setOnLongClickListener(rowLongClickListener);
				result[index] = textView;
			}
			return result;
		}

		@Override
		public void layoutItem(View cell, int row, int column, ReportRecord.ReportKey item) {
			long field = WatchlistColumns.HEADER_FIELDS[column];
			if (field == WatchlistColumns.STRIKE) {// 履約價
				final TextView textView = (TextView) cell;
				// Dividing the row id by 1000 gives the strike shown; an id of 9500000 becomes
				// 9500.0 before formatOptional2 formats it.
				textView.setText(AppConfig.formatOptional2.format(item.id / 1000d));
				// Only the row chosen from the underlying's price gets the highlight colour; while
				// centerIndex is -1 no row matches.
				textView.setTextColor(centerIndex == row ? -8203539 : -3750202);
				return;
			}
			if (field == WatchlistColumns.DEAL_PRICE_CALL) {// 買權成交價
				if (item.first == null) {
					return;
				}
				final StockDetailCodec.StockDetail qi = quoteInfoByKey.get(item.first);
				final TextView textView = (TextView) cell;
				// Text is cleared first so a missing or zero quote shows a blank cell rather than
				// the value from an earlier draw.
				textView.setText("");
				textView.setBackgroundColor(AppConfig.priceBackgroundColor);
				// A dealPrice of 0 is treated as no trade yet and leaves the cell blank.
				if (qi == null || qi.dealPrice == 0) {
					return;
				}

				textView.setText(PriceFormatter.formatPrice(qi.dealPrice, qi.shortCode));
				PriceFormatter.colorizePriceWithBackground(textView, qi.dealPrice, qi.groupNo,
						qi.sessionNo, qi.boardNo);
				return;
			}
			if (field == WatchlistColumns.DEAL_PRICE_PUT) {// 賣權成交價
				if (item.second == null) {
					return;
				}
				StockDetailCodec.StockDetail qi = quoteInfoByKey.get(item.second);
				TextView textView = (TextView) cell;
				textView.setText("");
				textView.setBackgroundColor(AppConfig.priceBackgroundColor);
				// Mirrors the call branch above, using the put symbol in item.second.
				if (qi == null || qi.dealPrice == 0) {
					return;
				}

				textView.setText(PriceFormatter.formatPrice(qi.dealPrice, qi.shortCode));
				PriceFormatter.colorizePriceWithBackground(textView, qi.dealPrice, qi.groupNo,
						qi.sessionNo, qi.boardNo);
				return;
			}
			if (field == WatchlistColumns.CHANGE_CALL) {// 買權價格升跌
				if (item.first == null) {
					return;
				}
				StockDetailCodec.StockDetail qi = quoteInfoByKey.get(item.first);
				TextView textView = (TextView) cell;
				textView.setText("");
				textView.setBackgroundColor(AppConfig.priceBackgroundColor);
				if (qi == null || qi.dealPrice == 0) {
					return;
				}

				// price change
				int difference = qi.dealPrice - qi.groupNo;
				// The change is dealPrice minus groupNo; its absolute value is formatted and a
				// triangle is prefixed by sign, so 105 against 100 shows ▲ before the formatted 5,
				// 95 shows ▼, and equal prices get no arrow.
				String change = PriceFormatter.formatPrice(Math.abs(difference), qi.shortCode);
				if (difference > 0) {
					String arrow = "\u25B2";
					change = arrow + String.valueOf(change);
				} else if (difference < 0) {
					String arrow = "\u25BC";
					change = arrow + String.valueOf(change);
				}
				textView.setText(change);

				// color by up/down
				PriceFormatter.colorizePriceWithBackground(textView, qi.dealPrice, qi.groupNo, 0, 0);
				return;
			}
			if (field == WatchlistColumns.CHANGE_PUT) {// 賣權價格升跌
				if (item.second == null) {
					return;
				}
				StockDetailCodec.StockDetail qi = quoteInfoByKey.get(item.second);
				TextView textView = (TextView) cell;
				textView.setText("");
				textView.setBackgroundColor(AppConfig.priceBackgroundColor);
				if (qi == null || qi.dealPrice == 0) {
					return;
				}

				// price change
				int difference = qi.dealPrice - qi.groupNo;
				// Same computation as the call side, applied to the put symbol's snapshot.
				String change = PriceFormatter.formatPrice(Math.abs(difference), qi.shortCode);
				if (difference > 0) {
					String arrow = "\u25B2";
					change = arrow + String.valueOf(change);
				} else if (difference < 0) {
					String arrow = "\u25BC";
					change = arrow + String.valueOf(change);
				}
				textView.setText(change);

				PriceFormatter.colorizePriceWithBackground(textView, qi.dealPrice, qi.groupNo, 0, 0);
				return;
			}
			if (field == WatchlistColumns.CHANGE_RANGE_CALL) {// 買權漲跌幅
				if (item.first == null) {
					return;
				}
				final StockDetailCodec.StockDetail qi = quoteInfoByKey.get(item.first);
				final TextView textView = (TextView) cell;
				textView.setText("");
				textView.setBackgroundColor(AppConfig.priceBackgroundColor);
				if (qi == null || qi.dealPrice == 0) {
					return;
				}

				// price change
				final float difference = (float) (qi.dealPrice - qi.groupNo) / Math.abs(qi.groupNo) * 100f;
				// The change as a share of groupNo's magnitude with two decimals: dealPrice 105
				// against groupNo 100 gives 5.00%, shown as +5.00%; a fall keeps the sign of the
				// negative number and equality adds no plus.
				String percent = AppConfig.format2Decimals.format(difference) + "%";
				if (qi.dealPrice > qi.groupNo) {
					percent = "+" + String.valueOf(percent);
				}
				textView.setText(percent);

				PriceFormatter.colorizePriceWithBackground(textView, qi.dealPrice, qi.groupNo, 0, 0);
				return;
			}
			if (field == WatchlistColumns.CHANGE_RANGE_PUT) {// 賣權漲跌幅
				if (item.second == null) {
					return;
				}
				final StockDetailCodec.StockDetail qi = quoteInfoByKey.get(item.second);
				final TextView textView = (TextView) cell;
				textView.setText("");
				textView.setBackgroundColor(AppConfig.priceBackgroundColor);
				if (qi == null || qi.dealPrice == 0) {
					return;
				}

				// price change
				final float difference = (float) (qi.dealPrice - qi.groupNo) / Math.abs(qi.groupNo) * 100f;
				String percent = AppConfig.format2Decimals.format(difference) + "%";
				if (qi.dealPrice > qi.groupNo) {
					percent = "+" + String.valueOf(percent);
				}
				textView.setText(percent);

				PriceFormatter.colorizePriceWithBackground(textView, qi.dealPrice, qi.groupNo, 0, 0);
				return;
			}
			if (field == WatchlistColumns.AVG_CALL) {// 買權均價
				if (item.first == null) {
					return;
				}
				final StockDetailCodec.StockDetail qi = quoteInfoByKey.get(item.first);
				TextView textView = (TextView) cell;
				textView.setText("");
				textView.setBackgroundColor(AppConfig.priceBackgroundColor);
				// Uses avgPrice for both the text and the colour, and an avgPrice of 0 leaves the
				// cell blank.
				if (qi == null || qi.avgPrice == 0) {
					return;
				}

				textView.setText(PriceFormatter.formatPrice(qi.avgPrice, qi.shortCode));
				PriceFormatter.colorizePriceWithBackground(textView, qi.avgPrice, qi.groupNo,
						qi.sessionNo, qi.boardNo);
				return;
			}
			if (field == WatchlistColumns.AVG_PUT) {// 賣權均價
				if (item.second == null) {
					return;
				}
				final StockDetailCodec.StockDetail qi = quoteInfoByKey.get(item.second);
				final TextView textView = (TextView) cell;
				textView.setText("");
				textView.setBackgroundColor(AppConfig.priceBackgroundColor);
				if (qi == null || qi.avgPrice == 0) {
					return;
				}

				textView.setText(PriceFormatter.formatPrice(qi.avgPrice, qi.shortCode));
				PriceFormatter.colorizePriceWithBackground(textView, qi.avgPrice, qi.groupNo,
						qi.sessionNo, qi.boardNo);
				return;
			}
			if (field == WatchlistColumns.BID_VOL_CALL) {// 買權買進量
				if (item.first == null) {
					return;
				}
				StockDetailCodec.StockDetail qi = quoteInfoByKey.get(item.first);
				TextView textView = (TextView) cell;
				textView.setText("");
				// Volume cells show even a volume of 0, since only a missing snapshot leaves them
				// blank, and they use a fixed volume colour instead of price colouring.
				if (qi == null) {
					return;
				}

				textView.setText(AppConfig.groupedNoDecimal.format(qi.bidVolume));
				textView.setTextColor(AppConfig.volumeTextColor);
				return;
			}
			if (field == WatchlistColumns.BID_VOL_PUT) {// 賣權買進量
				if (item.second == null) {
					return;
				}
				StockDetailCodec.StockDetail qi = quoteInfoByKey.get(item.second);
				TextView textView = (TextView) cell;
				textView.setText("");
				if (qi == null) {
					return;
				}

				textView.setText(AppConfig.groupedNoDecimal.format(qi.bidVolume));
				textView.setTextColor(AppConfig.volumeTextColor);
				return;
			}
			if (field == WatchlistColumns.ASK_VOL_CALL) {// 買權賣出量
				if (item.first == null) {
					return;
				}
				StockDetailCodec.StockDetail qi = quoteInfoByKey.get(item.first);
				TextView textView = (TextView) cell;
				textView.setText("");
				if (qi == null) {
					return;
				}

				textView.setText(AppConfig.groupedNoDecimal.format(qi.askVolume));
				textView.setTextColor(AppConfig.volumeTextColor);
				return;
			}
			if (field == WatchlistColumns.ASK_VOL_PUT) {// 賣權賣出量
				if (item.second == null) {
					return;
				}
				StockDetailCodec.StockDetail qi = quoteInfoByKey.get(item.second);
				TextView textView = (TextView) cell;
				textView.setText("");
				if (qi == null) {
					return;
				}

				textView.setText(AppConfig.groupedNoDecimal.format(qi.askVolume));
				textView.setTextColor(AppConfig.volumeTextColor);
				return;
			}
			if (field == WatchlistColumns.BID_PRICE_CALL) {// 買權委買價
				if (item.first == null) {
					return;
				}
				StockDetailCodec.StockDetail qi = quoteInfoByKey.get(item.first);
				TextView textView = (TextView) cell;
				textView.setText("");
				textView.setBackgroundColor(AppConfig.priceBackgroundColor);
				// Bid and ask price cells follow the same rule as the deal price: blank when the
				// price is 0, otherwise formatted and coloured against groupNo.
				if (qi == null || qi.bidPrice == 0) {
					return;
				}

				textView.setText(PriceFormatter.formatPrice(qi.bidPrice, qi.shortCode));
				PriceFormatter.colorizePriceWithBackground(textView, qi.bidPrice, qi.groupNo,
						qi.sessionNo, qi.boardNo);
				return;
			}
			if (field == WatchlistColumns.BID_PRICE_PUT) {// 賣權委買價
				if (item.second == null) {
					return;
				}
				StockDetailCodec.StockDetail qi = quoteInfoByKey.get(item.second);
				TextView textView = (TextView) cell;
				textView.setText("");
				textView.setBackgroundColor(AppConfig.priceBackgroundColor);
				if (qi == null || qi.bidPrice == 0) {
					return;
				}

				textView.setText(PriceFormatter.formatPrice(qi.bidPrice, qi.shortCode));
				PriceFormatter.colorizePriceWithBackground(textView, qi.bidPrice, qi.groupNo,
						qi.sessionNo, qi.boardNo);
				return;
			}
			if (field == WatchlistColumns.ASK_PRICE_CALL) {// 買權委賣價
				if (item.first == null) {
					return;
				}
				StockDetailCodec.StockDetail qi = quoteInfoByKey.get(item.first);
				TextView textView = (TextView) cell;
				textView.setText("");
				textView.setBackgroundColor(AppConfig.priceBackgroundColor);
				if (qi == null || qi.askPrice == 0) {
					return;
				}

				textView.setText(PriceFormatter.formatPrice(qi.askPrice, qi.shortCode));
				PriceFormatter.colorizePriceWithBackground(textView, qi.askPrice, qi.groupNo,
						qi.sessionNo, qi.boardNo);
				return;
			}
			if (field == WatchlistColumns.ASK_PRICE_PUT) {// 賣權委賣價
				if (item.second == null) {
					return;
				}
				StockDetailCodec.StockDetail qi = quoteInfoByKey.get(item.second);
				TextView textView = (TextView) cell;
				textView.setText("");
				textView.setBackgroundColor(AppConfig.priceBackgroundColor);
				if (qi == null || qi.askPrice == 0) {
					return;
				}

				textView.setText(PriceFormatter.formatPrice(qi.askPrice, qi.shortCode));
				PriceFormatter.colorizePriceWithBackground(textView, qi.askPrice, qi.groupNo,
						qi.sessionNo, qi.boardNo);
				return;
			}
			if (field == WatchlistColumns.TOTAL_VOL_CALL) {// 買權總量
				if (item.first == null) {
					return;
				}
				StockDetailCodec.StockDetail qi = quoteInfoByKey.get(item.first);
				TextView textView = (TextView) cell;
				textView.setText("");
				if (qi == null) {
					return;
				}

				textView.setText(AppConfig.groupedNoDecimal.format(qi.closeTime));
				textView.setTextColor(AppConfig.volumeTextColor);
				return;
			}
			if (field == WatchlistColumns.TOTAL_VOL_PUT) {// 賣權總量
				if (item.second == null) {
					return;
				}
				StockDetailCodec.StockDetail qi = quoteInfoByKey.get(item.second);
				TextView textView = (TextView) cell;
				textView.setText("");
				if (qi == null) {
					return;
				}

				textView.setText(AppConfig.groupedNoDecimal.format(qi.closeTime));
				textView.setTextColor(AppConfig.volumeTextColor);
			}
		}
	};

	/**
	 * A long press opens the pressed side's symbol: it selects the row, sends OnStock, and when a
	 * symbol exists also sends Open2031 with the same pager.
	 */
	View.OnLongClickListener rowLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			final KGIListView<ReportRecord.ReportKey>.CellPosition cell = listView.findCellPosition(v);
			if (cell == null || cell.item == null) {
				// Returning false leaves the long press unconsumed when the view is not a list
				// cell or its row has no item.
				return false;
			}
			PagedList<Symbol> pager;
			final Symbol key;
			// With integer division a header of 19 fields gives 9, so columns 10 to 18 pick
			// item.second and columns 0 to 9 pick item.first.
			if (cell.column > WatchlistColumns.HEADER_FIELDS.length / 2) {
				key = cell.item.second;
			} else {
				key = cell.item.first;
			}
			if (key != null) {
				int index = keys.indexOf(key);
				if (index < 0) {
					index = 0;
				}
				pager = new PagedList<Symbol>(keys, index);
				listView.selectPosition(cell.row, false);
				handler.dispatchEvent(handler, ScreenEventType.OnStock, pager);
				handler.dispatchEvent(handler, ScreenEventType.Open2031, pager);
			} else {
				pager = null;
				listView.selectPosition(cell.row, false);
				handler.dispatchEvent(handler, ScreenEventType.OnStock, pager);
			}
			// Returning true consumes the long press, so Android does not also deliver a click for
			// it.
			return true;
		}
	};

	/**
	 * Finds the views from the screen's root, builds columnIndexById and configures the list; rows
	 * and quotes are only supplied later by bind.
	 */
	public FuturesQuoteScreen(ScreenFunction handler) {
		super(handler);

		// notifyScreenChanged supplies the root view that every findViewById lookup below depends
		// on.
		final View rootView = handler.notifyScreenChanged();
		this.infoButton = (ImageButton) rootView.findViewById(R.id.info);
		this.addButton = (ImageButton) rootView.findViewById(R.id.add);
		this.pagination = (Pagination2) rootView.findViewById(R.id.page);
		this.listView = (KGIListView<ReportRecord.ReportKey>) rootView.findViewById(R.id.list);
		this.sfuturesLayout = (LinearLayout) rootView.findViewById(R.id.layout_sfutures);

		// Built here, before any request can be sent, so the update runnables can always map field
		// ids to columns.
		columnIndexById = new HashMap<Long, Integer>();
		final int dataColumnLength = WatchlistColumns.HEADER_FIELDS.length;
		for (int columnIndex = 0; columnIndex < dataColumnLength; columnIndex++) {
			columnIndexById.put(WatchlistColumns.HEADER_FIELDS[columnIndex], columnIndex);
		}

		// Only the add button is shown; it starts disabled and setItem enables it once a symbol is
		// picked.
		this.infoButton.setVisibility(View.GONE);
		this.addButton.setVisibility(View.VISIBLE);
		this.pagination.setVisibility(View.GONE);
		this.sfuturesLayout.setVisibility(View.GONE);

		this.addButton.setImageResource(R.drawable.img_add);
		this.addButton.setTag("+");
		this.addButton.setEnabled(false);
		this.addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Checked again here in case the button is clicked while no symbol is set.
				if (selectedKey != null) {
					FavoriteDialogs.showAddToFavorite(handler, selectedKey);
				}
			}
		});

		// Rows start empty; bind supplies them through setBody.
		this.listView.setBody(null);
		this.listView.clearHeader();
		this.listView.setDrawHeaderBackground(false);
		this.listView.setOnActionListener(actionListener);
		// No frozen columns, no unselecting, the same row may be selected again, and no sorting,
		// so row indexes keep matching quoteResult.items for promptCell and promptItem.
		this.listView.setFreezeCount(0);
		this.listView.setEnableUnselect(false);
		this.listView.setEnableSelectTheSameItem(true);
		this.listView.setEnableSort(false);
		this.listView.setBuilder(cellBuilder);
		this.listView.refreshHeader();
		// Pull-to-refresh is switched off; reloading goes through start instead.
		this.listView.getPullToRefreshListView().setMode(Mode.DISABLED);
		
		// Posted so the horizontal centring runs from the UI queue after the constructor has
		// returned rather than in the middle of setup.
		listView.post(new Runnable() {
			@Override
			public void run() {
				listView.centerHorizontalScroll();
			}
		});
	}

	/**
	 * Sends the snapshot and update requests for all keys and, when fetchUnderlyingPrice is true,
	 * the underlying price request; nothing at all is sent when keys is null or empty. Each
	 * response is parsed off the UI thread and view changes are posted back with runOnUiThread.
	 */
	private void loadQuotes(final boolean fetchUnderlyingPrice) {
		if (keys == null || keys.isEmpty()) {
			return;
		}
		
		// 取得該表的數據資訊
		detailTask.send(PositionMessage2.encode(keys), new KmmRequest.ResponseListener() {
			@Override
			public void onFinish() {

			}

			@Override
			public void onResult(final Packet packet) {
				handler.screen2.runOnWorkerThread(new Runnable() {
					@Override
					public void run() {
						PositionMessage2.PositionRecord quoteDetail = PositionMessage2.decode(packet.payload);

						// The key is rebuilt from type and orderNo so it can match the Symbol keys
						// held in rowByKey and quoteInfoByKey.
						Symbol key = new Symbol(quoteDetail.type, quoteDetail.orderNo);
						ReportRecord.ReportKey row = rowByKey.get(key);
						int scope;
						if (key.equals(row.first)) {
							scope = 1;// Call
						} else if (key.equals(row.second)) {
							scope = 0;// Put
						} else {
							return;
						}

						// An update for a symbol whose snapshot has not arrived yet is dropped,
						// since there is nothing to patch.
						StockDetailCodec.StockDetail cache = quoteInfoByKey.get(key);
						if (cache == null) {
							return;
						}

						// Collects the field ids whose shown value changed, so only those cells
						// are repainted.
						List<Long> updateFields = new ArrayList<Long>();
						if (quoteDetail.flag == -1) {// 狀態為 -1 時以最新價為參考價並清除其餘欄位
							cache.prevClose = quoteDetail.price;
							cache.groupNo = quoteDetail.count;
							cache.sessionNo = quoteDetail.volume;
							cache.boardNo = quoteDetail.bid;
							cache.afterHoursVolume = quoteDetail.high;
							cache.tradeOpenPrice = 0;
							cache.quoteOpenPrice = 0;
							cache.projectedOpenPrice = 0;
							cache.highPrice = 0;
							cache.lowPrice = 0;
							cache.bidPrice = 0;
							cache.askPrice = 0;
							cache.bidVolume = 0;
							cache.askVolume = 0;
							cache.dealPrice = 0;
							cache.amount = 0;
							cache.volume = 0;
							cache.volumeSide = 0;
							cache.closeTime = 0;
							cache.lastTradeTime = 0;
							cache.lastTradeVolume = 0;
							cache.quoteState = 0;
							cache.lastTradePrice = 0;
							cache.openInterestChange = 0;
							cache.bidCount = 0;
							cache.askCount = 0;
							cache.tradeCount = 0;
							cache.upCount = 0;
							cache.downCount = 0;
							cache.flatCount = 0;
							cache.buyVolume = 0;
							cache.sellVolume = 0;
							cache.projectedPrice = 0;
							cache.marketShare = 0;
							cache.settlePrice = 0;
							cache.openInterest = 0;
							cache.changeDays = 0;
							cache.avgPrice = 0;
														
							// Every display column of that side is queued, because all the shown
							// values have just been reset.
							updateFields.add(scope == 1 ? WatchlistColumns.BID_PRICE_CALL :
								WatchlistColumns.BID_PRICE_PUT);// 委買價
							updateFields.add(scope == 1 ? WatchlistColumns.ASK_PRICE_CALL :
								WatchlistColumns.ASK_PRICE_PUT);// 委賣價
							updateFields.add(scope == 1 ? WatchlistColumns.DEAL_PRICE_CALL :
								WatchlistColumns.DEAL_PRICE_PUT);// 成交價
							updateFields.add(scope == 1 ? WatchlistColumns.CHANGE_CALL :
								WatchlistColumns.CHANGE_PUT);// 漲跌價
							updateFields.add(scope == 1 ? WatchlistColumns.TOTAL_VOL_CALL :
								WatchlistColumns.TOTAL_VOL_PUT);// 總量
							updateFields.add(scope == 1 ? WatchlistColumns.CHANGE_RANGE_CALL :
								WatchlistColumns.CHANGE_RANGE_PUT);// 漲跌幅
							updateFields.add(scope == 1 ? WatchlistColumns.BID_VOL_CALL :
								WatchlistColumns.BID_VOL_PUT);// 買進量
							updateFields.add(scope == 1 ? WatchlistColumns.ASK_VOL_CALL :
								WatchlistColumns.ASK_VOL_PUT);// 賣出量
							updateFields.add(scope == 1 ? WatchlistColumns.AVG_CALL :
								WatchlistColumns.AVG_PUT);// 均價
						} else {
							// Fields that no column shows are stored without queuing a repaint;
							// only bid, ask, both volumes, deal price, total and average queue
							// columns.
							if (cache.tradeOpenPrice != quoteDetail.price) {
								cache.tradeOpenPrice = quoteDetail.price;
							}
							if (cache.highPrice != quoteDetail.volume) {
								cache.highPrice = quoteDetail.volume;
							}
							if (cache.lowPrice != quoteDetail.bid) {
								cache.lowPrice = quoteDetail.bid;
							}
							if (cache.bidPrice != quoteDetail.bidPrice) {
								cache.bidPrice = quoteDetail.bidPrice;
								updateFields.add(scope == 1 ? WatchlistColumns.BID_PRICE_CALL
										: WatchlistColumns.BID_PRICE_PUT);// 委買價
							}
							if (cache.askPrice != quoteDetail.askPrice) {
								cache.askPrice = quoteDetail.askPrice;
								updateFields.add(scope == 1 ? WatchlistColumns.ASK_PRICE_CALL
										: WatchlistColumns.ASK_PRICE_PUT);// 委賣價
							}
							if (cache.bidVolume != quoteDetail.bidVolume) {
								cache.bidVolume = quoteDetail.bidVolume;
								updateFields.add(scope == 1 ? WatchlistColumns.BID_VOL_CALL
										: WatchlistColumns.BID_VOL_PUT);// 買進量
							}
							if (cache.askVolume != quoteDetail.askVolume) {
								cache.askVolume = quoteDetail.askVolume;
								updateFields.add(scope == 1 ? WatchlistColumns.ASK_VOL_CALL
										: WatchlistColumns.ASK_VOL_PUT);// 賣出量
							}
							// A new dealPrice also changes the change and percent cells, which are
							// computed from it, so three columns are queued.
							if (cache.dealPrice != quoteDetail.count) {
								cache.dealPrice = quoteDetail.count;
								updateFields.add(scope == 1 ? WatchlistColumns.DEAL_PRICE_CALL
										: WatchlistColumns.DEAL_PRICE_PUT);// 成交價
								updateFields.add(scope == 1 ? WatchlistColumns.CHANGE_CALL
										: WatchlistColumns.CHANGE_PUT);// 漲跌價
								updateFields.add(scope == 1 ? WatchlistColumns.CHANGE_RANGE_CALL
										: WatchlistColumns.CHANGE_RANGE_PUT);// 漲跌幅
							}
							if (cache.amount != quoteDetail.flags) {
								cache.amount = quoteDetail.flags;
							}
							// 最高兩位元為旗標，其餘為數值
							byte flagValue = (byte) (quoteDetail.packedVolume >>> 62);
							// flagValue is the top two bits taken with unsigned >>> 62, so it is
							// always 0 to 3, and the mask keeps the low 62 bits; top bits 01 over
							// low bits 500 give side 1 and volume 500. A change in either part
							// rewrites both.
							if (cache.volume != (quoteDetail.packedVolume & 0x3FFFFFFFFFFFFFFFL) || cache.volumeSide != flagValue) {
								cache.volume = (quoteDetail.packedVolume & 0x3FFFFFFFFFFFFFFFL);
								cache.volumeSide = flagValue;
							}
							if (cache.closeTime != quoteDetail.high) {
								cache.closeTime = quoteDetail.high;
								updateFields.add(scope == 1 ? WatchlistColumns.TOTAL_VOL_CALL
										: WatchlistColumns.TOTAL_VOL_PUT);// 總量
							}
							// quoteState copies the record's flag; a flag of -1 takes the reset
							// branch above instead.
							if (cache.quoteState != quoteDetail.flag) {
								cache.quoteState = quoteDetail.flag;
							}
							if (cache.avgPrice != quoteDetail.unitCount) {
								cache.avgPrice = quoteDetail.unitCount;
								updateFields.add(scope == 1 ? WatchlistColumns.AVG_CALL
											: WatchlistColumns.AVG_PUT);// 均價
							}
						}

						// The repaint is posted to the UI thread; row is the ReportKey object, and
						// a queued field id not found in columnIndexById is skipped.
						handler.screen2.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								for (int index = 0, length = updateFields.size();
										index < length; index++) {
									Integer columnIndex = columnIndexById.get(updateFields.get(index));
									if (columnIndex != null) {
										listView.promptItem(row, columnIndex.intValue());//只更新指定欄位
									}
								}
							}
						});
					}
				});
			}
		});

		/**
		 * 期貨、選擇權報價詳細資料
		 */
		quoteTask.send(StockDetailCodec.serializeList(keys), new KmmRequest.ResponseListener() {
			@Override
			public void onFinish() {
			}

			@Override
			public void onResult(final Packet packet) {
				// Parsing runs on WorkerPool; each item is stored under Symbol(kind, codeText),
				// which must equal the symbols in keys for layoutItem to find it.
				WorkerPool.execute(new Runnable() {
					@Override
					public void run() {
						StockDetailCodec.StockDetailList list = StockDetailCodec.parse(
								packet.payload);
						for (int i = 0, length = list.items.size(); i < length; i++) {
							StockDetailCodec.StockDetail item = list.items.get(i);
							quoteInfoByKey.put(new Symbol(item.kind, item.codeText), item);
						}
						final int columnLength = WatchlistColumns.HEADER_FIELDS.length;
						handler.screen2.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Every cell of every row is redrawn with change prompting turned
								// off, then prompting is turned back on for the incremental
								// updates that follow.
								listView.setEnableCellChangedPrompt(false);
								for (int row = 0, rows = quoteResult.items.size();
										row < rows; row++) {
									for (int column = 0; column < columnLength; column++) {
										listView.promptCell(row, column, true);
									}
								}
								listView.setEnableCellChangedPrompt(true);
							}
						});
					}
				});
			}
		});

		// 取得標的目前最新現價
		if (!fetchUnderlyingPrice) {
			// start passes false, so a reload keeps the current centerIndex instead of fetching
			// the underlying again.
			return;
		}
		// The underlying is named by the page source's status and text.
		priceTask.send(StockDetailCodec.serialize(new Symbol(
				quoteResult.status, quoteResult.text)), new KmmRequest.ResponseListener() {
			@Override
			public void onFinish() {

			}

			@Override
			public void onResult(final Packet packet) {
				WorkerPool.execute(new Runnable() {
					@Override
					public void run() {
						StockDetailCodec.StockDetailList list = StockDetailCodec.parse(
								packet.payload);
						// An empty reply leaves centerIndex unchanged.
						if (list.items.isEmpty()) {
							return;
						}

						StockDetailCodec.StockDetail item =
								list.items.get(0);
						// Falls back to groupNo when there is no deal price yet, then decodes the
						// price so it can be compared with each row's id divided by 1000.
						final double referencePrice = PriceFormatter.decodePrice(item.dealPrice != 0 ?
								item.dealPrice :
								item.groupNo, item.shortCode);

						// Picks the row whose strike is closest; the strict less-than keeps the
						// earlier row on ties. A reference of 9520 against strikes 9400, 9500 and
						// 9600 gives distances 120, 20 and 80, so row 1 wins; with no rows it
						// stays 0.
						int nearestRow = 0;
						double distance = Double.POSITIVE_INFINITY;
						for (int row = 0, rows = quoteResult.items.size(); row < rows; row++) {
							double difference = Math.abs(
									referencePrice - (quoteResult.items.get(row).id / 1000d));
							if (difference < distance) {
								nearestRow = row;
								distance = difference;
							}
						}
						centerIndex = nearestRow;
						handler.screen2.activity.runOnUiThread(new Runnable() {
							// 前面都是在子執行緒做運算，由這裡再重新回到原本的執行緒畫面來
							@Override
							public void run() {
								// Redraws only the strike cell of the new centre row so its
								// highlight colour shows, then scrolls that row to the vertical
								// middle.
								listView.promptCell(centerIndex, columnIndexById.get(
											WatchlistColumns.STRIKE).intValue(),
										false);
								listView.setCenterVertical(centerIndex);
							}
						});
					}
				});
			}
		});
	}

	@Override
	public void stop() {
		this.quoteTask.reset();
		this.detailTask.reset();
		this.priceTask.reset();
	}

	@Override
	public void bind(NamedRef page) {
		handler.dispatchEvent(handler, ScreenEventType.OnStock, null);
		this.selectedKey = null;
		this.stop();
		this.addButton.setEnabled(false);

		this.centerIndex = -1;
		// A fresh map makes cells draw blank until the new snapshot arrives, instead of showing
		// quotes from the previous page.
		this.quoteInfoByKey = new HashMap<Symbol, StockDetailCodec.StockDetail>();
		this.pageParam = page;
		// page.route must be a CaPageLoader, otherwise the cast throws ClassCastException.
		this.quoteResult = ((CaPageLoader) page.route).source;
		listView.setBody(quoteResult.items);
		listView.centerHorizontalScroll();
		
		//取得明細
		this.rowByKey = new HashMap<Symbol, ReportRecord.ReportKey>();
		final List<Symbol> keys = new ArrayList<Symbol>();
		// Each row adds its call symbol and then its put symbol when present; three full rows give
		// six keys ordered call, put for each row, and a missing side is simply skipped.
		for (int index = 0, length = quoteResult.items.size(); index < length; index++) {
			ReportRecord.ReportKey item = quoteResult.items.get(index);
			if (item.first != null) {
				keys.add(item.first);
				rowByKey.put(item.first, item);
			}
			if (item.second != null) {
				keys.add(item.second);
				rowByKey.put(item.second, item);
			}
		}
		this.keys = keys;
		// true also fetches the underlying price so the strike nearest to it is highlighted and
		// centred.
		loadQuotes(true);
	}

	@Override
	public boolean onEvent(ScreenEventType type, Object data) {
		return false;
	}

	@Override
	public void start() {
		loadQuotes(false);
	}

	@Override
	public boolean canGoBack() {
		return false;
	}
}
