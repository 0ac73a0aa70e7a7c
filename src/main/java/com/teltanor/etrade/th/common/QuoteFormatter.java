/*
 * Builds a one-line text for an alert condition in the form "field operator value" by mapping
 * numeric codes to labels and formatting the value according to its field. Unknown codes produce
 * empty parts, but the three space-separated slots of the format string remain.
 */
package com.teltanor.etrade.th.common;

public final class QuoteFormatter {
    public static String formatCondition(int market, short decimal, byte field, byte condition, char floorCeil, long value) {
        String condStr = "";
        // Market 0 uses fields 3 to 10 and -36; market 2 knows only field 1; any other market
        // leaves the label empty.
        if(market == 0) {
            if(field == 3) {
                condStr = "Bid";
            }
            else if(field == 4) {
                condStr = "Offer";
            }
            else if(field == 5) {
                condStr = "BidVol";
            }
            else if(field == 6) {
                condStr = "OffVol";
            }
            else if(field == 7) {
                condStr = "Last";
            }
            else if(field == 8) {
                condStr = "Val.";
            }
            else if(field == 9) {
                condStr = "DealVol";
            }
            else if(field == 10) {
                condStr = "Vol.";
            }
            else if(field == -36) {
                condStr = "%Chg";
            }
        }
        else if(market == 2) {
            if(field == 1) {
                condStr = "%Unreal P/L";
            }
        }

        String value1 = "";
        if(condition == 1) {
            value1 = ">";
        }
        else if(condition == 2) {
            value1 = "<";
        }
        else if(condition == 3) {
            value1 = "≧";
        }
        else if(condition == 4) {
            value1 = "≦";
        }
        else if(condition == 5) {
            value1 = "=";
        }
        else if(condition == 6) {
            value1 = "≠";
        }

        String value2 = "";
        // 'U' and 'D' replace the number with Ceil or Floor, and '-' prints a dash; any other flag
        // formats value according to the field.
        if(floorCeil == 'U') {
            value2 = "Ceil";
        }
        else if(floorCeil == 'D') {
            value2 = "Floor";
        }
        else {
            if(floorCeil != '-') {
                if(market != 0) {
                    if(market == 2 && field == 1) {
                        // Percent fields store hundredths: a value of 250 is formatted as 2.5.
                        value2 = AppConfig.formatOptional2.format(value / 100.0d);
                    }
                }
                else {
                    // Price fields 3, 4 and 7 go through PriceFormatter with the given decimal
                    // after value is narrowed to int. Volume and value fields 5, 6, 8, 9 and 10
                    // are grouped with no decimals. Field -36 is a percent, like field 1 on market
                    // 2.
                    if(field != 3 && field != 4 && field != 7) {
                        if(field != 5 && field != 6 && field != 8 && field != 9 && field != 10) {
                            if(field == -36) {
                                value2 = AppConfig.formatOptional2.format(value / 100d);
                            }
                        }
                        else {
                            value2 = AppConfig.groupedNoDecimal.format(value);
                        }
                    }
                    else {
                        value2 = PriceFormatter.formatPrice((int)value, decimal);
                    }
                }
            }
            else {
                value2 = "-";
            }
        }

        return String.format("%s %s %s", condStr, value1, value2);
    }
}
