/*
 * Shows a quote panel and pivot-point support and resistance levels for one stock symbol. The
 * constructor inflates the layout through hideKeyboard, which also wires the indicator and
 * calendar buttons. destroy reads the current item of the stock list that consumeEvent stored;
 * when the symbol is new, it clears the panel and sends a summary request and a quote request.
 * QuoteResponseListener and SummaryResponseListener fill currentQuote and the views on the UI
 * thread, and refreshIndicators turns the quote's high, low and close into levels. getLayoutWidth
 * and getFlags both cancel pending requests.
 */
package com.teltanor.etrade.th.screen.function;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.PositionMessage2;
import com.teltanor.etrade.th.records.QuoteListMessage2;
import com.teltanor.etrade.th.screen.FunctionScreen;

public final class PivotPointScreen extends ScreenFunction {

	/**
	 * Stock list received through an OnStock event; its current item picks the symbol that destroy
	 * loads. It stays null until the first such event, and until then destroy sends nothing.
	 */
	private PagedList<Symbol> stockSubscription;

	TextView quoteValue1;
	TextView quoteValue2;
	TextView quoteValue3;
	TextView quoteValue4;
	TextView quoteValue5;
	TextView quoteValue6;
	TextView quoteValue7;
	TextView quoteValue8;
	TextView quoteValue9;
	TextView quoteValue10;

	TextView percentValue1;
	TextView percentValue2;
	TextView percentValue3;
	TextView percentValue4;
	TextView percentValue5;

	TextView support2;
	TextView support1;
	TextView pivot;
	TextView resistance2;
	TextView resistance3;

	/**
	 * Last quote accepted for currentSymbol. It is null until a matching quote response arrives
	 * and again after clearQuotes, and while it is null refreshIndicators updates only its labels.
	 */
	QuoteListMessage2.Quote currentQuote;
	Symbol currentSymbol;

	/**
	 * Index into indicatorLabels that also selects the formula in refreshIndicators; the button
	 * click handler moves it 0 -> 2 -> 0.
	 */
	private int indicatorIndex = 0;
	private int[] indicatorLabels = {
			R.string.quote_p5_indicator1, 
			R.string.quote_p5_indicator2, 
			R.string.quote_p5_indicator3
	};

	private TextView indicatorLabel;
	private Button indicatorButton;
	private Button calendarButton;

	/**
	 * Both requests are built from the base's screen field, which the super constructor has set by
	 * the time field initializers run. Each send routes its reply to a listener that holds this
	 * screen.
	 */
	QuoteListMessage2 quoteRequest = new QuoteListMessage2(screen.activity, screen.screenType);
	PositionMessage2 summaryRequest = new PositionMessage2(screen.activity, screen.screenType);

	public PivotPointScreen(FunctionScreen screen, ViewGroup container, Object savedState) {
		super(screen, container, savedState);

		// build the layout
		rootView3 = hideKeyboard();

	}

	private void cancelRequests() {
		// cancel quote request if pending
		quoteRequest.reset();
		// cancel summary request if pending
		summaryRequest.reset();
	}

