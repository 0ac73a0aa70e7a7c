/*
 * Handles taps on the results list of SearchScreen2. Row 0 goes back to the categories. When
 * params.max is 2, a tapped header opens its group in a GroupAdapter; otherwise every result
 * header is wrapped as a NamedRef with a CaPageLoader and delivered as a PagedList.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.AdapterView;

import com.teltanor.etrade.th.common.CaPageLoader;
import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.model.NamedRef;
import com.teltanor.etrade.th.records.ReportRecord;

import java.util.ArrayList;
import java.util.List;

final class ResultsItemClickListener implements AdapterView.OnItemClickListener
{
  final SearchScreen2 screen;

  ResultsItemClickListener(SearchScreen2 screen)
  {
    this.screen = screen;
  }

  @Override
  public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
  {
    if (position == 0)
    {
      screen.showCategories();
      return;
    }

    final SearchScreen2.ListItem item = (SearchScreen2.ListItem) screen.listView.getItemAtPosition(position);
    if (item.data == null)
      return;

    if (screen.params.max == 2)
    {
      ReportRecord.ReportHeader header = (ReportRecord.ReportHeader) item.data;

      // Checks and query are reset before switching to the group view, so the OK button starts
      // disabled.
      screen.query.reset();
      screen.resetChecks();
      screen.listView.setAdapter(screen.new GroupAdapter(header));
      screen.listView.setOnItemClickListener(new GroupItemClickListener(screen));
    }
    else
    {
      List<NamedRef> list = new ArrayList<NamedRef>();

      int selected = 0;
      int count = screen.listView.getCount();
      // Row 0 is the category header, so collection starts at 1; selected becomes the tapped row's
      // index in list, e.g. tapping the third result gives 2.
      for (int i = 1; i < count; i++)
      {
        SearchScreen2.ListItem row = (SearchScreen2.ListItem) screen.listView.getItemAtPosition(i);
        ReportRecord.ReportHeader header = (ReportRecord.ReportHeader) row.data;

        CaPageLoader loader = new CaPageLoader(header);
        NamedRef cast = new NamedRef(header.code, loader, (byte) 3);
        list.add(cast);

        if (item == row)
          selected = list.size() - 1;
      }

      PagedList<NamedRef> page = new PagedList<NamedRef>(list, selected);
      // The page goes to the listener, then into the filter item, which is shown; after that
      // either the callback runs or the screen is notified, never both.
      if (screen.params.listener != null)
        screen.params.listener.onResult(page);

      if (screen.params.filter != null)
      {
        screen.params.filter.data = page;
        screen.screen.screen2.navigator.showItem(screen.params.filter);
      }

      if (screen.params.callback != null)
      {
        screen.params.callback.run();
      }
      else
      {
        this.screen.screen.screen2.notifyScreenChanged();
      }
    }
  }
}
