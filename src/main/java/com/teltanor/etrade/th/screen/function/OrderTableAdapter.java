/*
 * Supplies the header, cells and sort order of the order book table. getChildren builds the header
 * row, getChildrenAt builds an empty row of cells, and layoutItem fills one cell from an
 * OrderItem's record. indexOf compares two rows by the same text layoutItem shows. Column 0 holds
 * per-row action controls whose visibility depends on the screen's mode and on the order's channel
 * and mode codes.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltanor.component.ItemLayoutHelper;
import com.teltanor.component.MaskAutoResizeTextView;
import com.teltanor.component.MaskTextView;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.DensityUtil;
import com.teltanor.etrade.th.common.OrderStatusText;
import com.teltanor.etrade.th.common.WatchlistColumns;
import com.teltanor.etrade.th.records.AccountInfoCodec;

/** Adapter for the order list table columns */
final class OrderTableAdapter implements ItemLayoutHelper {
	final OrderBookScreen screen;

	OrderTableAdapter(OrderBookScreen screen) {
		this.screen = screen;
	}

	@Override
	public final int getCount() {
		return screen.statusLabelIds.length;
	}

	/**
	 * Returns a negative, zero or positive value, as compareTo does, for two rows in one column;
	 * column 0 and unknown columns compare as equal.
	 */
	@Override
	public final int indexOf(Object leftItem, Object rightItem,
			int column) {
		OrderBookScreen.OrderItem left = (OrderBookScreen.OrderItem) leftItem;
		OrderBookScreen.OrderItem right = (OrderBookScreen.OrderItem) rightItem;
		// Each branch builds the same string the cell shows, so sorting follows the visible text;
		// the suffix rule must match the one in layoutItem.
		if (column == 1) {
			String leftName = left.order.typeCode == 3 ? left.order.name
					+ "-U" : (left.order.typeCode != 2 ? left.order.name
					: left.order.name + "-R");
			String rightName = right.order.typeCode == 3 ? right.order.name
					+ "-U" : (right.order.typeCode != 2 ? right.order.name
					: right.order.name + "-R");
			return leftName.compareTo(rightName);
		} else if (column == 2) {
			// Compares the flag text without the account-type check that layoutItem applies to
			// column 2.
			String leftFlag = left.order.market == 'P' ? "P" : "";
			String rightFlag = right.order.market == 'P' ? "P" : "";
			return leftFlag.compareTo(rightFlag);
		} else if (column == 3) {
			// Mirrors the side text of column 3 in layoutItem; when statusCode is 2 the category is
			// appended, otherwise only a one-letter code is used.
			String leftSide = left.order.statusCode == 2 ? left.order.market == 'B' ? "L-"
					+ left.order.category
					: left.order.market == 'S' ? "S-" + left.order.category
							: "-" + left.order.category
					: left.order.market == 'B' ? "B"
							: (left.order.market == 'S' ? "S"
									: left.order.market == 'P' ? "S"
											: left.order.market == 'Z' ? "H"
													: left.order.market == 'R' ? "C"
															: "");
			String rightSide = right.order.statusCode == 2 ? right.order.market == 'B' ? "L-"
					+ right.order.category
					: right.order.market == 'S' ? "S-" + right.order.category
							: "-" + right.order.category
					: right.order.market == 'B' ? "B"
							: (right.order.market == 'S' ? "S"
									: right.order.market == 'P' ? "S"
											: right.order.market == 'Z' ? "H"
													: right.order.market == 'R' ? "C"
															: "");
			return leftSide.compareTo(rightSide);
		} else if (column == 4) {
			// Rows with side 0 are ordered among themselves by quantity and placed after all other
			// rows; e.g. left side 0 against right side 1 returns 1. Other rows compare by their
			// price type label.
			if (left.order.side == 0 && right.order.side == 0) {
				return left.order.quantity - right.order.quantity;
			} else if (left.order.side == 0) {
				return 1;
			} else if (right.order.side == 0) {
				return -1;
			}
			String leftType = OrderBookScreen.priceTypeLabel(left.order);
			String rightType = OrderBookScreen.priceTypeLabel(right.order);
			return leftType.compareTo(rightType);
		} else if (column == 5) {
			// Fee difference; e.g. fees 120 and 80 return 40, which sorts the left row after the
			// right.
			return left.order.fee - right.order.fee;
		} else if (column == 6) {
			String leftStatus = OrderStatusText.orderStatusCode(
					left.order.channel, left.order.mode);
			String rightStatus = OrderStatusText.orderStatusCode(
					right.order.channel, right.order.mode);
			return leftStatus.compareTo(rightStatus);
		} else if (column == 7) {
			return left.order.accountId.toString().compareTo(
					right.order.accountId.toString());
		}
		return 0;
	}

