package com.teltanor.stub;

import com.teltanor.stub.MarketData.Sym;
import com.teltanor.stub.MarketData.Tick;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;

/**
 * Stand-in for the broker's trading server: a symbol's detail and charts, from its session's ticks
 * (MarketData.Tick) and the daily series of the data file. Quote detail 0x50300011
 * (records/AccountDetailMessage), K-lines 0x50300012 (StockDetailPacket), best five 0x5030000E
 * (PriceTableResponse), minute bars 0x50300007 (TradeDetailResponse), related symbol 0x5030001A
 * (FlagListMessage), time and sales 0x5030000A (HoldingListParser), trade by price 0x5030000D
 * (OrderStatusResponse), more information 0x5030000F (RecordCodec), pivot points 0x50300019
 * (QuoteListMessage2), buy and sell volume by minute 0x5030001E (AccountSummaryMessage), daily
 * history 0x50300023 (AccountSummaryPacket), boards 0x50310006 (AccountSummaryResponse), index panel
 * 0x50300018 (StockQuotePacket), up/down chart 0x50310008 (BlockRecord); pushed on each trade: ticks
 * 0xA0000000 (OrderMessage), up/down 0xA0000001 (BasicRecordCodec), best five 0xA0000002
 * (LongRecordCodec), day bar 0xA0000008 (SymbolCodec), minute bar 0xA0000009 (ShortRecordCodec), and
 * per index, sector or industry 0xD1000002 / 4 / 5 (QuoteCodec2, AccountMessage, PriceCodec: value, up/down
 * counts, buy and sell volume).
 */
final class DetailHandlers {

    /** A bar: its start, open, high, low, close, volume, value (price x quantity), buy and sell volume and last tick number. */
    static final class Bar {
        final LocalDateTime time;
        int open, high, low, close, no;
        long volume, buyVolume, sellVolume;
        double value;

        Bar(LocalDateTime time, int price) {
            this.time = time;
            open = high = low = close = price;
        }

        Bar add(int price, long quantity) {
            high = Math.max(high, price);
            low = Math.min(low, price);
            close = price;
            volume += quantity;
            value += (double) price * quantity;
            return this;
        }

        /** The volume-weighted average price. */
        int average() {
            return volume == 0 ? 0 : (int) Math.round(value / volume);
        }
    }

