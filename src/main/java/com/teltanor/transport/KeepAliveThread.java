/*
 * Watches for a silent connection. After 40 seconds idle it sends a ping and then waits 5 seconds.
 * An interrupt, such as the one InputThread sends on each read, returns it to idle, and no
 * interrupt in time triggers a reconnect. While not connected it stays idle and only repeats the
 * 40-second wait.
 */
package com.teltanor.transport;

//This class runs a delayed thread to ping the server connection
//
public final class KeepAliveThread extends Thread {

	private ConnectionManager session;
	private static byte idleState = 0;
	private static byte activeState = 1;
	private boolean running = true;

	public KeepAliveThread(ConnectionManager session) {
		this.session = session;
	}

	public void shutdown() {
		this.running = false;
		if (Thread.currentThread() != this) {
			this.interrupt();
		}
	}
		
	public final void run() {
		this.running = true;
		for (byte state = idleState; this.running == true;) {
			try {
				if (state == idleState) {
					sleep(40000); //Wait 40 seconds and call to server
				} else {
					sleep(5000); //Wait 5 seconds for a response
				}
								
				// The state stays active after a reconnect, so each further 5 seconds without an
				// interrupt reconnects again.
				if (state != idleState) {
					//Reconnect if no response from last call
					if (this.session.connected)
					{
						this.session.reconnect();
					}
				}
				else {								
					//Prepare and call to server
					if (this.session.connected)
						{
						state = activeState;
						this.session.enqueue(this.session.connectionId, 1, 4, 0, null, null, "ACME".getBytes());
						}
				}
			} catch (InterruptedException ie) {				
				state = idleState; //Interrupted - start over in idle state
			} catch (Exception e2) {
				// Any other failure keeps the current state and restarts the wait.
				continue; //Undefined Exception
			}
		}
	}
}
