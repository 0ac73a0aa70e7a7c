/*
 * Wraps Toast.makeText with LENGTH_SHORT for either a text or a string resource ID. The overloads
 * differ only in the type of the message, and neither one calls show.
 */
package com.teltanor.component;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts from a text or a string resource; the caller shows them.
 */
public final class ToastUtil {

	public static Toast makeToast(Context context, CharSequence text) {
		return Toast.makeText(context, text, Toast.LENGTH_SHORT);
	}

	public static Toast makeToast(Context context, int resId) {
		return Toast.makeText(context, resId, Toast.LENGTH_SHORT);
	}
}
