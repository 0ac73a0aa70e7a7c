package com.teltanor.stub;

import com.sun.net.httpserver.HttpServer;
import com.teltanor.protocol.RecordInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;

/**
 * Stand-in for the broker's trading server, which can't be had: speaks the app's socket protocol
 * (transport.protocol.PacketHeader, com.teltanor.protocol.Header and RecordInfo) on 127.0.0.1.
 * Each function is a Handler added with handle(); pushed functions are feeds added with feed(),
 * sent on subscription and on publish(). open() adds what the app asks from its start to its first
 * screen (LoginHandlers, PreloadHandlers, QuoteHandlers), the other screens' (DetailHandlers,
 * RankingHandlers, NewsHandlers, AlertHandlers, WarrantHandlers, SettingHandlers) and the trading
 * (OrderHandlers, ConditionHandlers, PortfolioHandlers) over the data file, and the WebServer.
 * Start: java com.teltanor.stub.StandInServer SOCKET_PORT HTTP_PORT [DATA_FILE]
 */
public final class StandInServer {
    /** Reply status for a function the server does not know. */
    public static final String UNKNOWN_FUNCTION = "9999";

    final KeyPair rsa;
    /** The function table sent at the end of the handshake. */
    final Map<Integer, RecordInfo> table = new ConcurrentHashMap<>();
    final Map<Integer, Handler> handlers = new ConcurrentHashMap<>();
    final List<Session> sessions = new CopyOnWriteArrayList<>();
    /** Pushed functions: the record (after the key) for a key, or null for an unknown key. */
    final Map<Integer, Function<byte[], byte[]>> feeds = new ConcurrentHashMap<>();
    /** Runs the server's own price moves. */
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "StandInTimer");
        thread.setDaemon(true);
        return thread;
    });
    private final ServerSocket serverSocket;
    private HttpServer web;
    private MarketData data;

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

    /** Adds a pushed function whose record for a key the feed makes. */
    public void feed(int functionId, Function<byte[], byte[]> feed) {
        feeds.put(functionId, feed);
        pushes(functionId);
    }

    /** Pushes the feed's current record for the key to its subscribers. */
    public void publish(int functionId, byte[] key) {
        byte[] record = feeds.get(functionId).apply(key);
        if (record != null) {
            push(functionId, key, record);
        }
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

    /** Makes the symbol (type, code) trade now, as the server's own price moves do. */
    public void trade(int type, String code) {
        QuoteHandlers.move(this, data, data.symbol(type, code));
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public int getHttpPort() {
        return web.getAddress().getPort();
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
        timer.shutdownNow();
        if (web != null) {
            web.stop(0);
        }
        for (Session session : sessions) {
            session.close();
        }
    }

    /** The server on port (0: any free one) with the app's functions over the data file, its web server on httpPort. */
    public static StandInServer open(int port, int httpPort, String dataFile) throws Exception {
        MarketData data = new MarketData(Paths.get(dataFile));
        StandInServer server = new StandInServer(port);
        server.data = data;
        server.web = WebServer.start(httpPort, data.version, uri -> NewsHandlers.page(data, uri));
        LoginHandlers.register(server, data);
        PreloadHandlers.register(server, data);
        QuoteHandlers.register(server, data);
        DetailHandlers.register(server, data);
        RankingHandlers.register(server, data);
        NewsHandlers.register(server, data);
        AlertHandlers.register(server, data);
        WarrantHandlers.register(server, data);
        SettingHandlers.register(server, data);
        OrderHandlers orders = OrderHandlers.register(server, data);
        ConditionHandlers.register(server, data, orders);
        PortfolioHandlers.register(server, data, orders);
        return server;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = open(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                args.length > 2 ? args[2] : "stubs/standin-data.txt");
        System.out.println("Stand-in server on 127.0.0.1:" + server.getPort() + ", web on 127.0.0.1:" + server.getHttpPort());
        server.run();
    }
}
