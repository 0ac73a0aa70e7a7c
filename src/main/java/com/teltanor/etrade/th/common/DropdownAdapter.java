/*
 * Adapter that turns a list of value, text and icon items into dropdown rows, one row per entry.
 * It reuses recycled row views, sets each row's text, and shows the icon only when the item has
 * one.
 */
package com.teltanor.etrade.th.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltanor.etrade.th.R;

import java.util.List;

public final class DropdownAdapter extends BaseAdapter {
	public static final class DropdownItem {
		public int value;
		public String text;
		/**
		 * Zero means no icon; getView then hides the image but keeps its space.
		 */
		public int iconResId;

		public DropdownItem(int value, String text, int iconResId) {
			this.value = value;
			this.text = text;
			this.iconResId = iconResId;
		}
	}

	private Context context;
	private List<DropdownItem> items;

	public DropdownAdapter(Context context, List<DropdownItem> items) {
		this.context = context;
		// The list is kept by reference, not copied, so later edits to it appear once the adapter
		// is told of the change.
		this.items = items;
	}

	@Override
	public final int getCount() {
		return this.items.size();
	}

	@Override
	public final Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// The position doubles as the id, so an item's id changes when items move.
		return (long) position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// Inflate only when no recycled row is offered. A recycled row keeps its old text and icon
		// until they are overwritten below.
		if (convertView == null) {
			convertView = LayoutInflater.from(this.context).inflate(R.layout.my_dropdown2, parent, false);
		}
		DropdownItem item = (DropdownItem) getItem(position);
		TextView text = (TextView) convertView.findViewById(R.id.text);
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

		text.setText(item.text);
		if (item.iconResId != 0) {
			icon.setImageResource(item.iconResId);
			icon.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the icon's space, so text lines up whether or not a
			// row has an icon; it also hides an icon left over from a recycled row.
			icon.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}
}