	final void refreshIndicators() {
		// update indicator label
		indicatorLabel.setText(indicatorLabels[indicatorIndex]);
		indicatorButton.setText(indicatorLabels[indicatorIndex]);

		// check quote available
		if (currentQuote == null) {
			return; 
		}

		// basic value
		double h = PriceFormatter.decodePrice(currentQuote.highPrice, currentQuote.tickSize);
		double l = PriceFormatter.decodePrice(currentQuote.lowPrice, currentQuote.tickSize);
		double c = PriceFormatter.decodePrice(currentQuote.closePrice, currentQuote.tickSize);
		
		// intermediate
		double u = 0;
		double t = 0;

		// store output
		double p;
		double r2;
		double r3;
		double s1;
		double s2;

		// switch indicator
		switch (indicatorIndex) {
		case 0:
			// Weighted pivot where the close counts twice: h=12, l=8, c=10 gives t=40, p=10,
			// r2=12, r3=14, s1=8, s2=6.
			t = h + l + c * 2;
			p = t / 4;
			r2 = 2 * p - l;
			r3 = p + (h - l);
			s1 = 2 * p - h;
			s2 = p - (h - l);
			break;
		case 1:
			// calculate
			t = 1.382;
			u = (h - l) * t;
			p = (h + l) / 2;
			r2 = h;
			r3 = l + u;
			s1 = l;
			s2 = h - u;
			break;
		default:
			// Classic pivot from the mean of high, low and close: h=12, l=8, c=10 gives t=30,
			// p=10, r2=12, r3=14, s1=8, s2=6.
			t = h + l + c;
			p = t / 3;
			r2 = 2 * p - l;
			r3 = p + (h - l);
			s1 = 2 * p - h;
			s2 = p - (h - l);
		}

		// hide non-positive value
		if (r3 > 0) {
			resistance3.setText(PriceFormatter.formatDouble(r3, currentQuote.tickSize));
		} else {
			resistance3.setText("--");
		}

		// hide non-positive value
		if (r2 > 0) {
			resistance2.setText(PriceFormatter.formatDouble(r2, currentQuote.tickSize));
		} else {
			resistance2.setText("--");
		}

		// set value
		pivot.setText(PriceFormatter.formatDouble(p, currentQuote.tickSize));

		// hide non-positive value
		if (s1 > 0) {
			support1.setText(PriceFormatter.formatDouble(s1, currentQuote.tickSize));
		} else {
			support1.setText("--");
		}

		// hide non-positive value
		if (s2 > 0) {
			support2.setText(PriceFormatter.formatDouble(s2, currentQuote.tickSize));
		} else {
			support2.setText("--");
		}

	}

	@Override
	protected boolean consumeEvent(ScreenFunction source, ScreenEvent.ScreenEventType type, Object data) {

		// event of stock symbol
		if (type == ScreenEvent.ScreenEventType.OnStock) {
			// consume to store
			if (data != null) {

				// get paged list
				@SuppressWarnings("unchecked")
				PagedList<Symbol> stockList = (PagedList<Symbol>) data;

				// not link-able screen
				if (!screen.canLink(this, source)) {
					// need clone
					stockSubscription = stockList.copy();
				} else {
					stockSubscription = stockList;
				}
			}
			// event consumed
			return true;
		}

		return false;
	}

