/*
 * Shows a quote for one symbol. bindStock sends three requests (a tick record, a summary flag
 * record and the quote detail) and fills the price, change, percent, high, low, ceiling, floor and
 * average views and the symbol text from the replies. Each reply is decoded on a worker
 * (runOnWorkerThread or WorkerPool) and applied with runOnUiThread only if its symbol still equals
 * key, so replies for an earlier symbol are dropped. The quote reply sets the shared quote field.
 * The tick and summary replies patch that same object and redraw, and do nothing while it is null.
 * pause stops the requests, and resume and reload re-send them for the current key.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.EditText;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.component.MaskTextView;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.component.BestFiveTick;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.AccountDetailMessage;
import com.teltanor.etrade.th.records.PositionMessage2;
import com.teltanor.etrade.th.records.QuoteMessage2;
import com.teltanor.etrade.th.records.KmmRequest.ResponseListener;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.List;

public final class QuoteDetailPanel {
	private View view;
	/**
	 * Owning function; it supplies the activity, the screen type and the worker runner used by the
	 * replies.
	 */
	ScreenFunction screen;

	/**
	 * Shows the plain symbol text at first, then the quote name with any tags once a reply has
	 * drawn.
	 */
	private EditText symbolEdit;

	private MaskTextView dealPriceView;
	private MaskTextView changeView;
	private MaskTextView changeRangeView;
	private MaskTextView avgView;

	private MaskTextView highView;
	private MaskTextView lowView;
	private MaskTextView ceilView;
	private MaskTextView floorView;

	private BestFiveTick bestFiveTick;

	/**
	 * There is one fetcher per request type. All three are reset on pause and when a null symbol
	 * is bound.
	 */
	private AccountDetailMessage quoteFetcher;
	private PositionMessage2 tickFetcher;
	private QuoteMessage2 summaryFetcher;

	/**
	 * Latest quote detail for key. bindStock sets it to null, and it stays null until a matching
	 * quote reply arrives. Tick and summary replies then change its fields in place.
	 */
	AccountDetailMessage.AccountDetail quote;
	/**
	 * Symbol currently bound. Every reply is compared with it, and reload binds it again.
	 */
	Symbol key;

	public QuoteDetailPanel(ScreenFunction screen, View view) {
		this.screen = screen;
		this.view = view;

		// All three fetchers are built from the owning screen's activity and screen type.
		quoteFetcher = new AccountDetailMessage(screen.screen2.activity,
				screen.screen2.screenType);
		tickFetcher = new PositionMessage2(screen.screen2.activity,
				screen.screen2.screenType);
		summaryFetcher = new QuoteMessage2(screen.screen2.activity,
				screen.screen2.screenType);

		// Views are looked up once. A missing id leaves a null field, and a later call on it
		// throws.
		symbolEdit = (EditText) this.view.findViewById(R.id.et_symbol);
		dealPriceView = (MaskTextView) this.view.findViewById(R.id.tv_dealprice);
		changeView = (MaskTextView) this.view.findViewById(R.id.tv_change);
		changeRangeView = (MaskTextView) this.view.findViewById(R.id.tv_change_range);
		avgView = (MaskTextView) this.view.findViewById(R.id.tv_avg);

		highView = (MaskTextView) this.view.findViewById(R.id.tv_high);
		lowView = (MaskTextView) this.view.findViewById(R.id.tv_low);
		ceilView = (MaskTextView) this.view.findViewById(R.id.tv_ceil);
		floorView = (MaskTextView) this.view.findViewById(R.id.tv_floor);

		bestFiveTick = (BestFiveTick) this.view.findViewById(R.id.best5tick);
		// The tick ladder receives the owning function here and receives the symbol later in
		// bindStock.
		bestFiveTick.setFunction(screen);
	}

	private void setSymbolText(String text) {
		symbolEdit.setText(text);
	}

	private void clearDisplay() {
		// Auto masking is turned off before blanking and only the quote reply turns it back on, so
		// it stays off until a matched quote has been drawn.
		setAutoMask(false);
		dealPriceView.setText("");
		changeView.setText("");
		changeRangeView.setText("");
		avgView.setText("");
		highView.setText("");
		lowView.setText("");
		ceilView.setText("");
		floorView.setText("");
		// Clears the tick ladder together with the price views.
		bestFiveTick.clearData();
	}

	/**
	 * Re-sends the requests for the current symbol via reload(), which also rebinds the tick ladder.
	 */
	public final void resume() {
		reload();
	}

	public final void bindStock(final Symbol key) {
		// quote is cleared first, so tick and summary replies that arrive before the new quote
		// reply are dropped, not queued.
		this.key = key;
		this.quote = null;
		// A null key blanks the symbol text and views and resets the fetchers. The ladder's data
		// is cleared, but setStock is not called.
		if (key == null) {
			setSymbolText("");
			clearDisplay();
			quoteFetcher.reset();
			tickFetcher.reset();
			summaryFetcher.reset();
			return;
		}

		// The symbol text starts as the key text; the first drawing reply replaces it with the
		// quote name and any tags.
		setSymbolText(key.text);
		clearDisplay();

		// Requests are sent in the order tick, summary, quote, but replies may arrive in any
		// order; only replies that come after the quote reply change the display.
		tickFetcher.send(PositionMessage2.encode(key),
				new ResponseListener() {
					@Override
					public void onResult(final Packet packet) {
						// The payload is decoded off the UI thread, and the views are then changed
						// inside runOnUiThread, as Android requires.
						screen.screen2.runOnWorkerThread(new Runnable() {
							public void run() {
								final PositionMessage2.PositionRecord record = PositionMessage2.decode(packet.payload);
								screen.screen2.activity
										.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// Without a quote there is nothing to patch, so this
												// tick is lost until the next bind or reload.
												if (quote == null)
													return;

												// The reply's type and orderNo form the symbol it
												// belongs to. A mismatch means key has changed since
												// the request was sent.
												Symbol target = new Symbol(
														record.type,
														record.orderNo);
												if (!target.equals(QuoteDetailPanel.this.key))
													return;

												// A flag of -1 replaces the reference prices and
												// zeroes the trade fields and the status bit sets.
												// Any other flag updates only cost, avgPrice, highPrice and
												// lowPrice.
												if (record.flag == -1) {
													// Example: flag -1 with count 1000, volume 1100 and
													// bid 900 gives refPrice 1000, ceiling 1100, floor
													// 900 and cost 0, so the price drawn below falls
													// back to 1000 in the flat colour.
													quote.refPrice = record.count;
													quote.ceilingPrice = record.volume;
													quote.floorPrice = record.bid;
													quote.cost = 0;
													quote.avgPrice = 0;
													quote.highPrice = 0;
													quote.lowPrice = 0;
													quote.statusFlags = 0;
													quote.exFlags = 0;
												} else {
													// Here count becomes cost. For example, a count of
													// 1050 against refPrice 1000 draws a change of 50
													// below.
													quote.cost = record.count;
													quote.avgPrice = record.unitCount;
													quote.highPrice = record.volume;
													quote.lowPrice = record.bid;
												}
												if (quote != null) {
													// From here on the drawing reads only the patched
													// quote. The summary and quote handlers repeat the
													// same steps, so a change to a display rule has to
													// be made in all three.
													AccountDetailMessage.AccountDetail detail = quote;

													// A cost of 0 means there is no trade yet, so the
													// reference price is shown in its place. The change
													// is then 0 and the colour stays priceFlatColor.
													int dealPrice = detail.cost == 0 ? detail.refPrice
															: detail.cost;
													int dealPriceColor = AppConfig.priceFlatColor;
													// The colour compares the shown price with refPrice. A
													// refPrice of 0 takes precedence and gives priceNoRefColor.
													if (detail.refPrice == 0)
														dealPriceColor = AppConfig.priceNoRefColor;
													else if (dealPrice > detail.refPrice)
														dealPriceColor = AppConfig.priceUpColor;
													else if (dealPrice < detail.refPrice)
														dealPriceColor = AppConfig.priceDownColor;

													// The price is formatted with the quote's decimals.
													// If both cost and refPrice are 0, a 0 is formatted
													// and shown in priceNoRefColor.
													dealPriceView
															.setText(PriceFormatter
																	.formatPrice(
																			dealPrice,
																			detail.decimals));
													dealPriceView
															.setTextColor(dealPriceColor);

													// Change and percent are left blank when refPrice is 0,
													// which also keeps the division below from hitting
													// zero.
													if (detail.refPrice != 0) {
														// Example: dealPrice 1050 and refPrice 1000 give a
														// change of 50. The text is the formatted absolute
														// value 50 with the first glyph prefix. A price of
														// 950 puts the second glyph before the same 50, and
														// a change of 0 gets no prefix.
														int change = dealPrice
																- detail.refPrice;
														String changeText = PriceFormatter
																.formatPrice(
																		Math.abs(change),
																		detail.decimals);
														if (change > 0)
															changeText = "\u25B2"
																	+ changeText;
														else if (change < 0)
															changeText = "\u25BC"
																	+ changeText;
														// The change and the percent share the price colour,
														// so all three always agree.
														changeView
																.setText(changeText);
														changeView
																.setTextColor(dealPriceColor);
													} else
														changeView.setText("");

													if (detail.refPrice != 0) {
														int change = dealPrice
																- detail.refPrice;
														// The float cast keeps 50 / 1000 from truncating to
														// 0. For example, 50 / 1000 * 100 gives 5.0, which
														// is shown as format2Decimals of 5.0 plus '%' with a
														// leading '+'. For 950 the result is -5.0 and no '+'
														// is added, so any minus sign comes from the
														// formatter.
														float changeRange = detail.refPrice == 0 ? 0
																: (float) change
																		/ Math.abs(detail.refPrice) * 100f;
														String changeRangeText = AppConfig.format2Decimals
																.format(changeRange)
																+ "%";
														if (change > 0)
															changeRangeText = "+"
																	+ changeRangeText;

														changeRangeView
																.setText(changeRangeText);
														changeRangeView
																.setTextColor(dealPriceColor);
													} else
														changeRangeView
																.setText("");

													// The high, low, ceil and floor fields each follow
													// the same rule. A value of 0 is blank and neutral,
													// otherwise it is coloured against refPrice.
													int highColor = AppConfig.priceFlatColor;
													// refPrice 0 is checked first, so the no-reference
													// colour wins even when highPrice is 0 and its text
													// is blank.
													if (detail.refPrice == 0)
														highColor = AppConfig.priceNoRefColor;
													else if (detail.highPrice == 0)
														highColor = AppConfig.priceFlatColor;
													else if (detail.highPrice > detail.refPrice)
														highColor = AppConfig.priceUpColor;
													else if (detail.highPrice < detail.refPrice)
														highColor = AppConfig.priceDownColor;

													highView.setText(detail.highPrice != 0 ? PriceFormatter.formatPrice(detail.highPrice, detail.decimals) : "");
													highView.setTextColor(highColor);

													// Low is coloured by the same order of checks as
													// high.
													int lowColor = AppConfig.priceFlatColor;
													if (detail.refPrice == 0)
														lowColor = AppConfig.priceNoRefColor;
													else if (detail.lowPrice == 0)
														lowColor = AppConfig.priceFlatColor;
													else if (detail.lowPrice > detail.refPrice)
														lowColor = AppConfig.priceUpColor;
													else if (detail.lowPrice < detail.refPrice)
														lowColor = AppConfig.priceDownColor;

													lowView.setText(detail.lowPrice != 0 ? PriceFormatter.formatPrice(detail.lowPrice, detail.decimals) : "");
													lowView.setTextColor(lowColor);

													// A ceiling equal to refPrice keeps priceFlatColor,
													// since neither strict comparison holds. The same
													// applies to the floor below.
													int ceilColor = AppConfig.priceFlatColor;
													if (detail.refPrice == 0)
														ceilColor = AppConfig.priceNoRefColor;
													else if (detail.ceilingPrice == 0)
														ceilColor = AppConfig.priceFlatColor;
													else if (detail.ceilingPrice > detail.refPrice)
														ceilColor = AppConfig.priceUpColor;
													else if (detail.ceilingPrice < detail.refPrice)
														ceilColor = AppConfig.priceDownColor;

													ceilView.setText(detail.ceilingPrice != 0 ? PriceFormatter.formatPrice(detail.ceilingPrice, detail.decimals) : "");
													ceilView.setTextColor(ceilColor);

													// A zero floor is blank and flat only when refPrice
													// is non-zero; otherwise it takes priceNoRefColor.
													int floorColor = AppConfig.priceFlatColor;
													if (detail.refPrice == 0)
														floorColor = AppConfig.priceNoRefColor;
													else if (detail.floorPrice == 0)
														floorColor = AppConfig.priceFlatColor;
													else if (detail.floorPrice > detail.refPrice)
														floorColor = AppConfig.priceUpColor;
													else if (detail.floorPrice < detail.refPrice)
														floorColor = AppConfig.priceDownColor;

													floorView.setText(detail.floorPrice != 0 ? PriceFormatter.formatPrice(detail.floorPrice, detail.decimals) : "");
													floorView.setTextColor(floorColor);

													// Average and refPrice are decoded with the same decimals
													// argument so the comparison is made in consistent
													// units.
													double avg = PriceFormatter
															.decodePrice(
																	detail.avgPrice,
																	detail.decimals);
													double priceValue = PriceFormatter
															.decodePrice(
																	detail.refPrice,
																	detail.decimals);

													int avgColor = AppConfig.priceFlatColor;
													// Average stays priceFlatColor when avgPrice is 0, even if
													// refPrice is 0.
													if (detail.avgPrice != 0) {
														if (detail.refPrice == 0)
															avgColor = AppConfig.priceNoRefColor;
														else if (avg > priceValue)
															avgColor = AppConfig.priceUpColor;
														else if (avg < priceValue)
															avgColor = AppConfig.priceDownColor;
													}

													// The average text is blank when avgPrice is 0,
													// independent of refPrice.
													avgView.setText(detail.avgPrice != 0 ? PriceFormatter.formatPrice(detail.avgPrice, detail.decimals) : "");
													avgView.setTextColor(avgColor);

													// status flags appended to the symbol name
													List<String> options = new ArrayList<String>();
													// Bits of statusFlags map to short tags in a fixed
													// order. Bits above 0x80 are ignored.
													if ((detail.statusFlags & 1) > 0)
														options.add("H");
													if ((detail.statusFlags & 2) > 0)
														options.add("SP");
													if ((detail.statusFlags & 4) > 0)
														options.add("NP");
													if ((detail.statusFlags & 8) > 0)
														options.add("NR");
													if ((detail.statusFlags & 0x10) > 0)
														options.add("NC");
													if ((detail.statusFlags & 0x20) > 0)
														options.add("CM");
													if ((detail.statusFlags & 0x40) > 0)
														options.add("ST");
													if ((detail.statusFlags & 0x80) > 0)
														options.add("C");

													// Bits of exFlags follow the statusFlags tags. Bits
													// above 0x800 are ignored.
													if ((detail.exFlags & 1) > 0)
														options.add("XD");
													if ((detail.exFlags & 2) > 0)
														options.add("XR");
													if ((detail.exFlags & 4) > 0)
														options.add("XW");
													if ((detail.exFlags & 8)  > 0)
														options.add("XS");
													if ((detail.exFlags & 0x10) > 0)
														options.add("XT");
													if ((detail.exFlags & 0x20) > 0)
														options.add("XA");
													if ((detail.exFlags & 0x40) > 0)
														options.add("XN");
													if ((detail.exFlags & 0x80) > 0)
														options.add("XB");
													if ((detail.exFlags & 0x100) > 0)
														options.add("XI");
													if ((detail.exFlags & 0x200) > 0)
														options.add("XP");
													if ((detail.exFlags & 0x400) > 0)
														options.add("XE");
													if ((detail.exFlags & 0x800) > 0)
														options.add("XM");

													// A NUL or blank trade flag adds no tag.
													if (detail.tradeFlag != '\0' && detail.tradeFlag != ' ')
														options.add("t" + detail.tradeFlag);

													// The loop joins the tags with commas. For H, NP, XD
													// and tA it builds H, then H,NP, then H,NP,XD, then
													// H,NP,XD,tA.
													String description = "";
													for (int i = 0; i < options
															.size(); i++) {
														description = i == 0 ? ""
																: description
																		+ ",";
														description += options
																.get(i);
													}
													// With no tags the symbol text is the bare name.
													// Otherwise it is the name followed by the joined
													// tags in parentheses, for example name (H,NP).
													if (description
															.equals(""))
														setSymbolText(detail.name);
													else {
														description = detail.name
																+ " ("
																+ description
																+ ")";
														setSymbolText(description);
													}
												}
											}
										});
							}
						});
					}

					// Nothing happens when the tick request finishes; all work is done in
					// onResult.
					@Override
					public void onFinish() {
					}
				});

		// The summary reply replaces only statusFlags and then re-renders every field from the patched
		// quote.
		summaryFetcher.send(QuoteMessage2.encode(key), new ResponseListener() {
			@Override
			public void onResult(final Packet packet) {
				// Decoded through runOnWorkerThread like the tick reply and applied on the UI
				// thread.
				screen.screen2.runOnWorkerThread(new Runnable() {
					public void run() {
						final QuoteMessage2.QuoteRecord record = QuoteMessage2.decode(packet.payload);
						screen.screen2.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A summary reply that arrives before the quote reply is dropped,
								// so its flag only appears after a reload that receives it again.
								if (quote == null)
									return;

								// The symbol is built from type and orderNo, as in the tick reply,
								// and compared with key.
								Symbol target = new Symbol(record.type, record.orderNo);
								if (!target.equals(QuoteDetailPanel.this.key))
									return;

								// Overwrites whatever statusFlags the quote or tick reply had set.
								quote.statusFlags = record.flag;
								if (quote != null) {
									AccountDetailMessage.AccountDetail detail = quote;

									// The drawing below matches the tick handler step for step.
									int dealPrice = detail.cost == 0 ? detail.refPrice
											: detail.cost;
									int dealPriceColor = AppConfig.priceFlatColor;
									if (detail.refPrice == 0)
										dealPriceColor = AppConfig.priceNoRefColor;
									else if (dealPrice > detail.refPrice)
										dealPriceColor = AppConfig.priceUpColor;
									else if (dealPrice < detail.refPrice)
										dealPriceColor = AppConfig.priceDownColor;

									dealPriceView
											.setText(PriceFormatter
													.formatPrice(
															dealPrice,
															detail.decimals));
									dealPriceView
											.setTextColor(dealPriceColor);

									// This branch only runs for a non-zero refPrice, so the
									// percent below never divides by zero.
									if (detail.refPrice != 0) {
										int change = dealPrice
												- detail.refPrice;
										String changeText = PriceFormatter
												.formatPrice(
														Math.abs(change),
														detail.decimals);
										if (change > 0)
											changeText = "\u25B2"
													+ changeText;
										else if (change < 0)
											changeText = "\u25BC"
													+ changeText;
										changeView
												.setText(changeText);
										changeView
												.setTextColor(dealPriceColor);
									} else
										changeView.setText("");

									if (detail.refPrice != 0) {
										int change = dealPrice
												- detail.refPrice;
										float changeRange = detail.refPrice == 0 ? 0
												: (float) change
														/ Math.abs(detail.refPrice) * 100f;
										String changeRangeText = AppConfig.format2Decimals
												.format(changeRange)
												+ "%";
										if (change > 0)
											changeRangeText = "+"
													+ changeRangeText;

										changeRangeView
												.setText(changeRangeText);
										changeRangeView
												.setTextColor(dealPriceColor);
									} else
										changeRangeView
												.setText("");

									// The checks run in the same order as in the other handlers:
									// refPrice 0 first, then a zero value, then above or below.
									int highColor = AppConfig.priceFlatColor;
									if (detail.refPrice == 0)
										highColor = AppConfig.priceNoRefColor;
									else if (detail.highPrice == 0)
										highColor = AppConfig.priceFlatColor;
									else if (detail.highPrice > detail.refPrice)
										highColor = AppConfig.priceUpColor;
									else if (detail.highPrice < detail.refPrice)
										highColor = AppConfig.priceDownColor;

									highView.setText(detail.highPrice != 0 ? PriceFormatter
											.formatPrice(detail.highPrice,
													detail.decimals) : "");
									highView.setTextColor(highColor);

									int lowColor = AppConfig.priceFlatColor;
									if (detail.refPrice == 0)
										lowColor = AppConfig.priceNoRefColor;
									else if (detail.lowPrice == 0)
										lowColor = AppConfig.priceFlatColor;
									else if (detail.lowPrice > detail.refPrice)
										lowColor = AppConfig.priceUpColor;
									else if (detail.lowPrice < detail.refPrice)
										lowColor = AppConfig.priceDownColor;

									lowView.setText(detail.lowPrice != 0 ? PriceFormatter
											.formatPrice(detail.lowPrice,
													detail.decimals) : "");
									lowView.setTextColor(lowColor);

									int ceilColor = AppConfig.priceFlatColor;
									if (detail.refPrice == 0)
										ceilColor = AppConfig.priceNoRefColor;
									else if (detail.ceilingPrice == 0)
										ceilColor = AppConfig.priceFlatColor;
									else if (detail.ceilingPrice > detail.refPrice)
										ceilColor = AppConfig.priceUpColor;
									else if (detail.ceilingPrice < detail.refPrice)
										ceilColor = AppConfig.priceDownColor;

									ceilView.setText(detail.ceilingPrice != 0 ? PriceFormatter
											.formatPrice(detail.ceilingPrice,
													detail.decimals) : "");
									ceilView.setTextColor(ceilColor);

									int floorColor = AppConfig.priceFlatColor;
									if (detail.refPrice == 0)
										floorColor = AppConfig.priceNoRefColor;
									else if (detail.floorPrice == 0)
										floorColor = AppConfig.priceFlatColor;
									else if (detail.floorPrice > detail.refPrice)
										floorColor = AppConfig.priceUpColor;
									else if (detail.floorPrice < detail.refPrice)
										floorColor = AppConfig.priceDownColor;

									floorView.setText(detail.floorPrice != 0 ? PriceFormatter
											.formatPrice(detail.floorPrice,
													detail.decimals) : "");
									floorView.setTextColor(floorColor);

									// Both values are decoded with the same decimals before the
									// comparison.
									double avg = PriceFormatter
											.decodePrice(detail.avgPrice, detail.decimals);
									double priceValue = PriceFormatter
											.decodePrice(detail.refPrice, detail.decimals);

									int avgColor = AppConfig.priceFlatColor;
									if (detail.avgPrice != 0) {
										if (detail.refPrice == 0)
											avgColor = AppConfig.priceNoRefColor;
										else if (avg > priceValue)
											avgColor = AppConfig.priceUpColor;
										else if (avg < priceValue)
											avgColor = AppConfig.priceDownColor;
									}

									avgView.setText(detail.avgPrice != 0 ? PriceFormatter
											.formatPrice(detail.avgPrice, detail.decimals) : "");
									avgView.setTextColor(avgColor);

									// status flags appended to the symbol name
									List<String> options = new ArrayList<String>();
									// These tags use the statusFlags just written from the summary
									// record. exFlags still come from the quote reply or from a
									// tick with flag -1.
									if ((detail.statusFlags & 1) > 0)
										options.add("H");
									if ((detail.statusFlags & 2) > 0)
										options.add("SP");
									if ((detail.statusFlags & 4) > 0)
										options.add("NP");
									if ((detail.statusFlags & 8) > 0)
										options.add("NR");
									if ((detail.statusFlags & 0x10) > 0)
										options.add("NC");
									if ((detail.statusFlags & 0x20) > 0)
										options.add("CM");
									if ((detail.statusFlags & 0x40) > 0)
										options.add("ST");
									if ((detail.statusFlags & 0x80) > 0)
										options.add("C");

									if ((detail.exFlags & 1) > 0)
										options.add("XD");
									if ((detail.exFlags & 2) > 0)
										options.add("XR");
									if ((detail.exFlags & 4) > 0)
										options.add("XW");
									if ((detail.exFlags & 8) > 0)
										options.add("XS");
									if ((detail.exFlags & 0x10) > 0)
										options.add("XT");
									if ((detail.exFlags & 0x20) > 0)
										options.add("XA");
									if ((detail.exFlags & 0x40) > 0)
										options.add("XN");
									if ((detail.exFlags & 0x80) > 0)
										options.add("XB");
									if ((detail.exFlags & 0x100) > 0)
										options.add("XI");
									if ((detail.exFlags & 0x200) > 0)
										options.add("XP");
									if ((detail.exFlags & 0x400) > 0)
										options.add("XE");
									if ((detail.exFlags & 0x800) > 0)
										options.add("XM");

									// Example: a tradeFlag of 'A' adds the tag tA; NUL or a space
									// adds nothing.
									if (detail.tradeFlag != '\0'
											&& detail.tradeFlag != ' ')
										options.add("t"
												+ detail.tradeFlag);

									// The tags are joined and wrapped exactly as in the tick
									// handler.
									String description = "";
									for (int i = 0; i < options
											.size(); i++) {
										description = i == 0 ? ""
												: description
														+ ",";
										description += options
												.get(i);
									}
									if (description
											.equals(""))
										setSymbolText(detail.name);
									else {
										description = detail.name
												+ " ("
												+ description
												+ ")";
										setSymbolText(description);
									}
								}
							}
						});
					}
				});
			}

			// Nothing happens when the summary request finishes.
			@Override
			public void onFinish() {
			}
		});

		// The quote reply is parsed on WorkerPool rather than runOnWorkerThread, and then applied
		// on the UI thread.
		quoteFetcher.send(AccountDetailMessage.encode(0, key), new ResponseListener() {
			@Override
			public void onResult(final Packet packet) {
				WorkerPool.execute(new Runnable() {
					@Override
					public void run() {
						final AccountDetailMessage.AccountList accounts = AccountDetailMessage.parse(packet.payload);
						screen.screen2.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// An empty list leaves quote null, so later tick and summary
								// replies keep being dropped.
								if (accounts.accounts.isEmpty()) return;
								// Only the first entry of the list is used.
								AccountDetailMessage.AccountDetail received = accounts.accounts.get(0);

								// This reply's symbol is built from kind and name, not from type
								// and orderNo as in the other two replies.
								Symbol target = new Symbol(received.kind, received.name);
								if (!target.equals(QuoteDetailPanel.this.key))
									return;

								// Setting quote here is what lets the tick and summary handlers
								// start patching and redrawing.
								quote = received;
								if (quote != null) {
									AccountDetailMessage.AccountDetail detail = quote;

									// If there is no trade yet (cost 0), the reference price is
									// shown. For example, cost 0 and refPrice 1000 show 1000, a
									// change of 0 with no glyph, and 0 percent, all in the flat
									// colour.
									int dealPrice = detail.cost == 0 ? detail.refPrice
											: detail.cost;
									int dealPriceColor = AppConfig.priceFlatColor;
									if (detail.refPrice == 0)
										dealPriceColor = AppConfig.priceNoRefColor;
									else if (dealPrice > detail.refPrice)
										dealPriceColor = AppConfig.priceUpColor;
									else if (dealPrice < detail.refPrice)
										dealPriceColor = AppConfig.priceDownColor;

									dealPriceView
											.setText(PriceFormatter
													.formatPrice(
															dealPrice,
															detail.decimals));
									dealPriceView
											.setTextColor(dealPriceColor);

									if (detail.refPrice != 0) {
										int change = dealPrice
												- detail.refPrice;
										String changeText = PriceFormatter
												.formatPrice(
														Math.abs(change),
														detail.decimals);
										if (change > 0)
											changeText = "\u25B2"
													+ changeText;
										else if (change < 0)
											changeText = "\u25BC"
													+ changeText;
										changeView
												.setText(changeText);
										changeView
												.setTextColor(dealPriceColor);
									} else
										changeView.setText("");

									// Example of a fall: cost 980 and refPrice 1000 give a change
									// of -20, drawn as the second glyph before the formatted 20,
									// and a percent of -2.0 with no '+'.
									if (detail.refPrice != 0) {
										int change = dealPrice
												- detail.refPrice;
										float changeRange = detail.refPrice == 0 ? 0
												: (float) change
														/ Math.abs(detail.refPrice) * 100f;
										String changeRangeText = AppConfig.format2Decimals
												.format(changeRange)
												+ "%";
										if (change > 0)
											changeRangeText = "+"
													+ changeRangeText;

										changeRangeView
												.setText(changeRangeText);
										changeRangeView
												.setTextColor(dealPriceColor);
									} else
										changeRangeView
												.setText("");

									// High, low, ceiling and floor are drawn from this quote reply
									// alone; later ticks may overwrite them.
									int highColor = AppConfig.priceFlatColor;
									if (detail.refPrice == 0)
										highColor = AppConfig.priceNoRefColor;
									else if (detail.highPrice == 0)
										highColor = AppConfig.priceFlatColor;
									else if (detail.highPrice > detail.refPrice)
										highColor = AppConfig.priceUpColor;
									else if (detail.highPrice < detail.refPrice)
										highColor = AppConfig.priceDownColor;

									highView.setText(detail.highPrice != 0 ? PriceFormatter
											.formatPrice(detail.highPrice,
													detail.decimals) : "");
									highView.setTextColor(highColor);

									int lowColor = AppConfig.priceFlatColor;
									if (detail.refPrice == 0)
										lowColor = AppConfig.priceNoRefColor;
									else if (detail.lowPrice == 0)
										lowColor = AppConfig.priceFlatColor;
									else if (detail.lowPrice > detail.refPrice)
										lowColor = AppConfig.priceUpColor;
									else if (detail.lowPrice < detail.refPrice)
										lowColor = AppConfig.priceDownColor;

									lowView.setText(detail.lowPrice != 0 ? PriceFormatter
											.formatPrice(detail.lowPrice,
													detail.decimals) : "");
									lowView.setTextColor(lowColor);

									int ceilColor = AppConfig.priceFlatColor;
									if (detail.refPrice == 0)
										ceilColor = AppConfig.priceNoRefColor;
									else if (detail.ceilingPrice == 0)
										ceilColor = AppConfig.priceFlatColor;
									else if (detail.ceilingPrice > detail.refPrice)
										ceilColor = AppConfig.priceUpColor;
									else if (detail.ceilingPrice < detail.refPrice)
										ceilColor = AppConfig.priceDownColor;

									ceilView.setText(detail.ceilingPrice != 0 ? PriceFormatter
											.formatPrice(detail.ceilingPrice,
													detail.decimals) : "");
									ceilView.setTextColor(ceilColor);

									int floorColor = AppConfig.priceFlatColor;
									if (detail.refPrice == 0)
										floorColor = AppConfig.priceNoRefColor;
									else if (detail.floorPrice == 0)
										floorColor = AppConfig.priceFlatColor;
									else if (detail.floorPrice > detail.refPrice)
										floorColor = AppConfig.priceUpColor;
									else if (detail.floorPrice < detail.refPrice)
										floorColor = AppConfig.priceDownColor;

									floorView.setText(detail.floorPrice != 0 ? PriceFormatter
											.formatPrice(detail.floorPrice,
													detail.decimals) : "");
									floorView.setTextColor(floorColor);

									double avg = PriceFormatter
											.decodePrice(detail.avgPrice,
													detail.decimals);
									double priceValue = PriceFormatter
											.decodePrice(detail.refPrice,
													detail.decimals);

									// An average equal to the decoded refPrice keeps
									// priceFlatColor, as with the other fields.
									int avgColor = AppConfig.priceFlatColor;
									if (detail.avgPrice != 0) {
										if (detail.refPrice == 0)
											avgColor = AppConfig.priceNoRefColor;
										else if (avg > priceValue)
											avgColor = AppConfig.priceUpColor;
										else if (avg < priceValue)
											avgColor = AppConfig.priceDownColor;
									}

									avgView.setText(detail.avgPrice != 0 ? PriceFormatter
											.formatPrice(detail.avgPrice,
													detail.decimals) : "");
									avgView.setTextColor(avgColor);

									// status flags appended to the symbol name
									List<String> options = new ArrayList<String>();
									// The statusFlags here are the ones parsed from the quote
									// reply itself.
									if ((detail.statusFlags & 1) > 0)
										options.add("H");
									if ((detail.statusFlags & 2) > 0)
										options.add("SP");
									if ((detail.statusFlags & 4) > 0)
										options.add("NP");
									if ((detail.statusFlags & 8) > 0)
										options.add("NR");
									if ((detail.statusFlags & 0x10) > 0)
										options.add("NC");
									if ((detail.statusFlags & 0x20) > 0)
										options.add("CM");
									if ((detail.statusFlags & 0x40) > 0)
										options.add("ST");
									if ((detail.statusFlags & 0x80) > 0)
										options.add("C");

									if ((detail.exFlags & 1) > 0)
										options.add("XD");
									if ((detail.exFlags & 2) > 0)
										options.add("XR");
									if ((detail.exFlags & 4) > 0)
										options.add("XW");
									if ((detail.exFlags & 8) > 0)
										options.add("XS");
									if ((detail.exFlags & 0x10) > 0)
										options.add("XT");
									if ((detail.exFlags & 0x20) > 0)
										options.add("XA");
									if ((detail.exFlags & 0x40) > 0)
										options.add("XN");
									if ((detail.exFlags & 0x80) > 0)
										options.add("XB");
									if ((detail.exFlags & 0x100) > 0)
										options.add("XI");
									if ((detail.exFlags & 0x200) > 0)
										options.add("XP");
									if ((detail.exFlags & 0x400) > 0)
										options.add("XE");
									if ((detail.exFlags & 0x800) > 0)
										options.add("XM");

									// The trade flag is read from the quote reply; neither the
									// tick nor the summary handler changes it.
									if (detail.tradeFlag != '\0' && detail.tradeFlag != ' ')
										options.add("t"	+ detail.tradeFlag);

									// An empty tag list leaves description empty, and then only
									// the name is shown.
									String description = "";
									for (int i = 0; i < options.size(); i++) {
										description = i == 0 ? "": description + ",";
										description += options.get(i);
									}
									if (description.equals(""))
										setSymbolText(detail.name);
									else {
										description = detail.name
												+ " ("
												+ description
												+ ")";
										setSymbolText(description);
									}
								}
								// Auto masking is turned back on only after a matching quote reply
								// has drawn. The tick and summary handlers never change it.
								setAutoMask(true);
							}
						});
					}
				});
			}

			// Nothing happens when the quote request finishes.
			@Override
			public void onFinish() {
			}
		});

		// The tick ladder is bound after all three requests have been sent. It uses its own
		// requests, which pause cancels through cancelRequests.
		bestFiveTick.setStock(key);
	}

	/**
	 * Applies one auto-mask setting to all eight price views. The symbol edit and the tick ladder
	 * are not touched.
	 */
	final void setAutoMask(boolean auto) {
		dealPriceView.setAutoMask(auto);
		changeView.setAutoMask(auto);
		changeRangeView.setAutoMask(auto);
		avgView.setAutoMask(auto);
		highView.setAutoMask(auto);
		lowView.setAutoMask(auto);
		ceilView.setAutoMask(auto);
		floorView.setAutoMask(auto);
	}

	/**
	 * Resets the three fetchers and cancels the ladder's requests. key and quote are kept, so
	 * resume can re-send for the same symbol.
	 */
	public final void pause() {
		quoteFetcher.reset();
		tickFetcher.reset();
		summaryFetcher.reset();
		bestFiveTick.cancelRequests();
	}

	/**
	 * Re-runs bindStock with the current key. The views are cleared and quote is set to null
	 * first, so the display stays blank until the new quote reply arrives; a null key just clears.
	 */
	public final void reload() {
		bindStock(this.key);
	}

}
