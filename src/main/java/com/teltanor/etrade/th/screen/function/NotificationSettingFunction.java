/*
 * Shows three notification checkboxes, fills them from a record request sent when the view is
 * built, and sends the whole set back as a header request whenever a box differs from its saved
 * state. The three saved flags hold the last state the server returned or accepted, and the
 * checkboxes are reset to them when a save fails. Each response is parsed on WorkerPool, and the
 * results are then applied to the views on the UI thread.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.records.HeaderPacket;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.RecordPacket;
import com.teltanor.etrade.th.screen.FunctionScreen;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.transport.Packet;

public final class NotificationSettingFunction extends ScreenFunction
{
    CheckBox firstCheckBox;
    CheckBox secondCheckBox;
    CheckBox thirdCheckBox;
    /**
     * The saved flags start false, so until the load response arrives, any box the user checks
     * counts as a change.
     */
    boolean firstSaved = false, secondSaved = false, thirdSaved = false;
    private RecordPacket notificationApi;

    public NotificationSettingFunction(FunctionScreen screen, ViewGroup parent)
    {
        super(screen, parent);
        notificationApi = new RecordPacket(screen.activity, screen.screenType);
        // notificationApi must be created on the line above first, because hideKeyboard sends the
        // load request through it.
        rootView3 = hideKeyboard();
    }

    @Override
    protected boolean consumeEvent(ScreenFunction sender, ScreenEvent.ScreenEventType event, Object data)
    {
        // Only Open0006 is handled and reported as consumed; any other event type returns false.
        if(event == ScreenEvent.ScreenEventType.Open0006)
        {
            if(loaded)
                handler.post(new Runnable() { @Override public void run() {
                    dirty = false; } } );
        }
        else
        {
            return false;
        }
        return true;
    }

    @Override
    protected View hideKeyboard()
    {
        // The layout is inflated with attachToRoot false, so the caller decides where the returned
        // root goes.
        final View root = LayoutInflater.from(screen.activity).inflate(R.layout.function_0006_main, container, false);
        firstCheckBox = (CheckBox)root.findViewById(R.id.cb1);
        secondCheckBox = (CheckBox)root.findViewById(R.id.cb2);
        thirdCheckBox = (CheckBox)root.findViewById(R.id.cb3);

        // Load the current subscriptions and reflect them in the checkboxes
        notificationApi.send(RecordPacket.buildHeader(SessionState.getInstance().accountNo),
            new KmmRequest.ResponseListener()
            {
                @Override
                public final void onResult(final Packet packet)
                {
                    // The payload is parsed on a worker thread, and the checkboxes are touched
                    // only inside runOnUiThread, as Android views require.
                    WorkerPool.execute(new Runnable() { @Override public void run()
                    {
                        final RecordPacket.RecordList recordList = RecordPacket.parseRecords(packet.payload);
                        screen.activity.runOnUiThread(new Runnable() { @Override public void run()
                        {
                            // Every box and flag is cleared before the loop, so a setting with no
                            // matching record ends up unchecked rather than keeping an older
                            // value.
                            firstCheckBox.setChecked(false);
                            secondCheckBox.setChecked(false);
                            thirdCheckBox.setChecked(false);
                            firstSaved = false;
                            secondSaved = false;
                            thirdSaved = false;
                            for(RecordPacket.Record record : recordList.records)
                            {
                                // Only records with side 1 and price 3 are counted, and their
                                // quantity chooses the box.
                                if(record.side != 1 || record.price != 3) continue;
                                // Quantity 3 maps to the first box, 1 to the second and 2 to the
                                // third, the same order as the sequence values used in
                                // applySettings.
                                if(record.quantity == 3)
                                {
                                    firstCheckBox.setChecked(true);
                                    firstSaved = true;
                                }
                                else if(record.quantity ==1)
                                {
                                    secondCheckBox.setChecked(true);
                                    secondSaved = true;
                                }
                                else if(record.quantity == 2)
                                {
                                    thirdCheckBox.setChecked(true);
                                    thirdSaved = true;
                                }
                            }
                        } });
                    } });
                }
                @Override
                public final void onFinish() { }
            });

        return root;
    }

    @Override
    public void getFlags()
    {
        // Both getFlags and allFunctionsReady push pending checkbox changes through the same path.
        applySettings();
    }

    private void applySettings()
    {
        // The states are captured in final locals so that the response compares against what was
        // sent, even if the user toggles a box while the request is in flight.
        final boolean firstChecked = firstCheckBox.isChecked();
        final boolean secondChecked = secondCheckBox.isChecked();
        final boolean thirdChecked = thirdCheckBox.isChecked();

        // Only send a request when a checkbox differs from the last saved state
        if(firstSaved != firstChecked || secondSaved != secondChecked || thirdSaved != thirdChecked)
        {
            // All three details are always sent, not only the changed one. For example, checking
            // only the first box sends first ' ', second 'D' and third 'D', with sequences 3, 1
            // and 2.
            HeaderPacket.Detail detail1 = new HeaderPacket.Detail();
            detail1.type = firstChecked ? ' ' : 'D';
            detail1.sequence = 3;
            detail1.flag = 1;
            detail1.amount = 3;
            HeaderPacket.Detail detail2 = new HeaderPacket.Detail();
            detail2.type = secondChecked ? ' ' : 'D';
            detail2.sequence = 1;
            detail2.flag = 1;
            detail2.amount = 3;
            HeaderPacket.Detail detail3 = new HeaderPacket.Detail();
            detail3.type = thirdChecked ? ' ' : 'D';
            detail3.sequence = 2;
            detail3.flag = 1;
            detail3.amount = 3;

            final HeaderPacket headerPacket = new HeaderPacket(screen.activity, screen.screenType);
            headerPacket.send(HeaderPacket.buildRecords(SessionState.getInstance().accountNo, new HeaderPacket.Detail[]{detail1, detail2, detail3}),
                new KmmRequest.ResponseListener()
                {
                    @Override
                    public final void onResult(final Packet packet)
                    {
                        WorkerPool.execute(new Runnable() { @Override public void run()
                        {
                            final HeaderPacket.Header header = HeaderPacket.parseHeader(packet.payload);
                            screen.activity.runOnUiThread(new Runnable() { @Override public void run()
                            {
                                // The request is reset before the result is applied, whether it
                                // succeeded or not.
                                headerPacket.reset();
                                // Only code "0000" promotes the sent states to saved; any other
                                // code rolls the boxes back and shows the failure message.
                                if(header.code.equals("0000"))
                                {
                                    firstSaved = firstChecked;
                                    secondSaved = secondChecked;
                                    thirdSaved = thirdChecked;
                                }
                                else
                                {
                                    firstCheckBox.setChecked(firstSaved);
                                    secondCheckBox.setChecked(secondSaved);
                                    thirdCheckBox.setChecked(thirdSaved);
                                    Dialogs.showMessage(screen.activity, R.string.setting_msg_notification_set_fail);
                                }
                            } });
                        } });
                    }
                    @Override
                    public final void onFinish() { headerPacket.reset();
                        screen.activity.runOnUiThread(new Runnable() { @Override public void run()
                        {
                            firstCheckBox.setChecked(firstSaved);
                            secondCheckBox.setChecked(secondSaved);
                            thirdCheckBox.setChecked(thirdSaved);
                        } });
                    }
                });
        }
    }

    @Override
    protected void destroy() { }

    @Override
    protected void getLayoutWidth() { }

    @Override
    public void allFunctionsReady()
    {
        // Shares the save path with getFlags, so a change is sent only when at least one box
        // differs from its saved flag.
        applySettings();
    }
}
