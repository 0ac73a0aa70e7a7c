package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.records.ExtendedRecordCodec;
import com.teltanor.etrade.th.records.HoldingsCodec;
import com.teltanor.core.time.PreciseDateTime;

/**
 * Runs on the UI thread and appends one parsed extended record to the pending change and the
 * visible lists.
 */
final class OrderListActionListener$1$1$1
    implements Runnable
{

    OrderListActionListener$1$1$1(OrderListActionListener$1$1 task, ExtendedRecordCodec.ExtendedRecord extendedrecord)
    {
        outer = task;
        record = extendedrecord;
    }

    @Override
    public final void run()
    {
        // Only apply the record if it still belongs to the selected order
        if (outer.outer.outer.screen.selectedOrder != null && outer.outer.outer.screen.selectedOrder.accountId.equals(record.raw) && outer.outer.outer.screen.selectedOrder.branch.equals(record.header) && outer.outer.outer.screen.selectedOrder.date.equals(record.account) && !record.account.equals(""))
        {
            HoldingsCodec.Detail detail = new HoldingsCodec.Detail();
            detail.kind = record.flag;
            detail.flag = record.kind;
            detail.label = record.name;
            detail.ref = record.header;
            detail.info = record.detail;
            detail.status = record.flagI;
            detail.grade = record.sideSuffix;
            int i;
            // For class 15 the amount comes from valueL; every other class uses volume.
            if (record.status == 15)
            {
                i = record.valueL;
            } else
            {
                i = record.volume;
            }
            detail.amount = i;
            detail.weight = record.orderPrice;
            detail.rank = record.matchedPrice;
            detail.sign = record.sideCode;
            detail.side = record.priceType;
            detail.lot = record.flagQ;
            detail.cls = record.status;
            detail.memo = record.textT;
            detail.count = record.valueW;
            // The history adapter was built over this same details list, so adding to it and then
            // notifying is enough to show the row.
            outer.outer.outer.screen.pendingChange.details.add(detail);
            OrderHistoryPanel.OrderHistoryAdapter orderhistoryadapter = (OrderHistoryPanel.OrderHistoryAdapter)outer.outer.outer.screen.historyHolder.historyList.getAdapter();
            if (orderhistoryadapter != null)
            {
                orderhistoryadapter.notifyDataSetChanged();
            }
            // Only class 15 records also produce a deal summary, built from the header/detail date
            // and valueL quantity.
            if (record.status == 15)
            {
                HoldingsCodec.Summary summary = new HoldingsCodec.Summary();
                summary.date = new PreciseDateTime(record.header, record.detail);
                summary.name = record.name;
                summary.market = record.sideCode;
                summary.category = record.sideSuffix;
                summary.quantity = record.valueL;
                summary.price = record.matchedPrice;
                outer.outer.outer.screen.pendingChange.summaries.add(summary);
                DealListPanel.DealListAdapter deallistadapter = (DealListPanel.DealListAdapter)outer.outer.outer.screen.dealHolder.dealList.getAdapter();
                if (deallistadapter != null)
                {
                    deallistadapter.notifyDataSetChanged();
                    // This return only skips the end of the method; nothing else follows.
                    return;
                }
            }
        }
    }

    final OrderListActionListener$1$1 outer;
    final ExtendedRecordCodec.ExtendedRecord record;
}
