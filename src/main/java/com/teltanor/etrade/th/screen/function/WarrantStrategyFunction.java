/*
 * Offers five ways to pick warrants, and each one ends in an Open5102 event whose NamedRef pairs a
 * title with a page loader. Five kind buttons switch modes: the chosen kind moves to the first
 * button, and showMode refills either one GridView or a ScrollView for that mode. Hot sectors and
 * strategy groups open a RemotePageSource, while letter ranges, issuers and the search form build
 * an Entry of criteria for a CgPageLoader. The grid adapters read their lists from
 * SessionState.getInstance().transferState each time they are asked. The spinner item lists are
 * copied from the same state once, in the constructor, each with an "All" entry first.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.common.CgPageLoader;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.common.RemotePageSource;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.model.NamedRef;
import com.teltanor.etrade.th.records.DirectoryPacket.GroupEntry;
import com.teltanor.etrade.th.records.DirectoryPacket.LabelEntry;
import com.teltanor.etrade.th.records.DirectoryPacket.SectorEntry;
import com.teltanor.etrade.th.records.DirectoryPacket.TickerEntry;
import com.teltanor.etrade.th.records.PriceRecordCodec.Entry;
import com.teltanor.etrade.th.screen.FunctionScreen;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class WarrantStrategyFunction extends ScreenFunction {
	
	/**
	 * Spinner items for the search form. Index 0 is always the "All" entry, which wraps a null
	 * ticker, so a spinner position can index this list directly.
	 */
	private List<UnderlyingItem> underlyingItems = new ArrayList<UnderlyingItem>();
	private List<IssuerItem> issuerItems = new ArrayList<IssuerItem>();
	/**
	 * The position the underlying spinner starts at and resets to. It is 0 (All) unless the
	 * constructor finds a SET50 ticker.
	 */
	private int defaultUnderlyingIndex = 0;
	/**
	 * The position the issuer spinner starts at and resets to. It is 0 (All) unless the
	 * constructor finds a label with code "13".
	 */
	private int defaultIssuerIndex = 0;
	
	private Button kindButton1;
	private Button kindButton2;
	private Button kindButton3;
	private Button kindButton4;
	private Button kindButton5;
	private GridView gridView;
	private ScrollView scrollView;
	
	public WarrantStrategyFunction(FunctionScreen screen, ViewGroup container) {
		super(screen, container);
		
		// hideKeyboard inflates the layout and already calls showMode. The spinner lists and
		// default indexes are filled only after it returns, so during that first call they are
		// still empty and zero.
		rootView3 = this.hideKeyboard();
		
		// The null entry shows as "All" and stands for no underlying filter.
		underlyingItems.add(new UnderlyingItem(null));
		for (TickerEntry ticker : SessionState.getInstance().transferState.tickers) {
			underlyingItems.add(new UnderlyingItem(ticker));
			if (ticker.text.equals("SET50")) {
				// size() - 1 is the index just added. For example, tickers A, SET50, B give the
				// list All, A, SET50, B and index 2. With several matches the last one wins; with
				// none the index stays 0.
				defaultUnderlyingIndex = underlyingItems.size() -1;
			}
		}
		
		issuerItems.add(new IssuerItem(null));
		for (LabelEntry label : SessionState.getInstance().transferState.labels) {
			issuerItems.add(new IssuerItem(label));
			// Same rule for issuers, matched on the code "13" rather than on the display text.
			if (label.code.equals("13")) {
				defaultIssuerIndex = issuerItems.size() -1;
			}
		}
	}

	@Override
	protected final View hideKeyboard() {
		View view = LayoutInflater.from(screen2.activity).inflate(R.layout.function_5101_main, container2, false);
		this.kindButton1 = (Button)view.findViewById(R.id.btn1);
		this.kindButton2 = (Button)view.findViewById(R.id.btn2);
		this.kindButton3 = (Button)view.findViewById(R.id.btn3);
		this.kindButton4 = (Button)view.findViewById(R.id.btn4);
		this.kindButton5 = (Button)view.findViewById(R.id.btn5);
		
		this.gridView = (GridView)view.findViewById(R.id.grid);
		this.scrollView = (ScrollView)view.findViewById(R.id.scroll);
		
		// The chosen kind moves to the first button, the others follow in order
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public final void onClick(View clicked) {
				// The tag holds the kind number "1" to "5" and moves with the text, so after any
				// swap each button's tag still names the kind it shows. For example, clicking the
				// button tagged "4" leaves buttons 1 to 5 tagged 4, 1, 2, 3, 5.
				String tag = (String)clicked.getTag();
				if (tag.equals("1")) {
					WarrantStrategyFunction.this.kindButton1.setText(R.string.dwstrategy_dwstrategy_kind1);
					WarrantStrategyFunction.this.kindButton1.setTag("1");
					WarrantStrategyFunction.this.kindButton2.setText(R.string.dwstrategy_dwstrategy_kind2);
					WarrantStrategyFunction.this.kindButton2.setTag("2");
					WarrantStrategyFunction.this.kindButton3.setText(R.string.dwstrategy_dwstrategy_kind3);
					WarrantStrategyFunction.this.kindButton3.setTag("3");
					WarrantStrategyFunction.this.kindButton4.setText(R.string.dwstrategy_dwstrategy_kind4);
					WarrantStrategyFunction.this.kindButton4.setTag("4");
					WarrantStrategyFunction.this.kindButton5.setText(R.string.dwstrategy_dwstrategy_kind5);
					WarrantStrategyFunction.this.kindButton5.setTag("5");
				} else if (tag.equals("2")) {
					WarrantStrategyFunction.this.kindButton1.setText(R.string.dwstrategy_dwstrategy_kind2);
					WarrantStrategyFunction.this.kindButton1.setTag("2");
					WarrantStrategyFunction.this.kindButton2.setText(R.string.dwstrategy_dwstrategy_kind1);
					WarrantStrategyFunction.this.kindButton2.setTag("1");
					WarrantStrategyFunction.this.kindButton3.setText(R.string.dwstrategy_dwstrategy_kind3);
					WarrantStrategyFunction.this.kindButton3.setTag("3");
					WarrantStrategyFunction.this.kindButton4.setText(R.string.dwstrategy_dwstrategy_kind4);
					WarrantStrategyFunction.this.kindButton4.setTag("4");
					WarrantStrategyFunction.this.kindButton5.setText(R.string.dwstrategy_dwstrategy_kind5);
					WarrantStrategyFunction.this.kindButton5.setTag("5");
				} else if (tag.equals("3")) {
					WarrantStrategyFunction.this.kindButton1.setText(R.string.dwstrategy_dwstrategy_kind3);
					WarrantStrategyFunction.this.kindButton1.setTag("3");
					WarrantStrategyFunction.this.kindButton2.setText(R.string.dwstrategy_dwstrategy_kind1);
					WarrantStrategyFunction.this.kindButton2.setTag("1");
					WarrantStrategyFunction.this.kindButton3.setText(R.string.dwstrategy_dwstrategy_kind2);
					WarrantStrategyFunction.this.kindButton3.setTag("2");
					WarrantStrategyFunction.this.kindButton4.setText(R.string.dwstrategy_dwstrategy_kind4);
					WarrantStrategyFunction.this.kindButton4.setTag("4");
					WarrantStrategyFunction.this.kindButton5.setText(R.string.dwstrategy_dwstrategy_kind5);
					WarrantStrategyFunction.this.kindButton5.setTag("5");
				} else if (tag.equals("4")) {
					WarrantStrategyFunction.this.kindButton1.setText(R.string.dwstrategy_dwstrategy_kind4);
					WarrantStrategyFunction.this.kindButton1.setTag("4");
					WarrantStrategyFunction.this.kindButton2.setText(R.string.dwstrategy_dwstrategy_kind1);
					WarrantStrategyFunction.this.kindButton2.setTag("1");
					WarrantStrategyFunction.this.kindButton3.setText(R.string.dwstrategy_dwstrategy_kind2);
					WarrantStrategyFunction.this.kindButton3.setTag("2");
					WarrantStrategyFunction.this.kindButton4.setText(R.string.dwstrategy_dwstrategy_kind3);
					WarrantStrategyFunction.this.kindButton4.setTag("3");
					WarrantStrategyFunction.this.kindButton5.setText(R.string.dwstrategy_dwstrategy_kind5);
					WarrantStrategyFunction.this.kindButton5.setTag("5");
				} else if (tag.equals("5")) {
					WarrantStrategyFunction.this.kindButton1.setText(R.string.dwstrategy_dwstrategy_kind5);
					WarrantStrategyFunction.this.kindButton1.setTag("5");
					WarrantStrategyFunction.this.kindButton2.setText(R.string.dwstrategy_dwstrategy_kind1);
					WarrantStrategyFunction.this.kindButton2.setTag("1");
					WarrantStrategyFunction.this.kindButton3.setText(R.string.dwstrategy_dwstrategy_kind2);
					WarrantStrategyFunction.this.kindButton3.setTag("2");
					WarrantStrategyFunction.this.kindButton4.setText(R.string.dwstrategy_dwstrategy_kind3);
					WarrantStrategyFunction.this.kindButton4.setTag("3");
					WarrantStrategyFunction.this.kindButton5.setText(R.string.dwstrategy_dwstrategy_kind4);
					WarrantStrategyFunction.this.kindButton5.setTag("4");
				}
				
				// check --> 1 : Hot DW
				//			 2 : DW Strategy
				//			 3 : DW Alphabetical
				//			 4 : DW by Issuer
				//			 5 : DW Search KIND
				
				showMode(tag);
			}
		};
		
		// kindButton1 gets no listener because it always shows the current kind, so pressing it
		// does nothing.
		kindButton2.setOnClickListener(onClickListener);
		kindButton3.setOnClickListener(onClickListener);
		kindButton4.setOnClickListener(onClickListener);
		kindButton5.setOnClickListener(onClickListener);
					
							
		// The starting mode comes from the first button's tag as the layout sets it.
		showMode((String)kindButton1.getTag());
		return view;
		
	}
	
	private void showMode(String check) {
		// Both containers are cleared first so the rows or search form of the previous mode do not
		// remain. An unknown tag leaves both empty, with their visibility unchanged.
		gridView.setAdapter((ListAdapter)null);
		scrollView.removeAllViews();
		if (check.equals("1")) {
			gridView.setVisibility(View.VISIBLE);
			scrollView.setVisibility(View.GONE);
			// Modes 1 to 3 show one button per row; mode 4 uses two columns for issuers.
			gridView.setNumColumns(1);
			gridView.setAdapter(new HotDwAdapter((byte) 0));
		} else if (check.equals("2")) {
			gridView.setVisibility(View.VISIBLE);
			scrollView.setVisibility(View.GONE);
			gridView.setNumColumns(1);
			gridView.setAdapter(new StrategyAdapter((byte) 0));
		} else if (check.equals("3")) {
			gridView.setVisibility(View.VISIBLE);
			scrollView.setVisibility(View.GONE);
			gridView.setNumColumns(1);
			gridView.setAdapter(new LetterRangeAdapter((byte) 0));
		} else if (check.equals("4")) {
			gridView.setVisibility(View.VISIBLE);
			scrollView.setVisibility(View.GONE);
			gridView.setNumColumns(2);
			gridView.setAdapter(new IssuerAdapter((byte) 0));
		} else if (check.equals("5")) {
			gridView.setVisibility(View.GONE);
			scrollView.setVisibility(View.VISIBLE);
			// Scrolls to the top before the new form is added, so an offset from an earlier visit
			// is not kept.
			scrollView.scrollTo(0, 0);
			buildSearchView();
		}
	}
	
	private void buildSearchView() {
		// The form is inflated fresh on every visit to mode 5, so choices made on an earlier visit
		// are not kept.
		View searchUI = LayoutInflater.from(screen2.activity).inflate(R.layout.function_5101_kind_search, scrollView, false);
		scrollView.addView(searchUI);
		
		// The call/put, maturity, moneyness and gearing spinners get no adapter in this method.
		// The handlers below treat position 0 of each as no filter and map the later positions by
		// number.
		final Spinner underlyingSpinner = (Spinner) searchUI.findViewById(R.id.sp1);
		final Spinner callPutSpinner = (Spinner) searchUI.findViewById(R.id.sp2);
		final Spinner issuerSpinner = (Spinner) searchUI.findViewById(R.id.sp3);
		final Spinner maturitySpinner = (Spinner) searchUI.findViewById(R.id.sp4);
		final Spinner moneynessSpinner = (Spinner) searchUI.findViewById(R.id.sp5);
		final Spinner gearingSpinner = (Spinner) searchUI.findViewById(R.id.sp6);
		Button okButton = (Button)searchUI.findViewById(R.id.btn_ok);
		Button clearButton = (Button)searchUI.findViewById(R.id.btn_clear);
		
		// ArrayAdapter draws each row from UnderlyingItem.toString, so row 0 reads "All" and a
		// selected position matches the same index in underlyingItems.
		ArrayAdapter<UnderlyingItem> spinAdapter1 = new ArrayAdapter<UnderlyingItem>(screen2.activity, android.R.layout.simple_spinner_item, underlyingItems);
		spinAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		underlyingSpinner.setAdapter(spinAdapter1);
		underlyingSpinner.setSelection(defaultUnderlyingIndex);
		
		ArrayAdapter<IssuerItem> spinAdapter2 = new ArrayAdapter<IssuerItem>(screen2.activity, android.R.layout.simple_spinner_item, issuerItems);
		spinAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		issuerSpinner.setAdapter(spinAdapter2);
		issuerSpinner.setSelection(defaultIssuerIndex);
		
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View clicked) {
				// Clear resets the two list spinners to their default indexes and every other
				// spinner to position 0.
				underlyingSpinner.setSelection(defaultUnderlyingIndex);
				callPutSpinner.setSelection(0);
				issuerSpinner.setSelection(defaultIssuerIndex);
				maturitySpinner.setSelection(0);
				moneynessSpinner.setSelection(0);
				gearingSpinner.setSelection(0);
			}
		});
		
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View clicked) {
				// At least an underlying or an issuer must be chosen. With both on All, only an
				// error dialog is shown and nothing is dispatched.
				if (underlyingSpinner.getSelectedItemPosition() == 0 && issuerSpinner.getSelectedItemPosition() == 0) {
					Dialogs.showErrorDialog(screen2.activity, null, 
							screen2.activity.getString(R.string.dwstrategy_dwstrategy_search_input_error), null);
				} else {
					// Each criterion is set only when its spinner is off position 0; otherwise the
					// Entry field keeps the value it was created with.
					Entry criteria = new Entry();
					
					int underlyingPos = underlyingSpinner.getSelectedItemPosition();
					if (underlyingPos != 0) {
						// The spinner position indexes underlyingItems directly because the
						// adapter was built on that list. Kind and code both come from the chosen
						// ticker.
						UnderlyingItem item = underlyingItems.get(underlyingPos);
						criteria.kind = item.entry.kind;
						criteria.code = item.entry.text;
					}
					
					int callPutPos = callPutSpinner.getSelectedItemPosition();
					// Positions 1 and 2 set two different marker values; position 0 leaves marker
					// untouched.
					if (callPutPos == 1) {
						criteria.marker = 0x43;
					} else if (callPutPos == 2) {
						criteria.marker = 0x50;
					}
					
					int issuerPos = issuerSpinner.getSelectedItemPosition();
					if (issuerPos != 0) {
						IssuerItem item = issuerItems.get(issuerPos);
						criteria.label = item.entry.code;
					}
					
					// Positions 1 to 4 map directly to maturity 1 to 4, so the spinner's item order
					// must match the values the codec expects.
					int maturityPos = maturitySpinner.getSelectedItemPosition();
					if (maturityPos == 1) {
						criteria.maturity = 1;
					} else if (maturityPos == 2) {
						criteria.maturity = 2;
					} else if (maturityPos == 3) {
						criteria.maturity = 3;
					} else if (maturityPos == 4) {
						criteria.maturity = 4;
					}
					
					// Positions 1 to 3 map to moneyness; the summary labels these ITM, ATM and OTM in
					// the same order.
					int moneynessPos = moneynessSpinner.getSelectedItemPosition();
					if (moneynessPos == 1) {
						criteria.moneyness = 1;
					} else if (moneynessPos == 2) {
						criteria.moneyness = 2;
					} else if (moneynessPos == 3) {
						criteria.moneyness = 3;
					}
					
					int gearingPos = gearingSpinner.getSelectedItemPosition();
					// Gearing uses the same direct mapping, positions 1 to 4 to values 1 to 4.
					if (gearingPos == 1) {
						criteria.gearing = 1;
					} else if (gearingPos == 2) {
						criteria.gearing = 2;
					} else if (gearingPos == 3) {
						criteria.gearing = 3;
					} else if (gearingPos == 4) {
						criteria.gearing = 4;
					}
					
					// The title summary lists the display text of every spinner not at position 0,
					// in spinner order. The criteria above are built separately, so both blocks
					// must change together when a spinner's items change.
					ArrayList<String> summaryParts = new ArrayList<String>();
					
					int underlyingLabelPos = underlyingSpinner.getSelectedItemPosition();
					if (underlyingLabelPos != 0) {
						summaryParts.add(underlyingSpinner.getItemAtPosition(underlyingLabelPos).toString());
					}
					
					int callPutLabelPos = callPutSpinner.getSelectedItemPosition();
					if (callPutLabelPos != 0) {
						summaryParts.add(callPutSpinner.getItemAtPosition(callPutLabelPos).toString());
					}
					
					int issuerLabelPos = issuerSpinner.getSelectedItemPosition();
					if (issuerLabelPos != 0) {
						summaryParts.add(issuerSpinner.getItemAtPosition(issuerLabelPos).toString());
					}
					
					int maturityLabelPos = maturitySpinner.getSelectedItemPosition();
					if (maturityLabelPos != 0) {
						summaryParts.add(maturitySpinner.getItemAtPosition(maturityLabelPos).toString());
					}
					
					int moneynessLabelPos = moneynessSpinner.getSelectedItemPosition();
					if (moneynessLabelPos != 0) {
						// Moneyness uses fixed text instead of the spinner's own item text.
						if (moneynessLabelPos == 1) {
							summaryParts.add("ITM");
						} else if (moneynessLabelPos == 2) {
							summaryParts.add("ATM");
						} else if (moneynessLabelPos == 3) {
							summaryParts.add("OTM");
						}
					}
					
					int gearingLabelPos = gearingSpinner.getSelectedItemPosition();
					if (gearingLabelPos != 0) {
						// getSelectedItem returns the same item as position gearingLabelPos; its
						// text gets an "Eff.Gearing: " prefix.
						summaryParts.add("Eff.Gearing: " + gearingSpinner.getSelectedItem().toString());
					}
					
					// Join the selected criteria with ", "
					StringBuilder summary = new StringBuilder();
					Iterator partIterator = summaryParts.iterator();
					
					while (partIterator.hasNext()) {
						String part = (String) partIterator.next();
						StringBuilder joined;
						// The first part starts the string, and each later part is appended after
						// ", ". For example, the parts SET50 and ITM give "SET50, ITM".
						if (summary.toString().isEmpty()) {
							joined = new StringBuilder();
							summary = joined.append(part);
						} else {
							joined = new StringBuilder();
							summary = joined.append(summary).append(", ");
							summary = joined.append(part);
						}
					}
					
					CgPageLoader loader = new CgPageLoader(screen2.activity, screen2.screenType, criteria);
					// The title reads "Search - " plus the summary, for example "Search - SET50,
					// ITM". Every NamedRef in this class passes the byte 0 as its last argument.
					NamedRef ref = new NamedRef("Search - " + summary.toString(), loader, (byte) 0);
					// Open5102 is the event every selection path in this class dispatches, always
					// with this function as the source.
					WarrantStrategyFunction.this.dispatchEvent(WarrantStrategyFunction.this, ScreenEventType.Open5102, ref);
				}
			}
		});
	}
	
	/**
	 * Spinner row for one underlying. A null entry is the All choice; the OK handler never reads
	 * it because it skips position 0.
	 */
	final class UnderlyingItem {
		TickerEntry entry;
		
		public UnderlyingItem(TickerEntry entry) {
			this.entry = entry;
		}
		
		public final String toString() {
			if (entry == null)
				return "All";
			return entry.text;
		}
	}
	
	/**
	 * Spinner row for one issuer. The row shows the label text, while the OK handler sends the
	 * entry's code.
	 */
	final class IssuerItem {
		
		LabelEntry entry;
		
		public IssuerItem(LabelEntry entry) {
			this.entry = entry;
		}
		
		public final String toString() {
			if (entry == null)
				return "All";
			return entry.label;
		}
	}
	
	/**
	 * Two-column grid of issuers, read from transferState.labels on every call, so it reflects
	 * that list at the time it is drawn.
	 */
	final class IssuerAdapter extends BaseAdapter {
		private IssuerAdapter() {
		}
		
		public final int getCount() {
			return SessionState.getInstance().transferState.labels.size();
		}

		public final Object getItem(int position) {
			return SessionState.getInstance().transferState.labels.get(position);
		}
		
		public final long getItemId(int position) {
			return (long) position;
		}
		
		public final View getView(int position, View convertView, ViewGroup parent) {
			// A recycled button is reused, with only its text and listener replaced. Size unit 2
			// is scaled pixels, so the text is 14 sp.
			if (convertView == null) {
				Button newButton = new Button(WarrantStrategyFunction.this.screen2.activity);
				convertView = (View) newButton;
				newButton.setTextSize(2, 14.0F);
			}

			final LabelEntry label = (LabelEntry) this.getItem(position);
			Button button = (Button) convertView;
			// Shows the code on the first line and the name on the second.
			button.setText((CharSequence) (label.code + "\n" + label.label));
			// The listener is set on every bind, so a recycled button opens the issuer at its
			// current position, not the one it showed earlier.
			button.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View clicked) {
					Entry criteria = new Entry();
					// Only the issuer criterion is set. The title becomes "Issuer - " plus the
					// code and the name.
					criteria.label = label.code;

					CgPageLoader loader = new CgPageLoader(WarrantStrategyFunction.this.screen2.activity, WarrantStrategyFunction.this.screen2.screenType, criteria);
					String code = label.code;
					String name = label.label;
					NamedRef ref = new NamedRef("Issuer - " + code + " " + name, loader, (byte) 0);
					WarrantStrategyFunction.this.dispatchEvent(WarrantStrategyFunction.this, ScreenEventType.Open5102, ref);
				}
			});
			return (View) button;
			
		}

		IssuerAdapter(byte marker) {
			this();
		}
	}
	
	/**
	 * Four fixed letter ranges. Each one opens a dialog of the underlyings in the matching
	 * pre-split ticker list.
	 */
	final class LetterRangeAdapter extends BaseAdapter {
		private LetterRangeAdapter() {
		}

		public final int getCount() {
			return 4;
		}
		
		public final Object getItem(int position) {
			// Positions 0 to 3 give the four ranges, each followed by two spaces and one symbol
			// character. Any other position yields an empty string.
			if (position == 0)
				return "A - F" + "  " + (char)0x25bc;
			else if (position == 1)
				return "G - L" + "  " + (char)0x25bc;
			else if (position == 2)
				return "M - S" + "  " + (char)0x25bc;
			else if (position == 3)
				return "T - Z" + "  " + (char)0x25bc;
			return "";
		}
		
		public final long getItemId(int position) {
			return (long) position;
		}
		
		public final View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				Button newButton = new Button(WarrantStrategyFunction.this.screen2.activity);
				convertView = (View) newButton;
				newButton.setTextSize(2, 14.0F);
			}

			// A final copy that the anonymous listener can read. The ticker list is chosen when
			// the button is clicked, not when it is bound.
			final int rangeIndex = position;
			Button button = (Button) convertView;
			button.setText((CharSequence) this.getItem(position));
			button.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View clicked) {
					List<TickerEntry> tickers;
					if (rangeIndex == 0)
						tickers = SessionState.getInstance().transferState.tickersAF;
					else if (rangeIndex == 1)
						tickers = SessionState.getInstance().transferState.tickersGL;
					else if (rangeIndex == 2)
						tickers = SessionState.getInstance().transferState.tickersMS;
					else if (rangeIndex == 3)
						tickers = SessionState.getInstance().transferState.tickersTZ;
					else
						tickers = null;
					
					// Only an index outside 0 to 3 leaves tickers null, and getCount keeps
					// positions inside that range.
					if (tickers != null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(WarrantStrategyFunction.this.screen2.activity);
						builder.setTitle(R.string.dwstrategy_dwstrategy_underlying_select_title);
						// Dialog rows are the ticker texts in list order, so the row index "which"
						// maps straight back into selectableTickers.
						String[] names = new String[tickers.size()];

						for (int index = 0; index < tickers.size(); ++index) {
							names[index] = tickers.get((int) index).text;
						}

						// tickers is assigned in several branches, so the dialog listener captures
						// this final alias instead.
						final List<TickerEntry> selectableTickers = tickers;
						builder.setItems(names, new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								TickerEntry ticker = selectableTickers.get((int) which);
								Entry criteria = new Entry();
								// The criteria carry only the ticker's kind and code, the same two
								// fields the search form sets for an underlying.
								criteria.kind = ticker.kind;
								criteria.code = ticker.text;

								CgPageLoader loader = new CgPageLoader(
										WarrantStrategyFunction.this.screen2.activity, WarrantStrategyFunction.this.screen2.screenType,
										criteria);
								String tickerText = ticker.text;
								NamedRef ref = new NamedRef(
										"Underlying - " + tickerText, loader, (byte) 0);
								WarrantStrategyFunction.this.dispatchEvent(
										WarrantStrategyFunction.this,
										ScreenEventType.Open5102, ref);
							}
						});
						// With a null listener, pressing Cancel only closes the dialog and
						// dispatches nothing.
						builder.setNegativeButton(R.string.cancel,
								null);
						builder.create().show();
					}
				}
			});
			return (View) button;
			
		}
		
		LetterRangeAdapter(byte marker) {
			this();
		}
	}
	
	/**
	 * One row per strategy group from transferState.groups. A click opens a RemotePageSource for
	 * that group's id with the title "Strategy - " plus its name.
	 */
	final class StrategyAdapter extends BaseAdapter {
		
		private StrategyAdapter() {
		}

		public final int getCount() {
			return SessionState.getInstance().transferState.groups.size();
		}

		public final Object getItem(int position) {
			return SessionState.getInstance().transferState.groups.get(position);
		}

		public final long getItemId(int position) {
			return (long) position;
		}

		public final View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				Button newButton = new Button(WarrantStrategyFunction.this.screen2.activity);
				convertView = (View) newButton;
				newButton.setTextSize(2, 14.0F);
			}

			final GroupEntry group = (GroupEntry) this.getItem(position);
			Button button = (Button) convertView;
			button.setText(group.groupName);
			button.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View clicked) {
					// The first byte is 1 here, where the hot sector adapter passes 2; the last
					// byte is 1 in both.
					RemotePageSource source = new RemotePageSource(WarrantStrategyFunction.this.screen2.activity, WarrantStrategyFunction.this.screen2.screenType, (byte) 1,
							group.groupId, (byte) 1);
					String groupName = group.groupName;
					NamedRef ref = new NamedRef("Strategy - " + groupName, source, (byte) 0);
					WarrantStrategyFunction.this.dispatchEvent(WarrantStrategyFunction.this, ScreenEventType.Open5102, ref);
				}
			});
			return (View) button;
			
		}

		StrategyAdapter(byte marker) {
			this();
		}
	}
	
	/**
	 * One row per sector from transferState.sectors. A click opens a RemotePageSource with the
	 * sector's id and the title "Hot DW - " plus its name.
	 */
	final class HotDwAdapter extends BaseAdapter {
		private HotDwAdapter() {
		}

		public final int getCount() {
			return SessionState.getInstance().transferState.sectors.size();
		}

		public final Object getItem(int position) {
			return SessionState.getInstance().transferState.sectors.get(position);
		}

		public final long getItemId(int position) {
			return (long) position;
		}

		public final View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				Button newButton = new Button(WarrantStrategyFunction.this.screen2.activity);
				convertView = (View) newButton;
				newButton.setTextSize(2, 14.0F);
			}

			final SectorEntry sector = (SectorEntry) this.getItem(position);
			Button button = (Button) convertView;
			button.setText(sector.sectorName);
			button.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View clicked) {
					RemotePageSource source = new RemotePageSource(WarrantStrategyFunction.this.screen2.activity, WarrantStrategyFunction.this.screen2.screenType,
							(byte) 2, sector.sectorId, (byte) 1);
					String sectorName = sector.sectorName;
					NamedRef ref = new NamedRef("Hot DW - " + sectorName, source,
							(byte) 0);
					WarrantStrategyFunction.this.dispatchEvent(WarrantStrategyFunction.this, ScreenEventType.Open5102, ref);
				}
			});
			return (View) button;
			
		}
		
		HotDwAdapter(byte marker) {
			this();
		}
	}
	
	@Override
	public final void getFlags() {
		
	}
	
	@Override
	protected final boolean consumeEvent(final ScreenFunction source, final ScreenEventType type, final Object data) {
		// Only Open5101 counts as consumed. When loaded is true, dirty is cleared through the
		// handler, so the change runs in a later message on the handler's thread rather than
		// inside this call; when loaded is false, nothing changes.
		if (type == ScreenEventType.Open5101) {
			if (this.loaded) {
				this.handler.post(new Runnable() {
					public final void run() {
						WarrantStrategyFunction.this.dirty = false;
					}
				});
			}
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	protected final void destroy() {
		
	}

	@Override
	protected final void getLayoutWidth() {
		
	}
}
