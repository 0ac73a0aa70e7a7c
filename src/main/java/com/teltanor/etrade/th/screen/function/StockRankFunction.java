/*
 * Shows a two-sided stock ranking of 20 rows in a three-column list: rows 0-9 are 'B' slots and
 * rows 10-19 are 'A' slots, and each slot holds at most one RankQuote. Picking a spinner entry
 * clears every slot and sends two requests that carry the same one-byte parameter. Each response
 * is decoded off the UI thread and then written into slots on the UI thread, after which the
 * affected cells are redrawn. The cell builder reads the slots through the list body and colors
 * names, volumes and prices against the previous close. A row click turns every filled slot into a
 * paged symbol list and dispatches it.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.teltanor.core.time.TimeOfDay;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.component.BorderLinearLayout2;
import com.teltanor.component.ItemLayoutHelper;
import com.teltanor.component.KGIListView;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.DensityUtil;
import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest.ResponseListener;
import com.teltanor.etrade.th.records.QuoteMessage;
import com.teltanor.etrade.th.records.QuoteParser;
import com.teltanor.etrade.th.screen.FunctionScreen;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.List;

public final class StockRankFunction extends ScreenFunction {

    TextView updateLabel;

    KGIListView listView;

    /**
     * Backing rows of the list, filled once in hideKeyboard: indices 0-9 are 'B' and 10-19 are
     * 'A'. The response handlers and the click handler address rows by these fixed indices, so the
     * order and the count of 20 must stay as they are.
     */
    List<RankSlot> slots = new ArrayList<RankSlot>();

    private Spinner rankSpinner;

    /**
     * Spinner position to restore; destroy passes it to setSelection, so the second entry (index
     * 1) is selected by default.
     */
    private int rankType = 1;

    /**
     * Both request objects are shared by the spinner listener and refresh, which resets them
     * before any new send.
     */
    private QuoteParser dealRequest = new QuoteParser(screen.activity, screen.screenType);

    private QuoteMessage volumeRequest = new QuoteMessage(screen.activity, screen.screenType);

    public StockRankFunction(FunctionScreen s, ViewGroup c, Object initData) {
        super(s, c, initData);
        // hideKeyboard inflates the layout and fills slots, so the list and spinner fields are set
        // from here on.
        rootView3 = hideKeyboard();
    }

    @Override
    protected boolean consumeEvent(ScreenFunction sender, ScreenEventType e,
                                   Object data) {
        // Returning false leaves every incoming screen event unconsumed by this function.
        return false;
    }

    private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            // Stored so that destroy can restore the same spinner entry when it rebuilds the
            // adapter.
            rankType = position;

            // Blanking every slot and redrawing first keeps old ranking rows from showing while
            // the new requests are pending.
            for (RankSlot item : slots) {
                item.quote = null;
            }

            listView.promptAllCells();

            updateLabel.setText(screen.activity.getString(R.string.ticker_p2_update_label));

            // Both requests are reset before sending, the same step refresh performs.
            dealRequest.reset();
            volumeRequest.reset();

            // Position 1 sends 2 and any other position sends 1; for example, the default rankType
            // of 1 sends the byte 2 to both requests.
            int param = rankSpinner.getSelectedItemPosition() == 1 ? 2
                    : 1;

            volumeRequest.send(QuoteMessage.encodeSingle((byte) param), new ResponseListener() {
                @Override
                public void onResult(final Packet packet) {
                    // Decoding runs on a worker thread, and the slots and views are touched only
                    // inside runOnUiThread, so the list never reads slots while they change.
                    screen.runOnWorkerThread(new Runnable() {
                        public void run() {
                            final QuoteMessage.QuoteRecord record = QuoteMessage.decode(packet.payload);

                            screen.activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // Buy rows occupy 0-9 and sell rows 10-19; each record fills one half of a block
                                    int offset1 = record.market == 'B' ? 0 : 10;
                                    // Example: a record with market other than 'B' and
                                    // exchangeFlag 1 gives start = 10 + 5 = 15, so it fills rows
                                    // 15-19 and leaves the other 15 rows as they were.
                                    int offset2 = record.exchangeFlag == 1 ? 5 : 0;

                                    int start = offset1 + offset2;

                                    for (int i = 0; i < 5; i++) {
                                        // Index i picks one of the record's five field groups in
                                        // the RankQuote constructor, so row start+i shows group i.
                                        RankQuote q = new RankQuote(record, i);
                                        RankSlot slot = slots.get(start + i);

                                        // A group with a null or empty name becomes an empty slot,
                                        // which layoutItem draws as blank cells and the click
                                        // handler skips.
                                        if (q.name == null || q.name.equals("")) {
                                            q = null;
                                        }

                                        slot.quote = q;
                                    }

                                    // Only the five rows just written are redrawn, in all three
                                    // columns, so rows filled by other records keep their display.
                                    for (int i = 0; i < 5; i++) {
                                        listView.promptCell(start + i, 0, true);
                                        listView.promptCell(start + i, 1, true);
                                        listView.promptCell(start + i, 2, true);
                                    }

                                    // The label shows the time carried in this record, built from
                                    // three of its fields.
                                    TimeOfDay updateTime = new TimeOfDay(record.typeFlag, record.subtype, record.category);

                                    updateLabel.setText(screen.activity.getString(R.string.ticker_p2_update_label) + " " + updateTime.toString());
                                }
                            });
                        }
                    });
                }

                @Override
                public void onFinish() {

                }
            });

            // The second request goes out in parallel with the same parameter; both handlers write
            // into the same slots, so whichever response is applied later decides the content of
            // the rows it touches.
            dealRequest.send(new byte[]{(byte) param}, new ResponseListener() {
                @Override
                public void onResult(final Packet packet) {

                    WorkerPool.execute(new Runnable() {
                        public void run() {
                            final QuoteParser.QuoteList list = QuoteParser.parse(packet.payload);

                            screen.activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // Unlike the first handler, this one blanks all 20 slots
                                    // before filling, so rows written earlier by the other
                                    // response are cleared.
                                    for (RankSlot s : slots) {
                                        s.quote = null;
                                    }

                                    // Separate counters start at -1 and are incremented before
                                    // use, so the first 'B' quote lands in row 0 and the first
                                    // quote of any other market lands in row 10.
                                    int buyIndex = -1;
                                    int sellIndex = -1;
                                    TimeOfDay updateTime = new TimeOfDay(0, 0);

                                    for (QuoteParser.Quote src : list.quotes) {
                                        RankSlot slot;
                                        RankQuote rank;

                                        if (src.market == 'B') {
                                            buyIndex = buyIndex + 1;

                                            // Only the first ten quotes of each side are placed;
                                            // later ones are skipped without touching the label
                                            // time.
                                            if (buyIndex >= 10) {
                                                continue;
                                            }

                                            slot = slots.get(buyIndex);
                                            rank = new RankQuote(src);
                                        } else {
                                            sellIndex = sellIndex + 1;

                                            if (sellIndex >= 10) {
                                                continue;
                                            }

                                            // Example: the third non-'B' quote has sellIndex 2 and
                                            // goes to row 12.
                                            slot = slots.get(sellIndex + 10);
                                            rank = new RankQuote(src);
                                        }

                                        slot.quote = rank;

                                        // The label ends up with the time of the last quote that
                                        // was placed; with an empty list it keeps the zero
                                        // TimeOfDay built above.
                                        updateTime = src.amount;
                                    }

                                    updateLabel.setText(screen.activity.getString(R.string.ticker_p2_update_label) + " " + updateTime.toString());

                                    // The whole list is redrawn here because any of the 20 rows
                                    // may have changed.
                                    listView.promptAllCells();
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

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Called from getLayoutWidth and getFlags; it only resets both request objects and sends
     * nothing itself.
     */
    private void refresh() {
        dealRequest.reset();
        volumeRequest.reset();
    }

    @Override
    protected void destroy() {
        // Entry 0 is the deal label and entry 1 the volume label, matching the positions the
        // spinner listener maps to parameters 1 and 2.
        String[] tradeTypes = new String[]{
                screen.activity.getString(R.string.ticker_p2_rank_deal),
                screen.activity.getString(R.string.ticker_p2_rank_vol)};

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                screen.activity, android.R.layout.simple_spinner_item, tradeTypes);

        arrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        rankSpinner.setAdapter(arrayAdapter);
        // Selecting an entry is what drives spinnerListener, which clears the slots and sends both
        // requests.
        rankSpinner.setSelection(rankType);
    }

    @Override
    protected View hideKeyboard() {
        // Inflated against container without attaching, so layout parameters come from the
        // container while the caller decides where the view goes.
        View accountView = LayoutInflater.from(screen.activity).inflate(
                R.layout.function_2003_p2, container, false);

        rankSpinner = (Spinner) accountView.findViewById(R.id.sp_rank);
        updateLabel = (TextView) accountView.findViewById(R.id.tv_update);
        listView = (KGIListView) accountView.findViewById(R.id.list);

        rankSpinner.setOnItemSelectedListener(spinnerListener);

        // The ten 'B' slots must come first; the rows 0-9 and 10-19 used by the handlers and
        // borders depend on this order.
        for (int i = 0; i < 10; i++) {
            slots.add(new RankSlot('B'));
        }

        for (int i = 0; i < 10; i++) {
            slots.add(new RankSlot('A'));
        }

        listView.setBuilder(cellBuilder);
        listView.setEnableSort(false);
        listView.setEnableSelect(false);
        listView.setEnableCellChangedPrompt(false);
        listView.setCellMargin(0);
        // One frozen column keeps the side label and name column in place while the others scroll.
        listView.setFreezeCount(1);

        listView.setDrawHeaderBackground(false);
        listView.evenRowColor = 0;
        listView.oddRowColor = 0;

        // Pull-to-refresh is disabled, so new data only arrives through the spinner listener.
        listView.getPullToRefreshListView().setMode(Mode.DISABLED);

        listView.refreshHeader();
        // The list keeps this same slots list as its body, so handlers change slot.quote in place
        // and then call promptCell or promptAllCells to redraw.
        listView.setBody(slots);

        return accountView;
    }

    @Override
    protected void getLayoutWidth() {
        refresh();
    }

    private ItemLayoutHelper cellBuilder = new ItemLayoutHelper() {
        @Override
        public int[] getOffsets() {
            // Three widths, 100, 260 and 200 dp converted to pixels, one per column; this count
            // has to match getCount and the views built in getChildren.
            return new int[]{
                    DensityUtil.dpToPx(screen.activity, 100),
                    DensityUtil.dpToPx(screen.activity, 260),
                    DensityUtil.dpToPx(screen.activity, 200),
            };
        }

        @Override
        public int indexOf(Object dataSource, Object item, int position) {
            return 0;
        }

        @Override
        public int getRowCount() {
            // Returns 40 dp in pixels, not a count of rows.
            return DensityUtil.dpToPx(screen.activity, 40);
        }

        @Override
        public int getColumnCount() {
            // Returns 30 dp in pixels, not a count of columns.
            return DensityUtil.dpToPx(screen.activity, 30);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public View[] getChildren() {
            // Header 0 uses its own layout; headers 1 and 2 share a three-text layout and differ
            // only in the strings set below.
            View[] result = new View[3];

            for (int i = 0; i < result.length; i++) {
                View v;

                if (i == 0) {
                    v = LayoutInflater.from(screen.activity).inflate(
                            R.layout.function_2003_p2_header1, null);
                } else {
                    v = LayoutInflater.from(screen.activity).inflate(
                            R.layout.function_2003_p2_header2, null);

                    TextView h1 = (TextView) v.findViewById(R.id.text1);
                    TextView h2 = (TextView) v.findViewById(R.id.text2);
                    TextView h3 = (TextView) v.findViewById(R.id.text3);

                    if (i == 1) {
                        h1.setText(R.string.ticker_p2_field2);
                        h2.setText(R.string.ticker_p2_field2_1);
                        h3.setText(R.string.ticker_p2_field2_2);
                    } else {
                        h1.setText(R.string.ticker_p2_field3);
                        h2.setText(R.string.ticker_p2_field3_1);
                        h3.setText(R.string.ticker_p2_field3_2);
                    }
                }

                result[i] = v;
            }

            return result;
        }

        @Override
        public View[] getChildrenAt(int rowIndex) {
            // The array length equals the argument, and each index in it chooses a layout: index 0
            // gets body1 and every other index gets the two-text body2.
            View[] result = new View[rowIndex];

            for (int i = 0; i < result.length; i++) {
                int index = i + 0;

                View v;

                if (index == 0) {
                    v = LayoutInflater.from(screen.activity).inflate(
                            R.layout.function_2003_p2_body1, null);
                } else {
                    v = LayoutInflater.from(screen.activity).inflate(
                            R.layout.function_2003_p2_body2, null);

                    TextView c1 = (TextView) v.findViewById(R.id.text1);
                    TextView c2 = (TextView) v.findViewById(R.id.text2);

                    // Index 1 gets the buy and colorSlot20 text colors, while any higher index
                    // gets right-aligned text instead.
                    if (index == 1) {
                        c1.setTextColor(AppConfig.buySideColor);
                        c2.setTextColor(AppConfig.colorSlot20);
                    } else {
                        c1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        c2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    }
                }

                result[i] = v;

                // Every body view shares one click listener, which looks up the row of the tapped
                // view.
                v.setOnClickListener(rowClickListener);
            }

            return result;
        }

        @Override
        public void layoutItem(View view, int rowIndex, int childIndex, Object item) {
            RankSlot slot = (RankSlot) item;

            // The cast requires every body layout to have a BorderLinearLayout2 root.
            BorderLinearLayout2 layout = (BorderLinearLayout2) view;

            TextView c1 = (TextView) view.findViewById(R.id.text1);
            TextView c2 = (TextView) view.findViewById(R.id.text2);

            layout.setBorderColor(0xFF262626);
            // The flags are reset to 0 before bits 8 and 2 are added, so a reused view keeps no
            // border bits from an earlier row.
            layout.borderFlags = 0;
            layout.borderFlags |= 8;
            layout.borderFlags |= 2;
            layout.applyPadding();

            layout.invalidate();

            // Extra borders at rows 9, 10 and 19 mark where the 'B' block ends, where the 'A'
            // block starts and where the list ends.
            if (rowIndex == 9) {
                layout.setBorderBottom(true);
            } else if (rowIndex == 10) {
                layout.setBorderTop(true);
            } else if (rowIndex == 19) {
                layout.setBorderBottom(true);
            }

            if (childIndex == 0) {
                String label = "";

                if (slot.side == 'B') {
                    // The side letter appears only in row 4 or row 14, the fifth row of each
                    // ten-row block; every other first-column cell gets an empty label.
                    if (rowIndex == 4) {
                        label = "B";
                    }

                    c1.setBackgroundColor(0xFF072C41);
                    c1.setTextColor(AppConfig.buySideColor);
                } else {
                    if (rowIndex == 14) {
                        label = "S";
                    }

                    c1.setBackgroundColor(0xFF32182F);
                    c1.setTextColor(AppConfig.colorSlot20);
                }

                c1.setText(label);

                if (slot.quote != null) {
                    int color = AppConfig.priceFlatColor;

                    // The name is colored by comparing lastPrice with prevClose; a zero in either
                    // gives the flat color, so 1050 against 1000 is up and 990 against 1000 is
                    // down.
                    if (slot.quote.prevClose == 0 || slot.quote.lastPrice == 0) {
                        color = AppConfig.priceFlatColor;
                    } else if (slot.quote.lastPrice > slot.quote.prevClose) {
                        color = AppConfig.priceUpColor;
                    } else if (slot.quote.lastPrice < slot.quote.prevClose) {
                        color = AppConfig.priceDownColor;
                    } else {
                        color = AppConfig.priceFlatColor;
                    }

                    c2.setText(slot.quote.name);
                    c2.setTextColor(color);
                } else {
                    c2.setText("");
                }
            } else if (childIndex == 1) {
                // A missing quote or an empty name clears both texts and returns early; the cell
                // keeps the text colors set by getChildrenAt.
                if (slot.quote == null || slot.quote.name.equals("")) {
                    c1.setText("");
                    c2.setText("");
                    return;
                }

                // Each text joins a plain number and a grouped number with a slash, such as
                // quantity and then totalVolume formatted by groupedNoDecimal.
                c1.setText(slot.quote.quantity + "/" + AppConfig.groupedNoDecimal.format(slot.quote.totalVolume));
                c2.setText(slot.quote.tradeCount + "/" + AppConfig.groupedNoDecimal.format(slot.quote.timestamp));
            } else {
                // The background is cleared too, because the price branch below sets one that
                // would otherwise stay on a reused view.
                if (slot.quote == null || slot.quote.lastPrice == 0) {
                    c1.setText("");
                    c1.setBackgroundColor(0);
                    c2.setText("");
                    return;
                }

                c1.setText(PriceFormatter.formatPrice(
                        slot.quote.lastPrice, slot.quote.status));

                int lastPrice = slot.quote.lastPrice;
                int prevClose = slot.quote.prevClose;
                // Market value 1 picks the ceiling colors and 2 the floor colors, and both are
                // checked before the up and down comparison.
                boolean isMaxLimit = slot.quote.market == 1;
                boolean isMinLimit = slot.quote.market == 2;

                int textColor = AppConfig.priceFlatColor;
                int bgColor = AppConfig.priceBackgroundColor;

                // Integer.MAX_VALUE and the value one below it get atoAtcPriceColor and skip the
                // ceiling, floor and trend colors.
                if (lastPrice == 0) {
                    textColor = AppConfig.priceFlatColor;
                    bgColor = AppConfig.priceBackgroundColor;
                } else if (lastPrice == Integer.MAX_VALUE
                        || lastPrice == Integer.MAX_VALUE - 1) {
                    textColor = AppConfig.atoAtcPriceColor;
                    bgColor = AppConfig.priceBackgroundColor;
                } else {
                    if (isMaxLimit) {
                        textColor = AppConfig.ceilingPriceColor;
                        bgColor = AppConfig.ceilingBackgroundColor;
                    } else if (isMinLimit) {
                        textColor = AppConfig.floorPriceColor;
                        bgColor = AppConfig.floorBackgroundColor;
                    } else if (lastPrice > prevClose) {
                        textColor = AppConfig.priceUpColor;
                        bgColor = AppConfig.priceBackgroundColor;
                    } else if (lastPrice < prevClose) {
                        textColor = AppConfig.priceDownColor;
                        bgColor = AppConfig.priceBackgroundColor;
                    }
                }

                // A zero previous close forces priceNoRefColor whatever color was chosen above.
                if (prevClose == 0) {
                    textColor = AppConfig.priceNoRefColor;
                }

                c1.setTextColor(textColor);
                c1.setBackgroundColor(bgColor);

                // Without a previous close no change is shown; otherwise the change is lastPrice -
                // prevClose, and its absolute value is formatted with the same status as the
                // price.
                if (slot.quote.prevClose != 0) {
                    int incr = slot.quote.lastPrice - slot.quote.prevClose;

                    String prefix = PriceFormatter.formatPrice(Math.abs(incr), slot.quote.status);

                    // Example: last 1050 and previous 1000 give incr 50, shown as the up triangle
                    // U+25B2 before the formatted 50; a negative change gets U+25BC, and zero gets
                    // no sign.
                    if (incr > 0) {
                        prefix = "\u25b2" + prefix;
                    } else if (incr < 0) {
                        prefix = "\u25bc" + prefix;
                    }

                    c2.setText(prefix);

                    // The change cell is colored by PriceFormatter from lastPrice and prevClose,
                    // with 0 passed for the last two arguments.
                    PriceFormatter.colorizePriceWithBackground(c2, slot.quote.lastPrice, slot.quote.prevClose, 0, 0);
                } else {
                    c2.setText("");
                }
            }
        }
    };

    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps on rows whose position or item cannot be resolved, or whose slot is empty, are
            // ignored.
            KGIListView.CellPosition position = listView.findCellPosition(v);

            if (position == null || position.item == null) {
                return;
            }

            RankSlot current = (RankSlot) position.item;

            if (current.quote == null) {
                return;
            }

            // Rows without a quote are skipped, so the selected index shifts down accordingly
            int offset = position.row;

            List<Symbol> symbols = new ArrayList<Symbol>();
            RankSlot item;

            // Every filled slot is added in row order across both blocks, so the paged list spans
            // all rows and not just the tapped side.
            for (int i = 0, len = slots.size(); i < len; i++) {
                item = slots.get(i);

                if (item.quote != null) {
                    symbols.add(new Symbol(item.quote.kind, item.quote.name));
                } else if (i < position.row) {
                    offset = offset - 1;
                }
            }

            // The page pairs the symbol list with the tapped symbol's index in it.
            PagedList<Symbol> page = new PagedList<Symbol>(symbols, offset);

            // The same page object is sent in two events in this order, first OnStock and then
            // Open2031.
            dispatchEvent(StockRankFunction.this, ScreenEventType.OnStock, page);
            dispatchEvent(StockRankFunction.this, ScreenEventType.Open2031, page);
        }
    };

    @Override
    public void getFlags() {
        refresh();
    }

    /**
     * One list row: side stays as set at creation, while quote is replaced or nulled by the
     * response handlers, and null means the row draws blank and cannot be clicked.
     */
    final class RankSlot {
        public RankQuote quote = null;
        public char side;

        public RankSlot(char side) {
            this.side = side;
        }
    }

    /**
     * Holds only the values that layoutItem and the click handler read, copied from either
     * response type; kind and name form the Symbol built on click.
     */
    final class RankQuote {
        public byte kind;
        public String name;

        public int prevClose;
        public int lastPrice;
        public short status;
        public byte market;
        public int quantity;
        public long totalVolume;
        public int tradeCount;
        public long timestamp;

        /**
         * Copies a deal-list quote field by field as the columns use them; for example, prevClose
         * comes from openPrice and lastPrice from highPrice.
         */
        public RankQuote(QuoteParser.Quote source) {
            this.kind = source.kind;
            this.name = source.symbol;

            this.prevClose = source.openPrice;
            this.lastPrice = source.highPrice;
            this.status = source.lowLimit;
            this.market = source.tradeFlag;

            this.quantity = source.volume;
            this.totalVolume = source.turnover;
            this.tradeCount = source.tradeCount;
            this.timestamp = source.closePrice;
        }

        /**
         * Group 0 to 4 selects one of five field sets in the record, one per row of a five-row
         * half block; any other group leaves name null, which the volume handler turns into an
         * empty slot.
         */
        public RankQuote(QuoteMessage.QuoteRecord source, int group) {
            if (group == 0) {
                this.kind = source.sessionFlag;
                this.name = source.name;

                this.prevClose = source.volume;
                this.lastPrice = source.amount;
                this.status = source.ratio;
                this.market = source.tradeFlag;

                this.quantity = source.tradeCount;
                this.totalVolume = source.tradeValue;
                this.tradeCount = source.tradeQty;
                this.timestamp = source.tradeTotal;
            } else if (group == 1) {
                this.kind = source.tradeType;
                this.name = source.remark;

                this.prevClose = source.totalQty;
                this.lastPrice = source.totalCount;
                this.status = source.totalLevel;
                this.market = source.totalFlag;

                this.quantity = source.spread;
                this.totalVolume = source.spreadValue;
                this.tradeCount = source.spreadQty;
                this.timestamp = source.bidVolume;
            } else if (group == 2) {
                this.kind = source.bidFlag;
                this.name = source.bidCode;

                this.prevClose = source.bidPrice;
                this.lastPrice = source.bidQty;
                this.status = source.bidLevel;
                this.market = source.bidType;

                this.quantity = source.askPrice;
                this.totalVolume = source.askVolume;
                this.tradeCount = source.askQty;
                this.timestamp = source.askTotal;
            } else if (group == 3) {
                this.kind = source.askFlag;
                this.name = source.askCode;

                this.prevClose = source.askLevel;
                this.lastPrice = source.lastPrice;
                this.status = source.lastLevel;
                this.market = source.lastFlag;

                this.quantity = source.highPrice;
                this.totalVolume = source.highVolume;
                this.tradeCount = source.lowPrice;
                this.timestamp = source.lowVolume;
            } else if (group == 4) {
                this.kind = source.openFlag;
                this.name = source.openCode;

                this.prevClose = source.openPrice;
                this.lastPrice = source.closePrice;
                this.status = source.closeLevel;
                this.market = source.marketFlag;

                this.quantity = source.marketPrice;
                this.totalVolume = source.marketVolume;
                this.tradeCount = source.marketQty;
                this.timestamp = source.marketTotal;
            }
        }
    }
}
