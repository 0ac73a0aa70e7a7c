/*
 * Builds the minute-tick chart settings page from a layout. It loads the checkbox, reference-line
 * radio, index and chosen-stock values from a private preferences file, and it writes them back
 * later. Each control's click handler sets settingsChanged. saveSettings, run from getFlags,
 * writes the preferences and dispatches the chart state only when that flag is set. The chart
 * state arrives earlier, through consumeEvent on an Open2032_Setting event, and is held until
 * then. The five reference radios work as one group that may also be left with none checked, and
 * refRadios gives each radio its stored position.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.component.StockPickDialog;
import com.teltanor.etrade.th.model.ScreenState;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.screen.FunctionScreen;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.AppPreferences;
import com.teltanor.etrade.th.common.SearchHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings page for the minute-tick chart: volume, price difference and
 * reference line options, kept in shared preferences.
 */
public final class BidAskFunction extends ScreenFunction {

	private Button returnButton;
	private CheckBox separateVolBox;
	private CheckBox priceDiffBox;
	/**
	 * Each radio's position in this list is the value stored under MinTick_RefLineKind.
	 * hideKeyboard fills the list.
	 */
	private List<RadioButton> refRadios = new ArrayList<RadioButton>();
	private RadioButton refIndexRadio, refClassRadio, refMyStockRadio,
			refAvgPriceRadio, refS50Radio;
	private Button refIndexButton, refMyStockButton;
	/**
	 * Position in the index dialog, 0 to 5. updateRefLineLabel turns it into a label and
	 * saveSettings stores it under MinTick_RefLine_Index.
	 */
	private int refLineIndex = 0;
	/**
	 * Symbol picked for the my-stock reference line. It is null when nothing is stored or the
	 * stored text fails to parse.
	 */
	private Symbol myStock = null;

	/**
	 * The radio that a further tap should uncheck. It is set one posted step after a check and
	 * cleared when that radio is unchecked.
	 */
	private RadioButton checkedRefRadio;
	/**
	 * Set by any user change, and it gates both the preference write and the event dispatch in
	 * saveSettings. Nothing here resets it to false, so each later saveSettings call writes again.
	 */
	private boolean settingsChanged = false;
	/**
	 * State from the last Open2032_Setting event, dispatched back to the screen after a save.
	 */
	private ScreenState chartConfig;
	/**
	 * Field initializers run after the superclass constructor returns, so this relies on that
	 * constructor having set screen before prefs is read.
	 */
	private SharedPreferences prefs = screen.activity.getSharedPreferences(
			AppPreferences.getTechnicalAnalysisPrefsName(),
			Context.MODE_PRIVATE);
	/**
	 * One editor is kept for the page's lifetime. saveSettings puts every key on it and commits
	 * once.
	 */
	private SharedPreferences.Editor prefsEditor = prefs.edit();

	public BidAskFunction(FunctionScreen screen, ViewGroup container) {
		super(screen, container);
		// hideKeyboard reads prefs and the other field-initialized members, so it has to run here,
		// after field initialization, not earlier.
		rootView3 = hideKeyboard();
	}

	@Override
	protected final void destroy() {
	}

	@Override
	protected final boolean consumeEvent(ScreenFunction sender,
			ScreenEvent.ScreenEventType event, Object data) {
		switch (event) {
		case Open2032_Setting:
			// Returning true marks the event as consumed by this page.
			chartConfig = (ScreenState) data;
			return true;

		default:
			break;
		}

		// Other events are left to other functions.
		return false;
	}

	@Override
	protected final void getLayoutWidth() {
	}

	/**
	 * Settings are persisted from this hook. saveSettings does nothing when no control was
	 * changed.
	 */
	@Override
	public final void getFlags() {
		saveSettings();
	}

