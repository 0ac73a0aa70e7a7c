/*
 * Base for requests that send one function call over a Subscription and route its reply to a
 * ResponseListener. send opens a fresh subscription, arms a timeout in mode 1 and sends the
 * payload. The transport then calls onAck or onError, and both run handleResponse, which filters
 * by channel and function code and dispatches on the passcode. Every failure path goes through
 * showError, which resets the subscription and timer and then calls onFinish. The connection,
 * timer and listener fields are shared by send, the transport callbacks and the timer task.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.teltanor.component.ToastUtil;
import com.teltanor.core.task.BitUtil;
import com.teltanor.etrade.th.MainActivity;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.transport.Packet;
import com.teltanor.transport.PacketListener;
import com.teltanor.transport.Subscription;

import java.util.Timer;
import java.util.TimerTask;

public abstract class KmmRequest extends PacketListener {

    @Override
    public final synchronized void onError(Packet packet) {
        if (AppConfig.isEnabled) {
            System.out.printf("Screen %d recv function %s RP\n", packet.flags, BitUtil.toHex8(packet.sequence));
        }

        // Only a matched packet resets the request, so unrelated packets leave the pending call
        // and its timer in place.
        if (handleResponse(packet)) {
            reset();
        }
    }

    private boolean handleResponse(Packet response){
        // After reset, connection is null, so late packets for a finished request are ignored.
        if (connection == null)
            return false;
        // Packets of kind 2 must also come from this subscription's handle.
        if (response.kind == 2 && response.channel != connection.handleId) {
            return false;
        }
        if (response.sequence != getFunctionCode()) {
            return false;
        }

        String passcode = response.passcode;
        // Every matched packet returns true whatever its passcode, but only "0000" reaches
        // onResult.
        if (passcode.equals("0000")) {
            if(listener != null)
                listener.onResult(response);
        } else if(passcode.equals("0706")) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The shared dirty flag keeps several expired requests from stacking dialogs.
                    // It is cleared only after the user confirms and the login screen is shown.
                    if(!SessionState.getInstance().dirty) {
                        SessionState.getInstance().dirty = true;
                        View v = Dialogs.showConfirmDialog(activity, null, activity.getString(R.string.io_session_timeout), new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity)SessionState.getInstance().activity).showLogin();
                                SessionState.getInstance().dirty = false;
                            }
                        }).contentView;
                        // The dialog's content view is cast to TextView so its message can be
                        // centered.
                        TextView t = (TextView)v;
                        t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
                    }
                }
            });
        } else {
            showError(activity.getResources().getString(R.string.io_execute_fail, BitUtil.toHex8(getFunctionCode()), passcode));
        }
        return true;
    }

    @Override
    public final void onAck(Packet response){
        // Unlike onError, an ack does not reset, so the subscription and any timer stay active
        // afterwards.
        handleResponse(response);
    }

    @Override
    public final void onShutdown() {
        showError(activity.getResources().getString(R.string.io_sendfail, BitUtil.toHex8(getFunctionCode())));
    }

    /**
     * Runs on the Timer's thread. showError then resets, which cancels this timer, and posts the
     * toast to the UI thread.
     */
    final class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            String message = activity.getResources().getString(R.string.io_timeout, BitUtil.toHex8(getFunctionCode()));
            showError(message);
        }
    }

    private Timer timer;

    Activity activity;
    public int screenId;
    /**
     * Replaced on every send, so a reused request stops reporting to its previous listener.
     */
    private ResponseListener listener;

    private Subscription connection = null;

    public KmmRequest(Activity activity, int screen) {
        super();
        this.activity = activity;
        this.screenId = screen;
    }

    public interface ResponseListener {
        void onResult(Packet packet);

        void onFinish();
    }

    public boolean showDialog = true;

    final void showError(final String message) {
        // Resetting first makes handleResponse drop any reply that arrives after the error.
        reset();
        // onFinish runs on whichever thread reported the error, for example the timer thread.
        if(listener != null)
            listener.onFinish();

        // showDialog suppresses only the toast; the reset and onFinish still happen.
        if(!showDialog) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.makeToast(activity, message).show();
            }
        });
    }

    public final synchronized void send(byte[] payload, ResponseListener inputListener) {
        listener = inputListener;
        if (connection != null) {
            // Dropping the old subscription means a resent request hears only its newest call.
            connection.unsubscribe();
        }
        connection = new Subscription();
        connection.addListener(this);
        int mode = getMode();
        // Only mode 1 gets a timeout. Any earlier timer is cancelled, so a resend restarts the
        // countdown from AppConfig.requestTimeoutMs.
        if (mode == 1) {
            if (timer != null) {
                try {
                    timer.cancel();
                    timer.purge();
                } catch(Exception ex) {
                }
            }
            timer = new Timer();
            timer.schedule(new TimeoutTask(), AppConfig.requestTimeoutMs);
        }

        try {
            if(AppConfig.isEnabled) {
                System.out.printf("Screen %d send function %s\n", this.screenId, BitUtil.toHex8(this.getFunctionCode()));
            }
            // A zero handle or a disconnected client takes the same send-failure path as an
            // exception from send itself, and that path also resets the request.
            if (connection.handleId == 0) {
                throw new Exception("KMMClient is not initialized");
            }
            if (!connection.client.connected) {
                throw new Exception("KMM Connection is not established");
            }
            connection.client.send(connection.handleId, mode, this.getFunctionCode(), this.screenId, payload);
        } catch (Exception ex) {
            String message = activity.getResources().getString(R.string.io_sendfail, BitUtil.toHex8(getFunctionCode()));
            showError(message);
            ex.printStackTrace();
        }
    }

    public abstract int getMode();

    public abstract int getFunctionCode();

    /**
     * Clears the subscription and timer only if present and swallows exceptions, so repeated calls
     * from several failure paths do nothing extra.
     */
    public final synchronized void reset()
    {
        try {
            if (connection != null) {
                connection.unsubscribe();
                connection = null;
            }
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }
        catch(Exception ex) {
        }
    }
}
