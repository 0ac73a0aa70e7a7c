/*
 * Drives a three-level picker inside a SearchTab: the categories, the query results for the chosen
 * category, and the symbols of one result group. Each level swaps the ListView adapter and its
 * item click listener. ListItem rows carry the shown data and a checked flag, and row 0 of the
 * results and group lists is a header whose tap moves one level up. Query responses arrive through
 * QueryResponseListener, and picks leave through confirmSelection or ResultsItemClickListener to
 * the listener, filter and callback held in params.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.model.Selection;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.ReportRecord;
import com.teltanor.etrade.th.records.SymbolTableMessage;

import java.util.ArrayList;
import java.util.List;

public final class SearchScreen2 extends SearchTab
{
  Selection params;
  ListView listView;
  private ImageButton okButton;

  /**
   * selectedCategory is the category whose results are shown; searchResults caches its parsed
   * results, with null meaning they must still be requested.
   */
  SymbolTableMessage.Symbol selectedCategory;
  List<ReportRecord.ReportHeader> searchResults;

  /**
   * Counts checked rows in the group list and decides whether the OK button is enabled.
   */
  int checkedCount = 0;

  /**
   * A field initializer runs after super(screen) returns, so screen is read here only once the
   * SearchTab constructor has finished.
   */
  ReportRecord query = new ReportRecord(screen.screen2.activity, screen.screen2.screenType);

  public SearchScreen2(ScreenFunction screen, Selection params)
  {
    super(screen);

    this.params = params;

    query.screenId = this.params.min;

    listView = (ListView) this.screen.notifyScreenChanged().findViewById(R.id.list);

    okButton = (ImageButton) this.screen.notifyScreenChanged().findViewById(R.id.btn_ok);
    okButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View button)
      {
        // OK passes no tapped item, so the page's selected index stays 0.
        confirmSelection(SearchScreen2.this, null);
      }
    });
  }

  @Override
  public void start()
  {
    showCategories();
  }

  @Override
  public void stop()
  {
    query.reset();
  }

  @Override
  public boolean canGoBack()
  {
    // On the results or group list, back acts like a tap on header row 0 and moves one level up;
    // only on the category list is back left to the caller.
    if (!(listView.getAdapter() instanceof FavoriteAdapter))
    {
      listView.performItemClick(null, 0, 0);
      return true;
    }
    return false;
  }

  void resetChecks()
  {
    okButton.setEnabled(false);
    checkedCount = 0;
  }

  void updateOkButton()
  {
    okButton.setEnabled(checkedCount > 0);
  }

  void showCategories()
  {
    query.reset();
    resetChecks();

    listView.setAdapter(new FavoriteAdapter());
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
      {
        // Category rows all carry a SymbolTableMessage.Symbol; clearing searchResults makes
        // loadResults send a new query.
        SymbolTableMessage.Symbol category = (SymbolTableMessage.Symbol) ((ListItem) listView.getItemAtPosition(position)).data;
        if (selectedCategory != category)
          selectedCategory = category;

        searchResults = null;
        loadResults(SearchScreen2.this);
      }
    });
  }

  /**
   * Shows the results list for selectedCategory. With searchResults null, the adapter shows the
   * header plus a spinner row and a query is sent, and its response replaces the adapter; cached
   * results are shown without a request, e.g. when returning from a group.
   */
  static void loadResults(SearchScreen2 self)
  {
    self.query.reset();
    self.resetChecks();
    self.listView.setAdapter(self.new ResultAdapter(self.selectedCategory, self.searchResults));
    self.listView.setOnItemClickListener(new ResultsItemClickListener(self));

    if (self.searchResults == null)
    {
      self.query.send(ReportRecord.encodeHeader(self.selectedCategory.code, ""), new QueryResponseListener(self));
    }
  }

  /**
   * Gathers the checked rows after header row 0 as Symbols, so the group list must be showing.
   * selected is item's index among them: with rows 2 and 4 checked and item being row 4, the page
   * gets selected 1.
   */
  static void confirmSelection(SearchScreen2 self, ListItem item)
  {
    List<Symbol> list = new ArrayList<Symbol>();

    int selected = 0;
    int count = self.listView.getCount();
    for (int i = 1; i < count; i++)
    {
      ListItem row = (ListItem) self.listView.getItemAtPosition(i);
      if (row.checked)
      {
        list.add((Symbol) row.data);
        if (item == row)
          selected = list.size() - 1;
      }
    }

    PagedList<Symbol> page = new PagedList<Symbol>(list, selected);
    // Delivery order: listener first, then the filter item is shown, then either callback or
    // notifyScreenChanged.
    if (self.params.listener != null)
      self.params.listener.onResult(page);

    if (self.params.filter != null)
    {
      self.params.filter.data = page;
      self.screen.screen2.navigator.showItem(self.params.filter);
    }

    if (self.params.callback != null)
    {
      self.params.callback.run();
    }
    else
    {
      self.screen.screen2.notifyScreenChanged();
    }
  }

  /**
   * Lists the category rows: every item of each orderFilter group whose kind is 4, in table order,
   * with checkboxes hidden.
   */
  final class FavoriteAdapter extends BaseAdapter
  {
    private List<ListItem> items = new ArrayList<ListItem>();

    public FavoriteAdapter()
    {
      SymbolTableMessage.SymbolTable table = SessionState.getInstance().orderFilter;
      for (int i = 0, count = table.groups.size(); i < count; i++)
      {
        final SymbolTableMessage.SymbolGroup group = table.groups.get(i);
        if (group.kind == 4)
        {
          for (int j = 0, max = group.items.size(); j < max; j++)
          {
            items.add(new ListItem(group.items.get(j)));
          }
        }
      }
    }

    public int getCount()
    {
      return items.size();
    }

    public Object getItem(int i)
    {
      return items.get(i);
    }

    public long getItemId(int i)
    {
      return i;
    }

    public View getView(int position, View view, ViewGroup parent)
    {
      if (view == null)
        view = LayoutInflater.from(screen.screen2.context).inflate(R.layout.function_search_listitem, parent, false);

      final ListItem item = items.get(position);

      final CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb);
      TextView text1 = (TextView) view.findViewById(R.id.text1);
      ImageView sign = (ImageView) view.findViewById(R.id.sign);

      checkBox.setVisibility(View.GONE);

      SymbolTableMessage.Symbol data = (SymbolTableMessage.Symbol) item.data;
      text1.setText(data.name);
      sign.setImageResource(R.drawable.list_sign1);

      checkBox.setChecked(item.checked);
      checkBox.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          item.checked = checkBox.isChecked();
        }
      });

      return view;
    }
  }

  /**
   * Lists the results: row 0 holds the category name as a String, then one row per ReportHeader
   * follows, or a single null-data row while results are loading.
   */
  final class ResultAdapter extends BaseAdapter
  {
    private List<ListItem> items = new ArrayList<ListItem>();

    public ResultAdapter(SymbolTableMessage.Symbol header, List<ReportRecord.ReportHeader> list)
    {
      items.add(new ListItem(header.name));

      if (list != null)
      {
        for (int i = 0, count = list.size(); i < count; i++)
        {
          items.add(new ListItem(list.get(i)));
        }
      }
      else
      {
        items.add(new ListItem(null));
      }
    }

    public int getCount()
    {
      return items.size();
    }

    public Object getItem(int i)
    {
      return items.get(i);
    }

    public long getItemId(int i)
    {
      return i;
    }

    public View getView(final int position, View view, ViewGroup parent)
    {
      final ListItem item = items.get(position);
      // The null-data row is drawn as a fresh ProgressBar, so a recycled ProgressBar is never
      // bound and is replaced by an inflated row.
      if (item.data == null)
        return new ProgressBar(screen.screen2.context);

      if (view == null || view instanceof ProgressBar)
        view = LayoutInflater.from(screen.screen2.context).inflate(R.layout.function_search_listitem, parent, false);

      final CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb);
      TextView text1 = (TextView) view.findViewById(R.id.text1);
      ImageView sign = (ImageView) view.findViewById(R.id.sign);

      checkBox.setVisibility(View.GONE);

      // With params.max other than 2, only the header shows its sign; at 2 the sign keeps whatever
      // visibility the view already had.
      if (params.max != 2)
      {
        if (position == 0)
          sign.setVisibility(View.VISIBLE);
        else
          sign.setVisibility(View.GONE);
      }

      if (position == 0)
      {
        text1.setText((String) item.data);
        text1.setTextColor(0xFF1B1B1B);
        view.setBackgroundColor(0xFFC1DDEA);
        sign.setImageResource(R.drawable.list_sign2);
      }
      else
      {
        text1.setText(((ReportRecord.ReportHeader) item.data).code);
        text1.setTextColor(0xFF1B1B1B);
        view.setBackgroundColor(0);
        sign.setImageResource(R.drawable.list_sign1);
      }

      checkBox.setChecked(item.checked);
      checkBox.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          // The header checkbox sets every row, header included, and redraws the list.
          if (position == 0)
          {
            for (int i = 0; i < items.size(); i++)
              items.get(i).checked = checkBox.isChecked();
            notifyDataSetChanged();
          }
          else
          {
            item.checked = checkBox.isChecked();
          }
        }
      });

      return view;
    }
  }

  /**
   * Lists one group: row 0 holds the header code as a String, then for each key its C symbol and
   * then its P symbol, skipping empty slots.
   */
  final class GroupAdapter extends BaseAdapter
  {
    private List<ListItem> items = new ArrayList<ListItem>();

    public GroupAdapter(ReportRecord.ReportHeader header)
    {
      items.add(new ListItem(header.code));

      for (int i = 0, count = header.items.size(); i < count; i++)
      {
        final ReportRecord.ReportKey key = header.items.get(i);
        if (key.first != null)
          items.add(new ListItem(key.first));
        if (key.second != null)
          items.add(new ListItem(key.second));
      }
    }

    public int getCount()
    {
      return items.size();
    }

    public Object getItem(int i)
    {
      return items.get(i);
    }

    public long getItemId(int i)
    {
      return i;
    }

    public View getView(final int position, View view, ViewGroup parent)
    {
      final ListItem item = items.get(position);
      if (item.data == null)
        return new ProgressBar(screen.screen2.context);

      if (view == null || view instanceof ProgressBar)
        view = LayoutInflater.from(screen.screen2.context).inflate(R.layout.function_search_listitem, parent, false);

      final CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb);
      TextView text1 = (TextView) view.findViewById(R.id.text1);
      ImageView sign = (ImageView) view.findViewById(R.id.sign);

      if (position == 0)
      {
        text1.setText((String) item.data);
        text1.setTextColor(0xFF1B1B1B);
        view.setBackgroundColor(0xFFC1DDEA);
        sign.setImageResource(R.drawable.list_sign2);
        sign.setVisibility(View.VISIBLE);
      }
      else
      {
        text1.setText(((Symbol) item.data).text);
        text1.setTextColor(0xFF1B1B1B);
        view.setBackgroundColor(0);
        sign.setImageResource(R.drawable.list_sign1);
        sign.setVisibility(View.GONE);
      }

      // Checkboxes are hidden unless params.enabled is set.
      if (!params.enabled)
        checkBox.setVisibility(View.GONE);

      checkBox.setChecked(item.checked);
      checkBox.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          boolean checked = checkBox.isChecked();

          if (position == 0)
          {
            for (int i = 0; i < items.size(); i++)
            {
              items.get(i).checked = checked;
            }
            notifyDataSetChanged();

            // Checking the header checks all rows but counts only the symbols, so 5 rows give
            // checkedCount 4.
            if (checked)
              checkedCount = items.size() - 1;
            else
              checkedCount = 0;
          }
          else
          {
            // A single row moves checkedCount by one, and updateOkButton turns the new count into
            // the OK button's enabled state.
            item.checked = checked;

            if (checked)
              checkedCount++;
            else
              checkedCount--;
          }

          updateOkButton();
        }
      });

      return view;
    }
  }

  /**
   * A list row whose data is a String for header rows, a category, ReportHeader or Symbol for
   * other rows, or null for the loading placeholder; checked is what confirmSelection reads.
   */
  final class ListItem
  {
    public boolean checked = false;
    public Object data;

    public ListItem(Object data)
    {
      this.data = data;
    }
  }
}
