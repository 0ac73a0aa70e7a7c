/*
 * Keeps one shared connection to a server and routes traffic through it. connect opens the socket,
 * starts the reader, writer, data-control and keep-alive threads, and queues the handshake opener.
 * It also arms a ten-second timer, which DataControlThread cancels when the handshake ends.
 * Outgoing packets pass through enqueue into sendQueue, and incoming ones reach dispatch, which
 * calls the PacketListener lists of Subscription groups chosen by channel id. Subscriptions are
 * indexed both per owner and per key, so a key goes to the server only for its first owner, is
 * withdrawn only after its last owner, and can be re-sent after a reconnect.
 */
package com.teltanor.transport;

import com.teltanor.protocol.RecordInfo;
import com.teltanor.transport.util.AesCipher;
import com.teltanor.transport.util.ByteUtils;
import com.teltanor.transport.util.Codec;
import com.teltanor.transport.util.MessageQueue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One process-wide instance, reached through getInstance and dropped by release.
 */
public final class ConnectionManager {
    /**
     * Non-null only while a handshake is pending; connect arms it, and cancelHandshakeTimer clears
     * it, both on close and when DataControlThread finishes the handshake.
     */
    private Timer handshakeTimer;


    /**
     * Created lazily by getInstance; release sets it back to null, so the next getInstance builds
     * a fresh manager with empty maps.
     */
    private static ConnectionManager instance;
    KeepAliveThread heartbeat;
    public String channel;
    AesCipher.KeyMaterial aesKey;
    private InputThread reader;
    private OutputThread writer;
    private DataControlThread dataControl;
    public boolean connected = false;
    private int lastListenerId = 0;
    /**
     * Id passed to open, reused as the channel of the handshake opener, the lifecycle packets (5,
     * 6, 8, 9, 11) and every reconnect.
     */
    int connectionId = 0;
    /**
     * Keyed by the ids handed out by addListenerGroup; dispatch looks groups up by
     * message.channel, so a channel value must be one of these ids to reach any listener.
     */
    Map<Integer, Subscription> listenerGroups = new HashMap<>();
    /**
     * Must stay in step with ownersBySubscription: every (owner, key) pair is recorded in both
     * maps by enqueue, and both are cleared together.
     */
    Map<Integer, Set<SubscriptionKey>> subscriptionsByOwner = new HashMap<>();
    Map<SubscriptionKey, Set<Integer>> ownersBySubscription = new HashMap<>();
    public boolean handshakeCompleted = false;
    private String host = "";
    private int port = 443;
    Socket socket = null;
    InputStream inputStream = null;
    OutputStream outputStream = null;
    /**
     * Set by setSession and attached by send to every outgoing packet; handshake packets pass null
     * instead.
     */
    private byte[] sessionId = null;
    private byte[] sessionToken = null;
    /**
     * Shared with the writer thread; closeConnection clears it so packets queued for a dropped
     * connection are not sent on the next one.
     */
    private MessageQueue sendQueue = new MessageQueue();
    /**
     * Shared between the reader and DataControlThread, which takes raw byte-array frames from it.
     */
    private MessageQueue receiveQueue = new MessageQueue();
    byte stateCode = 0;
    public byte mode = 0;
    /**
     * Counts connection attempts for reconnect; more than 5 ends the retry loop and drops all
     * subscriptions.
     */
    private int reconnectAttempts = 0;
    /**
     * Replaced wholesale by DataControlThread once the handshake ends and emptied by
     * closeConnection; ids missing here fall back to defaults in unwrapPayload.
     */
    Map<Integer, RecordInfo> functionInfos = new HashMap<>();
    /**
     * Decides whether a finished handshake is reported as kind 5 (first connect) or kind 9
     * (reconnected, which also re-sends subscriptions).
     */
    boolean firstConnect = true;
    /**
     * Set by release to stop a reconnect loop in progress; open clears it again.
     */
    private boolean closed = false;

    private ConnectionManager() {}

