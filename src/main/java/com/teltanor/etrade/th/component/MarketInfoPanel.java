/*
 * Drives a small market panel for the index in AppConfig.indexSet: a price line with change and
 * percentage, a traded value, and a status line that rotates through trading-status codes. The
 * constructor's init keeps the candidate status keys found in the session code table, then sends
 * up to three requests whose replies are decoded off the UI thread and applied on it. A profile
 * reply updates status flags, a stock detail reply sets currentStock, and position replies update
 * its prices. All panel state is read and written on the UI thread, and refreshTitle or
 * refreshPrice with a null view redraws every view made by createView; release stops the rotation
 * thread and resets the requests.
 */
package com.teltanor.etrade.th.component;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.AmountFormatter;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.common.TradeStatusStrings;
import com.teltanor.etrade.th.records.CodeTablePacket;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.PositionMessage2;
import com.teltanor.etrade.th.records.ProfileCodec;
import com.teltanor.etrade.th.records.StockDetailCodec;
import com.teltanor.etrade.th.screen.FunctionScreen;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class MarketInfoPanel {
	/** 傳入screen，可以取得context **/
	FunctionScreen screen;

	private PositionMessage2 indexFetcher;
	/**
	 * Created in init only when at least one status key survives, like refreshThread; release
	 * checks both for null.
	 */
	private ProfileCodec stockFetcher;
	private StockDetailCodec stockLoader;
	private Thread refreshThread;
	/**
	 * Every view made by createView, redrawn together when a refresh method gets a null view.
	 */
	private List<View> views = new ArrayList<View>();

	public MarketInfoPanel(FunctionScreen screen) {
		this.screen = screen;
		init();
	}

	/**
	 * Builds the display entry for a key: type 0 is labelled SET, type 2 with codes 01 to 07 gets
	 * its own label, and anything else an empty name. Example: key (2, "05") gives the name "TXI".
	 */
	private static CodeTablePacket.Code buildKeyInfo(SymbolKey info) {
		CodeTablePacket.Code code = new CodeTablePacket.Code();
		code.type = info.type;
		code.code = info.code;
		code.name = info.type == 0 ? "SET"
				: (info.type == 2) && (info.code.equals("01")) ? "TXE"
				: (info.type == 2) && (info.code.equals("02")) ? "TXM"
				: (info.type == 2) && (info.code.equals("03")) ? "TXC"
				: (info.type == 2) && (info.code.equals("04")) ? "TXR"
				: (info.type == 2) && (info.code.equals("05")) ? "TXI"
				: (info.type == 2) && (info.code.equals("06")) ? "TXS"
				: (info.type == 2) && (info.code.equals("07")) ? "TXA"
				: "";
		// -1 until a code-table entry supplies the real flag; keys that never get one are removed
		// by init.
		code.flag = -1;
		return code;
	}

	/** 是Map的key，保存在List中可以控制Map的順序 **/
	final class SymbolKey {
		public String code;
		public byte type;

		public SymbolKey(byte type, String code) {
			this.type = type;
			this.code = code;
		}

		public final boolean equals(Object object) {
			// A null or non-SymbolKey argument is never equal.
			if (!(object instanceof SymbolKey))
				return false;
			SymbolKey key = (SymbolKey)object;
			// The argument's code must not be null. Matching on type and code lets a fresh key
			// built from code-table or reply data find the entry stored in init.
			return key.type == this.type && key.code.equals(this.code);
		}

		public final int hashCode() {
			// 所有key同一hash，比對交給equals
			return 0;
		}
	}

	/**
	 * Display state per kept key: the name from buildKeyInfo and the flag from the code table or a
	 * profile reply.
	 */
	Map<SymbolKey, CodeTablePacket.Code> holders = new HashMap<SymbolKey, CodeTablePacket.Code>();
	/**
	 * Index into keys of the status now shown; -1 when no key survived init, which makes
	 * refreshTitle do nothing.
	 */
	int currentIndex;
	List<SymbolKey> keys = new ArrayList<SymbolKey>();

	/**
	 * 從code列表先預設一個可能需要顯示的空collection，使用到的時候再從service去填東西
	 */
	private void init() {
		// Seven candidates are added in rotation order: type 0 with an empty code first, then
		// type-2 codes 05, 06, 04, 02, 03 and 07.
		SymbolKey key = new SymbolKey((byte)0, "");
		this.keys.add(key);
		this.holders.put(key, buildKeyInfo(key));

		key = new SymbolKey((byte)2, "05");
		this.keys.add(key);
		this.holders.put(key, buildKeyInfo(key));

		key = new SymbolKey((byte)2, "06");
		this.keys.add(key);
		this.holders.put(key, buildKeyInfo(key));

		key = new SymbolKey((byte)2, "04");
		this.keys.add(key);
		this.holders.put(key, buildKeyInfo(key));

		key = new SymbolKey((byte)2, "02");
		this.keys.add(key);
		this.holders.put(key, buildKeyInfo(key));

		key = new SymbolKey((byte)2, "03");
		this.keys.add(key);
		this.holders.put(key, buildKeyInfo(key));

		key = new SymbolKey((byte)2, "07");
		this.keys.add(key);
		this.holders.put(key, buildKeyInfo(key));

		// Records which candidates appear in the session's code table; each one found takes the
		// table's flag.
		Map flags = new HashMap();
		List<CodeTablePacket.Code> codes = SessionState.getInstance().codeTable.codes;
		int i = 0; for (int count = codes.size() ;i < count; i++) {
			CodeTablePacket.Code code = (CodeTablePacket.Code)codes.get(i);
			key = new SymbolKey(code.type, code.code);
			CodeTablePacket.Code holder = this.holders.get(key);
			if (holder != null) {
				holder.flag = code.flag;
				flags.put(key, Boolean.TRUE);
			}
		}

		// Walking backwards means removing index j never shifts the lower indexes still to visit.
		// Example: with keys 0 to 6 and only 0 and 2 found, 6, 5, 4, 3 and 1 are dropped, leaving
		// two keys.
		for (int j = this.keys.size() - 1; j >= 0; j--) {
			key = this.keys.get(j);
			Boolean flag = (Boolean)flags.get(key);
			if (flag == null) {
				this.keys.remove(j);
				this.holders.remove(key);
			}
		}

		if (this.keys.isEmpty()) {
			this.currentIndex = -1;
		} else {
			this.currentIndex = 0;

			// Shows the first status at once instead of after the first ten-second tick; the
			// rotation thread and profile request exist only when there is a key to show.
			refreshTitle(null);
			this.refreshThread = new RefreshThread();
			this.refreshThread.start();
			this.stockFetcher = new ProfileCodec(this.screen.activity, this.screen.screenType);
			// Each detail entry in the profile reply whose kind and name match a kept key
			// overwrites that key's flag and redraws the current title.
			this.stockFetcher.send(ProfileCodec.encodeEmptyProfile(), new KmmRequest.ResponseListener() {
				public final void onFinish() {
				}

				public final void onResult(final Packet packet) {

					MarketInfoPanel.this.screen.runOnWorkerThread(new Runnable() {
						public final void run() {
							final ProfileCodec.ProfileRecord record = ProfileCodec.parseProfile(packet.payload);
							MarketInfoPanel.this.screen.activity.runOnUiThread(new Runnable() {
								public final void run() {
									Iterator listIterator = record.details.iterator();
									while(listIterator.hasNext()) {
										ProfileCodec.DetailEntry detailEntry = (ProfileCodec.DetailEntry)listIterator.next();
										MarketInfoPanel.SymbolKey key = new MarketInfoPanel.SymbolKey(detailEntry.kind, detailEntry.name);
										CodeTablePacket.Code code = MarketInfoPanel.this.holders.get(key);
										if (code != null) {
											code.flag = detailEntry.status;
											refreshTitle(null);
										}
									}
								}
							});
						}
					});
				}
			});
		}

		// Price updates for the index; replies that arrive before the stock detail reply has set
		// currentStock are dropped.
		this.indexFetcher = new PositionMessage2(this.screen.activity, this.screen.screenType);
		this.indexFetcher.send(PositionMessage2.encode(AppConfig.indexSet), new KmmRequest.ResponseListener() {
			public final void onFinish() {
			}

			public final void onResult(final Packet packet) {
				MarketInfoPanel.this.screen.runOnWorkerThread(new Runnable() {
					public final void run() {
						final PositionMessage2.PositionRecord record = PositionMessage2.decode(packet.payload);
						MarketInfoPanel.this.screen.activity.runOnUiThread(new Runnable() {
							public final void run() {
								if (MarketInfoPanel.this.currentStock == null) {
									return;
								}

								// A record flag of -1 updates the reference fields and clears
								// dealPrice/amount. refreshPrice then shows the price as groupNo with
								// no change.
								if (record.flag == -1) {
									MarketInfoPanel.this.currentStock.groupNo = record.count;
									MarketInfoPanel.this.currentStock.sessionNo = record.volume;
									MarketInfoPanel.this.currentStock.boardNo = record.bid;
									MarketInfoPanel.this.currentStock.dealPrice = 0;
									MarketInfoPanel.this.currentStock.amount = 0;
								} else {
									// Otherwise only the last price and the amount change, taken
									// from count and flags.
									MarketInfoPanel.this.currentStock.dealPrice = record.count;
									MarketInfoPanel.this.currentStock.amount = record.flags;
								}
								refreshPrice(null);
							}
						});
					}
				});
			}
		});

		// Loads the detail record for the same index; its first item becomes currentStock, which
		// refreshPrice and the position handler need.
		this.stockLoader = new StockDetailCodec(this.screen.activity, this.screen.screenType);
		this.stockLoader.send(StockDetailCodec.serialize(AppConfig.indexSet), new KmmRequest.ResponseListener() {
			public final void onFinish() {
			}

			public final void onResult(final Packet packet) {

				WorkerPool.execute(new Runnable() {
					public final void run() {
						final StockDetailCodec.StockDetailList list = StockDetailCodec.parse(packet.payload);
						MarketInfoPanel.this.screen.activity.runOnUiThread(new Runnable() {
							public final void run() {
								// An empty list leaves currentStock as it was, so the price views
								// stay unchanged.
								if (list.items.isEmpty()) {
									return;
								}

								MarketInfoPanel.this.currentStock = (StockDetailCodec.StockDetail)list.items.get(0);
								refreshPrice(null);
							}
						});
					}
				});
			}
		});
	}

	/** 市場資訊用的ViewHolder **/
	final class ViewHolder {
		public TextView symbolView; // 股票代碼
		public TextView priceView; // 成交價
		public TextView valueView; // 成交金額
		public TextView statusView; // 交易狀態
	}

	/**
	 * Null until the first non-empty stock detail reply; written only on the UI thread by the
	 * reply handlers in init.
	 */
	StockDetailCodec.StockDetail currentStock;

	/**
	 * Inflates one panel view and attaches its ViewHolder as the tag that the refresh methods read
	 * back. It is filled with whatever data is already loaded and registered for bulk updates
	 * until removeView or release.
	 */
	public final View createView(ViewGroup container) {
		View viewObject = LayoutInflater.from(this.screen.activity).inflate(R.layout.component_marketinfo, container, false);

		ViewHolder viewHolder = new ViewHolder();
		viewHolder.symbolView = (TextView)viewObject.findViewById(R.id.tv_symbol);
		viewHolder.priceView = (TextView)viewObject.findViewById(R.id.tv_price);
		viewHolder.valueView = (TextView)viewObject.findViewById(R.id.tv_value);
		viewHolder.statusView = (TextView)viewObject.findViewById(R.id.tv_status);
		viewHolder.symbolView.setText(AppConfig.indexSet.text);

		viewObject.setTag(viewHolder);
		// Each call returns early if its data is not loaded yet; later replies reach this view
		// through the views list.
		refreshPrice(viewObject);
		refreshTitle(viewObject);
		views.add(viewObject);
		return viewObject;
	}

	/** 刷相應的交易狀態 **/
	final void refreshTitle(View view) {
		if (this.currentIndex < 0) {
			return;
		}

		SymbolKey key = this.keys.get(this.currentIndex);
		CodeTablePacket.Code sourceCode = (CodeTablePacket.Code)this.holders.get(key);
		String statusText = TradeStatusStrings.getTradeStatusText(this.screen.activity, sourceCode.type, sourceCode.flag);
		// Type 0 is labelled with the index's own text, other types with their buildKeyInfo name.
		// Example: key (2, "05") gives "TXI:" followed by the status text.
		String title = sourceCode.type == 0 ? AppConfig.indexSet.text + ":" + statusText : sourceCode.name + ":" + statusText;

		// A null view means redraw every registered view.
		if (view == null) {
			int i = 0; for( int size = views.size() ;i < size; i++) {
				view = views.get(i);
				ViewHolder holder = (ViewHolder)view.getTag();
				holder.statusView.setText(title);
			}
		} else {
			ViewHolder holder = (ViewHolder)view.getTag();
			holder.statusView.setText(title);
		}
	}

	/** 更新價差欄 **/
	final void refreshPrice(View view) {
		if (currentStock == null)
			return;

		int color = AppConfig.priceFlatColor;

		// Falls back to groupNo when there is no last price (dealPrice 0), which gives a zero change.
		int price = (this.currentStock.dealPrice == 0) ? this.currentStock.groupNo : this.currentStock.dealPrice;
		String priceText = PriceFormatter.formatPrice(price, this.currentStock.shortCode);

		// Example: groupNo 1000 and dealPrice 1025 give price 1025, the up color, a change of 25
		// shown with ▲, and 25 / 1000 * 100 = 2.5 as the percentage before formatting. With
		// groupNo 0 the no-reference color is used, the percentage is 0 and the change suffix is
		// left off.
		if (this.currentStock.groupNo == 0) {
			color = AppConfig.priceNoRefColor;
		} else if (price > this.currentStock.groupNo) {
			color = AppConfig.priceUpColor;
		} else if (price < this.currentStock.groupNo) {
			color = AppConfig.priceDownColor;
		}

		int diff = price - this.currentStock.groupNo;
		String diffText = PriceFormatter.formatPrice(Math.abs(diff), currentStock.shortCode);
		// A zero change gets no arrow.
		if (diff > 0) {
			diffText = "▲" + diffText;
		} else if (diff < 0) {
			diffText = "▼" + diffText;
		}

		float diffPercentage = currentStock.groupNo == 0 ? 0F : (float) diff / currentStock.groupNo * 100.0F;
		String percText = AppConfig.format2Decimals.format(Math.abs(diffPercentage)) + "%";

		if (this.currentStock.groupNo != 0) {
			priceText = String.format("%s %s(%s)", priceText, diffText, percText);
		}

		// Treated as unsigned 32 bits, then scaled by 10^amountExponent. Example: 12345 with
		// amountExponent 2 gives 1234500.
		double pointB = this.currentStock.amount & 0xFFFFFFFFL;
		double valFactor = Math.pow(10.0D, this.currentStock.amountExponent);
		pointB *= valFactor;
		String valText = AmountFormatter.formatAmountCompact(pointB);
		if (view == null) {
			int i = 0;
			for ( int size = views.size(); i < size; i++) {
				view = views.get(i);
				ViewHolder holder = (ViewHolder)view.getTag();
				holder.priceView.setText(priceText);
				holder.priceView.setTextColor(color);
				holder.valueView.setText(valText);
			}
		} else {
			ViewHolder holder = (ViewHolder)view.getTag();
			holder.priceView.setText(priceText);
			holder.priceView.setTextColor(color);
			holder.valueView.setText(valText);
		}
	}

	/**
	 * stockLoader and indexFetcher are always created in init, so they are reset without a null
	 * check; clearing views stops later bulk redraws.
	 */
	public final void release() {
		if (this.refreshThread != null) {
			this.refreshThread.interrupt();
		}
		this.stockLoader.reset();
		this.indexFetcher.reset();
		if (this.stockFetcher != null) {
			this.stockFetcher.reset();
		}
		views.clear();
	}

	/**
	 * Interrupting the thread makes sleep throw, and the catch ends the loop; any other exception
	 * thrown in this loop ends it the same way.
	 */
	final class RefreshThread extends Thread {
		/** 每10秒換一次代碼列表 **/
		public final void run() {
			try {
				while (true) {
					sleep(10000L);
					MarketInfoPanel.this.screen.activity.runOnUiThread(new Runnable() {
						public final void run() {
							// Advancing and wrapping run on the UI thread, the same thread as
							// refreshTitle and the reply handlers. Example: with three keys the
							// index runs 0, 1, 2, 0.
							MarketInfoPanel.this.currentIndex += 1;
							if (MarketInfoPanel.this.currentIndex >= MarketInfoPanel.this.keys.size()) {
								MarketInfoPanel.this.currentIndex = 0;
							}
							refreshTitle(null);
						}
					});
				}
			} catch (Exception localException) {
			}
		}
	}

	/**
	 * The removed view keeps its last text and gets no more bulk refreshes.
	 */
	public final void removeView(View view) {
		this.views.remove(view);
	}
}
