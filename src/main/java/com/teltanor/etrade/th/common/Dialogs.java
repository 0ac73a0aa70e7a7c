/*
 * Builds and shows AlertDialogs whose title and body are plain TextViews created here, in place of
 * the platform's own title and message. Each show method creates the dialog, shows it, then
 * stretches the title view's height. It returns a DialogHandle holding the dialog and both views,
 * so callers can change them after display. showTitledDialog goes through the shared buildDialog
 * path with buttons the caller chooses. showConfirmDialog and showErrorDialog build their own
 * OK-only dialogs, where the button and a cancel both run the same callback, and showMessage is a
 * shortcut to showErrorDialog.
 */
package com.teltanor.etrade.th.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltanor.etrade.th.R;

public final class Dialogs {
    /**
     * Body view: 16sp text, padding from DensityUtil.dpToPx(context, 10) on every side and a
     * minimum height from DensityUtil.dpToPx(context, 100), so even a one-line message gets a tall
     * box.
     */
    public static View createTextView(Context context, String text) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
        textView.setTextColor(-15000805);
        textView.setBackgroundColor(-1);
        int pad = DensityUtil.dpToPx(context, 10);
        textView.setPadding(pad, pad, pad, pad);
        textView.setMinimumHeight(DensityUtil.dpToPx(context, 100));
        textView.setGravity(16);
        return textView;
    }

    /**
     * Title view: 18sp text on a fixed background, with padding on the left only.
     */
    public static View createIconTextView(Context context, String text, int iconResId)
    {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(-1);
        textView.setBackgroundColor(-8947849);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
        // Zero or a negative id means no icon; buildDialog and showConfirmDialog pass 0 and so get
        // a title without an icon.
        if (iconResId > 0)
        {
            Drawable icon = context.getResources().getDrawable(iconResId);
            // setCompoundDrawables draws with the drawable's own bounds, so the bounds are set to
            // the intrinsic size first; without this the icon would have empty bounds and not
            // appear.
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            textView.setCompoundDrawables(icon, null, null, null);
            textView.setCompoundDrawablePadding(DensityUtil.dpToPx(context, 5));
        }
        textView.setGravity(16);
        textView.setPadding(DensityUtil.dpToPx(context, 5), 0, 0, 0);
        return textView;
    }

    /**
     * Shows the resource text with showErrorDialog's default title and error icon and no callback,
     * so OK only closes it.
     */
    public static DialogHandle showMessage(Context context, int resourceId) {
        return showErrorDialog(context, null, context.getString(resourceId), null);
    }

    /**
     * A null title leaves out the custom title, and a null button text leaves out that button; any
     * listener may be null. The dialog is shown before returning, and touches outside cancel it
     * unless the caller changes that through the handle.
     */
    private static DialogHandle buildDialog(Context context, String title, View contentView, String positiveButtonText, DialogInterface.OnClickListener positiveButtonListener, String negativeButtonText, DialogInterface.OnClickListener negativeButtonListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View titleView;
        if (title != null) {
            titleView = createIconTextView(context, title, 0);
        } else {
            titleView = null;
        }
        builder.setCustomTitle(titleView);
        if (positiveButtonText != null) {
            builder.setPositiveButton(positiveButtonText, positiveButtonListener);
        }
        if (negativeButtonText != null) {
            builder.setNegativeButton(negativeButtonText, negativeButtonListener);
        }
        builder.setOnCancelListener(cancelListener);
        AlertDialog alertDialog = builder.create();
        // The content view is attached after create() with no spacing around it, so the TextView
        // fills the body.
        alertDialog.setView(contentView, 0, 0, 0, 0);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
        // Layout params are read only after show(), once the title view has been added to the
        // dialog's layout; before that getLayoutParams() can be null. The height is then set to
        // fill the parent, as in the other two show methods.
        if (titleView != null)
        {
            ViewGroup.LayoutParams layoutParams = titleView.getLayoutParams();
            layoutParams.height = -1;
            titleView.setLayoutParams(layoutParams);
        }
        return new DialogHandle(alertDialog, titleView, contentView);
    }

    /**
     * Wraps content in createTextView and passes every other argument to buildDialog unchanged;
     * BrowserView uses this for its two-button certificate dialog.
     */
    public static DialogHandle showTitledDialog(Context context, String title, String content, String positiveButtonText, DialogInterface.OnClickListener positiveButtonListener, String negativeButtonText, DialogInterface.OnClickListener negativeButtonListener, DialogInterface.OnCancelListener cancelListener)
    {
        return buildDialog(context, title, createTextView(context, content), positiveButtonText, positiveButtonListener, negativeButtonText, negativeButtonListener, cancelListener);
    }

    /**
     * OK-only dialog with an optional title. onConfirm may be null, and then closing the dialog
     * only dismisses it.
     */
    public static DialogHandle showConfirmDialog(Context context, String title, String content, final Runnable onConfirm) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Create title view if provided
        View titleView = null;
        if (title != null) {
            titleView = createIconTextView(context, title, 0);
        }
        builder.setCustomTitle(titleView);

        // Set OK button — calls onConfirm
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onConfirm != null) {
                    onConfirm.run();
                }
            }
        });

        // Cancelling also calls onConfirm
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (onConfirm != null) {
                    onConfirm.run();
                }
            }
        });

        AlertDialog alertDialog = builder.create();

        // Add content text view
        View contentView = createTextView(context, content);
        alertDialog.setView(contentView, 0, 0, 0, 0);

        // Prevent click-outside dismiss
        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.show();

        // Ensure title gets full height
        if (titleView != null) {
            ViewGroup.LayoutParams lp = titleView.getLayoutParams();
            lp.height = -1;
            titleView.setLayoutParams(lp);
        }

        return new DialogHandle(alertDialog, titleView, contentView);
    }

    /**
     * Unlike showConfirmDialog, a title is always shown: either the given one or the
     * R.string.error text, together with the error icon.
     */
    public static DialogHandle showErrorDialog(Context context, String title, String message, final Runnable onConfirm) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        String displayTitle = (title != null) ? title : context.getString(R.string.error);
        View titleView = createIconTextView(context, displayTitle, R.drawable.icon_error);
        builder.setCustomTitle(titleView);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onConfirm != null) onConfirm.run();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (onConfirm != null) onConfirm.run();
            }
        });

        AlertDialog alert = builder.create();
        View contentView = createTextView(context, message);
        alert.setView(contentView, 0, 0, 0, 0);
        alert.setCanceledOnTouchOutside(false);
        alert.show();

        // titleView is never null here, so unlike buildDialog no check is needed before its height
        // is adjusted after show().
        ViewGroup.LayoutParams params = titleView.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        titleView.setLayoutParams(params);

        return new DialogHandle(alert, titleView, contentView);
    }

    /**
     * Returned by every show method so the caller can reach the live dialog and its views;
     * titleView is null when a dialog was built without a title.
     */
    public static final class DialogHandle {
        public Dialog dialog;
        public View titleView, contentView;

        public DialogHandle(Dialog dialog, View titleView, View contentView) {
            this.dialog = dialog;
            this.titleView = titleView;
            this.contentView = contentView;
        }
    }
}
