/*
 * Takes raw frames from the receive queue, turns them into Packets for ConnectionManager.dispatch,
 * and runs the client side of the key exchange. The second byte of each frame selects the layout:
 * 0 is a response with a 56-byte header, and 1 is a push with an 11-byte header. A response on
 * function 0 starts the handshake, one on function 2 finishes it and installs the per-function
 * table, and the rest are dispatched. Decrypting and decompressing bodies rely on the AES key and
 * table that the handshake stores on the manager.
 */
package com.teltanor.transport;

import com.teltanor.transport.protocol.PushHeader;
import com.teltanor.protocol.RecordInfo;
import com.teltanor.transport.protocol.ResponseHeader;
import com.teltanor.transport.util.AesCipher;
import com.teltanor.transport.util.ByteUtils;
import com.teltanor.transport.util.Codec;
import com.teltanor.transport.util.Compressor;
import com.teltanor.transport.util.MessageQueue;

import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

import java.io.IOException;
import java.io.PrintStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DataFormatException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public final class DataControlThread extends Thread {
    private boolean running = true;
    private ConnectionManager manager;
    private MessageQueue queue;

    public DataControlThread(ConnectionManager manager, MessageQueue queue) {
        this.manager = manager;
        this.queue = queue;
    }

    /**
     * Before the handshake completes, bodies are returned untouched. After it, the RecordInfo
     * settings decide. An id missing from the table is treated as encrypted and uncompressed,
     * except for the groups listed below.
     */
    private byte[] unwrapPayload(int functionId, byte[] data) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, DataFormatException, NoSuchPaddingException {
        if (manager.handshakeCompleted) {
            boolean encrypted = true;
            RecordInfo info = manager.getFunctionInfo(functionId);
            boolean compressed = false;
            if (info != null) {
                encrypted = info.isEncrypted();
                compressed = info.isCompressed();
            } else {
                // Some function groups (by their top four bits) are sent unencrypted
                int group = functionId & 0xf0000000;
                if (group == -1610612736 || group == -805306368 || group == -536870912) {
                    encrypted = false;
                }
            }
            // When both flags are set, decompression runs first and decryption second, in this
            // order.
            if (compressed) {
                data = Compressor.decompress(data);
            }
            if (encrypted) {
                data = AesCipher.decrypt(manager.aesKey, data);
            }
        }
        return data;
    }

    /**
     * When called on this thread itself, only the flag changes, so the loop ends after the current
     * frame; other callers also interrupt it.
     */
    public final void shutdown() {
        running = false;
        if (Thread.currentThread() != this) {
            interrupt();
        }
    }

    @Override
    public final void run() {
        running = true;
        while (running) {
            Packet message = null;
            try {
                byte[] packet = (byte[]) queue.take();
                if (packet == null) {
                    continue;
                }
                if (Settings.debugEnabled) {
                    PrintStream out = System.out;
                    new StringBuilder("DataControl: len=").append(packet.length);
                    ByteUtils.dumpHex(packet);
                }
                // A response frame: the body is everything after the 56-byte header, and a shorter
                // frame throws and is handled by the catch below.
                if (packet[1] == 0) {
                    ResponseHeader header = new ResponseHeader(packet);
                    byte[] body = new byte[packet.length - 56];
                    System.arraycopy(packet, 56, body, 0, body.length);
                    byte[] data;
                    byte[] token;
                    byte[] id;
                    if (body.length > 0) {
                        // Bodies are unwrapped only when the status is "0000"; other statuses are
                        // parsed as they arrived.
                        if (header.status.equals("0000")) {
                            body = unwrapPayload(header.functionId, body);
                        }
                        // The body starts with a 22-byte session id and a 20-byte token, and the
                        // rest is data. For example, a 100-byte body leaves 58 data bytes.
                        id = new byte[22];
                        System.arraycopy(body, 0, id, 0, 22);
                        token = new byte[20];
                        System.arraycopy(body, 22, token, 0, 20);
                        data = new byte[body.length - 42];
                        System.arraycopy(body, 42, data, 0, data.length);
                    } else {
                        data = null;
                        id = null;
                        token = null;
                    }
                    // Kind 2, so dispatch gives ordinary responses to the onError listeners of the
                    // owner's group.
                    message = new Packet(header.ownerId, 2, id, token, header.functionId, header.serial, data, header.status);
                    int functionId = header.functionId;
                    // Function 0 starts the key exchange, function 2 ends the handshake, function
                    // 4 is consumed here without dispatch, and every other function is dispatched.
                    if (functionId != 0) {
                        if (functionId != 2) {
                            if (functionId != 4) {
                                this.manager.dispatch(message);
                            }
                            continue;
                        }
                        // Handshake completed: the server sends the table of function settings
                        int count = ByteUtils.readInt(data, 0);
                        Map<Integer, RecordInfo> map = new HashMap<>();
                        int offset = 4;
                        for (int n = 0; n < count; n++) {
                            RecordInfo info = new RecordInfo(data, offset);
                            offset += RecordInfo.SIZE;
                            map.put(info.functionId, info);
                        }
                        ConnectionManager manager = this.manager;
                        manager.handshakeCompleted = true;
                        manager.functionInfos = map;
                        // Stops the ten-second timer from closing the now-working connection.
                        manager.cancelHandshakeTimer();
                        // Kind 5 reaches onOpen; kind 9 makes dispatch re-send all stored
                        // subscriptions before calling onReset.
                        Packet connected = new Packet(manager.connectionId, manager.firstConnect ? 5 : 9, null, null, 0, 0, null, "0000");
                        manager.dispatch(connected);
                        continue;
                    }
                    // Handshake start: derive a session AES key and send its seed RSA-encrypted with the server key
                    ConnectionManager manager = this.manager;
                    // The public key travels as X.509-encoded bytes in the data part of the
                    // function-0 response.
                    byte[] publicKeyBytes = message.payload;
                    SecureRandom random = new SecureRandom();
                    // The seed lies in 0 to Integer.MAX_VALUE minus 1, and the iteration count in
                    // 1 to 9.
                    int seed = random.nextInt(Integer.MAX_VALUE);
                    int iterations = random.nextInt(9) + 1;
                    byte[] password = String.valueOf(seed).getBytes();
                    PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator();
                    // replace with the real salt
                    generator.init(password, new byte[]{0, 0, 0, 0, 0, 0, 0, 0}, iterations);
                    // 48 derived bytes: the first 32 become the AES key and the next 16 the IV.
                    KeyParameter derived = (KeyParameter) generator.generateDerivedParameters(48 * 8);
                    byte[] keyBytes = derived.getKey();
                    AesCipher.KeyMaterial keyMaterial = new AesCipher.KeyMaterial();
                    System.arraycopy(keyBytes, 0, keyMaterial.key, 0, 32);
                    System.arraycopy(keyBytes, 32, keyMaterial.iv, 0, 16);
                    manager.aesKey = keyMaterial;
                    // 18 bytes: the seed and iteration count as byte-reversed 4-byte values, then
                    // the app name. The name must fit in the remaining 10 bytes, and a shorter one
                    // leaves the rest zero.
                    byte[] plain = new byte[18];
                    System.arraycopy(ByteUtils.reverse(Codec.encodeInt(seed)), 0, plain, 0, 4);
                    System.arraycopy(ByteUtils.reverse(Codec.encodeInt(iterations)), 0, plain, 4, 4);
                    System.arraycopy(Settings.appName.getBytes(), 0, plain, 8, Settings.appName.getBytes().length);
                    X509EncodedKeySpec spec = new X509EncodedKeySpec(publicKeyBytes);
                    PublicKey key = KeyFactory.getInstance("RSA").generatePublic(spec);
                    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                    byte[] encrypted = cipher.doFinal(plain);
                    // Sent on function 2 with no session; the server's function-2 response then
                    // ends the handshake in the branch above.
                    manager.enqueue(manager.connectionId, 1, 2, 0, null, null, encrypted);
                    continue;
                }
                // Push frame: the 11-byte header is followed by the body, and an empty body gives
                // null data.
                if (packet[1] == 1) {
                    PushHeader header = new PushHeader(packet);
                    byte[] body = new byte[packet.length - 11];
                    System.arraycopy(packet, 11, body, 0, body.length);
                    byte[] data = body.length > 0 ? unwrapPayload(header.functionId, body) : null;
                    // The function id goes in the slot dispatch reads as sequence when matching
                    // subscription keys for kind 4.
                    message = new Packet(0, 4, null, null, header.functionId, 0, data, "0000");
                    if (header.functionId != 3) {
                        this.manager.dispatch(message);
                    }
                }
            } catch (Exception e) {
                // Errors are reported only while connected, so failures caused by closeConnection
                // tearing things down stay silent. A report is kind 7, which reaches onMessage of
                // every group.
                if (this.manager.connected) {
                    e.printStackTrace();
                    byte[] bytes = ("DataControlThread: " + e.getMessage()).getBytes();
                    Packet error = new Packet(0, 7, null, null, message != null ? message.sequence : 0, message != null ? message.flags : 0, bytes, "0000");
                    this.manager.dispatch(error);
                }
            }
        }
    }
}
