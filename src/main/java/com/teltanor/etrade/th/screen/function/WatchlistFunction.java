/*
 * Shows one page of instruments as a grid whose columns follow WatchlistColumns.currentFieldOrder,
 * fills each row from a detail snapshot and then patches single fields from streaming replies.
 * bind takes a NamedRef, resets earlier requests, sets up the add/edit, info and belong controls
 * by ref.kind, and loads pages through a PagedList whose callbacks hand each page to showSymbols
 * on the UI thread. showSymbols swaps in an empty details map and calls requestDetails, which
 * sends four requests: the snapshot reply fills details and repaints every cell, and the other
 * replies patch existing entries and prompt only the changed cells.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.component.DataListener;
import com.teltanor.component.ItemLayoutHelper;
import com.teltanor.component.KGIListView;
import com.teltanor.component.MaskAutoResizeTextView;
import com.teltanor.component.MaskTextView;
import com.teltanor.component.MoveSwitcher;
import com.teltanor.component.Pagination2;
import com.teltanor.component.ToastUtil;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.ByteCodes;
import com.teltanor.etrade.th.common.ConditionPageLoader;
import com.teltanor.etrade.th.common.DensityUtil;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.common.FavoriteDialogs;
import com.teltanor.etrade.th.common.RemoveFavoriteListener;
import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.common.SourcePageLoader;
import com.teltanor.etrade.th.common.SymbolPageLoader;
import com.teltanor.etrade.th.common.WatchlistColumns;
import com.teltanor.etrade.th.component.BelongSearchDialog;
import com.teltanor.etrade.th.component.SFuturesBelongAutoCompleteTextView;
import com.teltanor.etrade.th.model.Format;
import com.teltanor.etrade.th.model.NamedRef;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.model.Tuple;
import com.teltanor.etrade.th.records.HoldingMessage;
import com.teltanor.etrade.th.records.ItemPacket;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.OptionRequest;
import com.teltanor.etrade.th.records.PositionMessage2;
import com.teltanor.etrade.th.records.QuoteMessage2;
import com.teltanor.etrade.th.records.StockDetailCodec;
import com.teltanor.etrade.th.records.ReplyMessage;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A SearchTab whose cycle is bind (choose a list), start (re-request data for the page shown) and
 * stop (reset the codecs, drop the footer). The grid takes its columns from the builder field and
 * reports selection through listListener. Both are instance fields, and instance field
 * initializers run after super(newHandler) returns and before the rest of the constructor body, so
 * both exist when the constructor wires them in.
 */
public final class WatchlistFunction extends SearchTab {

    /**
     * Add button that showSymbols appends as a list footer. stop and showSymbols both remove it
     * and null the field before any new one is made, so at most one footer is attached at a time.
     */
    private ImageButton footerButton;

    /**
     * Codecs that carry the page's requests in requestDetails: the snapshot, the position updates,
     * the holding updates and the quote updates. stop resets all of them, and so does showSymbols
     * when a page comes back empty.
     */
    private StockDetailCodec detailCodec = new StockDetailCodec(handler.screen2.activity, handler.screen2.screenType);
    private PositionMessage2 positionCodec = new PositionMessage2(handler.screen2.activity, handler.screen2.screenType);
    private HoldingMessage holdingCodec = new HoldingMessage(handler.screen2.activity, handler.screen2.screenType);
    private QuoteMessage2 quoteCodec = new QuoteMessage2(handler.screen2.activity, handler.screen2.screenType);

    /**
     * A second snapshot/position pair used only by refreshSelection, so the belong bar's
     * single-symbol requests go through their own codecs rather than the page's list requests.
     */
    private StockDetailCodec detailRequestCodec = new StockDetailCodec(handler.screen2.activity, handler.screen2.screenType);
    private PositionMessage2 positionRequestCodec = new PositionMessage2(handler.screen2.activity, handler.screen2.screenType);

    /**
     * Bound list descriptor. Kind 1 turns the add button into an edit button and adds a remove
     * entry to the row menu, kind 2 shows the belong bar, and kind 4 with a ConditionPageLoader
     * may show the info button. Only bind and the reload path set it, and several handlers read it
     * without a null check, so they rely on bind having run.
     */
    NamedRef ref;
    /**
     * Pager over ref.route, replaced on each bind and reloadPage. listListener and the long-click
     * path set its items and cursor before they hand it to other screens through events.
     */
    PagedList<Symbol> pagedList;
    /**
     * Row last chosen through listListener.setItem. clear() and showSymbols reset it, and the add
     * button reads it in '+' mode.
     */
    Symbol selected;
    /**
     * Symbols of the page most recently shown. requestDetails subscribes to these, and the
     * WatchlistSettingChanged handler sets them again as the list body after the columns change.
     */
    List<Symbol> symbols;
    /**
     * List that selection indexes and the full repaint row count come from. showSymbols sets it to
     * the page, and listListener.setItems replaces it with the list the grid reports.
     */
    List<Symbol> currentSymbols;
    /**
     * Latest detail per symbol, keyed by Symbol(kind, codeText). showSymbols swaps in an empty map
     * for each page, so update replies for symbols not in it find nothing and are dropped. Worker
     * threads write it, and the builder reads it on the UI thread.
     */
    Map<Symbol, StockDetailCodec.StockDetail> details;
    /**
     * Detail the belong bar prints. The snapshot reply in refreshSelection sets it, and the
     * position reply then patches it in place.
     */
    StockDetailCodec.StockDetail selectedDetail;
    /**
     * Symbol the belong bar is waiting for. A snapshot reply whose kind or code differs from it is
     * ignored, and bind clears it for kind-2 lists.
     */
    Symbol pendingSymbol;
    /**
     * Maps a field id to its column position in the current field order. Update replies use it to
     * turn a changed field into a cell to prompt. A field that is not on screen maps to null and
     * is skipped. initColumnIndex rebuilds it.
     */
    Map<Long, Integer> columnIndex;

    MoveSwitcher switcher;
    private ImageButton infoButton;
    ImageButton addButton;
    Pagination2 pagination;
    /**
     * Grid of Symbol rows. Its header, column widths, cell views and cell binding all come from
     * builder.
     */
    KGIListView<Symbol> listView;

    /**
     * Belong bar: an input that opens the symbol search dialog when tapped, and a text line that
     * updateBelongPrice fills. It is visible only while ref.kind is 2.
     */
    private LinearLayout belongLayout;
    private EditText belongInput;
    private TextView belongPriceText;

