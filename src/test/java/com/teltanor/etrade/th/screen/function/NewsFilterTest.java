/*
 * Opens the news search dialog of a NewsListFunction on a stock list screen and checks the filter
 * it produces. The helper picks a source and types two dates. It then presses the neutral button
 * and reads the resulting EmptyEntry from the session singleton. The tests check the description
 * chosen for a source index, the parsed dates, and that the settings button is left switched on.
 */
package com.teltanor.etrade.th.screen.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.teltanor.core.time.CalendarDate;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenRegistry2;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.model.EmptyEntry;
import com.teltanor.etrade.th.screen.StockListScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;

/** The news search dialog filters by the chosen source (none for the first entry) and the typed dates. */
@RunWith(RobolectricTestRunner.class)
public class NewsFilterTest {
    private NewsListFunction news;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenCallback callback = (ScreenCallback) Proxy.newProxyInstance(ScreenCallback.class.getClassLoader(),
                new Class<?>[] {ScreenCallback.class}, (proxy, method, args) -> null);
        StockListScreen screen = new StockListScreen(activity, callback, ScreenRegistry2.Screen.S6001, 6001, new FrameLayout(activity));
        // The screen is passed twice: once as the host screen and once as a third constructor
        // argument.
        news = new NewsListFunction(screen, new FrameLayout(activity), screen);
    }

    /**
     * SessionState is one shared instance, so without this reset a filter from one test would
     * still be set in the next.
     */
    @After
    public void clearFilter() {
        SessionState.getInstance().sortKey = EmptyEntry.EMPTY;
        SessionState.getInstance().sortKeyBackup = EmptyEntry.EMPTY;
    }

    /**
     * Clicking the settings button is what builds the dialog, so the latest alert dialog is the
     * search form. The neutral button applies the form's values, and the filter is read back from
     * SessionState.sortKey.
     */
    private EmptyEntry search(int source, String from, String to) {
        news.settingsButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.sp_news_source)).setSelection(source);
        ((EditText) dialog.findViewById(R.id.et_start_date)).setText(from);
        ((EditText) dialog.findViewById(R.id.et_end_date)).setText(to);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        return SessionState.getInstance().sortKey;
    }

    @Test
    public void searchFiltersBySourceAndDates() {
        // Dates are typed day first, so 02/01/2024 becomes 2 January 2024. Source index 2 yields
        // the description "Listed company".
        EmptyEntry filter = search(2, "02/01/2024", "31/01/2024");

        assertEquals("Listed company", filter.description);
        assertEquals(new CalendarDate(2024, 1, 2), filter.startDate);
        assertEquals(new CalendarDate(2024, 1, 31), filter.endDate);
        assertTrue(news.settingsButton.on);
    }

    @Test
    public void firstSourceMeansAnySource() {
        // Index 0 yields an empty description, which is how the filter leaves the source open.
        assertEquals("", search(0, "02/01/2024", "02/01/2024").description);
    }
}
