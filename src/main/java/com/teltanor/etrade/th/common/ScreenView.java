/*
 * Interface for a screen that exposes its View and receives show, hide and release calls.
 */
package com.teltanor.etrade.th.common;

import android.view.View;

public interface ScreenView
{
    public View getView();
    public void onShow();
    public void onHide();
    public void onRelease();
}
