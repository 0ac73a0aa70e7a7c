package com.teltanor.stub;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Stand-in for the broker's trading server: its data, loaded from the data file
 * (stubs/standin-data.txt, one record a line, fields separated by '|', '#' starts a comment),
 * and the live prices it moves on its own.
 */
public final class MarketData {

    public static final class Account {
        final String login, name;
        /** Sub-accounts: equity ('S') and derivatives ('F'), each "code-suffix". */
        final String equity, derivatives;
        volatile String password, pin;
        volatile boolean changePassword;

        Account(String[] f) {
            login = f[1];
            password = f[2];
            pin = f[3];
            name = f[4];
            equity = f[5];
            derivatives = f[6];
            changePassword = f[7].equals("Y");
        }
    }

    /** A symbol (type 0 SET, 1 mai, 2 TFEX) with its reference prices and its live quote. */
    public static final class Sym {
        final byte type;
        final String code, name, sector, underlying;
        final short decimals;
        final int lot, ref, ceiling, floor;
        int last, open, high, low, bid, ask, avg;
        long bidSize, askSize, lastVolume, volume, buyVolume, sellVolume, amount;
        double value;
        /** The session's trades, oldest first. */
        final List<Tick> ticks = new ArrayList<>();
        /** The odd-lot board's trades (orders below the board lot), oldest first. */
        final List<Tick> oddLots = new ArrayList<>();

        Sym(String[] f) {
            type = Byte.parseByte(f[1]);
            code = f[2];
            name = f[3];
            sector = f[4];
            decimals = Short.parseShort(f[5]);
            lot = Integer.parseInt(f[6]);
            ref = scale(f[7], decimals);
            ceiling = scale(f[8], decimals);
            floor = scale(f[9], decimals);
            bidSize = Long.parseLong(f[10]);
            askSize = Long.parseLong(f[11]);
            underlying = f[12];
            last = ref;
        }

        /** The 22-byte key the app subscribes with: type, then the code. */
        byte[] key() {
            byte[] key = new byte[22];
            key[0] = type;
            byte[] text = code.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(text, 0, key, 1, text.length);
            return key;
        }

        boolean isIndex() {
            return ceiling == 0;
        }
    }

    /** A trade of the session: its number (from 1), time, price, quantity and side. */
    static final class Tick {
        final int no;
        final LocalTime time;
        final int price;
        final long quantity;
        final boolean buy;

        Tick(int no, LocalTime time, int price, long quantity, boolean buy) {
            this.no = no;
            this.time = time;
            this.price = price;
            this.quantity = quantity;
            this.buy = buy;
        }
    }

    String version, agreement;
    int agreementNo;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    /** By type and code (see id()). */
    final Map<String, Sym> symbols = new LinkedHashMap<>();
    /** Sectors of the symbols, in order of appearance; a sector's id is its index + 1. */
    final List<String> sectors = new ArrayList<>();
    /** Per exchange type: price bands, each {upper bound, tick} in units of 1/10000. */
    final Map<Byte, List<int[]>> ticks = new LinkedHashMap<>();
    final List<String[]> markets = new ArrayList<>(), sessions = new ArrayList<>(), issuers = new ArrayList<>(),
            lists = new ArrayList<>(), watchlists = new ArrayList<>(), rankings = new ArrayList<>(),
            cash = new ArrayList<>(), holdings = new ArrayList<>(), daily = new ArrayList<>(), news = new ArrayList<>(),
            research = new ArrayList<>(), messages = new ArrayList<>(), warrants = new ArrayList<>(),
            dailyTrades = new ArrayList<>(), industries = new ArrayList<>();
    /** Told of every trade (the server's pushes). */
    final List<Consumer<Sym>> traded = new CopyOnWriteArrayList<>();
    private final Random random = new Random();

