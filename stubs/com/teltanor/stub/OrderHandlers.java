package com.teltanor.stub;

import com.teltanor.stub.MarketData.Sym;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the broker's trading server: the orders it holds. Equity orders 0x30310001
 * (records/PositionReportCodec) and derivatives orders 0x30320001 (ExtendedReportCodec): new (type 1),
 * change (3) and cancel (4), checked against the PIN, ceiling and floor and board lot; cancel-all
 * 0x30300001 (ShortReportCodec). A limit price that crosses the current price, and any other price type,
 * is matched at the current price, at once or when the price comes to it (a derivatives stop order once its
 * condition is met); the validity (IOC, FOK, FAK, GTD, GTT) cancels what it no longer allows. A cancel of an
 * order already filled or cancelled is taken and then rejected by a report (Reject Cancel). Order book 0x40300002
 * (AccountInfoCodec), order details 0x40300003 (HoldingsCodec), and the pushes of each change: order
 * updates 0xB030000C (ListRecordCodec2), order reports 0xB030000A (ExtendedRecordCodec) and, on every
 * trade, the symbol's field push 0xA0000003 (ExtendedOrderMessage). Prices are kept in the symbol's decimals;
 * requests carry them in hundredths (equity) or thousandths (derivatives), book and reports in thousandths.
 */
final class OrderHandlers {
    /** Order groups (OrderStatusText.orderStatusCode) and events (orderStatusName). */
    static final int OPEN = 30, MATCHED = 40, CANCELLED = 50, REJECT_CANCEL = 3, CONFIRMED = 11, MATCH = 15, CHANGED = 16, CANCEL = 19;

    static final class Order {
        int no, price, volume, iceberg, matched, cancelled, stopPrice, group = OPEN, event = CONFIRMED;
        byte[] account;
        Sym sym;
        char side, position = ' ', nvdr = ' ', stopCondition = ' ';
        byte priceType, validity;
        String stopSymbol = "", message = "";
        /** Whether the stop condition has been met (the order then matches as any other). */
        boolean stopMet;
        /** GTD date (4), GTT time (3), B1. */
        byte[] until = new byte[8];
        final LocalDateTime placed = LocalDateTime.now();
        LocalDateTime updated = placed;
        final List<Event> events = new ArrayList<>();

        boolean buy() {
            return side == 'B' || side == 'R';
        }
    }

    /** A change of an order; a deal when MATCH (no: the deal number). */
    static final class Event {
        final Order order;
        final int status, volume, price, no;
        final LocalDateTime time = LocalDateTime.now();
        /** Derivatives deals: average open price of what it closed and the realized P/L (set by PortfolioHandlers). */
        double openPrice, realized;

        Event(Order order, int status, int volume, int price, int no) {
            this.order = order;
            this.status = status;
            this.volume = volume;
            this.price = price;
            this.no = no;
        }
    }

    final StandInServer server;
    final MarketData data;
    final List<Order> orders = new ArrayList<>();
    final List<Event> deals = new ArrayList<>();
    private int nextNo = 100001;

    private OrderHandlers(StandInServer server, MarketData data) {
        this.server = server;
        this.data = data;
    }

