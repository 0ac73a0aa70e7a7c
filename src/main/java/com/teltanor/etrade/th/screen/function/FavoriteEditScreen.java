/*
 * Edits the symbols of one watchlist: the user can reorder them by dragging, remove rows, and add
 * symbols by typing or through a search dialog. consumeEvent stores the watchlist Tuple, and
 * destroy later builds the favorites list and adapter from it, so that event must arrive first.
 * Each add, remove or drop sets stockChanged. saveFavorites, called from allFunctionsReady and
 * getFlags, then sends an update or delete request, and on a "0000" reply it stores the new
 * children in the watchlist and dispatches MyFavoriteStockChanged.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltanor.component.TouchInterceptor;
import com.teltanor.component.ToastUtil;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.common.SearchDialogController;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.component.StockAutoCompleteTextView;
import com.teltanor.etrade.th.model.Selection;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.model.Tuple;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.ItemPacket;
import com.teltanor.etrade.th.records.OptionRequest;
import com.teltanor.etrade.th.screen.FunctionScreen;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.List;

/**
 * 編輯自訂觀察股票清單
 */
public final class FavoriteEditScreen extends ScreenFunction {

	/**
	 * Wraps a Symbol with a per-row selected flag that shows or hides the row's remove action.
	 */
	final class FavoriteItem {

