/*
 * Uppercase symbol search box with a suggestion drop-down. Each text change, and each touch
 * release, posts the text to filterQuery. Text shorter than minLength closes the drop-down. Text
 * that starts with lastQuery is filtered locally against the cached symbols. Any other text sends
 * a request for its first minLength characters, and the reply becomes both the cache and the
 * adapter. A drop-down click, or lookupSymbol run from the editor action, hands the chosen Symbol
 * to the OnStockClickListener.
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

import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.ReplyMessage;
import com.teltanor.etrade.th.screen.function.ScreenFunction;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.List;

public class SFuturesBelongAutoCompleteTextView extends AutoCompleteTextView {

  /**
   * Asked first on an editor action; returning true skips the built-in lookupSymbol.
   */
  public static interface OnSoftInputGoListener {
    public boolean onSoftInputGo();
  }

  /**
   * Receives the Symbol picked from the drop-down or found by lookupSymbol.
   */
  public static interface OnStockClickListener {
    void onStockClick(Symbol symbol);
  }

  public static interface OnRestoreListener {
  }

  /**
   * Set by the caller; its screen2.activity runs reply handling on the UI thread, so it must be
   * set before any reply arrives.
   */
  public ScreenFunction function;
  /**
   * While null, filterQuery sends no request and the editor action does nothing beyond the go
   * listener.
   */
  public ReplyMessage symbolApi;
  /**
   * List from the latest reply; it serves as adapter data for local prefix filtering and is
   * searched by lookupSymbol.
   */
  List<Symbol> symbols;
  private OnStockClickListener stockClickListener;
  private OnRestoreListener restoreListener;
  private OnSoftInputGoListener goListener;
  int minLength = 1; // 搜尋門檻
  /**
   * Uppercase prefix of the last request sent, minLength characters long. It is cleared in that
   * request's onFinish.
   */
  String lastQuery = null;
  /**
   * Which adapter is installed: -1 is an empty one, 1 is one backed by symbols. filterQuery checks
   * it to avoid rebuilding the adapter.
   */
  byte state = -1;
  /**
   * While true, filterQuery ignores all input.
   */
  boolean ignoreChanges = false;
  private TextWatcher textWatcher = new TextWatcher() {

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void afterTextChanged(final Editable s) {
      final String query = s.toString();
      // At exactly minLength characters with state 0, the adapter is emptied and the drop-down
      // closed before the query runs.
      if (query.length() == minLength &&  state == (byte) 0) {
        ArrayAdapter<Symbol> adapter =
                new ArrayAdapter<Symbol>(
                        getContext(), R.layout.my_dropdown, new ArrayList<Symbol>());
        setAdapter(adapter);
        state = (byte) -1;
        dismissDropDown();
      }
      postQuery(query);
    }
  };

  public SFuturesBelongAutoCompleteTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView();
  }

  public SFuturesBelongAutoCompleteTextView(Context context) {
    super(context);
    initView();
  }

  // post內容再推給main處理
  private void postQuery(final String query) {
    // Defers filterQuery to the view's message queue, so it runs after the current text-change or
    // touch dispatch has returned.
    post(new Runnable() {
      public final void run() {
        filterQuery(query);
      }
    });
  }

  // Filters the cached symbols, or requests new ones when the prefix changed.
  private void filterQuery(String query) {
    if (!ignoreChanges) {
      final String text = query.toUpperCase();
      // Example with minLength 1: clearing the box gives length 0, which only closes the
      // drop-down.
      if (text.length() < minLength) {
        dismissDropDown();
        return;
      } else if (lastQuery != null && text.startsWith(lastQuery)) {
        if (state != (byte) 1) {
          List<Symbol> data =
                  symbols != null ? symbols : new ArrayList<Symbol>();
          ArrayAdapter<Symbol> adapter =
                  new ArrayAdapter<Symbol>(
                          getContext(), R.layout.my_dropdown, data);
          setAdapter(adapter);
          state = (byte) 1;
        }
        // Runs the adapter filter against the text, then opens the drop-down if the text is still
        // long enough.
        performFiltering(text, 0);
        showSuggestions();
        return;
      } else if (symbolApi != null) {
        // Only the first minLength characters are sent; for example, "AB" with minLength 1
        // requests "A". The reply is then filtered against the current text, which may have
        // changed while the request was out.
        lastQuery = text.substring(0, minLength);
        symbolApi.send(
                ReplyMessage.encode((byte) 3, lastQuery, (byte) 2, " ", 0),
                new KmmRequest.ResponseListener() {
                  public final void onResult(final Packet packet) {
                    getFunction();
                    WorkerPool.execute(
                            new Runnable() {
                              public final void run() {
                                final ReplyMessage.Reply reply = ReplyMessage.decode(packet.payload);
                                getFunction().screen2.activity.runOnUiThread(
                                        new Runnable() {
                                          public final void run() {
                                            symbols = reply.orders;
                                            ArrayAdapter<Symbol> adapter =
                                                    new ArrayAdapter<Symbol>(
                                                            getContext(),
                                                            R.layout.my_dropdown,
                                                            reply.orders);
                                            setAdapter(adapter);
                                            state = (byte) 1;
                                            performFiltering(getText(), 0);
                                            showSuggestions();
                                          }
                                        });
                              }
                            });
                  }

                  // With lastQuery cleared, the next filterQuery on long enough text sends a fresh
                  // request.
                  public final void onFinish() {
                    lastQuery = null;
                  }
                });
      }
    }
  }

  private void initView() {
    // The drop-down threshold matches minLength.
    setThreshold(minLength);
    // AllCaps uppercases input; setFilters replaces any filters set from XML attributes.
    super.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
    setAdapter(
        new ArrayAdapter(getContext(), R.layout.my_dropdown, new ArrayList()));
    state = (byte) -1;
    setOnItemClickListener(
        new AdapterView.OnItemClickListener() {
          public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (stockClickListener != null) {
              stockClickListener.onStockClick((Symbol) parent.getItemAtPosition(position));
            }
          }
        });
    setOnEditorActionListener(
        new OnEditorActionListener() {
          // The editor action is always consumed; lookupSymbol runs only when the go listener
          // declines it and symbolApi exists.
          public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (goListener != null && goListener.onSoftInputGo()) {
              return true;
            }
            if (SFuturesBelongAutoCompleteTextView.this.symbolApi == null) {
              return true;
            }
            SFuturesBelongAutoCompleteTextView.this.lookupSymbol();
            return true;
          }
        });
    setOnTouchListener(
        new OnTouchListener() {
          public final boolean onTouch(View v, MotionEvent event) {
            // Action 1 is ACTION_UP. Tapping the box reruns the query so the drop-down reappears,
            // and returning false lets normal touch handling continue.
            if (event.getAction() == 1) {
              postQuery(getText().toString());
            }
            return false;
          }
        });
    addTextChangedListener(this.textWatcher);
  }

  final void showSuggestions() {
    if (getText().toString().length() >= minLength) {
      showDropDown();
    }
  }

  /**
   * Empty text shows the not-found message. Otherwise a case-insensitive exact match in the cache
   * is reported at once. If there is none, the full uppercase text is requested and the first
   * result is reported, or the not-found message is shown. Needs symbolApi to be non-null when the
   * cache misses.
   */
  public final void lookupSymbol() {
    String sorg = getText().toString();
    final String sno = sorg.toUpperCase();
    if (sno.equals("")) {
      Dialogs.showMessage(getContext(), R.string.symbol_not_found);
      return;
    }
    boolean found = false;
    if (this.symbols != null) {
      for (Symbol item : this.symbols) {
        if (item.text.equalsIgnoreCase(sno)) {
          if (this.stockClickListener != null) {
            this.stockClickListener.onStockClick(item);
          }
          found = true;
          return;
        }
      }
    }
    if (!found) {
      this.symbolApi.send(
              ReplyMessage.encode((byte) 3, sno, (byte) 0, " ", 0),
              new KmmRequest.ResponseListener() {
                public final void onResult(final Packet packet) {
                  getFunction();
                  WorkerPool.execute(
                    new Runnable() {
                      public final void run() {
                        final ReplyMessage.Reply reply = ReplyMessage.decode(packet.payload);
                        getFunction().screen2.activity.runOnUiThread(
                          new Runnable() {
                            public final void run() {
                              if (!reply.orders.isEmpty()) {
                                Symbol symbol = reply.orders.get(0);
                                if (stockClickListener != null) {
                                  stockClickListener.onStockClick(symbol);
                                }
                              } else {
                                Dialogs.showMessage(getContext(), R.string.symbol_not_found);
                              }
                            }
                          });
                      }
                    });
                }

                public final void onFinish() {
                }
              });
    }
  }

  public ScreenFunction getFunction() {
    return this.function;
  }

  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect);
    // Closes the drop-down when focus leaves the box.
    if (!focused) {
      dismissDropDown();
    }
  }

  public void setOnRestoreListener(OnRestoreListener listener) {
    this.restoreListener = listener;
  }

  public void setOnSoftInputGoClickListener(OnSoftInputGoListener listener) {
    this.goListener = listener;
  }

  public void setOnStockClickListener(OnStockClickListener listener) {
    this.stockClickListener = listener;
  }
}
