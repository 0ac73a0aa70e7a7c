/*
 * Shows a one-year table of daily fields for a symbol in eleven columns: date, close, high, low,
 * open, average, change, change percent, buy volume, sell volume and volume. An OnStock event
 * stores the symbol source. destroy asks that source for its current item, and loadBody sends one
 * history request whose reply BodyLoadCallback stores in summary and in the list body. layoutItem
 * draws each cell from the summary and the entry, comparing each day with item.next for colour and
 * change. getFlags, getLayoutWidth and clearList all reset the shared request.
 */
package com.teltanor.etrade.th.screen.function;

import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.teltanor.core.time.CalendarDate;
import com.teltanor.component.ItemLayoutHelper;
import com.teltanor.component.KGIListView;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.DensityUtil;
import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.common.WatchlistColumns;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.AccountSummaryPacket;
import com.teltanor.etrade.th.screen.FunctionScreen;

import java.util.Calendar;

public final class QuoteFieldsPage extends ScreenFunction {
	KGIListView listView;
	/**
	 * Header of the last accepted reply; its flags scale every price column, and until it is set
	 * layoutItem draws nothing.
	 */
	AccountSummaryPacket.Header summary;
	private PagedList<Symbol> source;
	/**
	 * One request object is reused for every symbol; clearList resets it before each new send.
	 */
	AccountSummaryPacket request = new AccountSummaryPacket(screen2.activity, screen2.screenType);
	/**
	 * The symbol last requested; BodyLoadCallback matches each reply against it.
	 */
	Symbol currentItem;

	public QuoteFieldsPage(FunctionScreen screen, ViewGroup container, Object tag) {
		super(screen, container, tag);
		// hideKeyboard inflates the layout and sets listView, so listView can be used only after
		// this line.
		rootView3 = this.hideKeyboard();
	}

	@Override
	protected boolean consumeEvent(ScreenFunction screen2a, ScreenEvent.ScreenEventType eventType, Object tag) {
		if (eventType == ScreenEvent.ScreenEventType.OnStock) {
			if (tag != null) {
				PagedList<Symbol> item = (PagedList<Symbol>) tag;
				// When canLink is false, the page keeps item.copy() instead of the sender's own
				// list.
				if (!this.screen2.canLink(this , screen2a)) {
					source = item.copy();
				} else {
					source = item;
				}
			}
			// OnStock is consumed even with a null tag; every other event type returns false.
			return true;
		}
		return false;
	};

