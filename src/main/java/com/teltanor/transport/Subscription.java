package com.teltanor.transport;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class Subscription {
	
	public ConnectionManager client = null;
	public int handleId = 0;
	List<PacketListener> listeners = new ArrayList<PacketListener>();
	
	public Subscription() {
		ConnectionManager cm = ConnectionManager.getInstance();
		this.handleId = cm.registerCallback(this);
		this.client = cm;
	}
	
	public static void send(byte[] key, byte[] iv)
	{
		ConnectionManager cm = ConnectionManager.getInstance();
		cm.setKeys(key, iv);
	}
	
	public static void disconnectAll()
	{
		ConnectionManager.destroy();
	}
	
	public void unsubscribe()
	{
		if (this.handleId == 0)
			return;
		try
		{
			ConnectionManager cm = this.client;
			cm.callbacks.remove(Integer.valueOf(this.handleId));
			if (cm.handshakeDone) {
				cm.resubscribe(this.handleId);
			}
			else {
				Set<ConnectionManager.SubscriptionKey> s = cm.subscribedKeys.get(this.handleId);
				if (s != null) {
	                List<ConnectionManager.SubscriptionKey> list = new ArrayList<ConnectionManager.SubscriptionKey>(s);
	                for (int i = 0; i < list.size(); i++) 
	                {
	                	ConnectionManager.SubscriptionKey key = list.get(i);
	                    Set<Integer> s2 = cm.keyFunctions.get(key);
	                    s2.remove(this.handleId);
	                    if (s2.size() == 0) {
	                        cm.keyFunctions.remove(key);
	                    }
	                }
	
	                cm.subscribedKeys.remove(Integer.valueOf(this.handleId));
	            }
			}
			this.handleId = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void addListener(final PacketListener listener)
	{	
		this.listeners.add(listener);
	}
}
