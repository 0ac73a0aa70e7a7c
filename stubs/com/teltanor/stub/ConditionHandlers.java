package com.teltanor.stub;

import com.teltanor.stub.MarketData.Sym;
import com.teltanor.stub.OrderHandlers.Order;

import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the broker's trading server: conditional orders. Placed with 0x30300002 (records/OrderPacket),
 * listed with 0x25301009 (ReportCodec), cancelled with 0x30300003 (EntryPacket). While active, each is
 * triggered when the watched symbol's last price (or its change in %) meets the condition: the order is
 * placed through OrderHandlers and the trigger is logged for the trigger log 0x2530100A (StockListRequest).
 * A placement, a cancel or a trigger pushes the condition's new state (0xD3300002, ReportBatchPacket).
 */
final class ConditionHandlers {

    /** A conditional order: the request from its expiry on, as ReportCodec reads it back, and what it means. */
    static final class Condition {
        int id, triggers, rangeMode, repeat;
        /** 0 active, 1 triggered today (daily), 2 triggered (once), 3 cancelled. */
        int status;
        byte[] account, body;
        String pin;
        Sym watched;
        /** Per leg: type (7 last, -36 change %), operator (1..6: > < >= <= = !=), amount. */
        final List<long[]> legs = new ArrayList<>();
        final LocalDateTime placed = LocalDateTime.now();
    }

    /** A trigger: when, the order placed (or refused) and the result. */
    static final class Trigger {
        final LocalDateTime time = LocalDateTime.now();
        Condition condition;
        Order order;
        boolean placed;
        String message;
    }

