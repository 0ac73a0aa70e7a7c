/*
 * Turns axis values into text. AbbreviatedFormatter scales large magnitudes down and appends a
 * suffix, while DecimalFormatter formats the value unchanged. Both wrap a DecimalFormat that
 * defaults to the pattern 0.00## with ChartLocales symbols, and both set it to round half up.
 */
package com.teltanor.component.chart;

import com.teltanor.component.ChartLocales;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * A formatter that translate a number to String
 * 
 */
public interface ValueFormatter {

	/**
	 * Formats the input value
	 * 
	 * @param value
	 *            value to format
	 * @return formatted value
	 */
	String format(double value);

	/**
	 * Abbreviated value formatter
	 * 
	 */
	final static class AbbreviatedFormatter implements ValueFormatter {

		DecimalFormat decimalFormat;

		public AbbreviatedFormatter() {
			decimalFormat = new DecimalFormat("0.00##", ChartLocales.DECIMAL_SYMBOLS);
			decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
		}

		public AbbreviatedFormatter(DecimalFormat decimalFormat) {
			this.decimalFormat = decimalFormat;
			// The passed DecimalFormat is changed in place, so any other user of that instance
			// also gets half-up rounding.
			decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
		}

		@Override
		public final String format(double value) {
			String abbr = "";
			// Thresholds are checked from the largest down: 2.5e9 prints as 2.5B and 3.2e6 prints
			// as 3.2M. Negative values keep their sign, because only the absolute value chooses
			// the suffix.
			if (Math.abs(value) >= 1e9) {
				abbr = "B";
				value /= 1e9;
			} else if (Math.abs(value) >= 1e6) {
				abbr = "M";
				value /= 1e6;
			} else if (Math.abs(value) >= 1e4) {
				abbr = "K";
				value /= 1e3;
			}
			return decimalFormat.format(value) + abbr;
		}

	}

	/**
	 * Decimal value formatter
	 * 
	 */
	final static class DecimalFormatter implements ValueFormatter {

		DecimalFormat decimalFormat;

		public DecimalFormatter() {
			decimalFormat = new DecimalFormat("0.00##", ChartLocales.DECIMAL_SYMBOLS);
			decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
		}

		public DecimalFormatter(DecimalFormat decimalFormat) {
			this.decimalFormat = decimalFormat;
			decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
		}

		@Override
		public final String format(double value) {
			return decimalFormat.format(value);
		}

	}

}
