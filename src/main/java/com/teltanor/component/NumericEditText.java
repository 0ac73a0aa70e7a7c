/*
 * Number entry field that shows grouped digits such as 1,234 when unfocused and the bare number
 * such as 1234 when focused. Its focus listener strips commas, parses the text as a long or a
 * double according to decimalMode, and writes it back through setValue, which picks the format
 * from the focus state. Input filters cap the length and, after applyInputFilters, the digits
 * after the point; the two modes also set the soft keyboard input type.
 */
package com.teltanor.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class NumericEditText extends EditText {

	/**
	 * Shortens inserted text based on how many digits follow the point in the current text; empty
	 * insertions such as deletions pass unchanged.
	 */
	public static final class DecimalPlacesFilter implements InputFilter {

		private int decimalPlaces = 2;

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		  if ("".equals(source.toString())) {
        return null;
      }
      String[] splits = dest.toString().split("\\.");
      if (splits.length > 1) {
        String decimalPart = splits[1];
        // Example with the limit of 2: current text 1.2 gives 1 + 1 - 2 = 0 and the insertion is
        // kept; 1.23 gives 1, so one char is dropped from the end of the insertion.
        int placesMoreThanAllowed = decimalPart.length() + 1 - decimalPlaces;
        if (placesMoreThanAllowed > 0) {
          return source.subSequence(start, end - placesMoreThanAllowed);
        }
      }
      return null;
		}
	}

	public static final class MaxLengthFilter implements InputFilter {

		private int maxLength;

		public MaxLengthFilter(int maxLength) {
			this.maxLength = maxLength;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// dest 是现有的資料
			// source 是準備插入的新字串
			// start, end是準備插入的新字串範圍
			// dstart, dend 是 dest 中將被取代的範圍
			int keep = maxLength - (dest.length() - (dend - dstart));

			// Returning empty rejects the insertion; returning null accepts it unchanged.
			if (keep <= 0) {
				return "";
			} else if (keep >= end - start) {
				return null;
			} else if (source.toString().indexOf(",") >= 0) {
        // 如果有千分位的逗號則不截
			  return null;
			} else {
				keep += start;
				// Backs off one char so a surrogate pair is not split; if that leaves nothing, the
				// insertion is rejected.
				if (Character.isHighSurrogate(source.charAt(keep - 1))) {
					--keep;
					if (keep == start) {
						return "";
					}
				}
				return source.subSequence(start, keep);
			}
		}
	}

	/**
	 * All three round HALF_UP and allow up to six decimals; the precise format has no grouping and
	 * is used while focused.
	 */
	private static final DecimalFormat integerFormat = new DecimalFormat("#,###", ChartLocales.DECIMAL_SYMBOLS);
	private static final DecimalFormat decimalFormat = new DecimalFormat("#,###.######", ChartLocales.DECIMAL_SYMBOLS);
	private static final DecimalFormat preciseFormat = new DecimalFormat("0.######", ChartLocales.DECIMAL_SYMBOLS);

	static {
	  integerFormat.setRoundingMode(RoundingMode.HALF_UP);
		decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
    preciseFormat.setRoundingMode(RoundingMode.HALF_UP);
	}

	private View.OnFocusChangeListener focusChangeListener;
	private boolean decimalMode;

	public NumericEditText(Context context) {
		this(context, null);
	}


	public NumericEditText(final Context context, AttributeSet attrs) {
		super(context, attrs);

		decimalMode = false;

		TypedArray values = getContext().obtainStyledAttributes(attrs, AppResources.Styleable.VolEditText);
		// -1 when the attribute is absent, which installs an empty filter list.
		int maxLength = values.getInt(AppResources.Styleable.VolEditText_maxLength, -1);
		if (maxLength == -1) {
			setFilters(new InputFilter[0]);
		}
		else {
			setMaxLength(maxLength);
		}

		setIntegerInputMode();


		setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				try {
					// In integer mode the text is parsed as a long, so a decimal point or an
					// out-of-range number fails and the text stays as it is.
					if (!decimalMode) {
						String txt = getText().toString().replaceAll(",", "");
						if (!txt.equals("")) {
							long value = Long.parseLong(txt);
							setValue(value);
							if (hasFocus) {
								// Selected on focus so typing replaces the reformatted value.
								selectAll();
							}
						}
					}
					else {
						String txt = getText().toString().replaceAll(",", "");
						if (!txt.equals("")) {
							double value = Double.parseDouble(txt);
							setValue(value);
							if (hasFocus)
								selectAll();
						}
					}
				}
				catch (Exception err) {
					// 無法解析的內容保持原樣
				}

				// The caller's listener runs after reformatting, also when parsing failed.
				if (focusChangeListener != null)
					focusChangeListener.onFocusChange(v, hasFocus);
			}
		});

	}

	/**
	 * Replaces any filters set by the constructor or setMaxLength.
	 */
	public final void applyInputFilters() {
		// 最多8個字元，並限制小數位數
		setFilters(new InputFilter[] { new MaxLengthFilter(8), new DecimalPlacesFilter() });
	}

	public final void setDecimalInputMode() {
		setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
				| InputType.TYPE_NUMBER_FLAG_SIGNED);
		decimalMode = true;
	}

	public final void setIntegerInputMode() {
		setInputType(InputType.TYPE_CLASS_NUMBER);
		decimalMode = false;
	}

	/**
	 * Replaces the whole filter list, so a decimal-places filter added earlier is dropped.
	 */
	public void setMaxLength(int maxLength) {
		setFilters(new InputFilter[] { new MaxLengthFilter(maxLength) });
	}

	public void setOnMyFocusChangeListener(View.OnFocusChangeListener listener) {
		this.focusChangeListener = listener;
	}

	public void setValue(double value) {
		// Double.MIN_VALUE is taken as no value and clears the text. Example: 1234.5 shows as
		// 1,234.5 unfocused and 1234.5 focused.
		setText(value == Double.MIN_VALUE ? "" : (isFocused() ? preciseFormat : decimalFormat).format(value));
	}

	public void setValue(long value) {
		// Integer.MIN_VALUE clears the text; other values show grouped when unfocused and plain
		// when focused.
		setText(value == Integer.MIN_VALUE ? "" : (isFocused() ? Long.toString(value) : integerFormat.format(value)));
	}

	public void setValue(String value) {
	  // A given string is only stripped of commas while focused; unfocused it is shown as given,
	  // with no grouping added.
	  if (isFocused()) {
	    value = value.replaceAll(",", "");
	    setText(value);
	  } else {
	    setText(value);
	  }
	}
}
