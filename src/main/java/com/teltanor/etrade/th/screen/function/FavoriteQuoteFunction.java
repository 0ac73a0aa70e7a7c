/*
 * Shows a live feed of trades in two stacked panels: SET records (market 1) in one and TFEX
 * records (market 2) in the other. A spinner choice and the market and category bits from a
 * settings dialog decide which records appear. The spinner selects ALL, a favorite group or a
 * ranking item, and applySelection turns that choice into quoteRows, the symbol list that
 * addQuoteRow checks; some choices fetch that list from the server. refreshQuotes clears the
 * panels and starts a stream through requestQuoteSnapshot, and in ALL mode it also requests a
 * snapshot list that is drawn before any streamed record. Each streamed record is decoded on a
 * worker and handled on the UI thread, where it is filtered, merged into the highlighted row when
 * summing is on, or written into a row. A panel grows by adding rows until it is full and then
 * reuses its rows in turn. The filter fields are loaded from shared preferences in the constructor
 * and saved by the dialog.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltanor.core.time.TimeOfDay;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.AppPreferences;
import com.teltanor.etrade.th.common.DensityUtil;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.KmmRequest.ResponseListener;
import com.teltanor.etrade.th.records.OptionRequest;
import com.teltanor.etrade.th.records.OptionRequest.Option;
import com.teltanor.etrade.th.records.OptionRequest.OptionList;
import com.teltanor.etrade.th.records.PositionPacket.PositionGroup;
import com.teltanor.etrade.th.records.PositionPacket.PositionItem;
import com.teltanor.etrade.th.records.RankingFilterPacket;
import com.teltanor.etrade.th.records.RankingFilterPacket.FilterResult;
import com.teltanor.etrade.th.records.ReportMessage;
import com.teltanor.etrade.th.records.ReportMessage.Record;
import com.teltanor.etrade.th.records.ReportMessageAlt;
import com.teltanor.etrade.th.records.TradeRequestParser;
import com.teltanor.etrade.th.records.TradeRequestParser.TradeRequest;
import com.teltanor.etrade.th.records.TradeRequestParser.TradeRequestList;
import com.teltanor.etrade.th.screen.FunctionScreen;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.List;

public final class FavoriteQuoteFunction extends ScreenFunction {
    /**
     * One spinner entry. type is one of the MODE constants, and value is the Option group for
     * favorites, the PositionItem for rankings, or null for ALL and for the two section headers.
     */
    final class SpinnerItem {
        public Object value;
        public int type;

        public SpinnerItem(int type, Object item) {
            this.type = type;
            this.value = item;
        }

        /**
         * ArrayAdapter uses this text for each entry. A favorite or ranking entry with a null
         * value is a section header, and getDropDownView puts this header text into its category
         * view.
         */
        @Override
        public String toString() {
            if (type == MODE_ALL) {
                return "All";
            } else if (type == MODE_FAVORITE) {
                if (value != null) {
                    return ((Option) value).label;
                } else {
                    return "----Favorite----";
                }
            } else if (type == MODE_RANKING) {
                if (value != null) {
                    return ((PositionItem) value).itemCode;
                } else {
                    return "----Ranking----";
                }
            } else {
                return "";
            }
        }

        /**
         * This sets quoteRows, the list of symbols addQuoteRow shows. ALL clears it. A favorite
         * group uses its children directly, except code 1, which is fetched from the server. A
         * ranking item is filled by its response. Until the asynchronous response arrives,
         * quoteRows is empty, so nothing is shown.
         */
        public void applySelection() {
            if (this.type == MODE_ALL) {
                quoteRows = null;
            } else if (this.type == MODE_FAVORITE) {
                Option option = (Option) this.value;
                if (option.code == 1) {
                    // A fresh empty list is installed first, so no row passes the filter until the
                    // reply arrives. Its identity also lets the reply check whether this selection
                    // is still current.
                    final List<Symbol> pendingRows = new ArrayList<Symbol>();
                    quoteRows = pendingRows;
                    // The request carries the session account number and the byte 1, the same
                    // value as the option code checked above.
                    favoriteService.send(OptionRequest.build(SessionState.getInstance().accountNo, (byte) 1),
                        new ResponseListener() {
                            public void onResult(final Packet p) {
                                // Parsing runs on the worker pool, and the result is applied on
                                // the UI thread, where addQuoteRow reads quoteRows.
                                WorkerPool.execute(new Runnable() {
                                    public void run() {
                                        final OptionList optionList = OptionRequest.parse(p.payload);
                                        screen2.activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                // If the user picked another entry before the reply
                                                // came, quoteRows no longer points at pendingRows
                                                // and the reply is dropped. An empty option list
                                                // leaves the empty filter in place, so nothing is
                                                // shown for this group.
                                                if (!optionList.options.isEmpty() && quoteRows == pendingRows) {
                                                    quoteRows = optionList.options.get(0).children;
                                                }
                                            }
                                        });
                                    }
                                });
                            }

                            public void onFinish() {
                            }
                        });
                } else {
                    // Other favorite groups already carry their symbols, so the filter takes
                    // effect at once.
                    quoteRows = option.children;
                }
            } else if (type == MODE_RANKING) {
                quoteRows = new ArrayList<Symbol>();
                PositionItem filter = (PositionItem) this.value;

                // rankingRows is the list quoteRows points to, so appending the reply to it later
                // changes the live filter in place.
                final List<Symbol> rankingRows = new ArrayList<Symbol>();
                quoteRows = rankingRows;
                // The flag comes from the saved filters, not from the ranking item. setFilter bits
                // 0x01, 0x02, 0x04 and 0x08 become flag bits 0x01, 0x02, 0x10 and 0x08. With the
                // defaults (market 3, setFilter 0x0f, futuresChecked true, futuresFilter 0xff),
                // flag is 0x071B.
                short flag = 0;
                if ((marketFilter & 1) != 0) {
                    // SET
                    if ((setFilter & 1) != 0) {
                        // common stock
                        flag |= 1;
                    }
                    if ((setFilter & 2) != 0) {
                        // foreign stock
                        flag |= 2;
                    }
                    if ((setFilter & 4) != 0) {
                        // warrant
                        flag |= 0x10;
                    }
                    if ((setFilter & 8) != 0) {
                        // DW
                        flag |= 8;
                    }
                }
                // TFEX bits are added only when marketFilter has 0x02. With marketFilter 0x02 and
                // the default futures settings, the SET part is skipped and flag is 0x0700.
                if ((marketFilter & 2) != 0) {
                    // TFEX
                    if (futuresChecked) {
                        // futures
                        flag |= 0x0400;
                        flag |= 0x0100;
                    }
                    // Only the options bit 0x40 of futuresFilter reaches the ranking flag. The
                    // other futures category bits count here only through futuresChecked.
                    if ((futuresFilter & 0x40) != 0) {
                        flag |= 0x0200;
                    }
                }

                // The ranking item contributes only its itemId to the request.
                rankingService.send(RankingFilterPacket.encode(filter.itemId, flag), new ResponseListener() {
                    public void onResult(final Packet p) {
                        WorkerPool.execute(new Runnable() {
                            public void run() {
                                final FilterResult filterResult = RankingFilterPacket.parse(p.payload);
                                screen2.activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Only records that arrive after this point are checked
                                        // against the appended symbols. Rows already drawn stay as
                                        // they are.
                                        rankingRows.addAll(filterResult.entries);
                                    }
                                });
                            }
                        });
                    }

                    public void onFinish() {
                    }
                });
            }
        }
    }

    /**
     * Five request channels, each built with the activity and screen type. setQuoteService answers
     * the ALL snapshot, the two report sources carry the stream, and favoriteService and
     * rankingService fetch symbol lists.
     */
    private TradeRequestParser setQuoteService;
    private ReportMessage tfexQuoteSource;
    private ReportMessageAlt setQuoteSource;
    private OptionRequest favoriteService;
    private RankingFilterPacket rankingService;

    /**
     * The stream source that requestQuoteSnapshot last started, or null after cancelRequests.
     * Selection handlers compare it with the source that sumEnabled calls for, to decide whether
     * the stream must restart.
     */
    private KmmRequest activeSource;

    /**
     * Spinner entry types. The MODE_ALL entry and entries with a non-null value can be selected;
     * the favorite and ranking headers cannot.
     */
    private final int MODE_ALL = 0;
    private final int MODE_FAVORITE = 1;
    private final int MODE_RANKING = 2;

    private Spinner favoriteSpinner;
    private ImageButton settingButton;
    /**
     * quoteList is null in ALL mode until the snapshot reply arrives, and streamed records are
     * ignored while it is null. In other modes it is an empty list, so streamed records are shown
     * at once.
     */
    private TradeRequestList quoteList;
    private LinearLayout setLayout;
    private LinearLayout futuresLayout;
    private View divider;
    /**
     * Row cursor for each panel. -1 means the panel still grows by adding rows; 0 or more is the
     * index of the last reused row once the panel is full.
     */
    private int setRowIndex;
    private int futuresRowIndex;
    /**
     * The highlighted row of each panel, which is the row written last. It is also the only row a
     * following identical trade can merge into.
     */
    private View lastSetRow;
    private View lastFuturesRow;
    /**
     * The previous streamed record, kept even when that record was filtered out. The merge check
     * uses it as its second test.
     */
    private TradeRequest lastQuote;

    /**
     * Filter state, saved under Sum, Market, SETFilter, FuturesFilter and FuturesChecked.
     * marketFilter bit 0x01 enables the SET panel and 0x02 the TFEX panel, and setFilter and
     * futuresFilter hold one bit per record category. Outside the dialog, futuresChecked only
     * feeds the ranking flag.
     */
    private boolean sumEnabled;
    private byte marketFilter;
    private byte setFilter;
    private byte futuresFilter;
    private boolean futuresChecked;

    /**
     * Builds the settings dialog from the current filter fields. The fields are written only in
     * the positive button handler, so Cancel or a touch outside leaves them unchanged.
     */
    private View.OnClickListener settingClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(screen2.activity);
            View layout = LayoutInflater.from(screen2.activity).inflate(
                    R.layout.function_2003_p1_setting, null);

            final CheckBox sumBox = (CheckBox) layout.findViewById(R.id.cb_sum);

            final RadioButton setRadio = (RadioButton) layout.findViewById(R.id.rdo_set);
            final RadioButton tfexRadio = (RadioButton) layout.findViewById(R.id.rdo_tfex);
            final RadioButton bothRadio = (RadioButton) layout.findViewById(R.id.rdo_both);

            final RelativeLayout setFilterLayout = (RelativeLayout) layout
                    .findViewById(R.id.layout_filter1);
            final CheckBox commonStockBox = (CheckBox) layout.findViewById(R.id.cb_common_stock);
            final CheckBox foreignStockBox = (CheckBox) layout.findViewById(R.id.cb_foreign_stock);
            final CheckBox warrantBox = (CheckBox) layout.findViewById(R.id.cb_warrant);
            final CheckBox derivWarrantBox = (CheckBox) layout
                    .findViewById(R.id.cb_derivatives_warrant);

            final RelativeLayout futuresFilterLayout = (RelativeLayout) layout
                    .findViewById(R.id.layout_filter2);
            final CheckBox futuresBox = (CheckBox) layout.findViewById(R.id.cb_futures);
            final CheckBox eqIndexBox = (CheckBox) layout.findViewById(R.id.cb_futures_eqindex);
            final CheckBox currencyBox = (CheckBox) layout.findViewById(R.id.cb_futures_currency);
            final CheckBox metalBox = (CheckBox) layout.findViewById(R.id.cb_futures_metal);
            final CheckBox irfBox = (CheckBox) layout.findViewById(R.id.cb_futures_irf);
            final CheckBox ssfBox = (CheckBox) layout.findViewById(R.id.cb_futures_ssf);
            final CheckBox afetBox = (CheckBox) layout.findViewById(R.id.cb_futures_afet);
            final CheckBox optionsBox = (CheckBox) layout.findViewById(R.id.cb_options);

            // The three radios clear one another by hand. Each also enables only the filter
            // sections of its markets, so every radio click keeps the two in step.
            setRadio.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tfexRadio.setChecked(false);
                    bothRadio.setChecked(false);
                    setEnabledRecursive(true, setFilterLayout);
                    setEnabledRecursive(false, futuresFilterLayout);
                }
            });
            tfexRadio.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setRadio.setChecked(false);
                    bothRadio.setChecked(false);
                    setEnabledRecursive(false, setFilterLayout);
                    setEnabledRecursive(true, futuresFilterLayout);
                }
            });
            bothRadio.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setRadio.setChecked(false);
                    tfexRadio.setChecked(false);
                    setEnabledRecursive(true, setFilterLayout);
                    setEnabledRecursive(true, futuresFilterLayout);
                }
            });

            // The futures master box checks or clears all six futures sub-boxes. The options box
            // is separate and keeps its state.
            View.OnClickListener futuresClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    Boolean checked = futuresBox.isChecked();

                    eqIndexBox.setChecked(checked);
                    currencyBox.setChecked(checked);
                    metalBox.setChecked(checked);
                    irfBox.setChecked(checked);
                    ssfBox.setChecked(checked);
                    afetBox.setChecked(checked);

                }
            };
            futuresBox.setOnClickListener(futuresClickListener);

            // Each sub-box sets the master to the OR of all six, so the master stays checked while
            // any sub-box is checked.
            eqIndexBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    futuresBox.setChecked(eqIndexBox.isChecked() || currencyBox.isChecked()
                            || metalBox.isChecked() || irfBox.isChecked() || ssfBox.isChecked()
                            || afetBox.isChecked());
                }
            });
            currencyBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    futuresBox.setChecked(currencyBox.isChecked() || eqIndexBox.isChecked()
                            || metalBox.isChecked() || irfBox.isChecked() || ssfBox.isChecked()
                            || afetBox.isChecked());
                }
            });
            metalBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    futuresBox.setChecked(metalBox.isChecked() || currencyBox.isChecked()
                            || eqIndexBox.isChecked() || irfBox.isChecked() || ssfBox.isChecked()
                            || afetBox.isChecked());
                }
            });
            irfBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    futuresBox.setChecked(irfBox.isChecked() || currencyBox.isChecked()
                            || metalBox.isChecked() || eqIndexBox.isChecked() || ssfBox.isChecked()
                            || afetBox.isChecked());
                }
            });
            ssfBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    futuresBox.setChecked(ssfBox.isChecked() || currencyBox.isChecked()
                            || metalBox.isChecked() || irfBox.isChecked() || eqIndexBox.isChecked()
                            || afetBox.isChecked());
                }
            });
            afetBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    futuresBox.setChecked(afetBox.isChecked() || currencyBox.isChecked()
                            || metalBox.isChecked() || irfBox.isChecked() || ssfBox.isChecked()
                            || eqIndexBox.isChecked());
                }
            });

            // setChecked does not fire the click listeners, so loading saved state below does not
            // cascade between the master box and its sub-boxes. performClick does fire them, so
            // the radio handlers also set which filter sections are enabled. A marketFilter other
            // than 1 or 2 opens as Both.
            sumBox.setChecked(sumEnabled);
            if (marketFilter == 0x01) {
                setRadio.performClick();
            } else if (marketFilter == 0x02) {
                tfexRadio.performClick();
            } else {
                bothRadio.performClick();
            }

            // Each setFilter bit seeds one SET box: 0x01 common stock, 0x02 foreign stock, 0x04
            // warrant and 0x08 derivative warrant.
            commonStockBox.setChecked((setFilter & 0x01) != 0 ? true : false);
            foreignStockBox.setChecked((setFilter & 0x02) != 0 ? true : false);
            warrantBox.setChecked((setFilter & 0x04) != 0 ? true : false);
            derivWarrantBox.setChecked((setFilter & 0x08) != 0 ? true : false);

            // The master box is restored from its own saved flag, not derived from the sub-boxes.
            // The futuresFilter bits are read as eqIndex 0x01, metal 0x02, currency 0x08, irf
            // 0x10, ssf 0x20, afet 0x80 and options 0x40.
            futuresBox.setChecked(futuresChecked);
            eqIndexBox.setChecked((futuresFilter & 0x01) != 0 ? true : false);
            metalBox.setChecked((futuresFilter & 0x02) != 0 ? true : false);
            currencyBox.setChecked((futuresFilter & 0x08) != 0 ? true : false);
            irfBox.setChecked((futuresFilter & 0x10) != 0 ? true : false);
            ssfBox.setChecked((futuresFilter & 0x20) != 0 ? true : false);
            afetBox.setChecked((futuresFilter & 0x80) != 0 ? true : false);

            optionsBox.setChecked((futuresFilter & 0x40) != 0 ? true : false);

            View title = Dialogs.createIconTextView(screen2.activity,
                    screen2.activity.getString(R.string.ticker_p1_setting_title), 0);
            builder.setCustomTitle(title);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // If no radio is checked, marketFilter falls to 0x03, the same as Both.
                    sumEnabled = sumBox.isChecked();

                    if (setRadio.isChecked()) {
                        marketFilter = 0x01;
                    } else if (tfexRadio.isChecked()) {
                        marketFilter = 0x02;
                    } else {
                        marketFilter = 0x03;
                    }

                    // Both filter bytes are rebuilt from zero, so an unchecked box clears its bit.
                    setFilter = 0x00;
                    if (commonStockBox.isChecked()) {
                        setFilter |= 0x01;
                    }
                    if (foreignStockBox.isChecked()) {
                        setFilter |= 0x02;
                    }
                    if (warrantBox.isChecked()) {
                        setFilter |= 0x04;
                    }
                    if (derivWarrantBox.isChecked()) {
                        setFilter |= 0x08;
                    }

                    futuresFilter = 0x00;
                    if (eqIndexBox.isChecked()) {
                        futuresFilter |= 0x01;
                    }
                    if (metalBox.isChecked()) {
                        futuresFilter |= 0x02;
                    }
                    if (currencyBox.isChecked()) {
                        futuresFilter |= 0x08;
                    }
                    if (irfBox.isChecked()) {
                        futuresFilter |= 0x10;
                    }
                    if (ssfBox.isChecked()) {
                        futuresFilter |= 0x20;
                    }
                    if (afetBox.isChecked()) {
                        futuresFilter |= 0x80;
                    }

                    if (optionsBox.isChecked()) {
                        futuresFilter |= 0x40;
                    }

                    futuresChecked = futuresBox.isChecked();

                    // Values are stored as ints masked with 0xff. A byte of 0xff, which is -1, is
                    // saved as 255, and the byte cast in the constructor turns it back into 0xff.
                    SharedPreferences pref = screen2.activity.getSharedPreferences(
                            AppPreferences.getTickerFlowPrefsName(),
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("Sum", sumEnabled);
                    editor.putInt("Market", marketFilter & 0xff);
                    editor.putInt("SETFilter", setFilter & 0xff);
                    editor.putInt("FuturesFilter", futuresFilter & 0xff);
                    editor.putBoolean("FuturesChecked", futuresChecked);
                    editor.commit();

                    // refresh handler if current selection is ALL
                    SpinnerItem spinnerItem = (SpinnerItem) favoriteSpinner.getSelectedItem();
                    // In ALL mode the snapshot request must be rebuilt with the new filters, so
                    // the full refreshQuotes path runs.
                    if (spinnerItem.type == MODE_ALL) {
                        refreshQuotes();
                        return;
                    }

                    // For favorites and rankings, only the symbol filter is reapplied and the
                    // panels are cleared. The stream callback reads the filter fields on each
                    // record, so the stream restarts only when sumEnabled now calls for the other
                    // source.
                    spinnerItem.applySelection();
                    if (quoteList != null) {
                        quoteList.requests.clear();
                    }
                    setRowIndex = -1;
                    futuresRowIndex = -1;
                    setLayout.removeAllViews();
                    futuresLayout.removeAllViews();
                    lastSetRow = null;
                    lastFuturesRow = null;
                    lastQuote = null;
                    if (marketFilter == 0x01) {
                        setLayout.setVisibility(View.VISIBLE);
                        futuresLayout.setVisibility(View.GONE);
                        divider.setVisibility(View.GONE);
                    } else if (marketFilter == 0x02) {
                        setLayout.setVisibility(View.GONE);
                        futuresLayout.setVisibility(View.VISIBLE);
                        divider.setVisibility(View.GONE);
                    } else {
                        setLayout.setVisibility(View.VISIBLE);
                        futuresLayout.setVisibility(View.VISIBLE);
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (sumEnabled) {
                        if (activeSource != setQuoteSource) {
                            requestQuoteSnapshot();
                        }
                    } else {
                        if (activeSource != tfexQuoteSource) {
                            requestQuoteSnapshot();
                        }
                    }
                }
            });

            // A null listener makes Cancel just dismiss the dialog.
            builder.setNegativeButton(R.string.cancel,null);

            final AlertDialog dialog = builder.create();
            // Zero spacing places the custom layout flush against the dialog edges.
            dialog.setView(layout, 0, 0, 0, 0);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

            // stretch the custom title to full height
            ViewGroup.LayoutParams lp = title.getLayoutParams();
            // The layout params are changed after show(), once the dialog has put the title view
            // in place.
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            title.setLayoutParams(lp);
        }
    };

    /**
     * The symbol filter set by applySelection. null shows every record, an empty list shows none,
     * and a list being filled by a pending reply starts showing matches as it fills.
     */
    List<Symbol> quoteRows = null;

    /**
     * Creates the request channels, marks both panels as growing, builds the view and then loads
     * the saved filters. With nothing saved, summing is on, both markets are shown and every
     * category bit is set.
     */
    public FavoriteQuoteFunction(FunctionScreen screen, ViewGroup container,
            Object data) {
        super(screen, container, data);

        setQuoteService = new TradeRequestParser(screen2.activity, screen2.screenType);
        tfexQuoteSource = new ReportMessage(screen2.activity, screen2.screenType);
        setQuoteSource = new ReportMessageAlt(screen2.activity, screen2.screenType);
        favoriteService = new OptionRequest(screen2.activity, screen2.screenType);
        rankingService = new RankingFilterPacket(screen2.activity, screen2.screenType);

        activeSource = null;

        setRowIndex = -1;
        futuresRowIndex = -1;

        // hideKeyboard inflates the layout, fills the spinner and attaches the listeners, and its
        // result becomes rootView3.
        rootView3 = hideKeyboard();

        // load preference
        SharedPreferences pref = screen2.activity.getSharedPreferences(AppPreferences.getTickerFlowPrefsName(),
                Context.MODE_PRIVATE);
        sumEnabled = pref.getBoolean("Sum", true);
        marketFilter = (byte) pref.getInt("Market", 0x03);
        setFilter = (byte) pref.getInt("SETFilter", 0x0f);
        futuresFilter = (byte) pref.getInt("FuturesFilter", 0xff);
        futuresChecked = pref.getBoolean("FuturesChecked", true);
    }

    /**
     * Redraws one row from the TradeRequest stored in its tag. A merged row is refreshed by
     * changing the tag's volume and calling this again.
     */
    private static void bindQuoteRow(View layout) {
        TradeRequest quote = (TradeRequest) layout.getTag();
        TextView symbolView = (TextView) layout.findViewById(R.id.tv_symbol);
        TextView sideView = (TextView) layout.findViewById(R.id.tv_side);
        TextView volView = (TextView) layout.findViewById(R.id.tv_vol);
        TextView priceView = (TextView) layout.findViewById(R.id.tv_price);
        TextView changeView = (TextView) layout.findViewById(R.id.tv_chg);

        symbolView.setText(quote.symbol);
        // Symbol color compares price with the reference: above, below or
        // equal. A reference of 0 means there is none, so the neutral color is used and the change
        // column stays empty.
        if (quote.reference != 0) {
            if (quote.price > quote.reference) {
                symbolView.setTextColor(AppConfig.priceUpColor);
            } else if (quote.price < quote.reference) {
                symbolView.setTextColor(AppConfig.priceDownColor);
            } else {
                symbolView.setTextColor(AppConfig.priceFlatColor);
            }
        } else {
            symbolView.setTextColor(AppConfig.priceFlatColor);
        }

        // Side 0 is shown as S, 1 as B, 5 as blank, and any other value as B. The volume color
        // below follows the same split.
        if (quote.tradeSide == 0) {
            sideView.setText("S");
            sideView.setTextColor(AppConfig.colorSlot20);
        } else if (quote.tradeSide == 1) {
            sideView.setText("B");
            sideView.setTextColor(AppConfig.buySideColor);
        } else {
            if (quote.tradeSide == 5) {
                sideView.setText("");
            } else {
                sideView.setText("B");
                sideView.setTextColor(AppConfig.buySideColor);
            }
        }
        volView.setText(AppConfig.groupedNoDecimal.format(quote.volume));
        if (quote.tradeSide == 0) {
            volView.setTextColor(AppConfig.sellVolumeColor);
        } else if (quote.tradeSide == 1) {
            volView.setTextColor(AppConfig.buyVolumeColor);
        } else {
            if (quote.tradeSide == 5) {
                volView.setTextColor(AppConfig.noSideVolumeColor);
            } else {
                volView.setTextColor(AppConfig.buyVolumeColor);
            }
        }
        // The price cell is colored with the record's ceiling and floor, while the change cell
        // below passes 0 for both.
        priceView.setText(PriceFormatter.formatPrice(quote.price, quote.decimals));
        PriceFormatter.colorizePriceWithBackground(priceView, quote.price, quote.reference, quote.ceiling, quote.floor);

        if (quote.reference != 0) {
            // The change is the absolute difference with an arrow. For example, price 105 against
            // reference 100 shows an up arrow followed by 5 formatted with the record's decimals.
            int diff = quote.price - quote.reference;
            // Math.abs keeps the sign out of the formatted number, and a difference of zero gets
            // no arrow.
            String s = PriceFormatter.formatPrice(Math.abs(diff), quote.decimals);
            if (diff > 0) {
                s = "\u25b2" + s;
            } else if (diff < 0) {
                s = "\u25bc" + s;
            }
            changeView.setText(s);
            PriceFormatter.colorizePriceWithBackground(changeView, quote.price, quote.reference, 0, 0);
        } else {
            changeView.setText("");
        }
    }

    /**
     * Places one record in its panel. It is checked against quoteRows, routed by market, written
     * into a new or reused row, and then highlighted.
     */
    private void addQuoteRow(TradeRequest quote) {
        boolean skip = quoteRows != null;
        // quoteRows is the symbol list for the chosen favorite or ranking group. Only a trade whose
        // kind and symbol appear in it is shown. When quoteRows is null (ALL mode) nothing is
        // skipped.
        if (quoteRows != null) {
            // A match needs both the symbol type and the text, so the same code under another type
            // is skipped.
            for (Symbol s : quoteRows) {
                if (s.type == quote.symbolType && s.text.equals(quote.symbol)) {
                    skip = false;
                    break;
                }
            }
        }
        if (skip) {
            return;
        }

        LinearLayout targetLayout = null;
        int rowIndex = -1;
        // Market 1 goes to the SET panel and market 2 to the TFEX panel. Any other market is
        // dropped here.
        if (quote.market == 1) {
            targetLayout = setLayout;
            rowIndex = setRowIndex;
        } else if (quote.market == 2) {
            targetLayout = futuresLayout;
            rowIndex = futuresRowIndex;
        } else {
            return;
        }

        View layout = null;
        // Once a panel is cycling, each record overwrites the row after the one written last and
        // wraps to 0, so the oldest row is reused. With 5 rows and index 4, the next record goes
        // to row 0.
        if (rowIndex >= 0) {
            rowIndex++;
            if (rowIndex >= targetLayout.getChildCount()) {
                rowIndex = 0;
            }
            layout = targetLayout.getChildAt(rowIndex);
            if (targetLayout == setLayout) {
                setRowIndex = rowIndex;
            } else {
                futuresRowIndex = rowIndex;
            }
        } else {
            // While a panel grows, a new 20dp row is added only if the panel height still fits one
            // more. For a 100 px panel with 20 px rows, 4 rows give 5 times 20 = 100, which is not
            // below 100, so a fifth row is added. With 5 rows, 120 exceeds 100 and cycling starts
            // at row 0.
            if (targetLayout.getHeight() < (targetLayout.getChildCount() + 1) * DensityUtil.dpToPx(screen2.activity, 20)) {
                // A panel with no room and no rows drops the record. One example is a panel not
                // yet laid out, with height 0.
                if (targetLayout.getChildCount() <= 0) {
                    return;
                }
                if (targetLayout == setLayout) {
                    setRowIndex = 0;
                } else {
                    futuresRowIndex = 0;
                }
                layout = targetLayout.getChildAt(0);
            } else {
                // The row is inflated without a parent and added with a fixed 20dp height, the
                // same step the fit test uses.
                layout = LayoutInflater.from(screen2.activity).inflate(R.layout.function_2003_p1_data, null);

                targetLayout.addView(layout,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        DensityUtil.dpToPx(screen2.activity, 20));
            }
        }

        // The tag carries the record, so bindQuoteRow and the merge check can read it back from
        // the view.
        layout.setTag(quote);

        // The row highlighted before returns to its stripe by position, transparent for an even
        // index and 0xff111111 for an odd one. Then the new row takes the highlight color.
        if (targetLayout == setLayout) {
            if (lastSetRow != null) {
                if (targetLayout.indexOfChild(lastSetRow) % 2 == 0) {
                    lastSetRow.setBackgroundColor(0x00000000);
                } else {
                    lastSetRow.setBackgroundColor(0xff111111);
                }
            }
            lastSetRow = layout;
        } else {
            if (lastFuturesRow != null) {
                if (targetLayout.indexOfChild(lastFuturesRow) % 2 == 0) {
                    lastFuturesRow.setBackgroundColor(0x00000000);
                } else {
                    lastFuturesRow.setBackgroundColor(0xff111111);
                }
            }
            lastFuturesRow = layout;
        }

        layout.setBackgroundColor(0xff444444);
        bindQuoteRow(layout);
    }

    /**
     * Enables or disables every descendant, depth first. The group passed in is left as it is.
     */
    private void setEnabledRecursive(boolean enabled, ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            view.setEnabled(enabled);
            if (view instanceof ViewGroup) {
                setEnabledRecursive(enabled, (ViewGroup) view);
            }
        }
    }

    /**
     * Resets all five channels. Clearing activeSource means the next spinner selection or dialog
     * OK restarts the stream, since null matches neither source.
     */
    private void cancelRequests() {
        setQuoteService.reset();
        tfexQuoteSource.reset();
        setQuoteSource.reset();
        favoriteService.reset();
        rankingService.reset();

        if (activeSource != null) {
            activeSource.reset();
        }
        activeSource = null;
    }

    /**
     * Full restart for the current selection. It reapplies the symbol filter, clears both panels,
     * shows the panels that marketFilter enables and restarts the stream. In ALL mode it also
     * requests a snapshot list.
     */
    private void refreshQuotes() {
        // clear rows
        SpinnerItem spinnerItem = (SpinnerItem) favoriteSpinner.getSelectedItem();
        spinnerItem.applySelection();

        // The row cursors, the highlighted rows and lastQuote are reset together with the views,
        // so no reference survives to a row that was removed.
        setRowIndex = -1;
        futuresRowIndex = -1;
        setLayout.removeAllViews();
        futuresLayout.removeAllViews();
        lastSetRow = null;
        lastFuturesRow = null;
        lastQuote = null;
        // marketFilter 1 shows only SET and 2 only TFEX. Any other value shows both panels with
        // the divider between them.
        if (marketFilter == 0x01) {
            setLayout.setVisibility(View.VISIBLE);
            futuresLayout.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        } else if (marketFilter == 0x02) {
            setLayout.setVisibility(View.GONE);
            futuresLayout.setVisibility(View.VISIBLE);
            divider.setVisibility(View.GONE);
        } else {
            setLayout.setVisibility(View.VISIBLE);
            futuresLayout.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }

        // refresh KmmRequest
        requestQuoteSnapshot();

        // refresh report message
        if (spinnerItem.type == MODE_ALL) {
            // Clearing quoteList makes the stream callback drop records until the snapshot reply
            // has been drawn. That way the snapshot rows come before any streamed record.
            quoteList = null;

            // The request carries Y or N for summing, the market bits, and each market's filter
            // byte only when that market is enabled, otherwise 0. For marketFilter 0x02 with
            // futuresFilter 0xff, settfa is 0 and tfex is 0xff.
            String sum = sumEnabled ? "Y" : "N";
            byte market = marketFilter;
            byte settfa = 0;
            if (((market & 0x01) != 0)) {
                settfa = setFilter;
            }
            byte tfex = 0;
            if (((market & 0x02) != 0)) {
                tfex = futuresFilter;
            }

            setQuoteService.send(TradeRequestParser.build(sum, market, settfa, tfex, "Y"), new ResponseListener() {
                public void onResult(final Packet p) {
                    WorkerPool.execute(new Runnable() {
                        public void run() {
                            final TradeRequestList list = TradeRequestParser.parse(p.payload);
                            screen2.activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // Records are drawn in list order, and lastQuote ends at the
                                    // last one, so the first streamed trade can merge into it.
                                    quoteList = list;

                                    for (int i = 0, size = list.requests.size(); i < size; ++i) {
                                        TradeRequest rec = list.requests.get(i);
                                        lastQuote = rec;
                                        addQuoteRow(rec);
                                    }
                                }
                            });
                        }
                    });
                }

                public void onFinish() {

                }
            });
        } else {
            // Outside ALL, quoteList only needs to be non-null so that streamed records are
            // accepted. No snapshot is requested.
            if (quoteList != null) {
                quoteList.requests.clear();
            } else {
                quoteList = new TradeRequestList();
            }
        }

    }

    /**
     * This stream replaces whichever quote source was running. Both sources are reset first, so
     * only the one matching sumEnabled delivers records. The bytes 0, 1 and 2 match the record
     * symbol types handled below.
     */
    private void requestQuoteSnapshot() {
        byte[] symbols = { 0, 1, 2 };

        setQuoteSource.reset();
        tfexQuoteSource.reset();
        // sumEnabled picks setQuoteSource and otherwise tfexQuoteSource. Both are sent the same
        // ReportMessage encoding.
        if (sumEnabled) {
            activeSource = setQuoteSource;
        } else {
            activeSource = tfexQuoteSource;
        }

        activeSource.send(ReportMessage.encode(symbols), new ResponseListener() {
            public void onResult(final Packet p) {
                // Decoding runs on the screen's worker, and all the fields below are read and
                // changed on the UI thread.
                screen2.runOnWorkerThread(new Runnable() {
                    public void run() {
                        final Record rec = ReportMessage.decode(p.payload);
                        screen2.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Records that arrive before quoteList exists are dropped; in ALL
                                // mode this lasts until the snapshot reply is drawn.
                                if (quoteList == null) {
                                    return;
                                }

                                // A limitFlag of -1 clears both panels and restarts the row cycle.
                                // The next record then starts filling from the top again.
                                if (rec.limitFlag == -1) {
                                    setRowIndex = -1;
                                    futuresRowIndex = -1;
                                    setLayout.removeAllViews();
                                    futuresLayout.removeAllViews();
                                    lastSetRow = null;
                                    lastFuturesRow = null;
                                    lastQuote = null;
                                    return;
                                }

                                TradeRequest quote = new TradeRequest();

                                // Types 0 and 1 go to the SET panel (market 1) and type 2 goes to
                                // the TFEX panel (market 2). Any other type leaves market at 0, and
                                // addQuoteRow ignores it.
                                if (rec.symbolType == 0 || rec.symbolType == 1) {
                                    quote.market = 1;
                                } else if (rec.symbolType == 2) {
                                    quote.market = 2;
                                }

                                quote.symbolType = rec.symbolType;
                                quote.symbol = rec.symbolCode;
                                quote.volume = rec.volume;
                                quote.tradeSide = rec.side;
                                quote.reference = rec.reference;
                                // price goes to ceiling or to floor depending on limitFlag. It
                                // is always used as the price.
                                if (rec.limitFlag == 1) {
                                    quote.ceiling = rec.price;
                                } else if (rec.limitFlag == 2) {
                                    quote.floor = rec.price;
                                }
                                quote.decimals = rec.decimals;
                                quote.price = rec.price;
                                // The time is kept so that a merge can require the same second as
                                // the previous record.
                                quote.time = new TimeOfDay(rec.hour, rec.minute,
                                        rec.second);

                                boolean visible = false;

                                // A record is shown only if its market is enabled in marketFilter
                                // and its category bit is set. SET types 0 and 1 use category 1 to
                                // 4, mapped to setFilter bits 0x01, 0x02, 0x04 and 0x08. TFEX type
                                // 2 uses category 1 to 8, mapped to futuresFilter bits 0x01 up to
                                // 0x80. For example, category 6 with futuresFilter 0x20 set is
                                // shown.
                                if ((marketFilter & 0x01) != 0
                                        && (rec.symbolType == 0 || rec.symbolType == 1)) {
                                    if (rec.category == 1 && (setFilter & 0x01) != 0) {
                                        visible = true;
                                    } else if (rec.category == 2 && (setFilter & 0x02) != 0) {
                                        visible = true;
                                    } else if (rec.category == 3 && (setFilter & 0x04) != 0) {
                                        visible = true;
                                    } else if (rec.category == 4 && (setFilter & 0x08) != 0) {
                                        visible = true;
                                    }
                                } else if ((marketFilter & 0x02) != 0 && rec.symbolType == 2) {
                                    if (rec.category == 1 && (futuresFilter & 0x01) != 0) {
                                        visible = true;
                                    } else if (rec.category == 2 && (futuresFilter & 0x02) != 0) {
                                        visible = true;
                                    } else if (rec.category == 3 && (futuresFilter & 0x04) != 0) {
                                        visible = true;
                                    } else if (rec.category == 4 && (futuresFilter & 0x08) != 0) {
                                        visible = true;
                                    } else if (rec.category == 5 && (futuresFilter & 0x10) != 0) {
                                        visible = true;
                                    } else if (rec.category == 6 && (futuresFilter & 0x20) != 0) {
                                        visible = true;
                                    } else if (rec.category == 7 && (futuresFilter & 0x40) != 0) {
                                        visible = true;
                                    } else if (rec.category == 8 && (futuresFilter & 0x80) != 0) {
                                        visible = true;
                                    }
                                }
                                // A hidden record still becomes lastQuote, so it breaks any merge
                                // between the records around it.
                                if (!visible) {
                                    lastQuote = quote;
                                    return;
                                }

                                // find merge candidate
                                View mergeCandidateView = null;
                                // Merging works only when summing is on. The panel's highlighted
                                // row and the previous record, visible or not, must both match the
                                // new record on type, symbol, side and price. The previous record
                                // must also match on time.
                                if (sumEnabled) {
                                    TradeRequest targetQuote = lastQuote;
                                    View checkView = null;

                                    if (quote.market == 1) {
                                        checkView = lastSetRow;
                                    } else if (quote.market == 2) {
                                        checkView = lastFuturesRow;
                                    } else {
                                        checkView = null;
                                    }

                                    if (checkView != null) {
                                        TradeRequest checkQuote = (TradeRequest) checkView.getTag();
                                        // same trade as the highlighted row and as the previous quote
                                        if (checkQuote.symbolType == quote.symbolType
                                                && checkQuote.symbol.equals(quote.symbol)
                                                && checkQuote.tradeSide == quote.tradeSide
                                                && checkQuote.price == quote.price
                                                && targetQuote != null
                                                && quote.symbolType == targetQuote.symbolType
                                                && quote.symbol.equals(targetQuote.symbol)
                                                && quote.tradeSide == targetQuote.tradeSide
                                                && quote.price == targetQuote.price
                                                && quote.time.equals(targetQuote.time)) {
                                            mergeCandidateView = checkView;
                                        }
                                    }
                                }

                                // With no candidate, the record gets its own row through
                                // addQuoteRow, which still applies the quoteRows filter.
                                if (mergeCandidateView == null) {
                                    addQuoteRow(quote);
                                } else {
                                    TradeRequest checkQuote = (TradeRequest) mergeCandidateView.getTag();
                                    // volume is shown in the vol column. Two trades
                                    // of 100 and 300 merge into one row showing 400.
                                    checkQuote.volume += quote.volume;
                                    // The row is redrawn from its tag, so only the volume changes,
                                    // while the price and side stay those of the first trade.
                                    bindQuoteRow(mergeCandidateView);
                                }
                                lastQuote = quote;
                            }
                        });
                    }
                });
            }

            public void onFinish() {

            }
        });
    }

    /**
     * Rebuilds the spinner entries in this order: All, the favorite header, one entry per account
     * favorite group, the ranking header, and one entry per item of each position group whose
     * groupType is 0.
     */
    private void populateFavoriteSpinner() {
        ArrayList<SpinnerItem> items = new ArrayList<SpinnerItem>();
        items.add(new SpinnerItem(MODE_ALL, null));
        items.add(new SpinnerItem(MODE_FAVORITE, null));
        // With no account filter, the favorite header is still added with nothing under it.
        if (SessionState.getInstance().accountFilter != null) {
            for (Option group : SessionState.getInstance().accountFilter.options) {
                items.add(new SpinnerItem(MODE_FAVORITE, group));
            }
        }
        items.add(new SpinnerItem(MODE_RANKING, null));
        // tradeInfo is read without a null check, so it must be set before the spinner is filled.
        List<PositionGroup> positionGroups = SessionState.getInstance().tradeInfo.groups;
        for (int i = 0; i < positionGroups.size(); i++) {
            PositionGroup positionGroup = positionGroups.get(i);
            if (positionGroup.groupType != 0) {
                continue;
            }

            for (int j = 0; j < positionGroup.items.size(); j++) {
                PositionItem positionItem = positionGroup.items.get(j);
                items.add(new SpinnerItem(MODE_RANKING, positionItem));
            }
        }

        // The dropdown layout set below must contain both tv_category and text1, since
        // getDropDownView looks up both.
        ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(screen2.activity,
                android.R.layout.simple_spinner_item, android.R.id.text1, items) {
            @Override
            public boolean isEnabled(int position) {
                SpinnerItem item = getItem(position);
                // Headers are the entries outside ALL that have a null value.
                return item.type == MODE_ALL || item.value != null;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View dropDownView = super.getDropDownView(position, convertView, parent);
                TextView header = (TextView) dropDownView.findViewById(R.id.tv_category);
                CheckedTextView value = (CheckedTextView) dropDownView.findViewById(android.R.id.text1);

                SpinnerItem item = getItem(position);
                if (isEnabled(position)) {
                    header.setVisibility(View.GONE);
                    value.setVisibility(View.VISIBLE);
                    // The check mark follows the spinner's current position.
                    value.setChecked(favoriteSpinner.getSelectedItemPosition() == position);
                }
                else {
                    header.setText(item.toString());
                    header.setVisibility(View.VISIBLE);
                    value.setVisibility(View.GONE);
                }

                return dropDownView;
            }

            @Override
            public boolean areAllItemsEnabled() {
                // Returning false makes the list ask isEnabled for each entry, which keeps the
                // headers from being selected.
                return false;
            }
        };
        adapter.setDropDownViewResource(R.layout.my_simple_spinner_dropdown_item);
        favoriteSpinner.setAdapter(adapter);
    }

    @Override
    protected boolean consumeEvent(ScreenFunction source, ScreenEventType type, Object data) {
        // A favorite group change rebuilds the entry list. The method always returns false.
        if (type == ScreenEventType.MyFavoriteGroupChanged) {
            populateFavoriteSpinner();
        }
        return false;
    }

    /**
     * Inflates the screen layout against container2 without attaching it. It binds the spinner,
     * the setting button, both panels and the divider, fills the spinner, attaches the listeners
     * and returns the layout.
     */
    @Override
    protected View hideKeyboard() {
        LayoutInflater inflater = LayoutInflater.from(screen2.activity);
        View layout = inflater.inflate(R.layout.function_2003_p1, container2, false);

        favoriteSpinner = (Spinner) layout.findViewById(R.id.sp_favorite);
        settingButton = (ImageButton) layout.findViewById(R.id.ib_setting);
        setLayout = (LinearLayout) layout.findViewById(R.id.layout_set);
        futuresLayout = (LinearLayout) layout.findViewById(R.id.layout_futures);
        divider = (View) layout.findViewById(R.id.divider);

        // fill spinner list
        populateFavoriteSpinner();

        // attach event listener
        favoriteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SpinnerItem spinnerItem = (SpinnerItem) favoriteSpinner.getSelectedItem();
                // Same steps as the settings OK handler. ALL runs the full refresh; other entries
                // reapply the filter, clear the panels and restart the stream only if the source
                // must change.
                if (spinnerItem.type == MODE_ALL) {
                    refreshQuotes();
                    return;
                }

                spinnerItem.applySelection();
                if (quoteList != null) {
                    quoteList.requests.clear();
                }
                setRowIndex = -1;
                futuresRowIndex = -1;
                setLayout.removeAllViews();
                futuresLayout.removeAllViews();
                lastSetRow = null;
                lastFuturesRow = null;
                lastQuote = null;
                if (marketFilter == 0x01) {
                    setLayout.setVisibility(View.VISIBLE);
                    futuresLayout.setVisibility(View.GONE);
                    divider.setVisibility(View.GONE);
                } else if (marketFilter == 0x02) {
                    setLayout.setVisibility(View.GONE);
                    futuresLayout.setVisibility(View.VISIBLE);
                    divider.setVisibility(View.GONE);
                } else {
                    setLayout.setVisibility(View.VISIBLE);
                    futuresLayout.setVisibility(View.VISIBLE);
                    divider.setVisibility(View.VISIBLE);
                }
                if (sumEnabled) {
                    if (activeSource != setQuoteSource) {
                        requestQuoteSnapshot();
                    }
                } else {
                    if (activeSource != tfexQuoteSource) {
                        requestQuoteSnapshot();
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        settingButton.setOnClickListener(settingClickListener);
        return layout;
    }

    /**
     * Calls refreshQuotes, which rebuilds the panels and restarts the stream for the current
     * spinner selection.
     */
    @Override
    protected void destroy() {
        refreshQuotes();
    }

    /**
     * Resets every request channel through cancelRequests.
     */
    @Override
    protected void getLayoutWidth() {
        // cancel all requests
        cancelRequests();
    }

    /**
     * Same reset as getLayoutWidth.
     */
    @Override
    public void getFlags() {
        // cancel all requests
        cancelRequests();
    }
}
