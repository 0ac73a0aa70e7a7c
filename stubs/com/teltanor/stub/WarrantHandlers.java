package com.teltanor.stub;

import com.teltanor.stub.MarketData.Sym;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the broker's trading server: derivative warrants (DW) on an underlying, with their
 * terms from the data file (warrant|code|issuer|C or P|exercise price|warrants per share|last
 * trading day, yyyy-mm-dd or +days|implied volatility %|delta) and figures from the live prices.
 * Search 0x5031000C (records/PriceRecordCodec), quotes with terms 0x5031000E (StockInfoCodec),
 * detail 0x5031000D (OrderParser), moneyness and effective gearing pushed 0xA000000C
 * (SmallRecordCodec, field 6 and 7).
 */
final class WarrantHandlers {

    /** A warrant's terms. */
    static final class Terms {
        Sym dw, underlying;
        String issuer, issuerName;
        char kind;
        int strike;
        double ratio, volatility, delta;
        LocalDate lastDay;

        double price(Sym s) {
            return s.last / Math.pow(10, s.decimals);
        }

        /** % in the money (negative: out). */
        double moneyness() {
            double spot = price(underlying);
            double k = strike / Math.pow(10, underlying.decimals);
            return (kind == 'C' ? spot - k : k - spot) / k * 100;
        }

        double gearing() {
            return price(underlying) / (price(dw) * ratio);
        }

        double breakEven() {
            double k = strike / Math.pow(10, underlying.decimals);
            return kind == 'C' ? k + price(dw) * ratio : k - price(dw) * ratio;
        }

        long days() {
            return ChronoUnit.DAYS.between(LocalDate.now(), lastDay);
        }
    }

    /** The data file's warrants. */
    static List<Terms> warrants(MarketData data) {
        List<Terms> warrants = new ArrayList<>();
        for (String[] f : data.warrants) {
            Terms t = new Terms();
            t.dw = data.symbol(0, f[1]);
            t.underlying = DetailHandlers.underlying(data, t.dw);
            t.issuer = f[2];
            t.issuerName = "";
            for (String[] issuer : data.issuers) {
                t.issuerName = issuer[1].equals(f[2]) ? issuer[2] : t.issuerName;
            }
            t.kind = f[3].charAt(0);
            t.strike = MarketData.scale(f[4], t.underlying.decimals);
            t.ratio = Double.parseDouble(f[5]);
            t.lastDay = f[6].startsWith("+") ? LocalDate.now().plusDays(Long.parseLong(f[6].substring(1))) : LocalDate.parse(f[6]);
            t.volatility = Double.parseDouble(f[7]);
            t.delta = Double.parseDouble(f[8]);
            warrants.add(t);
        }
        return warrants;
    }

