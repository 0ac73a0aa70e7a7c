package com.teltanor.etrade.th.screen.function;

import android.view.View;

import com.teltanor.component.ToastUtil;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.FavoriteDialogs;
import com.teltanor.etrade.th.common.FavoriteGroup;
import com.teltanor.etrade.th.component.StockPickDialog;
import com.teltanor.etrade.th.model.Symbol;

final class WatchlistFunction$5 implements View.OnClickListener
{
  final WatchlistFunction watchlist;

  WatchlistFunction$5(WatchlistFunction watchlistfunction)
  {
    this.watchlist = watchlistfunction;
  }

  @Override
  public final void onClick(View paramView)
  {
    // Without favourite groups the picker is not opened and a message is shown instead.
    if (!WatchlistFunction.access$100(this.watchlist))
    {
      ToastUtil.makeToast(this.watchlist.owner.screen2.activity, R.string.myfavorite_not_found).show();
      return;
    }
    StockPickDialog localStockPickDialog = new StockPickDialog(this.watchlist.owner);
    localStockPickDialog.listener = new StockPickDialog.Listener()
    {
      @Override
      public final void onStockPicked(Symbol symbol)
      {
        // Picked stocks are added only in mode 1, where the state data is a FavoriteGroup; in
        // other modes the pick is ignored.
        if (WatchlistFunction$5.this.watchlist.state.mode == 1)
        {
          FavoriteGroup group = (FavoriteGroup) WatchlistFunction$5.this.watchlist.state.data;
          FavoriteDialogs.addToFavorites(WatchlistFunction$5.this.watchlist.owner, new Symbol[] { symbol }, group.id,
              new FavoriteDialogs.Listener()
          {
            @Override
            public final void onComplete()
            {
              // The list is refreshed only after the add completes.
              WatchlistFunction$5.this.watchlist.refresh();
            }
          });
        }
      }
    };
    localStockPickDialog.show();
  }
}
