/*
 * Dialog click handler that submits a derivative order: it hands the request captured at
 * construction to the screen's doDerivativeOrder, whichever button or dialog raised the click.
 */
package com.teltanor.etrade.th.screen.function;

import android.content.DialogInterface;

final class DerivativeOrderConfirmListener implements DialogInterface.OnClickListener
{
    final OrderEntryFunction screen;
    final OrderEntryFunction.DerivativeOrderRequest request;
    
    DerivativeOrderConfirmListener(OrderEntryFunction screen, OrderEntryFunction.DerivativeOrderRequest request)
    {
        this.screen = screen;
        this.request = request;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        this.screen.doDerivativeOrder(this.request);
    }
}
