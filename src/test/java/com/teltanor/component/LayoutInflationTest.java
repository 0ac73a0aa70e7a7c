/*
 * Inflates every layout that the R.layout class lists, found by reflection, and gathers each
 * failure with its innermost cause, so one run reports all broken layouts instead of stopping at
 * the first.
 */
package com.teltanor.component;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.teltanor.etrade.th.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutInflationTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        // A view class or an attribute the layout names but the code lacks makes inflate throw.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        List<String> failures = new ArrayList<String>();
        for (Field field : R.layout.class.getFields()) {
            try {
                // The parent lets <merge> layouts inflate too.
                inflater.inflate(field.getInt(null), new FrameLayout(activity), true);
            } catch (RuntimeException e) {
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                failures.add(field.getName() + ": " + cause);
            }
        }
        // Comparing with an empty list puts the text of every failure in the assertion message.
        assertEquals(new ArrayList<String>(), failures);
    }
}
