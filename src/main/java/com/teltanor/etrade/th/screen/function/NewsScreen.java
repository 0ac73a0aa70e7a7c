/*
 * Hosts the news list and news detail screens stacked in one FrameLayout and switches between them
 * only by visibility, never by rebuilding them. Open8001 shows the list, while Open8001_Content,
 * or an Open8001 carrying an Integer or a push Bundle, shows the detail screen and asks it to load
 * that id. The back action first returns from the detail to the list, and pausing or resetting is
 * passed on to both child screens.
 */
package com.teltanor.etrade.th.screen.function;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.screen.FunctionScreen;

// 市場消息畫面。
public final class NewsScreen extends ScreenFunction {

    /**
     * Built by hideKeyboard; the constructor parameter of the same name is only the outer parent,
     * so children are added through this.container.
     */
    private FrameLayout container;

    private MessageListScreen listScreen;
    private NewsDetailScreen detailScreen;

    /**
     * hideKeyboard must run before the children are made, because both are created with and added
     * to the FrameLayout it returns; the detail view starts GONE so the list shows first.
     */
    public NewsScreen(FunctionScreen caller, ViewGroup container) {
        super(caller, container);
        rootView3 = hideKeyboard();

        listScreen = new MessageListScreen(caller, this.container, this);
        View tmpLayout = listScreen.notifyScreenChanged();
        this.container.addView(tmpLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        detailScreen = new NewsDetailScreen(caller, this.container, this);
        tmpLayout = detailScreen.notifyScreenChanged();
        this.container.addView(tmpLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        tmpLayout.setVisibility(View.GONE);
    }

    @Override
    public void handleEvent(ScreenFunction caller, ScreenEventType type, Object options, boolean useAnimation) {
        if (type == ScreenEventType.Open8001) {
            showNewsList(true);
            return;
        }

        if (type == ScreenEventType.Open8001_Content) {
            showNewsList(false);
            // options must be an Integer here: any other type throws ClassCastException, and null
            // throws NullPointerException when unboxed.
            detailScreen.loadDetail(((Integer) options).intValue());
            return;
        }
        super.handleEvent(caller, type, options, useAnimation);
    }

    @Override
    protected View hideKeyboard() {
        container = new FrameLayout(screen2.activity);
        return container;
    }

    @Override
    protected boolean consumeEvent(ScreenFunction caller, ScreenEventType type, Object options) {
        if (type == ScreenEventType.Open8001) {
            // dirty is cleared only after the first load, and the change is posted to the handler
            // so it runs after the current event has been handled.
            if (loaded) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        dirty = false;
                    }
                });
            }
            // 判斷畫面切換。
            if (options != null) {
                if (options instanceof Integer) {
                    showNewsList(false);
                    detailScreen.loadDetail(((Integer) options).intValue());
                } else if (options instanceof Bundle){
                    Bundle args = (Bundle) options;
                    boolean fromGcm = args.getBoolean("FROM_GCM", false);
                    String contentKey = args.getString("Item", "");
                    String extData = args.getString("ExtData", "");
                    // Only a Bundle with FROM_GCM true and Item "10" opens a detail; ExtData is
                    // split on the dollar sign and its second field is the id, so "x$42" gives
                    // ["x", "42"] and loads 42.
                    if (fromGcm && contentKey.equals("10")) {
                        String[] extDatas = extData.split("\\$");
                        if (extDatas.length >= 2) {
                            String messageId = extDatas[1];
                            try {
                                showNewsList(false);
                                // A non-numeric id makes parseInt throw NumberFormatException,
                                // which is swallowed after the detail view has already been made
                                // visible.
                                detailScreen.loadDetail(Integer.parseInt(messageId));
                            } catch (Exception ignore) {
                            }
                        }
                    }
                }
            }
            // Open8001 is consumed whatever the options are, including null or an unknown type.
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void destroy() {
        listScreen.destroy();
    }

    @Override
    public boolean getBackgroundMode() {
        // When the detail is visible, this call switches to the list and returns true; from the
        // list it returns false and changes nothing.
        if (detailScreen.notifyScreenChanged().getVisibility() == View.VISIBLE) {
            showNewsList(true);
            return true;
        }
        return false;
    }

    @Override
    public void getFlags() {
        pauseScreens();
    }

    @Override
    protected void getLayoutWidth() {
        pauseScreens();
    }

    /**
     * Forwards getLayoutWidth to both children; on the detail screen that resets its query object.
     */
    private void pauseScreens() {
        listScreen.getLayoutWidth();
        detailScreen.getLayoutWidth();
    }

    /**
     * 切換市場消息頁面。
     *
     * @param showList 表示是否呈現主檔。
     */
    private void showNewsList(boolean showList) {
        if (showList) {
            detailScreen.notifyScreenChanged().setVisibility(View.GONE);
            listScreen.notifyScreenChanged().setVisibility(View.VISIBLE);
        } else {
            detailScreen.notifyScreenChanged().setVisibility(View.VISIBLE);
            listScreen.notifyScreenChanged().setVisibility(View.GONE);
        }
    }
}
