/*
 * Hosts the QuoteMoreInfo view for one symbol as an item view. The constructor inflates the
 * layout, gives the view the owning function, and builds six request objects from the screen's
 * activity and screen type. bind always resets the view and sets a symbol only when it is
 * non-null. onShow and onHide cancel pending requests and do nothing more.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.ItemView;
import com.teltanor.etrade.th.component.QuoteMoreInfo;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.HoldingMessage;
import com.teltanor.etrade.th.records.OrderMessage;
import com.teltanor.etrade.th.records.PositionMessage2;
import com.teltanor.etrade.th.records.QuoteMessage2;
import com.teltanor.etrade.th.records.RecordCodec;

/**
 * more info page content.
 */
public final class MoreInfoPanel implements ItemView {

	/**
	 * Set once in the constructor; the layout inflater and the info view's request objects are
	 * built from this function's screen2.
	 */
	private ScreenFunction function;
	private View view;
	private QuoteMoreInfo moreInfo;
	
	private Symbol stock;
	
	public MoreInfoPanel(ScreenFunction function, ViewGroup container) {
		this.function = function;

		// create view
		view = LayoutInflater.from(this.function.screen2.activity).inflate(
				R.layout.function_2031_p1_more_info, container, false);
		
		// attach the function and its requests to the info view
		moreInfo = (QuoteMoreInfo) view.findViewById(R.id.more_info);
		// Each of the six request objects below is created from moreInfo.getFunction().screen2's
		// activity and screenType. detailRepository and tradeRepository are two separate
		// PositionMessage2 instances, not one shared object.
		moreInfo.function = this.function;
		moreInfo.snapshotRepository = new HoldingMessage(moreInfo.getFunction().screen2.activity, moreInfo.getFunction().screen2.screenType);
		moreInfo.quoteRepository = new OrderMessage(moreInfo.getFunction().screen2.activity, moreInfo.getFunction().screen2.screenType);
		moreInfo.detailRepository = new PositionMessage2(moreInfo.getFunction().screen2.activity, moreInfo.getFunction().screen2.screenType);
		moreInfo.pointRepository = new QuoteMessage2(moreInfo.getFunction().screen2.activity, moreInfo.getFunction().screen2.screenType);
		moreInfo.moreInfoRepository = new RecordCodec(moreInfo.getFunction().screen2.activity, moreInfo.getFunction().screen2.screenType);
		moreInfo.tradeRepository = new PositionMessage2(moreInfo.getFunction().screen2.activity, moreInfo.getFunction().screen2.screenType);
	}

	@Override
	public View getView() {
		return view;
	}

	@Override
	public void bind(Symbol stock) {
		this.stock = null;
		// reset runs before the null check, so bind(null) leaves the view cleared and the stock
		// field null.
		moreInfo.reset();
		
		if (stock == null) return;
		
		this.stock = stock;
		moreInfo.setStock(stock);
	}

	@Override
	public void onShow() {
		// Neither onShow nor onHide starts a request; loading begins only through setStock in
		// bind.
		moreInfo.cancelRequests();
	}

	@Override
	public void onHide() {
		moreInfo.cancelRequests();
	}
}
