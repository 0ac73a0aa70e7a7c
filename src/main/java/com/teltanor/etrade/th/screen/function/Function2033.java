/*
 * Shows two stock quote panels filled from one page of a category's symbol list, with a switcher
 * that steps through or searches categories and a pager that moves between symbol pages. Choosing
 * a category calls selectCategory, which replaces stockPager and loads its first page. Each loaded
 * page, whether from that load or from a page change, reaches showStocks on the UI thread, which
 * binds the first two items to the panels. Vertical flings over the block area call the pager's
 * next or previous page. Picking a symbol by hand rewrites stockPager's items from what the panels
 * hold, and a long-press or double-tap on a panel sends the shown symbols on as OnStock and
 * Open2031 events.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.teltanor.component.DoubleTapTouchListener;
import com.teltanor.component.MoveSwitcher;
import com.teltanor.component.MyLinearLayout;
import com.teltanor.component.Pagination2;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.common.DensityUtil;
import com.teltanor.etrade.th.common.FavoriteDialogs;
import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.common.SearchHistory;
import com.teltanor.etrade.th.common.SearchDialogController;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.common.SourcePageLoader;
import com.teltanor.etrade.th.component.StockPickDialog;
import com.teltanor.etrade.th.model.NamedRef;
import com.teltanor.etrade.th.model.Selection;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.screen.FunctionScreen;

import java.util.ArrayList;
import java.util.List;

public final class Function2033
  extends ScreenFunction
{
  /**
   * Symbol list behind the panels: a category's list after selectCategory, or the panels' own
   * symbols after a manual pick. It is null until one of those happens, and the panel press
   * handlers copy it.
   */
  PagedList<Symbol> stockPager;
  /**
   * Categories the switcher steps through; an OnCategory event can replace it with a shared or
   * copied list.
   */
  PagedList<NamedRef> categoryPager;
  QuoteDetailPanel firstPanel;
  QuoteDetailPanel secondPanel;
  MoveSwitcher switcher;
  Pagination2 pagination;
  NamedRef currentCategory;
  private GestureDetector gestureDetector;
  /**
   * Direction of the last fling long enough to count, true for upward. onFling writes it and
   * handleFling reads it when the same gesture ends.
   */
  boolean flingUp;
  /**
   * Receives the first page after a category change and applies it through runOnUiThread, because
   * it touches views. Only this callback updates whether the pager is enabled.
   */
  PagedList.PageCallback<Symbol> pageCallback =new PagedList.PageCallback<Symbol>()
  {

    public final void onPageLoaded(final int page, final int pageCount, final List<Symbol> items)
    {
      Function2033.this.screen.activity.runOnUiThread(new Runnable()
      {
        public final void run()
        {
          // Paging stays disabled while there is only one page
          Function2033.this.pagination.setEnabled(pageCount > 1);
          Function2033.this.pagination.setPageInfo(pageCount, page);
          Function2033.this.showStocks(items);
        }
      });
    }
  };
  /**
   * Whether the block parent itself received the ACTION_DOWN of the current gesture; it decides if
   * later events from its own touch listener reach handleFling.
   */
  private boolean touchStarted;
  boolean active;
  boolean pending;

  public Function2033(FunctionScreen screen, ViewGroup container)
  {
    super(screen, container);
    // The whole view tree, including both panels, the switcher and the pager, is built here,
    // before any event or category selection can use those fields.
    this.rootView3 = hideKeyboard();
    this.categoryPager = FavoriteDialogs.createPages(this.screen.activity, this.screen.screenType);
  }

  /**
   * Panels are cleared and paging disabled before loading, so the previous category's symbols
   * never stay on screen while the new list loads.
   */
  private void selectCategory(NamedRef category) {
    this.currentCategory = category;
    this.firstPanel.bindStock(null);
    this.secondPanel.bindStock(null);
    this.pagination.setEnabled(false);
    // The outgoing pager is refreshed once before the new one replaces it.
    if (this.stockPager != null)
      this.stockPager.refresh();
    this.stockPager = new PagedList<Symbol>(null, -1, category.route, 0, 0, 2);
    this.stockPager.loadItems(this.pageCallback);
  }

  /**
   * Fills the panels from the start of a page. An empty list clears both, one item fills the first
   * and clears the second, and any items after the second are not shown.
   */
  private void showStocks(List<Symbol> items) {
    if (items.size() > 0)
      this.firstPanel.bindStock(items.get(0));
    else
      this.firstPanel.bindStock(null);
    if (items.size() >= 2) {
      this.secondPanel.bindStock(items.get(1));
      return;
    }
    this.secondPanel.bindStock(null);
  }

  // A vertical fling over the blocks turns the page
  private boolean handleFling(MotionEvent motionEvent) {
    // Flings do nothing while paging is disabled, which holds from a category change until a
    // loaded result reports more than one page.
    if (this.pagination.isEnabled())
    {
      // The detector is created once, on the first event that arrives while paging is enabled, and
      // then reused.
      if (this.gestureDetector == null)
        this.gestureDetector = new GestureDetector(this.screen.activity, new GestureDetector.SimpleOnGestureListener()
        {

          public final boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2, float velocityX, float velocityY)
          {
            float f1 = motionEvent1.getY(); float f2 = motionEvent2.getY();
            // Only the vertical distance counts: a move from y=500 to y=300 travels 200 px and
            // counts as an upward fling if that exceeds 60 dp in pixels; shorter moves return
            // false and turn no page.
            if (Math.abs(f1 - f2) > DensityUtil.dpToPx(Function2033.this.screen.activity, 60)){
              boolean up = false;
              if (f2 < f1)
                up = true;
              Function2033.this.flingUp = up;

              return true;
            }
            return false;
          }
        });
      boolean gestureResult = this.gestureDetector.onTouchEvent(motionEvent);
      // The page turns only when the gesture ends with ACTION_UP and the detector reported a fling
      // that onFling accepted; an upward fling goes to the next page and a downward one to the
      // previous.
      if (motionEvent.getAction() == MotionEvent.ACTION_UP && gestureResult)
      {
        if (this.flingUp){
          if (this.stockPager != null)
            this.pagination.nextPage();
        }else if (this.stockPager != null)
          this.pagination.previousPage();
        return true;
      }
    }
    return false;
  }

  @Override
  protected final boolean consumeEvent(ScreenFunction source, ScreenEvent.ScreenEventType eventType, Object data) {
    // Open2033 is always consumed; while active, clearing pending is posted to the handler rather
    // than done during dispatch.
    if (eventType == ScreenEvent.ScreenEventType.Open2033) {
      if (this.active) {
        this.handler.post(new Runnable()
        {
          public final void run()
          {
            Function2033.this.pending = false;
          }

        });
      }
      return true;
    }
    else if (eventType == ScreenEvent.ScreenEventType.OnCategory) {
      // A null category list is consumed without changing anything.
      if (data == null) {
        return true;
      }
      PagedList<NamedRef> pager= (PagedList)data;
      // Linked functions share one category list; otherwise a copy is kept, so stepping here does
      // not move the sender's position.
      if (this.screen.canLink(this, source))
      {
        this.categoryPager = pager;
        return true;
      }else {
        this.categoryPager = pager.copy();
        return true;
      }
    }
    else
    {
      if (eventType == ScreenEvent.ScreenEventType.MyFavoriteGroupChanged) {
        if (this.currentCategory != null)
        {
          // Only categories backed by a SourcePageLoader are renamed, and only if that source is
          // still among the account filter options.
          if ((this.currentCategory.route instanceof SourcePageLoader)) {
            SourcePageLoader loader = (SourcePageLoader)this.currentCategory.route;
            if (SessionState.getInstance().accountFilter.options.contains(loader.source)) {
              this.currentCategory.name = loader.source.label;
              this.switcher.setText(this.currentCategory.name);
            }
          }
        }
      } else if (eventType == ScreenEvent.ScreenEventType.MyFavoriteStockChanged) {
        if (this.currentCategory != null)
          if ((this.currentCategory.route instanceof SourcePageLoader)) {
            // The changed source is matched by identity. The category is dropped, and the result
            // tells whether this function is active; destroy then reselects from categoryPager
            // when run.
            if (((SourcePageLoader)this.currentCategory.route).source == data)
            {
              this.currentCategory = null;
              return this.active;
            }
          }
      }
    }

    // Every other event, and the unmatched favorite events above, report false.
    return false;
  }

  @Override
  protected final View hideKeyboard() {
    View v= LayoutInflater.from(this.screen.activity).inflate(R.layout.function_2033_main,this.container,false);
    this.switcher = ((MoveSwitcher)v.findViewById(R.id.switcher));
    this.pagination = ((Pagination2)v.findViewById(R.id.page));
    final MyLinearLayout blockParent = (MyLinearLayout)v.findViewById(R.id.layout_block_parent);
    final View layoutBlock1= v.findViewById(R.id.layout_block1);
    final View layoutBlock2= v.findViewById(R.id.layout_block2);
    this.firstPanel = new QuoteDetailPanel(this, layoutBlock1);
    this.secondPanel = new QuoteDetailPanel(this, layoutBlock2);
    // Tapping a block's symbol field opens a stock picker for that block; the index passed tells
    // the listener which panel to bind.
    EditText symbolText1 = (EditText)layoutBlock1.findViewById(R.id.et_symbol);
    EditText symbolText2 = (EditText)layoutBlock2.findViewById(R.id.et_symbol);
    symbolText1.setOnClickListener(new BlockClickListener(1));
    symbolText2.setOnClickListener(new BlockClickListener(2));
    final RelativeLayout infoLayout1 = (RelativeLayout)layoutBlock1.findViewById(R.id.layout_info);
    final RelativeLayout infoLayout2 = (RelativeLayout)layoutBlock2.findViewById(R.id.layout_info);
    infoLayout1.setOnLongClickListener(new View.OnLongClickListener()
    {
      public final boolean onLongClick(View view)
      {
        // The list holds the first panel's symbol, then the second's, skipping empty panels.
        List<Symbol> symbols= new ArrayList<Symbol>();
        if (Function2033.this.firstPanel.key != null)
          symbols.add(Function2033.this.firstPanel.key);
        if (Function2033.this.secondPanel.key != null)
          symbols.add(Function2033.this.secondPanel.key);
        boolean handled=false;
        // Only the first panel's symbol decides whether the press is handled; index 0 marks that
        // symbol in the copied list.
        if (Function2033.this.firstPanel.key != null)
          handled = true;
        if (handled){
          PagedList<Symbol> userStockPager = Function2033.this.stockPager.copy();
          userStockPager.setItems(symbols,0);
          Function2033.this.dispatchEvent(Function2033.this, ScreenEvent.ScreenEventType.OnStock, userStockPager);
          Function2033.this.dispatchEvent(Function2033.this, ScreenEvent.ScreenEventType.Open2031, userStockPager);
        }
        return handled;
      }
    });


    // Double-tap on the first panel sends the same copied list and events as its long-press.
    infoLayout1.setOnTouchListener(new DoubleTapTouchListener(this.screen.activity, new DoubleTapTouchListener.DoubleTapCallback()
    {
      public final void onDoubleTap2()
      {
        List<Symbol> symbols= new ArrayList<Symbol>();

        PagedList<Symbol> userStockPager;
        if (Function2033.this.firstPanel.key != null) {
          symbols.add( Function2033.this.firstPanel.key);
        }
        if (Function2033.this.secondPanel.key != null) {
          symbols.add( Function2033.this.secondPanel.key);
        }
        if (Function2033.this.firstPanel.key != null) {
          userStockPager = Function2033.this.stockPager.copy();
          userStockPager.setItems(symbols,0);
          Function2033.this.dispatchEvent( Function2033.this, ScreenEvent.ScreenEventType.OnStock, userStockPager);
          Function2033.this.dispatchEvent( Function2033.this, ScreenEvent.ScreenEventType.Open2031, userStockPager);
          return;
        }
        return;
      }
    }));
    infoLayout2.setOnLongClickListener(new View.OnLongClickListener()
    {
      public final boolean onLongClick(View view)
      {
        List<Symbol> symbols= new ArrayList<Symbol>();
        if (Function2033.this.firstPanel.key != null)
          symbols.add(Function2033.this.firstPanel.key);
        if (Function2033.this.secondPanel.key != null)
          symbols.add(Function2033.this.secondPanel.key);
        boolean  handled=false;
        // The second panel's symbol is always added last, so size - 1 is its index: [A, B] gives
        // 1, and [B] alone, with the first panel empty, gives 0.
        if (Function2033.this.secondPanel.key != null) {
          PagedList<Symbol> stickyPager  = Function2033.this.stockPager.copy();
          stickyPager.setItems(symbols, symbols.size() - 1);
          Function2033.this.dispatchEvent( Function2033.this, ScreenEvent.ScreenEventType.OnStock, stickyPager);
          Function2033.this.dispatchEvent( Function2033.this, ScreenEvent.ScreenEventType.Open2031, stickyPager);
          return true;}
        return handled;
      }

    });
    // Double-tap on the second panel repeats its long-press behaviour without a return value.
    infoLayout2.setOnTouchListener(new DoubleTapTouchListener(this.screen.activity, new DoubleTapTouchListener.DoubleTapCallback()
    {

      public final void onDoubleTap2()
      {
        List<Symbol> symbols= new ArrayList<Symbol>();

        if (Function2033.this.firstPanel.key != null)
          symbols.add(Function2033.this.firstPanel.key);
        if (Function2033.this.secondPanel.key != null)
          symbols.add(Function2033.this.secondPanel.key);
        if (Function2033.this.secondPanel.key != null) {
          PagedList<Symbol> pagedListToClone = Function2033.this.stockPager.copy();
          pagedListToClone.setItems(symbols, symbols.size() - 1);
          Function2033.this.dispatchEvent( Function2033.this, ScreenEvent.ScreenEventType.OnStock, pagedListToClone);
          Function2033.this.dispatchEvent( Function2033.this, ScreenEvent.ScreenEventType.Open2031, pagedListToClone);
          return;
        }
      }
    }));
    // The switcher starts off; destroy turns it on when there is more than one category.
    this.switcher.setSwitchOn(false);
    this.switcher.setLargeText();
    this.switcher.setOnActionListener(new MoveSwitcher.OnActionListener()
    {
      public final void onMoveRight()
      {
        // Stepping needs a category list; without one the swipe is ignored.
        if (Function2033.this.categoryPager == null)
          return;
         Function2033.this.categoryPager.next(new PagedList.ItemCallback<NamedRef>()
        {
          public final void onItem(final NamedRef category)
          {
            Function2033.this.screen.activity.runOnUiThread(new Runnable()
            {
              public final void run()
              {
                Function2033.this.switcher.setText(category.name);
                Function2033.this.selectCategory(category);
              }
            });
          }
        });
      }
      public final void onMoveLeft() {
        if (Function2033.this.categoryPager == null)
          return;

        Function2033.this.categoryPager.previous(new PagedList.ItemCallback<NamedRef>()
        {
          public final void onItem(final NamedRef category)
          {

            Function2033.this.screen.activity.runOnUiThread(new Runnable()
            {
              public final void run()
              {
                Function2033.this.switcher.setText(category.name);
                Function2033.this.selectCategory(category);
              }
            });
          }
        });
      }
      public final void onClick() {
        // The chosen category list is not applied here: it goes out as an OnCategory event with no
        // source and comes back through consumeEvent.
        Selection mSelection = new Selection(Function2033.this.screen.screenType, new int[] { 0, 2 });
        mSelection.listener = new Selection.ResultListener() {
              public final void onResult(PagedList pager) {
              Function2033.this.propagateEvent(null, ScreenEvent.ScreenEventType.OnCategory, pager);}

          };
        new SearchDialogController(Function2033.this.screen, mSelection).show();
      }
    });
    // Paging stays off until a category load reports more than one page.
    this.pagination.setEnabled(false);
    this.pagination.setOnPageChangedListener(new Pagination2.PageChangeListener()
    {
      // Page changes update the page info and panels but leave the pager's enabled state as it is.
      public final void onPageChanged(int pageIndex) {
        if (Function2033.this.stockPager != null)
          Function2033.this.stockPager.loadPage(pageIndex, new PagedList.PageCallback<Symbol>()
          {
            public final void onPageLoaded(final int page, final int pageCount, final List<Symbol> items)
            {
              Function2033.this.screen.activity.runOnUiThread(new Runnable()
              {
                public final void run()
                {

                  Function2033.this.pagination.setPageInfo(pageCount, page);
                  Function2033.this.showStocks(items);
                }
              });
            }
          });
      }
    });
      // Each ACTION_DOWN resets touchStarted here, and every event passes through handleFling; a
      // true result from a finished fling is returned to the parent.
      blockParent.setOnInterceptTouchListener(new View.OnTouchListener()
      {
        public final boolean onTouch(View view, MotionEvent motionEvent) {
          if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
              Function2033.this.touchStarted = false;
          return Function2033.this.handleFling(motionEvent);
        }
      });
      // Returning true keeps the rest of the gesture coming to this listener. Events after the
      // down are passed to handleFling only when this listener got that down itself.
      blockParent.setOnTouchListener(new View.OnTouchListener()
      {
        public final boolean onTouch(View view, MotionEvent motionEvent)
        {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                Function2033.this.touchStarted = true;
            }else if (Function2033.this.touchStarted){
                Function2033.this.handleFling(motionEvent);
            }
          return true;
        }

        });
      return v;
  }

  @Override
  protected final void destroy() {
    // While active or with no category yet, the switcher is enabled only for two or more
    // categories and the current category is reselected, which reloads its symbols. Otherwise both
    // panels reload their existing symbols.
    if ((this.active) || (this.currentCategory == null)) {
      if (this.categoryPager != null) {
        MoveSwitcher moveSwitcher = this.switcher;
        boolean switchOn = false;
        if (this.categoryPager.size() > 1)
          switchOn = true;
        moveSwitcher.setSwitchOn(switchOn);
       this.categoryPager.current(new PagedList.ItemCallback<NamedRef>()
        {
          public final void onItem(final NamedRef category)
          {

            Function2033.this.screen.activity.runOnUiThread(new Runnable() {
              public final void run() {
                Function2033.this.switcher.setText(category.name);
                Function2033.this.selectCategory(category);
              }
            });
          }
        });
      }return;
    }
    this.firstPanel.reload();
    this.secondPanel.reload();
  }

  @Override
  protected final void getLayoutWidth() {
    pausePanels();
  }

  @Override
  public final void getFlags() {
    pausePanels();
  }

  @Override
  public final void onPause() {
    pausePanels();
    this.firstPanel.resume();
    this.secondPanel.resume();
  }

  /**
   * Shared by getLayoutWidth, getFlags and onPause.
   */
  private void pausePanels() {
    this.firstPanel.pause();
    this.secondPanel.pause();
  }

