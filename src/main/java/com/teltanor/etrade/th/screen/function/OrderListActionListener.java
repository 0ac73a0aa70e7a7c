/*
 * Reacts to a tap on an order row by sending two server requests and applying their answers in
 * three stages each. A response listener posts the packet to the worker thread, a parse runnable
 * decodes it there, and an apply runnable changes the screen on the UI thread. The holdings answer
 * sets screen.selectedOrder and screen.pendingChange and installs adapters over pendingChange's
 * details and summaries lists. Each extended record that matches selectedOrder is then appended to
 * those same lists. The nested classes reach the screen through chains of their outer fields.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.component.DataListener;
import com.teltanor.core.time.PreciseDateTime;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.AccountInfoCodec;
import com.teltanor.etrade.th.records.ExtendedRecordCodec;
import com.teltanor.etrade.th.records.HoldingsCodec;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.List;

/**
 * Row-selection listener: it stores the chosen symbol as the quote backup and starts two requests,
 * extended records and holdings, for the selected order.
 */
final class OrderListActionListener
    implements DataListener
{

    OrderListActionListener(OrderBookScreen orderbookscreen)
    {
        screen = orderbookscreen;
    }

    /**
     * The list callbacks other than setItem do nothing; this listener only acts on a selected row.
     */
    @Override
    public final void clear()
    {
    }

    @Override
    public final void hideLoading()
    {
    }

    @Override
    public final void setItem(int i, Object obj)
    {
        // The cast expects every object passed here to be an OrderItem; anything else throws
        // ClassCastException.
        OrderBookScreen.OrderItem item = (OrderBookScreen.OrderItem)obj;
        // Old detail views are cleared before the new requests so data from the previous order is
        // not left showing.
        screen.clearDetailViews();
        // The symbol is built from the order's statusCode and name, and its sign is set from
        // typeCode below.
        Symbol symbol = new Symbol(item.order.statusCode, item.order.name);
        char c;
        // typeCode 2 becomes sign '2', typeCode 3 becomes '1' and any other value a blank.
        if (item.order.typeCode == 2)
        {
            c = '2';
        } else
        if (item.order.typeCode == 3)
        {
            c = '1';
        } else
        {
            c = ' ';
        }
        symbol.negativeSign = c;
        // The session-wide quoteBackup is replaced on every tap, even if neither request below
        // ever answers.
        SessionState.getInstance().quoteBackup = symbol;
        AccountInfoCodec.Record order = item.order;
        // Extended records are requested through the screen's cancelApi codec and holdings through
        // changeApi.
        ExtendedRecordCodec codec = screen.cancelApi;
        FixedRecord account = order.accountId;
        // The list holds exactly one entry, the tapped order's accountId, which is what the codec
        // serializes.
        List<FixedRecord> list = new ArrayList<>();
        list.add(account);
        // The extended-record request is sent with a one-element list holding the order's
        // accountId.
        codec.send(ExtendedRecordCodec.serialize(list), new ExtendedRecordResponseListener(this));
        // Both responses can come back in either order; extended records are used only once
        // selectedOrder matches, which the holdings result sets.
        screen.changeApi.send(HoldingsCodec.writeHolding(order.accountId, order.code, order.date, order.branch), new HoldingsResponseListener(this, order));
    }

    @Override
    public final void setItems(List list)
    {
    }

    @Override
    public final void showLoading()
    {
    }

    /**
     * The screen whose views and request codecs every nested class reaches through its outer
     * chain.
     */
    final OrderBookScreen screen;

    /**
     * Response listener for the extended-record request; it moves each packet off the callback thread
     * through screen2.runOnWorkerThread.
     */
    static final class ExtendedRecordResponseListener
        implements KmmRequest.ResponseListener
    {

        ExtendedRecordResponseListener(OrderListActionListener listener)
        {
            outer = listener;
        }

        /**
         * Nothing happens when a request finishes; if no result comes, the views stay as
         * clearDetailViews left them.
         */
        @Override
        public final void onFinish()
        {
        }

        @Override
        public final void onResult(Packet packet)
        {
            // A new parse runnable is made for each packet, so each response is decoded on its
            // own.
            outer.screen.screen2.runOnWorkerThread(new ExtendedRecordParseRunnable(this, packet));
        }

        final OrderListActionListener outer;
    }

    /**
     * Parses an extended-record packet off the UI thread and hands a matching record to the UI thread.
     */
    static final class ExtendedRecordParseRunnable
        implements Runnable
    {

        ExtendedRecordParseRunnable(ExtendedRecordResponseListener listener, Packet packet)
        {
            outer = listener;
            this.packet = packet;
        }

        @Override
        public final void run()
        {
            // Decoding happens on the worker thread, before any screen state is read.
            ExtendedRecordCodec.ExtendedRecord extendedrecord = ExtendedRecordCodec.parse(packet.payload);
            // Records for orders other than the current selection, or with an empty account, are
            // dropped before touching the UI.
            if (outer.outer.screen.selectedOrder != null && outer.outer.screen.selectedOrder.accountId.equals(extendedrecord.raw) && outer.outer.screen.selectedOrder.branch.equals(extendedrecord.date) && outer.outer.screen.selectedOrder.date.equals(extendedrecord.account) && !extendedrecord.account.equals(""))
            {
                // The same match is checked again in the apply runnable on the UI thread, because
                // another tap can change selectedOrder between this post and its run.
                outer.outer.screen.screen2.activity.runOnUiThread(new ExtendedRecordApplyRunnable(this, extendedrecord));
            }
        }

        final ExtendedRecordResponseListener outer;
        final Packet packet;
    }

    /**
     * Runs on the UI thread and appends one parsed extended record to the pending change and the
     * visible lists.
     */
    static final class ExtendedRecordApplyRunnable
        implements Runnable
    {

        ExtendedRecordApplyRunnable(ExtendedRecordParseRunnable task, ExtendedRecordCodec.ExtendedRecord extendedrecord)
        {
            outer = task;
            record = extendedrecord;
        }

        @Override
        public final void run()
        {
            // Only apply the record if it still belongs to the selected order
            if (outer.outer.outer.screen.selectedOrder != null && outer.outer.outer.screen.selectedOrder.accountId.equals(record.raw) && outer.outer.outer.screen.selectedOrder.branch.equals(record.date) && outer.outer.outer.screen.selectedOrder.date.equals(record.account) && !record.account.equals(""))
            {
                // The Detail is filled field by field from the record; the history row later reads
                // only ref, info, cls, amount and memo.
                HoldingsCodec.Detail detail = new HoldingsCodec.Detail();
                detail.kind = record.flag;
                detail.flag = record.kind;
                detail.label = record.name;
                detail.ref = record.date;
                detail.info = record.time;
                detail.orderGroup = record.orderGroup;
                detail.grade = record.position;
                // Example: status 15 with volume 500 and matchedVolume 200 gives amount 200, while
                // status 8 with the same numbers gives 500.
                int i;
                // For class 15 the amount comes from matchedVolume; every other class uses volume.
                if (record.status == 15)
                {
                    i = record.matchedVolume;
                } else
                {
                    i = record.volume;
                }
                detail.amount = i;
                detail.weight = record.orderPrice;
                detail.rank = record.matchedPrice;
                detail.sign = record.sideCode;
                detail.side = record.priceType;
                detail.validity = record.validity;
                detail.cls = record.status;
                detail.memo = record.textT;
                detail.count = record.valueW;
                // The history adapter was built over this same details list, so adding to it and then
                // notifying is enough to show the row.
                outer.outer.outer.screen.pendingChange.details.add(detail);
                // The cast expects the history list's adapter to be an OrderHistoryAdapter; it is
                // null before any holdings result has set one or after clear().
                OrderHistoryPanel.OrderHistoryAdapter orderhistoryadapter = (OrderHistoryPanel.OrderHistoryAdapter)outer.outer.outer.screen.historyHolder.historyList.getAdapter();
                if (orderhistoryadapter != null)
                {
                    orderhistoryadapter.notifyDataSetChanged();
                }
                // Only class 15 records also produce a deal summary, built from the date and time
                // and matchedVolume quantity.
                if (record.status == 15)
                {
                    // The summary is appended to pendingChange.summaries, the list the deal
                    // adapter was built over.
                    HoldingsCodec.Summary summary = new HoldingsCodec.Summary();
                    // PreciseDateTime is built from the record's date and time fields.
                    summary.date = new PreciseDateTime(record.date, record.time);
                    summary.name = record.name;
                    summary.market = record.sideCode;
                    summary.category = record.position;
                    summary.quantity = record.matchedVolume;
                    summary.price = record.matchedPrice;
                    outer.outer.outer.screen.pendingChange.summaries.add(summary);
                    // As with the history list, a null adapter means the row is stored but not
                    // shown until an adapter is set over this list.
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

        final ExtendedRecordParseRunnable outer;
        final ExtendedRecordCodec.ExtendedRecord record;
    }

    /**
     * Response listener for the holdings request; it keeps the order it was sent for so the result is
     * tied to that order, not to a later selection.
     */
    static final class HoldingsResponseListener
        implements KmmRequest.ResponseListener
    {

        /**
         * record is the order tapped when the request was sent, so a later tap does not change
         * which order this result belongs to.
         */
        HoldingsResponseListener(OrderListActionListener listener, AccountInfoCodec.Record record1)
        {
            outer = listener;
            record = record1;
        }

        @Override
        public final void onFinish()
        {
        }

        @Override
        public final void onResult(Packet packet)
        {
            // Parsing runs on the worker thread, like the extended-record path.
            outer.screen.screen2.runOnWorkerThread(new HoldingsParseRunnable(this, packet));
        }

        final OrderListActionListener outer;
        final AccountInfoCodec.Record record;
    }

    /**
     * Parses the holdings packet off the UI thread, then switches to the UI thread to apply it.
     */
    static final class HoldingsParseRunnable
        implements Runnable
    {

        HoldingsParseRunnable(HoldingsResponseListener listener, Packet packet)
        {
            outer = listener;
            this.packet = packet;
        }

        @Override
        public final void run()
        {
            // The whole holdings payload is decoded here before the UI thread is touched.
            HoldingsCodec.Result result = HoldingsCodec.readHoldings(packet.payload);
            // All screen changes for this result happen in one UI-thread runnable, so the views
            // never show half of an update.
            outer.outer.screen.screen2.activity.runOnUiThread(new HoldingsApplyRunnable(this, result));
        }

        final HoldingsResponseListener outer;
        final Packet packet;
    }

    /**
     * UI-thread step that makes the clicked order the selection and rebuilds the detail, history and
     * deal views from the holdings result.
     */
    static final class HoldingsApplyRunnable
        implements Runnable
    {

        HoldingsApplyRunnable(HoldingsParseRunnable task, HoldingsCodec.Result result1)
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
            // The detail view is given the tapped order and its new result together.
            outer.outer.outer.screen.detailHolder.update(outer.outer.record, result);
            OrderHistoryPanel historypanel = outer.outer.outer.screen.historyHolder;
            // The adapters wrap result's own lists, which later extended records extend in place.
            OrderHistoryPanel.OrderHistoryAdapter orderhistoryadapter = historypanel.new OrderHistoryAdapter(result.details);
            // Setting a new adapter drops every row from the previous order in one step.
            historypanel.historyList.setAdapter(orderhistoryadapter);
            DealListPanel dealpanel = outer.outer.outer.screen.dealHolder;
            // The deal list wraps result.summaries, the list that class 15 extended records add
            // to.
            DealListPanel.DealListAdapter deallistadapter = dealpanel.new DealListAdapter(result.summaries);
            dealpanel.dealList.setAdapter(deallistadapter);
        }

        final HoldingsParseRunnable outer;
        final HoldingsCodec.Result result;
    }
}
