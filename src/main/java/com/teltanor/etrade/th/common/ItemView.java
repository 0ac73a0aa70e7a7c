/*
 * Interface for a view that exposes its View, can be bound to a Symbol, and receives show and hide
 * calls.
 */
package com.teltanor.etrade.th.common;

import android.view.View;

import com.teltanor.etrade.th.model.Symbol;

public interface ItemView
{
    public View getView();
    public void bind(Symbol symbol);
    public void onShow();
    public void onHide();
}
