/*
 * Checks that LoginFunction refuses an empty account or an empty password on the client side. Each
 * test types into the function's account and password fields and clicks the login button in the
 * view that notifyScreenChanged returns. It then asserts two things: no progress dialog was
 * created, which shows no request went out, and a message dialog is showing.
 */
package com.teltanor.etrade.th.screen.function;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.teltanor.etrade.th.MainActivity;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenRegistry2;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.screen.PlaceholderScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;

/** An empty account or password is refused with a message before any login request is sent. */
@RunWith(RobolectricTestRunner.class)
public class LoginFunctionTest {
    private LoginFunction login;

    @Before
    public void setUp() {
        // The MainActivity is only built, never set up, and is stored in the shared session
        // singleton so that code reading SessionState.activity finds one.
        SessionState.getInstance().activity = Robolectric.buildActivity(MainActivity.class).get();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The proxy returns null for every call, so the login function runs with no real screen
        // host behind it.
        ScreenCallback host = (ScreenCallback) Proxy.newProxyInstance(ScreenCallback.class.getClassLoader(),
                new Class<?>[] {ScreenCallback.class}, (proxy, method, args) -> null);
        PlaceholderScreen screen = new PlaceholderScreen(activity, host, ScreenRegistry2.Screen.Login, 0, new FrameLayout(activity));
        login = new LoginFunction(screen, new FrameLayout(activity));
    }

    private void submit(String account, String password) {
        login.accountInput.setText(account);
        login.passwordInput.setText(password);
        // This goes through the same click path a user tap would, so the validation inside the
        // button's listener is what gets exercised.
        login.notifyScreenChanged().findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void emptyAccountIsRefused() {
        submit("", "secret");

        // The progress dialog opens only when the request goes out.
        assertNull(login.progressDialog);
        // The latest dialog must be the refusal message, and it must still be on screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void emptyPasswordIsRefused() {
        submit("1234", "");

        assertNull(login.progressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
