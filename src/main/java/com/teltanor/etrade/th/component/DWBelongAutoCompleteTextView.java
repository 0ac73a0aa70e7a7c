/*
 * An all-caps symbol entry field whose dropdown is filled from query replies and then filtered
 * locally. Typing and touch-release post suggest(), which either filters the list already loaded
 * for the current prefix or sends a prefix query through stockQuery. Replies are decoded on
 * WorkerPool and handed back to the UI thread through function's activity, which then replaces the
 * adapter. The editor action runs search(), which looks for an exact match among the loaded items
 * and otherwise queries the whole word. items, prefix and state are shared between these paths,
 * and all of them are touched on the UI thread.
 */
package com.teltanor.etrade.th.component;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.ReplyMessage;
import com.teltanor.etrade.th.records.ReplyMessage.Reply;
import com.teltanor.etrade.th.records.KmmRequest.ResponseListener;
import com.teltanor.etrade.th.screen.function.ScreenFunction;
import com.teltanor.transport.Packet;
import com.teltanor.core.task.WorkerPool;

import java.util.ArrayList;
import java.util.List;

/**
 * 可依據查詢結果動態更新下拉清單的欄位。
 * 特性：
 * <ul>
 * <li>大寫（all-cap)</li>
 * <li>自動過濾（auto-filter)</li>
 * </ul>
 */
public class DWBelongAutoCompleteTextView extends AutoCompleteTextView {
  /**
   * Reply handlers reach the activity through this, so it must be set before any query reply
   * arrives.
   */
  public ScreenFunction function;
  /**
   * Sends both prefix and exact-symbol queries; when null, suggest() sends nothing and the editor
   * action stops early.
   */
  public ReplyMessage stockQuery;
  private SoftInputGoListener softInputGoListener;
  private StockClickListener stockClickListener;
  private RestoreListener restoreListener;
  /**
   * Minimum length before suggestions appear, and also the length of the query prefix: with 1,
   * typing "PTT" queries with prefix "P".
   */
  int threshold = 1;

  /**
   * Symbols from the last prefix reply; search() checks these before sending a query.
   */
  List<Symbol> items;
  /**
   * Prefix of the pending or last query; null forces the next suggestion to send a new query.
   */
  String prefix = null;
  /** 下拉清單狀態：-1 未載入，1 已載入查詢結果 */
  byte state = -1;
  /** 為 true 時不處理輸入變更 */
  boolean filterSuppressed = false;

  public DWBelongAutoCompleteTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setUp();
  }

  public DWBelongAutoCompleteTextView(Context context) {
    super(context);
    setUp();
  }

  private void setUp() {
    setThreshold(threshold);
    // Input is uppercased as it is typed, so lookups and prefix comparisons see capitals.
    super.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

    List<Symbol> data = new ArrayList<Symbol>();
    // The dropdown stays empty until a query reply installs real symbols.
    setAdapter(new ArrayAdapter<Symbol>(getContext(), R.layout.my_dropdown, data));
    state = -1;

    setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (stockClickListener != null) {
          Symbol symbol = (Symbol) parent.getItemAtPosition(position);
          stockClickListener.onStockClick(symbol);
        }
      }
    });

    setOnEditorActionListener(new OnEditorActionListener() {
      @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // A listener returning true replaces the built-in symbol lookup.
        if (softInputGoListener != null)
          if (softInputGoListener.onSoftInputGo()) return true;

        // Without stockQuery no query can be sent, but the action is still reported as handled.
        if (stockQuery == null) return true;

        // 搜尋股票代碼
        search();
        return true;
      }
    });

    this.setOnTouchListener(new OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) {
        // Lifting a finger re-suggests the current text so a tap reopens the list; returning false
        // keeps normal cursor and focus handling.
        if (event.getAction() == MotionEvent.ACTION_UP) {
          final String text = getText().toString();
          postSuggest(text);
        }
        return false;
      }
    });

    addTextChangedListener(textWatcher);
  }

  private TextWatcher textWatcher = new TextWatcher() {
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override public void afterTextChanged(Editable editable) {
      String text = editable.toString();

      if (text.length() == threshold)
        if (state == 0) {
          List<Symbol> data = new ArrayList<Symbol>();
          ArrayAdapter<Symbol> adapter = new ArrayAdapter<Symbol>(getContext(), R.layout.my_dropdown, data);
          setAdapter(adapter);
          state = -1;
          dismissDropDown();
        }

      postSuggest(text);
    }
  };

  /**
   * post() runs suggest() on the UI thread after the current text change or touch event has
   * finished.
   */
  private void postSuggest(final String text) {
    post(new Runnable() {
      @Override public void run() {
        suggest(text);
      }
    });
  }

  /** 依輸入內容過濾已載入的清單，或以前綴查詢新的清單 */
  private void suggest(String input) {
    // Lets callers change the text without triggering filtering or a query.
    if (filterSuppressed) return;

    String text = input.toUpperCase();
    if (text.length() < threshold) {
      dismissDropDown();
    } else if (prefix != null && text.startsWith(prefix)) {
      if (state != 1) {
        // The reply may not have arrived yet, in which case an empty list is shown.
        List<Symbol> data = items != null ? items : new ArrayList<Symbol>();
        setAdapter(new ArrayAdapter<Symbol>(getContext(), R.layout.my_dropdown, data));
        state = 1;
      }
      performFiltering(text, 0);
      showDropDownIfReady();
    } else if (stockQuery != null) {
      // prefix is set before the reply arrives, so later keystrokes sharing it take the local
      // branch instead of sending duplicate queries.
      prefix = text.substring(0, threshold);
      stockQuery.send(ReplyMessage.encode((byte) 13, prefix, (byte) 2, " ", 0), new ResponseListener() {
        @Override public void onResult(final Packet packet) {
          getFunction();
          // Decoding runs on a worker, and the adapter change is posted back to the UI thread.
          WorkerPool.execute(new Runnable() {
            @Override public void run() {
              final Reply reply = ReplyMessage.decode(packet.payload);
              getFunction().screen2.activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                  items = reply.orders;
                  ArrayAdapter<Symbol> adapter = new ArrayAdapter<Symbol>(getContext(), R.layout.my_dropdown, reply.orders);
                  setAdapter(adapter);
                  state = 1;
                  // Filters by the current text rather than the prefix, since the user may have
                  // typed more while waiting.
                  performFiltering(getText(), 0);
                  showDropDownIfReady();
                }
              });
            }
          });
        }

        @Override public void onFinish() {
          prefix = null;
        }
      });
    }
  }

  final void showDropDownIfReady() {
    // The user may have deleted characters since the request was made, so the length is checked
    // again.
    if (getText().toString().length() >= threshold)
      showDropDown();
  }

  /** 搜尋處理 */
  public void search() {
    String searchWord = getText().toString().toUpperCase();
    // Empty input reports not-found without sending a query.
    if (searchWord.equals("")) {
      Dialogs.showMessage(getContext(), R.string.symbol_not_found);
      return;
    }
    // 先比對已載入的清單
    if (items != null)
      for (Symbol symbol : items) {
        // An exact case-insensitive match among the loaded items wins, and no query is sent.
        if (symbol.text.equalsIgnoreCase(searchWord)) {
          if (stockClickListener != null)
            stockClickListener.onStockClick(symbol);
          return;
        }
      }

    // 透過代碼傳送查詢要求
    searchSymbol(searchWord);
  }

  private void searchSymbol(String searchWord) {
    stockQuery.send(ReplyMessage.encode((byte) 13, searchWord, (byte) 0, " ", 0), new ResponseListener() {
      @Override public void onResult(final Packet packet) {
        getFunction();
        WorkerPool.execute(new Runnable() {
          @Override public void run() {
            final Reply reply = ReplyMessage.decode(packet.payload);
            getFunction().screen2.activity.runOnUiThread(new Runnable() {
              @Override public void run() {
                // Only the first returned symbol is delivered.
                if (reply.orders.isEmpty())
                  Dialogs.showMessage(getContext(), R.string.symbol_not_found);
                else {
                  Symbol symbol = reply.orders.get(0);
                  if (stockClickListener != null)
                    stockClickListener.onStockClick(symbol);
                }
              }
            });
          }
        });
      }

      @Override public void onFinish() {
      }
    });
  }

  public ScreenFunction getFunction() {
    return function;
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect);
    // Hides the list when the field loses focus.
    if (!focused)
      dismissDropDown();
  }

  public void setOnRestoreListener(RestoreListener listener) {
    this.restoreListener = listener;
  }

  public void setOnSoftInputGoClickListener(SoftInputGoListener listener) {
    softInputGoListener = listener;
  }

  public void setOnStockClickListener(StockClickListener listener) {
    stockClickListener = listener;
  }

  public static interface SoftInputGoListener {
    /** @return true 時略過內建的代碼查詢 */
    public boolean onSoftInputGo();
  }

  public static interface StockClickListener {
    public void onStockClick(Symbol symbol);
  }

  public static interface RestoreListener {
  }
}
