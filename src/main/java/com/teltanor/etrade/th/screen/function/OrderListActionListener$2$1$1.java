package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.records.HoldingsCodec;

/**
 * UI-thread step that makes the clicked order the selection and rebuilds the detail, history and
 * deal views from the holdings result.
 */
final class OrderListActionListener$2$1$1
    implements Runnable
{

    OrderListActionListener$2$1$1(OrderListActionListener$2$1 task, HoldingsCodec.Result result1)
    {
        outer = task;
        result = result1;
    }

    @Override
    public final void run()
    {
        // selectedOrder and pendingChange are set before the adapters so later extended records
        // match this order and add to these lists.
        outer.outer.outer.screen.selectedOrder = outer.outer.record;
        outer.outer.outer.screen.pendingChange = result;
        outer.outer.outer.screen.detailHolder.update(outer.outer.record, result);
        OrderHistoryPanel historypanel = outer.outer.outer.screen.historyHolder;
        // The adapters wrap result's own lists, which later extended records extend in place.
        OrderHistoryPanel.OrderHistoryAdapter orderhistoryadapter = historypanel.new OrderHistoryAdapter(result.details);
        historypanel.historyList.setAdapter(orderhistoryadapter);
        DealListPanel dealpanel = outer.outer.outer.screen.dealHolder;
        DealListPanel.DealListAdapter deallistadapter = dealpanel.new DealListAdapter(result.summaries);
        dealpanel.dealList.setAdapter(deallistadapter);
    }

    final OrderListActionListener$2$1 outer;
    final HoldingsCodec.Result result;
}
