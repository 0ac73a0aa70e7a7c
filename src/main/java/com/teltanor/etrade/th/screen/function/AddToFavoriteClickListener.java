/*
 * Handles a click that adds a stock to the favourite group a watchlist is currently showing. It
 * first checks that the watchlist's route is a SourcePageLoader whose source is among the
 * session's account filter options, and shows a toast otherwise. It then opens a stock picker and,
 * on a pick, adds that symbol to the group and reloads the watchlist page.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;

import com.teltanor.component.ToastUtil;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.FavoriteDialogs;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.common.SourcePageLoader;
import com.teltanor.etrade.th.records.OptionRequest;
import com.teltanor.etrade.th.component.StockPickDialog;
import com.teltanor.etrade.th.model.Symbol;

final class AddToFavoriteClickListener implements View.OnClickListener
{
  /**
   * Supplies the route, kind and handler, which are read when a click or pick happens, not at
   * construction.
   */
  final WatchlistFunction watchlist;

  AddToFavoriteClickListener(WatchlistFunction watchlistfunction)
  {
    this.watchlist = watchlistfunction;
  }

  @Override
  public final void onClick(View paramView)
  {
    // Without favourite groups the picker is not opened and a message is shown instead.
    if (!(this.watchlist.ref.route instanceof SourcePageLoader)
        || !SessionState.getInstance().accountFilter.options.contains(((SourcePageLoader) this.watchlist.ref.route).source))
    {
      ToastUtil.makeToast(this.watchlist.handler.screen2.activity, R.string.myfavorite_not_found).show();
      return;
    }
    StockPickDialog localStockPickDialog = new StockPickDialog(this.watchlist.handler);
    localStockPickDialog.listener = new StockPickDialog.PickListener()
    {
      @Override
      public final void onPick(Symbol symbol)
      {
        // Picked stocks are added only in mode 1, where the state data is a FavoriteGroup; in
        // other modes the pick is ignored.
        if (AddToFavoriteClickListener.this.watchlist.ref.kind == 1)
        {
          // The route is read again at pick time and cast without a check, so it must still be a
          // SourcePageLoader when the user picks.
          OptionRequest.Option group = ((SourcePageLoader) AddToFavoriteClickListener.this.watchlist.ref.route).source;
          FavoriteDialogs.addToFavoriteGroup(AddToFavoriteClickListener.this.watchlist.handler, new Symbol[] { symbol }, group,
              new FavoriteDialogs.FavoriteDoneListener()
          {
            @Override
            public final void onDone()
            {
              // The list is refreshed only after the add completes.
              AddToFavoriteClickListener.this.watchlist.reloadPage();
            }
          });
        }
      }
    };
    localStockPickDialog.show();
  }
}