/**
 * Binds a picked stock to panel 1 or 2; any other index records the search but binds nothing.
 */
final class BlockClickListener implements View.OnClickListener {
    private int blockIndex;

    public BlockClickListener(int blockIndex1) {
        this.blockIndex = blockIndex1;
    }

    public final void onClick(View view) {
         StockPickDialog stockPickDialog = new StockPickDialog(Function2033.this);
        stockPickDialog.listener = new StockPickDialog.PickListener() {
            public final void onPick(Symbol stock) {
                // Each picked stock is recorded in the search history, whichever panel it goes to.
                SearchHistory.addSearchRecord(Function2033.this.screen.activity, stock);
                if (BlockClickListener.this.blockIndex == 1) {
                    Function2033.this.firstPanel.bindStock(stock);
                }else if (BlockClickListener.this.blockIndex == 2){
                   Function2033.this.secondPanel.bindStock(stock);
                }

                Symbol firstSymbol=   Function2033.this.firstPanel.key;
                Symbol secondSymbol=   Function2033.this.secondPanel.key;

                // After a pick, the pager holds only the panels' symbols, first then second:
                // picking B into the second block while the first shows A gives [A, B], and if the
                // first is empty, [B].
                List pagerSymbols= new ArrayList();
                if (firstSymbol != null)
                    pagerSymbols.add(firstSymbol);
                if (secondSymbol != null)
                    pagerSymbols.add(secondSymbol);
                // With no category chosen, a manual pick creates the pager, so later presses on
                // the panels have a list to copy.
                if (Function2033.this.stockPager == null) {
                    Function2033.this.stockPager= new PagedList<Symbol>(pagerSymbols, 0);
                }else{
                   Function2033.this.stockPager.setItems(pagerSymbols, 0);
                }
            }
        };
        stockPickDialog.show();
    }
}
}
