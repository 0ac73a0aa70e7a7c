package com.teltanor.stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the broker's trading server: settings kept per account. Favourite groups and
 * their stocks 0x25301004 (records/OptionRequest; replaces PreloadHandlers' answer with each
 * account's own groups, which start as the data file's watchlists, after group 1: the account's
 * holdings, which mode 1 asks for alone; in their order, group 1's too) and their changes 0x25301003 (ItemPacket), push message settings 0x25301011 / 0x25301010 (RecordPacket, HeaderPacket; all on
 * at first). The default account and the order channel are kept by the app itself.
 */
final class SettingHandlers {

    /** A favourite group: code, name, order and its stocks ("type:code"). */
    static final class Group {
        int code, sequence;
        String name;
        final List<String> stocks = new ArrayList<>();
    }

    static void register(StandInServer server, MarketData data) {
        Map<String, List<Group>> favourites = new ConcurrentHashMap<>();
        // Each account's place for group 1 (its holdings) among its groups, once it moved
        Map<String, Integer> heldSequence = new ConcurrentHashMap<>();
        // C7 account, B1 mode (1: group 1 only); groups (B1 code, UTF-16LE C40 name, L4 order), then stocks (B1 group, B1 type,
        // C20 code, L4, C40)
        server.handle(0x25301004, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            String account = r.text(7);
            Group held = new Group();
            held.code = 1;
            held.sequence = heldSequence.getOrDefault(account, 1);
            held.name = "Portfolio";
            for (String[] h : data.holdings) {
                MarketData.Sym s = data.symbols.values().stream().filter(x -> x.code.equals(h[2])).findFirst().orElse(null);
                if (h[1].startsWith(account + "-") && s != null && !held.stocks.contains(s.type + ":" + s.code)) {
                    held.stocks.add(s.type + ":" + s.code);
                }
            }
            List<Group> groups = new ArrayList<>(List.of(held));
            if (r.byte1() != 1) {
                groups.addAll(groups(data, favourites, account));
                groups.sort(Comparator.comparingInt(g -> g.sequence));
            }
            synchronized (favourites) {
                Wire w = new Wire().int4(groups.size());
                Wire stocks = new Wire();
                int count = 0;
                for (Group g : groups) {
                    w.byte1(g.code).utf16(g.name, 40).int4(g.sequence);
                    for (String s : g.stocks) {
                        stocks.byte1(g.code).byte1(Integer.parseInt(s.split(":")[0])).text(s.split(":")[1], 20).int4(0).text("", 40);
                        count++;
                    }
                }
                return w.int4(count).bytes(stocks.toBytes()).toBytes();
            }
        });
        // C7 account, C1 action (A add, U change, D delete), L4 groups, L4 stocks, groups as above, stocks (B1 group, B1 type,
        // C20 code, L4 order); a change of stocks replaces a group's stocks, a delete of stocks takes them out; reply C4
        server.handle(0x25301003, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            String account = r.text(7);
            List<Group> groups = groups(data, favourites, account);
            char action = (char) r.byte1();
            int groupCount = r.int4();
            int stockCount = r.int4();
            synchronized (favourites) {
                for (int n = 0; n < groupCount; n++) {
                    Group g = new Group();
                    g.code = r.byte1();
                    g.name = new String(r.bytes(40), StandardCharsets.UTF_16LE).replace("\0", "");
                    g.sequence = r.int4();
                    Group old = find(groups, g.code);
                    if (action == 'A' && old == null && g.code != 1) {
                        groups.add(g);
                    } else if (action == 'U' && old != null) {
                        old.name = g.name;
                        old.sequence = g.sequence;
                    } else if (action == 'U' && g.code == 1) {
                        heldSequence.put(account, g.sequence);
                    } else if (action == 'D' && old != null) {
                        groups.remove(old);
                    } else {
                        return new Wire().text("E001", 4).toBytes();
                    }
                }
                Set<Group> replaced = ConcurrentHashMap.newKeySet();
                for (int n = 0; n < stockCount; n++) {
                    Group g = find(groups, r.byte1());
                    String stock = r.byte1() + ":" + r.text(20);
                    r.int4();
                    if (g == null) {
                        return new Wire().text("E001", 4).toBytes();
                    }
                    if (action == 'U' && replaced.add(g)) {
                        g.stocks.clear();
                    }
                    if (action == 'D') {
                        g.stocks.remove(stock);
                    } else if (!g.stocks.contains(stock)) {
                        g.stocks.add(stock);
                    }
                }
                groups.sort(Comparator.comparingInt(g -> g.sequence));
            }
            return new Wire().text("0000", 4).toBytes();
        });
        // Push message settings that are on: account -> "sequence/flag/amount"
        Map<String, Set<String>> pushes = new ConcurrentHashMap<>();
        // C7 account; reply L4 n, n x (C7 account, L4 sequence, B1 flag, L4 amount), one per setting that is on
        server.handle(0x25301011, (session, in) -> {
            String account = new Wire.Reader(in).text(7);
            Set<String> on = settings(pushes, account);
            Wire w = new Wire().int4(on.size());
            for (String s : on) {
                String[] f = s.split("/");
                w.text(account, 7).int4(Integer.parseInt(f[0])).byte1(Integer.parseInt(f[1])).int4(Integer.parseInt(f[2]));
            }
            return w.toBytes();
        });
        // C7 account, L4 n, n x (C1 ' ' on / 'D' off, L4 sequence, B1 flag, L4 amount); reply C4
        server.handle(0x25301010, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            Set<String> on = settings(pushes, r.text(7));
            for (int n = r.int4(); n > 0; n--) {
                boolean off = r.byte1() == 'D';
                String s = r.int4() + "/" + r.byte1() + "/" + r.int4();
                if (off) {
                    on.remove(s);
                } else {
                    on.add(s);
                }
            }
            return new Wire().text("0000", 4).toBytes();
        });
    }

    /** The account's groups, first the data file's watchlists. */
    private static List<Group> groups(MarketData data, Map<String, List<Group>> favourites, String account) {
        return favourites.computeIfAbsent(account, a -> {
            List<Group> groups = new ArrayList<>();
            for (String[] list : data.watchlists) {
                Group g = new Group();
                g.code = g.sequence = Integer.parseInt(list[1]);
                g.name = list[2];
                for (MarketData.Sym s : data.named(list[3])) {
                    g.stocks.add(s.type + ":" + s.code);
                }
                groups.add(g);
            }
            return groups;
        });
    }

    private static Group find(List<Group> groups, int code) {
        for (Group g : groups) {
            if (g.code == code) {
                return g;
            }
        }
        return null;
    }

    /** The account's settings that are on; at first the app's three (sequence 1 to 3, flag 1, amount 3). */
    private static Set<String> settings(Map<String, Set<String>> pushes, String account) {
        return pushes.computeIfAbsent(account, a -> {
            Set<String> on = ConcurrentHashMap.newKeySet();
            for (int sequence = 1; sequence <= 3; sequence++) {
                on.add(sequence + "/1/3");
            }
            return on;
        });
    }
}
