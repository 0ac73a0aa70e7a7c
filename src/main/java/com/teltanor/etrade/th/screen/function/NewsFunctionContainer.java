/*
 * Hosts a ResearchListScreen inside a FrameLayout that becomes this function's root view, claims
 * only the Open6104 event, and passes its destroy, getLayoutWidth and getFlags hooks on to that
 * inner screen.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.screen.FunctionScreen;

public final class NewsFunctionContainer extends ScreenFunction
{
	private FrameLayout frameLayout;
	private ResearchListScreen contentView;

	public NewsFunctionContainer(FunctionScreen screen, ViewGroup container)
	{
		super(screen, container);

		// hideKeyboard creates frameLayout, so it must run before the inner screen is built below,
		// which receives frameLayout as its parent.
		this.rootView3 = this.hideKeyboard();

		contentView = new ResearchListScreen(screen, this.frameLayout, this);
		View view = contentView.notifyScreenChanged();

		// Both -1 values equal ViewGroup.LayoutParams.MATCH_PARENT, so the inner screen's view
		// fills the frame.
		this.frameLayout.addView(view, -1, -1);
	}

	@Override
	protected boolean consumeEvent(ScreenFunction screenFunction, ScreenEvent.ScreenEventType eventType, Object eventContext)
	{
		return eventType == ScreenEvent.ScreenEventType.Open6104;
	}

	@Override
	protected View hideKeyboard()
	{
		this.frameLayout = new FrameLayout(screen.activity);
		return this.frameLayout;
	}

	@Override
	protected void destroy()
	{
		if(loaded)
		{
			return;
		}

		contentView.destroy();
	}

	@Override
	protected void getLayoutWidth()
	{
		contentView.getLayoutWidth();
	}

	@Override
	public void getFlags()
	{
		// Forwards to the same inner call as getLayoutWidth.
		contentView.getLayoutWidth();
	}
}