	@Override
	protected View hideKeyboard() {

		// inflate root layout
		View root = LayoutInflater.from(screen.activity).inflate(
				R.layout.function_2031_p5, container, false);

		// quick view panel
		quoteValue1 = (TextView) root.findViewById(R.id.tv_b1_value1);
		quoteValue2 = (TextView) root.findViewById(R.id.tv_b1_value2);
		quoteValue3 = (TextView) root.findViewById(R.id.tv_b1_value3);
		quoteValue4 = (TextView) root.findViewById(R.id.tv_b1_value4);
		quoteValue5 = (TextView) root.findViewById(R.id.tv_b1_value5);
		quoteValue6 = (TextView) root.findViewById(R.id.tv_b1_value6);
		quoteValue7 = (TextView) root.findViewById(R.id.tv_b1_value7);
		quoteValue8 = (TextView) root.findViewById(R.id.tv_b1_value8);
		quoteValue9 = (TextView) root.findViewById(R.id.tv_b1_value9);
		quoteValue10 = (TextView) root.findViewById(R.id.tv_b1_value10);

		percentValue1 = (TextView) root.findViewById(R.id.tv_b2_value1);
		percentValue2 = (TextView) root.findViewById(R.id.tv_b2_value2);
		percentValue3 = (TextView) root.findViewById(R.id.tv_b2_value3);
		percentValue4 = (TextView) root.findViewById(R.id.tv_b2_value4);
		percentValue5 = (TextView) root.findViewById(R.id.tv_b2_value5);

		resistance3 = (TextView) root.findViewById(R.id.tv_b3_value1);
		resistance2 = (TextView) root.findViewById(R.id.tv_b3_value2);
		pivot = (TextView) root.findViewById(R.id.tv_b3_value3);
		support1 = (TextView) root.findViewById(R.id.tv_b3_value4);
		support2 = (TextView) root.findViewById(R.id.tv_b3_value5);

		// indicator button
		indicatorLabel = (TextView) root.findViewById(R.id.tv_b3_indicator);
		indicatorButton = (Button) root.findViewById(R.id.btn_b3_indicator);
		calendarButton = (Button) root.findViewById(R.id.btn_x_calendar);

		// add event handler
		indicatorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// increase index
				indicatorIndex++;
				// switch to change label
				if (indicatorIndex == 1) {
					indicatorIndex = 2;
				}
				if (indicatorIndex > 2) {
					indicatorIndex = 0;
				}
				// repaint all indicator
				refreshIndicators();
			}
		});
		// add event handler
		calendarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// url for calendar basic thai / english ONLY
					String url;
					// switch language code
					if (AppConfig.languageCode.equalsIgnoreCase("th")) {
						// in thai
						url = String.format("%s/AnywhereDoor.aspx?Key=4&Language=th&Country=TH",
								AppConfig.webBaseUrl);
					} else {
						// in english
						url = String.format("%s/AnywhereDoor.aspx?Key=4&Language=en&Country=US",
								AppConfig.webBaseUrl);
					}
					// start web instance
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// Any exception thrown while building the URL or starting the viewer activity
					// is shown in an error dialog instead of escaping the click handler.
					screen.activity.startActivity(intent);
				} catch (Exception e) {
					Dialogs.showErrorDialog(screen.activity, null, e.getMessage(), null);
				}
			}
		});

		return root;

	}

	@Override
	protected void destroy() {
		// load quote for the current stock
		if (stockSubscription != null) {

			// fetch current item
			stockSubscription.current(new PagedList.ItemCallback() {

				@Override
				public void onItem(Object item) {
					// get token item
					Symbol symbol = (Symbol) item;
					// check quote need retrive
					if (symbol != null && (!loaded || !symbol.equals(currentSymbol))) {
						// reset displayed quote
						clearQuotes();
						// remember requested symbol
						currentSymbol = symbol;
						// create packet & send request summary
						summaryRequest.send(PositionMessage2.encode(symbol), new SummaryResponseListener(PivotPointScreen.this));
						// create packet & send request quote
						quoteRequest.send(QuoteListMessage2.encode(new Symbol[] { symbol }), new QuoteResponseListener(PivotPointScreen.this));
					}
				}
			});
		}
	}

	@Override
	protected void getLayoutWidth() {
		// cancel quote request if pending
		cancelRequests();
	}

	@Override
	public void getFlags() {
		// cancel quote request if pending
		cancelRequests();
	}

	/**
	 * clear quote to initial state 
	 */
	public void clearQuotes() {
		// clear symbol
		this.currentSymbol = null;
		// The quote listener drops replies while currentSymbol is null and the summary listener
		// drops them while currentQuote is null. Clearing both also stops refreshIndicators from
		// computing levels.
		this.currentQuote = null;
		// reset request
		quoteRequest.reset();
		summaryRequest.reset();
		// clear text
		quoteValue1.setText("");
		quoteValue2.setText("");
		quoteValue3.setText("");
		quoteValue4.setText("");
		quoteValue5.setText("");
		quoteValue6.setText("");
		quoteValue7.setText("");
		quoteValue8.setText("");
		quoteValue9.setText("");
		quoteValue10.setText("");
		percentValue1.setText("");
		percentValue2.setText("");
		percentValue3.setText("");
		percentValue4.setText("");
		percentValue5.setText("");
		resistance3.setText("");
		resistance2.setText("");
		pivot.setText("");
		support1.setText("");
		support2.setText("");
	}

}
