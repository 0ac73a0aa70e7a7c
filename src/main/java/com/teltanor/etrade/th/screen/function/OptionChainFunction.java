/*
 * Shows a screened list of options page by page in a multi-column grid, with a header that shows
 * the underlying of the selected or first option. A NamedRef holds the query. applyConfig turns it
 * into a PagedList, and every loaded page replaces quoteMap and sends three requests whose
 * callbacks fill quoteMap and prompt cells. QuoteListCallback then groups the options by
 * underlying and sends groupedChainRequest, which GroupedChainCallback answers. rowBuilder draws
 * each cell from quoteMap according to DwStrategyColumns.currentFieldOrder, and columnIndexMap
 * maps field ids back to columns for the callbacks. The constructor calls hideKeyboard first
 * because every listener here writes to the views it binds.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.teltanor.component.DataListener;
import com.teltanor.component.ItemLayoutHelper;
import com.teltanor.component.KGIListView;
import com.teltanor.component.KGIListView.CellPosition;
import com.teltanor.component.MaskAutoResizeTextView;
import com.teltanor.component.MaskTextView;
import com.teltanor.component.Pagination2;
import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.CfPageLoader;
import com.teltanor.etrade.th.common.CgPageLoader;
import com.teltanor.etrade.th.common.DensityUtil;
import com.teltanor.etrade.th.common.DwStrategyColumns;
import com.teltanor.etrade.th.common.FavoriteDialogs;
import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.common.PagedList.PageCallback;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.component.StockSearchDialog;
import com.teltanor.etrade.th.model.Format;
import com.teltanor.etrade.th.model.NamedRef;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.PositionMessage2;
import com.teltanor.etrade.th.records.PriceRecordCodec.Entry;
import com.teltanor.etrade.th.records.SmallRecordCodec;
import com.teltanor.etrade.th.records.StockDetailCodec.StockDetail;
import com.teltanor.etrade.th.records.StockInfoCodec;
import com.teltanor.etrade.th.records.StockInfoCodec.StockInfo;
import com.teltanor.etrade.th.records.SymbolListParser.SymbolQuery;
import com.teltanor.etrade.th.screen.FunctionScreen;
import com.teltanor.transport.Packet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class OptionChainFunction extends ScreenFunction {

    /**
     * Shows the name of the NamedRef most recently passed to applyConfig.
     */
    private TextView conditionLabel;

    /**
     * Shows the selected underlying's code. Tapping it opens a stock search whose choice replaces
     * the query with that underlying's options.
     */
    EditText underlyingInput;

    /**
     * Filled by updateUnderlyingPrice and emptied by clearSelection.
     */
    private TextView underlyingPriceLabel;

    private Pagination2 pagination;
    /**
     * Package-private because the callback classes prompt its cells directly.
     */
    KGIListView<Symbol> optionList;

    /**
     * Created by applyConfig and null before that, which the page-change listener checks. It is
     * also the payload of OnStock and the open events, after setItems points it at the displayed
     * list and the chosen index.
     */
    private PagedList<Symbol> quoteLoader;

    /**
     * The symbols of the current page as loaded, before any filtering through setItems.
     */
    private List<Symbol> loadedStocks;

    /**
     * Starts as the loaded page and is replaced by listListener.setItems. QuoteListCallback uses
     * its size for prompting and its first entry as the default underlying.
     */
    List<Symbol> displayedStocks;

    /**
     * Option quote-list request, answered by QuoteListCallback. It and the next two are each sent
     * once per non-empty page, and clearRequests resets all four.
     */
    private StockInfoCodec optionQuotes = new StockInfoCodec(screen2.activity, screen2.screenType);

    /**
     * Chain snapshot request answered by ChainSnapshotCallback.
     */
    private PositionMessage2 chainSnapshotRequest = new PositionMessage2(screen2.activity,
            screen2.screenType);

    /**
     * Request answered by GreeksCallback with MONEY and EFFECTIVE_GEARING values.
     */
    private SmallRecordCodec greeksRequest = new SmallRecordCodec(screen2.activity, screen2.screenType);

    /**
     * Package-private because QuoteListCallback sends it after each quote list. Every page load
     * resets it, since the page's own request is only sent once its quote list has arrived.
     */
    PositionMessage2 groupedChainRequest = new PositionMessage2(screen2.activity,
            screen2.screenType);

    /**
     * Maps option symbol to quote. A new empty map is created on every page load.
     * QuoteListCallback adds entries; the other callbacks and layoutItem only update or read
     * entries already present.
     */
    Map<Symbol, StockInfoCodec.StockInfo> quoteMap;

    /**
     * Field id to column position in currentFieldOrder, built once in hideKeyboard; callbacks
     * skip any field missing from it.
     */
    Map<Long, Integer> columnIndexMap;

    /**
     * Query for the next load. The constructor sets a default, applyConfig and Open5102 events
     * replace it, and destroy reapplies it.
     */
    private NamedRef screenConfig;

    /**
     * Handles the first page after applyConfig. The page-change listener in hideKeyboard repeats
     * the same reload steps but leaves the pull-to-refresh mode unchanged.
     */
    private PageCallback<Symbol> pageListener = new PageCallback<Symbol>() {
        @Override
        public void onPageLoaded(final int page, final int pageCount,
                                 final List<Symbol> items) {
            screen2.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With one page or none, paging and pull-to-refresh are off. With more pages,
                    // pulling at either end turns the page through listListener's showLoading and
                    // hideLoading.
                    pagination.setEnabled(pageCount > 1);
                    if (pageCount <= 1) {
                        optionList.getPullToRefreshListView().setMode(PullToRefreshBase.Mode.DISABLED);
                    } else {
                        optionList.getPullToRefreshListView().setMode(PullToRefreshBase.Mode.BOTH);
                    }
                    pagination.setPageInfo(pageCount, page);
                    // Listeners are told that no stock is selected before the list and map are
                    // swapped.
                    dispatchEvent(OptionChainFunction.this, ScreenEventType.OnStock, null);

                    selectedStock = null;
                    loadedStocks = items;
                    displayedStocks = loadedStocks;
                    // The fresh map drops the previous page's quotes, so until QuoteListCallback
                    // fills it layoutItem shows codes in the flat colour and leaves the other
                    // cells blank.
                    quoteMap = new HashMap<Symbol, StockInfoCodec.StockInfo>();
                    optionList.setBody(loadedStocks);
                    clearSelection();

                    // groupedChainRequest is always reset here because its new request is sent
                    // only after this page's quote list arrives. On an empty page the other three
                    // are reset too and nothing is requested.
                    groupedChainRequest.reset();
                    if (loadedStocks == null || loadedStocks.isEmpty()) {
                        optionQuotes.reset();
                        chainSnapshotRequest.reset();
                        greeksRequest.reset();
                        return;
                    }
                    final List<Symbol> env = loadedStocks;
                    byte[] packet;
                    List<Symbol> params = env;

                    // All three requests cover the same symbols; two encoders take an array copy
                    // of the list.
                    packet = PositionMessage2.encode(params);
                    // No order between the three replies is needed, since ChainSnapshotCallback
                    // and GreeksCallback skip symbols that QuoteListCallback has not stored yet.
                    chainSnapshotRequest.send(packet, new ChainSnapshotCallback(OptionChainFunction.this));

                    packet = SmallRecordCodec.serialize(params.toArray(new Symbol[0]));
                    greeksRequest.send(packet, new GreeksCallback(OptionChainFunction.this));

                    packet = StockInfoCodec.serialize(params.toArray(new Symbol[0]));
                    optionQuotes.send(packet, new QuoteListCallback(OptionChainFunction.this));
                }
            });
        }
    };

    /**
     * Set by listListener.setItem and cleared on each page load. QuoteListCallback uses it to
     * choose which underlying the header shows.
     */
    Symbol selectedStock;

    /**
     * Receives optionList actions. Selecting a row repositions quoteLoader and rebuilds the
     * header. showLoading and hideLoading close the pull indicator and turn to the next and
     * previous page.
     */
    private DataListener<Symbol> listListener = new DataListener<Symbol>() {
        @Override
        public void clear() {
            selectedStock = null;
            dispatchEvent(OptionChainFunction.this, ScreenEventType.OnStock, null);
        }

        @Override
        public void setItem(int index, Symbol item) {
            selectedStock = item;
            // The incoming index is replaced by the item's position in displayedStocks. An item
            // not found falls back to 0, so quoteLoader still points into the list.
            index = displayedStocks.indexOf(selectedStock);
            if (index < 0) {
                index = 0;
            }
            quoteLoader.setItems(displayedStocks, index);
            dispatchEvent(OptionChainFunction.this, ScreenEventType.OnStock, quoteLoader);
            dispatchEvent(OptionChainFunction.this, ScreenEventType.OnStock_DW, quoteLoader);

            // The header is emptied first. It stays empty when the chosen option's quote has not
            // arrived yet.
            clearSelection();
            StockInfoCodec.StockInfo info = null;
            Symbol sym = null;
            if (selectedStock != null) {
                info = quoteMap.get(selectedStock);
                if (info != null) {
                    sym = new Symbol(info.currency, info.category);
                }
            } else if (displayedStocks != null && !displayedStocks.isEmpty()) {
                info = quoteMap.get(displayedStocks.get(0));
                if (info != null) {
                    sym = new Symbol(info.currency, info.category);
                }
            }

            // sym is set only when info was found, so info is non-null inside this block.
            if (sym != null) {
                selectedUnderlying = sym;
                underlyingInput.setText(sym.text);

                // StockDetail fields hold the underlying's quote: groupNo the reference price,
                // dealPrice the last price, shortCode the price format; updateUnderlyingPrice reads
                // only these.
                selectedQuote = new StockDetail();
                // Same copy as in QuoteListCallback. GroupedChainCallback later overwrites groupNo
                // and dealPrice when this underlying's snapshot arrives.
                selectedQuote.kind = info.currency;
                selectedQuote.codeText = info.category;
                selectedQuote.groupNo = info.bid1;
                selectedQuote.sessionNo = info.lowPrice;
                selectedQuote.boardNo = info.lastPrice;
                selectedQuote.shortCode = info.exchangeCode;
                selectedQuote.dealPrice = info.askVol1;

                updateUnderlyingPrice();
            }
        }

        @Override
        public void setItems(List<Symbol> all) {
            // Only the displayed list changes; quoteMap and the pending requests still cover the
            // whole loaded page.
            displayedStocks = all;
            dispatchEvent(OptionChainFunction.this, ScreenEventType.OnStock, null);
        }

        @Override
        public void showLoading() {
            // The refresh indicator is closed first, and the page turn is posted to the view's
            // queue, so it runs after the current callback returns.
            optionList.pullToRefreshListView.onRefreshComplete();
            optionList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pagination.nextPage();
                }
            }, 0);
        }

        @Override
        public void hideLoading() {
            optionList.pullToRefreshListView.onRefreshComplete();
            optionList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pagination.previousPage();
                }
            }, 0);

        }
    };

    /**
     * Describes the grid to optionList: header cells, column widths and how each body cell is
     * drawn from quoteMap for the field in its column. getRowCount and getColumnCount return pixel
     * sizes converted from DwStrategyColumns dp widths.
     */
    private ItemLayoutHelper<Symbol> rowBuilder = new ItemLayoutHelper<Symbol>() {
        //<editor-fold desc="panel construction">
        @Override
        public int getRowCount() {
            return DensityUtil.dpToPx(screen2.activity, DwStrategyColumns.WIDTH_LARGE);
        }

        @Override
        public int getColumnCount() {
            return DensityUtil.dpToPx(screen2.activity, DwStrategyColumns.WIDTH_XLARGE);
        }

        @Override
        public View[] getChildrenAt(int count) {
            // count is used to index currentFieldOrder directly, so it must not exceed its length.
            // The CODE column gets an auto-resizing view, and every cell gets the long-press menu
            // handler.
            View[] views = new View[count];

            int n = views.length;
            for (int i = 0; i < n; ++i) {
                int k = i;

                View v;
                if (DwStrategyColumns.currentFieldOrder[k] != DwStrategyColumns.CODE) {
                    v = new MaskTextView(screen2.activity);
                } else {
                    v = new MaskAutoResizeTextView(screen2.activity);
                }
                DwStrategyColumns.styleHeaderCell(v, k);

                v.setOnLongClickListener(rowLongClickListener);

                views[i] = v;
            }

            return views;
        }

        @Override
        public View[] getChildren() {
            // One centred title cell per field, in currentFieldOrder order.
            TextView[] views = new TextView[DwStrategyColumns.currentFieldOrder.length];

            int cc = views.length;
            for (int i = 0; i < cc; ++i) {
                TextView col = new TextView(screen2.activity);
                col.setText(DwStrategyColumns.getFieldTitle(screen2.activity, DwStrategyColumns.currentFieldOrder[i]));
                col.setGravity(Gravity.CENTER);
                col.setTextColor(0xFFC6C6C6);
                views[i] = col;
            }

            return views;
        }

        @Override
        public int getCount() {
            return DwStrategyColumns.currentFieldOrder.length;
        }

        @Override
        public int[] getOffsets() {
            // Pixel widths for each column, converted from each field's dp width so they line up
            // with getChildren.
            int[] widths = new int[DwStrategyColumns.currentFieldOrder.length];

            int n = widths.length;
            for (int i = 0; i < n; ++i) {
                long field = DwStrategyColumns.currentFieldOrder[i];
                widths[i] = DensityUtil.dpToPx(screen2.activity, DwStrategyColumns.getColumnWidth(field));
            }

            return widths;
        }

        @Override
        public int indexOf(Symbol similarity, Symbol absolute, int total) {
            // Returns 0 for every input.
            return 0;
        }
        //</editor-fold>

        @Override
        public void layoutItem(View view, int row, int col, Symbol symbol) {
            // Each branch first empties the cell, and most also reset the background, so a missing
            // quote or a zero price leaves the cell blank. A field with no branch here keeps
            // whatever the view already shows.
            long field = DwStrategyColumns.currentFieldOrder[col];

            // The code is shown even before its quote arrives. It is coloured by upperBound
            // against highPrice and forced to the flat colour when highPrice is 0.
            if (field == DwStrategyColumns.CODE) {
                StockInfoCodec.StockInfo stock = quoteMap.get(symbol);
                TextView tv = (TextView) view;
                if (stock != null) {
                    tv.setText(symbol.text);
                    PriceFormatter.colorizePriceWithBackground(tv, stock.upperBound, stock.highPrice, 0, 0);
                    if (stock.highPrice == 0) {
                        tv.setTextColor(AppConfig.priceFlatColor);
                    }
                } else {
                    tv.setText(symbol.text);
                    tv.setTextColor(AppConfig.priceFlatColor);
                }
            } else if (field == DwStrategyColumns.DEAL_PRICE) {
                StockInfoCodec.StockInfo stock = quoteMap.get(symbol);
                TextView tv = (TextView) view;
                tv.setText("");
                tv.setBackgroundColor(AppConfig.priceBackgroundColor);
                // upperBound 0 means no last price yet (a full chain snapshot resets it), so the
                // cell stays empty.
                if (stock != null && stock.upperBound != 0) {
                    tv.setText(PriceFormatter.formatPrice(stock.upperBound, stock.dayFlag));
                    PriceFormatter.colorizePriceWithBackground(tv, stock.upperBound, stock.highPrice, stock.lowPrice, stock.lastPrice);
                }
            } else if (field == DwStrategyColumns.CHANGE) {
                StockInfoCodec.StockInfo stock = quoteMap.get(symbol);
                TextView tv = (TextView) view;
                tv.setText("");
                tv.setBackgroundColor(AppConfig.priceBackgroundColor);
                if (stock != null && stock.upperBound != 0 && stock.highPrice != 0) {
                    // Example: upperBound 1025 and highPrice 1000 give a change of 25, shown as
                    // the up arrow before the formatted 25. Equal prices show no arrow.
                    int change = stock.upperBound - stock.highPrice;
                    String s = PriceFormatter.formatPrice(Math.abs(change), stock.dayFlag);
                    if (change > 0) {
                        // ▲
                        s = "\u25b2" + s;
                    } else if (change < 0) {
                        // ▼
                        s = "\u25bc" + s;
                    }
                    tv.setText(s);
                    PriceFormatter.colorizePriceWithBackground(tv, stock.upperBound, stock.highPrice, 0, 0);
                }
            } else if (field == DwStrategyColumns.CHANGE_RANGE) {
                StockInfoCodec.StockInfo stock = quoteMap.get(symbol);
                TextView tv = (TextView) view;
                tv.setText("");
                tv.setBackgroundColor(AppConfig.priceBackgroundColor);
                if (stock != null && stock.upperBound != 0 && stock.highPrice != 0) {
                    // The change is divided by the absolute reference as a float: 1025 against
                    // 1000 gives 0.025, shown as +2.50%. Only rises get an explicit plus sign.
                    float change = (float) (stock.upperBound - stock.highPrice)
                            / Math.abs(stock.highPrice);
                    String s = AppConfig.format2Decimals.format(change * 100f) + "%";
                    if (stock.upperBound > stock.highPrice) {
                        s = "+" + s;
                    }
                    tv.setText(s);
                    PriceFormatter.colorizePriceWithBackground(tv, stock.upperBound, stock.highPrice, 0, 0);
                }
            } else if (field == DwStrategyColumns.OPEN_REF_PRICE) {
                StockInfoCodec.StockInfo stock = quoteMap.get(symbol);
                TextView tv = (TextView) view;
                tv.setText("");
                tv.setBackgroundColor(AppConfig.priceBackgroundColor);
                // highPrice is the reference that every price colour here compares against; 0
                // leaves this cell blank.
                if (stock != null && stock.highPrice != 0) {
                    tv.setText(PriceFormatter.formatPrice(stock.highPrice, stock.dayFlag));
                    tv.setTextColor(Color.WHITE);
                }
            } else if (field == DwStrategyColumns.YST_PRICE) {
                StockInfoCodec.StockInfo stock = quoteMap.get(symbol);
                TextView tv = (TextView) view;
                tv.setText("");
                tv.setBackgroundColor(AppConfig.priceBackgroundColor);
                // Unlike its neighbours, this cell is filled whenever a quote exists, even when
                // openPrice is 0.
                if (stock != null) {
                    tv.setText(PriceFormatter.formatPrice(stock.openPrice, stock.dayFlag));
                    tv.setTextColor(Color.WHITE);
                }
            } else if (field == DwStrategyColumns.UPSTOP_PRICE) {
                StockInfoCodec.StockInfo stock = quoteMap.get(symbol);
                TextView tv = (TextView) view;
                tv.setText("");
                tv.setBackgroundColor(AppConfig.priceBackgroundColor);
                // lowPrice and lastPrice fill UPSTOP_PRICE and DOWNSTOP_PRICE. Each is coloured
                // against highPrice and left blank when 0.
                if (stock != null && stock.lowPrice != 0) {
                    tv.setText(PriceFormatter.formatPrice(stock.lowPrice, stock.dayFlag));
                    PriceFormatter.colorizeReference(tv, stock.lowPrice, stock.highPrice, false);
                }
            } else if (field == DwStrategyColumns.DOWNSTOP_PRICE) {
                StockInfoCodec.StockInfo stock = quoteMap.get(symbol);
                TextView tv = (TextView) view;
                tv.setText("");
                tv.setBackgroundColor(AppConfig.priceBackgroundColor);
                if (stock != null && stock.lastPrice != 0) {
                    tv.setText(PriceFormatter.formatPrice(stock.lastPrice, stock.dayFlag));
                    PriceFormatter.colorizeReference(tv, stock.lastPrice, stock.highPrice, false);
                }
            } else if (field == DwStrategyColumns.TOTAL_VOL) {
                StockInfoCodec.StockInfo stock = quoteMap.get(symbol);
                TextView tv = (TextView) view;
                tv.setText("");
                if (stock != null) {
                    // Shows 0 rather than blank when volumeTotal is 0, for example right after a
                    // full snapshot resets it.
                    String s = AppConfig.groupedNoDecimal.format(stock.volumeTotal);
                    tv.setText(s);
                    tv.setTextColor(AppConfig.volumeTextColor);
                }
            } else if (field == DwStrategyColumns.AMOUNT) {
                StockInfoCodec.StockInfo stock = quoteMap.get(symbol);
                TextView tv = (TextView) view;
                tv.setText("");
                if (stock != null) {
                    // amount is an unsigned 32-bit mantissa scaled by a power of ten
                    long L = (long) stock.changeAmount & 0xffffffffL;
                    double v = (double) L * Math.pow(10, stock.statusCode);
                    String s = AppConfig.grouped2Decimals.format(v / 1000d);
                    tv.setText(s);
                    tv.setTextColor(AppConfig.volumeTextColor);
                }
            } else if (field == DwStrategyColumns.UNDERLYING) {
                StockInfo stock = quoteMap.get(symbol);
                TextView tv = (TextView) view;
                tv.setText("");
                // Blank when the option has no underlying code. Otherwise the code is coloured by
                // the underlying's last price (askVol1) against its reference (bid1), and shown
                // flat while bid1 is 0.
                if (stock != null && !stock.category.isEmpty()) {
                    tv.setText(stock.category);
                    PriceFormatter.colorizePriceWithBackground(tv, stock.askVol1, stock.bid1, 0, 0);
                    if (stock.bid1 == 0) {
                        tv.setTextColor(AppConfig.priceFlatColor);
                    }
                }
            } else if (field == DwStrategyColumns.DEAL_PRICE_U) {
                StockInfoCodec.StockInfo stock = quoteMap.get(symbol);
                TextView tv = (TextView) view;
                tv.setText("");
                tv.setBackgroundColor(AppConfig.priceBackgroundColor);
                // Formatted with exchangeCode, the underlying's price format, rather than the
                // option's dayFlag.
                if (stock != null && stock.askVol1 != 0) {
                    tv.setText(PriceFormatter.formatPrice(stock.askVol1, stock.exchangeCode));
                    PriceFormatter.colorizePriceWithBackground(tv, stock.askVol1, stock.bid1, stock.ask1, stock.bidVol1);
                }
            } else if (field == DwStrategyColumns.ISSUER) {
                StockInfo stock = quoteMap.get(symbol);
                TextView tv = (TextView) view;
                tv.setText("");
                if (stock != null) {
                    tv.setText(stock.fullName);
                }
            } else if (field == DwStrategyColumns.TYPE) {
                StockInfo stock = quoteMap.get(symbol);
                TextView tv = (TextView) view;
                tv.setText("");
                if (stock != null) {
                    // Only 'C' and 'P' produce text; any other flag leaves the cell blank.
                    if (stock.tradeFlag == 'C') {
                        tv.setText("Call");
                    } else if (stock.tradeFlag == 'P') {
                        tv.setText("Put");
                    }
                }
            } else if (field == DwStrategyColumns.LTD) {
                StockInfo stock = quoteMap.get(symbol);
                TextView tv = (TextView) view;
                tv.setText("");
                if (stock != null) {
                    tv.setText(stock.priceValue.toSlashString());
                }
            } else if (field == DwStrategyColumns.TTM) {
                StockInfo stock = quoteMap.get(symbol);
                TextView tv = (TextView) view;
                tv.setText("");
                // Integer.MIN_VALUE, written by a full chain snapshot, keeps the cell blank. A
                // quote without it shows the grouped count.
                if (stock != null && stock.tradeCount != Integer.MIN_VALUE) {
                    tv.setText(AppConfig.groupedInteger.format(stock.tradeCount));
                }
            } else if (field == DwStrategyColumns.MONEY) {
                StockInfo stock = quoteMap.get(symbol);
                TextView tv = (TextView) view;
                tv.setText("");
                if (stock != null) {
                    // margin is in hundredths of a percent. 250 shows +2.50% in the up colour, 0
                    // shows 0.00% also in the up colour, and -250 shows in the down colour.
                    String s = AppConfig.format2Decimals.format(((double) stock.margin) / 100) + "%";
                    if (stock.margin > 0) {
                        s = "+" + s;
                    }
                    tv.setText(s);
                    tv.setTextColor(stock.margin >= 0 ? AppConfig.priceUpColor : AppConfig.priceDownColor);
                }
            } else if (field == DwStrategyColumns.EFFECTIVE_GEARING) {
                StockInfo stock = quoteMap.get(symbol);
                TextView tv = (TextView) view;
                tv.setText("");
                if (stock != null) {
                    // priorVolume is also in hundredths: 1234 shows 12.34, with no colour or sign
                    // change.
                    String s = AppConfig.format2Decimals.format(((double) stock.priorVolume) / 100);
                    tv.setText(s);
                }
            }

            // The first column's background is replaced by the header drawable after any
            // background colour set above.
            if (col == 0) {
                view.setBackgroundResource(R.drawable.listview_header);
            }
        }
    };

    /**
     * On a long press in column 0, opens an action menu for that option. A long press in any other
     * column repositions quoteLoader on the option and opens the Open5103 target. In both cases
     * the pressed row becomes the selected row.
     */
    private View.OnLongClickListener rowLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            CellPosition pos = optionList.findCellPosition(view);
            // Returning false leaves the press unconsumed when the view is not in a data row.
            if (pos == null || pos.item == null) {
                return false;
            }

            if (pos.column == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        screen2.activity);
                builder.setTitle(screen2.activity.getString(R.string.select_stock_to_title,
                        ((Symbol) pos.item).text));
                // The dialog's which index selects from menuIds, so the titles and ids stay in the
                // same order.
                final int[] menuIds = new int[]{
                        R.string.menu_to_order,
                        R.string.menu_add_to_myfavorite,
                        R.string.menu_to_quote,
                        R.string.menu_to_mintick,
                        R.string.menu_to_kline
                };
                String[] menuTitles = new String[menuIds.length];

                int n = menuTitles.length;
                for (int i = 0; i < n; ++i) {
                    menuTitles[i] = screen2.activity.getString(menuIds[i]);
                }
                builder.setItems(menuTitles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int menuId = menuIds[which];
                        if (menuId == R.string.menu_to_order) {
                            Symbol sym = (Symbol) pos.item;
                            Format order = new Format(sym);
                            StockInfoCodec.StockInfo stock = quoteMap.get(sym);
                            if (stock != null) {
                                order.sign = 1;
                                // The order starts at the last price, or at the reference when
                                // there is none yet. Without a quote, the Format carries only the
                                // symbol.
                                order.precision = stock.upperBound != 0 ? stock.upperBound : stock.highPrice;
                                order.scale = stock.dayFlag;
                            }
                            dispatchEvent(OptionChainFunction.this, ScreenEventType.Open1000, order);
                        } else if (menuId == R.string.menu_add_to_myfavorite) {
                            FavoriteDialogs.showAddToFavorite(OptionChainFunction.this, (Symbol) pos.item);
                        } else if (menuId == R.string.menu_to_quote) {
                            // These three targets receive quoteLoader in its last position rather
                            // than the pressed symbol.
                            dispatchEvent(OptionChainFunction.this, ScreenEventType.Open2031, quoteLoader);
                        } else if (menuId == R.string.menu_to_mintick) {
                            dispatchEvent(OptionChainFunction.this, ScreenEventType.Open2032, quoteLoader);
                        } else if (menuId == R.string.menu_to_kline) {
                            dispatchEvent(OptionChainFunction.this, ScreenEventType.Open5000, quoteLoader);
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                int index;

                Symbol newStock = (Symbol) pos.item;
                // Same steps as listListener.setItem: find the option in displayedStocks, falling
                // back to 0, reposition quoteLoader and notify, then open.
                index = displayedStocks.indexOf(newStock);
                if (index < 0) {
                    index = 0;
                }
                quoteLoader.setItems(displayedStocks, index);
                dispatchEvent(OptionChainFunction.this, ScreenEventType.OnStock, quoteLoader);
                dispatchEvent(OptionChainFunction.this, ScreenEventType.OnStock_DW, quoteLoader);

                dispatchEvent(OptionChainFunction.this, ScreenEventType.Open5103, quoteLoader);
            }
            optionList.setSelectedItemPosition(pos.row);

            return true;
        }
    };

    /**
     * Binds the views through hideKeyboard and stores a default screening query as screenConfig.
     * Within this class, loading starts only in applyConfig, which destroy calls with
     * screenConfig.
     */
    public OptionChainFunction(FunctionScreen screen, ViewGroup container2) {
        super(screen, container2);

        rootView3 = hideKeyboard();
        SymbolQuery query = new SymbolQuery();
        query.bidQty = 60;
        query.askQty = 999;
        query.openPrice = -1500;
        query.highPrice = 1500;
        query.prevClose = 0;
        query.refPrice = 250;
        query.name = "13";
        CfPageLoader route = new CfPageLoader(screen2.activity, screen2.screenType,
                query);
        screenConfig = new NamedRef("Issuer: Northwind, >=60 days, ITM & OTM, Low bid-ask spread",
                route, (byte) 0);
    }

    /**
     * Needs the views bound by hideKeyboard because it writes conditionLabel. Every request is
     * reset before the new PagedList starts loading with pageListener.
     */
    private void applyConfig(NamedRef nr) {
        clearRequests();
        screenConfig = nr;
        conditionLabel.setText(screenConfig.name);
        quoteLoader = new PagedList<Symbol>(null, -1, screenConfig.route,
                0, 0, DwStrategyColumns.WIDTH_SMALL);
        quoteLoader.loadItems(pageListener);
    }

    /**
     * Resets all four requests; used by applyConfig, onPause and getLayoutWidth.
     */
    private void clearRequests() {
        optionQuotes.reset();
        chainSnapshotRequest.reset();
        greeksRequest.reset();
        groupedChainRequest.reset();
    }

    //<editor-fold desc="event communicating with other functions">
    @Override
    protected boolean consumeEvent(ScreenFunction from, ScreenEventType action, Object data) {
        // Open5102 with data stores it as the next screenConfig without reloading. Without data,
        // once loaded, it posts a reset of dirty. Every other action returns false.
        switch (action) {
            case Open5102: {
                if (data != null) {
                    screenConfig = (NamedRef) data;
                } else if (loaded) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dirty = false;
                        }
                    });
                }
                break;
            }
            default:
                return false;
        }
        return true;
    }
    //</editor-fold>

    //<editor-fold desc="add/remove function">
    @Override
    protected View hideKeyboard() {
        // Inflates and wires the layout and returns its root, which the constructor stores in
        // rootView3. columnIndexMap is built last from currentFieldOrder, so a later change to
        // that order is picked up only when this runs again.
        View view = LayoutInflater.from(this.screen2.activity).inflate(
                R.layout.function_5102_main, this.container2, false);

        conditionLabel = (TextView) view.findViewById(R.id.tv_condition);
        underlyingInput = (EditText) view.findViewById(R.id.et_underlying);
        underlyingPriceLabel = (TextView) view.findViewById(R.id.tv_underlying_price);
        pagination = (Pagination2) view.findViewById(R.id.page);
        optionList = (KGIListView<Symbol>) view.findViewById(R.id.list);

        underlyingInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StockSearchDialog dialog = new StockSearchDialog(OptionChainFunction.this);
                // Choosing a symbol builds a CgPageLoader query for that underlying and applies
                // it, which resets the requests and reloads from the first page.
                dialog.listener = new StockSearchDialog.OnStockSelectedListener() {
                    @Override
                    public void onStockSelected(Symbol sym) {
                        NamedRef nr = null;
                        Entry env = new Entry();
                        env.kind = sym.type;
                        env.code = sym.text;
                        CgPageLoader route = new CgPageLoader(screen2.activity, screen2.screenType, env);
                        nr = new NamedRef("Underlying - " + sym.text, route, (byte) 0);
                        applyConfig(nr);
                    }
                };
                dialog.close();
                dialog.showDialog();
            }
        });

        // Disabled until pageListener reports more than one page.
        pagination.setEnabled(false);
        pagination.setOnPageChangedListener(new Pagination2.PageChangeListener() {
            @Override
            public void onPageChanged(int toPage) {
                // Ignored until applyConfig has created quoteLoader.
                if (quoteLoader != null) {
                    quoteLoader.loadPage(toPage, new PageCallback<Symbol>() {
                        @Override
                        public void onPageLoaded(final int page, final int pageCount, final List<Symbol> items) {
                            // Same reload as pageListener: new map, new body, header cleared, and
                            // the three requests sent for the new page.
                            screen2.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pagination.setPageInfo(pageCount, page);
                                    dispatchEvent(OptionChainFunction.this, ScreenEventType.OnStock, null);

                                    selectedStock = null;
                                    loadedStocks = items;
                                    displayedStocks = loadedStocks;
                                    quoteMap = new HashMap<Symbol, StockInfo>();
                                    optionList.setBody(loadedStocks);
                                    clearSelection();

                                    groupedChainRequest.reset();
                                    if (loadedStocks == null || loadedStocks.isEmpty()) {
                                        optionQuotes.reset();
                                        chainSnapshotRequest.reset();
                                        greeksRequest.reset();
                                        return;
                                    }

                                    final List<Symbol> params = loadedStocks;
                                    byte[] packet;
                                    packet = PositionMessage2.encode(params);
                                    chainSnapshotRequest.send(packet, new ChainSnapshotCallback(OptionChainFunction.this));

                                    packet = SmallRecordCodec.serialize(params.toArray(new Symbol[0]));
                                    greeksRequest.send(packet, new GreeksCallback(OptionChainFunction.this));

                                    packet = StockInfoCodec.serialize(params.toArray(new Symbol[0]));
                                    optionQuotes.send(packet, new QuoteListCallback(OptionChainFunction.this));
                                }
                            });
                        }
                    });
                }
            }
        });

        optionList.setBody(null);
        optionList.clearHeader();
        optionList.setDrawHeaderBackground(true);
        optionList.setOnActionListener(listListener);
        optionList.setFreezeCount(DwStrategyColumns.DEFAULT_DIRECTION);
        optionList.setEnableUnselect(false);
        optionList.setEnableSelectTheSameItem(false);
        optionList.setEnableSort(false);
        optionList.setBuilder(rowBuilder);
        optionList.refreshHeader();
        optionList.getPullToRefreshListView().setMode(PullToRefreshBase.Mode.DISABLED);

        // Example: if CODE is the first field in currentFieldOrder, it maps to 0. The callbacks
        // use this map to turn field ids into column indexes.
        columnIndexMap = new HashMap<Long, Integer>();
        int n = DwStrategyColumns.currentFieldOrder.length;
        for (int i = 0; i < n; ++i) {
            long field = DwStrategyColumns.currentFieldOrder[i];
            columnIndexMap.put(Long.valueOf(field), Integer.valueOf(i));
        }

        return view;
    }

    @Override
    protected void destroy() {
        // Reapplies the current screenConfig, which resets the requests and loads page one again.
        if (screenConfig != null) {
            applyConfig(screenConfig);
        }
    }

    @Override
    protected void getLayoutWidth() {
        // Only resets the requests; the list, quoteMap and header keep their contents.
        clearRequests();
    }

    @Override
    public void onPause() {
        // Pending requests are reset; nothing here restarts them on resume.
        clearRequests();
    }

    @Override
    public void getFlags() {
    }
    //</editor-fold>

    private void clearSelection() {
        // Called on each page load and before each new selection, so the header never shows an
        // underlying left over from an earlier selection.
        selectedUnderlying = null;
        selectedQuote = null;
        underlyingInput.setText("");
        underlyingPriceLabel.setText("");
    }

    /**
     * Underlying of the selected option, or of the first displayed one when none is selected.
     */
    Symbol selectedUnderlying;

    /**
     * Null while no underlying quote is known. updateUnderlyingPrice reads it without a null
     * check, so callers assign it first.
     */
    StockDetail selectedQuote;

    /**
     * Shows last price, change and percent for the underlying; with dealPrice 0 the reference is
     * used, so the change reads 0. Example: ref 1000, last 1025 gives ▲25 (2.50%).
     */
    void updateUnderlyingPrice() {
        // c is the last price, or the reference when the last price is 0, so an underlying with no
        // trade shows the flat colour.
        int c = selectedQuote.dealPrice != 0 ? selectedQuote.dealPrice : selectedQuote.groupNo;
        int color = AppConfig.priceFlatColor;
        if (c > selectedQuote.groupNo) {
            color = AppConfig.priceUpColor;
        } else if (c < selectedQuote.groupNo) {
            color = AppConfig.priceDownColor;
        }

        String s1 = PriceFormatter.formatPrice(c, selectedQuote.shortCode);
        // Example: a reference of 1000 and a last price of 980 give change -20, so s2 is the down
        // arrow before the formatted 20.
        int change = c - selectedQuote.groupNo;
        String s2 = PriceFormatter.formatPrice(Math.abs(change), selectedQuote.shortCode);
        if (change > 0) {
            s2 = "\u25b2" + s2;
        } else if (change < 0) {
            s2 = "\u25bc" + s2;
        }

        // A zero reference gives 0% instead of dividing by zero.
        float rate = selectedQuote.groupNo != 0 ? (((float) change) / selectedQuote.groupNo) * 100f : 0f;
        String s3 = AppConfig.format2Decimals.format(rate) + "%";

        underlyingPriceLabel.setText(String.format("%s %s (%s)", s1, s2, s3));
        underlyingPriceLabel.setTextColor(color);
    }

}