    static void register(StandInServer server, MarketData data, OrderHandlers orders) {
        List<Condition> conditions = new ArrayList<>();
        List<Trigger> log = new ArrayList<>();
        // C10 PIN, C40 session key, L4 1, L4, L4, account (22), then the condition; reply L4 1,
        // L4 id, C4 code, C50 message, L4, date-time, L4
        server.handle(0x30300002, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            Condition c = new Condition();
            c.pin = r.text(10);
            r.bytes(52);
            c.account = r.bytes(22);
            c.body = r.bytes(r.remaining());
            Order order = parse(data, c);
            String[] refused = c.watched == null ? new String[] {"E102", "Unknown symbol"} : orders.refusal(order, c.pin);
            synchronized (orders) {
                if (refused == null) {
                    c.id = conditions.size() + 1;
                    conditions.add(c);
                    push(server, c);
                }
            }
            return new Wire().int4(1).int4(c.id).text(refused == null ? "0000" : refused[0], 4)
                    .text(refused == null ? "Condition placed" : refused[1], 50).int4(0).dateTime(c.placed).int4(0).toBytes();
        });
        // List: 0x20, L4 0, L4 n, n x account (22); reply L4 n, n x (L4 id, L4 triggers, account, B1 status,
        // date-time placed, the condition)
        server.handle(0x25301009, (session, in) -> {
            List<byte[]> accounts = accounts(new Wire.Reader(in), 5);
            Wire w = new Wire();
            int count = 0;
            synchronized (orders) {
                for (Condition c : conditions) {
                    if (accounts.stream().anyMatch(a -> Arrays.equals(a, c.account))) {
                        w.int4(c.id).int4(c.triggers).bytes(c.account).byte1(c.status).dateTime(c.placed).bytes(c.body);
                        count++;
                    }
                }
            }
            return new Wire().int4(count).bytes(w.toBytes()).toBytes();
        });
        // Cancel: C10 PIN, C40 session key, L4 n, n x (C1 'D', account (22), L4 id, L4); reply L4 n,
        // n x (L4 id, C4 code, C50 message)
        server.handle(0x30300003, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            String pin = r.text(10);
            r.bytes(40);
            int n = r.int4();
            Wire w = new Wire().int4(n);
            synchronized (orders) {
                for (; n > 0; n--) {
                    r.byte1();
                    byte[] account = r.bytes(22);
                    int id = r.int4();
                    r.int4();
                    Condition c = id > 0 && id <= conditions.size() ? conditions.get(id - 1) : null;
                    String[] result = c == null || !Arrays.equals(c.account, account) || c.status >= 2
                            ? new String[] {"E106", "Condition " + id + " is not active"}
                            : !orders.owner(account).pin.equals(pin) ? new String[] {"E101", "Wrong PIN"}
                            : new String[] {"0000", "Condition cancelled"};
                    if (result[0].equals("0000")) {
                        c.status = 3;
                        push(server, c);
                    }
                    w.int4(id).text(result[0], 4).text(result[1], 50);
                }
            }
            return w.toBytes();
        });
        // Trigger log: 0x20, 0x01, L4 n, n x account (22); reply L4 n, n x trigger, L4 m, m x condition
        server.handle(0x2530100A, (session, in) -> {
            List<byte[]> accounts = accounts(new Wire.Reader(in), 2);
            Wire w = new Wire();
            List<Condition> groups = new ArrayList<>();
            int count = 0;
            synchronized (orders) {
                for (Trigger t : log) {
                    Condition c = t.condition;
                    Order o = t.order;
                    if (accounts.stream().noneMatch(a -> Arrays.equals(a, c.account))) {
                        continue;
                    }
                    if (!groups.contains(c)) {
                        groups.add(c);
                    }
                    count++;
                    // time, result, condition, range mode, time sent, account, order: type, symbol, side,
                    // position, volume, C1, price (thousandths) twice, NVDR, price type, validity, message
                    int price = o.sym == null ? 0 : OrderHandlers.milli(o.sym, o.price);
                    w.dateTime(t.time).byte1(t.placed ? 1 : 0).int4(c.id).byte1(c.rangeMode).dateTime(o.placed).bytes(c.account)
                            .byte1(o.sym == null ? 0 : o.sym.type).text(o.sym == null ? "" : o.sym.code, 20).byte1(o.side)
                            .byte1(o.position).int4(o.volume).byte1(' ').int4(price).int4(price).byte1(o.nvdr)
                            .byte1(o.priceType).byte1(o.validity).text(t.message, 120);
                }
                w.int4(groups.size());
                // L4 id, expiry date, B1 type, C20 watched symbol, decimals (2), daily or once (2), legs
                for (Condition c : groups) {
                    int legs = c.legs.size() * 55 + 4;
                    w.int4(c.id).bytes(Arrays.copyOf(c.body, 25)).bytes(Arrays.copyOfRange(c.body, 25, 27))
                            .bytes(Arrays.copyOfRange(c.body, 29, 31)).bytes(Arrays.copyOfRange(c.body, c.body.length - legs, c.body.length));
                }
            }
            return new Wire().int4(count).bytes(w.toBytes()).toBytes();
        });
        server.pushes(0xD3300002);
        server.timer.scheduleAtFixedRate(() -> {
            synchronized (orders) {
                for (Condition c : conditions) {
                    if (c.status == 0 && met(c)) {
                        c.status = c.repeat == 1 ? 1 : 2;
                        c.triggers++;
                        Trigger t = new Trigger();
                        t.condition = c;
                        t.order = parse(data, c);
                        String[] result = orders.place(t.order, c.pin);
                        t.placed = result[0].equals("0000");
                        t.message = t.placed ? "Order " + t.order.no + " placed" : result[0] + " " + result[1];
                        log.add(t);
                        push(server, c);
                    }
                }
            }
        }, 500, 500, TimeUnit.MILLISECONDS);
    }

    /** Pushes the condition to its account: the list's record, the account first. */
    private static void push(StandInServer server, Condition c) {
        server.push(0xD3300002, c.account, new Wire().int4(c.id).int4(c.triggers).byte1(c.status).dateTime(c.placed).bytes(c.body).toBytes());
    }

    /** Skips `skip` bytes, then reads L4 n and n accounts (22). */
    private static List<byte[]> accounts(Wire.Reader r, int skip) {
        r.bytes(skip);
        List<byte[]> accounts = new ArrayList<>();
        for (int n = r.int4(); n > 0; n--) {
            accounts.add(r.bytes(22));
        }
        return accounts;
    }

    /** Whether any leg holds for the watched symbol's last price (or change in hundredths of a %). */
    private static boolean met(Condition c) {
        Sym s = c.watched;
        for (long[] leg : c.legs) {
            long value = leg[0] == -36 ? (s.last - s.ref) * 10000L / s.ref : s.last;
            int compare = Long.compare(value, leg[2]);
            int op = (int) leg[1];
            if (op == 1 ? compare > 0 : op == 2 ? compare < 0 : op == 3 ? compare >= 0 : op == 4 ? compare <= 0
                    : op == 5 ? compare == 0 : compare != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the condition (OrderPacket from the expiry on: date, B1 type, C20 watched symbol, decimals, C2,
     * daily (1) or once (2), B1 type, C20 symbol, B1 1 equity or 2 derivatives, the order block, L4 n legs
     * of 5 x (B1, B1, C1, long)) into c, and returns a new order from it.
     */
    static Order parse(MarketData data, Condition c) {
        Wire.Reader r = new Wire.Reader(c.body);
        r.bytes(4);
        c.watched = data.symbol(r.byte1(), r.text(20));
        r.bytes(4);
        c.repeat = r.bytes(2)[1];
        Order o = new Order();
        o.account = c.account;
        o.sym = data.symbol(r.byte1(), r.text(20));
        boolean derivatives = r.byte1() == 2;
        c.rangeMode = r.byte1();
        r.byte1();
        int price;
        if (derivatives) {
            o.position = (char) r.byte1();
            o.side = (char) r.byte1();
            o.volume = r.int4();
            o.priceType = (byte) r.byte1();
            r.byte1();
            price = r.int4();
            o.validity = (byte) r.byte1();
            r.bytes(2);
            o.iceberg = r.int4();
            r.byte1();
            o.stopSymbol = r.text(20);
            o.stopCondition = (char) r.byte1();
            o.stopPrice = r.int4();
            r.bytes(20);
            o.until = r.bytes(8);
        } else {
            r.byte1();
            o.side = (char) r.byte1();
            o.volume = r.int4();
            r.byte1();
            price = r.int4();
            o.nvdr = (char) r.byte1();
            o.priceType = (byte) r.byte1();
            o.validity = (byte) r.byte1();
            o.iceberg = r.int4();
            r.bytes(21);
        }
        o.price = o.sym == null ? 0 : (int) Math.round(price * Math.pow(10, o.sym.decimals) / (derivatives ? 1000 : 100));
        c.legs.clear();
        for (int n = r.int4(); n > 0; n--) {
            long type = (byte) r.byte1(), operator = r.byte1();
            r.byte1();
            c.legs.add(new long[] {type, operator, ByteBuffer.wrap(r.bytes(8)).getLong()});
            r.bytes(44);
        }
        return o;
    }
}
