/*
 * Builds short text from stored alert fields. Each condition reads as a type label, a relation
 * symbol and a value part. The value part is a fixed word when the mode is 'U', 'D' or '-', and
 * otherwise the raw long formatted according to the type. describeRange formats two such values
 * the same way but places them by relation instead of printing labels.
 */
package com.teltanor.etrade.th.common;

import java.text.DecimalFormat;

/**
 * Formats stored price-alert conditions (type byte + relation byte + mode char + value)
 * into readable text.
 */
public final class PriceAlertText {

    /**
     * Unknown type or relation codes leave that part empty while the spaces remain: type 7,
     * relation 3, mode 'U' gives "Last ≧ Ceil", while an unknown relation gives "Last  Ceil".
     */
    public static String describeCondition(short domain, byte type, byte relation, char mode_type, long value) {
        String a = "";
        String b = "";
        String c = "";

        if (type == 3) {
            a = "Bid";
        }
        else if (type == 4) {
            a = "Offer";
        }
        else if (type == 5) {
            a = "BidVol";
        }
        else if (type == 6) {
            a = "OffVol";
        }
        else if (type == 7) {
            a = "Last";
        }
        else if (type == 8) {
            a = "Val.";
        }
        else if (type == 9) {
            a = "DealVol";
        }
        else if (type == 10) {
            a = "Vol.";
        }
        else if (type == -36) {
            a = "%Chg";
        }

        if (relation == 1) {
            b = ">";
        }
        else if (relation == 2) {
            b = "<";
        }
        else if (relation == 3) {
            b = "≧";
        }
        else if (relation == 4) {
            b = "≦";
        }
        else if (relation == 5) {
            b = "=";
        }
        else if (relation == 6) {
            b = "≠";
        }

        if (mode_type == 'U') {
            c = "Ceil";
        }
        else if (mode_type == 'D') {
            c = "Floor";
        }
        else if (mode_type == '-') {
            c = "-";
        }
        else {
            // Types 3, 4 and 7 go through PriceFormatter with the domain, after an int cast; 5, 6
            // and 8 to 10 are grouped with no decimals. For -36 the value is divided by 100 first,
            // so 1234 becomes 12.34. Other types leave the value empty.
            switch (type) {
                case 3:
                case 4:
                case 7:
                    c = PriceFormatter.formatPrice((int)value, domain);
                    break;

                case 5:
                case 6:
                case 8:
                case 9:
                case 10:
                    c = AppConfig.groupedNoDecimal.format(value);
                    break;

                case -36:
                    DecimalFormat format = AppConfig.formatOptional2;
                    c = format.format((double)value / 100);
                    break;
            }
        }

        return String.format("%s %s %s", a, b, c);
    }

    /** Conditions with relation 1 or 3 give the upper bound, 2 or 4 the lower bound. */
    public static String describeRange(short domain, byte type1, byte relation1, char mode_type1, long value1, byte type2, byte relation2, char mode_type2, long value2) {
        // Packs both conditions into arrays so one loop can handle them; the type1 group of
        // parameters is then reused as the loop variables.
        byte[] type = new byte[] {type1, type2};
        byte[] relation = new byte[] {relation1, relation2};
        char[] mode_type = new char[] {mode_type1, mode_type2};
        long[] value = new long[] {value1, value2};

        String b = "";
        String c = "";
        String d = "";

        for (int i = 0; i < 2; ++i) {
            type1 = type[i];
            relation1 = relation[i];
            mode_type1 = mode_type[i];
            value1 = value[i];

            // Reset on each pass, so an unformatted type cannot carry the first value into the
            // second.
            c = "";

            if (mode_type1 == 'U') {
                c = "Ceil";
            }
            else if (mode_type1 == 'D') {
                c = "Floor";
            }
            else if (mode_type1 == '-') {
                c = "-";
            }
            else {
                switch (type1) {
                    case 3:
                    case 4:
                    case 7:
                        c = PriceFormatter.formatPrice((int)value1, domain);
                        break;

                    case 5:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                        c = AppConfig.groupedNoDecimal.format(value1);
                        break;

                    case -36:
                        DecimalFormat format = AppConfig.formatOptional2;
                        c = format.format((double)value1 / 100);
                        break;
                }
            }

            // Relations 5, 6 and unknown codes fill neither side, and when both conditions fall on
            // the same side the second wins. Example: relation1 1 with 'U' and relation2 4 with
            // 'D' gives "Upper Ceil Lower Floor".
            if (relation1 == 1 || relation1 == 3) {
                b = c;
            }
            else if (relation1 == 2 || relation1 == 4) {
                d = c;
            }
        }

        return String.format("Upper %s Lower %s", b, d);
    }
}
