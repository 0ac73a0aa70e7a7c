/*
 * Reuses FloatDockLayout in horizontal mode. That places the container before the handle, and
 * opening slides the container in from the left.
 */
package com.teltanor.component;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Drawer at the left edge of the screen: a handle that slides a menu container open and closed.
 */
public class DrawerMenu extends FloatDockLayout {

	public DrawerMenu(Activity activity) {
		super(activity, LinearLayout.HORIZONTAL);
	}

	/**
	 * Takes the drawer off the screen and lets go of its content.
	 */
	public void release() {
		container.removeAllViews();
		if (root.getParent() != null) {
			((ViewGroup) root.getParent()).removeView(root);
		}
	}
}
