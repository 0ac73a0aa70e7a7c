/*
 * Holds US-locale decimal symbols, giving formats '.' decimals and ',' grouping.
 */
package com.teltanor.component;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class ChartLocales {

    public static final DecimalFormatSymbols DECIMAL_SYMBOLS = new DecimalFormatSymbols(Locale.US);

}
