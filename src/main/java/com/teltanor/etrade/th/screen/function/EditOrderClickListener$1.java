package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.transport.Packet;
import com.teltanor.core.task.WorkerPool;

/**
 * Quote-response listener; parsing is handed to WorkerPool so it stays off the callback thread.
 */
final class EditOrderClickListener$1
    implements KmmRequest.ResponseListener
{

    EditOrderClickListener$1(EditOrderClickListener listener)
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
        WorkerPool.execute(new EditOrderClickListener$1$1(this, packet));
    }

    final EditOrderClickListener outer;
}