    public static ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    /**
     * Precondition: no completed handshake. A port of 0 keeps the previous port, 443 at first. Any
     * earlier connection is closed first, which also empties both queues and the function table.
     * All four threads are started before connected becomes true. The socket connect waits at most
     * 5000 ms, and its failure propagates to open or to the retry loop in reconnect.
     */
    private synchronized void connect(int id, String host, int port) throws Exception {
        if (handshakeCompleted) {
            throw new Exception("HandShake had been completed");
        }
        connectionId = id;
        this.host = host;
        if (port != 0) {
            this.port = port;
        }
        closeConnection();
        InetAddress byName = Inet4Address.getByName(this.host);
        InetSocketAddress address = new InetSocketAddress(byName, this.port);
        socket = new Socket();
        socket.connect(address, 5000);
        reader = new InputThread(this, receiveQueue);
        reader.start();
        writer = new OutputThread(this, sendQueue);
        writer.start();
        dataControl = new DataControlThread(this, receiveQueue);
        dataControl.start();
        heartbeat = new KeepAliveThread(this);
        heartbeat.start();
        connected = true;
        // Handshake opener: type 1 on function 0 with no session, so the server's function-0 reply
        // reaches the key-exchange branch of DataControlThread.
        enqueue(connectionId, 1, 0, 0, null, null, null);
        // Drops a timer left by an earlier attempt so that only the current one can fire.
        cancelHandshakeTimer();
        handshakeTimer = new Timer();
        // Gives up when the handshake has not finished within ten seconds
        handshakeTimer.schedule(new TimerTask() {
            @Override
            public final void run() {
                // Runs on the timer thread: the connection is torn down and a kind 11 packet
                // carrying the timeout text is given to the onSend listeners of the connectionId
                // group.
                closeConnection();
                dispatch(new Packet(connectionId, 11, null, null, 0, 0, "HandShaking Timeout".getBytes(), "0000"));
            }
        }, 10000L);
    }

    /**
     * Static teardown. Maps are cleared before closing, and closed is set so that a reconnect loop
     * running on another thread stops at its next check.
     */
    protected static void release() {
        ConnectionManager current = ConnectionManager.instance;
        ConnectionManager.instance = null;
        if (current != null) {
            current.listenerGroups.clear();
            current.subscriptionsByOwner.clear();
            current.ownersBySubscription.clear();
            current.closed = true;
            current.closeConnection();
        }
    }