    public MarketData(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "version": version = f[1]; break;
                case "seed": random.setSeed(Long.parseLong(f[1])); break;
                case "agreement": agreementNo = Integer.parseInt(f[1]); agreement = f[2]; break;
                case "account": accounts.put(f[1], new Account(f)); break;
                case "symbol":
                    Sym sym = new Sym(f);
                    symbols.put(id(sym.type, sym.code), sym);
                    if (!sym.isIndex() && !sectors.contains(sym.sector)) {
                        sectors.add(sym.sector);
                    }
                    break;
                case "ticks":
                    List<int[]> bands = new ArrayList<>();
                    for (String band : f[2].split(",")) {
                        String[] b = band.split(":");
                        bands.add(new int[] {scale(b[0], 4), scale(b[1], 4)});
                    }
                    ticks.put(Byte.parseByte(f[1]), bands);
                    break;
                case "market": markets.add(f); break;
                case "session": sessions.add(f); break;
                case "issuer": issuers.add(f); break;
                case "list": lists.add(f); break;
                case "watchlist": watchlists.add(f); break;
                case "ranking": rankings.add(f); break;
                case "cash": cash.add(f); break;
                case "holding": holdings.add(f); break;
                case "daily": daily.add(f); break;
                case "dailytrade": dailyTrades.add(f); break;
                case "industry": industries.add(f); break;
                case "news": news.add(f); break;
                case "research": research.add(f); break;
                case "message": messages.add(f); break;
                case "warrant": warrants.add(f); break;
                default: throw new IOException("Unknown record: " + line);
            }
        }
        for (Sym sym : symbols.values()) {
            if (!sym.isIndex()) {
                sym.bid = Math.max(sym.floor, sym.ref - tick(sym, sym.ref));
                sym.ask = sym.ref;
            }
            // The day so far: a trade a minute over its market's sessions
            for (int[] session : DetailHandlers.sessions(this, sym)) {
                for (int m = session[0]; m < session[1]; m++) {
                    trade(sym, LocalTime.of(m / 60, m % 60));
                }
            }
        }
    }

    static int scale(String value, int decimals) {
        return new BigDecimal(value).movePointRight(decimals).intValueExact();
    }

    static String id(int type, String code) {
        return type + "-" + code;
    }

    Sym symbol(int type, String code) {
        return symbols.get(id(type, code));
    }

    /** The tick at a price, in the symbol's own scale (the band whose upper bound exceeds it). */
    int tick(Sym sym, int price) {
        List<int[]> bands = ticks.get(sym.type);
        int[] band = bands.get(bands.size() - 1);
        for (int[] b : bands) {
            if (price * 10000L < (long) b[0] * (long) Math.pow(10, sym.decimals)) {
                band = b;
                break;
            }
        }
        return Math.max(1, (int) (band[1] * Math.pow(10, sym.decimals) / 10000));
    }

    void trade(Sym sym) {
        trade(sym, LocalTime.now());
    }

    /** A trade: the price moves at most a tick (an index up to 1.00) within ceiling and floor. */
    synchronized void trade(Sym sym, LocalTime time) {
        int move = random.nextInt(3) - 1;
        int price = sym.isIndex() ? sym.last + random.nextInt(201) - 100
                : Math.max(sym.floor, Math.min(sym.ceiling, sym.last + move * tick(sym, sym.last)));
        long quantity = (long) Math.max(sym.lot, 100) * (1 + random.nextInt(50));
        fill(sym, price, quantity, move >= 0, time);
    }

    /** Records a trade at a price (a move, or an order filled) and tells the listeners. */
    synchronized void fill(Sym sym, int price, long quantity, boolean buy, LocalTime time) {
        sym.last = price;
        sym.open = sym.ticks.isEmpty() ? price : sym.open;
        sym.high = sym.ticks.isEmpty() ? price : Math.max(sym.high, price);
        sym.low = sym.ticks.isEmpty() ? price : Math.min(sym.low, price);
        sym.bid = sym.isIndex() ? 0 : Math.max(sym.floor, price - tick(sym, price));
        sym.ask = sym.isIndex() ? 0 : price;
        sym.bidSize = Math.max(sym.lot, sym.bidSize + (random.nextInt(3) - 1) * (long) sym.lot);
        sym.askSize = Math.max(sym.lot, sym.askSize + (random.nextInt(3) - 1) * (long) sym.lot);
        // Top two bits: the side (1 buy, 2 sell), the rest the quantity
        sym.lastVolume = quantity | (long) (buy ? 1 : 2) << 62;
        if (!sym.isIndex()) {
            sym.volume += quantity;
            if (buy) {
                sym.buyVolume += quantity;
            } else {
                sym.sellVolume += quantity;
            }
            sym.value += quantity * price / Math.pow(10, sym.decimals);
            sym.amount = (long) (sym.value / 1000);
        }
        sym.ticks.add(new Tick(sym.ticks.size() + 1, time, price, quantity, buy));
        sym.avg = average(sym.ticks, null);
        for (Sym index : symbols.values()) {
            if (index.isIndex() && (index == sym || DetailHandlers.members(this, index.code).contains(sym))) {
                // An index's volume and value are its stocks', as the index snapshot sums them
                long[] g = DetailHandlers.group(this, index.code);
                index.volume = g[6];
                index.value = g[7];
                index.buyVolume = g[8];
                index.sellVolume = g[9];
                index.amount = g[7] / 1000;
            }
        }
        for (Consumer<Sym> listener : traded) {
            listener.accept(sym);
        }
    }

    /** The volume-weighted average price of trades (of one side: buy true, sell false; null: both), 0 without any. */
    static int average(List<Tick> ticks, Boolean buy) {
        double value = 0;
        long volume = 0;
        for (Tick t : ticks) {
            if (buy == null || t.buy == buy) {
                value += (double) t.price * t.quantity;
                volume += t.quantity;
            }
        }
        return volume == 0 ? 0 : (int) Math.round(value / volume);
    }

    /** The second session's open: its first trade at or after the session's start (0 for a market with one session). */
    int secondOpen(Sym sym) {
        List<int[]> sessions = DetailHandlers.sessions(this, sym);
        for (Tick t : sym.ticks) {
            if (sessions.size() > 1 && t.time.getHour() * 60 + t.time.getMinute() >= sessions.get(1)[0]) {
                return t.price;
            }
        }
        return 0;
    }

    Sym randomSymbol() {
        List<Sym> all = new ArrayList<>(symbols.values());
        return all.get(random.nextInt(all.size()));
    }

    /** Symbols named in a comma-separated list of codes (any type). */
    List<Sym> named(String codes) {
        List<Sym> result = new ArrayList<>();
        for (Sym sym : symbols.values()) {
            if (Arrays.asList(codes.split(",")).contains(sym.code)) {
                result.add(sym);
            }
        }
        return result;
    }
}
