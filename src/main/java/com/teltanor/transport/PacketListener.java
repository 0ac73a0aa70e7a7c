/*
 * Callback base class whose methods all do nothing, so a listener overrides only the events it
 * needs.
 */
package com.teltanor.transport;

public class PacketListener {

    public void onOpen() {}
    public void onMessage(Packet data) {}
    public void onClose() {}
    public void onSend(Packet data) {}
    public void onIdle() {}
    public void onError(Packet e) {}
    public void onReset() {}
    public void onAck(Packet p) {}
    public void onShutdown() {}
    
}
