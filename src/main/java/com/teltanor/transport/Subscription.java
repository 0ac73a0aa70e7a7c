/*
 * Registers a listener group with the shared ConnectionManager, opens the connection for it and
 * later removes its subscriptions. The constructor gets the handle that connect and unsubscribe
 * use, and a zero handle marks a group that has already been removed.
 */
package com.teltanor.transport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class Subscription {
	
	public ConnectionManager client = null;
	/**
	 * The connection's settings sent in every frame header: channel and mode.
	 */
	public ConnectionManager config = null;
	public int handleId = 0;
	List<PacketListener> listeners = new ArrayList<PacketListener>();
	
	public Subscription() {
		ConnectionManager cm = ConnectionManager.getInstance();
		this.handleId = cm.addListenerGroup(this);
		this.client = cm;
		this.config = cm;
	}
	
	public void connect(String host, int port) throws Exception
	{
		try {
			this.client.open(this.handleId, host, port);
		} catch (IOException e) {
			// A connection that can't be made takes the lost connection's path: retries, then the disconnected packet
			this.client.reconnect();
		}
	}
	
	public static void send(byte[] key, byte[] iv)
	{
		ConnectionManager cm = ConnectionManager.getInstance();
		cm.setSession(key, iv);
	}
	
	public static void disconnectAll()
	{
		ConnectionManager.release();
	}
	
	public void unsubscribe()
	{
		if (this.handleId == 0)
			return;
		try
		{
			ConnectionManager cm = this.client;
			cm.listenerGroups.remove(Integer.valueOf(this.handleId));
			// After the handshake the connection manager does the removal; before it, only the
			// local owner maps are cleaned.
			if (cm.handshakeCompleted) {
				cm.unsubscribeAll(this.handleId);
			}
			else {
				Set<ConnectionManager.SubscriptionKey> s = cm.subscriptionsByOwner.get(this.handleId);
				if (s != null) {
	                // The keys are copied to a list before the loop, and a key is dropped from
	                // ownersBySubscription once its last owner is gone.
	                List<ConnectionManager.SubscriptionKey> list = new ArrayList<ConnectionManager.SubscriptionKey>(s);
	                for (int i = 0; i < list.size(); i++) 
	                {
	                	ConnectionManager.SubscriptionKey key = list.get(i);
	                    Set<Integer> s2 = cm.ownersBySubscription.get(key);
	                    s2.remove(this.handleId);
	                    if (s2.size() == 0) {
	                        cm.ownersBySubscription.remove(key);
	                    }
	                }
	
	                cm.subscriptionsByOwner.remove(Integer.valueOf(this.handleId));
	            }
			}
			// The handle is reset last, so a repeated call returns early. If anything above
			// throws, the handle stays set and the call can be retried.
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
