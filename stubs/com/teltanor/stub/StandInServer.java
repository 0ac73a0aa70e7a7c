package com.teltanor.stub;

import com.teltanor.protocol.RecordInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the broker's trading server, which can't be had: speaks the app's socket protocol
 * (transport.protocol.PacketHeader, com.teltanor.protocol.Header and RecordInfo) on 127.0.0.1.
 * Each function is a Handler added with handle(); pushes go out through push().
 * Start: java com.teltanor.stub.StandInServer SOCKET_PORT
 */
public final class StandInServer {
    /** Reply status for a function the server does not know. */
    public static final String UNKNOWN_FUNCTION = "9999";

    final KeyPair rsa;
    /** The function table sent at the end of the handshake. */
    final Map<Integer, RecordInfo> table = new ConcurrentHashMap<>();
    final Map<Integer, Handler> handlers = new ConcurrentHashMap<>();
    final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final ServerSocket serverSocket;

    public StandInServer(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        rsa = generator.generateKeyPair();
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        // Keep-alive: the app sends "ACME" and only waits for any reply
        handle(4, (session, data) -> data);
    }

    /** Adds a function, encrypted and compressed in the function table. */
    public void handle(int functionId, Handler handler) {
        handlers.put(functionId, handler);
        table.put(functionId, new RecordInfo(functionId, 1, 1));
    }

    /** Adds a pushed function, encrypted and compressed in the function table. */
    public void pushes(int functionId) {
        table.put(functionId, new RecordInfo(functionId, 1, 1));
    }

    /** Sends a push (22-byte key + record) to every connection subscribed to the key under the function. */
    public void push(int functionId, byte[] key, byte[] record) {
        for (Session session : sessions) {
            try {
                session.push(functionId, key, record);
            } catch (Exception e) {
                session.close();
            }
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Accepts connections until closed. */
    public void run() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                Session session = new Session(this, socket);
                sessions.add(session);
                session.start();
            }
        } catch (IOException e) {
            close();
        }
    }

    /** Runs the accept loop in the background. */
    public StandInServer start() {
        Thread thread = new Thread(this::run, "StandInServer");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    /** Stops accepting and drops every connection. */
    public void close() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Session session : sessions) {
            session.close();
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]));
        System.out.println("Stand-in server on 127.0.0.1:" + server.getPort());
        server.run();
    }
}
