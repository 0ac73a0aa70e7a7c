package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.records.RecordApi;
import com.teltanor.transport.Packet;
import com.teltanor.core.task.WorkerPool;

/**
 * Quote-response listener; parsing is handed to WorkerPool so it stays off the callback thread.
 */
final class OrderTableAdapter$1$1
    implements RecordApi.ResponseListener
{

    OrderTableAdapter$1$1(OrderTableAdapter$1 listener)
    {
        outer = listener;
    }

    @Override
    public final void onFinish()
    {
    }

    @Override
    public final void onResult(Packet packet)
    {
        WorkerPool.execute(new OrderTableAdapter$1$1$1(this, packet));
    }

    final OrderTableAdapter$1 outer;
}
