/*
 * Starts the app through AppHarness and checks that it reaches the Login screen: it waits for the
 * user field, then requires the login button. tearDown stops the harness after each test.
 */
package com.teltanor.etrade.th;

import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final AppHarness app = new AppHarness();

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void startReachesLoginThroughUpdateAndHandshake() throws Exception {
        app.start();
        app.waitFor("the Login screen", () -> app.shown(R.id.et_user) != null);
        assertNotNull(app.shown(R.id.btn_login));
    }
}
