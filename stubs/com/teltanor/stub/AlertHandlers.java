package com.teltanor.stub;

import com.teltanor.stub.MarketData.Sym;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the broker's trading server: price alerts, kept per account and fired by its own
 * price moves. Set (records/ListRecordCodec 0x92300004), delete (SummaryCodec 0x92300005), list
 * (DetailCodec 0x92300006), the symbol's prices for the form (PositionListMessage 0x5030001D); an
 * alert that fires or goes is pushed in full (PositionFile 0xD3300003) and as a state
 * (OrderFile 0xD3300004). States: 0 waiting, 2 fired, 3 deleted. A condition slot is a field
 * (3 bid, 4 offer, 5 bid volume, 6 offer volume, 7 last, 8 value, 9 last volume, 10 volume, -36
 * change %; 1 unrealized P/L % of the data file's holding), an operator (1 &gt;, 2 &lt;, 3 &ge;,
 * 4 &le;, 5 =, 6 &ne;), 'U' ceiling / 'D' floor / a value; the slots of a group must all hold, any group fires.
 */
final class AlertHandlers {

    /** An alert: the request's fields kept as the list and the pushes write them. */
    static final class Alert {
        int id, state, size, offset;
        LocalDateTime created = LocalDateTime.now().withNano(0), fired;
        LocalDate expiry;
        Sym sym;
        short decimals, level;
        String channel, login;
        byte flag, mode, kind;
        byte[] account;
        char type, side;
        /** Per group, 5 slots of {field, operator, reference, value}. */
        final List<long[][]> groups = new ArrayList<>();
    }

