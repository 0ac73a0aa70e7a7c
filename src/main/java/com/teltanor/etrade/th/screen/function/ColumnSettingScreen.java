/*
 * Lets the user choose which watchlist columns are shown, their order and a freeze count, and
 * stores them in the watchlist SharedPreferences. The constructor builds the view through
 * hideKeyboard, then rebuilds the column list from the saved "Columns" string or from the
 * WatchlistColumns defaults. It pins the CODE column as a fixed header and binds the remaining
 * columns to a drag-sortable list. Checkbox clicks and drops change the shared columns list in
 * place, and saveAndNotify writes it back and dispatches WatchlistSettingChanged when the reload
 * succeeds.
 */
package com.teltanor.etrade.th.screen.function;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.teltanor.component.TouchInterceptor;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.common.AppPreferences;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.common.WatchlistColumns;
import com.teltanor.etrade.th.screen.FunctionScreen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 欄位設定
 */
public final class ColumnSettingScreen extends ScreenFunction {

	/**
	 * One column entry: a field code plus whether it is shown; the position in columns is the
	 * column order.
	 */
	final class ColumnItem {

		public ColumnItem(long code, boolean checked) {
			this.code = code;
			this.checked = checked;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof ColumnItem))
				return false;
			ColumnItem item = (ColumnItem) o;
			// Equality uses only code, so columns.remove(new ColumnItem(code, ...)) takes out the
			// first entry with that code, whatever its checked state.
			return item.code == code;
		}

		@Override
		public int hashCode() {
			// A constant hash stays consistent with equals, which ignores checked.
			return 0;
		}

		public boolean checked;
		public long code;

	}

	/**
	 * Presents columns without index 0, which is the CODE entry shown as the list header, so
	 * adapter position p maps to columns[p + 1].
	 */
	final class ColumnAdapter extends TouchInterceptor.DragListAdapter {

		public ColumnAdapter() {
		}

		@Override
		public int getCount()
		{
			return columns.size() - 1;
		}

		@Override
		public Object getItem(int position)
		{
			return columns.get(position + 1);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null) {
				convertView = LayoutInflater.from(screen.activity).inflate(R.layout.function_0005_dragitem, parent, false);
			}

			final ColumnItem item = (ColumnItem) getItem(position);

			CheckBox cb = (CheckBox) convertView.findViewById(R.id.cb);
			cb.setText(WatchlistColumns.getFieldTitle(screen.activity, item.code));
			cb.setChecked(item.checked);
			cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					// The box state is written straight into the shared ColumnItem, so saveColumns
					// sees it with no separate commit step.
					item.checked = cb.isChecked();
				}
			});
			return convertView;
		}

	}

	private Spinner whoSpinner;
	private EditText freezeCountInput;
	private TouchInterceptor columnList;

	private List<ColumnItem> columns;
	private ColumnAdapter adapter;

	public ColumnSettingScreen(FunctionScreen screen, ViewGroup rootView) {
		super(screen, rootView);

		// hideKeyboard inflates the layout and assigns freezeCountInput and columnList, so it must
		// run before the lines below use them.
		this.rootView3 = hideKeyboard();

		SharedPreferences prefs = screen.activity.getSharedPreferences(AppPreferences.getWatchlistPrefsName(), 0);

		int freezeCount = prefs.getInt("FreezeCount", 1);
		freezeCountInput.setText(Integer.toString(freezeCount));

		List<ColumnItem> columns = new ArrayList<ColumnItem>();
		// The stored format is comma-separated tokens, "O" plus a code for a shown column and "X"
		// plus a code for a hidden one; for example "O1,X7,O3" gives codes 1, 7 and 3, with 7
		// unchecked.
		String sColumns = prefs.getString("Columns", null);
		Set<Long> visible = new HashSet<Long>();
		if (sColumns != null) {
			String[] fields = sColumns.split(",");
			for (int i = 0; i < fields.length; i++) {
				try {
					long fid;
					String prefix = fields[i];
					if (prefix.startsWith("O")) {
						fid = Long.parseLong(fields[i].substring(1));
						columns.add(new ColumnItem(fid, true));
					} else if (prefix.startsWith("X")) {
						fid = Long.parseLong(fields[i].substring(1));
						columns.add(new ColumnItem(fid, false));
					} else {
						// A token with any other prefix is skipped, and a token whose number fails
						// to parse is dropped by the empty catch.
						continue;
					}
					// visible records every code already placed, shown or hidden, so the later
					// loops can tell which codes are new.
					visible.add(fid);
				} catch (Exception ex) {
				}
			}
		} else {
			// When nothing is saved, every FIELD_ORDER code is listed in that order and checked
			// only if it appears in DEFAULT_FIELD_ORDER.
			Set<Long> checked = new HashSet<Long>();
			for (int i = 0; i < WatchlistColumns.DEFAULT_FIELD_ORDER.length; i++)
				checked.add(WatchlistColumns.DEFAULT_FIELD_ORDER[i]);
			for (int i = 0; i < WatchlistColumns.FIELD_ORDER.length; i++) {
				columns.add(new ColumnItem(WatchlistColumns.FIELD_ORDER[i], checked.contains(WatchlistColumns.FIELD_ORDER[i])));
				visible.add(WatchlistColumns.FIELD_ORDER[i]);
			}
		}
		// FIELD_ORDER codes that the saved string did not mention are appended unchecked at the
		// end.
		for (int i = 0; i < WatchlistColumns.FIELD_ORDER.length; i++) {
			if (!visible.contains(WatchlistColumns.FIELD_ORDER[i]))
				columns.add(new ColumnItem(WatchlistColumns.FIELD_ORDER[i], false));
		}
		// 移除已記錄過的 FLAG_FIELDS 欄位
		for (int i = 0; i < WatchlistColumns.FLAG_FIELDS.length; i++) {
			// Each matching remove takes out only the first entry with that code.
			if (visible.contains(WatchlistColumns.FLAG_FIELDS[i]))
				columns.remove(new ColumnItem(WatchlistColumns.FLAG_FIELDS[i], false));
		}

		ColumnItem first;
		// When CODE is not at index 0, its first existing entry is removed by code and a fresh
		// checked item is inserted at the front; otherwise the item already there is forced to
		// checked.
		if (columns.get(0).code != WatchlistColumns.CODE) {
			first = new ColumnItem(WatchlistColumns.CODE, true);
			columns.remove(first);
			columns.add(0, first);
		} else {
			first = columns.get(0);
			first.checked = true;
		}

		// 代號欄位永遠都在第一欄 也不能改勾選狀態
		View firstView = LayoutInflater.from(screen.activity).inflate(R.layout.function_0005_dragitem, columnList, false);
		CheckBox cb = (CheckBox) firstView.findViewById(R.id.cb);
		ImageView icon = (ImageView) firstView.findViewById(R.id.dragger);
		cb.setText(WatchlistColumns.getFieldTitle(screen.activity, first.code));
		cb.setChecked(first.checked);
		cb.setClickable(false);
		icon.setVisibility(View.GONE);
		columnList.addHeaderView(firstView);

		this.columns = columns;
		adapter = new ColumnAdapter();
		columnList.setAdapter(adapter);
		columnList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A click on the header has no adapter item, so getItemAtPosition returns null and
				// the click is ignored.
				ColumnItem item = (ColumnItem) columnList.getItemAtPosition(position);
				if (item == null)
					return;

				CheckBox cb = (CheckBox) view.findViewById(R.id.cb);
				boolean checked = !cb.isChecked();
				cb.setChecked(checked);
				item.checked = checked;
			}

		});
		columnList.setDropListener(new TouchInterceptor.DropListener()
		{
			@Override
			public void onDrop(int from, int to)
			{
				// Moves the entry within columns itself, then refreshes so the rows are rebound in
				// the new order.
				ColumnItem item = ColumnSettingScreen.this.columns.remove(from);
				ColumnSettingScreen.this.columns.add(to, item);
				adapter.notifyDataSetChanged();

			}

		});

	}

	private void saveColumns() {
		// A blank or non-numeric freeze count is saved as 0 instead of stopping the save.
		int freezeCount = 0;
		try {
			freezeCount = Integer.parseInt(freezeCountInput.getText().toString());
		} catch (Exception ex) {
		}

		SharedPreferences.Editor editor = screen.activity.getSharedPreferences(AppPreferences.getWatchlistPrefsName(), 0).edit();
		editor.putInt("FreezeCount", freezeCount);
		int checkCount = 0;
		String sColumns = "";
		for (int i = 0; i < columns.size(); i++) {
			ColumnItem column = columns.get(i);

			if (column.checked)
				++checkCount;
			// Builds the same O/X token string that the constructor parses, in the current list
			// order.
			String sColumn = (column.checked ? "O" : "X") + Long.toString(column.code);
			if (i != 0)
				sColumns += "," + sColumn;
			else
				sColumns = sColumn;
		}

		// When nothing is checked the key is removed, so the next load falls back to the default
		// column set.
		if (checkCount > 0)
			editor.putString("Columns", sColumns);
		else
			editor.remove("Columns");

		editor.commit();
	}

	private void saveAndNotify() {
		saveColumns();
		// WatchlistSettingChanged is dispatched only when loadWatchlistColumns returns true.
		if (AppPreferences.loadWatchlistColumns(screen.activity))
			screen.functionEvents.dispatch(ScreenEventType.WatchlistSettingChanged, null);
	}

	@Override
	public void allFunctionsReady() {
		saveAndNotify();
	}

	@Override
	protected boolean consumeEvent(ScreenFunction sender, ScreenEventType eventType, Object o) {
		if (eventType == ScreenEventType.Open0005) {
			// The dirty reset is posted to the handler instead of running inline, and only once
			// loaded is set; the event is consumed either way.
			if (loaded) {
				handler.post(new Runnable()
				{
					@Override
					public void run() {
						dirty = false;
					}
				});
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean getOrientation() {
		// Returns true when at least one column is checked; otherwise it shows the empty-field
		// error and returns false.
		boolean checked = false;
		for (ColumnItem ci : columns) {
			if (ci.checked) {
				checked = true;
				break;
			}
		}
		if (!checked)
			Dialogs.showMessage(screen.activity, R.string.error_empty_watchlist_field);
		return checked;
	}

	@Override
	protected View hideKeyboard() {
		View v = LayoutInflater.from(screen.activity).inflate(R.layout.function_0005_main, container, false);

		whoSpinner = (Spinner) v.findViewById(R.id.sp_who);
		freezeCountInput = (EditText) v.findViewById(R.id.et_freeze_count);
		columnList = (TouchInterceptor) v.findViewById(R.id.list);

		// The spinner holds one fixed entry and is disabled, so it works only as a label.
		String[] items = {"Watchlist"};
		ArrayAdapter<String> sub = new ArrayAdapter<String>(screen.activity, android.R.layout.simple_spinner_item, items);
		sub.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		whoSpinner.setAdapter(sub);
		whoSpinner.setEnabled(false);

		return v;
	}

	@Override
	protected void getLayoutWidth() {
	}

	@Override
	protected void destroy() {

	}

	@Override
	public void getFlags() {
		saveAndNotify();
	}

}
