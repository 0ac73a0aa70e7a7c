/*
 * Hosts one chart at a time, either a minute-tick view (MinTickFunction) or a technical-analysis
 * view (QuoteChartScreen), as child 1 of an inflated layout whose control row sits at child 0. A
 * stock arrives through a pick dialog, a search dialog, paging through a PagedList of symbols, or
 * open and stock events from other functions. The pick, search and paging paths set stockList and
 * end in stockOnlyChanged, which saves the list and forwards the symbol to whichever chart exists.
 * The pin state blocks weak and OnStock events and pause-time refreshes, and a settings dialog
 * switches the chart kind.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltanor.component.MyImageButton;
import com.teltanor.component.Pagination2;
import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.ChartSettings;
import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.common.SearchDialogController;
import com.teltanor.etrade.th.common.SearchHistory;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.component.StockPickDialog;
import com.teltanor.etrade.th.model.ScreenState;
import com.teltanor.etrade.th.model.Selection;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.screen.FunctionScreen;

import java.util.ArrayList;
import java.util.List;

public final class ChartFunction extends ScreenFunction {
  private LinearLayout container;
  private LinearLayout controlLayout;
  private MyImageButton pinButton;
  private EditText stockNameEdit;
  private ImageButton searchButton;
  private Pagination2 pagination;
  private ImageButton settingButton;

  /**
   * Last interval dialog shown; each of the three dialog listeners dismisses it before acting.
   */
  private Dialog intervalDialog;
  
  /**
   * Used as an index into ChartSettings.KLINE_KIND_NAME_IDS; KLINE_INTRADAY selects the minute
   * chart and every other value selects the technical-analysis chart.
   */
  private int interval = ChartSettings.KLINE_INTRADAY;
  /**
   * Symbol last pushed to the charts; callers set it to null so the next stockOnlyChanged pushes
   * even an equal symbol.
   */
  private Symbol stock;
  private PagedList<Symbol> stockList;
  /**
   * Mirrors the pin button; read by onPause and consumeEvent.
   */
  private boolean pinned = false;

  public ChartFunction(FunctionScreen screen, ViewGroup parent) {
    super(screen, parent);
    // Builds the view tree; subclass field initializers have already run here, so the listener
    // fields below are set before hideKeyboard wires them.
    this.rootView3 = hideKeyboard();
  }
  
  @Override
  protected void getLayoutWidth() {
    pauseSubViews();
  }
  
  @Override
  protected void destroy() {
    loadStocks();
  }

  @Override
  protected View hideKeyboard() {
    // The inflater is captured by the settings click listener, which inflates a fresh dialog
    // layout on every click.
    final LayoutInflater inflater = LayoutInflater.from(screen2.activity);
    // Inflated against container2 only for layout params; attachToRoot is false, so the caller
    // attaches the returned view.
    LinearLayout view = (LinearLayout) inflater.inflate(R.layout.function_2032_5000_main, container2, false);

    container = view;
    controlLayout = (LinearLayout) view.findViewById(R.id.layout_control);
    pinButton = (MyImageButton) view.findViewById(R.id.ib_pin);
    searchButton = (ImageButton) view.findViewById(R.id.ib_search);
    stockNameEdit = (EditText) view.findViewById(R.id.et_stkname);
    pagination = (Pagination2) view.findViewById(R.id.page);
    settingButton = (ImageButton) view.findViewById(R.id.ib_setting);

    pinButton.setOnStateChangedListener(new MyImageButton.OnStateChangedListener() {
      @Override
      public void onStateChanged(boolean state) {
        pinned = state;
      }
    });

    stockNameEdit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        StockPickDialog dialog = new StockPickDialog(ChartFunction.this);
        dialog.listener = new StockPickDialog.PickListener() {
          @Override
          public void onPick(Symbol stock) {
            // Each pick is recorded in the search history before it is shown.
            SearchHistory.addSearchRecord(screen2.activity, stock);

            final List<Symbol> stocks = new ArrayList<Symbol>();
            stocks.add(stock);
            // A one-item list at index 0; pagination is enabled only if hasMore reports further
            // items.
            stockList = new PagedList<Symbol>(stocks, 0);
            pagination.setEnabled(stockList.hasMore());
            // load this stock
            ChartFunction.this.stock = null;
            dispatchEvent(ChartFunction.this, ScreenEventType.OnStock, stockList);
            stockOnlyChanged(stock);
          }
        };
        dialog.show();
      }
    });

    searchButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Open Search Dialog
        Selection selection = new Selection(screen2.screenType, 2);
        selection.listener = new Selection.ResultListener() {
          @Override
          public void onResult(final PagedList stocks) {
            // Paging stays off until the result list delivers its current item.
            pagination.setEnabled(false);
            stocks.current(new PagedList.ItemCallback<Symbol>() {
              @Override
              public void onItem(Symbol stock) {
                // stockList is replaced only once the new list yields an item, so a list that
                // never calls back leaves the old list in place.
                stockList = stocks;
                if (stockList.hasMore()) pagination.setEnabled(true);
                // select this stock
                ChartFunction.this.stock = null;
                dispatchEvent(ChartFunction.this, ScreenEventType.OnStock, stockList);
                stockOnlyChanged(stock);
              }
            });
          }
        };
        new SearchDialogController(screen2, selection).show();
      }
    });

    // Stays disabled until a list with more items arrives.
    pagination.setEnabled(false);
    pagination.setOnActionListener(new Pagination2.OnActionListener() {
      @Override
      public void onPrevious() {
        // stockList is null until the first pick, search, event or pause refresh.
        if (stockList != null) stockList.previous(pageListener);
      }

      @Override
      public void onNext() {
        if (stockList != null) stockList.next(pageListener);
      }
    });

    settingButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        View intervalContainer = inflater.inflate(R.layout.function_5000_linekind, null, false);
        TextView tv_current_interval = (TextView)intervalContainer.findViewById(R.id.tv_current_kind);
        TextView tv_intraday = (TextView)intervalContainer.findViewById(R.id.tv_intraday);
        TextView tv_day = (TextView)intervalContainer.findViewById(R.id.tv_day);
        TextView tv_week = (TextView)intervalContainer.findViewById(R.id.tv_week);
        TextView tv_month = (TextView)intervalContainer.findViewById(R.id.tv_month);
        TextView tv_1min = (TextView)intervalContainer.findViewById(R.id.tv_1min);
        TextView tv_5min = (TextView)intervalContainer.findViewById(R.id.tv_5min);
        TextView tv_10min = (TextView)intervalContainer.findViewById(R.id.tv_10min);
        TextView tv_15min = (TextView)intervalContainer.findViewById(R.id.tv_15min);
        TextView tv_30min = (TextView)intervalContainer.findViewById(R.id.tv_30min);
        TextView tv_60min = (TextView)intervalContainer.findViewById(R.id.tv_60min);
        Button btn_setting = (Button)intervalContainer.findViewById(R.id.btn_setting);

        // interval must be a valid index into KLINE_KIND_NAME_IDS.
        tv_current_interval.setText(ChartSettings.KLINE_KIND_NAME_IDS[interval]);

        tv_intraday.setOnClickListener(intervalClickListener);
        tv_day.setOnClickListener(intervalClickListener);
        tv_week.setOnClickListener(intervalClickListener);
        tv_month.setOnClickListener(intervalClickListener);
        tv_1min.setOnClickListener(intervalClickListener);
        tv_5min.setOnClickListener(intervalClickListener);
        tv_10min.setOnClickListener(intervalClickListener);
        tv_15min.setOnClickListener(intervalClickListener);
        tv_30min.setOnClickListener(intervalClickListener);
        tv_60min.setOnClickListener(intervalClickListener);

        // At most one chart exists at a time, so the setting button opens the settings of the
        // chart shown; with no chart it has no listener.
        if (minuteChartView != null) btn_setting.setOnClickListener(minuteSettingListener);
        if (techAnalysisView != null) btn_setting.setOnClickListener(techSettingListener);

        Dialog dialog = new Dialog(screen2.activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(intervalContainer);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Kept so the interval and setting listeners can close it.
        intervalDialog = dialog;
      } // onClick
    });

    // Starts with the technical-analysis chart at child index 1.
    showTechAnalysis();
    return view;
  }
  
  @Override
  public void onPause() {
    // Pending quotes from the shared session state; nothing happens until some exist.
    final PagedList<Symbol> stocks = SessionState.getInstance().pendingQuotes;
    if (stocks == null) return;

    // While pinned the list is kept; otherwise a copy is taken and one refresh is queued, the
    // removal first dropping any refresh still waiting.
    if (pinned == false) {
      stockList = stocks.copy();
      handler.removeCallbacks(refreshTask2);
      handler.post(refreshTask2);
    }
  }
  
  @Override
  public void onStart() {
    // Both hook methods hide the chart manager of whichever chart exists.
    if (minuteChartView != null) minuteChartView.chartManager.hide();
    if (techAnalysisView != null) techAnalysisView.mainChart.hide();
  }

  @Override
  public void allFunctionsReady() {
    if (minuteChartView != null) minuteChartView.chartManager.hide();
    if (techAnalysisView != null) techAnalysisView.mainChart.hide();
  }

  //
  // Event Receivers
  //
  
  @Override
  protected boolean consumeEvent(ScreenFunction from, ScreenEventType action, Object data) {
    // Every open event and OnStock adopt the session's pending quotes; the Open2032 and Open5000
    // variants also switch chart type.
    if (
      action == ScreenEventType.Open2032_5000 ||
      action == ScreenEventType.Open2032_5000_Weak ||
      action == ScreenEventType.Open2032 ||
      action == ScreenEventType.Open2032_Weak ||
      action == ScreenEventType.Open5000 ||
      action == ScreenEventType.Open5000_Weak ||
      action == ScreenEventType.OnStock
    ) {
      final PagedList<Symbol> stocks = SessionState.getInstance().pendingQuotes;
      if (stocks != null) {
        // while pinned, only 2032_5000, 2032 and 5000 are taken
        if (pinned && action != ScreenEventType.Open2032_5000 && action != ScreenEventType.Open2032 && action != ScreenEventType.Open5000) {
          return true;
        }

        // check if we are linkable or not
        if (screen2.canLink(this, from)) stockList = stocks;
        else stockList = stocks.copy();

        if (
          action == ScreenEventType.Open2032 ||
          action == ScreenEventType.Open2032_Weak
        ) {
          // prepare minute chart
          if (showMinuteChart()) stock = null;

        } else if (
          action == ScreenEventType.Open5000 ||
          action == ScreenEventType.Open5000_Weak
        ) {
          // prepare technical analysis chart
          if (showTechAnalysis()) stock = null;
        }
      }
    } else if (action == ScreenEventType.TASettingChanged) {
      if (techAnalysisView != null) techAnalysisView.onSettingChanged();
      
    } else if (action == ScreenEventType.MinTickSettingChanged) {
      if (minuteChartView != null) minuteChartView.reloadSettings();
      
    } else {
      // Unhandled events return false so they are left for others.
      return false;
    }
    
    // Every handled event except the pinned early return cancels a refresh queued by onPause.
    handler.removeCallbacks(refreshTask2);
    return true;
  }
  
  @Override
  public void getFlags() {
    // Each chart gets getLayoutWidth and then getFlags, and the reference is dropped so the show
    // methods will create a new one.
    pauseSubViews();
    if (minuteChartView != null) {
      minuteChartView.getFlags();
      minuteChartView = null;
    }
    if (techAnalysisView != null) {
      techAnalysisView.getFlags();
      techAnalysisView = null;
    }
  }
  
  //
  // Tasks
  //
  
  private Runnable refreshTask2 = new Runnable() {
    @Override
    public void run() {
      loadStocks();
    }
  };

  /**
   * Shows the current item of stockList without clearing stock, so an equal symbol is skipped once
   * loaded is true.
   */
  private void loadStocks() {
    if (stockList != null) {
      pagination.setEnabled(false);
      stockList.current(new PagedList.ItemCallback<Symbol>() {
        @Override
        public void onItem(Symbol stock) {
          // Paging is re-enabled only when the list reports more items; a one-item list leaves it
          // off.
          if (stockList.hasMore()) pagination.setEnabled(true);
          // select this stock
          stockOnlyChanged(stock);
        }
      });
    }
  }

  /**
   * Internal Support
   */
  
  private MinTickFunction minuteChartView = null;
  private QuoteChartScreen techAnalysisView = null;
  
  private void pauseSubViews() {
    if (minuteChartView != null) minuteChartView.getLayoutWidth();
    if (techAnalysisView != null) techAnalysisView.getLayoutWidth();
  }

  private boolean showMinuteChart() {
    // Returns false when the minute chart already exists, so callers act only on creation.
    if (minuteChartView != null) return false; // already shown
    
    minuteChartView = new MinTickFunction(screen2, container, this);
    // The embedded chart's own controls are hidden; this screen's control row stands in for them.
    minuteChartView.controlLayout.setVisibility(View.GONE);
    
    if (techAnalysisView != null) {
      techAnalysisView.getFlags();
      techAnalysisView = null;
    }
    
    while (container.getChildCount() > 1) container.removeViewAt(1);
    container.addView(minuteChartView.notifyScreenChanged(), 1);
    return true;
  }
  
  private boolean showTechAnalysis() {
    if (techAnalysisView != null) return false; // already shown
    
    techAnalysisView = new QuoteChartScreen(screen2, container, this);
    // The embedded technical-analysis view runs without its K info table.
    techAnalysisView.hideKInfoTable();
    
    if (minuteChartView != null) {
      minuteChartView.getFlags();
      minuteChartView = null;
    }
    
    while (container.getChildCount() > 1) container.removeViewAt(1);
    container.addView(techAnalysisView.notifyScreenChanged(), 1);
    return true;
  }

  private final PagedList.ItemCallback<Symbol> pageListener = new PagedList.ItemCallback<Symbol>() {
    @Override
    public void onItem(Symbol stock) {
      // Clearing stock forces the paged item to load even if it equals the current symbol, and
      // OnStock tells other functions the list moved.
      ChartFunction.this.stock = null;
      dispatchEvent(ChartFunction.this, ScreenEventType.OnStock, stockList);
      stockOnlyChanged(stock);
    }
  };

  // saves the list and shows the given stock on the sub views
  private void stockOnlyChanged(Symbol stock) {
    // SaveStock is sent on every call, including when stock is null.
    dispatchEvent(ChartFunction.this, ScreenEventType.SaveStock, stockList);
    if (stock != null) {
      stockNameEdit.setText(stock.text);
      // The repeat guard applies only once loaded is true; before that an equal symbol is still
      // pushed.
      if (loaded && stock.equals(this.stock)) return; // ignore duplicated event
      this.stock = stock;
      if (minuteChartView != null) minuteChartView.showStock(stock);
      if (techAnalysisView != null) techAnalysisView.setStock(stock);
    }
  }

  private final View.OnClickListener intervalClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (intervalDialog != null) {
        intervalDialog.dismiss();
      }

      // An id with no match leaves interval unchanged and redraws the chart for the previous
      // interval.
      int id = v.getId();
      if (id == R.id.tv_intraday) interval = ChartSettings.KLINE_INTRADAY;
      else if (id == R.id.tv_day) interval = ChartSettings.KLINE_DAY;
      else if (id == R.id.tv_week) interval = ChartSettings.KLINE_WEEK;
      else if (id == R.id.tv_month) interval = ChartSettings.KLINE_MONTH;
      else if (id == R.id.tv_1min) interval = ChartSettings.KLINE_1MIN;
      else if (id == R.id.tv_5min) interval = ChartSettings.KLINE_5MIN;
      else if (id == R.id.tv_10min) interval = ChartSettings.KLINE_10MIN;
      else if (id == R.id.tv_15min) interval = ChartSettings.KLINE_15MIN;
      else if (id == R.id.tv_30min) interval = ChartSettings.KLINE_30MIN;
      else if (id == R.id.tv_60min) interval = ChartSettings.KLINE_60MIN;

      // update
      if (interval == ChartSettings.KLINE_INTRADAY) {
        // A newly created minute chart receives the current stock; an existing one is left as is.
        if (showMinuteChart()) {
          minuteChartView.showStock(stock);
        }
      }
      else {
        if (showTechAnalysis()) {
          // A new chart gets the kind with false and then the stock; an existing chart gets the
          // kind with true and keeps its stock.
          techAnalysisView.setChartKind(interval, false);
          techAnalysisView.setStock(stock);
        }
        else {
          techAnalysisView.setChartKind(interval, true);
        }
      }
    } // onClick
  };

  private final View.OnClickListener minuteSettingListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (intervalDialog != null) {
        intervalDialog.dismiss();
      }
      // The ScreenState carries MinTickSettingChanged, the event consumeEvent answers with
      // reloadSettings.
      final ScreenState settingState = new ScreenState(ScreenEventType.MinTickSettingChanged, screen2, ChartFunction.this);
      dispatchEvent(ChartFunction.this, ScreenEventType.Open2032_Setting, settingState);
    }
  };

  private final View.OnClickListener techSettingListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (intervalDialog != null) {
        intervalDialog.dismiss();
      }
      // The ScreenState carries TASettingChanged, the event consumeEvent answers with
      // onSettingChanged.
      final ScreenState settingState = new ScreenState(ScreenEventType.TASettingChanged, screen2, ChartFunction.this);
      dispatchEvent(ChartFunction.this, ScreenEventType.Open5000_Setting, settingState);
    }
  };

  @Override
  public void setActive(boolean active) {
    // The control row is shown only while inactive; the flag is also forwarded to the chart.
    controlLayout.setVisibility(active ? View.GONE : View.VISIBLE);
    if (minuteChartView != null) minuteChartView.setActive(active);
    if (techAnalysisView != null) techAnalysisView.setActive(active);
  }
}
