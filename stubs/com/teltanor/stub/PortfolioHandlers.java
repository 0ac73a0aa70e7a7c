package com.teltanor.stub;

import com.teltanor.stub.MarketData.Sym;
import com.teltanor.stub.OrderHandlers.Event;
import com.teltanor.stub.OrderHandlers.Order;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the broker's trading server: what the accounts hold, from the data file's cash and
 * holdings and the day's deals (OrderHandlers). Portfolio 0x23300001 (records/BatchCodec): equity
 * positions at average cost and derivatives positions valued at the current price; balance 0x24300001
 * (TypedRecordCodec); the day's deals with their fees 0x21300001 (QuoteCodec) and, for a derivatives
 * deal, the open price and realized P/L of what it closed 0x21300002 (GroupedRecordCodec). Amounts are
 * in hundredths. Fees: equity 0.157% of the amount, derivatives 50.00 a contract, each plus 7% VAT;
 * derivatives margin 10% of the positions' value (maintenance 70% of it, force 50%).
 */
final class PortfolioHandlers {

    /** A position: volume (negative: short), cost of the volume held (in price units) and realized P/L (baht). */
    static final class Position {
        final Sym sym;
        /** The orders' NVDR flag (' ' none, '2' -R, '1' -U): an NVDR position is kept apart from the plain one. */
        final char nvdr;
        long volume;
        double cost, realized;

        Position(Sym sym, char nvdr) {
            this.sym = sym;
            this.nvdr = nvdr;
        }
    }

