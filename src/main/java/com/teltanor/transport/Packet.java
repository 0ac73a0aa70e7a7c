/*
 * Carries one message between the queue, the output thread and listeners, holding routing numbers,
 * fixed-width sender and receiver IDs and a payload.
 */
package com.teltanor.transport;

public final class Packet {
	
	public int channel;
	public int kind;
	/**
	 * 22 bytes ID, zero-filled when not given.
	 */
	byte[] senderId = null;
	/**
	 * 20 bytes ID, zero-filled when not given.
	 */
	byte[] receiverId = null;
	public int sequence;
	public int flags;
	/**
	 * Payload of the packet - content of the packet.
	 */
	public byte[] payload = null;
	public String passcode = "0000";
	
	/**
	 * Constructor of the packet.
	 */
	public Packet(int channel, int kind, byte[] senderId, byte[] receiverId, int sequence, int flags, byte[] payload, String passcode)
	{
		this.channel = channel;
		this.kind = kind;		
		// IDs are copied into new zero-filled arrays of 22 and 20 bytes, so shorter input is
		// padded and longer input is cut; a 30-byte sender ID keeps its first 22 bytes.
		if (senderId == null || senderId.length == 0) {
			this.senderId = new byte[22];
		} else {
			this.senderId = new byte[22];
			System.arraycopy(senderId, 0, this.senderId, 0, Math.min(senderId.length, this.senderId.length));
		}
		if (receiverId == null || receiverId.length == 0) {
			this.receiverId = new byte[20];
		} else {
			this.receiverId = new byte[20];
			System.arraycopy(receiverId, 0, this.receiverId, 0, Math.min(receiverId.length,  this.receiverId.length));
		}
		this.sequence = sequence;
		this.flags = flags;		
		this.payload = payload;		
		this.passcode = passcode;
	}
}