		public FavoriteItem(Symbol stock) {
			this.stock = stock;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof FavoriteItem))
				return false;
			FavoriteItem item = (FavoriteItem) o;
			// Equality by stock lets contains detect duplicates in addStock and lets remove find a
			// row's item.
			return item.stock.equals(stock);
		}

		@Override
		public int hashCode() {
			// A constant hash stays consistent with equals, which ignores selected.
			return 0;
		}

		public boolean selected = false;
		public Symbol stock;

	}
	final class ViewHolder {
		public FavoriteItem item;
		public ImageView icon;
		public TextView symbolText;
		public LinearLayout actionLayout;
		public ImageButton removeButton;
	}

	final class FavoriteAdapter extends TouchInterceptor.DragListAdapter {

		private void updateRow(ViewHolder vh) {
			// Selected rows show the edit icon and the action layout; other rows hide the layout
			// with INVISIBLE, which keeps its space in the row.
			if (vh.item.selected) {
				vh.icon.setImageResource(R.drawable.icon_edit2);
				vh.actionLayout.setVisibility(View.VISIBLE);
			} else {
				vh.icon.setImageResource(R.drawable.icon_edit2_0);
				vh.actionLayout.setVisibility(View.INVISIBLE);
			}
		}

		public FavoriteAdapter() {
		}

		@Override
		public int getCount() {
			return favorites.size();
		}

		@Override
		public Object getItem(int position) {
			return favorites.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(screen.activity).inflate(R.layout.function_0004_stock_dragitem, parent, false);
				// The listeners are attached once per inflated view and read vh.item only when
				// clicked, so they act on whichever item the view is bound to at that moment.
				final ViewHolder vh = new ViewHolder();
				vh.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
				vh.symbolText = (TextView) convertView.findViewById(R.id.tv_symbol);
				vh.actionLayout = (LinearLayout) convertView.findViewById(R.id.layout_action);
				vh.removeButton = (ImageButton) convertView.findViewById(R.id.btn_remove);

				vh.icon.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						vh.item.selected = !vh.item.selected;
						updateRow(vh);
					}

				});

				vh.removeButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						// Removes the first item whose stock equals this row's stock, refreshes
						// the list and marks it for saving.
						favorites.remove(vh.item);
						adapter.notifyDataSetChanged();
						stockChanged = true;
					}

				});

				convertView.setTag(vh);
			}

			ViewHolder vh = (ViewHolder) convertView.getTag();
			// Rebinds a recycled holder to this position's item before its text and icon are
			// refreshed.
			vh.item = favorites.get(position);

			vh.symbolText.setText(vh.item.stock.text);
			updateRow(vh);

			return convertView;
		}

	}

	private Button backButton;
	private TextView titleView;
	private StockAutoCompleteTextView stockInput;
	private Button addButton;
	private Button cancelButton;
	private ImageButton searchButton;
	private TouchInterceptor favoriteList;

	private FavoriteAdapter adapter;
	private List<FavoriteItem> favorites;

	private Tuple watchlist;
	private boolean stockChanged;

	public FavoriteEditScreen(FunctionScreen screen, ViewGroup rootView) {
		super(screen, rootView);

		this.rootView3 = hideKeyboard();
	}

	private boolean addStock(Symbol stock) {
		FavoriteItem item = new FavoriteItem(stock);
		// The duplicate check runs before the size check, so a repeated symbol reports a duplicate
		// even when the list is full.
		boolean same = favorites.contains(item);
		if (same) {
			Dialogs.showMessage(screen.activity, R.string.myfavorite_setting_stock_duplicate);
			return false;
		}

		// With maxRows at 20, a list that already has 20 entries rejects a 21st symbol and stays
		// at 20.
		if (favorites.size() >= AppConfig.maxRows) {
			Dialogs.showErrorDialog(screen.activity, null, screen.activity.getString(R.string.myfavorite_setting_exceed_stock_limit, AppConfig.maxRows), null);
			return false;
		}
		favorites.add(item);
		adapter.notifyDataSetChanged();
		stockChanged = true;
		return true;
	}

	@Override
	public void allFunctionsReady() {
		saveFavorites();
	}

	@Override
	protected boolean consumeEvent(ScreenFunction sender, ScreenEventType eventType, Object obj) {
		if (eventType == ScreenEventType.Open0004_EditStock) {
			// Stores the target watchlist; destroy reads its title and children, so this must run
			// before destroy.
			watchlist = (Tuple) obj;
			return true;
		}
		return false;
	}

	@Override
	protected View hideKeyboard() {
		View v = LayoutInflater.from(screen.activity).inflate(R.layout.function_0004_edit_stock, container, false);
		backButton = (Button) v.findViewById(R.id.iv_return);
		titleView = (TextView) v.findViewById(R.id.tv_title);
		stockInput = (StockAutoCompleteTextView) v.findViewById(R.id.et_symbol);
		addButton = (Button) v.findViewById(R.id.btn_new);
		cancelButton = (Button) v.findViewById(R.id.btn_cancel);
		searchButton = (ImageButton) v.findViewById(R.id.ib_search);
		favoriteList = (TouchInterceptor) v.findViewById(R.id.list);

		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				screen.notifyScreenChanged();
			}

		});

		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clearing the flag makes the next saveFavorites send nothing, so the edits are
				// discarded.
				stockChanged = false;
				screen.notifyScreenChanged();
			}

		});

		stockInput.setFunction(this);
		stockInput.setOnStockClickListener(new StockAutoCompleteTextView.OnStockClickListener()
		{
			@Override
			public void onStockClick(Symbol stock)
			{
				addStock(stock);
				// 清空輸入框，暫時移除文字監聽以免被觸發
				stockInput.removeTextChangedListener(stockInput.textWatcher);
				stockInput.setText("");
				stockInput.addTextChangedListener(stockInput.textWatcher);
				stockInput.dismissDropDown();
			}

		});

		stockInput.setOnStockNotFoundListener(new StockAutoCompleteTextView.OnStockNotFoundListener()
		{
			@Override
			public void onNotFound()
			{
				// 重新取得焦點並全選輸入內容
				stockInput.setCursorVisible(false);
				stockInput.requestFocus();
				stockInput.selectAll();
				stockInput.setCursorVisible(true);
			}

		});

		addButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				stockInput.submitSearch();
			}

		});

		searchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v1)
			{
				Selection selection = new Selection(screen.screenType, 2);
				selection.listener = new Selection.ResultListener()
				{
					@Override
					public void onResult(PagedList result)
					{
						// 加入選取的股票

						for (Object obj : result.items) {
							// Each result is added the same way as a typed symbol, so duplicates
							// are reported and skipped.
							Symbol stock = (Symbol) obj;
							// Stops once the list is full, so that a limit error is shown only once
							// instead of once for each remaining result.
							if (!addStock(stock) && favorites.size() >= AppConfig.maxRows)
								break;
						}
					}

				};
				SearchDialogController presenter = new SearchDialogController(screen, selection);
				presenter.show();
			}

		});

		favoriteList.setDropListener(new TouchInterceptor.DropListener()
		{
			@Override
			public void onDrop(int from, int to)
			{
				// Moves the entry within favorites, refreshes the rows and marks the list for
				// saving.
				FavoriteItem item = favorites.remove(from);
				favorites.add(to, item);
				adapter.notifyDataSetChanged();
				stockChanged = true;
			}

		});

		return v;
	}

	@Override
	protected void destroy() {
		titleView.setText(screen.activity.getString(R.string.myfavorite_setting_edit_stock_title, watchlist.title));
		// Rebuilds favorites from the stored watchlist each time this runs, so unsaved edits from
		// before are dropped.
		favorites = new ArrayList<FavoriteEditScreen.FavoriteItem>();
		for (Symbol stk : watchlist.item.children)
			favorites.add(new FavoriteItem(stk));
		adapter = new FavoriteAdapter();
		favoriteList.setAdapter(adapter);
	}

	@Override
	protected void getLayoutWidth() {

	}

	@Override
	public void getFlags() {
		saveFavorites();
	}

	/**
	 * Sends the edited list to the server, but only when something has changed. It is called from
	 * both allFunctionsReady and getFlags. stockChanged is cleared only after a "0000" reply, so a failed
	 * update stays pending and is sent again on the next call.
	 */
	private void saveFavorites() {
		if (!stockChanged)
			return;

		// A shallow copy of the item carries the edited symbols, and watchlist.item.children is
		// reassigned only after a "0000" reply.
		final OptionRequest.Option option = watchlist.item.shallowCopy();
		for (FavoriteItem item : favorites)
			option.children.add(item.stock);

		// 清單為空時刪除，否則更新
		byte[] request;
		if (option.children.isEmpty()) {
			// When the old and new lists are both empty there is nothing to change on the server,
			// so the flag is cleared and no request is sent.
			if (watchlist.item.children.isEmpty()) {
				stockChanged = false;
				return;
			}
			// An emptied list sends the original item with "D", while a non-empty list sends the
			// copy with "U".
			request = ItemPacket.buildSinglePacket(SessionState.getInstance().accountNo, "D", watchlist.item, ItemPacket.FLAG_DETAILS);
		} else {
			request = ItemPacket.buildSinglePacket(SessionState.getInstance().accountNo, "U", option, ItemPacket.FLAG_DETAILS);
		}
		final ItemPacket packet = new ItemPacket(screen.activity, screen.screenType);
		packet.send(request, new KmmRequest.ResponseListener()
		{
			@Override
			public void onResult(final Packet response)
			{
				// On reply the packet is reset, the payload is parsed on the worker thread, and
				// the result is applied on the UI thread, where the watchlist, events and
				// stockChanged are updated.
				packet.reset();
				screen.runOnWorkerThread(new Runnable()
				{
					@Override
					public void run()
					{
						final ItemPacket.Item res = ItemPacket.parseItem(response.payload);
						screen.activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run() {
								if (res.code.equals("0000")) {
									// The watchlist now holds the edited children, so a later
									// destroy rebuilds from the list the server accepted.
									watchlist.item.children = option.children;
									screen.functionEvents.dispatch(ScreenEventType.MyFavoriteStockChanged, watchlist.item);
									stockChanged = false;
								} else {
									ToastUtil.makeToast(screen.activity, R.string.update_myfavorite_fail_msg).show();
								}
							}
						});
					}
				});
			}

			@Override
			public void onFinish()
			{
				packet.reset();
			}
		});
	}

}