    static void register(StandInServer server, MarketData data) {
        List<Terms> warrants = warrants(data);
        // Search: L4 1, B1 type, C20 underlying, B1 'C'/'P' (0 any), C2 issuer, B1 maturity (1 under a month, 2 to 3
        // months, 3 to 6, 4 over), B1 moneyness (1 ITM, 2 ATM, 3 OTM), B1 gearing (1 under 5, 2 to 10, 3 to 20, 4 over)
        server.handle(0x5031000C, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            r.int4();
            r.byte1();
            String underlying = r.text(20);
            int kind = r.byte1();
            String issuer = r.text(2);
            int maturity = r.byte1();
            int moneyness = r.byte1();
            int gearing = r.byte1();
            Wire w = new Wire();
            int count = 0;
            synchronized (data) {
                for (Terms t : warrants) {
                    double m = t.moneyness();
                    double g = t.gearing();
                    if ((underlying.isEmpty() || t.underlying.code.equals(underlying)) && (kind == 0 || t.kind == kind)
                            && (issuer.isEmpty() || t.issuer.equals(issuer))
                            && (maturity == 0 || maturity == (t.days() < 30 ? 1 : t.days() < 90 ? 2 : t.days() < 180 ? 3 : 4))
                            && (moneyness == 0 || moneyness == (m > 1 ? 1 : m >= -1 ? 2 : 3))
                            && (gearing == 0 || gearing == (g < 5 ? 1 : g < 10 ? 2 : g < 20 ? 3 : 4))) {
                        w.byte1(t.dw.type).text(t.dw.code, 20).byte1(' ');
                        count++;
                    }
                }
            }
            return new Wire().int4(count).bytes(w.toBytes()).toBytes();
        });
        // Quotes with terms: L4 n, n x (B1 type, C20 code)
        server.handle(0x5031000E, (session, in) -> DetailHandlers.records(data, new Wire.Reader(in), (w, s) -> {
            Terms t = terms(warrants, s);
            if (t == null) {
                w.bytes(new byte[188]);
                return;
            }
            Sym u = t.underlying;
            // Call/put, prior close, reference, ceiling, floor, decimals, reference, last, volume, value (thousands), exponent,
            // issuer, underlying and its reference, ceiling, floor, decimals and last, L4, 2 x L8, moneyness and effective
            // gearing (x 100) around L4, last trading day, days to it, L8, last trading day, L8, 4 x L4
            w.byte1(s.type).text(s.code, 20).byte1(t.kind).int4(s.ref).int4(s.ref).int4(s.ceiling).int4(s.floor).int2(s.decimals)
                    .int4(s.ref).int4(s.last).int8(s.volume).int4((int) s.amount).byte1(3).text(t.issuer, 2).text(t.issuerName, 10)
                    .byte1(u.type).text(u.code, 20).int4(u.ref).int4(u.ceiling).int4(u.floor).int2(u.decimals).int4(u.last)
                    .int4(0).int8(0).int8(0).int4(hundredths(t.moneyness())).int4(0).int4(hundredths(t.gearing() * Math.abs(t.delta)))
                    .date(t.lastDay).int4((int) t.days()).int8(0).date(t.lastDay).int8(0).int4(0).int4(0).int4(0).int4(0);
        }));
        // Detail: L4 1, B1 type, C20 code
        server.handle(0x5031000D, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            r.int4();
            Sym s = DetailHandlers.known(DetailHandlers.sym(data, r));
            Terms t = terms(warrants, s);
            if (t == null) {
                return new Wire().int4(0).toBytes();
            }
            synchronized (data) {
                Sym u = t.underlying;
                double breakEven = t.breakEven();
                // B1, B1, B1 state, prior close, reference, ceiling, floor, decimals, last, high, low, open volume (none: every
                // trade has a side), buy and sell volume, volume, value (thousands) and its exponent, average, the open before the
                // first session (none; 0xA000000B's first field, read as an open price elsewhere), L8, open, the second session's open
                return new Wire().int4(1).byte1(s.type).text(s.code, 20).byte1(0).byte1(0).byte1(0).int4(s.ref).int4(s.ref)
                        .int4(s.ceiling).int4(s.floor).int2(s.decimals).int4(s.last).int4(s.high).int4(s.low).int8(0)
                        .int8(s.buyVolume).int8(s.sellVolume).int8(s.volume).int4((int) s.amount).byte1(3).int4(s.avg)
                        .int4(0).int8(0).int4(s.open).int4(data.secondOpen(s))
                        // ratio (warrants : 1 share, x 10^10), exercise price (x 10^5), last trading day, days to it, volatility,
                        // moneyness, delta, gearing, premium (x 100), underlying last and break-even price, B1
                        .int8(Math.round(t.ratio * 1e10)).int8(10000000000L).int4((int) Math.round(t.strike * Math.pow(10, 5 - u.decimals)))
                        .date(t.lastDay).int4((int) t.days()).int4(hundredths(t.volatility)).int4(hundredths(t.moneyness()))
                        .int4(hundredths(t.delta)).int4(hundredths(t.gearing()))
                        .int4(hundredths((t.kind == 'C' ? breakEven - t.price(u) : t.price(u) - breakEven) / t.price(u) * 100))
                        .int4(u.last).int4((int) Math.round(breakEven * Math.pow(10, u.decimals))).byte1(0).toBytes();
            }
        });
        server.pushes(0xA000000C);
        data.traded.add(s -> {
            for (Terms t : warrants) {
                if (t.dw == s || t.underlying == s) {
                    server.push(0xA000000C, t.dw.key(), DetailHandlers.head(t.dw).byte1(6).int4(hundredths(t.moneyness())).toBytes());
                    server.push(0xA000000C, t.dw.key(), DetailHandlers.head(t.dw).byte1(7).int4(hundredths(t.gearing() * Math.abs(t.delta))).toBytes());
                }
            }
        });
    }

    static Terms terms(List<Terms> warrants, Sym s) {
        for (Terms t : warrants) {
            if (t.dw == s) {
                return t;
            }
        }
        return null;
    }

    private static int hundredths(double value) {
        return (int) Math.round(value * 100);
    }
}