    static void register(StandInServer server, MarketData data) {
        AtomicInteger ids = new AtomicInteger();
        Map<Integer, Alert> alerts = new ConcurrentHashMap<>();
        // L4 1, alert id (0: new), account (22), expiry (4), B1 type, C20 code, S2 decimals, C2 channel, L4 kind (0 price,
        // 2 position), B1, L4, B1, S2, B1 alert type, sub-account (22), C1, C1, L4 groups, n x 5 x (B1 field, B1 operator, C1, L8)
        server.handle(0x92300004, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            r.int4();
            int id = r.int4();
            Alert a = new Alert();
            a.login = account(r.bytes(22));
            a.expiry = LocalDate.of(r.int2(), r.byte1(), r.byte1());
            a.sym = DetailHandlers.sym(data, r);
            a.decimals = (short) r.int2();
            a.channel = r.text(2);
            a.size = r.int4();
            a.flag = (byte) r.byte1();
            a.offset = r.int4();
            a.mode = (byte) r.byte1();
            a.level = (short) r.int2();
            a.kind = (byte) r.byte1();
            a.account = r.bytes(22);
            a.type = (char) r.byte1();
            a.side = (char) r.byte1();
            for (int n = r.int4(); n > 0; n--) {
                long[][] slots = new long[5][];
                for (int i = 0; i < 5; i++) {
                    slots[i] = new long[] {(byte) r.byte1(), r.byte1(), r.byte1(), r.int8()};
                }
                a.groups.add(slots);
            }
            Alert old = alerts.get(id);
            boolean ok = a.sym != null && (id == 0 || old != null && old.login.equals(a.login));
            if (ok) {
                a.id = id == 0 ? ids.incrementAndGet() : id;
                alerts.put(a.id, a);
                push(server, a);
            }
            // Alert id, C4 result, C50 message, L4, time
            return new Wire().int4(1).int4(ok ? a.id : 0).text(ok ? "0000" : "E001", 4).text(ok ? "Alert saved" : "Unknown symbol or alert", 50)
                    .int4(0).dateTime(LocalDateTime.now()).toBytes();
        });
        // L4 1, C1 'D', account (22), L4 alert id; reply L4 n, n x (L4, C4 result, C50 message)
        server.handle(0x92300005, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            r.int4();
            r.byte1();
            String login = account(r.bytes(22));
            Alert a = alerts.get(r.int4());
            boolean ok = a != null && a.login.equals(login) && a.state != 3;
            if (ok) {
                a.state = 3;
                push(server, a);
            }
            return new Wire().int4(1).int4(0).text(ok ? "0000" : "E001", 4).text(ok ? "Alert deleted" : "No such alert", 50).toBytes();
        });
        // Account (22), L4 start, B1 most, L4 n, n x B1 state; the account's alerts in those states, newest first
        server.handle(0x92300006, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            String login = account(r.bytes(22));
            int start = r.int4();
            int most = r.byte1();
            List<Integer> states = new ArrayList<>();
            for (int n = r.int4(); n > 0; n--) {
                states.add(r.byte1());
            }
            List<Alert> found = new ArrayList<>();
            for (Alert a : alerts.values()) {
                if (a.login.equals(login) && states.contains(a.state)) {
                    found.add(a);
                }
            }
            found.sort((x, y) -> y.id - x.id);
            found = found.subList(Math.min(start, found.size()), Math.min(start + most, found.size()));
            Wire w = new Wire().int4(found.size());
            for (Alert a : found) {
                record(w, a);
            }
            return w.toBytes();
        });
        // L4 1, B1 type, C20 code: reference, ceiling, floor, decimals and last for the form
        server.handle(0x5030001D, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            return DetailHandlers.records(data, r, (w, s) -> w.byte1(s.type).text(s.code, 20).int4(0).int4(s.ref).int4(s.ceiling)
                    .int4(s.floor).int2(s.decimals).int4(s.ceiling).int4(s.floor).int4(0).int4(0).int4(s.last).int4(s.last)
                    .int4(0).int4(0).int4(0).byte1(0).byte1(0));
        });
        server.pushes(0xD3300003);
        server.pushes(0xD3300004);
        data.traded.add(s -> {
            for (Alert a : alerts.values()) {
                if (a.state == 0 && a.sym == s && fires(data, a)) {
                    a.state = 2;
                    a.fired = LocalDateTime.now().withNano(0);
                    push(server, a);
                }
            }
        });
    }

    /** The log-in of an account (22): type, code C7, .... */
    private static String account(byte[] account) {
        return new Wire.Reader(account).text(8).substring(1).trim();
    }

    /** Whether every used slot of some group holds now. */
    private static boolean fires(MarketData data, Alert a) {
        Sym s = a.sym;
        for (long[][] slots : a.groups) {
            boolean all = true;
            boolean used = false;
            for (long[] slot : slots) {
                if (slot[0] != 0) {
                    used = true;
                    long now = slot[0] == 3 ? s.bid : slot[0] == 4 ? s.ask : slot[0] == 5 ? s.bidSize : slot[0] == 6 ? s.askSize
                            : slot[0] == 7 ? s.last : slot[0] == 8 ? (long) s.value : slot[0] == 9 ? s.lastVolume & 0x3FFFFFFFFFFFFFFFL
                            : slot[0] == 10 ? s.volume : slot[0] == -36 ? Math.round((s.last - s.ref) * 10000.0 / s.ref)
                            : slot[0] == 1 ? profit(data, a) : Long.MIN_VALUE;
                    long ref = slot[2] == 'U' ? s.ceiling : slot[2] == 'D' ? s.floor : slot[3];
                    int op = (int) slot[1];
                    all &= now != Long.MIN_VALUE && (op == 1 ? now > ref : op == 2 ? now < ref : op == 3 ? now >= ref
                            : op == 4 ? now <= ref : op == 5 ? now == ref : now != ref);
                }
            }
            if (used && all) {
                return true;
            }
        }
        return false;
    }

    /** Unrealized P/L % x 100 of the sub-account's holding of the symbol in the data file. */
    private static long profit(MarketData data, Alert a) {
        String sub = account(a.account) + "-" + (char) a.account[8];
        for (String[] h : data.holdings) {
            if (h[1].equals(sub) && h[2].equals(a.sym.code)) {
                double cost = Double.parseDouble(h[4]);
                return Math.round((a.sym.last / Math.pow(10, a.sym.decimals) - cost) / cost * 10000);
            }
        }
        return Long.MIN_VALUE;
    }

    /** The alert as the list and its push write it. */
    private static Wire record(Wire w, Alert a) {
        // Id, state, created, expiry, type, code, name, decimals, channel, kind, B1, L4, B1, S2, fired, alert type, sub-account, C1, C1
        w.int4(a.id).byte1(a.state).dateTime(a.created).date(a.expiry).byte1(a.sym.type).text(a.sym.code, 20).text(a.sym.name, 40)
                .int2(a.decimals).text(a.channel, 2).int4(a.size).byte1(a.flag).int4(a.offset).byte1(a.mode).int2(a.level);
        (a.fired == null ? w.bytes(new byte[7]) : w.dateTime(a.fired)).byte1(a.kind).bytes(a.account).byte1(a.type).byte1(a.side).int4(a.groups.size());
        for (int g = 0; g < a.groups.size(); g++) {
            w.int4(g + 1);
            for (long[] slot : a.groups.get(g)) {
                w.byte1((int) slot[0]).byte1((int) slot[1]).byte1((int) slot[2]).int8(slot[3]).int8(0);
            }
        }
        return w;
    }

    /** Pushes the alert to its account: in full, then its state (id, state, L4, sub-account, time, L4, 5 x (B1, L8), as read). */
    private static void push(StandInServer server, Alert a) {
        byte[] key = new Wire().byte1('I').text(a.login, 7).bytes(new byte[14]).toBytes();
        server.push(0xD3300003, key, record(new Wire(), a).toBytes());
        Wire w = new Wire().int4(a.id).byte1(a.state).int4(0).bytes(a.account).dateTime(LocalDateTime.now()).int4(0);
        for (int i = 0; i < 5; i++) {
            w.byte1(i == 3 ? a.state : 0).int8(0);
        }
        server.push(0xD3300004, key, w.toBytes());
    }
}
