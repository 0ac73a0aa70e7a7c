package com.teltanor.stub;

import com.teltanor.stub.MarketData.Sym;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/**
 * Stand-in for the broker's trading server: quotes from its own price moves (a trade every 1.5 s,
 * within ceiling and floor). Snapshot 0x50300003 (records/StockDetailCodec), the pushes 0xA0000005,
 * 0xA000000B, 0xA0000006 (PositionMessage2, QuoteMessage2, HoldingMessage), symbol info 0x20300001
 * (QuotePacket), order screens' quote 0x20300008 (OrderRecordCodec), DW lists 0x20310002 (WatchlistPacket)
 * and symbol search 0x50300016 / 0x50310009 (ReplyMessage, SymbolListParser). Fields the app reads but
 * the stand-in doesn't keep are 0.
 */
final class QuoteHandlers {

    static void register(StandInServer server, MarketData data) {
        server.handle(0x50300003, (session, in) -> records(data, in, (w, sym) -> detail(data, w, sym)));
        server.handle(0x20300001, (session, in) -> records(data, in, QuoteHandlers::info));
        server.handle(0x20300008, (session, in) -> records(data, in, QuoteHandlers::order));
        server.feed(0xA0000005, key -> push(data, key, QuoteHandlers::tick));
        // The open before the first session (none), L8, open volume (none: every trade has a side), the second session's
        // open, L4, L8, 3 x L4
        server.feed(0xA000000B, key -> push(data, key, (w, sym) -> w.int4(0).int8(0).int8(0).int4(data.secondOpen(sym)).int4(0).int8(0)
                .int4(0).int4(0).int4(0)));
        // Settlement price and open interest (derivatives), then nine ints
        server.feed(0xA0000006, key -> push(data, key, (w, sym) -> {
            w.int4(sym.type == 2 ? sym.ref : 0).int4(sym.type == 2 ? (int) (sym.volume / 2) : 0);
            for (int i = 0; i < 9; i++) {
                w.int4(0);
            }
        }));
        // DW lists: B1 mode (1 strategy list, 2 sector), L4 id, B1; reply L4 n, n x (B1 type, C20 code, C1)
        server.handle(0x20310002, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            int mode = r.byte1();
            int id = r.int4();
            List<Sym> found = new ArrayList<>();
            for (String[] list : data.lists) {
                if (mode == 1 && Integer.parseInt(list[1]) == id) {
                    found.addAll(data.named(list[3]));
                }
            }
            for (Sym sym : data.symbols.values()) {
                if (mode == 2 && sym.type != 2 && !sym.underlying.isEmpty() && data.sectors.indexOf(sym.sector) + 1 == id) {
                    found.add(sym);
                }
            }
            return list(found);
        });
        // Search: B1 kind (1 the stock futures of the kind-3 group numbered by the keyword, 2 those on the underlying it
        // names, 3 futures underlyings, 13 DW underlyings, else all), C20 keyword, B1 match (2 prefix, 1 keyword in the
        // code or name, else exact), ...; reply B1 kind, C20 keyword (kinds 1 and 2: the underlying's type and code,
        // which the watchlist shows above them), L4 n, n x (B1 type, C20 code, L4)
        server.handle(0x50300016, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            int kind = r.byte1();
            String keyword = r.text(20);
            int match = r.byte1();
            if (kind == 1 || kind == 2) {
                List<Sym> found = RankingHandlers.group(data, 3,
                        kind == 1 ? keyword : String.valueOf(RankingHandlers.underlyings(data, 3).indexOf(keyword) + 1));
                Sym u = found.isEmpty() ? null : DetailHandlers.underlying(data, found.get(0));
                Wire w = new Wire().byte1(u != null ? u.type : 0).text(u != null ? u.code : "", 20).int4(found.size());
                for (Sym sym : found) {
                    w.byte1(sym.type).text(sym.code, 20).int4(0);
                }
                return w.toBytes();
            }
            Wire w = new Wire();
            int count = 0;
            for (Sym sym : data.symbols.values()) {
                if (matches(sym, keyword, match) && (kind != 3 && kind != 13 || underlies(data, sym, kind == 3))) {
                    w.byte1(sym.type).text(sym.code, 20).int4(0);
                    count++;
                }
            }
            return new Wire().byte1(kind).text(keyword, 20).int4(count).bytes(w.toBytes()).toBytes();
        });
        // Search by type and code or name prefix: B1 type, C20 code, ...; reply as 0x20310002
        server.handle(0x50310009, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            int type = r.byte1();
            String keyword = r.text(20);
            List<Sym> found = new ArrayList<>();
            for (Sym sym : data.symbols.values()) {
                if (sym.type == type && matches(sym, keyword, 2)) {
                    found.add(sym);
                }
            }
            return list(found);
        });
        server.timer.scheduleAtFixedRate(() -> move(server, data, data.randomSymbol()), 1500, 1500, TimeUnit.MILLISECONDS);
    }

    /** A price move: the symbol trades and its quotes are pushed. */
    static void move(StandInServer server, MarketData data, Sym sym) {
        data.trade(sym);
        for (int functionId : new int[] {0xA0000005, 0xA000000B, 0xA0000006}) {
            server.publish(functionId, sym.key());
        }
        server.publish(0xA1000004, new byte[22]);
    }

    private static boolean matches(Sym sym, String keyword, int match) {
        String word = keyword.toUpperCase();
        return match == 2 ? sym.code.toUpperCase().startsWith(word) || sym.name.toUpperCase().startsWith(word)
                : match == 1 ? sym.code.toUpperCase().contains(word) || sym.name.toUpperCase().contains(word)
                : sym.code.equalsIgnoreCase(keyword);
    }

    /** Whether a future (or a DW) has the symbol as its underlying. */
    private static boolean underlies(MarketData data, Sym sym, boolean future) {
        for (Sym other : data.symbols.values()) {
            if (other.underlying.equals(sym.code) && (other.type == 2) == future) {
                return true;
            }
        }
        return false;
    }

    private static byte[] list(List<Sym> symbols) {
        Wire w = new Wire().int4(symbols.size());
        for (Sym sym : symbols) {
            w.byte1(sym.type).text(sym.code, 20).byte1(' ');
        }
        return w.toBytes();
    }

    /** Request L4 n, n x (B1 type, C20 code); reply L4 count and a record for each known symbol. */
    private static byte[] records(MarketData data, byte[] in, BiConsumer<Wire, Sym> record) {
        Wire.Reader r = new Wire.Reader(in);
        Wire w = new Wire();
        int count = 0;
        for (int n = r.int4(); n > 0; n--) {
            Sym sym = data.symbol(r.byte1(), r.text(20));
            if (sym != null) {
                synchronized (data) {
                    record.accept(w, sym);
                }
                count++;
            }
        }
        return new Wire().int4(count).bytes(w.toBytes()).toBytes();
    }

    /** A push record after the key: B1 type, C20 code, then the function's fields. */
    private static byte[] push(MarketData data, byte[] key, BiConsumer<Wire, Sym> fields) {
        Wire.Reader r = new Wire.Reader(key);
        Sym sym = data.symbol(r.byte1(), r.text(21));
        if (sym == null) {
            return null;
        }
        Wire w = new Wire().byte1(sym.type).text(sym.code, 20);
        synchronized (data) {
            fields.accept(w, sym);
        }
        return w.toBytes();
    }

    /** Snapshot (StockDetailCodec): names, previous close, reference, ceiling, floor, ..., 14 x L4 0, ..., 4 x no value. */
    private static void detail(MarketData data, Wire w, Sym s) {
        LocalTime now = LocalTime.now();
        // Type bits: 0x02 stock, 0x20000 warrant
        int typeFlags = s.type == 2 || s.isIndex() ? 0 : s.underlying.isEmpty() ? 0x02 : 0x20000;
        List<DetailHandlers.Bar> days = DetailHandlers.days(data, s);
        // The run of up (+) or down (-) daily closes up to the last (none without two of them)
        int run = days.size() > 2 ? 0 : Short.MIN_VALUE;
        for (int i = days.size() - 2; i > 0; i--) {
            int change = Integer.signum(days.get(i).close - days.get(i - 1).close);
            if (change == 0 || run != 0 && change != Integer.signum(run)) {
                break;
            }
            run += change;
        }
        // names, previous close, reference, ceiling, floor, the last daily record's volume, C40
        w.byte1(s.type).text(s.code, 20).text(s.name, 40)
                .int4(s.ref).int4(s.ref).int4(s.ceiling).int4(s.floor).int8(days.size() > 1 ? days.get(days.size() - 2).volume : 0).text("", 40)
                // decimals, type bits, B1, amount exponent (amounts are in thousands), C2, sector, time
                .int2(s.decimals).int4(typeFlags).byte1(0).byte1(3).text("", 2).text(s.sector, 40)
                .byte1(now.getHour()).byte1(now.getMinute()).byte1(now.getSecond())
                // open, the open before the first session (none), the second session's open (as 0xA000000B), high, low, bid,
                // offer, bid size, offer size, last, amount
                .int4(s.open).int4(0).int4(data.secondOpen(s)).int4(s.high).int4(s.low).int4(s.bid).int4(s.ask)
                .int8(s.bidSize).int8(s.askSize).int4(s.last).int4((int) s.amount)
                // last volume, its side, total volume, 2 x 0, B1, last price, open interest change (none)
                .int8(s.lastVolume & 0x3FFFFFFFFFFFFFFFL).byte1((int) (s.lastVolume >>> 62)).int8(s.volume)
                .int8(0).int8(0).byte1(0).int4(s.last).int4(Integer.MIN_VALUE);
        for (int i = 0; i < 6; i++) {
            w.int4(0);
        }
        // buy and sell volume, 2 x 0, settlement price and open interest (derivatives), change days
        w.int4((int) s.buyVolume).int4((int) s.sellVolume).int4(0).int4(0)
                .int4(s.type == 2 ? s.ref : 0).int4(s.type == 2 ? (int) (s.volume / 2) : 0).int2(run)
                // average price, 2 x L4, C1, L4, long, then warrant value, exercise price, premium, EPS: none
                .int4(s.avg).int4(0).int4(0).byte1(0).int4(0).int8(0)
                .int4(Integer.MIN_VALUE).int4(Integer.MIN_VALUE).int4(Integer.MIN_VALUE).int4(Integer.MIN_VALUE);
    }

    /**
     * Trade push (PositionMessage2): open, high, low, bid, offer, sizes, last, amount, last volume
     * (top two bits: side), total, buy and sell volume, state 0, average, sell and buy average, the last trade's time.
     */
    private static void tick(Wire w, Sym s) {
        w.int4(s.open).int4(s.high).int4(s.low).int4(s.bid).int4(s.ask).int8(s.bidSize).int8(s.askSize)
                .int4(s.last).int4((int) s.amount).int8(s.lastVolume).int8(s.volume).int8(s.buyVolume).int8(s.sellVolume)
                .byte1(0).int4(s.avg).int4(MarketData.average(s.ticks, false)).int4(MarketData.average(s.ticks, true))
                .time(s.ticks.get(s.ticks.size() - 1).time);
    }

    /**
     * Symbol info (QuotePacket, 113 bytes): reference, ceiling, floor, decimals, board lot, ..., underlying, ..., tick bands
     * (the type: the key of its ticks record), most volume.
     */
    private static void info(Wire w, Sym s) {
        w.byte1(s.type).text(s.code, 20).int4(s.ref).int4(s.ceiling).int4(s.floor).int2(s.decimals).int4(0)
                .int2(s.lot).byte1(0).byte1(' ').text(s.underlying, 20).int4(0).int4(0).int4(0).int4(0).int4(0).byte1(s.type)
                .int4(Math.max(s.lot, 1) * 10000).int2(1).text("", 2).int4(0).int2(0).int2(0).int4(0).int4(0).int4(0).byte1(' ');
    }

    /**
     * Order screens' quote (OrderRecordCodec): reference, ceiling, floor, decimals, L4, board lot, B1, name,
     * last, close, volume, market C2, date, status, L4 n tick choices (none).
     */
    private static void order(Wire w, Sym s) {
        w.byte1(s.type).text(s.code, 20).int4(s.ref).int4(s.ceiling).int4(s.floor).int2(s.decimals).int4(0).int2(s.lot)
                .byte1(0).text(s.name, 20).int4(s.last).int4(0).int8(s.volume).text("", 2).date(LocalDate.now()).int2(0).int4(0);
    }
}
