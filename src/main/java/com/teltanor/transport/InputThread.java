/*
 * Reads bytes from the connection's socket, splits them into frames and puts each whole,
 * checksum-checked frame on the message queue. Bytes gather in a carry-over buffer, so a frame
 * split over several reads and several frames in one read are handled the same way. Every
 * non-empty read interrupts the heartbeat thread. Frame errors are reported to the connection as
 * kind-7 packets, and stream failures lead to a reconnect.
 */
package com.teltanor.transport;

import com.teltanor.protocol.Header;
import com.teltanor.transport.protocol.PacketHeader;
import com.teltanor.transport.util.ByteUtils;
import com.teltanor.transport.util.Codec;
import com.teltanor.transport.util.MessageQueue;

import java.io.ByteArrayOutputStream;
import java.net.SocketException;

//This class runs a thread to receive data from the server
//
public final class InputThread extends Thread {

	private ConnectionManager session;
	private MessageQueue handler;

	private boolean running = true;

	public InputThread(ConnectionManager session, MessageQueue handler) {
		this.session = session;
		this.handler = handler;
	}

	/**
	 * Clears the loop flag; the interrupt is skipped when the thread stops itself.
	 */
	public final void shutdown() {
		this.running = false;
		if (Thread.currentThread() !=this)
			this.interrupt();
	}
	
	public final void run() {
		this.running = true;
		byte[] buf = new byte[4096];
		// Holds bytes that have been received but not yet used as a whole frame; it starts empty
		// and grows with each read.
		byte[] pb = new byte[0];
		while (this.running == true) {
			try {
				//Open the input stream lazily from the socket
				if (session.inputStream == null && session.socket != null) {
					session.inputStream = session.socket.getInputStream();
				}
				int count = session.inputStream.read(buf);
				if (count < 0) //End of stream: the server closed the connection
					throw new SocketException("Connection closed by server");
				if (count > 0) {
					// Any incoming data counts as a sign of life for the heartbeat thread.
					session.heartbeat.interrupt();
					byte[] b = new byte[pb.length + count];
					System.arraycopy(pb, 0, b, 0, pb.length);
					System.arraycopy(buf, 0, b, pb.length, count);
					pb = b;

					//Package decoding begins
					while (true) {
						byte[] bs = null; //Decoded byte array
						try {
							if (pb.length > 0) {
								if (pb[0] != (byte) 0x1B)
									throw new Exception("Start byte error - 0x" + Integer.toHexString(0xff & (int) pb[0])); //Check start Byte
								if (pb.length >= 2) { //Check Mode
									if (pb[1] == 0) {
										if (pb.length >= 56) { // Mode 0: 56-byte header
											PacketHeader p = new PacketHeader(pb);
											// Example: a limit of 100 gives a 156-byte frame; with
											// 200 bytes buffered, 156 are checked and the other 44
											// stay for the next pass.
											int len = p.limit + 56;
											if (pb.length >= len) {
												// The checksum is the XOR of the whole frame with
												// its checksum byte (index 55) set to zero. The
												// header is re-serialized with that field cleared,
												// the XOR is compared, and then the stored byte is
												// put back.
												byte checkSum = p.checkSum;
												p.checkSum = 0;
												bs = new byte[len];
												System.arraycopy(p.Serialize(), 0, bs, 0, 56);
												System.arraycopy(pb, 56, bs, 56, p.limit);
												byte bs_checkSum = ByteUtils.xorChecksum(bs);
												if (checkSum != bs_checkSum)
													throw new Exception("CheckSum error - 0x" + Integer.toHexString(0xff & (int) checkSum) + "!=0x" + Integer.toHexString(0xff & (int) bs_checkSum));
												bs[55] = checkSum;
											}
										}
									} else if (pb[1] == 1) { // Mode 1: 11-byte header
										if (pb.length >= 11) {
											Header h = new Header(pb);
											int len = 11 + h.offset;
											if (pb.length >= len) {
												// In mode 1 the version field holds the checksum at
												// index 10, and the header is rebuilt byte by byte
												// with it zeroed, as in mode 0.
												byte checkSum = h.version;
												h.version = 0;
												bs = new byte[len];
												ByteArrayOutputStream os = new ByteArrayOutputStream();
												os.write(h.start);
												os.write(h.mode);
												os.write(Codec.encodeInt(h.sessionId));
												os.write(Codec.encodeInt(h.offset));
												os.write(h.version);
												System.arraycopy(os.toByteArray(), 0, bs, 0, 11);
												System.arraycopy(pb, 11, bs, 11, h.offset);
												byte bs_checkSum = ByteUtils.xorChecksum(bs);
												if (checkSum != bs_checkSum)
													throw new Exception("CheckSum error - 0x" + Integer.toHexString(0xff & (int) checkSum) + "!=0x" + Integer.toHexString(0xff & (int) bs_checkSum));
												bs[10] = checkSum;
											}
										}
									} else {
										throw new Exception("Header type error - 0x" + Integer.toHexString(0xff & (int) pb[1]));
									}
								}
							}
						} catch (Exception e) {
							// The buffer is dropped rather than resynchronised, so the next read
							// has to begin with a new frame.
							pb = new byte[0];
							this.session.dispatch(new Packet(0, 7, null, null, 0, 0, e.toString().getBytes(), "0000"));
							break;
						}
						// No complete frame yet, or an empty buffer: the bytes are kept until the
						// next read.
						if (bs == null){
							break;
						}
						byte[] pb2 = new byte[pb.length - bs.length];
						System.arraycopy(pb, bs.length, pb2, 0, pb.length - bs.length);
						pb = pb2;
						//Package decoding ends

						this.handler.put(bs);
					}
					//Package decoding ends
				}
			} catch (SocketException se) {
				// A reconnect happens only while the connection is marked connected; failures
				// after that flag is cleared are ignored.
				if (this.session.connected)
				{
					se.printStackTrace();		
					this.session.reconnect();
				}
			} catch (Exception e) { //Handle exception and continue for loop - forever
				if (this.session.connected)
				{
					e.printStackTrace();
					byte[] message = ("InputThread: " + e.getMessage()).getBytes();
					this.session.dispatch(new Packet(0, 7, null, null, 0, 0, message, "0000"));
				}
			}
		}
		return;
	}

}
