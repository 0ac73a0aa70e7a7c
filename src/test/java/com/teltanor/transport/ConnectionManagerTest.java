/*
 * Starts a StandInServer on a free port with a handler that reverses the request bytes and with
 * one push function. A Subscription then connects to it, and each test waits for onOpen first.
 * Further Subscriptions send through their client with their handleId, and a Recorder queues what
 * each receives: replies arrive through onError and pushes through onAck. After each test all
 * subscriptions disconnect and the server closes.
 */
package com.teltanor.transport;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.teltanor.stub.StandInServer;
import com.teltanor.transport.util.ByteUtils;
import com.teltanor.transport.util.Codec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/** The transport against the stand-in server, driven as MainActivity and KmmRequest drive it. */
public class ConnectionManagerTest {
    /**
     * REVERSE has a handler, UNKNOWN has none, and PUSH is registered as a push function.
     */
    private static final int REVERSE = 0x7F000001;
    private static final int UNKNOWN = 0x7F000002;
    private static final int PUSH = 0x7F000003;

    private StandInServer server;
    private final Recorder connection = new Recorder();

    /**
     * Both idle and close count down lost, so either one proves the loss was noticed.
     */
    static class Recorder extends PacketListener {
        /**
         * Latches of one: the first callback releases the waiter, and later calls change nothing.
         */
        final CountDownLatch opened = new CountDownLatch(1);
        final CountDownLatch lost = new CountDownLatch(1);
        /**
         * Blocking queues let the test thread wait, with a timeout, for packets delivered on the
         * transport's thread.
         */
        final BlockingQueue<Packet> responses = new LinkedBlockingQueue<>();
        final BlockingQueue<Packet> pushes = new LinkedBlockingQueue<>();

        @Override public void onOpen() { opened.countDown(); }
        @Override public void onIdle() { lost.countDown(); }
        @Override public void onClose() { lost.countDown(); }
        @Override public void onError(Packet p) { responses.add(p); }
        @Override public void onAck(Packet p) { pushes.add(p); }
    }

    @Before
    public void connect() throws Exception {
        server = new StandInServer(0);
        server.handle(REVERSE, (session, data) -> ByteUtils.reverse(data));
        server.pushes(PUSH);
        server.start();
        Subscription sessionManager = new Subscription();
        sessionManager.config.channel = "04";
        sessionManager.config.mode = 1;
        sessionManager.addListener(connection);
        sessionManager.connect("127.0.0.1", server.getPort());
        // The test fails here if the connection does not open within ten seconds.
        assertTrue(connection.opened.await(10, SECONDS));
    }

    @After
    public void disconnect() {
        // Static, so every Subscription made during the test is disconnected, not only the first.
        Subscription.disconnectAll();
        server.close();
    }

    private static Subscription group(Recorder recorder) {
        Subscription group = new Subscription();
        group.addListener(recorder);
        return group;
    }

    private static byte[] join(byte[] a, byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(a);
        out.writeBytes(b);
        return out.toByteArray();
    }

    private static Packet roundTrip(Recorder recorder, Subscription group, int functionId, byte[] data) throws Exception {
        // The 7 sent here comes back as the reply's flags, and the function id comes back as its
        // sequence.
        group.client.send(group.handleId, 1, functionId, 7, data);
        // Null when no reply arrives within ten seconds.
        return recorder.responses.poll(10, SECONDS);
    }

    @Test
    public void handshakeReceivesFunctionTable() {
        assertTrue(ConnectionManager.getInstance().handshakeCompleted);
        // The function table from the handshake marks REVERSE as both encrypted and compressed.
        assertTrue(ConnectionManager.getInstance().getFunctionInfo(REVERSE).isEncrypted());
        assertTrue(ConnectionManager.getInstance().getFunctionInfo(REVERSE).isCompressed());
    }

    @Test
    public void requestRoundTripsEncryptedAndCompressed() throws Exception {
        Recorder recorder = new Recorder();
        // Long, repeated text gives compression something to shrink.
        byte[] data = "a request long enough to be worth compressing, compressing, compressing".getBytes();
        Packet reply = roundTrip(recorder, group(recorder), REVERSE, data);
        assertEquals("0000", reply.passcode);
        assertEquals(REVERSE, reply.sequence);
        assertEquals(7, reply.flags);
        // The REVERSE handler's answer is the request reversed, so equality shows the data
        // survived both ways.
        assertArrayEquals(ByteUtils.reverse(data), reply.payload);
    }

    @Test
    public void unknownFunctionAnswersErrorToItsListener() throws Exception {
        Recorder recorder = new Recorder();
        Packet reply = roundTrip(recorder, group(recorder), UNKNOWN, new byte[] {1});
        assertEquals(UNKNOWN, reply.sequence);
        // An unknown id is answered with StandInServer.UNKNOWN_FUNCTION as the passcode, and the
        // reply still reaches the sender's listener.
        assertEquals(StandInServer.UNKNOWN_FUNCTION, reply.passcode);
    }

    @Test
    public void pushReachesOnlyTheSubscriberOfItsKey() throws Exception {
        Recorder a = new Recorder();
        Recorder b = new Recorder();
        Subscription groupA = group(a);
        Subscription groupB = group(b);
        // Keys are padded with zero bytes to 22 bytes.
        byte[] keyA = Arrays.copyOf("1PTT".getBytes(), 22);
        byte[] keyB = Arrays.copyOf("1AOT".getBytes(), 22);
        // Request type 3 with a count of 1 followed by one key subscribes that group to PUSH for
        // that key.
        groupA.client.send(groupA.handleId, 3, PUSH, 0, join(Codec.encodeInt(1), keyA));
        groupB.client.send(groupB.handleId, 3, PUSH, 0, join(Codec.encodeInt(1), keyB));
        // The server reads frames in order: once this is answered it holds both subscriptions
        roundTrip(a, groupA, REVERSE, new byte[] {1});
        server.push(PUSH, keyA, "for A".getBytes());
        server.push(PUSH, keyB, "for B".getBytes());
        // A push payload is its key followed by the data. B is polled with a wait first; a is then
        // polled without one, relying on A's push, sent first, having arrived by then.
        assertArrayEquals(join(keyB, "for B".getBytes()), b.pushes.poll(10, SECONDS).payload);
        assertArrayEquals(join(keyA, "for A".getBytes()), a.pushes.poll().payload);
        // Empty queues afterwards show that each group received only the push for its own key.
        assertNull(a.pushes.poll());
        assertNull(b.pushes.poll());
    }

    @Test
    public void serverGoingAwayIsReported() throws Exception {
        server.close();
        // Closing the server must reach the first Subscription's listener as idle or close within
        // ten seconds.
        assertTrue(connection.lost.await(10, SECONDS));
    }
}