    /**
     * Called from dispatch on kind 9, after a reconnect. Every key in ownersBySubscription is
     * grouped by function id, and one type-3 packet per function goes straight to sendQueue,
     * bypassing enqueue so the owner bookkeeping stays unchanged. The payload matches what enqueue
     * builds for new subscriptions: a count, then a 0 flag byte and the 22-byte key for each
     * entry. For example, two keys on one function give a count of 2 followed by two 23-byte
     * entries.
     */
    private void restoreSubscriptions() {
        Iterator<SubscriptionKey> iterator = ownersBySubscription.keySet().iterator();
        if (iterator != null) {
            Map<Integer, ArrayList<byte[]>> map = new HashMap<>();
            while (iterator.hasNext()) {
                SubscriptionKey subscription = iterator.next();
                ArrayList<byte[]> list = map.get(subscription.functionId);
                if (list == null) {
                    ArrayList<byte[]> newList = new ArrayList<>();
                    newList.add(subscription.key);
                    map.put(subscription.functionId, newList);
                    continue;
                }
                list.add(subscription.key);
            }
            for (Map.Entry<Integer, ArrayList<byte[]>> entry : map.entrySet()) {
                int functionId = entry.getKey();
                ArrayList<byte[]> keys = entry.getValue();
                try {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    stream.write(Codec.encodeInt(keys.size()));
                    for (int index = 0; index < keys.size(); index++) {
                        stream.write(0);
                        stream.write(keys.get(index));
                    }
                    byte[] payload = stream.toByteArray();
                    stream.close();
                    Packet message = new Packet(connectionId, 3, sessionId, sessionToken, functionId, 0, payload, "");
                    sendQueue.put(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    String text = "RestoreSubscribe error, FunctionID=" + Integer.toHexString(functionId);
                    dispatch(new Packet(0, 7, null, null, 0, 0, text.getBytes(), "0000"));
                }
            }
            return;
        }
    }

    /**
     * Flags are cleared first so other threads see the connection as down, and threads are shut
     * down before their streams and socket close. Clearing functionInfos and aesKey makes the next
     * handshake start from defaults. The subscription maps are kept on purpose so
     * restoreSubscriptions can re-send them after reconnecting.
     */
    final void closeConnection() {
        connected = false;
        handshakeCompleted = false;
        cancelHandshakeTimer();
        if (reader != null) {
            reader.shutdown();
        }
        if (writer != null) {
            writer.shutdown();
        }
        if (dataControl != null) {
            dataControl.shutdown();
        }
        if (heartbeat != null) {
            heartbeat.shutdown();
        }
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception ignored) {}
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception ignored) {}
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception ignored) {}
        inputStream = null;
        outputStream = null;
        socket = null;
        reader = null;
        writer = null;
        dataControl = null;
        heartbeat = null;
        sendQueue.clear();
        receiveQueue.clear();
        functionInfos.clear();
        aesKey = null;
    }

    /**
     * Ids run from 1 to Integer.MAX_VALUE and never 0. For example, with lastListenerId 3 and ids
     * 4 and 5 taken, the loop returns 6. After MAX_VALUE the search restarts at 1.
     */
    public final int addListenerGroup(Subscription group) {
        synchronized (listenerGroups) {
            int id;
            if (lastListenerId == Integer.MAX_VALUE) {
                id = 1;
            } else {
                id = lastListenerId + 1;
            }
            // Look for the next free id, wrapping around at Integer.MAX_VALUE
            while (listenerGroups.get(id) != null) {
                if (id == Integer.MAX_VALUE) {
                    id = 1;
                    continue;
                }
                id++;
            }
            lastListenerId = id;
            listenerGroups.put(lastListenerId, group);
            return id;
        }
    }

    /**
     * Returns null before the handshake has delivered the function table.
     */
    public final RecordInfo getFunctionInfo(int functionId) {
        return functionInfos.get(functionId);
    }

    /**
     * Attaches the current session id and token; use enqueue directly for packets that must go
     * without them.
     */
    public final void send(int ownerId, int type, int functionId, int serial, byte[] data) throws IOException {
        enqueue(ownerId, type, functionId, serial, sessionId, sessionToken, data);
    }

    /**
     * Every type other than 3 is queued unchanged, with null data turned into an empty array. Type
     * 3 manages subscriptions: a payload of at least 4 bytes subscribes keys, and a shorter one
     * unsubscribes every key this owner holds under functionId. Only changes the server must see
     * are forwarded, as 23-byte entries made of a flag byte (0 subscribe, 1 unsubscribe) and the
     * key, preceded by their count. If there are none, nothing is queued.
     */
    final synchronized void enqueue(int ownerId, int type, int functionId, int serial, byte[] id, byte[] token, byte[] data) throws IOException {
        int index = 0;
        byte[] payload;
        if (data == null) {
            payload = new byte[0];
        } else {
            payload = data;
        }
        if (type == 3) {
            // Subscription request: only keys not yet subscribed (or no longer used) go to the server
            ArrayList<byte[]> list = new ArrayList<>();
            if (payload != null && payload.length >= 4) {
                int count = ByteUtils.readInt(payload, 0);
                int offset = 4;
                // The payload must hold count 22-byte keys back to back after the 4-byte count;
                // unlike the outgoing entries, these have no flag byte.
                for (int n = 0; n < count; n++) {
                    byte[] key = new byte[22];
                    System.arraycopy(payload, offset, key, 0, 22);
                    offset += 22;
                    SubscriptionKey subscription = new SubscriptionKey(functionId, key);
                    Set<SubscriptionKey> set = subscriptionsByOwner.get(ownerId);
                    if (set != null) {
                        set.add(subscription);
                    } else {
                        Set<SubscriptionKey> newSet = new HashSet<>();
                        newSet.add(subscription);
                        subscriptionsByOwner.put(ownerId, newSet);
                    }
                    Set<Integer> owners = ownersBySubscription.get(subscription);
                    // An existing non-empty owner set means the server already has this key, so
                    // only the new owner is recorded. For example, owner 2 joining a key held by
                    // owner 1 adds no entry.
                    if (owners != null && owners.size() > 0) {
                        owners.add(ownerId);
                    } else {
                        Set<Integer> newOwners = new HashSet<>();
                        newOwners.add(ownerId);
                        ownersBySubscription.put(subscription, newOwners);
                        byte[] entry = new byte[23];
                        entry[0] = 0;
                        System.arraycopy(subscription.key, 0, entry, 1, 22);
                        list.add(entry);
                    }
                }
            } else {
                Set<SubscriptionKey> set = subscriptionsByOwner.get(ownerId);
                if (set != null) {
                    // Iterates a copy because matching entries are removed from set inside the
                    // loop.
                    List<SubscriptionKey> copy = new ArrayList<>(set);
                    for (int n = 0; n < copy.size(); n++) {
                        SubscriptionKey subscription = copy.get(n);
                        if (subscription.functionId == functionId) {
                            set.remove(subscription);
                            if (set.size() == 0) {
                                subscriptionsByOwner.remove(Integer.valueOf(ownerId));
                            }
                            Set<Integer> owners = ownersBySubscription.get(subscription);
                            if (owners != null) {
                                owners.remove(ownerId);
                                if (owners.size() == 0) {
                                    ownersBySubscription.remove(subscription);
                                    owners = null;
                                }
                            }
                            // Null here means the key has no owners left, or had no owner set at
                            // all, so the server is told to drop it. If owner 1 leaves while owner
                            // 2 still holds the key, no entry is sent.
                            if (owners == null) {
                                byte[] entry = new byte[23];
                                entry[0] = 1;
                                System.arraycopy(subscription.key, 0, entry, 1, 22);
                                list.add(entry);
                            }
                        }
                    }
                }
            }
            if (list.size() != 0) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                stream.write(Codec.encodeInt(list.size()));
                for (; index < list.size(); index++) {
                    stream.write(list.get(index));
                }
                payload = stream.toByteArray();
                stream.close();
            } else {
                payload = null;
            }
            // No change for the server, so no packet is queued at all.
            if (payload == null) {
                if (Settings.debugEnabled) {
                    PrintStream out = System.out;
                }
                return;
            }
            if (Settings.debugEnabled) {
                PrintStream out = System.out;
                new StringBuilder("send SB len = ").append(payload.length);
            }
        }
        Packet message = new Packet(ownerId, type, id, token, functionId, serial, payload, "");
        sendQueue.put(message);
    }

    /**
     * Resets the reconnect state, so the coming handshake is reported as a first connect (kind 5)
     * and earlier release calls no longer block retries.
     */
    public final synchronized void open(int id, String host, int port) throws Exception {
        firstConnect = true;
        closed = false;
        reconnectAttempts = 0;
        connect(id, host, port);
    }

    /**
     * Routes by kind: 2 to onError, 5 to onOpen, 6 to onClose, 8 to onIdle, 9 (after restoring
     * subscriptions) to onReset, 10 to onShutdown and 11 to onSend, each for the group at
     * message.channel. Kind 7 goes to onMessage of every group, and kind 4 goes to onAck of every
     * owner of the pushed key. Other kinds, and channels without a group, are dropped.
     */
    public final void dispatch(Packet message) {
        int type = message.kind;
        int index = 0;
        if (type != 2) {
            switch (type) {
                case 4:
                    // The first 22 payload bytes are the key, paired with message.sequence as the
                    // function id; that is the slot where DataControlThread puts a push's function
                    // id.
                    if (message.payload.length >= 22) {
                        byte[] key = new byte[22];
                        System.arraycopy(message.payload, 0, key, 0, 22);
                        SubscriptionKey subscription = new SubscriptionKey(message.sequence, key);
                        Set<Integer> owners = ownersBySubscription.get(subscription);
                        if (owners != null) {
                            for (Integer owner : owners) {
                                int ownerId = owner;
                                Subscription group = listenerGroups.get(ownerId);
                                if (group != null) {
                                    List<PacketListener> listeners = group.listeners;
                                    for (int n = 0; n < listeners.size(); n++) {
                                        listeners.get(n).onAck(message);
                                    }
                                }
                            }
                            return;
                        }
                    }
                    break;
                case 5:
                    {
                        Subscription group = listenerGroups.get(message.channel);
                        if (group != null) {
                            List<PacketListener> listeners = group.listeners;
                            for (; index < listeners.size(); index++) {
                                listeners.get(index).onOpen();
                            }
                            return;
                        }
                        break;
                    }
                case 6:
                    {
                        Subscription group = listenerGroups.get(message.channel);
                        if (group != null) {
                            List<PacketListener> listeners = group.listeners;
                            for (; index < listeners.size(); index++) {
                                listeners.get(index).onClose();
                            }
                            return;
                        }
                        break;
                    }
                case 7:
                    for (Subscription group : listenerGroups.values()) {
                        List<PacketListener> listeners = group.listeners;
                        for (int n = 0; n < listeners.size(); n++) {
                            listeners.get(n).onMessage(message);
                        }
                    }
                    return;
                case 8:
                    {
                        Subscription group = listenerGroups.get(message.channel);
                        if (group != null) {
                            List<PacketListener> listeners = group.listeners;
                            for (; index < listeners.size(); index++) {
                                listeners.get(index).onIdle();
                            }
                            return;
                        }
                        break;
                    }
                case 9:
                    {
                        restoreSubscriptions();
                        Subscription group = listenerGroups.get(message.channel);
                        if (group != null) {
                            List<PacketListener> listeners = group.listeners;
                            for (; index < listeners.size(); index++) {
                                listeners.get(index).onReset();
                            }
                            return;
                        }
                        break;
                    }
                case 10:
                    {
                        Subscription group = listenerGroups.get(message.channel);
                        if (group != null) {
                            List<PacketListener> listeners = group.listeners;
                            for (; index < listeners.size(); index++) {
                                listeners.get(index).onShutdown();
                            }
                            return;
                        }
                        break;
                    }
                case 11:
                    {
                        Subscription group = listenerGroups.get(message.channel);
                        if (group != null) {
                            List<PacketListener> listeners = group.listeners;
                            for (; index < listeners.size(); index++) {
                                listeners.get(index).onSend(message);
                            }
                        }
                        break;
                    }
                default:
                    break;
            }
        } else {
            Subscription group = listenerGroups.get(message.channel);
            if (group != null) {
                List<PacketListener> listeners = group.listeners;
                for (; index < listeners.size(); index++) {
                    listeners.get(index).onError(message);
                }
                return;
            }
        }
    }

    /**
     * Stored as given and read by send and restoreSubscriptions on later calls.
     */
    public final void setSession(byte[] sessionId, byte[] sessionToken) {
        this.sessionId = sessionId;
        this.sessionToken = sessionToken;
    }

    /**
     * If the handshake had completed, a live connection was lost: the count restarts at 1 and
     * listeners get kind 8 (onIdle). Otherwise an attempt already under way failed and the count
     * grows. Each failed connect waits 5 s before the next. For example, starting at 1 with every
     * attempt failing, the count reaches 6 after the fifth failure, no wait follows, and the group
     * gets kind 6 (onClose) while all subscriptions are forgotten.
     */
    protected final synchronized void reconnect() {
        if (handshakeCompleted) {
            reconnectAttempts = 1;
            firstConnect = false;
            dispatch(new Packet(connectionId, 8, null, null, 0, 0, null, "0000"));
        } else {
            reconnectAttempts++;
        }
        closeConnection();
        while (!closed && reconnectAttempts <= 5) {
            try {
                PrintStream out = System.out;
                new StringBuilder("Reconnect times ").append(reconnectAttempts);
                connect(connectionId, host, port);
            } catch (Exception e) {
                e.printStackTrace();
                reconnectAttempts++;
                if (reconnectAttempts <= 5) {
                    try {
                        Thread.sleep(5000L);
                    } catch (Exception ignored) {}
                }
                continue;
            }
            // A connect that returns only means the socket is open and the opener is queued; the
            // handshake itself finishes later on DataControlThread.
            break;
        }
        if (reconnectAttempts > 5) {
            dispatch(new Packet(connectionId, 6, null, null, 0, 0, null, "0000"));
            subscriptionsByOwner.clear();
            ownersBySubscription.clear();
        }
    }

    /**
     * Sends one empty type-3 request per distinct function id, which enqueue turns into
     * unsubscribing all of this owner's keys under that function. For example, keys (7,A), (7,B)
     * and (9,C) give two requests. It iterates a copy because each request removes entries from
     * set.
     */
    final synchronized void unsubscribeAll(int ownerId) throws IOException {
        Set<SubscriptionKey> set = subscriptionsByOwner.get(ownerId);
        if (set != null && set.size() > 0) {
            ArrayList<Integer> done = new ArrayList<>();
            List<SubscriptionKey> copy = new ArrayList<>(set);
            for (int n = 0; n < copy.size(); n++) {
                SubscriptionKey subscription = copy.get(n);
                if (!done.contains(subscription.functionId)) {
                    send(ownerId, 3, subscription.functionId, 0, null);
                    done.add(Integer.valueOf(subscription.functionId));
                }
            }
            return;
        }
    }

    /**
     * purge drops the cancelled task, and clearing the field lets connect arm a fresh timer.
     */
    final void cancelHandshakeTimer() {
        if (handshakeTimer != null) {
            handshakeTimer.cancel();
            handshakeTimer.purge();
            handshakeTimer = null;
        }
    }

    /**
     * Identity is the function id plus the key's contents, compared with Arrays.equals. Arrays
     * built separately from each push therefore still find the stored entry in
     * ownersBySubscription.
     */
    final class SubscriptionKey {
        public int functionId;
        public byte[] key;

        public SubscriptionKey(int functionId, byte[] key) {
            this.functionId = functionId;
            this.key = key;
        }

        @Override
        public final boolean equals(Object o) {
            SubscriptionKey other = (SubscriptionKey) o;
            if (functionId != other.functionId) {
                return false;
            }
            if (!Arrays.equals(key, other.key)) {
                return false;
            }
            return true;
        }

        // All instances share one bucket; equality is decided by equals()
        @Override
        public final int hashCode() {
            return 0;
        }
    }
}