	@Override
	protected final View hideKeyboard() {
		// The layout is inflated without attaching it to container; the constructor stores the
		// returned view.
		View root = LayoutInflater.from(screen.activity).inflate(
				R.layout.function_2032_setting, container, false);

		returnButton = (Button) root.findViewById(R.id.iv_return);
		separateVolBox = (CheckBox) root.findViewById(R.id.cb_separate_vol);
		priceDiffBox = (CheckBox) root.findViewById(R.id.cb_price_diff);

		refIndexRadio = (RadioButton) root.findViewById(R.id.rb_refline_index);
		refClassRadio = (RadioButton) root.findViewById(R.id.rb_refline_class);
		refMyStockRadio = (RadioButton) root
				.findViewById(R.id.rb_refline_mystock);
		refAvgPriceRadio = (RadioButton) root
				.findViewById(R.id.rb_refline_avg_price);
		refS50Radio = (RadioButton) root.findViewById(R.id.rb_refline_s50);

		refIndexButton = (Button) root.findViewById(R.id.btn_refline_index);
		refMyStockButton = (Button) root.findViewById(R.id.btn_refline_mystock);

		// The checkboxes only mark the page as changed. Their checked states are read at save time
		// instead of being tracked.
		separateVolBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				settingsChanged = true;
			}
		});
		priceDiffBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				settingsChanged = true;
			}
		});

		// This order fixes the persisted MinTick_RefLineKind values, from 0 for index to 4 for
		// S50.
		refRadios.add(refIndexRadio);
		refRadios.add(refClassRadio);
		refRadios.add(refMyStockRadio);
		refRadios.add(refAvgPriceRadio);
		refRadios.add(refS50Radio);

		// Two listeners per radio are needed. The check listener keeps the group exclusive and
		// tracks checkedRefRadio. The click listener handles unchecking and marks the page
		// changed.
		refIndexRadio.setOnCheckedChangeListener(radioCheckListener);
		refClassRadio.setOnCheckedChangeListener(radioCheckListener);
		refMyStockRadio.setOnCheckedChangeListener(radioCheckListener);
		refAvgPriceRadio.setOnCheckedChangeListener(radioCheckListener);
		refS50Radio.setOnCheckedChangeListener(radioCheckListener);

		refIndexRadio.setOnClickListener(radioClickListener);
		refClassRadio.setOnClickListener(radioClickListener);
		refMyStockRadio.setOnClickListener(radioClickListener);
		refAvgPriceRadio.setOnClickListener(radioClickListener);
		refS50Radio.setOnClickListener(radioClickListener);

		// Opens a list of the six index symbols; the tapped position becomes refLineIndex.
		refIndexButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(screen.activity);
				// Item order must match the switch in updateRefLineLabel, because the tapped
				// position is stored as refLineIndex.
				String[] items = { AppConfig.indexSet.text,
						AppConfig.indexSet50.text, AppConfig.indexSet100.text,
						AppConfig.indexSetHd.text, AppConfig.indexSSet.text,
						AppConfig.indexMai.text };

				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Re-picking the current index leaves settingsChanged untouched, so
						// nothing is rewritten.
						if (refLineIndex != which) {
							refLineIndex = which;
							updateRefLineLabel();
							settingsChanged = true;
						}
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});

		// Picking a stock updates the button label and myStock only when the symbol differs from
		// the current one.
		refMyStockButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				StockPickDialog dialog = new StockPickDialog(
						BidAskFunction.this);
				dialog.listener = new StockPickDialog.PickListener() {
					@Override
					public void onPick(Symbol symbol) {
						// The pick is added to search history even when it is the same symbol as
						// before.
						SearchHistory.addSearchRecord(screen.activity, symbol);
						// equals against a null myStock is false, so the first pick always counts
						// as a change.
						if (!symbol.equals(myStock)) {
							myStock = symbol;
							refMyStockButton.setText(symbol.text);
							settingsChanged = true;
						}
					}
				};
				dialog.show();
			}
		});
		// Return only notifies the screen; the save happens when getFlags is called.
		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				screen.notifyScreenChanged();
			}
		});

		// Both checkboxes default to checked when no value is stored.
		boolean separate = prefs.getBoolean("MinTick_SeparateVol", true);
		separateVolBox.setChecked(separate);

		boolean enablePriceDiff = prefs
				.getBoolean("MinTick_EnablePriceDiff", true);
		priceDiffBox.setChecked(enablePriceDiff);

		// A value of -1, or no key, means no reference line radio is checked.
		int refLineKind = prefs.getInt("MinTick_RefLineKind", -1);
		if (refLineKind >= 0) {
			// Checking one radio fires radioCheckListener, which unchecks the others and posts the
			// checkedRefRadio update. saveSettings only ever writes positions 0 to 4.
			refRadios.get(refLineKind).setChecked(true);
		}
		refLineIndex = prefs.getInt("MinTick_RefLine_Index", 0);
		// Only indexes 0 to 5 are valid, one for each index offered in the dialog. Anything else
		// falls back to 0.
		if (refLineIndex < 0 || refLineIndex >= 6) {
			refLineIndex = 0;
		}
		// Run after refLineIndex is clamped, so the label always matches a listed index.
		updateRefLineLabel();

		// stored as "<type>:<text>"
		String stockText = prefs.getString("MinTick_RefLine_MyStock", null);
		if (stockText != null) {
			try {
				// A malformed stored value leaves myStock null and the button label unchanged,
				// with no error shown.
				String[] unique = stockText.split(":");
				// For example, "2:ABC" gives type 2 and text "ABC". A value with no colon leaves
				// the array with one element, and unique[1] then throws into the empty catch.
				myStock = new Symbol(Byte.parseByte(unique[0]), unique[1]);
				refMyStockButton.setText(myStock.text);
			} catch (Exception e) {
			}
		}

		return root;
	}

	/**
	 * Writes every key from the current widget state, not only the keys that changed.
	 */
	public final void saveSettings() {
		if (settingsChanged) {
			prefsEditor.putBoolean("MinTick_SeparateVol",
					separateVolBox.isChecked());
			prefsEditor.putBoolean("MinTick_EnablePriceDiff",
					priceDiffBox.isChecked());

			// -1 means no radio is checked.
			int checkIndex = -1;
			// The stored kind is a position in refRadios, so the add order above defines what
			// saved values mean. Reordering those adds would remap existing users' settings.
			for (int i = 0, s = refRadios.size(); i < s; ++i) {
				if (refRadios.get(i).isChecked()) {
					checkIndex = i;
					break;
				}
			}

			if (checkIndex >= 0) {
				prefsEditor.putInt("MinTick_RefLineKind", checkIndex);
			} else {
				// Removing the key rather than storing -1 leaves a missing key, which reads back
				// as -1, the same meaning.
				prefsEditor.remove("MinTick_RefLineKind");
			}

			// Stored even when no radio is checked, so the index choice survives for later.
			prefsEditor.putInt("MinTick_RefLine_Index", refLineIndex);

			if (myStock != null) {
				// The byte type is cast to int so it is written as a decimal number that
				// Byte.parseByte can read back. For example, type 2 with text "ABC" becomes
				// "2:ABC".
				String uniqueText = (int) myStock.type + ":" + myStock.text;
				prefsEditor.putString("MinTick_RefLine_MyStock", uniqueText);
			} else {
				prefsEditor.remove("MinTick_RefLine_MyStock");
			}

			// commit writes synchronously, so the preferences are on disk before listeners are
			// notified below.
			prefsEditor.commit();
		}

		// This repeats the first check, so the dispatch happens exactly when the write happened.
		if (settingsChanged) {
			// chartConfig is whatever the last Open2032_Setting event carried. It stays null if
			// that event never arrived.
			screen.functionEvents.dispatch(chartConfig);
		}
	}

	/**
	 * Maps refLineIndex to one of the six AppConfig index symbols, in the same order as the dialog
	 * items.
	 */
	private void updateRefLineLabel() {
		// Start from the first index so the label always has a symbol to show.
		Symbol symbol = AppConfig.indexSet;
		switch (refLineIndex) {
		case 0:
			symbol = AppConfig.indexSet;
			break;
		case 1:
			symbol = AppConfig.indexSet50;
			break;
		case 2:
			symbol = AppConfig.indexSet100;
			break;
		case 3:
			symbol = AppConfig.indexSetHd;
			break;
		case 4:
			symbol = AppConfig.indexSSet;
			break;
		case 5:
			symbol = AppConfig.indexMai;
			break;
		}
		// The button shows the chosen index's text.
		refIndexButton.setText(symbol.text);
	}

	// Keeps at most one reference line radio checked.
	private CompoundButton.OnCheckedChangeListener radioCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Unchecking the other radios calls this listener again, with isChecked false, for
			// each of them. That clears checkedRefRadio if it pointed at one of them.
			if (isChecked) {
				for (RadioButton rb : refRadios) {
					if (rb != buttonView && rb.isChecked()) {
						rb.setChecked(false);
					}
				}
				final RadioButton buttonViewRef = (RadioButton) buttonView;
				// Remember it only after the current click is handled, so
				// that a later click on the same radio unchecks it.
				buttonView.post(new Runnable() {
					@Override
					public void run() {
						checkedRefRadio = buttonViewRef;
					}
				});
			} else {
				// Clear the remembered radio when it is unchecked, so a later click on it checks
				// it again instead of clearing it.
				if (checkedRefRadio == buttonView) {
					checkedRefRadio = null;
				}
			}
		}
	};

	// Clicking the already checked radio clears the selection.
	private View.OnClickListener radioClickListener = new View.OnClickListener() {
		// A tap on a checked radio leaves it checked, because a RadioButton's own toggle only ever
		// checks. This listener is what clears it, and the uncheck then fires radioCheckListener,
		// which resets checkedRefRadio to null.
		@Override
		public void onClick(View view) {
			// checkedRefRadio is only updated in a posted Runnable. On the click that first checks
			// a radio it still holds the previous value, so that click does not immediately
			// uncheck it.
			if (view == checkedRefRadio) {
				((RadioButton) view).setChecked(false);
			}
			// Any radio tap counts as a change, even a tap that leaves the selection as it was.
			settingsChanged = true;
		}
	};

}