    static OrderHandlers register(StandInServer server, MarketData data) {
        OrderHandlers o = new OrderHandlers(server, data);
        server.handle(0x30310001, (session, in) -> o.orders(in, false));
        server.handle(0x30320001, (session, in) -> o.orders(in, true));
        // Cancel-all: C10 PIN, C40 session key, L4 n, n x (account (22), C1, C1, C20 symbol or all); reply C4 + C50
        server.handle(0x30300001, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            String pin = r.text(10);
            r.bytes(40);
            String[] result = {"0000", ""};
            int count = 0;
            synchronized (o) {
                for (int n = r.int4(); n > 0; n--) {
                    byte[] account = r.bytes(22);
                    r.bytes(2);
                    String symbol = r.text(20);
                    for (Order order : o.orders) {
                        if (Arrays.equals(order.account, account) && order.group == OPEN && (symbol.isEmpty() || symbol.equals(order.sym.code))) {
                            String[] refused = o.refusal(order, pin);
                            if (refused != null) {
                                result = refused;
                                break;
                            }
                            o.cancel(order);
                            count++;
                        }
                    }
                }
            }
            return new Wire().text(result[0], 4).text(result[0].equals("0000") ? count + " orders cancelled" : result[1], 50).toBytes();
        });
        // Order book: 00 00, C20, L4 n, n x account (22); reply L4 n, n x record, newest first
        server.handle(0x40300002, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            r.bytes(22);
            List<byte[]> accounts = new ArrayList<>();
            for (int n = r.int4(); n > 0; n--) {
                accounts.add(r.bytes(22));
            }
            Wire w = new Wire();
            int count = 0;
            synchronized (o) {
                for (int i = o.orders.size() - 1; i >= 0; i--) {
                    Order order = o.orders.get(i);
                    if (accounts.stream().anyMatch(a -> Arrays.equals(a, order.account))) {
                        w.bytes(order.account).bytes(book(order));
                        count++;
                    }
                }
            }
            return new Wire().int4(count).bytes(w.toBytes()).toBytes();
        });
        // Order details: account (22), C10 order number, C8, date; reply the order, its history and its deals
        server.handle(0x40300003, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            Wire w = new Wire();
            synchronized (o) {
                Order order = o.find(r.bytes(22), r.text(10));
                if (order == null) {
                    return w.int4(0).int4(0).int4(0).toBytes();
                }
                detail(w.int4(1), order);
                w.int4(order.events.size());
                for (Event e : order.events) {
                    // kind, B1, symbol, date, time, group, position, volume, price, deal price, side, price type, validity, event, C4, L4
                    w.byte1(order.sym.type).byte1(order.sym.type).text(order.sym.code, 20).date(e.time.toLocalDate())
                            .time(e.time.toLocalTime()).byte1(order.group).byte1(order.position).int4(e.volume).int4(milli(order.sym, order.price))
                            .int4(milli(order.sym, e.price)).byte1(order.side).byte1(order.priceType).byte1(order.validity)
                            .byte1(e.status).text("", 4).int4(0);
                }
                List<Event> matches = new ArrayList<>(order.events);
                matches.removeIf(e -> e.status != MATCH);
                w.int4(matches.size());
                for (Event e : matches) {
                    w.dateTime(e.time).text(order.sym.code, 20).byte1(order.side).byte1(order.position).int4(e.volume).int4(milli(order.sym, e.price));
                }
            }
            return w.toBytes();
        });
        server.pushes(0xB030000C);
        server.pushes(0xB030000A);
        // Symbol field push: key B1 field, B1 type, C20 code; record B1 type, C20 code, B1 field, the value: the trade push's
        // fields by their place (0 open, 1 high, 2 low, 3 bid, 4 offer, 5, 6 their sizes, 7 last, 8 amount, 9 last volume,
        // 10 volume, 11, 12 buy and sell volume, 14 average; L8 for 5, 6 and 9 to 12, else L4), 15 prior settlement
        server.feed(0xA0000003, key -> {
            Sym s = data.symbol(key[1], new Wire.Reader(Arrays.copyOfRange(key, 2, 22)).text(20));
            if (s == null || key[0] < 0 || key[0] > 15 || key[0] == 13) {
                return null;
            }
            synchronized (data) {
                long value = new long[] {s.open, s.high, s.low, s.bid, s.ask, s.bidSize, s.askSize, s.last, s.amount, s.lastVolume,
                        s.volume, s.buyVolume, s.sellVolume, 0, s.avg, s.ref}[key[0]];
                Wire w = new Wire().byte1(s.type).text(s.code, 20).byte1(key[0]);
                return (key[0] == 5 || key[0] == 6 || key[0] >= 9 && key[0] <= 12 ? w.int8(value) : w.int4((int) value)).toBytes();
            }
        });
        // A trade changes the symbol's fields
        data.traded.add(s -> {
            for (int field = 0; field <= 15; field++) {
                byte[] key = Arrays.copyOf(new byte[] {(byte) field, s.type}, 22);
                System.arraycopy(s.code.getBytes(), 0, key, 2, s.code.length());
                server.publish(0xA0000003, key);
            }
        });
        server.timer.scheduleAtFixedRate(() -> {
            synchronized (o) {
                for (Order order : o.orders) {
                    o.match(order);
                }
            }
        }, 500, 500, TimeUnit.MILLISECONDS);
        return o;
    }

    /**
     * C10 PIN, C40 session key, L4 n, n orders (the layout of PositionReportCodec or ExtendedReportCodec);
     * reply C4 code, C50 message, L4 n, n x (L4 index in the request, C10 order number, date).
     */
    private synchronized byte[] orders(byte[] in, boolean derivatives) {
        Wire.Reader r = new Wire.Reader(in);
        String pin = r.text(10);
        r.bytes(40);
        String[] result = null;
        Wire entries = new Wire();
        int count = 0;
        for (int n = r.int4(); n > 0; n--) {
            int index = r.int4();
            int type = r.byte1();
            Order o = new Order();
            o.account = r.bytes(22);
            o.sym = data.symbol(r.byte1(), r.text(20));
            int price;
            if (derivatives) {
                o.position = (char) r.byte1();
                o.side = (char) r.byte1();
                o.volume = r.int4();
                o.priceType = (byte) r.byte1();
                price = r.int4();
                o.validity = (byte) r.byte1();
                r.bytes(2);
                o.iceberg = r.int4();
                r.byte1();
                o.stopSymbol = r.text(20);
                o.stopCondition = (char) r.byte1();
                o.stopPrice = r.int4();
            } else {
                r.byte1();
                o.side = (char) r.byte1();
                o.volume = r.int4();
                price = r.int4();
                o.nvdr = (char) r.byte1();
                o.priceType = (byte) r.byte1();
                o.validity = (byte) r.byte1();
                o.iceberg = r.int4();
                r.byte1();
            }
            r.bytes(2);
            String no = r.text(10);
            r.bytes(12);
            if (derivatives) {
                o.until = r.bytes(8);
            }
            o.price = o.sym == null ? 0 : (int) Math.round(price * Math.pow(10, o.sym.decimals) / (derivatives ? 1000 : 100));
            Order held = type == 1 ? o : find(o.account, no);
            String[] refused = held == null || type == 3 && held.group != OPEN ? new String[] {"E105", "Order " + no + " is not open"}
                    : refusal(type == 4 ? held : o, pin);
            if (refused == null) {
                refused = type == 1 ? place(o, pin) : type == 3 ? change(held, o) : cancel(held);
                entries.int4(index).text(Integer.toString(held.no), 10).date(held.placed.toLocalDate());
                count++;
            }
            result = result == null || result[0].equals("0000") ? refused : result;
        }
        result = result == null ? new String[] {"0000", ""} : result;
        return new Wire().text(result[0], 4).text(result[1], 50).int4(count).bytes(entries.toBytes()).toBytes();
    }

    /** Why the order is refused (code, message), or null. */
    synchronized String[] refusal(Order o, String pin) {
        MarketData.Account account = owner(o.account);
        if (account == null || !account.pin.equals(pin)) {
            return new String[] {"E101", "Wrong PIN"};
        }
        if (o.sym == null || o.sym.isIndex()) {
            return new String[] {"E102", "Unknown symbol"};
        }
        if (o.priceType == 0 && (o.price > o.sym.ceiling || o.price < o.sym.floor)) {
            return new String[] {"E103", "Price must be within " + BigDecimal.valueOf(o.sym.floor, o.sym.decimals) + " - "
                    + BigDecimal.valueOf(o.sym.ceiling, o.sym.decimals)};
        }
        if (o.volume <= 0 || o.volume > o.sym.lot && o.volume % o.sym.lot != 0) {
            return new String[] {"E104", "Volume must be in board lots of " + o.sym.lot};
        }
        return null;
    }

    /** Places a new order (refused if refusal says so): numbered, confirmed, then matched if its price allows. */
    synchronized String[] place(Order o, String pin) {
        String[] refused = refusal(o, pin);
        if (refused != null) {
            return refused;
        }
        o.no = nextNo++;
        o.message = "Order placed";
        orders.add(o);
        add(o, CONFIRMED, o.volume, o.price);
        match(o);
        return new String[] {"0000", o.message};
    }

    private String[] change(Order held, Order o) {
        held.price = o.price;
        held.priceType = o.priceType;
        held.volume = o.volume;
        held.iceberg = o.iceberg;
        held.validity = o.validity;
        held.message = "Order changed";
        add(held, CHANGED, o.volume, o.price);
        match(held);
        return new String[] {"0000", held.message};
    }

    private String[] cancel(Order o) {
        if (o.group != OPEN) {
            // Filled or cancelled before the cancel reached it: the cancel is taken, then rejected (Reject Cancel)
            report(o, REJECT_CANCEL, o.volume, 0);
            return new String[] {"0000", "Cancel sent"};
        }
        o.cancelled = o.volume - o.matched;
        o.group = CANCELLED;
        o.message = "Order cancelled";
        add(o, CANCEL, o.cancelled, o.price);
        return new String[] {"0000", o.message};
    }

    /**
     * An open order whose price crosses the symbol's last price (or that has no limit) is filled at that price, once
     * its stop condition (derivatives), if any, has been met. What an IOC, FOK or FAK order can't fill at once, and
     * a GTD or GTT order past its date (and time), is cancelled.
     */
    private void match(Order o) {
        int last = o.sym.last;
        boolean active = o.group == OPEN && stopMet(o);
        if (active && (o.priceType != 0 || (o.buy() ? o.price >= last : o.price <= last))) {
            int volume = o.volume - o.matched;
            o.matched = o.volume;
            o.group = MATCHED;
            o.message = "Order matched";
            add(o, MATCH, volume, last);
            if (o.volume < o.sym.lot) {
                // Below the board lot: a deal of the odd-lot board, which leaves the main board's quotes as they are
                synchronized (data) {
                    o.sym.oddLots.add(new MarketData.Tick(o.sym.oddLots.size() + 1, LocalTime.now(), last, volume, o.buy()));
                }
            } else {
                data.fill(o.sym, last, volume, o.buy(), LocalTime.now());
            }
            byte[] key = Arrays.copyOf(new byte[] {15, o.sym.type}, 22);
            System.arraycopy(o.sym.code.getBytes(), 0, key, 2, o.sym.code.length());
            server.publish(0xA0000003, key);
        } else if (active && (o.sym.type == 2 ? o.validity == 1 || o.validity == 2 : o.validity == 3 || o.validity == 4)
                || o.group == OPEN && expired(o)) {
            cancel(o);
        }
    }

    /** Whether the order's stop condition has been met (its symbol's last price against the stop price); true without one. */
    private boolean stopMet(Order o) {
        if (o.stopCondition < '1' || o.stopCondition > '6' || o.stopMet) {
            return true;
        }
        Sym stop = data.symbols.values().stream().filter(s -> s.code.equals(o.stopSymbol)).findFirst().orElse(null);
        int compare = stop == null ? 0 : Integer.compare(milli(stop, stop.last), o.stopPrice);
        char op = o.stopCondition;
        o.stopMet = stop != null && (op == '1' ? compare > 0 : op == '2' ? compare < 0 : op == '3' ? compare >= 0
                : op == '4' ? compare <= 0 : op == '5' ? compare == 0 : compare != 0);
        return o.stopMet;
    }

    /** Whether a derivatives GTD order is past its date, or a GTT order past its date (today when none) and time. */
    private static boolean expired(Order o) {
        Wire.Reader r = new Wire.Reader(o.until);
        int year = r.int2(), month = r.byte1(), day = r.byte1();
        if (o.sym.type != 2 || o.validity != 4 && o.validity != 5 || year == 0 && o.validity == 4) {
            return false;
        }
        LocalDate date = year == 0 ? o.placed.toLocalDate() : LocalDate.of(year, month, day);
        LocalDateTime end = o.validity == 5 ? date.atTime(r.byte1(), r.byte1(), r.byte1()) : date.plusDays(1).atStartOfDay();
        return LocalDateTime.now().isAfter(end);
    }

    /** Records an event of the order and pushes the order's new state and the report to the account's subscribers. */
    private void add(Order o, int status, int volume, int price) {
        Event e = new Event(o, status, volume, price, status == MATCH ? deals.size() + 1 : 0);
        o.event = status;
        o.updated = e.time;
        o.events.add(e);
        if (status == MATCH) {
            deals.add(e);
        }
        server.push(0xB030000C, o.account, book(o));
        report(o, status, volume, price);
    }

    /** Pushes an order report (ExtendedRecordCodec) of the event to the account's subscribers. */
    private void report(Order o, int status, int volume, int price) {
        LocalDateTime time = LocalDateTime.now();
        // B1 type, C10 order number, C8 account (code and suffix), B1 type, C20 symbol, date, time, group, position,
        // volume, deal volume, price, deal price, side, price type, validity, event, L4, C4, C2, L4, L4
        Wire w = new Wire().byte1(o.sym.type).text(Integer.toString(o.no), 10).bytes(Arrays.copyOfRange(o.account, 1, 9))
                .byte1(o.sym.type).text(o.sym.code, 20).date(time.toLocalDate()).time(time.toLocalTime()).byte1(o.group)
                .byte1(o.position).int4(volume).int4(status == MATCH ? volume : o.matched)
                .int4(milli(o.sym, o.price)).int4(status == MATCH ? milli(o.sym, price) : 0).byte1(o.side).byte1(o.priceType)
                .byte1(o.validity).byte1(status).int4(0).text("", 4).text("", 2).int4(0).int4(0);
        server.push(0xB030000A, o.account, w.toBytes());
    }

    /** The account (log-in) a sub-account (22) belongs to. */
    MarketData.Account owner(byte[] account) {
        return data.accounts.get(account(account).split("-")[0]);
    }

    /** The open, matched or cancelled order with this number. */
    private Order find(byte[] account, String no) {
        for (Order o : orders) {
            if (Arrays.equals(o.account, account) && Integer.toString(o.no).equals(no)) {
                return o;
            }
        }
        return null;
    }

    /**
     * Order book record after the account (AccountInfoCodec.Record): NVDR kind (2 -R, 3 -U), type, symbol,
     * side, position, price, NVDR kind, price type, shown volume, volume, matched, cancelled, validity,
     * stop symbol, condition and price, order number C10 and C8, time, date, group, event, C4, message,
     * GTD/GTT, L4, last change.
     */
    static byte[] book(Order o) {
        int kind = o.nvdr == '2' ? 2 : o.nvdr == '1' ? 3 : 0;
        return new Wire().byte1(kind).byte1(o.sym.type).text(o.sym.code, 20).byte1(o.side).byte1(o.position)
                .int4(o.priceType == 0 ? milli(o.sym, o.price) : 0).int4(kind).byte1(o.priceType).int4(o.iceberg)
                .int4(o.volume).int4(o.matched).int4(o.cancelled).byte1(o.validity).text(o.stopSymbol, 20)
                .byte1(o.stopCondition).int4(o.stopPrice).text(Integer.toString(o.no), 10).text(Integer.toString(o.no), 8)
                .dateTime(o.placed).date(o.placed.toLocalDate()).byte1(o.group).byte1(o.event).text("", 4).text(o.message, 120)
                .bytes(o.until).int4(0).dateTime(o.updated).toBytes();
    }

    /** Order details record (HoldingsCodec.OrderRecord): as the book's, in its own order. */
    private static void detail(Wire w, Order o) {
        int kind = o.nvdr == '2' ? 2 : o.nvdr == '1' ? 3 : 0;
        w.bytes(o.account).byte1(kind).byte1(o.sym.type).text(o.sym.code, 20).byte1(o.side).byte1(o.position)
                .int4(o.priceType == 0 ? milli(o.sym, o.price) : 0).int4(kind).byte1(o.priceType).int4(o.iceberg)
                .int4(o.volume).int4(o.matched).int4(o.cancelled).byte1(o.validity).text(o.stopSymbol, 20)
                .byte1(o.stopCondition == ' ' ? 0 : o.stopCondition - '0').int4(o.stopPrice)
                .text(Integer.toString(o.no), 10).text(Integer.toString(o.no), 8).date(o.placed.toLocalDate()).byte1(o.group)
                .text("", 4).text(o.message, 120).dateTime(o.placed).int4(0).dateTime(o.updated)
                .int4(0).byte1(o.event).bytes(o.until).dateTime(o.updated);
    }

    /** A price of the symbol in thousandths. */
    static int milli(Sym sym, int price) {
        return (int) Math.round(price * 1000 / Math.pow(10, sym.decimals));
    }

    /** A sub-account (22 bytes: kind, code C7, suffix, ...) as "code-suffix", as in the data file. */
    static String account(byte[] account) {
        return new Wire.Reader(Arrays.copyOfRange(account, 1, 8)).text(7) + "-" + (char) account[8];
    }
}