    static void register(StandInServer server, MarketData data) {
        // K-lines: B1 type, C20 code, B1 kind (11 day, 12 week, 13 month, else minutes), S2 minutes, C1, B1, L4 count, from (7), to (7)
        server.handle(0x50300012, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            Sym s = known(sym(data, r));
            int kind = r.byte1();
            int freq = Math.max(1, r.int2());
            r.bytes(2);
            int count = r.int4();
            List<int[]> sessions = sessions(data, s);
            synchronized (data) {
                List<Bar> bars = kind == 11 ? days(data, s) : kind == 12 || kind == 13 ? periods(days(data, s), kind == 12)
                        : minuteBars(s, sessions.get(0)[0], freq);
                bars = bars.subList(Math.max(0, bars.size() - count), bars.size());
                LocalDateTime first = bars.isEmpty() ? LocalDateTime.now() : bars.get(0).time;
                Bar last = bars.isEmpty() ? new Bar(first, 0) : bars.get(bars.size() - 1);
                // Session open and close (HHMM), open, high, low, close, decimals, reference, B1, C20, first and last bar, L4, last bar's volume
                Wire w = new Wire().byte1(s.type).text(s.code, 20).int2(hhmm(sessions.get(0)[0])).int2(hhmm(sessions.get(sessions.size() - 1)[1]))
                        .int4(s.open).int4(s.high).int4(s.low).int4(s.last).int2(s.decimals).int4(s.ref).byte1(0).text("", 20)
                        .dateTime(first).dateTime(last.time).int4(0).int8(last.volume).byte1(sessions.size());
                for (int[] t : sessions) {
                    w.int2(hhmm(t[0])).int2(hhmm(t[1]));
                }
                w.int4(bars.size());
                for (Bar b : bars) {
                    w.dateTime(b.time).int4(b.open).int4(b.high).int4(b.low).int4(b.close).int8(b.volume);
                }
                return w.toBytes();
            }
        });
        // Quote detail: L4 daily bars wanted, L4 n, n x (B1 type, C20 code)
        server.handle(0x50300011, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            int legs = r.int4();
            return records(data, r, (w, s) -> {
                // Session state, prior close, reference, ceiling, floor, decimals, last, high, low, open volume, buy, sell and total volume
                w.byte1(s.type).text(s.code, 20).byte1(0).int4(s.ref).int4(s.ref).int4(s.ceiling).int4(s.floor).int2(s.decimals)
                        .int4(s.last).int4(s.high).int4(s.low).int8(0).int8(s.buyVolume).int8(s.sellVolume).int8(s.volume)
                        // L4, B1, average, 2 flag sets, L4, projected price, L8, open, the open before the first session (none), the second
                        // session's open, grade, level, trade flag, match rate
                        .int4(0).byte1(0).int4(s.avg).int4(0).int4(0).int4(0).int4(0).int8(0).int4(s.open).int4(0).int4(data.secondOpen(s))
                        .byte1(0).byte1(0).byte1(' ').int8(0);
                List<Bar> days = days(data, s);
                days = days.subList(Math.max(0, days.size() - legs), days.size());
                w.int4(days.size());
                for (Bar b : days) {
                    w.date(b.time.toLocalDate()).int4(b.open).int4(b.high).int4(b.low).int4(b.close);
                }
            });
        });
        // Best five: L4 n, n x (B1 type, C20 code); decimals, open, reference, ceiling, floor, last, then the book
        server.handle(0x5030000E, (session, in) -> records(data, new Wire.Reader(in), (w, s) -> {
            w.byte1(s.type).text(s.code, 20).int2(s.decimals).int4(s.open).int4(s.ref).int4(s.ceiling).int4(s.floor).int4(s.last);
            book(data, s, w, true);
            book(data, s, w, false);
        }));
        // Minute bars: B1 type, C20 code
        server.handle(0x50300007, (session, in) -> {
            Sym s = known(sym(data, new Wire.Reader(in)));
            List<int[]> sessions = sessions(data, s);
            Wire w = new Wire().byte1(s.type).text(s.code, 20).int4(s.ref).int4(s.ceiling).int4(s.floor)
                    .int2(hhmm(sessions.get(0)[0])).int2(hhmm(sessions.get(sessions.size() - 1)[1])).int2(s.decimals).int4(typeFlags(s));
            breaks(w, sessions);
            synchronized (data) {
                List<Bar> bars = minuteBars(s, 0, 1);
                w.int4(bars.size());
                for (Bar b : bars) {
                    w.time(b.time.toLocalTime()).int4(b.open).int4(b.high).int4(b.low).int4(b.close).int8(b.volume).int4(b.no).int4(b.average());
                }
            }
            return w.toBytes();
        });
        // Related symbol (the underlying): B1 query kind, B1 type, C20 code; reply L4 n, n x (B1, B1 type, C20 code)
        server.handle(0x5030001A, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            r.byte1();
            Sym s = known(sym(data, r));
            Sym u = underlying(data, s);
            return u == null ? new Wire().int4(0).toBytes() : new Wire().int4(1).byte1(0).byte1(u.type).text(u.code, 20).toBytes();
        });
        // Time and sales: L4 n, n x (B1 type, C20 code, B1 mode, L4, L4, time (3)); mode 2 asks for ticks
        // numbered first to last, else the last (first) ticks up to the time (00:00: now)
        server.handle(0x5030000A, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            Wire w = new Wire();
            int count = 0;
            for (int n = r.int4(); n > 0; n--) {
                Sym s = sym(data, r);
                int mode = r.byte1();
                int first = r.int4();
                int last = r.int4();
                LocalTime at = LocalTime.of(r.byte1(), r.byte1(), r.byte1());
                if (s == null) {
                    continue;
                }
                synchronized (data) {
                    List<Tick> lots = new ArrayList<>();
                    for (Tick t : s.ticks) {
                        if (mode == 2 ? t.no >= first && t.no <= last : at.equals(LocalTime.MIDNIGHT) || !t.time.isAfter(at)) {
                            lots.add(t);
                        }
                    }
                    if (mode != 2) {
                        lots = lots.subList(Math.max(0, lots.size() - first), lots.size());
                    }
                    // Reference, ceiling, floor, decimals, average, L8, buy, sell and total volume, L4, B1, tick count
                    w.byte1(s.type).text(s.code, 20).int4(s.ref).int4(s.ceiling).int4(s.floor).int2(s.decimals).int4(s.avg)
                            .int8(0).int8(s.buyVolume).int8(s.sellVolume).int8(s.volume).int4(0).byte1(0).int4(s.ticks.size()).int4(lots.size());
                    for (Tick t : lots) {
                        w.int4(t.no).time(t.time).int4(t.price).int8(t.quantity).byte1(t.buy ? 1 : 0).int4(0).byte1(0);
                    }
                }
                count++;
            }
            return new Wire().int4(count).bytes(w.toBytes()).toBytes();
        });
        // Trade by price: B1 type, C20 code; per price buy volume and count, sell volume and count
        server.handle(0x5030000D, (session, in) -> {
            Sym s = known(sym(data, new Wire.Reader(in)));
            synchronized (data) {
                Map<Integer, long[]> prices = new TreeMap<>();
                for (Tick t : s.ticks) {
                    long[] p = prices.computeIfAbsent(t.price, k -> new long[4]);
                    p[t.buy ? 0 : 2] += t.quantity;
                    p[t.buy ? 1 : 3]++;
                }
                // Reference, ceiling, floor, open, the second session's open, the open before the first (none), last, decimals,
                // type bits, last tick number
                Wire w = new Wire().byte1(s.type).text(s.code, 20).int4(s.ref).int4(s.ceiling).int4(s.floor).int4(s.open).int4(data.secondOpen(s)).int4(0)
                        .int4(s.last).int2(s.decimals).int4(typeFlags(s)).int4(s.ticks.size()).int4(prices.size());
                prices.forEach((price, p) -> w.int4(price).int8(p[0]).int4((int) p[1]).int8(p[2]).int4((int) p[3]).int8(0).int4(0));
                return w.toBytes();
            }
        });
        // Boards: B1 type, C20 code; main board (1), big lot (2), odd lot (3): deals, volume, value (thousands; the odd
        // lot's in baht), exponent, L4
        server.handle(0x50310006, (session, in) -> {
            Sym s = known(sym(data, new Wire.Reader(in)));
            synchronized (data) {
                double odd = s.oddLots.stream().mapToDouble(t -> t.quantity * t.price / Math.pow(10, s.decimals)).sum();
                return new Wire().int4(3).byte1(1).int4(s.ticks.size()).int8(s.volume).int4((int) s.amount).byte1(3).int4(0)
                        .byte1(2).int4(0).int8(0).int4(0).byte1(3).int4(0).byte1(3).int4(s.oddLots.size())
                        .int8(s.oddLots.stream().mapToLong(t -> t.quantity).sum()).int4((int) Math.round(odd)).byte1(0).int4(0).toBytes();
            }
        });
        // Pivot points: L4 n, n x (B1 type, C20 code); last, decimals, then the prior day's open, high, low, close, the
        // reference, the 5, 10, 20, 50, 100 and 200-day average closes, the high and low of those days, today's high and low, 5 x L4
        server.handle(0x50300019, (session, in) -> records(data, new Wire.Reader(in), (w, s) -> {
            List<Bar> days = days(data, s);
            Bar prior = days.size() > 1 ? days.get(days.size() - 2) : new Bar(LocalDateTime.now(), s.ref);
            w.byte1(s.type).text(s.code, 20).int4(s.last).int2(s.decimals).int4(prior.open).int4(prior.high).int4(prior.low)
                    .int4(prior.close).int4(s.ref);
            int high = s.high;
            int low = s.low;
            for (int n : new int[] {5, 10, 20, 50, 100, 200}) {
                long sum = 0;
                List<Bar> last = days.subList(Math.max(0, days.size() - n), days.size());
                for (Bar b : last) {
                    sum += b.close;
                    high = Math.max(high, b.high);
                    low = Math.min(low, b.low);
                }
                w.int4((int) (sum / last.size()));
            }
            w.int4(high).int4(low).int4(s.high).int4(s.low).int4(0).int4(0).int4(0).int4(0).int4(0);
        }));
        // Buy and sell volume by minute: B1 type, C20 code; open, buy and sell volume, average (as the trade push's), the second
        // session's open, L4, sell and buy average, reference, session open and close (HHMM), decimals, type bits, breaks,
        // then per minute L8, buy and sell volume
        server.handle(0x5030001E, (session, in) -> {
            Sym s = known(sym(data, new Wire.Reader(in)));
            List<int[]> sessions = sessions(data, s);
            synchronized (data) {
                Wire w = new Wire().byte1(s.type).text(s.code, 20).int8(0).int8(s.buyVolume).int8(s.sellVolume).int4(s.avg)
                        .int4(data.secondOpen(s)).int4(0).int4(MarketData.average(s.ticks, false)).int4(MarketData.average(s.ticks, true))
                        .int4(s.ref).int2(hhmm(sessions.get(0)[0])).int2(hhmm(sessions.get(sessions.size() - 1)[1]))
                        .int2(s.decimals).int4(typeFlags(s));
                breaks(w, sessions);
                Map<LocalTime, long[]> minutes = new TreeMap<>();
                for (Tick t : s.ticks) {
                    minutes.computeIfAbsent(t.time.withSecond(0).withNano(0), m -> new long[2])[t.buy ? 0 : 1] += t.quantity;
                }
                w.int4(minutes.size());
                minutes.forEach((m, v) -> w.time(m).int8(0).int8(v[0]).int8(v[1]));
                return w.toBytes();
            }
        });
        // Daily history: B1 type, C20 code, B1, L4, from (4), to (4); decimals, L4 days, then newest first date, open, high,
        // low, close, volume, average, buy and sell volume
        server.handle(0x50300023, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            Sym s = known(sym(data, r));
            r.bytes(5);
            LocalDate from = LocalDate.of(r.int2(), r.byte1(), r.byte1());
            LocalDate to = LocalDate.of(r.int2(), r.byte1(), r.byte1());
            List<Bar> days = new ArrayList<>();
            synchronized (data) {
                for (Bar b : days(data, s)) {
                    if (!b.time.toLocalDate().isBefore(from) && !b.time.toLocalDate().isAfter(to)) {
                        days.add(0, b);
                    }
                }
            }
            Wire w = new Wire().byte1(s.type).text(s.code, 20).int2(s.decimals).int4(days.size()).int4(days.size());
            for (Bar b : days) {
                w.date(b.time.toLocalDate()).int4(b.open).int4(b.high).int4(b.low).int4(b.close).int8(b.volume).int4(b.average())
                        .int8(b.buyVolume).int8(b.sellVolume);
            }
            return w.toBytes();
        });
        // More information: B1 type, C20 code; B1, B1, B1 kind (1 stock, 2 warrant, 4 future, 5 option), then the kind's fields
        server.handle(0x5030000F, (session, in) -> {
            Sym s = known(sym(data, new Wire.Reader(in)));
            WarrantHandlers.Terms t = WarrantHandlers.terms(WarrantHandlers.warrants(data), s);
            Sym u = underlying(data, s);
            int kind = t != null ? 2 : s.type == 2 ? (RankingHandlers.isOption(s) ? 5 : 4) : s.isIndex() ? 0 : 1;
            Wire w = new Wire().byte1(s.type).text(s.code, 20).byte1(0).byte1(0).byte1(kind);
            synchronized (data) {
                if (kind == 1 || kind == 2) {
                    // Name (UTF-16LE C80), prior close, reference, ceiling, floor, decimals, last, high, low, L4, volume,
                    // value (thousands) and its exponent, open, the second session's open (as the trade push and 0xA000000B)
                    w.utf16(s.name, 80).int4(s.ref).int4(s.ref).int4(s.ceiling).int4(s.floor).int2(s.decimals).int4(s.last).int4(s.high)
                            .int4(s.low).int4(0).int8(s.volume).int4((int) s.amount).byte1(3).int4(s.open).int4(data.secondOpen(s));
                }
                if (kind == 1) {
                    // P/E, P/BV, dividend yield, EPS (none), 4 x L4, L8, 6 x L4, 4 x B1, sector
                    w.int4(Integer.MIN_VALUE).int4(Integer.MIN_VALUE).int4(Integer.MIN_VALUE).int4(Integer.MIN_VALUE).bytes(new byte[52])
                            .text(s.sector, 20);
                } else if (kind == 2) {
                    // 8 x L4, ratio (warrants : 1, x 10^10), L8, 3 dates (to the last trading day), exercise price (x 10^5),
                    // 3 x L4, call/put, the underlying and its decimals, last and reference, 2 x L4, 3 x B1
                    w.bytes(new byte[32]).int8(Math.round(t.ratio * 1e10)).int8(10000000000L).int8(0).date(LocalDate.now())
                            .date(t.lastDay).date(t.lastDay).int4((int) Math.round(t.strike * Math.pow(10, 5 - u.decimals)))
                            .int4(0).int4(0).int4(0).byte1(t.kind).byte1(u.type).text(u.code, 20).int2(u.decimals).int4(u.last)
                            .int4(u.ref).int4(0).int4(0).byte1(0).byte1(0).byte1(0);
                } else if (kind > 2) {
                    Sym und = u != null ? u : s;
                    // Settlement, reference, ceiling, floor, decimals, last, volume, L4, open, the second session's open, the open
                    // before the first (none), open interest, L4, deals, high, low, last trading day (this month's end), open
                    // interest, settlement, the underlying, its decimals, last and reference, 2 x L4, B1, C2, L4, L8, L4
                    LocalDate end = LocalDate.now().withDayOfMonth(LocalDate.now().lengthOfMonth());
                    w.int4(s.ref).int4(s.ref).int4(s.ceiling).int4(s.floor).int2(s.decimals).int4(s.last).int8(s.volume).int4(0).int4(s.open)
                            .int4(data.secondOpen(s)).int4(0).int4((int) (s.volume / 2)).int4(0).int4(s.ticks.size()).int4(s.high).int4(s.low).date(end)
                            .int4((int) (s.volume / 2)).int4(s.ref).byte1(und.type).text(und.code, 20).int2(und.decimals).int4(und.last)
                            .int4(und.ref).int4(0).int4(0).byte1(0).text("", 2).int4(0).int8(0).int4(0);
                }
            }
            return w.toBytes();
        });
        // Index panel: L4 n, n x (B1 type, C12 code)
        server.handle(0x50300018, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            Wire w = new Wire();
            int count = 0;
            for (int n = r.int4(); n > 0; n--) {
                Sym s = data.symbol(r.byte1(), r.text(12));
                if (s != null) {
                    synchronized (data) {
                        long[] g = group(data, s.code);
                        // Name, state, prior close, reference, last, volume, decimals, open, the second session's open, high, low,
                        // last, value (thousands), prior value (the reference of the market page's activity bar too), value as the
                        // 0xD1000002 push sends it, value exponent, up/down counts, open, buy and sell volume
                        long prior = priorValue(data, s.code) / 1000;
                        w.byte1(s.type).text(s.code, 12).text(s.name, 20).byte1(0).int4(s.ref).int4(s.ref).int4(s.last)
                                .int4((int) g[6]).int2(s.decimals).int4(s.open).int4(data.secondOpen(s)).int4(s.high).int4(s.low).int4(s.last)
                                .int4((int) (g[7] / 1000)).int4((int) prior).int4((int) prior).int4((int) (g[7] / 1000)).byte1(3)
                                .int4((int) g[0]).int4((int) g[4]).int4((int) g[1]).int4((int) g[3]).int4((int) g[2])
                                .int8(0).int8(g[8]).int8(g[9]);
                    }
                    count++;
                }
            }
            return new Wire().int4(count).bytes(w.toBytes()).toBytes();
        });
        // Up/down chart of an index: B1 type, C20 code; per minute with trades up, down and unchanged symbols
        server.handle(0x50310008, (session, in) -> {
            Sym s = known(sym(data, new Wire.Reader(in)));
            List<int[]> sessions = sessions(data, s);
            Wire w = new Wire();
            int count = 0;
            synchronized (data) {
                List<Sym> members = members(data, s.code);
                for (Bar b : minuteBars(s, 0, 1)) {
                    long[] g = counts(members, b.time.toLocalTime().plusMinutes(1));
                    w.time(b.time.toLocalTime()).int4((int) (g[0] + g[1])).int4((int) (g[3] + g[4])).int4((int) g[2]);
                    count++;
                }
            }
            w.int2(hhmm(sessions.get(0)[0])).int2(hhmm(sessions.get(sessions.size() - 1)[1]));
            return new Wire().int4(count).bytes(breaks(w, sessions).toBytes()).toBytes();
        });
        for (int functionId : new int[] {0xA0000000, 0xA0000001, 0xA0000002, 0xA0000008, 0xA0000009}) {
            server.pushes(functionId);
        }
        server.feed(0xD1000002, key -> groupPush(data, key, (w, g) -> w.int2(0).byte1(0).byte1(0).byte1(0).int8(g[7] / 1000)));
        server.feed(0xD1000004, key -> groupPush(data, key, (w, g) -> w.int2(0).byte1(0).byte1(0).byte1(0)
                .int4((int) g[0]).int4((int) g[4]).int4((int) g[1]).int4((int) g[3]).int4((int) g[2])));
        server.feed(0xD1000005, key -> groupPush(data, key, (w, g) -> w.int8(0).int8(g[8]).int8(g[9])));
        data.traded.add(s -> {
            Tick t = s.ticks.get(s.ticks.size() - 1);
            byte[] key = s.key();
            List<Bar> minute = minuteBars(s, 0, 1);
            Bar b = minute.get(minute.size() - 1);
            // Tick: number, time, 2 x L4, price, the minute's average price, quantity, L8, side (1 buy, 0 sell), B1
            server.push(0xA0000000, key, head(s).int4(t.no).time(t.time).int4(0).int4(0).int4(t.price).int4(b.average())
                    .int8(t.quantity).int8(0).byte1(t.buy ? 1 : 0).byte1(0).toBytes());
            for (int side = 0; side < 2; side++) {
                server.push(0xA0000002, key, book(data, s, head(s).byte1(side), side == 0).toBytes());
            }
            LocalDate today = LocalDate.now();
            server.push(0xA0000008, key, head(s).int4(0).date(today).int4(s.open).int4(s.high).int4(s.low).int4(s.last).int8(s.volume).toBytes());
            LocalTime m = b.time.toLocalTime();
            // L4, year, minute, second, month, day, hour (as the chart reads them), then the minute's bar
            server.push(0xA0000009, key, head(s).int4(0).int2(today.getYear()).byte1(m.getMinute()).byte1(0).byte1(today.getMonthValue())
                    .byte1(today.getDayOfMonth()).byte1(m.getHour()).int4(b.open).int4(b.high).int4(b.low).int4(b.close).int8(b.volume).toBytes());
            for (Sym index : data.symbols.values()) {
                if (index.isIndex() && (index == s || members(data, index.code).contains(s))) {
                    long[] g = group(data, index.code);
                    // Number, time, 8 x L4, up, down, up to ceiling, down to floor, unchanged
                    Wire w = head(index).int4(t.no).time(t.time);
                    for (int i = 0; i < 8; i++) {
                        w.int4(0);
                    }
                    server.push(0xA0000001, index.key(), w.int4((int) g[1]).int4((int) g[3]).int4((int) g[0]).int4((int) g[4]).int4((int) g[2]).toBytes());
                }
            }
            for (String code : groupsOf(data, s)) {
                byte[] groupKey = new Wire().byte1(0).text(code, 21).toBytes();
                for (int functionId : new int[] {0xD1000002, 0xD1000004, 0xD1000005}) {
                    server.publish(functionId, groupKey);
                }
            }
        });
    }

    /** Reads B1 type and C20 code: the symbol, or null. */
    static Sym sym(MarketData data, Wire.Reader r) {
        return data.symbol(r.byte1(), r.text(20));
    }

    /** The symbol, or a failure for an unknown one. */
    static Sym known(Sym s) throws Handler.Failure {
        if (s == null) {
            throw new Handler.Failure("E001");
        }
        return s;
    }

    /** L4 n, n x (B1 type, C20 code): L4 count and a record for each known symbol. */
    static byte[] records(MarketData data, Wire.Reader r, BiConsumer<Wire, Sym> record) {
        Wire w = new Wire();
        int count = 0;
        for (int n = r.int4(); n > 0; n--) {
            Sym s = sym(data, r);
            if (s != null) {
                synchronized (data) {
                    record.accept(w, s);
                }
                count++;
            }
        }
        return new Wire().int4(count).bytes(w.toBytes()).toBytes();
    }

    /** A push record after the key starts with B1 type and C20 code. */
    static Wire head(Sym s) {
        return new Wire().byte1(s.type).text(s.code, 20);
    }

    /** Type bits as the snapshot's: 0x02 stock, 0x20000 warrant. */
    static int typeFlags(Sym s) {
        return s.type == 2 || s.isIndex() ? 0 : s.underlying.isEmpty() ? 0x02 : 0x20000;
    }

    /** The underlying (a stock, an index) of a warrant or future, or null. */
    static Sym underlying(MarketData data, Sym s) {
        for (Sym u : data.symbols.values()) {
            if (u.type != 2 && u.code.equals(s.underlying)) {
                return u;
            }
        }
        return null;
    }

    /** Five bid (or offer) prices, a tick apart within the limits, then their volumes. */
    static Wire book(MarketData data, Sym s, Wire w, boolean bid) {
        int price = bid ? s.bid : s.ask;
        long[] volumes = new long[5];
        for (int i = 0; i < 5; i++) {
            boolean in = price > 0 && price >= s.floor && price <= s.ceiling;
            w.int4(in ? price : 0);
            volumes[i] = in ? (bid ? s.bidSize : s.askSize) * (2 + i) / 2 : 0;
            price += (bid ? -1 : 1) * data.tick(s, price);
        }
        for (long v : volumes) {
            w.int8(v);
        }
        return w;
    }

    /** The trading sessions of the symbol's market ({start, end} in minutes of the day); mai trades as SET. */
    static List<int[]> sessions(MarketData data, Sym s) {
        List<int[]> result = new ArrayList<>();
        for (String[] f : data.sessions) {
            if (Integer.parseInt(f[2]) == (s.type == 2 ? 2 : 0)) {
                result.add(new int[] {minutes(f[4]), minutes(f[5])});
            }
        }
        return result;
    }

    /** B1 n, then each break between sessions (S2 start, S2 end, HHMM). */
    static Wire breaks(Wire w, List<int[]> sessions) {
        w.byte1(sessions.size() - 1);
        for (int i = 1; i < sessions.size(); i++) {
            w.int2(hhmm(sessions.get(i - 1)[1])).int2(hhmm(sessions.get(i)[0]));
        }
        return w;
    }

    static int minutes(String time) {
        String[] hm = time.split(":");
        return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
    }

    static int hhmm(int minutes) {
        return minutes / 60 * 100 + minutes % 60;
    }

    /** Today's ticks in bars of freq minutes counted from open (minutes of the day). */
    static List<Bar> minuteBars(Sym s, int open, int freq) {
        List<Bar> bars = new ArrayList<>();
        for (Tick t : s.ticks) {
            int m = t.time.getHour() * 60 + t.time.getMinute();
            m = open + Math.floorDiv(m - open, freq) * freq;
            LocalDateTime start = LocalDate.now().atTime(m / 60, m % 60);
            if (bars.isEmpty() || !bars.get(bars.size() - 1).time.equals(start)) {
                bars.add(new Bar(start, t.price));
            }
            bars.get(bars.size() - 1).add(t.price, t.quantity).no = t.no;
        }
        return bars;
    }

    /**
     * The daily bars: the data file's series (daily|type|code|open:high:low:close:volume,... oldest
     * first, ending on the last weekday before today; with dailytrade|type|code|average:buy volume:sell
     * volume,... for the same days, also ending on the last), then today's.
     */
    static List<Bar> days(MarketData data, Sym s) {
        List<Bar> days = new ArrayList<>();
        String[] trades = {};
        for (String[] f : data.dailyTrades) {
            if (Integer.parseInt(f[1]) == s.type && f[2].equals(s.code)) {
                trades = f[3].split(",");
            }
        }
        int back = trades.length;
        for (Map.Entry<LocalDate, String[]> day : daily(data, s.type, s.code).entrySet()) {
            String[] v = day.getValue();
            Bar b = new Bar(day.getKey().atStartOfDay(), MarketData.scale(v[0], s.decimals));
            b.add(MarketData.scale(v[1], s.decimals), 0).add(MarketData.scale(v[2], s.decimals), 0)
                    .add(MarketData.scale(v[3], s.decimals), Long.parseLong(v[4]));
            // dailytrade's days end on the same day as daily's
            String[] t = --back >= 0 ? trades[back].split(":") : new String[] {"0", "0", "0"};
            b.value = (double) MarketData.scale(t[0], s.decimals) * b.volume;
            b.buyVolume = Long.parseLong(t[1]);
            b.sellVolume = Long.parseLong(t[2]);
            days.add(0, b);
        }
        Bar today = new Bar(LocalDate.now().atStartOfDay(), s.open);
        today.add(s.high, 0).add(s.low, 0).add(s.last, s.volume);
        today.value = (double) s.avg * s.volume;
        today.buyVolume = s.buyVolume;
        today.sellVolume = s.sellVolume;
        days.add(today);
        return days;
    }

    /**
     * A code's daily record (daily|type|code|open:high:low:close:volume,... oldest first, ending on the last weekday
     * before today): each day's fields by its date, newest first; empty without one.
     */
    static Map<LocalDate, String[]> daily(MarketData data, int type, String code) {
        Map<LocalDate, String[]> days = new LinkedHashMap<>();
        for (String[] f : data.daily) {
            if (Integer.parseInt(f[1]) == type && f[2].equals(code)) {
                String[] series = f[3].split(",");
                LocalDate date = LocalDate.now();
                for (int i = series.length - 1; i >= 0; i--) {
                    do {
                        date = date.minusDays(1);
                    } while (date.getDayOfWeek().getValue() > 5);
                    days.put(date, series[i].split(":"));
                }
            }
        }
        return days;
    }

    /** Daily bars joined by week (or by month). */
    static List<Bar> periods(List<Bar> days, boolean weeks) {
        List<Bar> result = new ArrayList<>();
        int current = -1;
        for (Bar d : days) {
            LocalDate date = d.time.toLocalDate();
            int period = weeks ? date.get(IsoFields.WEEK_BASED_YEAR) * 100 + date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)
                    : date.getYear() * 100 + date.getMonthValue();
            if (period != current) {
                result.add(new Bar(d.time, d.open));
                current = period;
            }
            result.get(result.size() - 1).add(d.high, 0).add(d.low, 0).add(d.close, d.volume);
        }
        return result;
    }

    /** The symbols of an index (the stocks of its market), of an industry (its sectors' stocks) or of a sector. */
    static List<Sym> members(MarketData data, String group) {
        List<Sym> result = new ArrayList<>();
        Sym index = data.symbol(0, group) != null ? data.symbol(0, group) : data.symbol(1, group);
        List<String> sectors = industry(data, group);
        for (Sym s : data.symbols.values()) {
            if (s.type != 2 && !s.isIndex() && s.underlying.isEmpty() && (index != null ? index.isIndex() && s.type == index.type
                    : sectors != null ? sectors.contains(s.sector) : s.sector.equals(group))) {
                result.add(s);
            }
        }
        return result;
    }

    /** The indices, the sector and the industry a symbol counts in. */
    static List<String> groupsOf(MarketData data, Sym s) {
        List<String> result = new ArrayList<>();
        for (Sym index : data.symbols.values()) {
            if (index.isIndex()) {
                result.add(index.code);
            }
        }
        result.add(s.sector);
        for (String[] f : data.industries) {
            if (industry(data, f[1]).contains(s.sector)) {
                result.add(f[1]);
            }
        }
        return result;
    }

    /** An industry's sectors (industry|name|sector,... in the data file), or null for a name that is no industry. */
    static List<String> industry(MarketData data, String name) {
        for (String[] f : data.industries) {
            if (f[1].equals(name)) {
                return Arrays.asList(f[2].split(","));
            }
        }
        return null;
    }

    /** Counts at a time (before it): up to the ceiling, up, unchanged, down, down to the floor. */
    static long[] counts(List<Sym> members, LocalTime before) {
        long[] g = new long[5];
        for (Sym s : members) {
            int price = s.ref;
            for (Tick t : s.ticks) {
                if (t.time.isBefore(before)) {
                    price = t.price;
                }
            }
            g[price == s.ceiling ? 0 : price > s.ref ? 1 : price == s.ref ? 2 : price == s.floor ? 4 : 3]++;
        }
        return g;
    }

    /**
     * An index's, a sector's or an industry's figures from its symbols: the five counts, then volume, value, buy and
     * sell volume (indices 5 to 9; 5 unused).
     */
    static long[] group(MarketData data, String code) {
        List<Sym> members = members(data, code);
        long[] g = new long[10];
        System.arraycopy(counts(members, LocalTime.MAX), 0, g, 0, 5);
        for (Sym s : members) {
            g[6] += s.volume;
            g[7] += (long) s.value;
            g[8] += s.buyVolume;
            g[9] += s.sellVolume;
        }
        return g;
    }

    /** A group's value (baht) on the day before today: each of its stocks' daily volume at its average price. */
    static long priorValue(MarketData data, String group) {
        long value = 0;
        for (Sym m : members(data, group)) {
            List<Bar> days = days(data, m);
            value += days.size() > 1 ? Math.round(days.get(days.size() - 2).value / Math.pow(10, m.decimals)) : 0;
        }
        return value;
    }

    /** A push for an index, a sector or an industry (key: B1 type, code): B1 type, C20 code, then the fields. */
    private static byte[] groupPush(MarketData data, byte[] key, BiConsumer<Wire, long[]> fields) {
        Wire.Reader r = new Wire.Reader(key);
        int type = r.byte1();
        String code = r.text(21);
        if (data.symbol(type, code) == null && !data.sectors.contains(code) && industry(data, code) == null) {
            return null;
        }
        Wire w = new Wire().byte1(type).text(code, 20);
        synchronized (data) {
            fields.accept(w, group(data, code));
        }
        return w.toBytes();
    }
}
