/*
 * Keeps a PIN field in step with a lock held in SessionState: while locked, query holds the PIN
 * text and loading is true. bind must run before clear, refresh or setLocked, since they use the
 * bound views. A toggle writes the shared state and dispatches PinCodeLockChanged with the
 * controller as sender. refresh skips the sender's own event and otherwise copies in the shared
 * state.
 */
package com.teltanor.etrade.th.common;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.screen.function.ScreenFunction;

/**
 * Locks / unlocks a PIN EditText with a lock / unlock toggle button.  The
 * locked value and lock flag are kept in {@code SessionState.query} /
 * {@code SessionState.loading}; changes are posted as PinCodeLockChanged.
 */
public final class PinLockController {

    ScreenFunction screen;
    EditText input;
    ImageButton lockButton;
    /**
     * Mirrors the button state and is changed only through setLocked.
     */
    boolean locked = false;

    public PinLockController(ScreenFunction screen) {
        this.screen = screen;
    }

    /**
     * Leaves a locked PIN in place.
     */
    public final void clear() {
        if (!locked) {
            input.setText("");
        }
    }

    public final void bind(EditText input, ImageButton button) {
        this.input = input;
        this.lockButton = button;

        // The button starts disabled; the text watcher and refresh then decide its state.
        this.lockButton.setEnabled(false);
        this.lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLocked(!locked);

                if (locked) {
                    SessionState.getInstance().query = PinLockController.this.input.getText().toString();
                    SessionState.getInstance().loading = true;
                }
                else {
                    SessionState.getInstance().query = "";
                    SessionState.getInstance().loading = false;
                }

                screen.screen2.functionEvents.dispatch(ScreenEvent.ScreenEventType.PinCodeLockChanged, PinLockController.this);
            }
        });

        this.input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The button stays usable when the field is empty but a lock is held, so an empty
                // locked state can still be unlocked.
                if (editable.toString().length() == 0 && !SessionState.getInstance().loading) {
                    lockButton.setEnabled(false);
                }
                else {
                    lockButton.setEnabled(true);
                }
            }
        });

        // null is never this, so the first refresh always applies the session state; its setText
        // also runs the watcher, which sets the button.
        refresh(null);
    }

    public final void refresh(Object sender) {
        if (sender == this) {
            return;
        }

        if (SessionState.getInstance().loading) {
            input.setText(SessionState.getInstance().query);
        }
        else {
            input.setText("");
        }

        // Locks exactly when loading is true.
        setLocked(!SessionState.getInstance().loading ? false : true);
    }

    final void setLocked(boolean lock) {
        if (lock) {
            lockButton.setImageResource(R.drawable.img_lock);
            locked = true;
            // Disables the field so a locked PIN cannot be edited.
            input.setEnabled(false);
        }
        else {
            lockButton.setImageResource(R.drawable.img_unlock);
            locked = false;
            input.setEnabled(true);
        }
    }
}
