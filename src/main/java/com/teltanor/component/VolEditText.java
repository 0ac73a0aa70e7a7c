/*
 * Edits a whole-number volume that shows comma grouping when unfocused and plain digits while
 * focused. setVol picks the form from the focus state. On every focus change the listener strips
 * commas, reparses the number and calls setVol again, then selects all text when focus arrives.
 * MaxLengthFilter caps the length from the maxLength attribute; without that attribute the length
 * is unlimited.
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

public class VolEditText extends EditText {

    /**
     * Shared by all instances; every constructor sets its rounding mode again.
     */
    private static final DecimalFormat volFormat = new DecimalFormat("#,###", ChartLocales.DECIMAL_SYMBOLS);

    public VolEditText(Context context) {
        this(context, null);
    }

    public VolEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        volFormat.setRoundingMode(RoundingMode.HALF_UP);

        TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, ComponentRes.styleable.VolEditText);
        int maxLength = styledAttrs.getInt(ComponentRes.styleable.VolEditText_maxLength, -1);
        if (maxLength == -1) {
            // With no maxLength (-1), every input filter is cleared, including any length limit
            // from XML.
            setFilters(new InputFilter[] {});
        } else {
            setMaxLength(maxLength);
        }
        setInputType(InputType.TYPE_CLASS_NUMBER); // 只能輸入數字

        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String text = getText().toString().replaceAll(",", "");
                if (!text.equals("")) {
                    int value = Integer.parseInt(text);
                    VolEditText.this.setVol(value);
                    if (hasFocus) {
                        VolEditText.this.selectAll();
                    }
                }
            }
        });
    }

    public void setMaxLength(int len) {
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new MaxLengthFilter(len);
        setFilters(filters);
    }

    public void setVol(int num) {
        String text;

        // Integer.MIN_VALUE means no value and shows empty text; 1234567 shows as 1,234,567 unless
        // focused.
        if (num == Integer.MIN_VALUE) {
            text = "";
        } else if (this.isFocused()) {
            text = Integer.toString(num);
        } else {
            text = volFormat.format(num);
        }
        this.setText(text);
    }

    /**
     * 自訂最大輸入長度.<br>
     * 截斷時不拆開surrogate pair(如Emoji)<br>
     * 尚缺保護部分複合式Emoji輸入限制,For Example 膚色Emoji<br>
     */
    public final class MaxLengthFilter implements InputFilter {
        private int maxLength;

        public MaxLengthFilter(int max) {
            this.maxLength = max;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // keep is the room left after the replaced span: with max 6, dest "1234" and "567"
            // inserted at the end, keep is 2, so "56" stays. Source containing a comma, as setVol
            // produces, passes whole. A cut ending on a high surrogate drops that char, or inserts
            // nothing if no other char remains.
            int keep = maxLength - (dest.length() - (dend - dstart));

            if (keep <= 0) {
                return "";
            } else if (keep >= end - start) {
                return null; // keep original
            } else {
                if (source.toString().indexOf(",") >= 0) {
                    return null; // keep original
                }

                keep += start;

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
}
