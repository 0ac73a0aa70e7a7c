package com.teltanor.stub;

import com.teltanor.stub.MarketData.Sym;
import com.teltanor.stub.MarketData.Tick;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.ToDoubleFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the broker's trading server: rankings and market lists computed from its live
 * quotes. Ranking lists 0x20300007 (records/RankingFilterPacket, by the data file's ranking
 * orders), most bought and sold 0x5030000C (QuoteParser) with push 0xD1000000 (QuoteMessage), most
 * active push 0xD1000003 (PositionMessage), the tape 0x50300008 (TradeRequestParser) with pushes
 * 0xA000000A / 0xA000000E (ReportMessage), and the market lists: sector chart 0x50310004
 * (SummaryRecords), indices, industries and sectors 0x50310007 (AccountRecords), a group's symbols 0x50300002 /
 * 0x5030001F (OrderListMessage, ConfirmMessage) and the option series 0x50300004 (ReportRecord).
 * A sector's (or an industry's) index is 1,000.00 moved by its stocks' average change; a sector's closes before today
 * are its daily record, an industry's its sectors' closes weighted by their stocks.
 */
final class RankingHandlers {

    static void register(StandInServer server, MarketData data) {
        // Ranking: L4 ranking id, S2 kinds (1 stock, 2 foreign, 8 DW, 0x10 warrant, 0x100/0x400 futures, 0x200 options; 0 all), B1
        server.handle(0x20300007, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            int id = r.int4();
            int kinds = r.int2();
            String order = "volume";
            for (String[] ranking : data.rankings) {
                if (Integer.parseInt(ranking[1]) == id) {
                    order = ranking[3];
                }
            }
            List<Sym> found = new ArrayList<>();
            for (Sym s : data.symbols.values()) {
                if (!s.isIndex() && (kinds == 0 || (kinds & kind(s)) != 0)) {
                    found.add(s);
                }
            }
            Wire w;
            synchronized (data) {
                found.sort(Comparator.comparingDouble(order(order)).reversed());
                found = found.subList(0, Math.min(20, found.size()));
                w = new Wire().int4(found.size());
                for (Sym s : found) {
                    w.byte1(s.type).text(s.code, 20);
                }
            }
            return w.toBytes();
        });
        // Most bought and sold: B1 order (1 deals, 2 volume, 3 the most active by volume)
        server.handle(0x5030000C, (session, in) -> {
            int order = in[0];
            LocalTime now = LocalTime.now();
            Wire w = new Wire();
            int count = 0;
            synchronized (data) {
                for (boolean buy : order == 3 ? new boolean[] {true} : new boolean[] {true, false}) {
                    for (Sym s : top(data, order, buy, order == 3 ? 5 : 10)) {
                        long[] t = side(s, buy);
                        // 'B'/'S', reference, last, decimals, limit flag, deals, volume, all deals, value, time
                        w.byte1(buy ? 'B' : 'S').byte1(s.type).text(s.code, 20).int4(s.ref).int4(s.last).int2(s.decimals).byte1(limit(s))
                                .int4((int) t[0]).int8(t[1]).int4(s.ticks.size()).int8(t[2]).time(now);
                        count++;
                    }
                }
            }
            return new Wire().int4(count).bytes(w.toBytes()).toBytes();
        });
        server.feed(0xD1000000, key -> key[0] == 1 || key[0] == 2 ? block(data, key[0], true, 0) : null);
        server.feed(0xD1000003, key -> most(data));
        // The tape: B1 sum, B1 markets (1 SET, 2 TFEX), B1, B1, L4 count, B1; the latest trades
        server.handle(0x50300008, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            r.byte1();
            int markets = r.byte1();
            r.bytes(2);
            int wanted = r.int4();
            List<Object[]> tape = new ArrayList<>();
            synchronized (data) {
                for (Sym s : data.symbols.values()) {
                    if (!s.isIndex() && (markets & (s.type == 2 ? 2 : 1)) != 0) {
                        for (Tick t : s.ticks) {
                            tape.add(new Object[] {s, t});
                        }
                    }
                }
                tape.sort(Comparator.comparing(o -> ((Tick) o[1]).time));
                tape = tape.subList(Math.max(0, tape.size() - wanted), tape.size());
                Wire w = new Wire().int4(tape.size());
                for (Object[] o : tape) {
                    Sym s = (Sym) o[0];
                    Tick t = (Tick) o[1];
                    // Market (1 SET, 2 TFEX), type, code, volume, side (1 buy, 0 sell), reference, ceiling, floor, decimals, price
                    w.byte1(s.type == 2 ? 2 : 1).byte1(s.type).text(s.code, 20).int8(t.quantity).byte1(t.buy ? 1 : 0)
                            .int4(s.ref).int4(s.ceiling).int4(s.floor).int2(s.decimals).int4(t.price);
                }
                return w.toBytes();
            }
        });
        server.pushes(0xA000000A);
        server.pushes(0xA000000E);
        data.traded.add(s -> {
            if (s.isIndex()) {
                return;
            }
            Tick t = s.ticks.get(s.ticks.size() - 1);
            // Time, side, reference, volume, price, decimals, at ceiling (1) or floor (2), kind (1 stock / future, 4 DW, 7 option)
            byte[] record = DetailHandlers.head(s).time(t.time).byte1(t.buy ? 1 : 0).int4(s.ref).int8(t.quantity).int4(t.price)
                    .int2(s.decimals).byte1(t.price == s.ceiling ? 1 : t.price == s.floor ? 2 : 0)
                    .byte1(s.type == 2 ? (isOption(s) ? 7 : 1) : s.underlying.isEmpty() ? 1 : 4).toBytes();
            byte[] key = new byte[22];
            key[0] = s.type;
            server.push(0xA000000A, key, record);
            server.push(0xA000000E, key, record);
        });
        // Sector chart: per sector its date, index and value
        server.handle(0x50310004, (session, in) -> {
            Wire w = new Wire();
            int count = 0;
            synchronized (data) {
                for (String sector : stockSectors(data)) {
                    long[] g = DetailHandlers.group(data, sector);
                    w.date(LocalDate.now()).byte1(0).text(sector, 20).int4(100000).int2(2).byte1(0).int4(sectorIndex(data, sector)).int8(g[7]);
                    count++;
                }
            }
            return new Wire().int4(count).bytes(w.toBytes()).toBytes();
        });
        // Indices and sectors: L4 n, n x B1 kind (1 industry, 2 sector, 3 index)
        server.handle(0x50310007, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            List<Integer> kinds = new ArrayList<>();
            for (int n = r.int4(); n > 0; n--) {
                kinds.add(r.byte1());
            }
            Wire w = new Wire();
            int count = 0;
            synchronized (data) {
                for (Sym s : data.symbols.values()) {
                    if (s.isIndex() && kinds.contains(3)) {
                        list(w, data, s.type, s.code, 3, s.ref, s.decimals, s.high, s.last);
                        count++;
                    }
                }
                for (String[] industry : data.industries) {
                    if (kinds.contains(1)) {
                        int last = sectorIndex(data, industry[1]);
                        list(w, data, 0, industry[1], 1, 100000, 2, last, last);
                        count++;
                    }
                }
                for (String sector : stockSectors(data)) {
                    if (kinds.contains(2)) {
                        int last = sectorIndex(data, sector);
                        list(w, data, 0, sector, 2, 100000, 2, last, last);
                        count++;
                    }
                }
            }
            return new Wire().int4(count).bytes(w.toBytes()).toBytes();
        });
        // A group's symbols: B1 group kind, C2 code (as preloaded: see group())
        server.handle(0x50300002, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            List<Sym> found = group(data, r.byte1(), r.text(2));
            Wire w = new Wire().int4(found.size());
            for (Sym s : found) {
                w.byte1(s.type).text(s.code, 20);
            }
            return w.toBytes();
        });
        // A page of a group's symbols: L4 page size, L4 page, B1 group kind, C2 code; reply L4 pages, L4 n, n x (B1, C20)
        server.handle(0x5030001F, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            int size = Math.max(1, r.int4());
            int page = Math.max(1, r.int4());
            List<Sym> found = group(data, r.byte1(), r.text(2));
            List<Sym> shown = found.subList(Math.min(found.size(), (page - 1) * size), Math.min(found.size(), page * size));
            Wire w = new Wire().int4((found.size() + size - 1) / size).int4(shown.size());
            for (Sym s : shown) {
                w.byte1(s.type).text(s.code, 20);
            }
            return w.toBytes();
        });
        // Option series: C2 category (a kind-4 group), C1; per option (series prefix C3, C/P, month YYYYMM, strike), per
        // month its last trading day (the month's last weekday) and days to it, then B1, the underlying, B1, C20
        server.handle(0x50300004, (session, in) -> {
            List<Sym> options = group(data, 4, new Wire.Reader(in).text(2));
            Wire w = new Wire();
            Map<Integer, LocalDate> months = new TreeMap<>();
            String underlying = "";
            int count = 0;
            for (Sym s : data.symbols.values()) {
                Matcher m = Pattern.compile("(.+)([FGHJKMNQUVXZ])(\\d\\d)([CP])(\\d+)").matcher(s.code);
                if (options.contains(s) && m.matches()) {
                    int month = 2000_00 + Integer.parseInt(m.group(3)) * 100 + "FGHJKMNQUVXZ".indexOf(m.group(2)) + 1;
                    LocalDate last = LocalDate.of(month / 100, month % 100, 1).plusMonths(1).minusDays(1);
                    while (last.getDayOfWeek().getValue() > 5) {
                        last = last.minusDays(1);
                    }
                    months.put(month, last);
                    underlying = s.underlying;
                    w.byte1(s.type).text(s.code, 20).text(m.group(1), 3).text(m.group(4), 1).int4(month).int4(Integer.parseInt(m.group(5)));
                    count++;
                }
            }
            Wire rows = new Wire().int4(months.size());
            months.forEach((month, last) -> rows.int4(month).date(last).int4((int) ChronoUnit.DAYS.between(LocalDate.now(), last)));
            return new Wire().int4(count).bytes(w.toBytes()).bytes(rows.toBytes()).byte1(0).text(underlying, 20).byte1(0).text("", 20).toBytes();
        });
        // Every 5 s: the most bought and sold blocks and the most active
        server.timer.scheduleAtFixedRate(() -> {
            synchronized (data) {
                for (int order = 1; order <= 2; order++) {
                    byte[] key = new byte[22];
                    key[0] = (byte) order;
                    for (int half = 0; half < 4; half++) {
                        server.push(0xD1000000, key, block(data, order, half < 2, half % 2));
                    }
                }
            }
            server.publish(0xD1000003, new byte[22]);
        }, 5, 5, TimeUnit.SECONDS);
    }

    /**
     * A group's symbols: kind 1, the stocks of the sector numbered by the code; kinds 2 to 4, the TFEX symbols of
     * that kind (see groupKind) on the underlying numbered by the code in underlyings().
     */
    static List<Sym> group(MarketData data, int kind, String code) {
        int n = code.matches("\\d+") ? Integer.parseInt(code) - 1 : -1;
        if (kind == 1) {
            return n >= 0 && n < data.sectors.size() ? DetailHandlers.members(data, data.sectors.get(n)) : new ArrayList<>();
        }
        List<String> underlyings = underlyings(data, kind);
        List<Sym> result = new ArrayList<>();
        for (Sym s : data.symbols.values()) {
            if (s.type == 2 && groupKind(data, s) == kind && n >= 0 && n < underlyings.size() && s.underlying.equals(underlyings.get(n))) {
                result.add(s);
            }
        }
        return result;
    }

    /** The underlyings of the TFEX symbols of a group kind, in the order of the data file. */
    static List<String> underlyings(MarketData data, int kind) {
        List<String> result = new ArrayList<>();
        for (Sym s : data.symbols.values()) {
            if (s.type == 2 && groupKind(data, s) == kind && !result.contains(s.underlying)) {
                result.add(s.underlying);
            }
        }
        return result;
    }

    /** The symbol group kind of a TFEX symbol: 4 an option, 3 a future on a stock, 2 any other future. */
    private static int groupKind(MarketData data, Sym s) {
        Sym underlying = DetailHandlers.underlying(data, s);
        return isOption(s) ? 4 : underlying != null && !underlying.isIndex() ? 3 : 2;
    }

    /** The ranking kind bits of a symbol. */
    private static int kind(Sym s) {
        return s.type == 2 ? (isOption(s) ? 0x200 : 0x500) : s.underlying.isEmpty() ? 1 : 8;
    }

    static boolean isOption(Sym s) {
        return s.code.matches(".*[CP]\\d+$");
    }

    /** Higher first: change %, its opposite, volume, value or the day's range %. */
    private static ToDoubleFunction<Sym> order(String order) {
        switch (order) {
            case "gain": return s -> (s.last - s.ref) / (double) s.ref;
            case "loss": return s -> (s.ref - s.last) / (double) s.ref;
            case "value": return s -> s.value;
            case "swing": return s -> (s.high - s.low) / (double) s.ref;
            default: return s -> s.volume;
        }
    }

    /** The stocks most bought (or sold) by deals (order 1) or volume (2, 3). */
    private static List<Sym> top(MarketData data, int order, boolean buy, int n) {
        List<Sym> stocks = new ArrayList<>();
        for (Sym s : data.symbols.values()) {
            if (s.type != 2 && !s.isIndex()) {
                stocks.add(s);
            }
        }
        stocks.sort(Comparator.comparingLong((Sym s) -> side(s, buy)[order == 1 ? 0 : 1]).reversed());
        return stocks.subList(0, Math.min(n, stocks.size()));
    }

    /** One side's deals, volume and value (baht). */
    private static long[] side(Sym s, boolean buy) {
        long[] t = new long[3];
        for (Tick tick : s.ticks) {
            if (tick.buy == buy) {
                t[0]++;
                t[1] += tick.quantity;
                t[2] += (long) (tick.quantity * tick.price / Math.pow(10, s.decimals));
            }
        }
        return t;
    }

    private static int limit(Sym s) {
        return s.last == s.ceiling ? 1 : s.last == s.floor ? 2 : 0;
    }

    /** A push of five rows (half 0: 1-5, 1: 6-10) of the most bought (or sold): state, side, time, half, 5 x row. */
    private static byte[] block(MarketData data, int order, boolean buy, int half) {
        LocalTime now = LocalTime.now();
        List<Sym> top = top(data, order, buy, 10);
        Wire w = new Wire().byte1(0).byte1(buy ? 'B' : 'S').time(now).byte1(half);
        for (int i = half * 5; i < half * 5 + 5; i++) {
            if (i < top.size()) {
                Sym s = top.get(i);
                long[] t = side(s, buy);
                w.byte1(s.type).text(s.code, 20).int4(s.ref).int4(s.last).int2(s.decimals).byte1(limit(s))
                        .int4((int) t[0]).int8(t[1]).int4(s.ticks.size()).int8(t[2]);
            } else {
                w.bytes(new byte[56]);
            }
        }
        return w.toBytes();
    }

    /** The most active push: time, then five rows (type, code, up (1) / down (2), bought deals and volume, all deals, bought value). */
    private static byte[] most(MarketData data) {
        Wire w = new Wire().time(LocalTime.now());
        synchronized (data) {
            for (Sym s : top(data, 3, true, 5)) {
                long[] t = side(s, true);
                w.byte1(s.type).text(s.code, 20).byte1(s.last > s.ref ? 1 : s.last < s.ref ? 2 : 0)
                        .int4((int) t[0]).int8(t[1]).int4(s.ticks.size()).int8(t[2]);
            }
        }
        return w.toBytes();
    }

    /** The sectors of stocks. */
    static List<String> stockSectors(MarketData data) {
        List<String> result = new ArrayList<>();
        for (String sector : data.sectors) {
            if (!DetailHandlers.members(data, sector).isEmpty()) {
                result.add(sector);
            }
        }
        return result;
    }

    /** A sector's (or an industry's) index: 1,000.00 moved by its stocks' average change. */
    static int sectorIndex(MarketData data, String sector) {
        List<Sym> members = DetailHandlers.members(data, sector);
        double change = 0;
        for (Sym s : members) {
            change += (s.last - s.ref) / (double) s.ref / members.size();
        }
        return (int) Math.round(100000 * (1 + change));
    }

    /**
     * An index or sector row: reference, decimals, value exponent, 2 x L4, high, last, value (thousands), counts (up to
     * the ceiling, down to the floor, up, down, unchanged), the closes a month and three months ago and at the end of
     * last year (0: none), volume, 2 x L8.
     */
    private static void list(Wire w, MarketData data, int type, String code, int kind, int ref, int decimals, int high, int last) {
        long[] g = DetailHandlers.group(data, code);
        LocalDate today = LocalDate.now();
        w.byte1(type).text(code, 20).byte1(kind).int4(ref).int2(decimals).byte1(3).int4(0).int4(0).int4(high).int4(last)
                .int4((int) (g[7] / 1000)).int4((int) g[0]).int4((int) g[4]).int4((int) g[1]).int4((int) g[3]).int4((int) g[2])
                .int4(close(data, type, code, decimals, today.minusMonths(1))).int4(close(data, type, code, decimals, today.minusMonths(3)))
                .int4(close(data, type, code, decimals, LocalDate.of(today.getYear() - 1, 12, 31))).int8(g[6]).int8(0).int8(0);
    }

    /**
     * The close of the last weekday on or before the date in the code's daily record (DetailHandlers.daily), or 0 when
     * the record does not reach back to it;
     * an industry's: its sectors' closes weighted by their stocks, as its index weighs them.
     */
    private static int close(MarketData data, int type, String code, int decimals, LocalDate date) {
        List<String> sectors = DetailHandlers.industry(data, code);
        if (sectors != null) {
            double sum = 0;
            int stocks = 0;
            for (String sector : sectors) {
                int close = close(data, type, sector, decimals, date);
                int n = DetailHandlers.members(data, sector).size();
                if (close == 0 && n > 0) {
                    return 0;
                }
                sum += (double) close * n;
                stocks += n;
            }
            return stocks == 0 ? 0 : (int) Math.round(sum / stocks);
        }
        for (Map.Entry<LocalDate, String[]> day : DetailHandlers.daily(data, type, code).entrySet()) {
            if (!day.getKey().isAfter(date)) {
                return MarketData.scale(day.getValue()[3], decimals);
            }
        }
        return 0;
    }
}
