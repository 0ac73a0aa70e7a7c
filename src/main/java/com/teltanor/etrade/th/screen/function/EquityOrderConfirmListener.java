/*
 * Dialog click handler that places an equity order by passing the request captured at construction
 * to the screen's doEquityOrder; the dialog and button index are not inspected.
 */
package com.teltanor.etrade.th.screen.function;

import android.content.DialogInterface;

final class EquityOrderConfirmListener implements DialogInterface.OnClickListener
{
    final OrderEntryFunction screen;
    final OrderEntryFunction.EquityOrderRequest request;
    
    EquityOrderConfirmListener(OrderEntryFunction screen, OrderEntryFunction.EquityOrderRequest request)
    {
        this.screen = screen;
        this.request = request;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        this.screen.doEquityOrder(this.request);
    }
}
