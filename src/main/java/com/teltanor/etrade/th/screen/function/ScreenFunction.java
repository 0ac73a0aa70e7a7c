/*
 * Base type for screen functions that can be nested, each with a parent that is the FunctionScreen
 * or another ScreenFunction. handleEvent first stores the selected symbol in SessionState for
 * stock events, then on the UI thread hands the event to the screen's functionEvents or to the
 * parent, which may consume it through consumeEvent before passing it further up. onShow posts
 * refreshTask, which calls destroy when visible2 and dirty are set, and onHide marks the function
 * dirty again. Both constructors give screen and screen2, and container and container2, the same
 * values.
 */
package com.teltanor.etrade.th.screen.function;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.common.PagedList.ItemCallback;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.screen.FunctionScreen;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

public abstract class ScreenFunction {

	public FunctionScreen screen2;
	public FunctionScreen screen;
	/**
	 * Either a FunctionScreen or a ScreenFunction; handleEvent and createRootView cast it
	 * according to which.
	 */
	private Object parent;
	View rootView3;
	ViewGroup container2;
	ViewGroup container;
    boolean visible2 = true;
	/**
	 * Starts true so the first refreshTask run calls destroy; onHide and a consumed event set it
	 * again.
	 */
	boolean dirty = true;
	boolean loaded = false;
	
	public ScreenFunction(FunctionScreen screen, ViewGroup container)
	{
		this.screen2 = screen;
		this.screen = screen;
        this.parent = screen;
		this.container2 = container;
		this.container = container;
    }
	
	public ScreenFunction(FunctionScreen screen, ViewGroup container, Object parent)
	{
		this.screen2 = screen;
		this.screen = screen;
		this.container2 = container;
		this.container = container;
        this.parent = parent;
    }

	public void onStart() {
	}
	
	public final void dispatchEvent(final ScreenFunction sender, final ScreenEventType msg, final Object data)
	{
		handleEvent(sender, msg, data, true);
	}

	public void handleEvent(final ScreenFunction sender, final ScreenEventType msg, final Object data, final boolean propagate)
	{
		// For OnStock a copy of the paged list becomes pendingQuotes and its current item becomes
		// both quote and quoteBackup; all three branches cast data to PagedList<Symbol>.
		if(msg == ScreenEventType.OnStock && data != null)
		{
			SessionState.getInstance().pendingQuotes = ((PagedList<Symbol>)data).copy();
			SessionState.getInstance().pendingQuotes.current(new ItemCallback<Symbol>()
			{
				@Override
                public void onItem(Symbol target)
				{
					SessionState.getInstance().quote = target;
					SessionState.getInstance().quoteBackup = target;
				}
			});
		}
		else if(msg == ScreenEventType.OnOrderStock && data != null)
		{
			((PagedList<Symbol>)data).current(new ItemCallback<Symbol>()
			{
				@Override
                public void onItem(Symbol target)
				{
					// OnOrderStock keeps no copy and updates only quoteBackup.
					SessionState.getInstance().quoteBackup = target;
				}
			});
		}
		else if(msg == ScreenEventType.OnStock_DW && data != null)
		{
			// OnStock_DW keeps its own copy in pendingQuotesLoaded and sets only quoteCache.
			SessionState.getInstance().pendingQuotesLoaded = ((PagedList<Symbol>)data).copy();
			SessionState.getInstance().pendingQuotesLoaded.current(new ItemCallback<Symbol>()
			{
				@Override
                public void onItem(Symbol target)
				{
					SessionState.getInstance().quoteCache = target;
				}
			});
		}
		if(AppConfig.isEnabled)
		{
			// the message is built but not printed
			PrintStream out = System.out;
			new StringBuilder("msg = ").append(msg);
		}
		// Forwarding is posted through screen2.runOnUiThread, so the parent's handlers run inside
		// that Runnable rather than in this call.
		screen2.runOnUiThread(new Runnable()
		{
            @Override
            public void run()
            {
                if(parent instanceof FunctionScreen)
                {
                    ((FunctionScreen)parent).functionEvents.dispatch(sender, msg, data, propagate);
                }
                else if(parent instanceof ScreenFunction)
                {
                    // we only dispatch this event to the first level
                    // second-levels will handle stacked propagation
			        ScreenFunction target = (ScreenFunction)parent;
                    // propagateEvent returns true when the parent consumed the event, which makes
                    // doPropagate false; the parent then calls handleEvent with itself as sender,
                    // so each level repeats this walk toward the screen, and the flag is finally
                    // handed to functionEvents.dispatch.
                    final boolean doPropagate = !target.propagateEvent(sender, msg, data);

                    target.handleEvent(target, msg, data, doPropagate & propagate);
                }
            }
        });
	}

    public void setActive(boolean active) {
    }

    public void onPause() {
    }

	public final boolean propagateEvent(final ScreenFunction sender, final ScreenEventType msg, final Object data) {
		boolean propagate = false;

        // The list holds only this function, so the loop checks just this one and skips it when it
        // is the sender.
        List<ScreenFunction> functions = Arrays.asList(new ScreenFunction[] { this });

        if (functions != null)
		{
			for(int i = 0; i < functions.size(); i++)
			{
				if(sender != functions.get(i))
				{
					ScreenFunction target = functions.get(i);
					boolean directed = target.consumeEvent(sender, msg, data);
					
					// If the directed event was successful, then the target must require layout.
					if (directed)
					{
						// A consumed event marks the target dirty and schedules refreshTask
						// through onShow.
						target.dirty = true;
						target.onShow();
					}
					
					propagate |= directed;
				}
			}
		}
		
		return propagate;
	}
	
	public void allFunctionsReady()
	{
	}
	/**
	 * Returns TRUE if the event was consumed by this function.
	 */
	protected abstract boolean consumeEvent(ScreenFunction sender, ScreenEventType msg, Object data);
	
	public boolean getOrientation()
	{
		return true;
	}
	
	public boolean getBackgroundMode() {
        return false;
    }
	
	protected abstract void getLayoutWidth();
	
	public abstract void getFlags();
	
	public final View notifyScreenChanged()
	{
		// Built by hideKeyboard on the first call and cached in rootView3 afterwards.
		if (rootView3 == null)
			rootView3 = hideKeyboard();
		return rootView3;
	}
	
	protected abstract View hideKeyboard();
	
	public final ScreenFunction createRootView()
	{
		ScreenFunction root = this;
		
		// Walks up until a function whose parent is the FunctionScreen; a parent of any other type
		// ends the walk with an exception.
		while (!(root.parent instanceof FunctionScreen))
			root = (ScreenFunction)root.parent;
		
		return root;
	}
	
	protected abstract void destroy();
	
	/**
	 * new Handler() binds to the Looper of the constructing thread, so instances must be built on
	 * a thread that has one.
	 */
	final Handler handler = new Handler();
	public final void onShow()
	{
		// Removing before posting keeps at most one pending refreshTask, so repeated onShow calls
		// collapse into a single run.
		handler.removeCallbacks(refreshTask);
		handler.post(refreshTask);
	}

	public final void onHide()
	{
		getLayoutWidth();
		
		dirty = true;
		loaded = false;
	}
	
	final Runnable refreshTask = new Runnable()
	{
		public void run()
		{
			// Nothing happens unless visible2 and dirty are both true; then destroy runs once and
			// dirty stays false until onHide or a consumed event sets it again.
			if (visible2)
				if (dirty)
				{
					destroy();
					dirty = false;
					loaded = true;
				}
		}
	};

}
