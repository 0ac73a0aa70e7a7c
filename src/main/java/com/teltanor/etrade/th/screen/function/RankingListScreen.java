/*
 * Runs a three-level picker: a category list built from the session's position groups, a group's
 * item list, and a symbol list fetched from the server for one item. `showCategories`, `showGroup`
 * and `showSymbols` each reset the shared `packet` and the OK button, install a new adapter and a
 * new item-click listener, so the adapter currently on `listView` marks which level is shown. The
 * header row at position 0 of the group and symbol lists leads back one level, and `canGoBack`
 * reuses that. A pick produces a `PagedList`, which goes to `selection.listener`, then to
 * `selection.filter` through the navigator, then to `selection.callback` or, if there is none,
 * `notifyScreenChanged`. A filter button opens a dialog that stores equity and derivatives
 * bitmasks under the "RankingFilter" account preference.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.AppPreferences;
import com.teltanor.etrade.th.common.DensityUtil;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.common.ConditionPageLoader;
import com.teltanor.etrade.th.model.NamedRef;
import com.teltanor.etrade.th.model.Selection;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.PositionPacket.PositionGroup;
import com.teltanor.etrade.th.records.PositionPacket.PositionItem;
import com.teltanor.etrade.th.records.RankingFilterPacket;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.List;

public final class RankingListScreen extends SearchTab {
	/**
	 * Adapter for the symbol level: row 0 is the item code as a header, and the remaining rows are
	 * symbols or one loading placeholder. Its checkboxes keep the outer `selectedCount` in step so
	 * the OK button can be enabled.
	 */
	final class SelectableListAdapter extends BaseAdapter {
		private List<SelectableItem> rows = new ArrayList();

		public SelectableListAdapter(String categoryName, List<Symbol> symbols) {
			this.rows.add(new SelectableItem(categoryName));
			// A null list means the request is still pending, so a single row with a null value is
			// added and drawn as a spinner.
			if (symbols != null) {
				int size = symbols.size();
				for (int i = 0; i < size; i++) {
					this.rows.add(new SelectableItem(symbols.get(i)));
				}
			} else {
				// placeholder row, shown as a progress bar while loading
				this.rows.add(new SelectableItem(null));
			}
		}

		@Override
		public final int getCount() {
			return this.rows.size();
		}

		@Override
		public final Object getItem(int i) {
			return this.rows.get(i);
		}

		@Override
		public final long getItemId(int i) {
			return (long) i;
		}

		@Override
		public final View getView(final int position, View convertView, ViewGroup parent) {
			final SelectableItem item = (SelectableItem) this.rows.get(position);
			// The placeholder gets a fresh `ProgressBar` on each call and is never recycled into a
			// list item.
			if (item.value == null) {
				return new ProgressBar(RankingListScreen.this.screen.screen2.context);
			}
			// A recycled view may be the placeholder's `ProgressBar`, which has none of the list
			// item's child views, so a new item layout is inflated.
			if (convertView == null || (convertView instanceof ProgressBar)) {
				convertView = LayoutInflater.from(RankingListScreen.this.screen.screen2.context).inflate(R.layout.function_search_listitem, parent, false);
			}
			final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cb);
			TextView text1 = (TextView) convertView.findViewById(R.id.text1);
			ImageView sign = (ImageView) convertView.findViewById(R.id.sign);
			// The header row gets its own background and the list_sign2 icon; symbol rows reset
			// both, because recycled views may carry the header's styling.
			if (position == 0) {
				text1.setText((String) item.value);
				text1.setTextColor(-15000805);
				convertView.setBackgroundColor(-4071958);
				sign.setImageResource(R.drawable.list_sign2);
				sign.setVisibility(0);
			} else {
				text1.setText(((Symbol) item.value).text);
				text1.setTextColor(-15000805);
				convertView.setBackgroundColor(0);
				sign.setImageResource(R.drawable.list_sign1);
				sign.setVisibility(8);
			}
			// With selection disabled the checkbox is hidden, and a pick is made only by tapping a
			// row, which `showSymbols` routes to `confirmSelection`.
			if (!RankingListScreen.this.selection.enabled) {
				checkBox.setVisibility(8);
			}
			checkBox.setChecked(item.selected);
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RankingListScreen rankingListScreen;
					boolean checked = checkBox.isChecked();
					// The header checkbox copies its state to every row, itself included.
					// `confirmSelection` starts at row 1, so the header's own flag is never read.
					if (position == 0) {
						for (int i = 0; i < SelectableListAdapter.this.rows.size(); i++) {
							((SelectableItem) SelectableListAdapter.this.rows.get(i)).selected = checked;
						}
						SelectableListAdapter.this.notifyDataSetChanged();
						// The count leaves out the header, e.g. 5 symbols make 6 rows, so the
						// count is 5. If the last row is the loading placeholder, nothing real is
						// selected and the count stays 0.
						if (checked && ((SelectableItem) SelectableListAdapter.this.rows.get(SelectableListAdapter.this.rows.size() - 1)).value != null) {
							RankingListScreen.this.selectedCount = SelectableListAdapter.this.rows.size() - 1;
						} else {
							RankingListScreen.this.selectedCount = 0;
						}
					} else {
						// A single row moves the count by exactly one in either direction.
						item.selected = checked;
						if (checked) {
							RankingListScreen.this.selectedCount = RankingListScreen.this.selectedCount + 1;
						} else {
							rankingListScreen = RankingListScreen.this;
							rankingListScreen.selectedCount = rankingListScreen.selectedCount - 1;
						}
					}
					RankingListScreen.this.updateOkButton();
				}
			});
			return convertView;
		}
	}

	/**
	 * Adapter for one group: row 0 is the group name as a header, followed by one row per
	 * `PositionItem`. Checkboxes are always hidden, so choices arrive through the list's
	 * item-click listener in `showGroup`.
	 */
	final class GroupDetailAdapter extends BaseAdapter {
		private List<SelectableItem> rows = new ArrayList();

		public GroupDetailAdapter(PositionGroup group) {
			this.rows.add(new SelectableItem(group.groupName));
			List<PositionItem> items = group.items;
			for (int i = 0; i < items.size(); i++) {
				this.rows.add(new SelectableItem(items.get(i)));
			}
		}

		@Override
		public final int getCount() {
			return this.rows.size();
		}

		@Override
		public final Object getItem(int i) {
			return this.rows.get(i);
		}

		@Override
		public final long getItemId(int i) {
			return (long) i;
		}

		@Override
		public final View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(RankingListScreen.this.screen.screen2.context).inflate(R.layout.function_search_listitem, parent, false);
			}
			final SelectableItem row = (SelectableItem) this.rows.get(position);
			final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cb);
			TextView text1 = (TextView) convertView.findViewById(R.id.text1);
			ImageView sign = (ImageView) convertView.findViewById(R.id.sign);
			checkBox.setVisibility(8);
			if (position == 0) {
				text1.setText((String) row.value);
				text1.setTextColor(-15000805);
				convertView.setBackgroundColor(-4071958);
				sign.setImageResource(R.drawable.list_sign2);
				sign.setVisibility(0);
				// Listeners are cleared on rows that have no action, because a recycled view may
				// still hold an item row's info listener.
				sign.setOnClickListener(null);
			} else {
				final PositionItem item = (PositionItem) row.value;
				text1.setText(item.itemCode);
				text1.setTextColor(-15000805);
				convertView.setBackgroundColor(0);
				// When `selection.max` is 2, item rows open a symbol list and show the list_sign1
				// icon. Otherwise the sign becomes an info button only for items with a non-empty
				// name, and it shows the code and name in a dialog.
				if (RankingListScreen.this.selection.max != 2) {
					if (item.itemName.isEmpty()) {
						sign.setVisibility(8);
					} else {
						sign.setImageResource(R.drawable.icon_info);
						sign.setVisibility(0);
						sign.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Dialogs.showConfirmDialog(RankingListScreen.this.screen.screen2.context, item.itemCode, item.itemName, null);
							}
						});
					}
				} else {
					sign.setImageResource(R.drawable.list_sign1);
					sign.setVisibility(0);
					sign.setOnClickListener(null);
				}
			}
			checkBox.setChecked(row.selected);
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (position == 0) {
						for (int i = 0; i < GroupDetailAdapter.this.rows.size(); i++) {
							((SelectableItem) GroupDetailAdapter.this.rows.get(i)).selected = checkBox.isChecked();
						}
						GroupDetailAdapter.this.notifyDataSetChanged();
						return;
					}
					row.selected = checkBox.isChecked();
				}
			});
			return convertView;
		}
	}

	/**
	 * Adapter for the top level. It has no header row, and rows hold either a `PositionGroup`
	 * (opens `showGroup`) or a `PositionItem` taken directly from groups of type 0.
	 */
	final class CategoryListAdapter extends BaseAdapter {
		private List<SelectableItem> rows = new ArrayList();

		public CategoryListAdapter() {
			List<PositionGroup> groups = SessionState.getInstance().tradeInfo.groups;
			for (int i = 0; i < groups.size(); i++) {
				PositionGroup group = groups.get(i);
				// Inserting a type-0 group's items at index 0 in reverse keeps their order and
				// places them ahead of group rows. With two such groups, [a,b] then [c], the
				// result is [c,a,b], so a later group lands in front.
				if (group.groupType == 0) {
					for (int j = group.items.size() - 1; j >= 0; j--) {
						this.rows.add(0, new SelectableItem(group.items.get(j)));
					}
				} else {
					this.rows.add(new SelectableItem(group));
				}
			}
		}

		@Override
		public final int getCount() {
			return this.rows.size();
		}

		@Override
		public final Object getItem(int i) {
			return this.rows.get(i);
		}

		@Override
		public final long getItemId(int i) {
			return (long) i;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			// The checkbox and icon are set only when a view is inflated, because they are the
			// same for every row here; only the text and the sign's visibility change per row.
			if (convertView == null) {
				convertView = LayoutInflater.from(RankingListScreen.this.screen.screen2.context).inflate(R.layout.function_search_listitem, parent, false);
				((CheckBox) convertView.findViewById(R.id.cb)).setVisibility(8);
				((ImageView) convertView.findViewById(R.id.sign)).setImageResource(R.drawable.list_sign1);
			}
			TextView text1 = (TextView) convertView.findViewById(R.id.text1);
			ImageView sign = (ImageView) convertView.findViewById(R.id.sign);
			SelectableItem item = (SelectableItem) this.rows.get(position);
			if (item.value instanceof PositionGroup) {
				text1.setText(((PositionGroup) item.value).groupName);
			} else {
				text1.setText(((PositionItem) item.value).itemCode);
				// Item rows show the sign only when `max` is 2, i.e. when tapping them opens a
				// symbol list.
				if (RankingListScreen.this.selection.max != 2) {
					sign.setVisibility(8);
					return convertView;
				}
			}
			sign.setVisibility(0);
			return convertView;
		}
	}

	/**
	 * Click handler for the filter button. Each click inflates a new dialog, preloads its boxes
	 * from the stored filter, and saves a new filter only when the active tab has at least one box
	 * checked.
	 */
	final class FilterDialogHandler implements View.OnClickListener {
		RadioButton equityRadio;
		RadioButton derivativesRadio;
		LinearLayout equityLayout;
		LinearLayout derivativesLayout;
		CheckBox equityBox1;
		CheckBox equityBox2;
		CheckBox equityBox3;
		CheckBox equityBox4;
		CheckBox equityBox5;
		CheckBox equityBox6;
		CheckBox equityBox7;
		CheckBox equityBox8;
		CheckBox derivativesBox1;
		CheckBox derivativesBox2;
		CheckBox derivativesBox3;
		/**
		 * Makes the two radio buttons exclusive by unchecking the other one itself. It swaps the
		 * two option panels, and INVISIBLE keeps the hidden panel's space so the dialog does not
		 * resize.
		 */
		private View.OnClickListener radioListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == FilterDialogHandler.this.equityRadio) {
					FilterDialogHandler.this.derivativesRadio.setChecked(false);
					FilterDialogHandler.this.equityLayout.setVisibility(0);
					FilterDialogHandler.this.derivativesLayout.setVisibility(4);
					return;
				}
				FilterDialogHandler.this.equityRadio.setChecked(false);
				FilterDialogHandler.this.equityLayout.setVisibility(4);
				FilterDialogHandler.this.derivativesLayout.setVisibility(0);
			}
		};

		public FilterDialogHandler() {
		}

		@Override
		public final void onClick(View v) {
			int filterEquityCondition;
			int filterDerivativesCondition;
			int filterType = 0;
			// The stored value is "type,equityMask,derivativesMask", e.g. "0,5,2". It is absent
			// until the first save, and then all three values read as 0.
			String filterStr = RankingListScreen.this.screen.screen2.context.getSharedPreferences(AppPreferences.getAccountPrefsName(), 0).getString("RankingFilter", null);
			if (filterStr != null) {
				String[] filters = filterStr.split(",");
				filterType = Integer.parseInt(filters[0]);
				filterEquityCondition = Integer.parseInt(filters[1]);
				filterDerivativesCondition = Integer.parseInt(filters[2]);
			} else {
				filterEquityCondition = 0;
				filterDerivativesCondition = 0;
			}
			// An empty mask becomes 1, so at least the first box of each panel starts checked.
			if (filterEquityCondition == 0) {
				filterEquityCondition = 1;
			}
			if (filterDerivativesCondition == 0) {
				filterDerivativesCondition = 1;
			}
			View view = LayoutInflater.from(RankingListScreen.this.screen.screen2.context).inflate(R.layout.function_search_ranking_filter, null);
			this.equityRadio = (RadioButton) view.findViewById(R.id.rb_type_equity);
			this.derivativesRadio = (RadioButton) view.findViewById(R.id.rb_type_derivatives);
			this.equityLayout = (LinearLayout) view.findViewById(R.id.layout_filter_equity);
			this.derivativesLayout = (LinearLayout) view.findViewById(R.id.layout_filter_derivatives);
			this.equityBox1 = (CheckBox) view.findViewById(R.id.cb_filter_equity1);
			this.equityBox2 = (CheckBox) view.findViewById(R.id.cb_filter_equity2);
			this.equityBox3 = (CheckBox) view.findViewById(R.id.cb_filter_equity3);
			this.equityBox4 = (CheckBox) view.findViewById(R.id.cb_filter_equity4);
			this.equityBox5 = (CheckBox) view.findViewById(R.id.cb_filter_equity5);
			this.equityBox6 = (CheckBox) view.findViewById(R.id.cb_filter_equity6);
			this.equityBox7 = (CheckBox) view.findViewById(R.id.cb_filter_equity7);
			this.equityBox8 = (CheckBox) view.findViewById(R.id.cb_filter_equity8);
			this.derivativesBox1 = (CheckBox) view.findViewById(R.id.cb_filter_derivatives1);
			this.derivativesBox2 = (CheckBox) view.findViewById(R.id.cb_filter_derivatives2);
			this.derivativesBox3 = (CheckBox) view.findViewById(R.id.cb_filter_derivatives3);
			// Bit k (value 1<<k) of each mask maps to box k+1; equity uses 8 bits and derivatives
			// 3.
			if ((filterDerivativesCondition & 1) > 0) {
				this.derivativesBox1.setChecked(true);
			}
			if ((filterDerivativesCondition & 2) > 0) {
				this.derivativesBox2.setChecked(true);
			}
			if ((filterDerivativesCondition & 4) > 0) {
				this.derivativesBox3.setChecked(true);
			}
			if ((filterEquityCondition & 1) > 0) {
				this.equityBox1.setChecked(true);
			}
			if ((filterEquityCondition & 2) > 0) {
				this.equityBox2.setChecked(true);
			}
			if ((filterEquityCondition & 4) > 0) {
				this.equityBox3.setChecked(true);
			}
			if ((filterEquityCondition & 8) > 0) {
				this.equityBox4.setChecked(true);
			}
			if ((filterEquityCondition & 16) > 0) {
				this.equityBox5.setChecked(true);
			}
			if ((filterEquityCondition & 32) > 0) {
				this.equityBox6.setChecked(true);
			}
			if ((filterEquityCondition & 64) > 0) {
				this.equityBox7.setChecked(true);
			}
			if ((filterEquityCondition & 128) > 0) {
				this.equityBox8.setChecked(true);
			}
			this.equityRadio.setOnClickListener(this.radioListener);
			this.derivativesRadio.setOnClickListener(this.radioListener);
			// `performClick` runs `radioListener`, so the stored type both checks its radio and
			// shows the matching panel; type 1 is derivatives and anything else is equity.
			if (filterType == 1) {
				this.derivativesRadio.performClick();
			} else {
				this.equityRadio.performClick();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(RankingListScreen.this.screen.screen2.context);
			// The buttons are created with null listeners. The positive button's listener is
			// replaced after `show()`, because `getButton` only returns it once the dialog is
			// shown, and a direct listener stops the automatic dismiss when input is invalid.
			builder.setPositiveButton(R.string.ok, null);
			builder.setNegativeButton(R.string.cancel, null);
			final AlertDialog dialog = builder.create();
			dialog.setView(view, 0, 0, 0, 0);
			dialog.show();
			dialog.getButton(-1).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Rebuilds the masks from the boxes, e.g. equity boxes 1 and 3 give 1|4 = 5,
					// and derivatives box 2 gives 2.
					int equityCondition = 0;
					if (FilterDialogHandler.this.equityBox1.isChecked()) {
						equityCondition = 0 | 1;
					}
					if (FilterDialogHandler.this.equityBox2.isChecked()) {
						equityCondition |= 2;
					}
					if (FilterDialogHandler.this.equityBox3.isChecked()) {
						equityCondition |= 4;
					}
					if (FilterDialogHandler.this.equityBox4.isChecked()) {
						equityCondition |= 8;
					}
					if (FilterDialogHandler.this.equityBox5.isChecked()) {
						equityCondition |= 16;
					}
					if (FilterDialogHandler.this.equityBox6.isChecked()) {
						equityCondition |= 32;
					}
					if (FilterDialogHandler.this.equityBox7.isChecked()) {
						equityCondition |= 64;
					}
					if (FilterDialogHandler.this.equityBox8.isChecked()) {
						equityCondition |= 128;
					}
					int derivativesCondition = 0;
					if (FilterDialogHandler.this.derivativesBox1.isChecked()) {
						derivativesCondition = 0 | 1;
					}
					if (FilterDialogHandler.this.derivativesBox2.isChecked()) {
						derivativesCondition |= 2;
					}
					if (FilterDialogHandler.this.derivativesBox3.isChecked()) {
						derivativesCondition |= 4;
					}
					// Only the active tab's mask must be non-zero; the other mask is saved as it
					// stands, even if it is 0. An empty active tab leaves the dialog open with an
					// error message.
					String filterStr = null;
					if (FilterDialogHandler.this.equityRadio.isChecked()) {
						if (equityCondition != 0) {
							filterStr = "0," + equityCondition + "," + derivativesCondition;
						}
					} else if (FilterDialogHandler.this.derivativesRadio.isChecked() && derivativesCondition != 0) {
						filterStr = "1," + equityCondition + "," + derivativesCondition;
					}
					if (filterStr != null) {
						SharedPreferences.Editor edit = RankingListScreen.this.screen.screen2.context.getSharedPreferences(AppPreferences.getAccountPrefsName(), 0).edit();
						edit.putString("RankingFilter", filterStr);
						// `commit` writes synchronously, so the new filter is on disk before the
						// dialog closes.
						edit.commit();
						dialog.dismiss();
						return;
					}
					Dialogs.showMessage(RankingListScreen.this.screen.screen2.context, R.string.search_ranking_filter_error_msg);
				}
			});
		}
	}

	/**
	 * Row model shared by all three adapters: `value` holds a header string, a `Symbol`, a
	 * `PositionItem`, a `PositionGroup`, or null for the loading row. `selected` is the checkbox
	 * state.
	 */
	final class SelectableItem {
		public boolean selected = false;
		public Object value;

		public SelectableItem(Object value2) {
			this.value = value2;
		}
	}

	/**
	 * Built in a field initializer, which runs after the `SearchTab` constructor, so `this.screen`
	 * is read after `super(screen2)` has run. The one packet is shared by every level, and each
	 * level's `reset()` drops the previous level's request.
	 */
	RankingFilterPacket packet = new RankingFilterPacket(this.screen.screen2.activity, this.screen.screen2.screenType);
	Selection selection;
	/**
	 * Number of checked symbol rows, header excluded. It is zeroed by `resetOkButton` whenever the
	 * level changes.
	 */
	int selectedCount = 0;

	private FrameLayout filterContainer;
	ListView listView;
	private ImageButton okButton;
	ImageButton filterButton;

	/**
	 * Adds a full-width (-1 is MATCH_PARENT) filter button 40dp high to the `layout_other`
	 * container, and wires the OK button to confirm all checked symbols with no clicked row.
	 */
	public RankingListScreen(ScreenFunction screen2, Selection selection2) {
		super(screen2);
		this.selection = selection2;
		this.listView = (ListView) this.screen.notifyScreenChanged().findViewById(R.id.list);
		this.filterContainer = (FrameLayout) this.screen.notifyScreenChanged().findViewById(R.id.layout_other);
		this.filterButton = new ImageButton(this.screen.screen2.context);
		this.filterButton.setImageResource(R.drawable.icon_filter);
		this.filterButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		this.filterContainer.addView(this.filterButton, -1, DensityUtil.dpToPx(this.screen.screen2.context, 40));
		this.filterButton.setOnClickListener(new FilterDialogHandler());
		this.okButton = (ImageButton) this.screen.notifyScreenChanged().findViewById(R.id.btn_ok);
		this.okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RankingListScreen.this.confirmSelection(null);
			}
		});
	}

	/**
	 * Gathers every checked symbol from row 1 on and delivers them as a page. `clickedItem` picks
	 * the starting index; with null (the OK button) it is 0.
	 */
	private void confirmSelection(SelectableItem clickedItem) {
		List<Symbol> symbols = new ArrayList<>();
		int count = this.listView.getCount();
		int selectedPos = 0;
		// row 0 is the header row
		for (int i = 1; i < count; i++) {
			SelectableItem it = (SelectableItem) this.listView.getItemAtPosition(i);
			if (it.selected) {
				symbols.add((Symbol) it.value);
				if (clickedItem == it) {
					selectedPos = symbols.size() - 1;
				}
			}
		}
		// Example: rows are header, A checked, B, C checked, and C was tapped; then symbols is
		// [A,C] and `selectedPos` is 1.
		PagedList selectedPage = new PagedList<>(symbols, selectedPos);
		// The page goes to the listener first, then to the filter item through the navigator.
		// After that, either the callback runs or, when there is none, `notifyScreenChanged` is
		// called.
		if (this.selection.listener != null) {
			this.selection.listener.onResult(selectedPage);
		}
		if (this.selection.filter != null) {
			this.selection.filter.data = selectedPage;
			this.screen.screen2.navigator.showItem(this.selection.filter);
		}
		if (this.selection.callback != null) {
			this.selection.callback.run();
			return;
		}
		this.screen.screen2.notifyScreenChanged();
	}

	/**
	 * Shows one group's items; the filter button stays visible here. Tapping the header returns to
	 * categories.
	 */
	private void showGroup(final PositionGroup group) {
		this.packet.reset();
		resetOkButton();
		this.filterButton.setVisibility(0);
		this.listView.setAdapter(new GroupDetailAdapter(group));
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				if (position == 0) {
					RankingListScreen.this.showCategories();
					return;
				}
				// With `max` 2, an item opens its symbol list, with the group kept so the symbol
				// header can return here.
				if (RankingListScreen.this.selection.max == 2) {
					RankingListScreen.this.showSymbols(group, (PositionItem) ((SelectableItem) RankingListScreen.this.listView.getItemAtPosition(position)).value);
					return;
				}
				SelectableItem selectableItem = (SelectableItem) RankingListScreen.this.listView.getItemAtPosition(position);
				List<NamedRef> refs = new ArrayList<>();
				int count = RankingListScreen.this.listView.getCount();
				int selectedPos = 0;
				// Every item row becomes a `NamedRef` with its own `ConditionPageLoader`, not only
				// checked ones. Tapping row 3 gives `selectedPos` 2, because the header is
				// skipped.
				for (int j = 1; j < count; j++) {
					SelectableItem it = (SelectableItem) RankingListScreen.this.listView.getItemAtPosition(j);
					PositionItem item = (PositionItem) it.value;
					ConditionPageLoader conditionPager = new ConditionPageLoader(RankingListScreen.this.screen.screen2.activity, RankingListScreen.this.screen.screen2.screenType, item);
					refs.add(new NamedRef(item.itemCode, conditionPager, (byte) 4));
					if (selectableItem == it) {
						selectedPos = refs.size() - 1;
					}
				}
				PagedList selectedPage = new PagedList<>(refs, selectedPos);
				if (RankingListScreen.this.selection.listener != null) {
					RankingListScreen.this.selection.listener.onResult(selectedPage);
				}
				if (RankingListScreen.this.selection.filter != null) {
					RankingListScreen.this.selection.filter.data = selectedPage;
					RankingListScreen.this.screen.screen2.navigator.showItem(RankingListScreen.this.selection.filter);
				}
				if (RankingListScreen.this.selection.callback != null) {
					RankingListScreen.this.selection.callback.run();
					return;
				}
				RankingListScreen.this.screen.screen2.notifyScreenChanged();
			}
		});
	}

	/**
	 * Shows the symbols for one item. `group` is the level to return to and is null when the item
	 * came straight from the category list. The filter button is hidden at this level.
	 */
	private void showSymbols(final PositionGroup group, final PositionItem positionItem) {
		this.packet.reset();
		resetOkButton();
		this.filterButton.setVisibility(8);
		final SelectableListAdapter loadingAdapter = new SelectableListAdapter(positionItem.itemCode, null);
		this.listView.setAdapter(loadingAdapter);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				if (position == 0) {
					if (group != null) {
						RankingListScreen.this.showGroup(group);
						return;
					}
					RankingListScreen.this.showCategories();
					return;
				}
				SelectableItem selectableItem = (SelectableItem) RankingListScreen.this.listView.getItemAtPosition(position);
				// The loading placeholder has a null value and ignores taps.
				if (selectableItem.value == null) {
					return;
				}
				if (!RankingListScreen.this.selection.enabled) {
					selectableItem.selected = true;
				}
				// A tap marks the row checked so `confirmSelection` includes it along with any
				// other checked rows, and it becomes the page's starting index.
				selectableItem.selected = true;
				RankingListScreen.this.confirmSelection(selectableItem);
			}
		});
		// Any earlier request was dropped by packet.reset() above. The response is parsed on a
		// worker thread and the adapter is swapped on the UI thread, replacing the progress
		// placeholder with the symbol rows. onFinish leaves the placeholder in place.
		this.packet.send(RankingFilterPacket.createRequest(this.screen.screen2.context, positionItem), new KmmRequest.ResponseListener() {
			@Override
			public void onFinish() {
			}

			@Override
			public void onResult(final Packet response) {
				WorkerPool.execute(new Runnable() {
					@Override
					public void run() {
						final List<Symbol> symbols = RankingFilterPacket.parse(response.payload).entries;
						RankingListScreen.this.screen.screen2.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// If the user has left this level, or opened it again, before the
								// response arrives, `listView` holds a different adapter and the
								// result is dropped.
								if (RankingListScreen.this.listView.getAdapter() != loadingAdapter) {
									return;
								}
								RankingListScreen.this.listView.setAdapter(RankingListScreen.this.new SelectableListAdapter(positionItem.itemCode, symbols));
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Top level, and the entry point from `start`. Group rows open `showGroup`, and item rows
	 * either open a symbol list (`max` 2) or deliver every item on this level as a page.
	 */
	final void showCategories() {
		this.packet.reset();
		resetOkButton();
		this.filterButton.setVisibility(0);
		this.listView.setAdapter(new CategoryListAdapter());
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				SelectableItem selectableItem = (SelectableItem) RankingListScreen.this.listView.getItemAtPosition(i);
				if (selectableItem.value instanceof PositionGroup) {
					RankingListScreen.this.showGroup((PositionGroup) selectableItem.value);
				} else if (RankingListScreen.this.selection.max == 2) {
					PositionItem positionItem = (PositionItem) ((SelectableItem) RankingListScreen.this.listView.getItemAtPosition(i)).value;
					RankingListScreen.this.showSymbols(null, positionItem);
				} else {
					List<NamedRef> refs = new ArrayList<>();
					int count = RankingListScreen.this.listView.getCount();
					int selectedPos = 0;
					// Starts at row 0 because this list has no header. Group rows are skipped, so
					// for rows [X, Y, G] a tap on Y gives refs [X,Y] and `selectedPos` 1.
					for (int j = 0; j < count; j++) {
						SelectableItem it = (SelectableItem) RankingListScreen.this.listView.getItemAtPosition(j);
						if (it.value instanceof PositionItem) {
							PositionItem item = (PositionItem) it.value;
							ConditionPageLoader conditionPager = new ConditionPageLoader(RankingListScreen.this.screen.screen2.activity, RankingListScreen.this.screen.screen2.screenType, item);
							refs.add(new NamedRef(item.itemCode, conditionPager, (byte) 4));
							if (selectableItem == it) {
								selectedPos = refs.size() - 1;
							}
						}
					}
					PagedList selectedPage = new PagedList<>(refs, selectedPos);
					if (RankingListScreen.this.selection.listener != null) {
						RankingListScreen.this.selection.listener.onResult(selectedPage);
					}
					if (RankingListScreen.this.selection.filter != null) {
						RankingListScreen.this.selection.filter.data = selectedPage;
						RankingListScreen.this.screen.screen2.navigator.showItem(RankingListScreen.this.selection.filter);
					}
					if (RankingListScreen.this.selection.callback != null) {
						RankingListScreen.this.selection.callback.run();
					} else {
						RankingListScreen.this.screen.screen2.notifyScreenChanged();
					}
				}
			}
		});
	}

	/**
	 * Called whenever the level changes, because the new adapter starts with nothing checked.
	 */
	final void resetOkButton() {
		this.okButton.setEnabled(false);
		this.selectedCount = 0;
	}

	/**
	 * Called after each checkbox change; the button is enabled only while `selectedCount` is
	 * positive.
	 */
	private void updateOkButton() {
		this.okButton.setEnabled(this.selectedCount > 0);
	}

	@Override
	public final void start() {
		showCategories();
	}

	@Override
	public final void stop() {
		// Drops any request still pending when the tab stops.
		this.packet.reset();
	}

	/**
	 * At the category level there is nothing to go back to, so false lets the caller handle back.
	 */
	@Override
	public final boolean canGoBack() {
		if (this.listView.getAdapter() instanceof CategoryListAdapter) {
			return false;
		}
		// Simulates a tap on the header row, whose handler moves up one level: symbols go to their
		// group or to categories, and a group goes to categories.
		this.listView.performItemClick(null, 0, 0);
		return true;
	}
}