	/**
	 * Fills one cell of a row; columns 1 to 7 are treated as TextViews, and column 0 is the
	 * FrameLayout built by getChildrenAt.
	 */
	@Override
	public final void layoutItem(View cell, int rowIndex, int column, Object rowData) {
		OrderBookScreen.OrderItem item = (OrderBookScreen.OrderItem) rowData;
		AccountInfoCodec.Record record = item.order;
		switch (column) {
		case 0:
			// Cancel is allowed for channels 10, 30 and 35, and for channel 0 unless mode is 14.
			// Change is allowed for channels 0, 10, 30 and 35 whatever the mode. E.g. channel 0
			// with mode 14 can be changed but not cancelled.
			boolean allowCancel = (record.channel == 0 && record.mode != 14)
					|| record.channel == 10 || record.channel == 30
					|| record.channel == 35;
			boolean allowChange = record.channel == 0 || record.channel == 10
					|| record.channel == 30 || record.channel == 35;
			// Channel 30 with mode 12 overrides both rules and allows neither action.
			if (record.channel == 30 && record.mode == 12) {
				allowCancel = false;
				allowChange = false;
			}
			FrameLayout frame = (FrameLayout) cell;
			// Child indexes follow the add order in getChildrenAt: cancel button, then checkbox,
			// then edit icon.
			Button cancelBtn = (Button) frame.getChildAt(0);
			CheckBox selectBox = (CheckBox) frame.getChildAt(1);
			ImageView editIcon = (ImageView) frame.getChildAt(2);
			// Cancel-select mode shows the checkbox for rows that allow change. Idle mode shows
			// the cancel button for rows that allow cancel. Every other mode shows the edit icon
			// for rows that allow change. All other controls are hidden.
			if (screen.mode == screen.modeCancelSelect) {
				cancelBtn.setVisibility(View.GONE);
				selectBox.setVisibility(allowChange ? View.VISIBLE : View.GONE);
				editIcon.setVisibility(View.GONE);
				if (allowChange) {
					selectBox.setChecked(item.checked);
				}
			} else if (screen.mode == screen.modeIdle) {
				cancelBtn.setVisibility(allowCancel ? View.VISIBLE : View.GONE);
				selectBox.setVisibility(View.GONE);
				editIcon.setVisibility(View.GONE);
			} else {
				cancelBtn.setVisibility(View.GONE);
				selectBox.setVisibility(View.GONE);
				editIcon.setVisibility(allowChange ? View.VISIBLE : View.GONE);
			}
			// Listeners are replaced on every layout, so clicks act on the item last drawn into
			// this cell.
			cancelBtn.setOnClickListener(new CancelOrderClickListener(this, item));
			selectBox.setOnClickListener(new RowCheckClickListener(this, item, selectBox));
			editIcon.setOnClickListener(new EditOrderClickListener(this, item));
			break;
		case 1:
			((TextView) cell).setText(record.typeCode == 3 ? record.name
					+ "-U" : (record.typeCode != 2 ? record.name
					: record.name + "-R"));
			break;
		case 2:
			TextView flagView = (TextView) cell;
			OrderBookScreen.AccountItem account = (OrderBookScreen.AccountItem) screen.accountSpinner
					.getSelectedItem();
			// The P flag shows only for accounts of type '1'; for other accounts the cell is
			// emptied and set to GONE so it takes no space.
			if (account.accountType == '1') {
				flagView.setText(record.market == 'P' ? "P" : "");
				flagView.setVisibility(View.VISIBLE);
			} else {
				flagView.setText("");
				flagView.setVisibility(View.GONE);
			}
			break;
		// E.g. statusCode 2 with market 'S' shows "S-" plus the category, while another statusCode
		// with market 'Z' shows "H" and an unlisted market shows nothing.
		case 3:
			((TextView) cell).setText(record.statusCode == 2 ? (record.market == 'B' ? "L-"
					+ record.category
					: (record.market == 'S' ? "S-" + record.category : "-"
							+ record.category))
					: (record.market == 'B' ? "B"
							: (record.market == 'S' ? "S"
									: record.market == 'P' ? "S"
											: record.market == 'Z' ? "H"
													: (record.market == 'R' ? "C"
															: ""))));
			break;
		case 4:
			((TextView) cell).setText(OrderBookScreen.priceTypeLabel(record));
			break;
		case 5:
			((TextView) cell).setText(AppConfig.groupedNoDecimal
					.format(record.fee));
			break;
		case 6:
			((TextView) cell).setText(OrderStatusText.orderStatusCode(
					record.channel, record.mode));
			break;
		case 7:
			((TextView) cell).setText(record.accountId.toString());
			break;
		}
		// Every text column takes its colour from the market code, so the whole row shares one
		// tint; 'S' and 'P' share the sell colour, and unlisted codes use the no-side colour.
		if (column != 0) {
			TextView textView = (TextView) cell;
			if (record.market == 'B') {
				textView.setTextColor(AppConfig.orderBuyColor);
			} else if (record.market == 'S' || record.market == 'P') {
				textView.setTextColor(AppConfig.orderSellColor);
			} else if (record.market == 'Z') {
				textView.setTextColor(AppConfig.orderShortColor);
			} else if (record.market == 'R') {
				textView.setTextColor(AppConfig.orderCoverColor);
			} else {
				textView.setTextColor(AppConfig.orderNoSideColor);
			}
		}
	}

