/*
 * Converts prices between doubles and an int form, formats them as text, and picks TextView colors
 * by comparing a price with its reference and limit prices. The short preciseIndex chooses the int
 * form. Zero or more means the price times 10 to that power. A negative value selects a packed
 * form: the whole part sits in the upper 16 bits, a number in bits 8 to 15 and its decimal digits
 * in the low 8 bits, all read against the divisor -preciseIndex. Integer.MAX_VALUE and 2147483646
 * are reserved as the ATO and ATC markers in both the formatting and the coloring methods.
 */
package com.teltanor.etrade.th.common;

import android.widget.TextView;

import java.text.DecimalFormat;

public final class PriceFormatter {

    public static int encodePrice(double price, short preciseIndex) {
        // For preciseIndex 2, 12.5 becomes Math.round(1250.0) = 1250.
        if (0 <= preciseIndex) {
            double precise = Math.pow(10, preciseIndex);
            return (int) Math.round(price * precise);
        }
        double rawIntegral;
        double remainder;
        int result;
        int integral;
        String[] tmp;
        String priceStr;

        // The packed branch goes through AppConfig.formatMin2Max4 text and needs that text to
        // contain a decimal point, since both splits read tmp[1].
        priceStr = AppConfig.formatMin2Max4.format(price);
        tmp = priceStr.split("\\.");
        integral = Integer.parseInt(tmp[0]);
        result = 0;
        result = integral << 16;
        rawIntegral = Double.parseDouble("0." + tmp[1]);
        // The fraction is multiplied by -preciseIndex. The whole part of the product goes into
        // bits 8 to 15, and its decimal digits, parsed as an integer, go into the low byte.
        remainder = rawIntegral * -preciseIndex;
        priceStr = AppConfig.formatMin2Max4.format(remainder);
        tmp = priceStr.split("\\.");
        integral = Integer.parseInt(tmp[0]);
        result |= integral << 8;
        result |= Integer.parseInt(tmp[1]);
        return result;
    }

    public static String formatPrice(int encodedPrice, short preciseIndex) {
        if (encodedPrice == Integer.MAX_VALUE) {
            return "ATO";
        } else if (encodedPrice == 2147483646) {
            return "ATC";
        } else if (0 <= preciseIndex) {
            // Picks a grouped formatter with preciseIndex decimals, so 1250 with preciseIndex 2 is
            // formatted from 12.5 by grouped2Decimals; values above 6 use groupedMin2Max6.
            double price = encodedPrice / (Math.pow(10, preciseIndex));
            if (preciseIndex == 0) {
                return AppConfig.groupedInteger.format(price);
            } else if (preciseIndex == 1) {
                return AppConfig.grouped1Decimal.format(price);
            } else if (preciseIndex == 2) {
                return AppConfig.grouped2Decimals.format(price);
            } else if (preciseIndex == 3) {
                return AppConfig.grouped3Decimals.format(price);
            } else if (preciseIndex == 4) {
                return AppConfig.grouped4Decimals.format(price);
            } else if (preciseIndex == 5) {
                return AppConfig.grouped5Decimals.format(price);
            } else if (preciseIndex == 6) {
                return AppConfig.grouped6Decimals.format(price);
            } else {
                return AppConfig.groupedMin2Max6.format(price);
            }
        } else {
            // Prints the whole part and an apostrophe, then the middle and low bytes read as
            // "<byte1>.<byte0>" modulo -preciseIndex.
            return (((encodedPrice & 0xffff0000) >> 16) & 0xffff) + "'" +
                    AppConfig.leadingZeroOptional2.format(Float.parseFloat((((encodedPrice & 0x0000ff00) >> 8) & 0xff) + "." + (encodedPrice & 0x000000ff)) % -preciseIndex);
        }
    }

    /**
     * Flag 0/1/2 selects a color; any other value keeps the priceFlatColor default.
     */
    public static void setTextColorByFlag(TextView textView, byte flag) {
        int color;
        color = AppConfig.priceFlatColor;

        if (flag == 0) {
            color = AppConfig.priceFlatColor;
        } else if (flag == 1) {
            color = AppConfig.priceUpColor;
        } else if (flag == 2) {
            color = AppConfig.priceDownColor;
        }
        textView.setTextColor(color);
    }

