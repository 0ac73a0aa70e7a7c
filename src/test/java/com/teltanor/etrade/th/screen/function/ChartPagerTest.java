/*
 * Builds a ChartPager around a minimal FunctionScreen and ScreenFunction in a Robolectric Activity
 * and checks which helper class its function field holds for each chart. Charts 1 and 2 use their
 * default indicator codes. Chart 3 reads codes from the technical-analysis preferences under
 * "Chart3". After the index is changed, redraw() must run before function shows the helper for the
 * new code.
 */
package com.teltanor.etrade.th.screen.function;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.common.AppPreferences;
import com.teltanor.etrade.th.screen.FunctionScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * A chart pane loads, by the name ChartSettings gives for each indicator code, the helper class of
 * this package; a code without a helper falls back to the null helper.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartPagerTest {

    /**
     * Every call makes a fresh Activity and do-nothing screen and part objects, so panes differ
     * only by the chart type passed to ChartConfig.
     */
    private ChartPager pager(int chartType) {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FunctionScreen screen = new FunctionScreen(activity, null, null, 5000, null) {
            @Override
            protected View createView() {
                return null;
            }

            @Override
            protected List<ScreenFunction> getFunctions() {
                return null;
            }
        };
        ScreenFunction part = new ScreenFunction(screen, null) {
            @Override
            protected boolean consumeEvent(ScreenFunction sender, ScreenEventType msg, Object data) {
                return false;
            }

            @Override
            protected void getLayoutWidth() {
            }

            @Override
            public void getFlags() {
            }

            // The only override that returns a view: a LinearLayout with id R.id.layout_chart, the
            // one view this part hands the pager.
            @Override
            protected View hideKeyboard() {
                LinearLayout chartLayout = new LinearLayout(activity);
                chartLayout.setId(R.id.layout_chart);
                return chartLayout;
            }

            @Override
            protected void destroy() {
            }
        };
        return new ChartPager(part, new ChartPager.ChartConfig(activity, chartType, 1), null);
    }

    @Test
    public void eachIndicatorCodeLoadsItsHelper() {
        // Chart 1 takes the whole list as one code led by the price indicator (1).
        assertEquals(Function_5000_Helper_Index_Price.class, pager(1).function.getClass());

        // Chart 2 steps through its default codes 2, 5, 3, 6, 7.
        ChartPager pager = pager(2);
        Class<?>[] helpers = {Function_5000_Helper_Index_Vol.class, Function_5000_Helper_Index_MACD.class,
                Function_5000_Helper_Index_RSI2.class, Function_5000_Helper_Index_CCI.class,
                Function_5000_Helper_Index_OBV.class};
        for (int i = 0; i < helpers.length; i++) {
            // Setting index alone does not change the helper; redraw() runs after each change
            // before function is read.
            pager.index = i;
            pager.redraw();
            assertEquals(helpers[i], pager.function.getClass());
        }
    }

    @Test
    public void storedCodesLoadTheirHelpersAndACodeWithoutHelperTheNullOne() {
        // KD (4), then SMA (1001), which draws on the price chart and has no helper of its own.
        Robolectric.buildActivity(Activity.class).get().getSharedPreferences(
                AppPreferences.getTechnicalAnalysisPrefsName(), Context.MODE_PRIVATE)
                .edit().putString("Chart3", "4,1001").commit();
        // The preferences are looked up by name, so this pager sees "4,1001" even though another
        // Activity instance wrote it.
        ChartPager pager = pager(3);
        assertEquals(Function_5000_Helper_Index_KD.class, pager.function.getClass());
        pager.index = 1;
        pager.redraw();
        // Code 1001 maps to no helper class of its own, so the pager falls back to the null
        // helper.
        assertEquals(Function_5000_Helper_Index_null.class, pager.function.getClass());
    }
}
