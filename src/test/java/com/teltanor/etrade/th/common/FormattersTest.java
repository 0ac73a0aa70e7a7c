/*
 * Checks the static formatters against worked values: prices scaled by a decimal count or packed
 * as fractions, volumes and amounts shortened to K and M, and alert conditions written as a field,
 * an operator and a value.
 */
package com.teltanor.etrade.th.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormattersTest {

    @Test
    public void priceFormatterScalesByDecimalsAndMarksOpeningCalls() {
        // The int is divided by ten to the power of the decimals and then grouped: 1234567 with 2
        // gives 12,345.67.
        assertEquals("12,345.67", PriceFormatter.formatPrice(1234567, (short) 2));
        assertEquals("1,235", PriceFormatter.formatPrice(1235, (short) 0));
        // The two highest int values are markers and print as text, not as numbers.
        assertEquals("ATO", PriceFormatter.formatPrice(Integer.MAX_VALUE, (short) 2));
        assertEquals("ATC", PriceFormatter.formatPrice(Integer.MAX_VALUE - 1, (short) 2));
        // Encoding multiplies by 100, so 12.345 becomes 1234.5, kept as 1235.
        assertEquals(1235, PriceFormatter.encodePrice(12.345, (short) 2));
        assertEquals(12.35, PriceFormatter.decodePrice(1235, (short) 2), 1e-9);
        // Packed fractions: 5 and 1.2 eighths.
        int packed = (5 << 16) | (1 << 8) | 2;
        // With decimals -8 the int is packed: the whole part sits above bit 16, eighths in the
        // next byte, and tenths of an eighth in the low byte. So 5 + 1.2/8 = 5.15, and the text
        // pads the eighths to two digits.
        assertEquals(5.15, PriceFormatter.decodePrice(packed, (short) -8), 1e-9);
        assertEquals("5'01.2", PriceFormatter.formatPrice(packed, (short) -8));
    }

    @Test
    public void volumeFormatterSwitchesToThousandsAndMillions() {
        // Values below the switch stay plain. Larger ones keep fewer decimals as the integer part
        // grows: 12.00M, 250.0M, 2,000M.
        assertEquals("99,999", VolumeFormatter.formatVolume(99999L));
        assertEquals("250K", VolumeFormatter.formatVolume(250000L));
        assertEquals("12.00M", VolumeFormatter.formatVolume(12000000L));
        assertEquals("250.0M", VolumeFormatter.formatVolume(250000000L));
        assertEquals("2,000M", VolumeFormatter.formatVolume(2000000000L));
    }

    @Test
    public void amountFormatterSwitchesToThousandsAndMillions() {
        assertEquals("99,999", AmountFormatter.formatAmount(99999.0));
        // Amounts stay in K at five million, while 12,345,678 rounds to 12.35M. The compact form
        // keeps two decimals even at 2,000M.
        assertEquals("5,000K", AmountFormatter.formatAmount(5000000.0));
        assertEquals("12.35M", AmountFormatter.formatAmount(12345678.0));
        assertEquals("123.5M", AmountFormatter.formatAmount(123456789.0));
        assertEquals("2,000.00M", AmountFormatter.formatAmountCompact(2000000000.0));
    }

    @Test
    public void quoteFormatterWritesFieldOperatorAndValue() {
        // Scaling depends on the field. Last uses the decimals (1234 gives 12.34), volume prints
        // whole, and both percentage fields read 1250 as 12.5 even with decimals 0. Flag U prints
        // Ceil in place of the value.
        assertEquals("Last > 12.34", QuoteFormatter.formatCondition(0, (short) 2, (byte) 7, (byte) 1, ' ', 1234));
        assertEquals("Vol. ≧ 1,500,000", QuoteFormatter.formatCondition(0, (short) 2, (byte) 10, (byte) 3, ' ', 1500000));
        assertEquals("%Chg < 12.5", QuoteFormatter.formatCondition(0, (short) 2, (byte) -36, (byte) 2, ' ', 1250));
        assertEquals("%Unreal P/L = 12.5", QuoteFormatter.formatCondition(2, (short) 0, (byte) 1, (byte) 5, ' ', 1250));
        assertEquals("Last ≠ Ceil", QuoteFormatter.formatCondition(0, (short) 2, (byte) 7, (byte) 6, 'U', 0));
    }
}
