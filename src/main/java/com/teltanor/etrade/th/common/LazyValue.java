/*
 * Stores a provider and the value it returned, read once in the constructor; the public
 * constructor's provider returns the SessionState singleton.
 */
package com.teltanor.etrade.th.common;

public final class LazyValue {

	public LazyValue()
	{
		this ( new Provider() { @Override public Object get() { return SessionState.getInstance(); } });
	}
	
	private LazyValue(final Provider inProvider)
	{
		provider = inProvider;
		value = provider.get();
	}
	
	public Provider provider;
	public Object value;
	
	public interface Provider
	{
		public Object get();
	}
}