	private final ItemLayoutHelper<AccountSummaryPacket.Entry> builder = new ItemLayoutHelper() {
		@Override
		public int[] getOffsets() {
			// Eleven widths: 80dp for the date column and 90dp for each of the ten others. The
			// length must match getCount and the header labels.
			return new int[] { DensityUtil.dpToPx(screen2.activity, 80), DensityUtil.dpToPx(screen2.activity, 90), DensityUtil.dpToPx(screen2.activity, 90),
					DensityUtil.dpToPx(screen2.activity, 90), DensityUtil.dpToPx(screen2.activity, 90), DensityUtil.dpToPx(screen2.activity, 90),
					DensityUtil.dpToPx(screen2.activity, 90), DensityUtil.dpToPx(screen2.activity, 90), DensityUtil.dpToPx(screen2.activity, 90),
					DensityUtil.dpToPx(screen2.activity, 90), DensityUtil.dpToPx(screen2.activity, 90) };
		}

		@Override
		public int getCount() {
			return 11;
		}

		@Override
		public int getRowCount() {
			return DensityUtil.dpToPx(screen2.activity, WatchlistColumns.WIDTH_LARGE);
		}

		@Override
		public int getColumnCount() {
			return DensityUtil.dpToPx(screen2.activity, WatchlistColumns.WIDTH_XLARGE);
		}

		@Override
		public int indexOf(Object rowTag, Object cellTag, int columnNo) {
			return 0;
		}

		@Override
		public View[] getChildren() {
			// Header cells are in the same order as the columns that layoutItem fills.
			TextView[] views = new TextView[11];
			int[] labels = new int[] { R.string.quote_p4_v2_field_date, R.string.quote_p4_v2_field_close_price, R.string.quote_p4_v2_field_high_price,
					R.string.quote_p4_v2_field_low_price, R.string.quote_p4_v2_field_open_price, R.string.quote_p4_v2_field_avg_price,
					R.string.quote_p4_v2_field_change, R.string.quote_p4_v2_field_change_p, R.string.quote_p4_v2_field_buy_vol, R.string.quote_p4_v2_field_sell_vol,
					R.string.quote_p4_v2_field_vol };
			for (int i = 0; i < labels.length; ++i) {
				TextView view = new TextView(screen2.activity);
				view.setText(labels[i]);
				view.setGravity(Gravity.CENTER);
				view.setTextColor(0xFFC6C6C6);
				views[i] = view;
			}

			return views;
		}

		@Override
		public View[] getChildrenAt(int count) {
			View[] columns = new View[count];
			for (int i = 0; i < columns.length; ++i) {
				TextView view = new TextView(screen2.activity);
				view.setTextColor(Color.WHITE);
				// Only column 0, the date, is left-aligned; the rest are right-aligned.
				view.setGravity(0 + i == 0 ? Gravity.LEFT | Gravity.CENTER_VERTICAL : Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				columns[i] = view;
			}
			return columns;
		}

		@Override
		public void layoutItem(View base, int rowNo, int columnNo, Object cellTag) {
			AccountSummaryPacket.Entry item = (AccountSummaryPacket.Entry) cellTag;
			if (summary == null)
				return;
			if (columnNo == 0) {
				((TextView) base).setText(item.date.toSlashString());
			} else if (columnNo == 1) {
				TextView time = (TextView) base;
				time.setText("");
				// A zero value leaves the cell blank; columns 1 to 5 show qty, side, price,
				// orderNo and status under the close, high, low, open and average headers, each
				// scaled by summary.flags.
				if (item == null || item.qty == 0)
					return;
				time.setText(PriceFormatter.formatPrice(item.qty, summary.flags));
				// Each of these cells is coloured by qty against the next entry's qty; with no
				// next entry, qty is compared with itself.
				PriceFormatter.colorizePriceWithBackground(time, item.qty, item.next != null ? item.next.qty : item.qty, 0, 0);
			} else if (columnNo == 2) {
				TextView time = (TextView) base;
				time.setText("");
				if (item == null || item.side == 0)
					return;
				time.setText(PriceFormatter.formatPrice(item.side, summary.flags));
				PriceFormatter.colorizePriceWithBackground(time, item.qty, item.next != null ? item.next.qty : item.qty, 0, 0);
			} else if (columnNo == 3) {
				TextView time = (TextView) base;
				time.setText("");
				if (item == null || item.price == 0)
					return;
				time.setText(PriceFormatter.formatPrice(item.price, summary.flags));
				PriceFormatter.colorizePriceWithBackground(time, item.qty, item.next != null ? item.next.qty : item.qty, 0, 0);
			} else if (columnNo == 4) {
				TextView time = (TextView) base;
				time.setText("");
				if (item == null || item.orderNo == 0)
					return;
				time.setText(PriceFormatter.formatPrice(item.orderNo, summary.flags));
				PriceFormatter.colorizePriceWithBackground(time, item.qty, item.next != null ? item.next.qty : item.qty, 0, 0);
			} else if (columnNo == 5) {
				TextView time = (TextView) base;
				time.setText("");
				if (item == null || item.status == 0)
					return;
				time.setText(PriceFormatter.formatPrice(item.status, summary.flags));
				PriceFormatter.colorizePriceWithBackground(time, item.qty, item.next != null ? item.next.qty : item.qty, 0, 0);
			} else if (columnNo == 6) {
				TextView time = (TextView) base;
				time.setText("");
				if (item == null || item.qty == 0 || item.next == null)
					return;
				// Example: qty 1050 and next.qty 1000 give a change of 50, shown as ▲ followed by
				// 50 formatted with summary.flags; a fall gets ▼, and equal values get no arrow.
				int change = item.qty - item.next.qty;
				int amount = Math.abs(change);
				String text = PriceFormatter.formatPrice(amount, summary.flags);
				if (change > 0)
					text = "\u25B2" + text;
				else if (change < 0)
					text = "\u25BC" + text;
				time.setText(text);
				PriceFormatter.colorizePriceWithBackground(time, item.qty, item.next != null ? item.next.qty : item.qty, 0, 0);
			} else if (columnNo == 7) {
				TextView time = (TextView) base;
				time.setText("");
				if (item == null || item.qty == 0 || item.next == null)
					return;
				// Example: qty 1050 and next.qty 1000 give 50 / 1000 × 100 = 5.0 and a "+" prefix;
				// Math.abs keeps the sign of the change, so a fall shows the formatter's own
				// minus.
				float percent = (float) (item.qty - item.next.qty) / Math.abs(item.next.qty) * 100f;
				String text = AppConfig.grouped2Decimals.format(percent) + "%";
				if (item.qty > item.next.qty) {
					text = "+" + text;
				}
				time.setText(text);
				PriceFormatter.colorizePriceWithBackground(time, item.qty, item.next != null ? item.next.qty : item.qty, 0, 0);
			} else if (columnNo == 8) {
				TextView time = (TextView) base;
				time.setText("");
				if (item == null)
					return;
				time.setText(AppConfig.groupedNoDecimal.format(item.fee));
				// The buy and sell volume columns use fixed colours instead of the day-on-day
				// colour.
				time.setTextColor(AppConfig.buyVolumeColor);
			} else if (columnNo == 9) {
				TextView time = (TextView) base;
				time.setText("");
				if (item == null)
					return;
				time.setText(AppConfig.groupedNoDecimal.format(item.netAmount));
				time.setTextColor(AppConfig.sellVolumeColor);
			} else if (columnNo == 10) {
				TextView time = (TextView) base;
				time.setText("");
				if (item == null)
					return;
				time.setText(AppConfig.groupedNoDecimal.format(item.amount));
				PriceFormatter.colorizePriceWithBackground(time, item.qty, item.next != null ? item.next.qty : item.qty, 0, 0);
			}
		}
	};

	@Override
	public void getFlags() {
		// Only resets the request; no new one is sent here.
		request.reset();
	}

	@Override
	protected void getLayoutWidth() {
		request.reset();
	}

	/**
	 * Empties the table and drops summary and currentItem, so layoutItem draws nothing until a new
	 * reply is stored.
	 */
	public void clearList() {
		currentItem = null;
		summary = null;
		listView.setBody(null);
		request.reset();
	}

	@Override
	protected View hideKeyboard() {
		View mainLayout = LayoutInflater.from(screen2.activity).inflate(R.layout.function_2031_p4_v2, container2, false);
		listView = (KGIListView) mainLayout.findViewById(R.id.list);
		listView.setBuilder(builder);
		// Sorting, selection, change prompts and pull-to-refresh are all turned off for this
		// table.
		listView.setEnableSort(false);
		listView.setEnableSelect(false);
		listView.setEnableCellChangedPrompt(false);
		listView.setFreezeCount(1);
		listView.setDrawHeaderBackground(true);
		listView.getPullToRefreshListView().setMode(Mode.DISABLED);
		listView.refreshHeader();
		return mainLayout;
	}

	@Override
	protected void destroy() {
		if (source != null) {
			// Loads whatever item the source reports as current; with no source, nothing is
			// loaded.
			source.current(new PagedList.ItemCallback() {
				@Override
				public void onItem(Object item) {
					loadBody((Symbol) item);
				}
			});
		}
	}

	private void loadBody(final Symbol item) {
		// && binds tighter than ||, so this returns for a null item, or when loaded is set and the
		// item equals currentItem.
		if (item == null || loaded && item.equals(currentItem))
			return;
		clearList();
		currentItem = item;
		// request one year of daily history ending yesterday
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DATE, -1);
		CalendarDate end = new CalendarDate(start);
		// start is shifted a second time, so begin is built from a date one year before end.
		start.add(Calendar.YEAR, -1);
		CalendarDate begin = new CalendarDate(start);
		request.send(AccountSummaryPacket.build(item, begin, end), new BodyLoadCallback(QuoteFieldsPage.this));
	}
}
