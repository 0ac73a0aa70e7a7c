/*
 * Takes packets from the outgoing queue and builds a 42-byte ID block followed by the payload.
 * Once the handshake is done it may encrypt and compress that body. It then puts a serialized
 * header with an XOR checksum in front and writes the frame to the socket. A send failure is
 * reported back through the connection as a kind-10 packet holding the failed payload, plus a
 * kind-7 error packet.
 */
package com.teltanor.transport;

import com.teltanor.transport.protocol.PacketHeader;
import com.teltanor.protocol.RecordInfo;
import com.teltanor.transport.util.ByteUtils;
import com.teltanor.transport.util.MessageQueue;
import com.teltanor.transport.util.AesCipher;
import com.teltanor.transport.util.Compressor;

import java.io.ByteArrayOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

//This class runs a thread to send commands to server
//
public final class OutputThread extends Thread {

	private ConnectionManager session;
	private MessageQueue queue;
	private boolean running = true;

	public OutputThread(ConnectionManager session, MessageQueue queue) {
		this.session = session;
		this.queue = queue;
	}

	public final void shutdown() {
		this.running = false;
		if (Thread.currentThread() != this)
			this.interrupt();
	}
	
	public final void run() {
		this.running = true;
		while (this.running == true) {
			Packet que = null;
			try {
				que = (Packet) this.queue.take();
				if (que != null) {
					// Body layout: sender ID at 0–21, receiver ID at 22–41, payload from 42;
					// Packet always sizes the IDs to 22 and 20 bytes.
					byte[] bs = new byte[que.payload.length + 42];
					byte[] bs2 = bs;

					System.arraycopy(que.senderId, 0, bs, 0, 22);
					System.arraycopy(que.receiverId, 0, bs2, 22, 20);
					System.arraycopy(que.payload, 0, bs2, 42, que.payload.length);
					boolean isAes = false, isCompress = false;
					
					if (session.handshakeCompleted) {
						// Settings looked up by sequence choose encryption and compression; an
						// unknown sequence is encrypted but not compressed. Before the handshake
						// the body goes out as plain bytes.
						RecordInfo r = this.session.getFunctionInfo(que.sequence);

						if (r != null)
						{
							isAes = r.kind != 0;
							isCompress = r.level != 0;
						}
						else
						{
							isAes = true;
							isCompress = false;
						}
						
						if (isAes) {
							AesCipher.KeyMaterial keyiv =  this.session.aesKey;
							SecretKeySpec key = new SecretKeySpec(keyiv.key, "AES");
							IvParameterSpec ivSpec = new IvParameterSpec(keyiv.iv);
							// Example: a 10-byte payload gives a 52-byte body, which PKCS5 padding
							// grows to 64 bytes of ciphertext.
							Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
							cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							CipherOutputStream os = new CipherOutputStream(bos, cipher);
							os.write(bs2);
							os.flush();
							os.close();
							bs2 = bos.toByteArray();
							bos.close();
						}
						// Compression runs on bytes that are already encrypted, so reversing it
						// means decompressing first and then decrypting.
						if (isCompress) {
							bs2 = Compressor.compress(bs2);
						}
					}
					PacketHeader s = new PacketHeader();
					// Only packet kind 3 is marked as mode 1 in the header; limit records the
					// final body length after encryption and compression.
					s.mode = (byte) (que.kind == 3 ? 1 : 0);
					s.code = this.session.channel;
					s.serialNo = que.sequence;
					s.batchNo = que.flags;
					s.statusA = this.session.stateCode;
					s.statusB = this.session.mode;
					s.offset = que.channel;
					s.limit = bs2.length;
					byte[] serialize = s.Serialize();
					byte[] bsL2 = new byte[bs2.length + serialize.length];
					System.arraycopy(serialize, 0, bsL2, 0, serialize.length);
					System.arraycopy(bs2, 0, bsL2, serialize.length, bs2.length);
					// The checksum byte goes at index 55, the position InputThread checks and
					// restores for mode-0 frames.
					bsL2[55] = ByteUtils.xorChecksum(bsL2);
					if (Settings.debugEnabled == true) {
						ByteUtils.dumpHex(bsL2);
					}
					
					//Output to stream, opened lazily from the socket
					if (this.session.outputStream == null && this.session.socket != null) {
						this.session.outputStream = this.session.socket.getOutputStream();
					}
					this.session.outputStream.write(bsL2);
				}
			} catch (Exception e) { //Handle exception and continue for loop - forever
				if (this.session.connected)
				{
					e.printStackTrace();
					if (que != null) {
						this.session.dispatch(new Packet(que.channel, 10, null, null, que.sequence, que.flags, que.payload, "0000"));
					}
					byte[] message = ("OutputThread: " + e.getMessage()).getBytes();
					this.session.dispatch(new Packet(0, 7, null, null, que != null ? que.sequence : 0, que != null ? que.flags : 0, message, "0000"));
				}
			}
		}
		return;
	}
}
