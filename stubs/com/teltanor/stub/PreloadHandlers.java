package com.teltanor.stub;

import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the broker's trading server: what the app preloads after log-in
 * (screen/function/PreloadFunction) and the market profile push, in the layouts of
 * records/StatusRequest, SymbolTableMessage, OptionRequest, IndexRecord, CodeTablePacket,
 * PositionPacket, IndexRecordCodec, DirectoryPacket and ProfileCodec.
 */
final class PreloadHandlers {

    static void register(StandInServer server, MarketData data) {
        // Push token registration: reply C4
        server.handle(0x2530100B, (session, in) -> new Wire().text("0000", 4).toBytes());
        // Symbol groups, one for each kind asked (L4 n, n x (B1 kind, B1 level)): 1 the stocks' sectors (numbered
        // as in the data file), 2 futures, 3 stock futures and 4 options by underlying (numbered in order, see
        // RankingHandlers.underlyings): L4 n, n x (B1 kind, B1 level, C20 label, L4 m, m x (C2 code, UTF-16LE C60 name))
        server.handle(0x50300001, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            int n = r.int4();
            Wire w = new Wire().int4(n);
            for (int i = 0; i < n; i++) {
                int kind = r.byte1();
                w.byte1(kind).byte1(r.byte1()).text(kind < 5 ? new String[] {"", "Sector", "Futures", "Stock futures", "Options"}[kind] : "", 20);
                if (kind == 1) {
                    w.int4(RankingHandlers.stockSectors(data).size());
                    for (String sector : RankingHandlers.stockSectors(data)) {
                        w.text(String.format("%02d", data.sectors.indexOf(sector) + 1), 2).utf16(sector, 60);
                    }
                    continue;
                }
                List<String> underlyings = RankingHandlers.underlyings(data, kind);
                w.int4(underlyings.size());
                for (int j = 0; j < underlyings.size(); j++) {
                    MarketData.Sym u = data.symbol(0, underlyings.get(j)) != null ? data.symbol(0, underlyings.get(j)) : data.symbol(1, underlyings.get(j));
                    w.text(String.format("%02d", j + 1), 2).utf16(u != null ? u.name : underlyings.get(j), 60);
                }
            }
            return w.toBytes();
        });
        // Favourite groups: L4 n, n x (B1 id, UTF-16LE C40 name, L4 order), L4 m, m x (B1 group,
        // B1 type, C20 code, 4, 40)
        server.handle(0x25301004, (session, in) -> {
            Wire w = new Wire().int4(data.watchlists.size());
            Wire items = new Wire();
            int count = 0;
            for (String[] list : data.watchlists) {
                w.byte1(Integer.parseInt(list[1])).utf16(list[2], 40).int4(Integer.parseInt(list[1]));
                for (MarketData.Sym sym : data.named(list[3])) {
                    items.byte1(Integer.parseInt(list[1])).byte1(sym.type).text(sym.code, 20).int4(0).text("", 40);
                    count++;
                }
            }
            return w.int4(count).bytes(items.toBytes()).toBytes();
        });
        // Tick bands: L4 n, n x (B1 exchange type, L4 upper bound, L4 tick), in 1/10000
        server.handle(0x50300014, (session, in) -> {
            Wire w = new Wire();
            int count = 0;
            for (Map.Entry<Byte, List<int[]>> bands : data.ticks.entrySet()) {
                for (int[] band : bands.getValue()) {
                    w.byte1(bands.getKey()).int4(band[0]).int4(band[1]);
                    count++;
                }
            }
            return new Wire().int4(count).bytes(w.toBytes()).toBytes();
        });
        // Markets: L4 n, n x (B1 type, C2 board code, UTF-16LE C60 name, B1 status), L4 0 rates
        server.handle(0x50300015, (session, in) -> {
            Wire w = new Wire().int4(data.markets.size());
            for (String[] market : data.markets) {
                w.byte1(Integer.parseInt(market[1])).text(market[2], 2).utf16(market[3], 60).byte1(Integer.parseInt(market[4]));
            }
            return w.int4(0).toBytes();
        });
        // Ranking categories: one group of type 0: L4 1, B1 type, C40 name, L4 n, n x (L4 id,
        // C40 name, B1 x 3, L4 length + description (none))
        server.handle(0x20300006, (session, in) -> {
            Wire w = new Wire().int4(1).byte1(0).text("Ranking", 40).int4(data.rankings.size());
            for (String[] ranking : data.rankings) {
                w.int4(Integer.parseInt(ranking[1])).text(ranking[2], 40).byte1(0).byte1(0).byte1(0).lengthText("", false);
            }
            return w.toBytes();
        });
        // Trading sessions: L4 n, n x (C2 key, B1 type, C15 name, start (3), end (3))
        server.handle(0x20320002, (session, in) -> {
            Wire w = new Wire().int4(data.sessions.size());
            for (String[] s : data.sessions) {
                w.text(s[1], 2).byte1(Integer.parseInt(s[2])).text(s[3], 15);
                for (String time : new String[] {s[4], s[5]}) {
                    String[] hm = time.split(":");
                    w.byte1(Integer.parseInt(hm[0])).byte1(Integer.parseInt(hm[1])).byte1(0);
                }
            }
            return w.toBytes();
        });
        // DW directory: strategy lists (L4 id, C40 name), the stocks' sectors (L4 id, C40 name), issuers
        // (C2 code, C10 name), underlyings (B1 type, C20 code); each section L4 count first
        server.handle(0x20310001, (session, in) -> {
            Wire w = new Wire().int4(data.lists.size());
            for (String[] list : data.lists) {
                w.int4(Integer.parseInt(list[1])).text(list[2], 40);
            }
            w.int4(RankingHandlers.stockSectors(data).size());
            for (String sector : RankingHandlers.stockSectors(data)) {
                w.int4(data.sectors.indexOf(sector) + 1).text(sector, 40);
            }
            w.int4(data.issuers.size());
            for (String[] issuer : data.issuers) {
                w.text(issuer[1], 2).text(issuer[2], 10);
            }
            Map<String, MarketData.Sym> underlyings = new LinkedHashMap<>();
            for (MarketData.Sym sym : data.symbols.values()) {
                MarketData.Sym underlying = data.symbol(0, sym.underlying);
                if (sym.type != 2 && underlying != null) {
                    underlyings.put(underlying.code, underlying);
                }
            }
            w.int4(underlyings.size());
            for (MarketData.Sym sym : underlyings.values()) {
                w.byte1(sym.type).text(sym.code, 20);
            }
            return w.toBytes();
        });
        // Market profile and server time, after the key: date-time (7), B1 n, n x (B1 type,
        // C2 board code, B1, B1 status)
        server.feed(0xA1000004, key -> {
            Wire w = new Wire().dateTime(LocalDateTime.now()).byte1(data.markets.size());
            for (String[] market : data.markets) {
                w.byte1(Integer.parseInt(market[1])).text(market[2], 2).byte1(0).byte1(Integer.parseInt(market[4]));
            }
            return w.toBytes();
        });
    }
}
