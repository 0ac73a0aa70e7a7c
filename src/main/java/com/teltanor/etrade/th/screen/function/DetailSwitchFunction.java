/*
 * Shows either a news list or one item's detail inside a single FrameLayout, and switches between
 * them by visibility. The constructor builds the container, creates both panes on it and starts
 * with the list showing. An Open6001 event brings the list back. An Open6001_Content event carries
 * a QuoteItem: it blanks the detail fields and asks the detail pane's loader for that item's
 * content. A back step while the detail is showing returns to the list.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.records.QuoteListMessage.QuoteItem;
import com.teltanor.etrade.th.records.SessionInfoPacket;
import com.teltanor.etrade.th.screen.FunctionScreen;

public final class DetailSwitchFunction extends ScreenFunction {
	
	private NewsListFunction listPane;
	private NewsDetailView detailPane;
	private FrameLayout  container;
	
	public DetailSwitchFunction(FunctionScreen screen, ViewGroup parent) {
		super(screen, parent);
		
		// This must run before the panes are built, because hideKeyboard assigns container, which
		// the pane constructors and the addView calls below use.
		rootView3 = this.hideKeyboard();
		
		listPane = new NewsListFunction(screen, container, this);
		View listView = listPane.notifyScreenChanged();
		// Both -1 values are MATCH_PARENT, so the two panes overlap fully and only their
		// visibility decides which one shows.
		container.addView(listView, -1, -1);
		detailPane = new NewsDetailView(screen, container, this);
		View detailView = detailPane.notifyScreenChanged();
		container.addView(detailView, -1, -1);
		detailView.setVisibility(View.GONE);
	}

	@Override
	public final void getFlags() {
		releasePanes();
	}
	
	private void releasePanes() {
		listPane.getLayoutWidth();
		detailPane.getLayoutWidth();
	}
	
	@Override
	public final void handleEvent(ScreenFunction source, ScreenEventType type, Object data, boolean flag) {
		if (type == ScreenEventType.Open6001) {
			detailPane.notifyScreenChanged().setVisibility(View.GONE);
			listPane.notifyScreenChanged().setVisibility(View.VISIBLE);
		} else if (type == ScreenEventType.Open6001_Content) {
			detailPane.notifyScreenChanged().setVisibility(View.VISIBLE);
			listPane.notifyScreenChanged().setVisibility(View.GONE);
			NewsDetailView detailPane = this.detailPane;
			// The payload must be a QuoteItem; any other type throws ClassCastException here.
			QuoteItem quoteItem = (QuoteItem) data;
			// Clear the detail view, then load the selected item's content
			detailPane.titleView.setText("");
			detailPane.fileButton.setVisibility(View.INVISIBLE);
			detailPane.timeView.setText("");
			detailPane.symbolView.setText("");
			detailPane.contentView.setText("");
			detailPane.loader.send(SessionInfoPacket.encode(quoteItem.timestamp, quoteItem.flag),
					new NewsDetailListener(detailPane, quoteItem));
		} else {
			super.handleEvent(source, type, data, flag);
		}
	}

	@Override
	protected final boolean consumeEvent(final ScreenFunction source, final ScreenEventType type, final Object data) {
		// Only Open6001 counts as consumed; Open6001_Content does not.
		return type == ScreenEventType.Open6001;
	}

	@Override
	protected final View hideKeyboard() {
		container = new FrameLayout(this.screen2.activity);
		return this.container;
	}
	
	@Override
	public final boolean getBackgroundMode() {
		// Returns true after moving from the detail back to the list, and returns false with no
		// change when the list is already showing; the 8 below is View.GONE.
		if (detailPane.notifyScreenChanged().getVisibility() == View.VISIBLE) {
			detailPane.notifyScreenChanged().setVisibility(8);
			listPane.notifyScreenChanged().setVisibility(View.VISIBLE);
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	protected final void destroy() {
		if (this.loaded)
			return;
		this.listPane.destroy();
	}
	
	@Override
	protected final void getLayoutWidth() {
		releasePanes();
	}
}