    /**
     * Looks up the views, builds columnIndex, sets the starting control states and wires the
     * listeners. No data arrives until a later bind.
     */
    public WatchlistFunction(final ScreenFunction newHandler) {
        super(newHandler);

        // notifyScreenChanged returns the root view that every findViewById below searches.
        View v = newHandler.notifyScreenChanged();

        switcher = (MoveSwitcher) v.findViewById(R.id.switcher);
        infoButton = (ImageButton) v.findViewById(R.id.info);
        addButton = (ImageButton) v.findViewById(R.id.add);
        pagination = (Pagination2) v.findViewById(R.id.page);
        listView = (KGIListView<Symbol>) v.findViewById(R.id.list);

        belongLayout = (LinearLayout) v.findViewById(R.id.layout_sfutures);
        belongInput = (EditText) v.findViewById(R.id.et_sfutures_belong);
        belongPriceText = (TextView) v.findViewById(R.id.tv_sfutures_belong_price);

        // The column map is built here and rebuilt on WatchlistSettingChanged. Reply handlers read
        // it to locate cells.
        initColumnIndex();

        // Starting state before any bind: info button hidden, add button shown (it is disabled
        // further down), pagination shown, belong bar hidden.
        infoButton.setVisibility(View.GONE);
        addButton.setVisibility(View.VISIBLE);
        pagination.setVisibility(View.VISIBLE);
        belongLayout.setVisibility(View.GONE);

        // 設定分頁的基本資訊
        pagination.setEnabled(false);
        // Manual page change. Unlike pageCallback, this path leaves the pull mode and the
        // pagination enabled state alone and does not call refreshSelection.
        pagination.setOnPageChangedListener(new Pagination2.PageChangeListener() {
            @Override
            public final void onPageChanged(final int page) {
                // showSymbols is about to clear the selection, so the '+' button goes off until a
                // row is chosen. In kind 1 the button is the edit button, which needs no
                // selection, so it is left as it is.
                if (ref.kind != 1) {
                    addButton.setEnabled(false);
                }

                // Page changes made before the first bind created a pager do nothing.
                if (pagedList != null) {
                    // The pager reports the page index, the total page count and that page's
                    // symbols through this callback.
                    pagedList.loadPage(page, new PagedList.PageCallback<Symbol>() {
                        @Override
                        public final void onPageLoaded(final int index, final int pageCount, final List<Symbol> items) {
                            // Pagination and list are touched only inside a runnable posted to the
                            // UI thread, whatever thread the page callback arrives on.
                            handler.screen2.activity.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    // Pagination is updated first, then showSymbols replaces the
                                    // rows and starts their requests.
                                    pagination.setPageInfo(pageCount, index);
                                    showSymbols(items);
                                }
                            });
                        }
                    });
                }
            }
        });
        // Default '+' mode. The click handler tests the tag, not the image, and bind switches the
        // tag to 'M' for kind 1.
        addButton.setImageResource(R.drawable.img_add);
        addButton.setTag("+");
        addButton.setEnabled(false);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // '+' adds the selected row to a favorite list. Any other tag means edit mode for
                // the bound favorite source.
                if (((String)addButton.getTag()).equals("+")) {
                    Symbol symbol = selected;
                    // With no selected row nothing happens. In '+' mode the button is disabled
                    // until a row is chosen anyway.
                    if (symbol != null) {
                        FavoriteDialogs.showAddToFavorite(handler, symbol);
                    }
                }
                else {
                    // Editing needs the bound route to be a SourcePageLoader whose source is still
                    // among the session's accountFilter options. Otherwise a not-found toast is
                    // shown instead.
                    if (!(ref.route instanceof SourcePageLoader)
                            || !SessionState.getInstance().accountFilter.options.contains(((SourcePageLoader)ref.route).source)) {
                        ToastUtil.makeToast(handler.screen2.activity, R.string.myfavorite_not_found).show();
                    } else {
                        // The edit screen receives a Tuple of the option's label and the option
                        // itself through the Open0004_EditStock event.
                        OptionRequest.Option option = ((SourcePageLoader)ref.route).source;
                        Tuple tuple = new Tuple(option.label, option);
                        handler.dispatchEvent(handler, ScreenEvent.ScreenEventType.Open0004_EditStock, tuple);
                    }
                }
            }
        });
        // Tapping the belong input builds a search dialog. The BelongSearchDialog object holds the
        // selection listener and the views made here, and its listener classes act through it.
        belongInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BelongSearchDialog belongSearchDialog = new BelongSearchDialog(handler);
                belongSearchDialog.listener = new BelongSearchDialog.SelectListener() {
                    @Override
                    public void onSelect(Symbol symbol) {
                        // On selection the screen rebinds to a kind-2 list built from the symbol's
                        // text. bind then clears the belong bar and resets every codec.
                        // refreshSelection writes the chosen text back after the first page
                        // arrives through pageCallback.
                        SymbolPageLoader symbolPageLoader = new SymbolPageLoader(handler.screen2.activity, handler.screen2.screenType, (byte) 2, symbol.text);
                        NamedRef ref = new NamedRef(symbol.text, symbolPageLoader, (byte) 2);
                        bind(ref);
                        // The switcher shows the chosen symbol text as the current list name.
                        switcher.setText(symbol.text);
                    }
                };
                belongSearchDialog.dismiss();

                // The dialog's layout is inflated with the dialog's own context. Its search field
                // and buttons are wired to listener classes that share the belongSearchDialog
                // instance.
                LayoutInflater inflater = LayoutInflater.from(belongSearchDialog.getContext());
                View layout = inflater.inflate(R.layout.sfutures_belong_pick_dialog, null);

                SFuturesBelongAutoCompleteTextView searchField = (SFuturesBelongAutoCompleteTextView) layout.findViewById(R.id.et_stkname);
                Button ok = (Button) layout.findViewById(R.id.btn_ok);
                Button cancel = (Button) layout.findViewById(R.id.btn_cancel);

                searchField.function = belongSearchDialog.host;
                // The search field gets its own ReplyMessage, built from the activity and screen
                // type of the function the field belongs to.
                searchField.symbolApi = new ReplyMessage(searchField.getFunction().screen2.activity,
                        searchField.getFunction().screen2.screenType);
                // Picking a suggestion, pressing OK and pressing cancel are all routed to
                // belongSearchDialog, which calls the onSelect listener above.
                searchField.setOnStockClickListener(new BelongSearchDialog.StockSelectListener(belongSearchDialog));
                ok.setOnClickListener(new BelongSearchDialog.LookupClickListener(belongSearchDialog));
                cancel.setOnClickListener(new BelongSearchDialog.CancelClickListener(belongSearchDialog));

                // create dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(belongSearchDialog.getContext());
                // Cancelling, showing (which opens the keyboard) and touching the decor view all
                // lead back to belongSearchDialog.
                builder.setOnCancelListener(new BelongSearchDialog.DialogCancelListener(belongSearchDialog));
                AlertDialog dialog = builder.create();
                dialog.setView(layout, 0, 0, 0, 0);
                dialog.setOnShowListener(new BelongSearchDialog.OpenKeyboardListener(belongSearchDialog));
                dialog.show();
                // Window settings are applied after show(): the dialog fills the screen and
                // resizes when the soft keyboard appears.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                dialog.getWindow().getDecorView().setOnTouchListener(new BelongSearchDialog.TouchCloseListener(belongSearchDialog, dialog));

                // Stored on the dialog object so that its listeners can reach the dialog and the
                // search field they act on.
                belongSearchDialog.dialog = dialog;
                belongSearchDialog.searchField = searchField;
            }
        });

        // List setup: the body is emptied and the header cleared, builder supplies the columns,
        // the frozen count comes from WatchlistColumns.DEFAULT_DIRECTION, and unselecting,
        // reselecting the same row and sorting are turned off.
        listView.setBody(null);
        listView.clearHeader();
        listView.setDrawHeaderBackground(true);
        listView.setOnActionListener(listListener);
        listView.setFreezeCount(WatchlistColumns.DEFAULT_DIRECTION);
        listView.setEnableUnselect(false);
        listView.setEnableSelectTheSameItem(false);
        listView.setEnableSort(false);
        listView.setBuilder(builder);
        listView.refreshHeader();
        // Pull-to-refresh stays off until pageCallback sees more than one page.
        listView.getPullToRefreshListView().setMode(PullToRefreshBase.Mode.DISABLED);

    }

    /**
     * Callback for bind and reloadPage. Besides showing the page, it turns pull-to-refresh and
     * pagination on only when there is more than one page, and then refreshes the belong bar.
     */
    private PagedList.PageCallback<Symbol> pageCallback = new PagedList.PageCallback<Symbol>() {
        @Override
        public final void onPageLoaded(final int index, final int pageCount, final List<Symbol> items) {
            handler.screen2.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // 總頁數不超過1時停用分頁控制
                    if (pageCount <= 1) {
                        // Example: a pageCount of 0 or 1 disables both. A pageCount of 3 enables
                        // both pull directions and the pager.
                        listView.getPullToRefreshListView().setMode(PullToRefreshBase.Mode.DISABLED);
                        pagination.setEnabled(false);
                    }
                    else {
                        // listListener's showLoading and hideLoading, further down, move the pager
                        // forward and back.
                        listView.getPullToRefreshListView().setMode(PullToRefreshBase.Mode.BOTH);
                        pagination.setEnabled(true);
                    }
                    pagination.setPageInfo(pageCount, index);

                    showSymbols(items);

                    // Runs after showSymbols, so a kind-2 list asks again for the belong symbol's
                    // price with the new page. For other kinds it returns at once.
                    refreshSelection();
                }
            });
        }
    };

    /**
     * Selection callbacks from the grid. A selection passes pagedList, with its cursor on the
     * chosen row, to listeners of OnStock.
     */
    private DataListener<Symbol> listListener = new DataListener() {

        // No row selected: the add button is disabled, in kind-1 edit mode too, and listeners
        // receive a null stock.
        @Override
        public final void clear() {
            addButton.setEnabled(false);
            selected = null;
            handler.dispatchEvent(handler, ScreenEvent.ScreenEventType.OnStock, null);
        }

        // The row value is the Symbol. Its index in currentSymbols becomes the pager cursor, or 0
        // if the symbol is absent. Example: with currentSymbols [A, B, C] and C chosen, the index
        // is 2, so setItems(currentSymbols, 2) runs before the OnStock event.
        @Override
        public final void setItem(int column, Object value) {
            Symbol symbol = (Symbol) value;
            addButton.setEnabled(true);
            selected = symbol;

            int index = currentSymbols.indexOf(symbol);
            if (index < 0) index = 0;

            pagedList.setItems(currentSymbols, index);

            handler.dispatchEvent(handler, ScreenEvent.ScreenEventType.OnStock, pagedList);
        }

        @Override
        public final void setItems(List items) {
            // The grid reports its current item list. That list replaces currentSymbols, and the
            // stock selection is cleared for listeners.
            currentSymbols = items;
            handler.dispatchEvent(handler, ScreenEvent.ScreenEventType.OnStock, null);
        }

        @Override
        public final void showLoading() {
            // Ends the pull animation, then posts nextPage with zero delay so the page change runs
            // after this callback has returned.
            listView.pullToRefreshListView.onRefreshComplete();
            listView.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    pagination.nextPage();
                }
            }, 0L);
        }

        @Override
        public final void hideLoading() {
            // Same as showLoading in the other direction: the animation ends and previousPage is
            // posted.
            listView.pullToRefreshListView.onRefreshComplete();
            listView.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    pagination.previousPage();
                }
            }, 0L);
        }
    };

    /**
     * Column model for the grid: widths, header cells, row cells, cell binding and a per-column
     * comparator. Every part indexes through WatchlistColumns.currentFieldOrder, so reordering
     * that array changes all of them together.
     */
    private ItemLayoutHelper<Symbol> builder = new ItemLayoutHelper() {

        @Override
        public final int getCount() {
            // One column per entry in the current field order.
            return WatchlistColumns.currentFieldOrder.length;
        }

        // Compares two row symbols in one column and returns a negative, zero or positive result.
        // CODE compares symbol text. Every other field compares details: a row without a detail
        // orders before one with a detail, and two missing details are equal. Most price fields
        // compare by int difference, and volume fields use Long.compare.
        @Override
        public final int indexOf(Object left, Object right, int column) {
            Symbol leftSymbol = (Symbol) left;
            Symbol rightSymbol = (Symbol) right;
            long fieldType = WatchlistColumns.currentFieldOrder[column];
            if (fieldType == WatchlistColumns.CODE) {
                return leftSymbol.text.compareTo(rightSymbol.text);
            }
            StockDetailCodec.StockDetail d1 = details.get(leftSymbol);
            StockDetailCodec.StockDetail d2 = details.get(rightSymbol);
            if (d1 == null && d2 == null) {
                return 0;
            }
            if (d1 == null) {
                return -1;
            }
            if (d2 == null) {
                return 1;
            }
            // Plain difference of deal prices. For example, 1050 against 1000 gives 50, so the
            // first row orders after the second.
            if (fieldType == WatchlistColumns.DEAL_PRICE) {
                return d1.dealPrice - d2.dealPrice;
            }
            // Rows without a deal price order before rows with one. Otherwise the comparison uses
            // dealPrice minus groupNo. Example: 1050 on base 1000 gives 50, and 980 on 1000 gives
            // -20, so the result is 70.
            if (fieldType == WatchlistColumns.CHANGE) {
                if (d1.dealPrice == 0 && d2.dealPrice == 0) {
                    return 0;
                }
                if (d1.dealPrice == 0) {
                    return -1;
                }
                if (d2.dealPrice == 0) {
                    return 1;
                }
                return d1.dealPrice - d1.groupNo - (d2.dealPrice - d2.groupNo);
            }
            // Compares (dealPrice - groupNo) / groupNo, scaled by 10000 and truncated to int,
            // which gives hundredths of a percent. 1050 on 1000 gives 500.
            if (fieldType == WatchlistColumns.CHANGE_RANGE) {
                return Integer.compare((int) ((float) (d1.dealPrice - d1.groupNo) / d1.groupNo * 10000.0F),
                        (int) ((float) (d2.dealPrice - d2.groupNo) / d2.groupNo * 10000.0F));
            }
            if (fieldType == WatchlistColumns.VOL) {
                return Long.compare(d1.volume, d2.volume);
            }
            // The TOTAL_VOL column shows closeTime, so closeTime is compared here. The long
            // difference is reduced to its sign rather than cast to int.
            if (fieldType == WatchlistColumns.TOTAL_VOL) {
                long diff = d1.closeTime - d2.closeTime;
                if (diff > 0L) {
                    return 1;
                }
                if (diff < 0L) {
                    return -1;
                }
                return 0;
            }
            // Each remaining price column compares the field its cell shows: OPEN_REF_PRICE shows
            // groupNo, UPSTOP_PRICE shows sessionNo and DOWNSTOP_PRICE shows boardNo.
            if (fieldType == WatchlistColumns.OPEN_REF_PRICE) {
                return d1.groupNo - d2.groupNo;
            }
            if (fieldType == WatchlistColumns.YST_PRICE) {
                return d1.prevClose - d2.prevClose;
            }
            if (fieldType == WatchlistColumns.HIGH_PRICE) {
                return d1.highPrice - d2.highPrice;
            }
            if (fieldType == WatchlistColumns.LOW_PRICE) {
                return d1.lowPrice - d2.lowPrice;
            }
            if (fieldType == WatchlistColumns.UPSTOP_PRICE) {
                return d1.sessionNo - d2.sessionNo;
            }
            if (fieldType == WatchlistColumns.DOWNSTOP_PRICE) {
                return d1.boardNo - d2.boardNo;
            }
            if (fieldType == WatchlistColumns.BID_PRICE) {
                return d1.bidPrice - d2.bidPrice;
            }
            if (fieldType == WatchlistColumns.ASK_PRICE) {
                return d1.askPrice - d2.askPrice;
            }
            if (fieldType == WatchlistColumns.AMOUNT) {
                return d1.amount - d2.amount;
            }
            if (fieldType == WatchlistColumns.BID_VOL) {
                return Long.compare(d1.bidVolume, d2.bidVolume);
            }
            if (fieldType == WatchlistColumns.ASK_VOL) {
                return Long.compare(d1.askVolume, d2.askVolume);
            }
            // Names and industry names compare as Java strings, code unit by code unit.
            if (fieldType == WatchlistColumns.NAME) {
                return d1.name.compareTo(d2.name);
            }
            if (fieldType == WatchlistColumns.OPEN) {
                // The open price is the first nonzero of quoteOpenPrice, tradeOpenPrice and
                // projectedOpenPrice, the same order the OPEN cell uses. A quote of 0 and a trade
                // of 1200 give 1200.
                return (d1.quoteOpenPrice != 0 ? d1.quoteOpenPrice : (d1.tradeOpenPrice != 0 ? d1.tradeOpenPrice : d1.projectedOpenPrice))
                        - (d2.quoteOpenPrice != 0 ? d2.quoteOpenPrice : (d2.tradeOpenPrice != 0 ? d2.tradeOpenPrice : d2.projectedOpenPrice));
            }
            if (fieldType == WatchlistColumns.AVG) {
                return d1.avgPrice - d2.avgPrice;
            }
            if (fieldType == WatchlistColumns.P_VOL) {
                return Long.compare(d1.afterHoursVolume, d2.afterHoursVolume);
            }
            if (fieldType == WatchlistColumns.P_SETTLE) {
                return d1.settlePrice - d2.settlePrice;
            }
            if (fieldType == WatchlistColumns.SWING_RANGE) {
                // Swing is (highPrice - lowPrice) over |groupNo|, in hundredths of a percent. High
                // 1100, low 950 and base 1000 give 1500.
                return Integer.compare((int) ((float) (d1.highPrice - d1.lowPrice) / Math.abs(d1.groupNo) * 10000.0F),
                        (int) ((float) (d2.highPrice - d2.lowPrice) / Math.abs(d2.groupNo) * 10000.0F));
            }
            if (fieldType == WatchlistColumns.MARKET_P) {
                // Amounts are scaled by ten to the power amountExponent as doubles before
                // comparing. Amount 123 with exponent 3 is 123000.0.
                double amount1 = d1.amount * Math.pow(10.0, d1.amountExponent);
                double amount2 = d2.amount * Math.pow(10.0, d2.amountExponent);
                if (amount1 > amount2) {
                    return 1;
                }
                if (amount1 < amount2) {
                    return -1;
                }
                return 0;
            }
            if (fieldType == WatchlistColumns.INDUSTRY_NAME) {
                return d1.industryName.compareTo(d2.industryName);
            }
            if (fieldType == WatchlistColumns.CHANGE_DAY) {
                return d1.changeDays - d2.changeDays;
            }
            if (fieldType == WatchlistColumns.OI) {
                return d1.openInterest - d2.openInterest;
            }
            if (fieldType == WatchlistColumns.OI_CHANGE) {
                return d1.openInterestChange - d2.openInterestChange;
            }
            if (fieldType == WatchlistColumns.FLAG) {
                // Builds a comma-separated code text for each side, like the FLAG cell's, and
                // compares the two strings. This table covers flags bits 0x01 to 0x40 and exFlags
                // bits 0x01 to 0x0800, then the trading sign. flags 0x03 with no other bits gives
                // "H,SP".
                List<String> list1 = new ArrayList<String>();
                if ((d1.flags & 0x01) > 0) list1.add("H");
                if ((d1.flags & 0x02) > 0) list1.add("SP");
                if ((d1.flags & 0x04) > 0) list1.add("NP");
                if ((d1.flags & 0x08) > 0) list1.add("NR");
                if ((d1.flags & 0x10) > 0) list1.add("NC");
                if ((d1.flags & 0x20) > 0) list1.add("CM");
                if ((d1.flags & 0x40) > 0) list1.add("ST");
                if ((d1.exFlags & 0x01) > 0) list1.add("XD");
                if ((d1.exFlags & 0x02) > 0) list1.add("XR");
                if ((d1.exFlags & 0x04) > 0) list1.add("XW");
                if ((d1.exFlags & 0x08) > 0) list1.add("XS");
                if ((d1.exFlags & 0x10) > 0) list1.add("XT");
                if ((d1.exFlags & 0x20) > 0) list1.add("XA");
                if ((d1.exFlags & 0x40) > 0) list1.add("XN");
                if ((d1.exFlags & 0x80) > 0) list1.add("XB");
                if ((d1.exFlags & 0x0100) > 0) list1.add("XI");
                if ((d1.exFlags & 0x0200) > 0) list1.add("XP");
                if ((d1.exFlags & 0x0400) > 0) list1.add("XE");
                if ((d1.exFlags & 0x0800) > 0) list1.add("XM");
                // A trading sign other than NUL or space is appended with a 't' prefix.
                if (d1.tradingSign != '\0' && d1.tradingSign != ' ') list1.add("t" + d1.tradingSign);
                String code1 = "";
                for (int i = 0; i < list1.size(); i++) {
                    // Join: the first element starts the string, and each later one is appended
                    // after a comma.
                    code1 = ((i == 0) ? "" : (code1 + ",")) + list1.get(i);
                }
                List<String> list2 = new ArrayList<String>();
                if ((d2.flags & 0x01) > 0) list2.add("H");
                if ((d2.flags & 0x02) > 0) list2.add("SP");
                if ((d2.flags & 0x04) > 0) list2.add("NP");
                if ((d2.flags & 0x08) > 0) list2.add("NR");
                if ((d2.flags & 0x10) > 0) list2.add("NC");
                if ((d2.flags & 0x20) > 0) list2.add("CM");
                if ((d2.flags & 0x40) > 0) list2.add("ST");
                if ((d2.exFlags & 0x01) > 0) list2.add("XD");
                if ((d2.exFlags & 0x02) > 0) list2.add("XR");
                if ((d2.exFlags & 0x04) > 0) list2.add("XW");
                if ((d2.exFlags & 0x08) > 0) list2.add("XS");
                if ((d2.exFlags & 0x10) > 0) list2.add("XT");
                if ((d2.exFlags & 0x20) > 0) list2.add("XA");
                if ((d2.exFlags & 0x40) > 0) list2.add("XN");
                if ((d2.exFlags & 0x80) > 0) list2.add("XB");
                if ((d2.exFlags & 0x0100) > 0) list2.add("XI");
                if ((d2.exFlags & 0x0200) > 0) list2.add("XP");
                if ((d2.exFlags & 0x0400) > 0) list2.add("XE");
                if ((d2.exFlags & 0x0800) > 0) list2.add("XM");
                if (d2.tradingSign != '\0' && d2.tradingSign != ' ') list2.add("t" + d2.tradingSign);
                String code2 = "";
                for (int i = 0; i < list2.size(); i++) {
                    code2 = ((i == 0) ? "" : (code2 + ",")) + list2.get(i);
                }
                return code1.compareTo(code2);
            }
            if (fieldType == WatchlistColumns.PE) {
                // PE, PBV and DIV_YIELD compare warrantValue, exercisePrice and premium, the
                // fields their cells show. The Integer.MIN_VALUE no-value marker takes part as an
                // ordinary number here, so it orders lowest.
                return d1.warrantValue - d2.warrantValue;
            }
            if (fieldType == WatchlistColumns.PBV) {
                return d1.exercisePrice - d2.exercisePrice;
            }
            if (fieldType == WatchlistColumns.DIV_YIELD) {
                return d1.premium - d2.premium;
            }
            if (fieldType == WatchlistColumns.EPS) {
                return d1.eps - d2.eps;
            }
            if (fieldType == WatchlistColumns.PROJECTED_PRICE) {
                // PROJECTED_PRICE and PROJECTED_VOL compare openRefPrice and pendingVolume, the
                // fields their cells show.
                return d1.openRefPrice - d2.openRefPrice;
            }
            if (fieldType == WatchlistColumns.PROJECTED_VOL) {
                return Long.compare(d1.pendingVolume, d2.pendingVolume);
            }
            // Field ids not listed above compare equal.
            return 0;
        }

        @Override
        public final int getRowCount() {
            // WatchlistColumns.WIDTH_LARGE converted from dp to pixels at this activity's density.
            return DensityUtil.dpToPx(handler.screen2.activity, WatchlistColumns.WIDTH_LARGE);
        }

        @Override
        public final int getColumnCount() {
            // WatchlistColumns.WIDTH_XLARGE converted from dp to pixels in the same way.
            return DensityUtil.dpToPx(handler.screen2.activity, WatchlistColumns.WIDTH_XLARGE);
        }

        @Override
        public final int[] getOffsets() {
            // Width in pixels of each column, in current field order, taken from
            // WatchlistColumns.getColumnWidth for that column's field.
            int count = WatchlistColumns.currentFieldOrder.length;
            int[] offsets = new int[count];
            for (int i=0; i<count; i++) {
                offsets[i] = DensityUtil.dpToPx(handler.screen2.activity,
                        WatchlistColumns.getColumnWidth(WatchlistColumns.currentFieldOrder[i]));
            }
            return offsets;
        }

        @Override
        public final View[] getChildren() {
            // Header row: one centered TextView per column, showing the field's title in a fixed
            // text color.
            View[] children = new TextView[WatchlistColumns.currentFieldOrder.length];
            for (int i=0; i<children.length; i++) {
                TextView cell = new TextView(handler.screen2.activity);
                cell.setText(WatchlistColumns.getFieldTitle(handler.screen2.activity,
                        WatchlistColumns.currentFieldOrder[i]));
                cell.setGravity(Gravity.CENTER);
                cell.setTextColor(0xffc6c6c6);
                children[i] = cell;
            }
            return children;
        }

        @Override
        public final View[] getChildrenAt(int index) {
            // Cells for one row, where index is the number of cells to build. Each cell is styled
            // by its position and gets longClickListener, so a long press on any cell reaches the
            // row menu or the quote screen.
            View[] children = new View[index];
            for (int i=0; i<index; i++) {
                View cell;
                // The CODE column gets an auto-resizing masked view, because its text grows with
                // the flag codes. Every other column gets a plain masked view.
                if (WatchlistColumns.currentFieldOrder[i + 0] != WatchlistColumns.CODE) {
                    cell = new MaskTextView(handler.screen2.activity);
                }
                else {
                    cell = new MaskAutoResizeTextView(handler.screen2.activity);
                }
                WatchlistColumns.styleHeaderCell(cell, i + 0);
                cell.setOnLongClickListener(longClickListener);
                children[i] = cell;
            }
            return children;
        }

        // Binds one cell. Each branch looks up the row's detail and first clears the text, and
        // resets the price background where the column uses one. A symbol whose snapshot has not
        // arrived therefore shows an empty cell instead of what the view held before. Most prices
        // also stay blank at zero.
        @Override
        public final void layoutItem(View v, int row, int column, Object value) {
            Symbol symbol = (Symbol)value;

            long fieldType = WatchlistColumns.currentFieldOrder[column];

            if (fieldType == WatchlistColumns.CODE) {
                // CODE shows the symbol text, followed in parentheses by the flag codes when any
                // are set. For symbol ABC, flags 0x01 and exFlags 0x01 give "ABC (H,XD)". This
                // table also maps flags bit 0x80 to "C".
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                if (detail != null) {
                    List<String> list = new ArrayList<String>();
                    if ((detail.flags & 0x01) > 0) list.add("H");
                    if ((detail.flags & 0x02) > 0) list.add("SP");
                    if ((detail.flags & 0x04) > 0) list.add("NP");
                    if ((detail.flags & 0x08) > 0) list.add("NR");
                    if ((detail.flags & 0x10) > 0) list.add("NC");
                    if ((detail.flags & 0x20) > 0) list.add("CM");
                    if ((detail.flags & 0x40) > 0) list.add("ST");
                    if ((detail.flags & 0x80) > 0) list.add("C");
                    if ((detail.exFlags & 0x01) > 0) list.add("XD");
                    if ((detail.exFlags & 0x02) > 0) list.add("XR");
                    if ((detail.exFlags & 0x04) > 0) list.add("XW");
                    if ((detail.exFlags & 0x08) > 0) list.add("XS");
                    if ((detail.exFlags & 0x10) > 0) list.add("XT");
                    if ((detail.exFlags & 0x20) > 0) list.add("XA");
                    if ((detail.exFlags & 0x40) > 0) list.add("XN");
                    if ((detail.exFlags & 0x80) > 0) list.add("XB");
                    if ((detail.exFlags & 0x0100) > 0) list.add("XI");
                    if ((detail.exFlags & 0x0200) > 0) list.add("XP");
                    if ((detail.exFlags & 0x0400) > 0) list.add("XE");
                    if ((detail.exFlags & 0x0800) > 0) list.add("XM");
                    if (detail.tradingSign != '\0' && detail.tradingSign != ' ') list.add("t" + detail.tradingSign);
                    String code = "";
                    for (int i = 0; i < list.size(); i++) {
                        code = ((i == 0) ? "" : (code + ",")) + list.get(i);
                    }
                    cell.setText(code.isEmpty() ? symbol.text : (symbol.text + " (" + code + ")"));
                    // Colored by dealPrice against groupNo. When groupNo is 0 there is no base, so
                    // the flat color is forced over that.
                    PriceFormatter.colorizePriceWithBackground(cell, detail.dealPrice, detail.groupNo, 0, 0);
                    if (detail.groupNo == 0) {
                        cell.setTextColor(AppConfig.priceFlatColor);
                    }
                }
                else {
                    cell.setText(symbol.text);
                    cell.setTextColor(AppConfig.priceFlatColor);
                }
            }
            else if (fieldType == WatchlistColumns.DEAL_PRICE) {
                // A zero deal price leaves the cell blank. Otherwise the price is formatted with
                // the detail's shortCode and colored against groupNo, sessionNo and boardNo.
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                cell.setText("");
                cell.setBackgroundColor(AppConfig.priceBackgroundColor);
                if (detail != null) {
                    if (detail.dealPrice != 0) {
                        cell.setText(PriceFormatter.formatPrice(detail.dealPrice, detail.shortCode));
                        PriceFormatter.colorizePriceWithBackground(cell, detail.dealPrice, detail.groupNo, detail.sessionNo, detail.boardNo);
                    }
                }
            }
            else if (fieldType == WatchlistColumns.CHANGE) {
                // Shown only when dealPrice and groupNo are both nonzero: the absolute difference
                // with ▲ or ▼ in front. 1050 against 1000 shows ▲ followed by the formatted 50.
                // Equal prices show the difference with no arrow.
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                cell.setText("");
                cell.setBackgroundColor(AppConfig.priceBackgroundColor);
                if (detail != null) {
                    if (detail.dealPrice != 0 && detail.groupNo != 0) {
                        String change = PriceFormatter.formatPrice(Math.abs(detail.dealPrice - detail.groupNo), detail.shortCode);
                        if (detail.dealPrice - detail.groupNo > 0) {
                            change = "▲" + change;
                        }
                        else if (detail.dealPrice - detail.groupNo < 0) {
                            change = "▼" + change;
                        }
                        cell.setText(change);
                        PriceFormatter.colorizePriceWithBackground(cell, detail.dealPrice, detail.groupNo, 0, 0);
                    }
                }
            }
            else if (fieldType == WatchlistColumns.CHANGE_RANGE) {
                // Percent change over |groupNo|, with two decimals and a leading '+' when the
                // price is up. A fall gets its minus sign from the formatter. 1050 on 1000 gives
                // 5.0, shown as '+', the formatted 5.0 and '%'.
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                cell.setText("");
                cell.setBackgroundColor(AppConfig.priceBackgroundColor);
                if (detail != null) {
                    if (detail.dealPrice != 0 && detail.groupNo != 0) {
                        float changeRange = (float)(detail.dealPrice - detail.groupNo) / Math.abs(detail.groupNo) * 100;
                        String changeRangeDisplay = AppConfig.format2Decimals.format(changeRange) + "%";
                        if (detail.dealPrice > detail.groupNo) {
                            changeRangeDisplay = "+" + changeRangeDisplay;
                        }
                        cell.setText(changeRangeDisplay);
                        PriceFormatter.colorizePriceWithBackground(cell, detail.dealPrice, detail.groupNo, 0, 0);
                    }
                }
            }
            else if (fieldType == WatchlistColumns.VOL) {
                // Volume colored by volumeSide, which requestDetails takes from the top two bits
                // of the packed volume. 0 uses the sell color, 1 the buy color and 2 the no-side
                // color. Side 3, or a volume of zero, keeps the default volume color.
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                cell.setText("");
                if (detail != null) {
                    cell.setText(AppConfig.groupedNoDecimal.format(detail.volume));
                    int volumeTextColor = AppConfig.volumeTextColor;
                    if (detail.volume != 0) {
                        if (detail.volumeSide == 0) {
                            volumeTextColor = AppConfig.sellVolumeColor;
                        }
                        else if (detail.volumeSide == 1) {
                            volumeTextColor = AppConfig.buyVolumeColor;
                        }
                        else if (detail.volumeSide == 2) {
                            volumeTextColor = AppConfig.noSideVolumeColor;
                        }
                    }
                    cell.setTextColor(volumeTextColor);
                }
            }
            else if (fieldType == WatchlistColumns.TOTAL_VOL) {
                // TOTAL_VOL shows closeTime as a grouped integer, in the volume color.
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                cell.setText("");
                if (detail != null) {
                    cell.setText(AppConfig.groupedNoDecimal.format(detail.closeTime));
                    int volumeTextColor = AppConfig.volumeTextColor;
                    cell.setTextColor(volumeTextColor);
                }
            }
            else if (fieldType == WatchlistColumns.OPEN_REF_PRICE) {
                // OPEN_REF_PRICE shows groupNo, and stays blank when groupNo is zero.
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                cell.setText("");
                cell.setBackgroundColor(AppConfig.priceBackgroundColor);
                if (detail != null) {
                    if (detail.groupNo != 0) {
                        cell.setText(PriceFormatter.formatPrice(detail.groupNo, detail.shortCode));
                        cell.setTextColor(0xffffffff);
                    }
                }
            }
            else if (fieldType == WatchlistColumns.YST_PRICE) {
                // The previous close is printed even when it is zero.
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                cell.setText("");
                cell.setBackgroundColor(AppConfig.priceBackgroundColor);
                if (detail != null) {
                    cell.setText(PriceFormatter.formatPrice(detail.prevClose, detail.shortCode));
                    cell.setTextColor(0xffffffff);
                }
            }
            else if (fieldType == WatchlistColumns.HIGH_PRICE) {
                // High and low are blank at zero, and otherwise colored the same way as the deal
                // price.
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                cell.setText("");
                cell.setBackgroundColor(AppConfig.priceBackgroundColor);
                if (detail != null) {
                    if (detail.highPrice != 0) {
                        cell.setText(PriceFormatter.formatPrice(detail.highPrice, detail.shortCode));
                        PriceFormatter.colorizePriceWithBackground(cell, detail.highPrice, detail.groupNo, detail.sessionNo, detail.boardNo);
                    }
                }
            }
            else if (fieldType == WatchlistColumns.LOW_PRICE) {
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                cell.setText("");
                cell.setBackgroundColor(AppConfig.priceBackgroundColor);
                if (detail != null) {
                    if (detail.lowPrice != 0) {
                        cell.setText(PriceFormatter.formatPrice(detail.lowPrice, detail.shortCode));
                        PriceFormatter.colorizePriceWithBackground(cell, detail.lowPrice, detail.groupNo, detail.sessionNo, detail.boardNo);
                    }
                }
            }
            else if (fieldType == WatchlistColumns.UPSTOP_PRICE) {
                // UPSTOP_PRICE and DOWNSTOP_PRICE show sessionNo and boardNo, blank at zero, and
                // are colored only against groupNo.
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                cell.setText("");
                cell.setBackgroundColor(AppConfig.priceBackgroundColor);
                if (detail != null) {
                    if (detail.sessionNo != 0) {
                        cell.setText(PriceFormatter.formatPrice(detail.sessionNo, detail.shortCode));
                        PriceFormatter.colorizeReference(cell, detail.sessionNo, detail.groupNo, false);
                    }
                }
            }
            else if (fieldType == WatchlistColumns.DOWNSTOP_PRICE) {
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                cell.setText("");
                cell.setBackgroundColor(AppConfig.priceBackgroundColor);
                if (detail != null) {
                    if (detail.boardNo != 0) {
                        cell.setText(PriceFormatter.formatPrice(detail.boardNo, detail.shortCode));
                        PriceFormatter.colorizeReference(cell, detail.boardNo, detail.groupNo, false);
                    }
                }
            }
            else if (fieldType == WatchlistColumns.BID_PRICE) {
                // Bid and ask are printed even when zero, and colored by the limit-aware
                // formatter.
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                cell.setText("");
                cell.setBackgroundColor(AppConfig.priceBackgroundColor);
                if (detail != null) {
                    cell.setText(PriceFormatter.formatPrice(detail.bidPrice, detail.shortCode));
                    PriceFormatter.colorizePriceWithLimits(cell, detail.bidPrice, detail.groupNo, detail.sessionNo, detail.boardNo, true);
                }
            }
            else if (fieldType == WatchlistColumns.ASK_PRICE) {
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                cell.setText("");
                cell.setBackgroundColor(AppConfig.priceBackgroundColor);
                if (detail != null) {
                    cell.setText(PriceFormatter.formatPrice(detail.askPrice, detail.shortCode));
                    PriceFormatter.colorizePriceWithLimits(cell, detail.askPrice, detail.groupNo, detail.sessionNo, detail.boardNo, true);
                }
            }
            else if (fieldType == WatchlistColumns.AMOUNT) {
                // amount is read as an unsigned 32-bit value, then scaled by ten to the power
                // amountExponent. An int of -1 becomes 4294967295, and with exponent 2 that is
                // 429496729500.
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                cell.setText("");
                if (detail != null) {
                    cell.setText(AppConfig.groupedNoDecimal.format((detail.amount & 0xFFFFFFFFL) * Math.pow(10, detail.amountExponent)));
                    cell.setTextColor(AppConfig.volumeTextColor);
                }
            }
            else if (fieldType == WatchlistColumns.BID_VOL) {
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                cell.setText("");
                if (detail != null) {
                    cell.setText(AppConfig.groupedNoDecimal.format(detail.bidVolume));
                    cell.setTextColor(AppConfig.volumeTextColor);
                }
            }
            else if (fieldType == WatchlistColumns.ASK_VOL) {
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                cell.setText("");
                if (detail != null) {
                    cell.setText(AppConfig.groupedNoDecimal.format(detail.askVolume));
                    cell.setTextColor(AppConfig.volumeTextColor);
                }
            }
            else if (fieldType == WatchlistColumns.NAME) {
                // Name and industry name are printed as they arrive in the detail.
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                cell.setText("");
                if (detail != null) {
                    cell.setText(detail.name);
                    cell.setTextColor(0xffffffff);
                }
            }
            else if (fieldType == WatchlistColumns.OPEN) {
                // The open price uses the first nonzero of quote, trade and projected open, and
                // stays blank when all three are zero.
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                cell.setText("");
                cell.setBackgroundColor(AppConfig.priceBackgroundColor);
                if (detail != null) {
                    if (detail.tradeOpenPrice != 0 || detail.quoteOpenPrice != 0 || detail.projectedOpenPrice != 0) {
                        int price = detail.quoteOpenPrice != 0 ? detail.quoteOpenPrice : (detail.tradeOpenPrice != 0 ? detail.tradeOpenPrice : detail.projectedOpenPrice);
                        cell.setText(PriceFormatter.formatPrice(price, detail.shortCode));
                        PriceFormatter.colorizePriceWithBackground(cell, price, detail.groupNo, detail.sessionNo, detail.boardNo);
                    }
                }
            }
            else if (fieldType == WatchlistColumns.AVG) {
                // The average price is blank at zero and otherwise colored against groupNo.
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                cell.setText("");
                cell.setBackgroundColor(AppConfig.priceBackgroundColor);
                if (detail != null) {
                    if (detail.avgPrice != 0) {
                        cell.setText(PriceFormatter.formatPrice(detail.avgPrice, detail.shortCode));
                        PriceFormatter.colorizeReference(cell, detail.avgPrice, detail.groupNo, false);
                    }
                }
            }
            else if (fieldType == WatchlistColumns.P_VOL) {
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                cell.setText("");
                if (detail != null) {
                    cell.setText(AppConfig.groupedNoDecimal.format(detail.afterHoursVolume));
                    cell.setTextColor(AppConfig.volumeTextColor);
                }
            }
            else if (fieldType == WatchlistColumns.P_SETTLE) {
                // The settle price is blank at zero and otherwise printed without a price color.
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                cell.setText("");
                cell.setBackgroundColor(AppConfig.priceBackgroundColor);
                if (detail != null) {
                    if (detail.settlePrice != 0) {
                        cell.setText(PriceFormatter.formatPrice(detail.settlePrice, detail.shortCode));
                        cell.setTextColor(0xffffffff);
                    }
                }
            }
            else if (fieldType == WatchlistColumns.SWING_RANGE) {
                // Swing range needs high, low and groupNo all nonzero, and is (high - low) over
                // |groupNo| in percent. Example: 1100, 950 and 1000 give 15.0.
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                cell.setText("");
                if (detail != null) {
                    if (detail.highPrice != 0 && detail.lowPrice != 0 && detail.groupNo != 0) {
                        float swingRange = (float)(detail.highPrice - detail.lowPrice) / Math.abs(detail.groupNo) * 100;
                        String swingRangeDisplay = AppConfig.format2Decimals.format(swingRange) + "%";
                        cell.setText(swingRangeDisplay);
                        cell.setTextColor(0xffffffff);
                    }
                }
            }
            else if (fieldType == WatchlistColumns.MARKET_P) {
                // Market share prints only for a nonzero amount whose kind passes
                // ByteCodes.isZeroOrOne, and only once the AppConfig.indexSet detail has a nonzero
                // amount. requestDetails adds that symbol to its requests for this reason.
                // Example: 5 at exponent 6 over 2 at exponent 9 is 0.25 percent.
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                cell.setText("");
                if (detail != null && detail.amount != 0 && ByteCodes.isZeroOrOne(detail.kind)) {
                    StockDetailCodec.StockDetail indexDetail = details.get(AppConfig.indexSet);
                    if (indexDetail != null && indexDetail.amount != 0) {
                        double marketP = detail.amount * Math.pow(10, detail.amountExponent)
                                / (indexDetail.amount * Math.pow(10, indexDetail.amountExponent)) * 100.0;
                        String marketPDisplay = AppConfig.format2Decimals.format(marketP) + "%";
                        cell.setText(marketPDisplay);
                        cell.setTextColor(0xffffffff);
                    }
                }
            }
            else if (fieldType == WatchlistColumns.INDUSTRY_NAME) {
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                cell.setText("");
                if (detail != null) {
                    cell.setText(detail.industryName);
                    cell.setTextColor(0xffffffff);
                }
            }
            else if (fieldType == WatchlistColumns.CHANGE_DAY) {
                // Short.MIN_VALUE leaves the cell empty. A positive count shows ↑n, a negative
                // count shows ↓ with the absolute value (−3 shows ↓3), and zero shows 0.
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                cell.setText("");
                if (detail != null) {
                    // -32768 表示沒有值
                    if (detail.changeDays == Short.MIN_VALUE) {
                        cell.setText("");
                        cell.setTextColor(AppConfig.priceFlatColor);
                    } else if (detail.changeDays > 0) {
                        cell.setText("↑" + detail.changeDays);
                        cell.setTextColor(AppConfig.colorSlot20);
                    } else if (detail.changeDays < 0) {
                        cell.setText("↓" + -detail.changeDays);
                        cell.setTextColor(AppConfig.watchlistDownColor);
                    } else {
                        cell.setText("" + detail.changeDays);
                        cell.setTextColor(AppConfig.priceFlatColor);
                    }
                }
            }
            else if (fieldType == WatchlistColumns.OI) {
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                cell.setText("");
                if (detail != null) {
                    cell.setText(AppConfig.groupedNoDecimal.format(detail.openInterest));
                    cell.setTextColor(AppConfig.volumeTextColor);
                }
            }
            else if (fieldType == WatchlistColumns.OI_CHANGE) {
                // Unless the value is Integer.MIN_VALUE, the grouped number gets '+' when positive
                // and takes the up, down or flat color by its sign.
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                cell.setText("");
                if (detail != null) {
                    // Integer.MIN_VALUE 表示沒有值
                    if (detail.openInterestChange == Integer.MIN_VALUE) {
                        cell.setText("");
                    } else {
                        String oiChange = AppConfig.groupedNoDecimal.format(detail.openInterestChange);
                        if (detail.openInterestChange > 0) {
                            oiChange = "+" + oiChange;
                        }
                        cell.setText(oiChange);
                        if (detail.openInterestChange > 0) {
                            cell.setTextColor(AppConfig.colorSlot20);
                        } else if (detail.openInterestChange < 0) {
                            cell.setTextColor(AppConfig.watchlistDownColor);
                        } else {
                            cell.setTextColor(AppConfig.priceFlatColor);
                        }
                    }
                }
            }
            else if (fieldType == WatchlistColumns.FLAG) {
                // Flag codes on their own, built with the same bit table as the CODE cell,
                // including 0x80 as "C".
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                cell.setText("");
                if (detail != null) {
                    List<String> list = new ArrayList<String>();
                    if ((detail.flags & 0x01) > 0) list.add("H");
                    if ((detail.flags & 0x02) > 0) list.add("SP");
                    if ((detail.flags & 0x04) > 0) list.add("NP");
                    if ((detail.flags & 0x08) > 0) list.add("NR");
                    if ((detail.flags & 0x10) > 0) list.add("NC");
                    if ((detail.flags & 0x20) > 0) list.add("CM");
                    if ((detail.flags & 0x40) > 0) list.add("ST");
                    if ((detail.flags & 0x80) > 0) list.add("C");
                    if ((detail.exFlags & 0x01) > 0) list.add("XD");
                    if ((detail.exFlags & 0x02) > 0) list.add("XR");
                    if ((detail.exFlags & 0x04) > 0) list.add("XW");
                    if ((detail.exFlags & 0x08) > 0) list.add("XS");
                    if ((detail.exFlags & 0x10) > 0) list.add("XT");
                    if ((detail.exFlags & 0x20) > 0) list.add("XA");
                    if ((detail.exFlags & 0x40) > 0) list.add("XN");
                    if ((detail.exFlags & 0x80) > 0) list.add("XB");
                    if ((detail.exFlags & 0x0100) > 0) list.add("XI");
                    if ((detail.exFlags & 0x0200) > 0) list.add("XP");
                    if ((detail.exFlags & 0x0400) > 0) list.add("XE");
                    if ((detail.exFlags & 0x0800) > 0) list.add("XM");
                    if (detail.tradingSign != '\0' && detail.tradingSign != ' ') list.add("t" + detail.tradingSign);
                    String code = "";
                    for (int i = 0; i < list.size(); i++) {
                        code = ((i == 0) ? "" : (code + ",")) + list.get(i);
                    }
                    cell.setText(code);
                    cell.setTextColor(0xffffffff);
                }
            }
            else if (fieldType == WatchlistColumns.PE) {
                // Printed as warrantValue / 100 with two decimals, but only when typeFlags has
                // 0x20000 or 0x10 set, or 0x40 set while 0x80 is clear. Integer.MIN_VALUE means no
                // value. 1234 becomes 12.34 before formatting.
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                cell.setText("");
                if (detail != null && detail.warrantValue != Integer.MIN_VALUE) {
                    boolean isWarrant = (detail.typeFlags & 0x20000) != 0;
                    boolean isReadyToTrade = (detail.typeFlags & 0x10) != 0;
                    boolean isNotListYet = (detail.typeFlags & 0x40) != 0 && (detail.typeFlags & 0x80) == 0;
                    if (isWarrant || isReadyToTrade || isNotListYet) {
                        cell.setText(AppConfig.format2Decimals.format(detail.warrantValue / (double)100));
                        cell.setTextColor(0xffffffff);
                    }
                }
            }
            else if (fieldType == WatchlistColumns.PBV) {
                // Same rule as PE, applied to exercisePrice, with typeFlags bits 0x02 and 0x01
                // also accepted.
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                cell.setText("");
                if (detail != null && detail.exercisePrice != Integer.MIN_VALUE) {
                    boolean isWarrant = (detail.typeFlags & 0x20000) != 0;
                    boolean isReadyToTrade = (detail.typeFlags & 0x10) != 0;
                    boolean isNotListYet = (detail.typeFlags & 0x40) != 0 && (detail.typeFlags & 0x80) == 0;
                    boolean isStock = (detail.typeFlags & 0x02) != 0;
                    boolean isOption = (detail.typeFlags & 0x01) != 0;
                    if (isWarrant || isReadyToTrade || isNotListYet || isStock || isOption) {
                        cell.setText(AppConfig.format2Decimals.format(detail.exercisePrice / (double)100));
                        cell.setTextColor(0xffffffff);
                    }
                }
            }
            else if (fieldType == WatchlistColumns.DIV_YIELD) {
                // premium uses the same five-bit test as PBV and is scaled by 100 in the same way.
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                cell.setText("");
                if (detail != null && detail.premium != Integer.MIN_VALUE) {
                    boolean isWarrant = (detail.typeFlags & 0x20000) != 0;
                    boolean isReadyToTrade = (detail.typeFlags & 0x10) != 0;
                    boolean isNotListYet = (detail.typeFlags & 0x40) != 0 && (detail.typeFlags & 0x80) == 0;
                    boolean isStock = (detail.typeFlags & 0x02) != 0;
                    boolean isOption = (detail.typeFlags & 0x01) != 0;
                    if (isWarrant || isReadyToTrade || isNotListYet || isStock || isOption) {
                        cell.setText(AppConfig.format2Decimals.format(detail.premium / (double)100));
                        cell.setTextColor(0xffffffff);
                    }
                }
            }
            else if (fieldType == WatchlistColumns.EPS) {
                // eps prints only under 0x10, or 0x40 without 0x80. The 0x20000, 0x02 and 0x01
                // bits alone are not enough here.
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                cell.setText("");
                if (detail != null && detail.eps != Integer.MIN_VALUE) {
                    boolean isReadyToTrade = (detail.typeFlags & 0x10) != 0;
                    boolean isNotListYet = (detail.typeFlags & 0x40) != 0 && (detail.typeFlags & 0x80) == 0;
                    if (isReadyToTrade || isNotListYet) {
                        cell.setText(AppConfig.format2Decimals.format(detail.eps / (double)100));
                        cell.setTextColor(0xffffffff);
                    }
                }
            }
            else if (fieldType == WatchlistColumns.PROJECTED_PRICE) {
                // PROJECTED_PRICE shows openRefPrice. It is blank at zero and otherwise colored
                // like the deal price.
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                cell.setText("");
                cell.setBackgroundColor(AppConfig.priceBackgroundColor);
                if (detail != null) {
                    if (detail.openRefPrice != 0) {
                        cell.setText(PriceFormatter.formatPrice(detail.openRefPrice, detail.shortCode));
                        PriceFormatter.colorizePriceWithBackground(cell, detail.openRefPrice, detail.groupNo, detail.sessionNo, detail.boardNo);
                    }
                }
            }
            else if (fieldType == WatchlistColumns.PROJECTED_VOL) {
                // PROJECTED_VOL shows pendingVolume as a grouped integer.
                StockDetailCodec.StockDetail detail = details.get(symbol);
                TextView cell = (TextView)v;
                cell.setText("");
                if (detail != null) {
                    cell.setText(AppConfig.groupedNoDecimal.format(detail.pendingVolume));
                    cell.setTextColor(AppConfig.volumeTextColor);
                }
            }

            // Column 0 gets the header drawable after binding. This replaces any background set
            // above, such as the CODE cell's price background.
            if (column == 0) {
                v.setBackgroundResource(R.drawable.listview_header);
            }
        }

    };

    /**
     * Long press on a cell. On column 0 it opens an action menu for that row's symbol. On any
     * other column it makes the row current and opens the quote screen directly. In both cases the
     * pressed row is then selected and the press is consumed.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public final boolean onLongClick(View view) {
            final KGIListView.CellPosition cp = listView.findCellPosition(view);
            if (cp != null && cp.item != null) {
                if (cp.column == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(handler.screen2.activity);
                    // The title names the pressed row's symbol, which need not be the selected
                    // row.
                    builder.setTitle(handler.screen2.activity.getString(R.string.select_stock_to_title, ((Symbol)cp.item).text));
                    final int[] ids;
                    // Only kind-1 lists offer removal, so the menu is built from resource ids. The
                    // click handler looks up the id by position instead of using the position
                    // itself.
                    if (ref.kind == 1) {
                        ids = new int[] {
                                R.string.menu_to_order,
                                R.string.menu_add_to_myfavorite,
                                R.string.menu_remove_from_myfavorite,
                                R.string.menu_to_quote,
                                R.string.menu_to_mintick,
                                R.string.menu_to_kline
                        };
                    }
                    else {
                        ids = new int[] {
                                R.string.menu_to_order,
                                R.string.menu_add_to_myfavorite,
                                R.string.menu_to_quote,
                                R.string.menu_to_mintick,
                                R.string.menu_to_kline
                        };
                    }
                    // Menu labels are resolved in the same order as ids, so which indexes both
                    // arrays alike.
                    String[] items = new String[ids.length];
                    for (int i=0; i<ids.length; i++) {
                        items[i] = handler.screen2.activity.getString(ids[i]);
                    }
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            int id = ids[which];
                            // Order entry receives a Format built from the symbol. When a detail
                            // exists, it carries sign 1, the deal price (or groupNo if there has
                            // been no deal yet) as precision, and shortCode as scale. dealPrice 0
                            // with groupNo 1000 passes 1000.
                            if (id == R.string.menu_to_order) {
                                Symbol symbol = (Symbol) cp.item;
                                Format format = new Format(symbol);
                                StockDetailCodec.StockDetail detail = details.get(symbol);
                                if (detail != null) {
                                    format.sign = 1;
                                    format.precision = detail.dealPrice != 0 ? detail.dealPrice : detail.groupNo;
                                    format.scale = detail.shortCode;
                                }
                                handler.dispatchEvent(handler, ScreenEvent.ScreenEventType.Open1000, format);
                            }
                            else if (id == R.string.menu_add_to_myfavorite) {
                                // Adds the pressed row's symbol, whatever row is currently
                                // selected.
                                FavoriteDialogs.showAddToFavorite(handler, (Symbol)cp.item);
                            }
                            else if (id == R.string.menu_remove_from_myfavorite) {
                                // Same membership check as the edit button: the route's source
                                // must still be one of the session's account filter options.
                                if (!(ref.route instanceof SourcePageLoader)
                                        || !SessionState.getInstance().accountFilter.options.contains(((SourcePageLoader) ref.route).source)) {
                                    ToastUtil.makeToast(handler.screen2.activity, R.string.myfavorite_not_found).show();
                                } else {
                                    Symbol symbol = (Symbol) cp.item;
                                    OptionRequest.Option source = ((SourcePageLoader) ref.route).source;
                                    FavoriteDialogs.FavoriteDoneListener doneListener = new FavoriteDialogs.FavoriteDoneListener() {
                                        @Override
                                        public final void onDone() {
                                            reloadPage();
                                        }
                                    };
                                    // A shallow copy of the source, with the symbol added to its
                                    // children, is sent with action "D" and FLAG_DETAILS.
                                    // RemoveFavoriteListener handles the reply, and its done
                                    // callback reloads the current page.
                                    OptionRequest.Option updated = source.shallowCopy();
                                    updated.children.add(symbol);
                                    ItemPacket request = new ItemPacket(handler.screen2.activity, handler.screen2.screenType);
                                    request.send(ItemPacket.buildPacket(SessionState.getInstance().accountNo, "D",
                                            new OptionRequest.Option[] {updated}, ItemPacket.FLAG_DETAILS),
                                            new RemoveFavoriteListener(request, handler, source, symbol, doneListener));
                                }
                            }
                            else if (id == R.string.menu_to_quote) {
                                // The remaining entries open the quote, minute-tick and k-line
                                // screens with pagedList as it currently stands.
                                handler.dispatchEvent(handler, ScreenEvent.ScreenEventType.Open2031, pagedList);
                            }
                            else if (id == R.string.menu_to_mintick) {
                                handler.dispatchEvent(handler, ScreenEvent.ScreenEventType.Open2032, pagedList);
                            }
                            else if (id == R.string.menu_to_kline) {
                                handler.dispatchEvent(handler, ScreenEvent.ScreenEventType.Open5000, pagedList);
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.create().show();
                }
                else {
                    // Non-code column: moves the pager cursor to this row as listListener.setItem
                    // does, falling back to index 0, announces the stock, then opens the quote
                    // screen.
                    Symbol symbol = (Symbol)cp.item;
                    int index = currentSymbols.indexOf(symbol);
                    if (index < 0) index = 0;
                    pagedList.setItems(currentSymbols, index);
                    handler.dispatchEvent(handler, ScreenEvent.ScreenEventType.OnStock, pagedList);
                    handler.dispatchEvent(handler, ScreenEvent.ScreenEventType.Open2031, pagedList);
                }

                // The pressed row is highlighted after the action has been dispatched.
                listView.setSelectedItemPosition(cp.row);

                return true;
            }

            // No item under the press: returning false leaves the event unconsumed.
            return false;
        }
    };

    /**
     * Resets all six codecs, detaches the footer and calls cancelPaging. bind and reloadPage call
     * it before they replace pagedList.
     */
    @Override
    public final void stop() {
        detailCodec.reset();
        positionCodec.reset();
        holdingCodec.reset();
        quoteCodec.reset();
        detailRequestCodec.reset();
        positionRequestCodec.reset();

        if (footerButton != null) {
            // The footer is removed from the underlying ListView and forgotten, so showSymbols can
            // decide afresh.
            listView.getListView().removeFooterView(footerButton);
            footerButton = null;
        }
        cancelPaging();
    }

    /**
     * Switches the tab to a new list. It calls stop, stores the ref, sets the add/edit button,
     * belong bar and info button for the ref's kind, then builds a fresh PagedList on its route
     * and loads it into pageCallback.
     */
    @Override
    public final void bind(final NamedRef newRef) {
        stop();

        ref = newRef;

        // Kind 1: edit mode, tagged 'M' and enabled without a selection. Every other kind: '+'
        // mode, disabled until a row is chosen.
        if (newRef.kind == 1) {
            addButton.setImageResource(R.drawable.img_edit);
            addButton.setTag("M");
            addButton.setEnabled(true);
        }
        else {
            addButton.setImageResource(R.drawable.img_add);
            addButton.setTag("+");
            addButton.setEnabled(false);
        }

        if (newRef.kind == 2) {
            // Kind 2 starts with an empty belong bar. pendingSymbol is cleared so that a reply for
            // the previous belong symbol is ignored.
            belongLayout.setVisibility(View.VISIBLE);
            belongInput.setText("");
            belongPriceText.setText("");
            pendingSymbol = null;
        } else {
            belongLayout.setVisibility(View.GONE);
        }

        // 條件篩選有說明時顯示說明按鈕
        if (newRef.kind == 4 && newRef.route instanceof ConditionPageLoader) {
            final ConditionPageLoader loader = (ConditionPageLoader)newRef.route;
            // The info dialog uses the list name as its title and the query's itemName as its
            // message. ref is read at the moment the button is tapped.
            if (!loader.query.itemName.isEmpty()) {
                infoButton.setVisibility(View.VISIBLE);
                infoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        Dialogs.showConfirmDialog(handler.screen2.activity, ref.name, loader.query.itemName, null);
                    }
                });
            } else {
                infoButton.setVisibility(View.GONE);
            }
        }
        else {
            infoButton.setVisibility(View.GONE);
        }

        cancelPaging();
        // A new pager on the bound route with AppConfig.pageSize items per page. loadItems reports
        // through pageCallback.
        pagedList = new PagedList<Symbol>(null, -1, newRef.route, 0, 0, AppConfig.pageSize);
        pagedList.loadItems(pageCallback);
    }

    /**
     * Handles screen events. It returns true only for a count change while a list is bound, and
     * for a change to the favorite source this list shows.
     */
    @Override
    public final boolean onEvent(ScreenEvent.ScreenEventType type, Object value) {
        if (type == ScreenEvent.ScreenEventType.WatchlistSettingChanged) {
            // Column settings changed: the body is emptied, the header and columnIndex are rebuilt
            // from the new field order, then the same symbols are set again so every row is bound
            // to the new columns.
            listView.setBody(null);
            listView.clearHeader();
            initColumnIndex();
            listView.setFreezeCount(WatchlistColumns.DEFAULT_DIRECTION);
            listView.refreshHeader();
            // details is kept, so the rebuilt rows show the values already received without a new
            // request.
            listView.setBody(symbols);
            return false;
        }
        if (type == ScreenEvent.ScreenEventType.WatchlistCountChanged) {
            // Reports true whenever a list is bound. An unbound tab falls through to false.
            if (ref != null) return true;
        }
        if (type == ScreenEvent.ScreenEventType.MyFavoriteStockChanged) {
            if (ref.route instanceof SourcePageLoader) {
                // True only when the changed source is the same object, compared with ==, as the
                // one behind the bound SourcePageLoader.
                if (((SourcePageLoader) ref.route).source == value) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends the page requests again for the symbols already shown and refreshes the belong bar.
     * Nothing is reloaded from the pager.
     */
    @Override
    public final void start() {
        requestDetails();
        refreshSelection();
    }

    @Override
    public final boolean canGoBack() {
        // This tab never handles back navigation itself.
        return false;
    }

    /**
     * Reads a favorites list again after a change, keeping the page and scroll position where it
     * can. Lists that are not backed by a SourcePageLoader are left alone.
     */
    public final void reloadPage() {
        if (ref != null && ref.route instanceof SourcePageLoader) {
            stop();

            NamedRef newRef = ref;

            // 記錄畫面上的捲軸資訊
            int firstVisible = listView.getListView().getFirstVisiblePosition();
            int top = listView.getListView().getChildAt(0).getTop();

            // Page count from the source's current size. Example: 25 children at 10 per page gives
            // ceil(2.5) = 3, and if page 4 was shown, newPage becomes 3. An empty source gives 0
            // pages and newPage 0.
            int newPageCount = (int)Math.ceil((float)((SourcePageLoader)newRef.route).source.children.size() / AppConfig.pageSize);
            int beforePage = pagination.getCurrentPage();
            int newPage = Math.min(beforePage, newPageCount);
            // If the pager reported page 0 while pages exist, loading starts at page 1.
            if (newPage <= 0 && newPageCount > 0) newPage = 1;

            cancelPaging();
            pagedList = new PagedList<Symbol>(null, -1, newRef.route, 0, 0, AppConfig.pageSize);
            // Loads through pageCallback, which turns paging on or off and refreshes the belong
            // bar, as after bind.
            pagedList.loadPage(newPage, pageCallback);

            // 如果重新開啟時是同一頁，就繼續設定原來的捲軸位置
            if (beforePage == newPage) {
                // Restores the first visible row and its pixel offset that were read before the
                // reload.
                listView.getListView().setSelectionFromTop(firstVisible, top);
            }
        }
    }

    /**
     * Belong-bar refresh for kind-2 lists. It reads the selected symbol from the SymbolPageLoader
     * the pager was built on, records it in pendingSymbol, and requests that symbol's position
     * update and snapshot. Replies are decoded off the UI thread and applied on it, and each is
     * dropped if it concerns another product.
     */
    final void refreshSelection() {
        if (ref == null || ref.kind != 2) {
            return;
        }
        // A kind-2 ref is expected to carry a SymbolPageLoader route, as the belong search creates
        // it.
        Symbol symbol = ((SymbolPageLoader)pagedList.source).selected;
        pendingSymbol = symbol;
        // No selected symbol: pendingSymbol is now null, so a snapshot reply still in flight is
        // discarded.
        if (symbol == null) {
            return;
        }
        belongInput.setText(symbol.text);
        // Position replies patch selectedDetail in place. A reply that arrives before the snapshot
        // has set selectedDetail fails the check below and is discarded.
        positionRequestCodec.send(PositionMessage2.encode(symbol), new KmmRequest.ResponseListener() {
            @Override
            public final void onFinish() {

            }

            @Override
            public final void onResult(final Packet packet) {
                // Decoding runs on a worker thread. Only the UI-thread runnable reads and changes
                // selectedDetail.
                handler.screen2.runOnWorkerThread(new Runnable() {
                    @Override
                    public final void run() {
                        final PositionMessage2.PositionRecord r = PositionMessage2.decode(packet.payload);
                        handler.screen2.activity.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                if (selectedDetail == null || selectedDetail.kind != r.type || !selectedDetail.codeText.equals(r.orderNo)) {
                                    // 商品不一致，不處理
                                    return;
                                }
                                // Flag -1 carries a new groupNo and clears the deal price. Any
                                // other flag carries the deal price in count, the same mapping
                                // requestDetails uses.
                                if (r.flag == -1) {
                                    selectedDetail.groupNo = r.count;
                                    selectedDetail.dealPrice = 0;
                                } else {
                                    selectedDetail.dealPrice = r.count;
                                }
                                updateBelongPrice();
                            }
                        });
                    }
                });
            }
        });
        // The snapshot reply provides the detail the bar prints. Only its first item is used.
        detailRequestCodec.send(StockDetailCodec.serialize(symbol), new KmmRequest.ResponseListener() {
            @Override
            public final void onFinish() {

            }

            @Override
            public final void onResult(final Packet packet) {
                // The snapshot is parsed on the worker pool, and the match check and the update
                // run on the UI thread.
                WorkerPool.execute(new Runnable() {
                    @Override
                    public final void run() {
                        final StockDetailCodec.StockDetailList list = StockDetailCodec.parse(packet.payload);
                        handler.screen2.activity.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                if (list.items.isEmpty()) {
                                    return;
                                }
                                StockDetailCodec.StockDetail d = list.items.get(0);
                                if (pendingSymbol == null || pendingSymbol.type != d.kind || !pendingSymbol.text.equals(d.codeText)) {
                                    // 商品不一致，不處理
                                    return;
                                }
                                // Storing it lets later position replies for this symbol patch the
                                // values the bar shows.
                                selectedDetail = d;
                                updateBelongPrice();
                            }
                        });
                    }
                });
            }
        });
    }

    // 顯示一頁商品，並重新查詢報價
    private void showSymbols(List<Symbol> items) {
        // 清空選取的商品
        handler.dispatchEvent(handler, ScreenEvent.ScreenEventType.OnStock, null);
        // Listeners are told first, then the local selection is dropped until listListener.setItem
        // sets it again.
        selected = null;

        // The old footer is removed before deciding whether this page needs one.
        if (footerButton != null) {
            listView.getListView().removeFooterView(footerButton);
            footerButton = null;
        }

        // symbols feeds requestDetails. The new empty details map means replies for the previous
        // page's symbols no longer find an entry.
        symbols = items;
        currentSymbols = items;
        details = new HashMap<Symbol, StockDetailCodec.StockDetail>();

        // Footer add button only for kind 1, on the last page (page at or past pageCount), while
        // the source holds fewer than AppConfig.maxRows symbols. It is one column wide and 40 dp
        // high, and it is added as not selectable, so tapping it does not select a row.
        if (ref.kind == 1 && pagedList.page >= pagedList.pageCount
                && ((SourcePageLoader)ref.route).source.children.size() < AppConfig.maxRows) {
            footerButton = new ImageButton(handler.screen2.activity);
            footerButton.setImageResource(R.drawable.img_add);
            footerButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            footerButton.setFocusable(false);
            footerButton.setFocusableInTouchMode(false);
            footerButton.setLayoutParams(new AbsListView.LayoutParams(
                    DensityUtil.dpToPx(handler.screen2.activity, WatchlistColumns.getColumnWidth(WatchlistColumns.currentFieldOrder[0])),
                    DensityUtil.dpToPx(handler.screen2.activity, 40)
            ));
            footerButton.setOnClickListener(new AddToFavoriteClickListener(this));
            listView.getListView().addFooterView(footerButton, null, false);
        }

        listView.setBody(items);

        // 如果找到商品的話, 就去查詢報價, 否則就清掉所有的報價
        if (items != null && !items.isEmpty()) {
            // A non-empty page subscribes right away. The rows show blank cells until the snapshot
            // arrives.
            requestDetails();
            return;
        }
        // Empty or null page: every codec is reset, so nothing keeps updating symbols that are no
        // longer shown.
        detailCodec.reset();
        positionCodec.reset();
        holdingCodec.reset();
        quoteCodec.reset();
        detailRequestCodec.reset();
        positionRequestCodec.reset();
    }

    // 顯示所屬商品的價格、漲跌與漲幅
    private void updateBelongPrice() {
        // Price is the deal price, or groupNo before any deal. The color and arrow follow its sign
        // against groupNo, and the percent falls back to 0 when groupNo is 0. Example: 1050 on
        // 1000 gives the up color, ▲50 and 5.0 percent, joined as "price diff (range%)". Both
        // callers run this only after selectedDetail is set.
        final StockDetailCodec.StockDetail d = selectedDetail;
        int price = d.dealPrice != 0 ? d.dealPrice : d.groupNo;
        int color = AppConfig.priceFlatColor;
        if (price > d.groupNo) {
            color = AppConfig.colorSlot20;
        } else if (price < d.groupNo) {
            color = AppConfig.watchlistDownColor;
        }
        String changePrice = PriceFormatter.formatPrice(price, d.shortCode);
        String diffPrice = PriceFormatter.formatPrice(Math.abs(price - d.groupNo), d.shortCode);
        if (price - d.groupNo > 0) {
            diffPrice = "▲" + diffPrice;
        } else if (price - d.groupNo < 0) {
            diffPrice = "▼" + diffPrice;
        }
        float changeRange = d.groupNo == 0 ? 0 : 100 * ((float)(price - d.groupNo) / d.groupNo);
        String changeRangeDisplay = AppConfig.format2Decimals.format(changeRange) + "%";
        String display = String.format("%s %s (%s)", changePrice, diffPrice, changeRangeDisplay);
        belongPriceText.setText(display);
        belongPriceText.setTextColor(color);
    }

    private void initColumnIndex() {
        // Maps each field id in the current order to its position. A repeated id would keep its
        // last position.
        columnIndex = new HashMap<Long, Integer>();
        int length = WatchlistColumns.currentFieldOrder.length;
        for (int i = 0; i < length; i++) {
            columnIndex.put(WatchlistColumns.currentFieldOrder[i], i);
        }
    }

    /**
     * Calls refresh on the current pager, if there is one. stop, bind and reloadPage run it before
     * a new pager replaces it.
     */
    private void cancelPaging() {
        if (pagedList != null) {
            pagedList.refresh();
        }
    }

    /**
     * Subscribes the page being shown. The position and snapshot requests also include
     * AppConfig.indexSet, which MARKET_P divides by. The holding and quote requests cover only the
     * page symbols. Updates find their row through details, so any that arrive before the snapshot
     * has filled it are dropped.
     */
    private void requestDetails() {
        if (symbols != null && !symbols.isEmpty()) {
            // The request list is a copy, so adding the index does not change symbols or the rows
            // shown.
            List<Symbol> list = new ArrayList<Symbol>();
            list.addAll(symbols);
            // 一併查詢指數，供佔比欄位計算
            if (!list.contains(AppConfig.indexSet)) {
                list.add(AppConfig.indexSet);
            }
            positionCodec.send(PositionMessage2.encode(list), new KmmRequest.ResponseListener() {
                @Override
                public final void onFinish() {
                }

                @Override
                public final void onResult(final Packet packet) {
                    handler.screen2.runOnWorkerThread(new Runnable() {
                        @Override
                        public final void run() {
                            PositionMessage2.PositionRecord record = PositionMessage2.decode(packet.payload);
                            // This key must equal the Symbol(kind, codeText) the snapshot reply
                            // stored under, because the lookup goes through HashMap equality.
                            final Symbol symbol = new Symbol(record.type, record.orderNo);
                            StockDetailCodec.StockDetail detail = details.get(symbol);
                            if (detail != null) {
                                final List<Long> changedFields = new ArrayList<Long>();
                                final List<Long> changedColumns = new ArrayList<Long>();
                                // Flag -1 is a fresh base set. price, count, volume, bid and high
                                // become prevClose, groupNo, sessionNo, boardNo and
                                // afterHoursVolume. All trade fields go to zero, and the no-value
                                // fields go to their markers (Integer.MIN_VALUE, -32768), which
                                // the cells show as blank. Nearly every column is then queued for
                                // repaint.
                                if (record.flag == -1) {
                                    detail.prevClose = record.price;
                                    detail.groupNo = record.count;
                                    detail.sessionNo = record.volume;
                                    detail.boardNo = record.bid;
                                    detail.afterHoursVolume = record.high;
                                    detail.tradeOpenPrice = 0;
                                    detail.quoteOpenPrice = 0;
                                    detail.projectedOpenPrice = 0;
                                    detail.highPrice = 0;
                                    detail.lowPrice = 0;
                                    detail.bidPrice = 0;
                                    detail.askPrice = 0;
                                    detail.bidVolume = 0L;
                                    detail.askVolume = 0L;
                                    detail.dealPrice = 0;
                                    detail.amount = 0;
                                    detail.volume = 0L;
                                    detail.volumeSide = 0;
                                    detail.closeTime = 0L;
                                    detail.lastTradeTime = 0L;
                                    detail.lastTradeVolume = 0L;
                                    detail.quoteState = 0;
                                    detail.lastTradePrice = 0;
                                    detail.openInterestChange = Integer.MIN_VALUE;
                                    detail.bidCount = 0;
                                    detail.askCount = 0;
                                    detail.tradeCount = 0;
                                    detail.upCount = 0;
                                    detail.downCount = 0;
                                    detail.flatCount = 0;
                                    detail.buyVolume = 0;
                                    detail.sellVolume = 0;
                                    detail.projectedPrice = 0;
                                    detail.marketShare = 0;
                                    detail.changeDays = -32768;
                                    detail.avgPrice = 0;
                                    detail.flags = 0;
                                    detail.exFlags = 0;
                                    detail.openRefPrice = 0;
                                    detail.pendingVolume = 0L;
                                    detail.warrantValue = Integer.MIN_VALUE;
                                    detail.exercisePrice = Integer.MIN_VALUE;
                                    detail.premium = Integer.MIN_VALUE;
                                    detail.eps = Integer.MIN_VALUE;
                                    changedFields.add(WatchlistColumns.CODE);
                                    changedFields.add(WatchlistColumns.DEAL_PRICE);
                                    changedFields.add(WatchlistColumns.CHANGE);
                                    changedFields.add(WatchlistColumns.CHANGE_RANGE);
                                    changedFields.add(WatchlistColumns.VOL);
                                    changedFields.add(WatchlistColumns.TOTAL_VOL);
                                    changedFields.add(WatchlistColumns.OPEN_REF_PRICE);
                                    changedFields.add(WatchlistColumns.YST_PRICE);
                                    changedFields.add(WatchlistColumns.HIGH_PRICE);
                                    changedFields.add(WatchlistColumns.LOW_PRICE);
                                    changedFields.add(WatchlistColumns.UPSTOP_PRICE);
                                    changedFields.add(WatchlistColumns.DOWNSTOP_PRICE);
                                    changedFields.add(WatchlistColumns.BID_PRICE);
                                    changedFields.add(WatchlistColumns.ASK_PRICE);
                                    changedFields.add(WatchlistColumns.AMOUNT);
                                    changedFields.add(WatchlistColumns.BID_VOL);
                                    changedFields.add(WatchlistColumns.ASK_VOL);
                                    changedFields.add(WatchlistColumns.NAME);
                                    changedFields.add(WatchlistColumns.OPEN);
                                    changedFields.add(WatchlistColumns.AVG);
                                    changedFields.add(WatchlistColumns.P_VOL);
                                    changedFields.add(WatchlistColumns.SWING_RANGE);
                                    changedFields.add(WatchlistColumns.MARKET_P);
                                    changedFields.add(WatchlistColumns.INDUSTRY_NAME);
                                    changedFields.add(WatchlistColumns.CHANGE_DAY);
                                    changedFields.add(WatchlistColumns.OI_CHANGE);
                                    changedFields.add(WatchlistColumns.FLAG);
                                    changedFields.add(WatchlistColumns.PROJECTED_PRICE);
                                    changedFields.add(WatchlistColumns.PROJECTED_VOL);
                                    changedFields.add(WatchlistColumns.PE);
                                    changedFields.add(WatchlistColumns.PBV);
                                    changedFields.add(WatchlistColumns.DIV_YIELD);
                                    changedFields.add(WatchlistColumns.EPS);
                                    // If the reset record is the index itself, every row's
                                    // marketShare is zeroed and the whole MARKET_P column is
                                    // queued.
                                    if (record.type == AppConfig.indexSet.type && record.orderNo.equals(AppConfig.indexSet.text)) {
                                        int size = symbols.size();
                                        for (int i = 0; i < size; i++) {
                                            StockDetailCodec.StockDetail other = details.get(symbols.get(i));
                                            if (other != null) {
                                                other.marketShare = 0;
                                            }
                                        }
                                        changedColumns.add(WatchlistColumns.MARKET_P);
                                    }
                                } else {
                                    // Normal update: each field is compared, written, and its
                                    // column queued only if it changed. Record fields map as
                                    // follows: price to tradeOpenPrice, volume to highPrice, bid
                                    // to lowPrice, count to dealPrice, flags to amount, high to
                                    // closeTime, flag to quoteState and unitCount to avgPrice.
                                    if (detail.tradeOpenPrice != record.price) {
                                        detail.tradeOpenPrice = record.price;
                                        changedFields.add(WatchlistColumns.OPEN);
                                    }
                                    // A new high or low also changes the swing range column.
                                    if (detail.highPrice != record.volume) {
                                        detail.highPrice = record.volume;
                                        changedFields.add(WatchlistColumns.HIGH_PRICE);
                                        changedFields.add(WatchlistColumns.SWING_RANGE);
                                    }
                                    if (detail.lowPrice != record.bid) {
                                        detail.lowPrice = record.bid;
                                        changedFields.add(WatchlistColumns.LOW_PRICE);
                                        changedFields.add(WatchlistColumns.SWING_RANGE);
                                    }
                                    if (detail.bidPrice != record.bidPrice) {
                                        detail.bidPrice = record.bidPrice;
                                        changedFields.add(WatchlistColumns.BID_PRICE);
                                    }
                                    if (detail.askPrice != record.askPrice) {
                                        detail.askPrice = record.askPrice;
                                        changedFields.add(WatchlistColumns.ASK_PRICE);
                                    }
                                    if (detail.bidVolume != record.bidVolume) {
                                        detail.bidVolume = record.bidVolume;
                                        changedFields.add(WatchlistColumns.BID_VOL);
                                    }
                                    if (detail.askVolume != record.askVolume) {
                                        detail.askVolume = record.askVolume;
                                        changedFields.add(WatchlistColumns.ASK_VOL);
                                    }
                                    // A new deal price also repaints change, change range and the
                                    // CODE cell, whose color follows the deal price.
                                    if (detail.dealPrice != record.count) {
                                        detail.dealPrice = record.count;
                                        changedFields.add(WatchlistColumns.DEAL_PRICE);
                                        changedFields.add(WatchlistColumns.CHANGE);
                                        changedFields.add(WatchlistColumns.CHANGE_RANGE);
                                        changedFields.add(WatchlistColumns.CODE);
                                    }
                                    // A new amount updates this row's marketShare in
                                    // ten-thousandths of the index amount: 5,000,000 over
                                    // 2,000,000,000 gives 25.
                                    if (detail.amount != record.flags) {
                                        detail.amount = record.flags;
                                        changedFields.add(WatchlistColumns.AMOUNT);
                                        StockDetailCodec.StockDetail indexDetail = details.get(AppConfig.indexSet);
                                        if (indexDetail != null) {
                                            detail.marketShare = (int) (detail.amount * Math.pow(10.0, detail.amountExponent)
                                                    / (indexDetail.amount * Math.pow(10.0, indexDetail.amountExponent)) * 10000.0);
                                            changedFields.add(WatchlistColumns.MARKET_P);
                                        }
                                        // 指數成交金額變動時，重算所有商品的佔比
                                        if (indexDetail != null && record.type == indexDetail.kind && record.orderNo.equals(indexDetail.codeText)) {
                                            int size = symbols.size();
                                            for (int i = 0; i < size; i++) {
                                                StockDetailCodec.StockDetail other = details.get(symbols.get(i));
                                                if (other != null) {
                                                    other.marketShare = (int) (other.amount * Math.pow(10.0, other.amountExponent)
                                                            / (indexDetail.amount * Math.pow(10.0, indexDetail.amountExponent)) * 10000.0);
                                                }
                                            }
                                            // Queued as one whole-column repaint instead of one
                                            // prompt per row.
                                            changedColumns.add(WatchlistColumns.MARKET_P);
                                        }
                                    }
                                    // 最高兩位元是成交方向，其餘是成交量
                                    byte side = (byte) (record.packedVolume >>> 62);
                                    // The unsigned shift puts the side in the range 0..3, and the
                                    // mask keeps the lower 62 bits. Packed 0x4000000000000064
                                    // gives side 1 and volume 100.
                                    if (detail.volume != (record.packedVolume & 0x3FFFFFFFFFFFFFFFL) || detail.volumeSide != side) {
                                        detail.volume = record.packedVolume & 0x3FFFFFFFFFFFFFFFL;
                                        detail.volumeSide = side;
                                        changedFields.add(WatchlistColumns.VOL);
                                    }
                                    if (detail.closeTime != record.high) {
                                        detail.closeTime = record.high;
                                        changedFields.add(WatchlistColumns.TOTAL_VOL);
                                    }
                                    // quoteState is stored, but no column shows it, so no repaint
                                    // is queued.
                                    if (detail.quoteState != record.flag) {
                                        detail.quoteState = record.flag;
                                    }
                                    if (detail.avgPrice != record.unitCount) {
                                        detail.avgPrice = record.unitCount;
                                        changedFields.add(WatchlistColumns.AVG);
                                    }
                                }
                                // Repaints run on the UI thread. Fields whose column is not in the
                                // current order are skipped, and CODE and other fields both go
                                // through promptItem.
                                handler.screen2.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        int fieldCount = changedFields.size();
                                        for (int i = 0; i < fieldCount; i++) {
                                            Long field = changedFields.get(i);
                                            Integer column = columnIndex.get(field);
                                            if (column != null) {
                                                if (field.longValue() != WatchlistColumns.CODE) {
                                                    listView.promptItem(symbol, column.intValue());
                                                } else {
                                                    listView.promptItem(symbol, column.intValue());
                                                }
                                            }
                                        }
                                        // Whole-column repaints queued by changes to the index.
                                        int columnCount = changedColumns.size();
                                        for (int i = 0; i < columnCount; i++) {
                                            Integer column = columnIndex.get(changedColumns.get(i));
                                            if (column != null) {
                                                listView.promptColumn(column.intValue());
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            });
            // Holding replies carry price as settlePrice and volume as openInterest. Only the
            // columns that changed are prompted, on the UI thread.
            holdingCodec.send(HoldingMessage.encode(symbols), new KmmRequest.ResponseListener() {
                @Override
                public final void onFinish() {
                }

                @Override
                public final void onResult(final Packet packet) {
                    handler.screen2.runOnWorkerThread(new Runnable() {
                        @Override
                        public final void run() {
                            HoldingMessage.HoldingRecord record = HoldingMessage.decode(packet.payload);
                            final Symbol symbol = new Symbol(record.symbolType, record.symbolText);
                            StockDetailCodec.StockDetail detail = details.get(symbol);
                            if (detail != null) {
                                final List<Long> changedFields = new ArrayList<Long>();
                                if (detail.settlePrice != record.price) {
                                    detail.settlePrice = record.price;
                                    changedFields.add(WatchlistColumns.P_SETTLE);
                                }
                                if (detail.openInterest != record.volume) {
                                    detail.openInterest = record.volume;
                                    changedFields.add(WatchlistColumns.OI);
                                }
                                handler.screen2.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        int size = changedFields.size();
                                        for (int i = 0; i < size; i++) {
                                            Integer column = columnIndex.get(changedFields.get(i));
                                            if (column != null) {
                                                listView.promptItem(symbol, column.intValue());
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            });
            // Quote replies: rate and count are projectedOpenPrice and quoteOpenPrice, which
            // together form the OPEN column. lot is openRefPrice, value is pendingVolume, and flag
            // is the flags bits behind the FLAG column.
            quoteCodec.send(QuoteMessage2.encode(symbols), new KmmRequest.ResponseListener() {
                @Override
                public final void onFinish() {
                }

                @Override
                public final void onResult(final Packet packet) {
                    handler.screen2.runOnWorkerThread(new Runnable() {
                        @Override
                        public final void run() {
                            QuoteMessage2.QuoteRecord record = QuoteMessage2.decode(packet.payload);
                            final Symbol symbol = new Symbol(record.type, record.orderNo);
                            StockDetailCodec.StockDetail detail = details.get(symbol);
                            if (detail != null) {
                                final List<Long> changedFields = new ArrayList<Long>();
                                if (detail.projectedOpenPrice != record.rate || detail.quoteOpenPrice != record.count) {
                                    detail.projectedOpenPrice = record.rate;
                                    detail.quoteOpenPrice = record.count;
                                    changedFields.add(WatchlistColumns.OPEN);
                                }
                                if (detail.openRefPrice != record.lot) {
                                    detail.openRefPrice = record.lot;
                                    changedFields.add(WatchlistColumns.PROJECTED_PRICE);
                                }
                                if (detail.pendingVolume != record.value) {
                                    detail.pendingVolume = record.value;
                                    changedFields.add(WatchlistColumns.PROJECTED_VOL);
                                }
                                if (detail.flags != record.flag) {
                                    detail.flags = record.flag;
                                    changedFields.add(WatchlistColumns.FLAG);
                                }
                                handler.screen2.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        int size = changedFields.size();
                                        for (int i = 0; i < size; i++) {
                                            Integer column = columnIndex.get(changedFields.get(i));
                                            if (column != null) {
                                                listView.promptItem(symbol, column.intValue());
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            });
            // Snapshot reply: each item is stored in details under Symbol(kind, codeText),
            // replacing any earlier entry, then every cell is repainted on the UI thread. From
            // this point the update replies above have an entry to patch.
            detailCodec.send(StockDetailCodec.serializeList(list), new KmmRequest.ResponseListener() {
                @Override
                public final void onFinish() {
                }

                @Override
                public final void onResult(final Packet packet) {
                    WorkerPool.execute(new Runnable() {
                        @Override
                        public final void run() {
                            StockDetailCodec.StockDetailList result = StockDetailCodec.parse(packet.payload);
                            int size = result.items.size();
                            for (int i = 0; i < size; i++) {
                                StockDetailCodec.StockDetail item = result.items.get(i);
                                details.put(new Symbol(item.kind, item.codeText), item);
                            }
                            handler.screen2.activity.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    // Full repaint of rows times columns. For example, 10 rows and
                                    // 8 columns prompt 80 cells.
                                    int rowCount = currentSymbols.size();
                                    int columnCount = WatchlistColumns.currentFieldOrder.length;
                                    for (int row = 0; row < rowCount; row++) {
                                        for (int column = 0; column < columnCount; column++) {
                                            listView.promptCell(row, column, false);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }
    }
}
