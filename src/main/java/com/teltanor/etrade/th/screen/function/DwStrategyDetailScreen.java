/*
 * Shows a detail page for one selected instrument plus a price row for its underlying. A symbol
 * arrives from the pick dialog, from the shared pending list in SessionState, or from an Open5103
 * event. loadSymbol then blanks every view and sends five requests. The order reply sets
 * contractDetail, and the quote, message and small-record replies patch its fields and redraw
 * through updateContractPrice and updateContractDetails. The stock-info reply sets dwDetail and
 * sends a sixth request on nextQuoteQuery for the underlying's quote. Each reply is decoded in a
 * worker runnable and applied in a UI-thread runnable only while it still matches the current
 * selection.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teltanor.component.MaskTextView;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.component.BestFiveTick;
import com.teltanor.etrade.th.component.StockPickDialog;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.OrderParser;
import com.teltanor.etrade.th.records.PositionMessage2;
import com.teltanor.etrade.th.records.QuoteMessage2;
import com.teltanor.etrade.th.records.SmallRecordCodec;
import com.teltanor.etrade.th.records.StockInfoCodec;
import com.teltanor.etrade.th.screen.FunctionScreen;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.transport.Packet;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class DwStrategyDetailScreen extends ScreenFunction {
    public DwStrategyDetailScreen(FunctionScreen screen, ViewGroup container) {
        super(screen, container);
        // Instance field initializers, including every query object built from screen2 and the
        // refresh runnable, run after super() returns and before this line, so hideKeyboard finds
        // them in place when it binds the views and wires the dialog.
        rootView3 = hideKeyboard();
    }

    /**
     * Reloads whatever item quoteHolder currently points at. onPause removes any queued copy and
     * posts it again, and the Open5103 event only removes it, so at most one post is pending at a
     * time.
     */
    private Runnable refreshTask6 = new Runnable() {
        @Override
        public final void run() {
            DwStrategyDetailScreen.this.refreshQuote();
        }
    };

    /**
     * The symbol whose order and stock-info replies are accepted. onPick clears it before calling
     * loadSymbol, and loadSymbol reassigns it before sending requests, so late replies for an
     * earlier symbol fail the match check.
     */
    Symbol selectedSymbol;
    /**
     * Order record for the selected symbol, set only by the order reply. The quote, message and
     * small-record replies patch it in place. While it is null those replies are dropped, so any
     * that arrive before the order reply are lost.
     */
    OrderParser.OrderRecord contractDetail;
    /**
     * Paged list whose current item refreshQuote loads. It holds either the shared pending list
     * from SessionState, a copy of that list, or the one-item list built after a dialog pick.
     */
    private PagedList<Symbol> quoteHolder;
    private OrderParser orderQuery = new OrderParser(screen2.activity, screen2.screenType);
    private StockInfoCodec stockInfoQuery = new StockInfoCodec(screen2.activity, screen2.screenType);
    private PositionMessage2 quoteQuery = new PositionMessage2(screen2.activity, screen2.screenType);
    private QuoteMessage2 quoteMessageQuery = new QuoteMessage2(screen2.activity, screen2.screenType);
    private SmallRecordCodec smallRecordQuery = new SmallRecordCodec(screen2.activity, screen2.screenType);
    /**
     * Stock info for the selected symbol. Its currency and category name the underlying, and the
     * underlying quote reply rewrites its bid1, ask1, bidVol1 and askVol1 fields before the
     * underlying row is redrawn.
     */
    StockInfoCodec.StockInfo dwDetail;

    /**
     * The underlying's quote request uses this object instead of quoteQuery, so the two
     * PositionMessage2 requests run on separate query objects. cancelRequests resets both.
     */
    PositionMessage2 nextQuoteQuery = new PositionMessage2(screen2.activity, screen2.screenType);

    @Override
    public final void onPause() {
        // When no pending list exists, this method does nothing. Otherwise it stores a copy in
        // quoteHolder and posts refreshTask6.
        PagedList<Symbol> quotes = SessionState.getInstance().pendingQuotesLoaded;
        if (quotes != null) {
            quoteHolder = quotes.copy();
            // Removing before posting keeps a single refresh queued even if onPause runs several
            // times before the handler gets to it.
            handler.removeCallbacks(refreshTask6);
            handler.post(refreshTask6);
        }
    }

    @Override
    protected final boolean consumeEvent(ScreenFunction source, ScreenEvent.ScreenEventType event, Object payload) {
        // On Open5103, quoteHolder takes the shared pending list itself when screen2.canLink
        // allows this source, or a copy otherwise. Any queued refresh is dropped, and true is
        // returned to consume the event. Every other event returns false untouched.
        if (event == ScreenEvent.ScreenEventType.Open5103) {
            PagedList<Symbol> quotes = SessionState.getInstance().pendingQuotesLoaded;
            if (quotes != null) {
                if (!screen2.canLink(this, source)) {
                    quoteHolder = quotes.copy();
                } else {
                    quoteHolder = quotes;
                }
            }
            handler.removeCallbacks(refreshTask6);
            return true;
        }
        return false;
    }

    /**
     * Resets each of the six query objects. loadSymbol calls this before sending its own requests.
     * The match checks in each reply handler are what drop replies that still arrive for another
     * symbol.
     */
    private void cancelRequests() {
        orderQuery.reset();
        stockInfoQuery.reset();
        quoteQuery.reset();
        quoteMessageQuery.reset();
        smallRecordQuery.reset();
        nextQuoteQuery.reset();
    }

    @Override
    public final void getFlags() {
        // Only cancels outstanding requests. View content and state fields are left as they are.
        cancelRequests();
    }

    @Override
    protected final void getLayoutWidth() {
        // Same as getFlags: cancels outstanding requests and leaves views and state as they are.
        cancelRequests();
    }

    @Override
    protected final View hideKeyboard() {
        // Inflates function_5103_main against container2 without attaching it, then binds every
        // view field. The constructor stores the returned view in rootView3. Every other method
        // touching these fields depends on this having run first, because the fields are null
        // before it.
        View rootView = LayoutInflater.from(screen2.activity).inflate(R.layout.function_5103_main, container2, false);
        btnSymbolUnderlying = (Button) rootView.findViewById(R.id.btn_symbol_underlying);
        tvDealPriceUnderlying = (MaskTextView) rootView.findViewById(R.id.tv_dealprice_underlying);
        tvChangeUnderlying = (MaskTextView) rootView.findViewById(R.id.tv_change_underlying);
        tvChangeRangeUnderlying = (MaskTextView) rootView.findViewById(R.id.tv_change_range_underlying);
        btnSymbol = (Button) rootView.findViewById(R.id.btn_symbol);
        tvDealPrice = (MaskTextView) rootView.findViewById(R.id.tv_dealprice);
        tvChange = (MaskTextView) rootView.findViewById(R.id.tv_change);
        tvChangeRange = (MaskTextView) rootView.findViewById(R.id.tv_change_range);
        bestFiveTick = (BestFiveTick) rootView.findViewById(R.id.best5tick);
        labelR5 = (TextView) rootView.findViewById(R.id.tv_label_R5);
        valueL1 = (MaskTextView) rootView.findViewById(R.id.tv_value_L1);
        valueL2 = (MaskTextView) rootView.findViewById(R.id.tv_value_L2);
        valueL3 = (MaskTextView) rootView.findViewById(R.id.tv_value_L3);
        valueL4 = (MaskTextView) rootView.findViewById(R.id.tv_value_L4);
        valueL5 = (MaskTextView) rootView.findViewById(R.id.tv_value_L5);
        valueL6 = (MaskTextView) rootView.findViewById(R.id.tv_value_L6);
        valueL7 = (MaskTextView) rootView.findViewById(R.id.tv_value_L7);
        valueL8 = (MaskTextView) rootView.findViewById(R.id.tv_value_L8);
        valueL9 = (MaskTextView) rootView.findViewById(R.id.tv_value_L9);
        valueL10 = (MaskTextView) rootView.findViewById(R.id.tv_value_L10);
        valueL11 = (MaskTextView) rootView.findViewById(R.id.tv_value_L11);
        valueL12 = (MaskTextView) rootView.findViewById(R.id.tv_value_L12);
        valueR1 = (MaskTextView) rootView.findViewById(R.id.tv_value_R1);
        valueR2 = (MaskTextView) rootView.findViewById(R.id.tv_value_R2);
        valueR3 = (MaskTextView) rootView.findViewById(R.id.tv_value_R3);
        valueR4 = (MaskTextView) rootView.findViewById(R.id.tv_value_R4);
        valueR5 = (MaskTextView) rootView.findViewById(R.id.tv_value_R5);
        valueR6 = (MaskTextView) rootView.findViewById(R.id.tv_value_R6);
        valueR7 = (MaskTextView) rootView.findViewById(R.id.tv_value_R7);
        valueR8 = (MaskTextView) rootView.findViewById(R.id.tv_value_R8);
        valueR9 = (MaskTextView) rootView.findViewById(R.id.tv_value_R9);
        valueR10 = (MaskTextView) rootView.findViewById(R.id.tv_value_R10);
        valueR11 = (MaskTextView) rootView.findViewById(R.id.tv_value_R11);
        valueR12 = (MaskTextView) rootView.findViewById(R.id.tv_value_R12);
        // Links the tick component to this screen. The symbol it shows is supplied later by
        // setStock in loadSymbol.
        bestFiveTick.setFunction(this);
        btnSymbol.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                StockPickDialog pickDialog = new StockPickDialog(DwStrategyDetailScreen.this);
                pickDialog.showSavedWhenEmpty = false;
                pickDialog.kind = 12;
                pickDialog.stkType = 8;
                pickDialog.listener = new StockPickDialog.PickListener() {
                    @Override
                    public final void onPick(Symbol symbol) {
                        // A pick is wrapped as a one-item list positioned at index 0 and replaces
                        // quoteHolder, so later refreshes reload the picked symbol rather than an
                        // item from the earlier list.
                        List<Symbol> list = new ArrayList<Symbol>();
                        list.add(symbol);
                        PagedList<Symbol> pagedList = new PagedList<Symbol>(list, 0);
                        quoteHolder = pagedList;
                        // Clearing the selection makes loadSymbol's same-symbol check fail, so
                        // picking the symbol already on screen still reloads it fully.
                        selectedSymbol = null;
                        // Both events carry the same list object, because quoteHolder was just set
                        // to pagedList.
                        dispatchEvent(DwStrategyDetailScreen.this, ScreenEvent.ScreenEventType.OnStock, pagedList);
                        dispatchEvent(DwStrategyDetailScreen.this, ScreenEvent.ScreenEventType.OnStock_DW, quoteHolder);
                        loadSymbol(symbol);
                    }
                };
                pickDialog.show();
            }
        });
        return rootView;
    }

    private void refreshQuote() {
        // Without a list there is nothing to reload. Otherwise the list's current item is fetched
        // through a callback and passed to loadSymbol, which ignores a null item.
        if (quoteHolder == null) {
            return;
        }
        quoteHolder.current(new PagedList.ItemCallback() {
            @Override
            public final void onItem(Object item) {
                Symbol symbol = (Symbol) item;
                loadSymbol(symbol);
            }
        });
    }

    private void loadSymbol(final Symbol symbol) {
        // A null symbol leaves the screen unchanged. The symbol already shown is skipped only
        // after the loaded flag is set. Otherwise views and state are cleared, the selection is
        // set, and five requests go out.
        if (symbol == null) {
            return;
        }
        // The same symbol is already shown.
        if (loaded && symbol.equals(selectedSymbol)) {
            return;
        }
        // Masks stay off while the fields are blank. The order reply turns the main set back on
        // and the stock-info reply turns the underlying set back on, each only after its data
        // matched.
        setMainAutoMask(false);
        setUnderlyingAutoMask(false);
        cancelRequests();
        selectedSymbol = null;
        // With both records cleared, every patching reply is dropped until the new order and
        // stock-info replies arrive and set them again.
        contractDetail = null;
        dwDetail = null;
        btnSymbol.setText("");
        tvDealPrice.setText("");
        tvChange.setText("");
        tvChangeRange.setText("");
        btnSymbolUnderlying.setText("");
        tvDealPriceUnderlying.setText("");
        tvChangeUnderlying.setText("");
        tvChangeRangeUnderlying.setText("");
        bestFiveTick.clearData();
        // Restores the default label, because updateContractDetails may have switched it to the
        // alternate string for the previous record.
        labelR5.setText(R.string.dwstrategy_detail_field16);
        valueL1.setText("");
        valueL2.setText("");
        valueL3.setText("");
        valueL4.setText("");
        valueL5.setText("");
        valueL6.setText("");
        valueL7.setText("");
        valueL8.setText("");
        valueL9.setText("");
        valueL10.setText("");
        valueL11.setText("");
        valueL12.setText("");
        valueR1.setText("");
        valueR2.setText("");
        valueR3.setText("");
        valueR4.setText("");
        valueR5.setText("");
        valueR6.setText("");
        valueR7.setText("");
        valueR8.setText("");
        valueR9.setText("");
        valueR10.setText("");
        valueR11.setText("");
        valueR12.setText("");
        // Assigned before any request is sent, so the order and stock-info replies are compared
        // against this symbol.
        selectedSymbol = symbol;
        bestFiveTick.setStock(selectedSymbol);
        btnSymbol.setText(symbol.text);
        // The name stays in the flat colour until updateContractPrice recolours it from the order
        // data.
        btnSymbol.setTextColor(AppConfig.priceFlatColor);
        quoteQuery.send(PositionMessage2.encode(symbol), new KmmRequest.ResponseListener() {
            @Override
            public final void onResult(final Packet response) {
                screen2.runOnWorkerThread(new Runnable() {
                    @Override
                    public final void run() {
                        final PositionMessage2.PositionRecord record = PositionMessage2.decode(response.payload);
                        screen2.activity.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                // The quote reply applies only to the current contract:
                                // contractDetail must exist, and its side and orderNo must equal
                                // the record's type and orderNo.
                                if (contractDetail == null || contractDetail.side != record.type || !contractDetail.orderNo.equals(record.orderNo)) {
                                    return;
                                }
                                // A flag of -1 carries reference data: price, quantity (the
                                // reference used by updateContractPrice), filledQty and
                                // cancelledQty. Every live field is zeroed, and refNo and lotSize
                                // become Integer.MIN_VALUE, which updateContractDetails shows as
                                // blank. With seq 0 and quantity 800, updateContractPrice shows
                                // 800 in the flat colour with no arrow.
                                if (record.flag == -1) {
                                    contractDetail.price = record.price;
                                    contractDetail.quantity = record.count;
                                    contractDetail.filledQty = record.volume;
                                    contractDetail.cancelledQty = record.bid;
                                    contractDetail.seq = 0;
                                    contractDetail.date = 0;
                                    contractDetail.time = 0;
                                    contractDetail.amount = 0;
                                    contractDetail.fee = 0;
                                    contractDetail.tax = 0;
                                    contractDetail.netAmount = 0;
                                    contractDetail.accountNo = 0;
                                    contractDetail.branchNo = 0;
                                    contractDetail.channel = 0;
                                    contractDetail.marginAmount = 0;
                                    contractDetail.dealNo = 0;
                                    contractDetail.batchNo = 0;
                                    contractDetail.refNo = Integer.MIN_VALUE;
                                    contractDetail.lowPrice = 0;
                                    contractDetail.avgPrice = 0;
                                    contractDetail.bidPrice = 0L;
                                    contractDetail.askPrice = 0L;
                                    contractDetail.lotSize = Integer.MIN_VALUE;
                                } else {
                                    // Any other flag is a live update. count becomes seq, the
                                    // current value compared against quantity. price lands in
                                    // dealNo, which row R2 shows when batchNo is 0.
                                    contractDetail.seq = record.count;
                                    contractDetail.date = record.volume;
                                    contractDetail.time = record.bid;
                                    contractDetail.fee = record.buyVolume;
                                    contractDetail.tax = record.close;
                                    contractDetail.netAmount = record.high;
                                    contractDetail.accountNo = record.flags;
                                    contractDetail.branchNo = record.unitCount;
                                    contractDetail.dealNo = record.price;
                                    contractDetail.lowPrice = record.sellAverage;
                                    contractDetail.avgPrice = record.buyAverage;
                                }
                                // Both redraws are needed because seq or quantity may have
                                // changed, and those drive the headline price as well as the
                                // detail rows.
                                updateContractPrice();
                                updateContractDetails();
                            }
                        });
                    }
                });
            }

            @Override
            public final void onFinish() {
            }
        });
        quoteMessageQuery.send(QuoteMessage2.encode(symbol), new KmmRequest.ResponseListener() {
            @Override
            public final void onResult(final Packet response) {
                screen2.runOnWorkerThread(new Runnable() {
                    @Override
                    public final void run() {
                        final QuoteMessage2.QuoteRecord record = QuoteMessage2.decode(response.payload);
                        screen2.activity.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                if (contractDetail == null || contractDetail.side != record.type || !contractDetail.orderNo.equals(record.orderNo)) {
                                    return;
                                }
                                // The message reply touches no field read by updateContractPrice,
                                // so only the detail rows are redrawn. batchNo takes precedence
                                // over dealNo in row R2, and timeInForce picks the R5 label.
                                contractDetail.amount = record.balance;
                                contractDetail.channel = record.count;
                                contractDetail.marginAmount = record.amount;
                                contractDetail.batchNo = record.rate;
                                // The cast to byte keeps only the low 8 bits of status.
                                contractDetail.timeInForce = (byte) record.status;
                                updateContractDetails();
                            }
                        });
                    }
                });
            }

            @Override
            public final void onFinish() {
            }
        });
        smallRecordQuery.send(SmallRecordCodec.serialize(new Symbol[]{symbol}), new KmmRequest.ResponseListener() {
            @Override
            public final void onResult(final Packet response) {
                screen2.runOnWorkerThread(new Runnable() {
                    @Override
                    public final void run() {
                        final SmallRecordCodec.SmallRecord record = SmallRecordCodec.parse(response.payload);
                        screen2.activity.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                // The small record is matched on its flag and name fields instead
                                // of type and orderNo. Field 0 feeds row R11, 1 feeds L12, 6 feeds
                                // R8, 7 feeds R10 and 8 feeds R9.
                                if (contractDetail == null || contractDetail.side != record.flag || !contractDetail.orderNo.equals(record.name)) {
                                    return;
                                }
                                // The field byte tells which value the record carries; unknown kinds are ignored.
                                if (record.field == 0) {
                                    contractDetail.highPrice = record.value;
                                } else {
                                    if (record.field != 1) {
                                        if (record.field == 6) {
                                            contractDetail.prevAmount = record.value;
                                        } else {
                                            if (record.field != 7) {
                                                if (record.field == 8) {
                                                    contractDetail.limitPrice = record.value;
                                                    updateContractDetails();
                                                }
                                                // This return skips the shared update for field 8,
                                                // which has already refreshed, and for any kind not
                                                // listed.
                                                return;
                                            } else {
                                                contractDetail.stopPrice = record.value;
                                            }
                                        }
                                    } else {
                                        contractDetail.prevQty = record.value;
                                    }
                                }
                                updateContractDetails();
                            }
                        });
                    }
                });
            }

            @Override
            public final void onFinish() {
            }
        });
        orderQuery.send(OrderParser.build(new Symbol[]{symbol}), new KmmRequest.ResponseListener() {
            @Override
            public final void onResult(final Packet response) {
                // The order reply is parsed through WorkerPool and applied through
                // screen2.runOnUiThread, not the screen2 worker and activity pair used by the
                // other replies.
                WorkerPool.execute(new Runnable() {
                    @Override
                    public final void run() {
                        final OrderParser.OrderList records = OrderParser.parse(response.payload);
                        screen2.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                OrderParser.OrderRecord record;
                                // An empty list leaves contractDetail null, so the patching
                                // replies keep being dropped.
                                if (records.orders.isEmpty()) {
                                    return;
                                }
                                // Only the first record counts. It must match the selected
                                // symbol's type and text, so a reply for a symbol picked earlier
                                // is ignored.
                                record = records.orders.get(0);
                                if (selectedSymbol == null || record.side != selectedSymbol.type || !record.orderNo.equals(selectedSymbol.text)) {
                                    return;
                                }
                                contractDetail = records.orders.get(0);
                                updateContractPrice();
                                updateContractDetails();
                                // Main masks turn on only once a matching order record has been
                                // drawn.
                                setMainAutoMask(true);
                            }
                        });
                    }
                });
            }

            @Override
            public final void onFinish() {
            }
        });
        stockInfoQuery.send(StockInfoCodec.serialize(new Symbol[]{symbol}), new KmmRequest.ResponseListener() {
            @Override
            public final void onResult(final Packet response) {
                WorkerPool.execute(new Runnable() {
                    @Override
                    public final void run() {
                        final StockInfoCodec.StockInfoList record = StockInfoCodec.parse(response.payload);
                        screen2.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                // An empty reply or a first item for another symbol leaves
                                // dwDetail null, which keeps the underlying row blank and skips
                                // the underlying quote request.
                                if (record.items.isEmpty()) {
                                    return;
                                }
                                StockInfoCodec.StockInfo detailInfo = record.items.get(0);
                                if (selectedSymbol != null &&
                                        detailInfo.marketType == selectedSymbol.type &&
                                        detailInfo.symbol.equals(selectedSymbol.text)) {
                                    dwDetail = record.items.get(0);
                                    btnSymbolUnderlying.setText(dwDetail.category);
                                    btnSymbolUnderlying.setTextColor(AppConfig.priceFlatColor);
                                    // The underlying request is sent first, but its reply is
                                    // applied in a later runnable. The draw right after uses the
                                    // stock-info values, and the quote reply redraws once it
                                    // arrives.
                                    loadUnderlyingQuote();
                                    updateUnderlyingPrice();
                                    setUnderlyingAutoMask(true);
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
    }

    /**
     * Takes seq as the current value and falls back to quantity when seq is 0. Quantity acts as
     * the reference. With quantity 1000 and seq 1050, the change shows ▲50 and +5.00%. A quantity
     * of 0 blanks the change fields and uses priceNoRefColor.
     */
    private void updateContractPrice() {
        // With no record, only the headline fields are blanked. The symbol colour keeps whatever
        // was set last.
        if (contractDetail == null) {
            tvDealPrice.setText("");
            tvChange.setText("");
            tvChangeRange.setText("");
            return;
        }

        OrderParser.OrderRecord record = contractDetail;
        int value = record.seq;
        if (value == 0) {
            value = record.quantity;
        }
        int color = AppConfig.priceFlatColor;
        // Colour follows the direction against the reference: priceUpColor when up, priceDownColor
        // when down, priceFlatColor when unchanged.
        if (record.quantity == 0) {
            color = AppConfig.priceNoRefColor;
        } else if (value > record.quantity) {
            color = AppConfig.priceUpColor;
        } else if (value < record.quantity) {
            color = AppConfig.priceDownColor;
        }
        btnSymbol.setTextColor(color);
        tvDealPrice.setText(PriceFormatter.formatPrice(value, record.status));
        tvDealPrice.setTextColor(color);

        String priceStr;
        int change;
        // A negative reference still gives a correctly signed change. With value 1100 and quantity
        // 1000 the change is 100, shown as ▲ followed by the formatted 100. An equal value shows
        // the formatted 0 with no arrow.
        if (record.quantity != 0) {
            change = value - record.quantity;
            priceStr = PriceFormatter.formatPrice(Math.abs(change), record.status);
            if (change > 0) {
                priceStr = "\u25b2" + priceStr;
            } else if (change < 0) {
                priceStr = "\u25bc" + priceStr;
            }
            tvChange.setText(priceStr);
            tvChange.setTextColor(color);
        } else {
            tvChange.setText("");
        }

        if (record.quantity != 0) {
            float f = 0.0f;
            if (record.quantity != 0) {
                // Dividing by the absolute reference keeps the sign tied to the direction of
                // change. With quantity -200 and value -100, f is 100/200 = 0.5, shown as +50.00%.
                f = ((float) (value - record.quantity)) / ((float) Math.abs(record.quantity));
            }
            priceStr = AppConfig.format2Decimals.format(f * 100.0f) + "%";
            if (value - record.quantity > 0) {
                priceStr = "+" + priceStr;
            }
            tvChangeRange.setText(" " + priceStr);
            tvChangeRange.setTextColor(color);
        } else {
            tvChangeRange.setText("");
        }
    }

    private void updateContractDetails() {
        // With no record, nothing is written, so the fields keep the blanks set by loadSymbol. Row
        // R1 is always blank.
        if (contractDetail != null) {
            String fmt = "%s (%s%%)";
            OrderParser.OrderRecord record = contractDetail;
            valueL1.setText(AppConfig.groupedInteger.format(record.netAmount));
            // Row L2 scales accountNo by a power of ten taken from isMargin, then divides by 1000.
            // accountNo 12345 with isMargin 2 gives 1234500 / 1000 = 1234.5 before formatting.
            valueL2.setText(AppConfig.grouped2Decimals.format((((double) record.accountNo) * Math.pow(10.0d, (double) record.isMargin)) / 1000.0d));
            // Rows L3 to L5 show a value followed by its share of netAmount in percent. amount 250
            // with netAmount 1000 gives 0.25 × 100 = 25. A netAmount of 0 shows the share as a
            // formatted 0 and avoids the division.
            if (record.netAmount != 0) {
                Object[] args = new Object[2];
                args[0] = AppConfig.groupedInteger.format(record.amount);
                args[1] = AppConfig.format2Decimals.format((((double) record.amount) / ((double) record.netAmount)) * 100.0d);
                valueL3.setText(String.format(fmt, args));
            } else {
                valueL3.setText(String.format(fmt, AppConfig.groupedInteger.format(record.amount), AppConfig.format2Decimals.format(0L)));
            }
            if (record.netAmount != 0) {
                Object[] args = new Object[2];
                args[0] = AppConfig.groupedInteger.format(record.fee);
                args[1] = AppConfig.format2Decimals.format((((double) record.fee) / ((double) record.netAmount)) * 100.0d);
                valueL4.setText(String.format(fmt, args));
            } else {
                valueL4.setText(String.format(fmt, AppConfig.groupedInteger.format(record.fee), AppConfig.format2Decimals.format(0L)));
            }
            valueL4.setTextColor(AppConfig.buySideColor);
            if (record.netAmount != 0) {
                Object[] args = new Object[2];
                args[0] = AppConfig.groupedInteger.format(record.tax);
                args[1] = AppConfig.format2Decimals.format((((double) record.tax) / ((double) record.netAmount)) * 100.0d);
                valueL5.setText(String.format(fmt, args));
            } else {
                valueL5.setText(String.format(fmt, AppConfig.groupedInteger.format(record.tax), AppConfig.format2Decimals.format(0L)));
            }
            valueL5.setTextColor(AppConfig.colorSlot20);
            // Rows L6 and L7 are blank when 0 and are coloured against quantity as the reference.
            valueL6.setText(record.date != 0 ? PriceFormatter.formatPrice(record.date, record.status) : "");
            PriceFormatter.colorizeReference(valueL6, record.date, record.quantity, false);
            valueL7.setText(record.time != 0 ? PriceFormatter.formatPrice(record.time, record.status) : "");
            PriceFormatter.colorizeReference(valueL7, record.time, record.quantity, false);
            // Ratio parts are scaled by 1e10; an exact 1e10 shows as "1".
            String ratio;
            // A ratio is shown only when both parts are non-zero. bidPrice 5000000000 and askPrice
            // 10000000000 give 0.5 before formatting and "1", joined as bid:ask.
            if (record.bidPrice != 0 && record.askPrice != 0) {
                String bidStr;
                String askStr;
                if (record.bidPrice == 10000000000L) {
                    bidStr = "1";
                } else {
                    DecimalFormat decimalFormat = AppConfig.formatMin2Max10;
                    bidStr = decimalFormat.format((((double) record.bidPrice) / 10000000000.0d));
                }
                if (record.askPrice == 10000000000L) {
                    askStr = "1";
                } else {
                    DecimalFormat decimalFormat2 = AppConfig.formatMin2Max10;
                    askStr = decimalFormat2.format((((double) record.askPrice) / 10000000000.0d));
                }
                ratio = bidStr + ":" + askStr;
            } else {
                ratio = "";
            }
            valueL8.setText(ratio);
            String line;
            // Integer.MIN_VALUE, set by a flag -1 quote reply, blanks the row. Otherwise lotSize
            // is divided by 100000, so 250000 becomes 2.5 before formatting.
            if (record.lotSize == Integer.MIN_VALUE) {
                line = "";
            } else {
                DecimalFormat decimalFormat3 = AppConfig.groupedMin2Max5;
                line = decimalFormat3.format((((double) record.lotSize) / 100000.0d));
            }
            valueL9.setText(line);
            valueL10.setText(record.rate.toSlashString());
            valueL10.setTextColor(-14289);
            // refNo uses the same Integer.MIN_VALUE sentinel for blank.
            valueL11.setText(record.refNo == Integer.MIN_VALUE ? "" : AppConfig.groupedInteger.format(record.refNo));
            DecimalFormat decimalFormat4 = AppConfig.formatMin2Max4;
            // prevQty is held in hundredths, so 1234 is shown from 12.34.
            valueL12.setText(decimalFormat4.format((((double) record.prevQty) / 100.0d)));
            valueR1.setText("");
            // batchNo from the message reply wins over dealNo from the quote reply. With batchNo 0
            // and dealNo 1500, row R2 shows 1500 formatted and coloured against quantity.
            int left = record.batchNo != 0 ? record.batchNo : record.dealNo;
            valueR2.setText(left != 0 ? PriceFormatter.formatPrice(left, record.status) : "");
            PriceFormatter.colorizeReference(valueR2, left, record.quantity, false);
            valueR3.setText(record.price != 0 ? PriceFormatter.formatPrice(record.price, record.status) : "");
            valueR4.setText(record.branchNo != 0 ? PriceFormatter.formatPrice(record.branchNo, record.status) : "");
            PriceFormatter.colorizeReference(valueR4, record.branchNo, record.quantity, false);
            if (record.timeInForce == 9) {
                labelR5.setText(R.string.dwstrategy_detail_field16_2);
            } else {
                labelR5.setText(R.string.dwstrategy_detail_field16);
            }
            valueR5.setText(record.channel != 0 ? PriceFormatter.formatPrice(record.channel, record.status) : "");
            PriceFormatter.colorizeReference(valueR5, record.channel, record.quantity, false);
            valueR6.setText(record.filledQty != 0 ? PriceFormatter.formatPrice(record.filledQty, record.status) : "");
            valueR6.setTextColor(AppConfig.priceUpColor);
            valueR7.setText(record.cancelledQty != 0 ? PriceFormatter.formatPrice(record.cancelledQty, record.status) : "");
            valueR7.setTextColor(AppConfig.priceDownColor);
            // prevAmount is held in hundredths of a percent. 250 gives "ITM: +2.50%" in the up
            // colour. 0 gives ATM, also in the up colour. -130 gives "OTM: -1.30%" in the down
            // colour.
            String sign = record.prevAmount > 0 ? "+" : "";
            int itmColor = record.prevAmount >= 0 ? AppConfig.priceUpColor : AppConfig.priceDownColor;
            String zoneLabel;
            if (record.prevAmount > 0) {
                zoneLabel = "ITM";
            } else if (record.prevAmount == 0) {
                zoneLabel = "ATM";
            } else {
                zoneLabel = "OTM";
            }
            valueR8.setText(zoneLabel + ": " + sign + AppConfig.grouped2Decimals.format((((double) record.prevAmount) / 100.0d)) + "%");
            valueR8.setTextColor(itmColor);
            DecimalFormat decimalFormat5 = AppConfig.grouped2Decimals;
            // Rows R9 to R11 are held in hundredths. A value of 0, such as a field whose small
            // record has not arrived, still prints as a formatted zero rather than a blank.
            valueR9.setText(decimalFormat5.format((((double) record.limitPrice) / 100.0d)));
            DecimalFormat decimalFormat6 = AppConfig.grouped2Decimals;
            valueR10.setText(decimalFormat6.format((((double) record.stopPrice) / 100.0d)));
            DecimalFormat decimalFormat7 = AppConfig.grouped2Decimals;
            valueR11.setText(decimalFormat7.format((((double) record.highPrice) / 100.0d)));
            String rangeStr;
            // The row is blank when either price is 0, Integer.MAX_VALUE or one less than it.
            // Otherwise it shows the percent rise of avgPrice over lowPrice: low 2000 and avg 2100
            // give 100/2000 × 100 = 5.
            if (record.lowPrice == 0 || record.lowPrice == Integer.MAX_VALUE || record.lowPrice == 2147483646 ||
                    record.avgPrice == 0 || record.avgPrice == Integer.MAX_VALUE || record.avgPrice == 2147483646) {
                rangeStr = "";
            } else {
                DecimalFormat decimalFormat8 = AppConfig.grouped2Decimals;
                rangeStr = decimalFormat8.format(((double) (record.avgPrice - record.lowPrice) / ((double) record.lowPrice)) * 100.0d) + "%";
            }
            valueR12.setText(rangeStr);
        }
    }

    private void updateUnderlyingPrice() {
        // Follows the same rules as updateContractPrice, using askVol1 as the current value, bid1
        // as the reference and dayFlag for formatting. With bid1 500 and askVol1 0, the value
        // falls back to 500 and shows flat with an unmarked 0 change.
        if (dwDetail == null) {
            tvDealPriceUnderlying.setText("");
            tvChangeUnderlying.setText("");
            tvChangeRangeUnderlying.setText("");
            return;
        }

        StockInfoCodec.StockInfo info = dwDetail;
        int value = info.askVol1;
        if (value == 0) {
            value = info.bid1;
        }
        int color = AppConfig.priceFlatColor;
        if (info.bid1 == 0) {
            color = AppConfig.priceNoRefColor;
        } else if (value > info.bid1) {
            color = AppConfig.priceUpColor;
        } else if (value < info.bid1) {
            color = AppConfig.priceDownColor;
        }
        btnSymbolUnderlying.setTextColor(color);
        tvDealPriceUnderlying.setText(PriceFormatter.formatPrice(value, info.dayFlag));
        tvDealPriceUnderlying.setTextColor(color);

        String priceStr;
        int change;
        if (info.bid1 != 0) {
            change = value - info.bid1;
            priceStr = PriceFormatter.formatPrice(Math.abs(change), info.dayFlag);
            if (change > 0) {
                priceStr = "\u25b2" + priceStr;
            } else if (change < 0) {
                priceStr = "\u25bc" + priceStr;
            }
            tvChangeUnderlying.setText(priceStr);
            tvChangeUnderlying.setTextColor(color);
        } else {
            tvChangeUnderlying.setText("");
        }

        if (info.bid1 != 0) {
            float f = 0.0f;
            if (info.bid1 != 0) {
                f = ((float) (value - info.bid1)) / ((float) Math.abs(info.bid1));
            }
            priceStr = AppConfig.format2Decimals.format(f * 100.0f) + "%";
            if (value - info.bid1 > 0) {
                priceStr = "+" + priceStr;
            }
            tvChangeRangeUnderlying.setText(" " + priceStr);
            tvChangeRangeUnderlying.setTextColor(color);
        } else {
            tvChangeRangeUnderlying.setText("");
        }
    }

    private void loadUnderlyingQuote() {
        // Nothing is sent without stock info or with an empty category, because the underlying is
        // addressed by the currency and category pair.
        if (dwDetail == null || dwDetail.category.isEmpty()) {
            return;
        }
        Symbol symbol = new Symbol(dwDetail.currency, dwDetail.category);
        nextQuoteQuery.send(PositionMessage2.encode(symbol), new KmmRequest.ResponseListener() {
            @Override
            public final void onResult(final Packet response) {
                screen2.runOnWorkerThread(new Runnable() {
                    @Override
                    public final void run() {
                        final PositionMessage2.PositionRecord record = PositionMessage2.decode(response.payload);
                        screen2.activity.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                // The reply applies only while dwDetail still names the same
                                // underlying. A flag of -1 stores the reference trio and zeroes
                                // askVol1 so the row falls back to bid1. Any other flag stores
                                // count as the current value.
                                if (dwDetail != null) {
                                    if (dwDetail.currency != record.type || !dwDetail.category.equals(record.orderNo)) {
                                        return;
                                    }
                                    if (record.flag == -1) {
                                        dwDetail.bid1 = record.count;
                                        dwDetail.ask1 = record.volume;
                                        dwDetail.bidVol1 = record.bid;
                                        dwDetail.askVol1 = 0;
                                    } else {
                                        dwDetail.askVol1 = record.count;
                                    }
                                    updateUnderlyingPrice();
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
    }

    final void setUnderlyingAutoMask(boolean autoMask) {
        // Only the three underlying price views are toggled. btnSymbolUnderlying is never masked.
        tvDealPriceUnderlying.setAutoMask(autoMask);
        tvChangeUnderlying.setAutoMask(autoMask);
        tvChangeRangeUnderlying.setAutoMask(autoMask);
    }

    final void setMainAutoMask(boolean autoMask) {
        // Covers the headline price views and every L and R value view. btnSymbol, labelR5 and the
        // tick component are left untouched.
        tvDealPrice.setAutoMask(autoMask);
        tvChange.setAutoMask(autoMask);
        tvChangeRange.setAutoMask(autoMask);
        valueL9.setAutoMask(autoMask);
        valueL10.setAutoMask(autoMask);
        valueL11.setAutoMask(autoMask);
        valueL12.setAutoMask(autoMask);
        valueR1.setAutoMask(autoMask);
        valueR2.setAutoMask(autoMask);
        valueR3.setAutoMask(autoMask);
        valueR4.setAutoMask(autoMask);
        valueR5.setAutoMask(autoMask);
        valueR6.setAutoMask(autoMask);
        valueR7.setAutoMask(autoMask);
        valueR8.setAutoMask(autoMask);
        valueR9.setAutoMask(autoMask);
        valueR10.setAutoMask(autoMask);
        valueR11.setAutoMask(autoMask);
        valueR12.setAutoMask(autoMask);
        valueL1.setAutoMask(autoMask);
        valueL2.setAutoMask(autoMask);
        valueL3.setAutoMask(autoMask);
        valueL4.setAutoMask(autoMask);
        valueL5.setAutoMask(autoMask);
        valueL6.setAutoMask(autoMask);
        valueL7.setAutoMask(autoMask);
        valueL8.setAutoMask(autoMask);
    }

    @Override
    protected final void destroy() {
        // Reloads quoteHolder's current item. This is a no-op when quoteHolder is null, or when
        // the loaded flag is set and the item is already selected.
        refreshQuote();
    }

    /**
     * Bound once in hideKeyboard. The L and R fields are the left and right detail columns filled
     * by updateContractDetails, and labelR5 is the one caption that changes.
     */
    Button btnSymbolUnderlying;
    MaskTextView tvDealPriceUnderlying;
    MaskTextView tvChangeUnderlying;
    MaskTextView tvChangeRangeUnderlying;
    Button btnSymbol;
    MaskTextView tvDealPrice;
    MaskTextView tvChange;
    MaskTextView tvChangeRange;
    private BestFiveTick bestFiveTick;
    TextView labelR5;
    MaskTextView valueL1;
    MaskTextView valueL10;
    MaskTextView valueL11;
    MaskTextView valueL12;
    MaskTextView valueL2;
    MaskTextView valueL3;
    MaskTextView valueL4;
    MaskTextView valueL5;
    MaskTextView valueL6;
    MaskTextView valueL7;
    MaskTextView valueL8;
    MaskTextView valueL9;
    MaskTextView valueR1;
    MaskTextView valueR10;
    MaskTextView valueR11;
    MaskTextView valueR12;
    MaskTextView valueR2;
    MaskTextView valueR3;
    MaskTextView valueR4;
    MaskTextView valueR5;
    MaskTextView valueR6;
    MaskTextView valueR7;
    MaskTextView valueR8;
    MaskTextView valueR9;
}