    static void register(StandInServer server, MarketData data, OrderHandlers orders) {
        // L4 n, n x (account (22), B1 type, C20 symbol or none); reply L4 n equity positions, L4 m derivatives positions
        server.handle(0x23300001, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            Wire equity = new Wire(), derivatives = new Wire();
            int[] count = new int[2];
            synchronized (orders) {
                for (int n = r.int4(); n > 0; n--) {
                    byte[] account = r.bytes(22);
                    int type = r.byte1();
                    String code = r.text(20);
                    for (Position p : positions(data, orders, account).values()) {
                        Sym s = p.sym;
                        if (!code.isEmpty() && (s.type != type || !s.code.equals(code)) || p.volume == 0 && p.realized == 0) {
                            continue;
                        }
                        long held = Math.abs(p.volume);
                        double average = held == 0 ? 0 : p.cost / held, multiplier = multiplier(data, s);
                        if (account[0] == 'F') {
                            // type, symbol, '0' long or '1' short, volume x 3, average (millionths), realized, multiplier,
                            // average, value, option value, status ('O' option, 'F' future), last, decimals, L4, marker
                            // ('N': no option value)
                            boolean option = RankingHandlers.isOption(s);
                            long value = Math.round(held * real(s, s.last) * multiplier * 100);
                            derivatives.bytes(account).byte1(s.type).text(s.code, 20).byte1(p.volume < 0 ? '1' : '0')
                                    .int4((int) held).int4((int) held).int4((int) held).int8(Math.round(average * 1e6))
                                    .int8(Math.round(p.realized * 100)).int4((int) multiplier).int4((int) Math.round(average * 100))
                                    .int8(value).int8(option ? value : 0).byte1(option ? 'O' : 'F').int4(s.last)
                                    .int2(s.decimals).int4(0).byte1(option ? ' ' : 'N');
                            count[1]++;
                        } else {
                            // type, symbol, volume, available, average, cost, realized, last, decimals, L4, C1 x 3, B1, C2
                            long selling = orders.orders.stream().filter(o -> o.sym == s && o.nvdr == p.nvdr && o.group == OrderHandlers.OPEN
                                    && !o.buy() && Arrays.equals(o.account, account)).mapToLong(o -> o.volume - o.matched).sum();
                            equity.bytes(account).byte1(s.type).text(s.code, 20).int4((int) p.volume).int4((int) (p.volume - selling))
                                    .int4((int) Math.round(average * 100)).int8(Math.round(p.cost * 100)).int8(Math.round(p.realized * 100))
                                    .int4(s.last).int2(s.decimals).int4(0).byte1(p.nvdr).byte1(' ').byte1(' ').byte1(0).text("02", 2);
                            count[0]++;
                        }
                    }
                }
            }
            return new Wire().int4(count[0]).bytes(equity.toBytes()).int4(count[1]).bytes(derivatives.toBytes()).toBytes();
        });
        // L4 n, n x account (22); reply L4 n, n x (account, B1 kind, payload): equity '0' (credit limit, line
        // available, cash balance), derivatives '5' (cash balance, line available, equity, excess equity,
        // fees, initial, maintenance and force margin, B1 0 normal, 1 call, 2 force)
        server.handle(0x24300001, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            int n = r.int4();
            Wire w = new Wire().int4(n);
            synchronized (orders) {
                for (; n > 0; n--) {
                    byte[] account = r.bytes(22);
                    double cash = 0, paid = 0, fees = 0, open = 0, realized = 0, unrealized = 0, margin = 0;
                    for (String[] c : data.cash) {
                        cash += c[1].equals(OrderHandlers.account(account)) ? Double.parseDouble(c[2]) : 0;
                    }
                    for (Position p : positions(data, orders, account).values()) {
                        double multiplier = multiplier(data, p.sym), value = p.volume * real(p.sym, p.sym.last) * multiplier;
                        unrealized += value - Math.signum(p.volume) * p.cost * multiplier;
                        margin += Math.abs(value) * 0.1;
                        realized += p.realized;
                    }
                    for (Event e : orders.deals) {
                        if (Arrays.equals(e.order.account, account)) {
                            fees += fee(e) * 1.07;
                            paid += (e.order.buy() ? 1 : -1) * e.volume * real(e.order.sym, e.price);
                        }
                    }
                    for (Order o : orders.orders) {
                        if (Arrays.equals(o.account, account) && o.group == OrderHandlers.OPEN && o.buy()) {
                            open += (o.volume - o.matched) * real(o.sym, o.price);
                        }
                    }
                    if (account[0] == 'F') {
                        double balance = cash + realized - fees, equity = balance + unrealized;
                        hundredths(w.bytes(account).byte1('5'), balance, equity - margin, equity, equity - margin, fees, margin,
                                margin * 0.7, margin * 0.5).byte1(equity < margin * 0.5 ? 2 : equity < margin * 0.7 ? 1 : 0);
                    } else {
                        hundredths(w.bytes(account).byte1('0'), cash, cash - paid - fees - open, cash - paid - fees);
                    }
                }
            }
            return w.toBytes();
        });
        // L4 n, n x account (22); reply L4 n equity deals (account, date, symbol, side, volume, price,
        // amount, fee, VAT, NVDR), L4 m derivatives deals (account, date, symbol, side, position, volume,
        // price in millionths, fee, VAT, value, C8 deal number, 'C' closing)
        server.handle(0x21300001, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            Wire equity = new Wire(), derivatives = new Wire();
            int[] count = new int[2];
            synchronized (orders) {
                for (int n = r.int4(); n > 0; n--) {
                    byte[] account = r.bytes(22);
                    for (Event e : orders.deals) {
                        Order o = e.order;
                        if (!Arrays.equals(o.account, account)) {
                            continue;
                        }
                        double price = real(o.sym, e.price), fee = fee(e);
                        if (o.sym.type == 2) {
                            derivatives.bytes(account).date(e.time.toLocalDate()).text(o.sym.code, 20).byte1(o.side).byte1(o.position)
                                    .int4(e.volume).int8(Math.round(price * 1e6)).int4((int) Math.round(fee * 100))
                                    .int4((int) Math.round(fee * 7)).int8(Math.round(e.volume * price * multiplier(data, o.sym) * 100))
                                    .text(Integer.toString(e.no), 8).byte1(o.position == 'C' ? 'C' : ' ');
                            count[1]++;
                        } else {
                            equity.bytes(account).date(e.time.toLocalDate()).text(o.sym.code, 20).byte1(o.side).int4(e.volume)
                                    .int4((int) Math.round(price * 100)).int8(Math.round(e.volume * price * 100))
                                    .int4((int) Math.round(fee * 100)).int4((int) Math.round(fee * 7)).byte1(o.nvdr);
                            count[0]++;
                        }
                    }
                }
            }
            return new Wire().int4(count[0]).bytes(equity.toBytes()).int4(count[1]).bytes(derivatives.toBytes()).toBytes();
        });
        // L4 n, n x (account (22), C8 deal number); reply L4 n, n x (account, C8 deal number, C20 label, C1, L4 value)
        server.handle(0x21300002, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            Wire w = new Wire();
            int count = 0;
            synchronized (orders) {
                for (int n = r.int4(); n > 0; n--) {
                    byte[] account = r.bytes(22);
                    String no = r.text(8);
                    positions(data, orders, account);
                    for (Event e : orders.deals) {
                        if (Arrays.equals(e.order.account, account) && Integer.toString(e.no).equals(no)) {
                            w.bytes(account).text(no, 8).text("Open price", 20).byte1(' ').int4((int) Math.round(e.openPrice * 100))
                                    .bytes(account).text(no, 8).text("Realized P/L", 20).byte1(' ').int4((int) Math.round(e.realized * 100));
                            count += 2;
                        }
                    }
                }
            }
            return new Wire().int4(count).bytes(w.toBytes()).toBytes();
        });
    }

    /**
     * The sub-account's positions: its holdings in the data file, then its deals in order. Sets each deal's
     * open price (the position's average before it) and the P/L it realized.
     */
    static Map<String, Position> positions(MarketData data, OrderHandlers orders, byte[] account) {
        Map<String, Position> positions = new LinkedHashMap<>();
        for (String[] h : data.holdings) {
            if (h[1].equals(OrderHandlers.account(account))) {
                Sym s = data.named(h[2]).get(0);
                Position p = positions.computeIfAbsent(MarketData.id(s.type, s.code) + " ", k -> new Position(s, ' '));
                p.volume = Long.parseLong(h[3]);
                p.cost = Math.abs(p.volume) * Double.parseDouble(h[4]);
            }
        }
        for (Event e : orders.deals) {
            if (!Arrays.equals(e.order.account, account)) {
                continue;
            }
            Position p = positions.computeIfAbsent(MarketData.id(e.order.sym.type, e.order.sym.code) + e.order.nvdr,
                    k -> new Position(e.order.sym, e.order.nvdr));
            double price = real(p.sym, e.price);
            long volume = e.order.buy() ? e.volume : -e.volume;
            e.openPrice = p.volume == 0 ? 0 : p.cost / Math.abs(p.volume);
            e.realized = 0;
            if (p.volume == 0 || p.volume > 0 == volume > 0) {
                p.cost += Math.abs(volume) * price;
                p.volume += volume;
                continue;
            }
            long closed = Math.min(Math.abs(volume), Math.abs(p.volume)), rest = Math.abs(volume) - closed;
            e.realized = closed * (price - e.openPrice) * Long.signum(p.volume) * multiplier(data, p.sym);
            p.realized += e.realized;
            p.cost -= closed * e.openPrice;
            p.volume += Long.signum(volume) * closed;
            if (rest > 0) {
                p.volume = Long.signum(volume) * rest;
                p.cost = rest * price;
            }
        }
        return positions;
    }

    /** Baht a point of a derivative: 200 on an index, 1000 on a stock; 1 for equity. */
    private static double multiplier(MarketData data, Sym s) {
        Sym underlying = data.symbol(0, s.underlying);
        return s.type != 2 ? 1 : underlying != null && underlying.isIndex() ? 200 : 1000;
    }

    /** Commission of a deal in baht, before VAT. */
    private static double fee(Event e) {
        return e.order.sym.type == 2 ? 50.0 * e.volume : e.volume * real(e.order.sym, e.price) * 0.00157;
    }

    private static double real(Sym s, int price) {
        return price / Math.pow(10, s.decimals);
    }

    private static Wire hundredths(Wire w, double... values) {
        for (double value : values) {
            w.int8(Math.round(value * 100));
        }
        return w;
    }
}
