/*
 * Handles taps on the list of one result group: header row 0 goes back to the results list, and a
 * row with data is marked checked and handed to confirmSelection together with that row.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.AdapterView;

final class GroupItemClickListener implements AdapterView.OnItemClickListener
{
  final SearchScreen2 screen;

  GroupItemClickListener(SearchScreen2 screen)
  {
    this.screen = screen;
  }

  @Override
  public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
  {
    if (position == 0)
    {
      SearchScreen2.loadResults(screen);
      return;
    }

    final SearchScreen2.ListItem item = (SearchScreen2.ListItem) screen.listView.getItemAtPosition(position);
    if (item.data == null)
      return;

    if (screen.params.enabled)
    {
      item.checked = true;
    }
    else
    {
      item.checked = true;
    }

    SearchScreen2.confirmSelection(screen, item);
  }
}
