/*
 * Stacks a message box function, a banner and a news function in a vertical layout. The message
 * box button is set up before the function is recorded. Items are recorded as message box, news,
 * banner, but the views are added as message box, banner, news. That puts the news view last,
 * where its MATCH_PARENT height fills the rest of the screen.
 */
package com.teltanor.etrade.th.screen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenRegistry2.Screen;
import com.teltanor.etrade.th.screen.function.BannerFunction;
import com.teltanor.etrade.th.screen.function.MessageBoxFunction;
import com.teltanor.etrade.th.screen.function.NewsScreen;
import com.teltanor.etrade.th.screen.function.ScreenFunction;

import java.util.ArrayList;
import java.util.List;

public class QuoteDetailScreen extends FunctionScreen {

    public QuoteDetailScreen(Activity activity, ScreenCallback callback, Screen screen, int legacyId, ViewGroup frame) {
        super(activity, callback, screen, legacyId, frame);
    }

    /**
     * Null until createView runs, so getFunctions returns null before the view is built.
     */
    private List<ScreenFunction> items;

    @Override
    public final int getFlags() {
        return 4;
    }

    @Override
    protected final View createView() {
        items = new ArrayList<ScreenFunction>();

        LinearLayout menuMain = new LinearLayout(activity);
        menuMain.setOrientation(LinearLayout.VERTICAL);

        // messageBox
        MessageBoxFunction messageBox = new MessageBoxFunction(this, menuMain);
        messageBox.messageBoxButton.setOnOff(false);
        messageBox.messageBoxButton.setClickable(true);
        messageBox.messageBoxButton.setClickable(false);
        messageBox.messageBoxButton.setOnOff(true);
        // The button is configured before the function is recorded or its view is requested.
        items.add(messageBox);

        // NewsScreen
        NewsScreen newsPage = new NewsScreen(this, menuMain);
        items.add(newsPage);

        // BannerFunction
        BannerFunction banner = new BannerFunction(this, menuMain);
        items.add(banner);

        // The first two views use default vertical LinearLayout parameters, which give full width
        // and wrapped height.
        menuMain.addView(messageBox.notifyScreenChanged());
        menuMain.addView(banner.notifyScreenChanged());
        // Added last with MATCH_PARENT, so the news view gets the height left below the message
        // box and banner.
        menuMain.addView(newsPage.notifyScreenChanged(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        return menuMain;
    }

    @Override
    protected final List<ScreenFunction> getFunctions() {
        return items;
    }
}
