package com.teltanor.stub;

import com.teltanor.protocol.Header;
import com.teltanor.protocol.RecordInfo;
import com.teltanor.transport.protocol.PacketHeader;
import com.teltanor.transport.util.AesCipher;
import com.teltanor.transport.util.ByteUtils;
import com.teltanor.transport.util.Compressor;

import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.crypto.Cipher;

/**
 * Stand-in for the broker's trading server: one app connection. Reads its frames, does the
 * handshake (function 0: our RSA public key; function 2: the RSA-encrypted seed, from which both
 * sides derive the AES key, answered with the function table), unwraps and wraps data as the table
 * says, keeps the connection's subscriptions and hands every other function to its Handler.
 */
public final class Session extends Thread {
    /** Reply status for a request whose data can't be read. */
    static final String UNREADABLE = "E090";

    private final StandInServer server;
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private volatile AesCipher.KeyMaterial keys;
    /** (function id, 22-byte key) pairs this connection subscribed to. */
    private final Set<String> subscriptions = ConcurrentHashMap.newKeySet();
    /** Session id (22 bytes) and token (20 bytes) of the request being handled. */
    public byte[] id;
    public byte[] token;
    /** The account logged in on this connection, if any. */
    public volatile MarketData.Account account;

    Session(StandInServer server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.in = new DataInputStream(socket.getInputStream());
        this.out = socket.getOutputStream();
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            while (true) {
                byte[] frame = new byte[PacketHeader.SIZE];
                in.readFully(frame);
                PacketHeader header = new PacketHeader(frame);
                frame = Arrays.copyOf(frame, PacketHeader.SIZE + header.limit);
                in.readFully(frame, PacketHeader.SIZE, header.limit);
                frame[55] = 0;
                if (header.start != 0x1B || ByteUtils.xorChecksum(frame) != header.checkSum) {
                    throw new IOException("Bad frame");
                }
                byte[] body = Arrays.copyOfRange(frame, PacketHeader.SIZE, frame.length);
                receive(header, keys != null ? unwrap(header.serialNo, body) : body);
            }
        } catch (Exception e) {
            if (!(e instanceof IOException)) {
                e.printStackTrace();
            }
            close();
        }
    }

    private void receive(PacketHeader request, byte[] body) throws Exception {
        id = Arrays.copyOfRange(body, 0, 22);
        token = Arrays.copyOfRange(body, 22, 42);
        byte[] data = Arrays.copyOfRange(body, 42, body.length);
        if (request.mode == 1) {
            subscribe(request.serialNo, data);
        } else if (request.serialNo == 0) {
            reply(request, "0000", server.rsa.getPublic().getEncoded());
        } else if (request.serialNo == 2) {
            handshake(request, data);
        } else {
            Handler handler = server.handlers.get(request.serialNo);
            if (handler == null) {
                reply(request, StandInServer.UNKNOWN_FUNCTION, null);
                return;
            }
            byte[] result;
            try {
                result = handler.handle(this, data);
            } catch (Handler.Failure failure) {
                reply(request, failure.status, null);
                return;
            } catch (RuntimeException unreadable) {
                // Data the handler can't read (cut short, a date that is no date): an error, as a server answers
                unreadable.printStackTrace();
                reply(request, UNREADABLE, null);
                return;
            }
            reply(request, "0000", result);
        }
    }

    /** Decrypts the seed, derives the AES key as the app does and answers with the function table. */
    private void handshake(PacketHeader request, byte[] data) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, server.rsa.getPrivate());
        byte[] plain = rsa.doFinal(data);
        int seed = ByteUtils.readInt(ByteUtils.reverse(Arrays.copyOfRange(plain, 0, 4)), 0);
        int iterations = ByteUtils.readInt(ByteUtils.reverse(Arrays.copyOfRange(plain, 4, 8)), 0);
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator();
        generator.init(String.valueOf(seed).getBytes(), new byte[8], iterations);
        byte[] keyBytes = ((KeyParameter) generator.generateDerivedParameters(48 * 8)).getKey();
        AesCipher.KeyMaterial derived = new AesCipher.KeyMaterial();
        System.arraycopy(keyBytes, 0, derived.key, 0, 32);
        System.arraycopy(keyBytes, 32, derived.iv, 0, 16);
        Wire table = new Wire().int4(server.table.size());
        for (RecordInfo info : server.table.values()) {
            table.bytes(info.toBytes());
        }
        reply(request, "0000", table.toBytes());
        keys = derived;
    }

    /** count (4), then per key: action (1: 0 = add, 1 = remove), key (22). A new key gets the feed's current record. */
    private void subscribe(int functionId, byte[] data) throws Exception {
        Wire.Reader reader = new Wire.Reader(data);
        for (int n = reader.int4(); n > 0; n--) {
            int action = reader.byte1();
            byte[] keyBytes = reader.bytes(22);
            String key = functionId + "/" + new String(keyBytes, StandardCharsets.ISO_8859_1);
            if (action == 0) {
                subscriptions.add(key);
                Function<byte[], byte[]> feed = server.feeds.get(functionId);
                byte[] record = feed == null ? null : feed.apply(keyBytes);
                if (record != null) {
                    push(functionId, keyBytes, record);
                }
            } else {
                subscriptions.remove(key);
            }
        }
    }

    /** Answers a request, echoing its function, serial and owner; data follows the session id and token. */
    private void reply(PacketHeader request, String status, byte[] data) throws Exception {
        byte[] body = new byte[0];
        if (data != null) {
            body = new Wire().bytes(id).bytes(token).bytes(data).toBytes();
            if (keys != null) {
                body = wrap(request.serialNo, body);
            }
        }
        PacketHeader header = new PacketHeader();
        header.code = status;
        header.serialNo = request.serialNo;
        header.batchNo = request.batchNo;
        header.offset = request.offset;
        header.limit = body.length;
        send(header.Serialize(), body, 55);
    }

    /** Sends a push (22-byte key + record) if this connection subscribed to the key under the function. */
    public void push(int functionId, byte[] key, byte[] record) throws Exception {
        if (keys == null || !subscriptions.contains(functionId + "/" + new String(key, StandardCharsets.ISO_8859_1))) {
            return;
        }
        byte[] body = wrap(functionId, new Wire().bytes(key).bytes(record).toBytes());
        Header header = new Header();
        header.sessionId = functionId;
        header.offset = body.length;
        send(header.Serialize(), body, 10);
    }

    private synchronized void send(byte[] header, byte[] body, int checkSumAt) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(header);
        frame.write(body);
        byte[] bytes = frame.toByteArray();
        bytes[checkSumAt] = ByteUtils.xorChecksum(bytes);
        out.write(bytes);
        out.flush();
    }

    /** The app's rule for data to the server: as the table says, else encrypted and not compressed. */
    private byte[] unwrap(int functionId, byte[] body) throws Exception {
        RecordInfo info = server.table.get(functionId);
        if (info != null && info.isCompressed()) {
            body = Compressor.decompress(body);
        }
        return info == null || info.isEncrypted() ? AesCipher.decrypt(keys, body) : body;
    }

    /** The app's rule for data from the server: as the table says, else encrypted unless group A, D or E. */
    private byte[] wrap(int functionId, byte[] body) throws Exception {
        RecordInfo info = server.table.get(functionId);
        int group = functionId >>> 28;
        if (info != null ? info.isEncrypted() : group != 0xA && group != 0xD && group != 0xE) {
            body = AesCipher.encrypt(keys, body);
        }
        return info != null && info.isCompressed() ? Compressor.compress(body) : body;
    }

    void close() {
        server.sessions.remove(this);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