	/**
	 * Builds one empty row of size cells for layoutItem to fill. Its casts rely on this layout:
	 * cell 0 a FrameLayout with three children, cell 1 a MaskAutoResizeTextView, the rest
	 * MaskTextViews.
	 */
	@Override
	public final View[] getChildrenAt(int size) {
		View[] views = new View[size];
		for (int i = 0; i < size; i++) {
			int idx = i + 0;
			if (idx == 0) {
				FrameLayout frame = new FrameLayout(screen.screen2.activity);
				Button cancelBtn = new Button(screen.screen2.activity);
				cancelBtn.setVisibility(View.GONE);
				cancelBtn.setText(R.string.orderbook_chg);
				CheckBox selectBox = new CheckBox(screen.screen2.activity);
				selectBox.setVisibility(View.GONE);
				ImageView editIcon = new ImageView(screen.screen2.activity);
				editIcon.setImageResource(R.drawable.icon_edit2_0);
				int pad = DensityUtil.dpToPx(screen.screen2.activity, 6);
				editIcon.setPadding(pad, pad, pad, pad);
				editIcon.setVisibility(View.GONE);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				// All three controls share one params object and so sit in the same spot;
				// layoutItem keeps at most one of them visible.
				lp.gravity = 17;
				frame.addView(cancelBtn, lp);
				frame.addView(selectBox, lp);
				frame.addView(editIcon, lp);
				views[i] = frame;
			} else if (idx == 1) {
				MaskAutoResizeTextView tv = new MaskAutoResizeTextView(
						screen.screen2.activity);
				tv.setGravity(19);
				tv.setMinTextSize(DensityUtil.dpToPx(screen.screen2.activity,
						10));
				tv.setTextColor(-1);
				views[i] = tv;
			} else {
				int gravity = 17;
				if (idx == 4 || idx == 5) {
					gravity = 21;
				}
				MaskTextView tv = new MaskTextView(screen.screen2.activity);
				tv.setGravity(gravity);
				tv.setTextColor(-1);
				views[i] = tv;
			}
		}
		return views;
	}

	/**
	 * Builds the header row: column 0 is a button wired to the screen's mode toggle listener, and
	 * every other column shows the label from statusLabelIds at the same index.
	 */
	@Override
	public final View[] getChildren() {
		int count = getCount();
		View[] views = new View[count];
		for (int i = 0; i < count; i++) {
			if (i == 0) {
				LinearLayout layout = new LinearLayout(screen.screen2.activity);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						-1, -1);
				lp.setMargins(2, 2, 2, 2);
				Button toggleBtn = new Button(screen.screen2.activity);
				toggleBtn.setBackgroundResource(R.drawable.btn_bg_chg);
				toggleBtn.setTextSize(1, 11.0f);
				toggleBtn.setText(R.string.orderbook_field1_cancel);
				toggleBtn.setTextColor(-1);
				toggleBtn.setPadding(0, 0, 0, 0);
				toggleBtn.setOnClickListener(screen.modeToggleListener);
				layout.addView(toggleBtn, lp);
				views[i] = layout;
			} else {
				TextView headerView = new TextView(screen.screen2.activity);
				headerView.setGravity(17);
				headerView.setTextColor(-3750202);
				headerView.setText(screen.statusLabelIds[i]);
				views[i] = headerView;
			}
		}
		// The header views are stored on the screen and the mode is set to change-select, so rows
		// laid out after the header is built use that mode.
		screen.tabRows = views;
		screen.mode = screen.modeChangeSelect;
		return views;
	}

	/**
	 * Eight column widths given in dp and converted by DensityUtil.dpToPx, one per column 0 to 7
	 * in layoutItem's order; e.g. 80 for the name column.
	 */
	@Override
	public final int[] getOffsets() {
		return new int[] { DensityUtil.dpToPx(screen.screen2.activity, 50),
				DensityUtil.dpToPx(screen.screen2.activity, 80),
				DensityUtil.dpToPx(screen.screen2.activity, 20),
				DensityUtil.dpToPx(screen.screen2.activity, 40),
				DensityUtil.dpToPx(screen.screen2.activity, 70),
				DensityUtil.dpToPx(screen.screen2.activity, 70),
				DensityUtil.dpToPx(screen.screen2.activity, 60),
				DensityUtil.dpToPx(screen.screen2.activity, 90) };
	}

	@Override
	public final int getRowCount() {
		return DensityUtil.dpToPx(screen.screen2.activity, WatchlistColumns.WIDTH_LARGE);
	}

	@Override
	public final int getColumnCount() {
		return DensityUtil
				.dpToPx(screen.screen2.activity, WatchlistColumns.WIDTH_XLARGE);
	}
}