    public static void colorizePriceWithBackground(TextView textView, int price, int reference, int limitUp, int limitDown) {
        colorizePriceWithLimits(textView, price, reference, limitUp, limitDown, false);
    }

    public static void colorizePriceWithLimits(TextView textView, int price, int reference, int limitUp, int limitDown, boolean showZero) {
        int textColor;
        int backgroundColor;

        textColor = AppConfig.priceFlatColor;
        backgroundColor = AppConfig.priceBackgroundColor;
        // Checks run in this order: a hidden zero price, the ATO/ATC markers, a non-zero limit-up
        // match, a non-zero limit-down match, then above or below the reference. A price equal to
        // the reference keeps the flat colors. For price 1050, reference 1000 and limitUp 1050,
        // the ceiling colors win over the up color.
        if (price == 0 && !showZero) {
            textColor = AppConfig.priceFlatColor;
            backgroundColor = AppConfig.priceBackgroundColor;
        } else if (price != Integer.MAX_VALUE && price != 2147483646) {
            if (limitUp != 0 && price == limitUp) {
                textColor = AppConfig.ceilingPriceColor;
                backgroundColor = AppConfig.ceilingBackgroundColor;
            } else if (limitDown != 0 && price == limitDown) {
                textColor = AppConfig.floorPriceColor;
                backgroundColor = AppConfig.floorBackgroundColor;
            } else if (price > reference) {
                textColor = AppConfig.priceUpColor;
                backgroundColor = AppConfig.priceBackgroundColor;
            } else if (price < reference) {
                textColor = AppConfig.priceDownColor;
                backgroundColor = AppConfig.priceBackgroundColor;
            }
        } else {
            textColor = AppConfig.atoAtcPriceColor;
            backgroundColor = AppConfig.priceBackgroundColor;
        }

        // A zero reference overrides only the text color; the background chosen above stays.
        if (reference == 0) {
            textColor = AppConfig.priceNoRefColor;
        }
        textView.setTextColor(textColor);
        textView.setBackgroundColor(backgroundColor);
    }

    public static void colorizeReference(TextView textView, int price, int refPrice, boolean showZero) {
        int color = AppConfig.priceFlatColor;
        // Unlike colorizePriceWithLimits, a zero reference is tested first and wins over every
        // other case, including the ATO/ATC markers.
        if (refPrice == 0) {
            color = AppConfig.priceNoRefColor;
        } else if (price == 0 && !showZero) {
            color = AppConfig.priceFlatColor;
        } else if (price == Integer.MAX_VALUE || price == 2147483646) {
            color = AppConfig.atoAtcPriceColor;
        } else if (price > refPrice) {
            color = AppConfig.priceUpColor;
        } else if (price < refPrice) {
            color = AppConfig.priceDownColor;
        }
        textView.setTextColor(color);
    }

    public static double decodePrice(int encodedPrice, short preciseIndex) {
        if (0 <= preciseIndex)
            return (double) encodedPrice / Math.pow(10, preciseIndex);
        double decimal;
        double integral;

        // The low byte is read as the digits after a decimal point, not as a count of 256ths. With
        // upper half 101, middle byte 16, low byte 0 and preciseIndex -32, decimal is 16.0 and the
        // result is 101 + 16.0 / 32 = 101.5.
        decimal = Double.parseDouble((((encodedPrice & 0x0000ff00) >> 8 & 0xff) + ".")
                + (encodedPrice & 0x000000ff));
        integral = (encodedPrice & 0xffff0000) >> 16 & 0xffff;
        return integral + decimal / -preciseIndex;
    }

    /**
     * Uses the same formatter table as formatPrice, but on a value that is already decoded. Any
     * preciseIndex outside 0 to 6, negative ones included, uses groupedMin2Max6.
     */
    public static String formatDouble(double dbl, short preciseIndex) {
        DecimalFormat format = preciseIndex == 0 ? AppConfig.groupedInteger
                : preciseIndex == 1 ? AppConfig.grouped1Decimal
                : preciseIndex == 2 ? AppConfig.grouped2Decimals
                : preciseIndex == 3 ? AppConfig.grouped3Decimals
                : preciseIndex == 4 ? AppConfig.grouped4Decimals
                : preciseIndex == 5 ? AppConfig.grouped5Decimals
                : preciseIndex == 6 ? AppConfig.grouped6Decimals
                : AppConfig.groupedMin2Max6;
        return format.format(dbl);
    }
}
