package com.teltanor.stub;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the broker's trading server: news, research and the message box from the data
 * file, filtered as the request asks. News list 0x5030001C (records/QuoteListMessage), news detail
 * 0x50300021 (SessionInfoPacket), research 0x20300003 (OrderQueryPacket), messages 0x2530100C /
 * 0x2530100D (ListRequest, DetailRequest; read state kept per account), and news released while the
 * server runs pushed as 0xD4000000 (NamedListRecordCodec). page() answers the web pages: news
 * attachments (Key=60300002) and research reports (/research/ID).
 * A data file time is "D HH:MM", D weekdays ago, or "+M": M minutes after the server starts.
 */
final class NewsHandlers {

    static void register(StandInServer server, MarketData data) {
        LocalDateTime started = LocalDateTime.now();
        // News: C40 keyword (UTF-16LE), B1 language (0 Thai, 1 English), C8 source, from date (4), to date (4), L4 page size, L4 page
        server.handle(0x5030001C, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            String keyword = utf16(r.bytes(40)).toUpperCase();
            int language = r.byte1();
            String source = r.text(8);
            LocalDate from = date(r);
            LocalDate to = date(r);
            int size = Math.max(1, r.int4());
            int page = Math.max(1, r.int4());
            List<String[]> found = new ArrayList<>();
            for (String[] f : data.news) {
                LocalDateTime time = time(f[4], started);
                if (Integer.parseInt(f[2]) == language && f[3].startsWith(source) && !time.isAfter(LocalDateTime.now())
                        && (from == null || !time.toLocalDate().isBefore(from)) && (to == null || !time.toLocalDate().isAfter(to))
                        && (f[5].toUpperCase().contains(keyword) || f[6].toUpperCase().contains(keyword))) {
                    found.add(0, f);
                }
            }
            List<String[]> shown = found.subList(Math.min(found.size(), (page - 1) * size), Math.min(found.size(), page * size));
            Wire w = new Wire().int4(found.size()).int4(shown.size());
            for (String[] f : shown) {
                // ID, source, time, headline, symbols
                symbols(w.int8(Long.parseLong(f[1])).text(f[3], 8).dateTime(time(f[4], started)).utf16(f[5], 200), f[6]);
            }
            return w.toBytes();
        });
        // News detail: L8 ID, B1 language; time, headline, source, L4 length + body (UTF-16LE), symbols, attachments (L8 number, C5 type)
        server.handle(0x50300021, (session, in) -> {
            long id = new Wire.Reader(in).int8();
            for (String[] f : data.news) {
                if (Long.parseLong(f[1]) == id) {
                    Wire w = symbols(new Wire().dateTime(time(f[4], started)).utf16(f[5], 200).text(f[3], 8).lengthText(f[7], true), f[6]);
                    return (f[8].isEmpty() ? w.int4(0) : w.int4(1).int8(id).text("HTML", 5)).toBytes();
                }
            }
            throw new Handler.Failure("E001");
        });
        server.pushes(0xD4000000);
        // News whose time comes while the server runs: inserted (1) into the lists, key '1'
        server.timer.scheduleAtFixedRate(() -> {
            for (String[] f : data.news) {
                LocalDateTime time = time(f[4], started);
                if (!time.isAfter(LocalDateTime.now()) && time.isAfter(LocalDateTime.now().minusSeconds(10))) {
                    // Language, ID, B1, year, month, day, hour, minute, second, insert, source, headline, symbols
                    Wire w = new Wire().byte1(Integer.parseInt(f[2])).int8(Long.parseLong(f[1])).byte1(0).int2(time.getYear())
                            .byte1(time.getMonthValue()).byte1(time.getDayOfMonth()).byte1(time.getHour()).byte1(time.getMinute())
                            .byte1(time.getSecond()).byte1(1).text(f[3], 8).utf16(f[5], 200);
                    byte[] key = new byte[22];
                    key[0] = '1';
                    server.push(0xD4000000, key, symbols(w, f[6]).toBytes());
                }
            }
        }, 10, 10, TimeUnit.SECONDS);
        // Research: C20 keyword, B1 language, B1 topic (0 all), L4 page size, L4 page; per report time, topic, subject, address, symbol
        server.handle(0x20300003, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            String keyword = r.text(20).toUpperCase();
            int language = r.byte1();
            int topic = r.byte1();
            int size = Math.max(1, r.int4());
            int page = Math.max(1, r.int4());
            List<String[]> found = new ArrayList<>();
            for (String[] f : data.research) {
                if (Integer.parseInt(f[2]) == language && (topic == 0 || Integer.parseInt(f[4]) == topic)
                        && (f[5].toUpperCase().contains(keyword) || f[6].toUpperCase().contains(keyword))) {
                    found.add(0, f);
                }
            }
            List<String[]> shown = found.subList(Math.min(found.size(), (page - 1) * size), Math.min(found.size(), page * size));
            Wire w = new Wire().int4(found.size()).int4(shown.size());
            for (String[] f : shown) {
                w.dateTime(time(f[3], started)).byte1(Integer.parseInt(f[4])).lengthText(f[6], true)
                        .lengthText("http://127.0.0.1:" + server.getHttpPort() + "/research/" + f[1], false).text(f[5], 20);
            }
            return w.toBytes();
        });
        // Read messages: account/ID -> when first read
        Map<String, LocalDateTime> read = new ConcurrentHashMap<>();
        // Messages: C7 account, L4 most; per message ID, time, topic (C30), subject (UTF-16LE C60), newest first
        server.handle(0x2530100C, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            String account = r.text(7);
            int most = r.int4();
            List<String[]> found = new ArrayList<>();
            for (String[] f : data.messages) {
                if (f[1].equals(account) && found.size() < most) {
                    found.add(0, f);
                }
            }
            Wire w = new Wire().int4(found.size());
            for (String[] f : found) {
                w.int4(Integer.parseInt(f[2])).dateTime(time(f[3], started)).text(f[4], 30).utf16(f[5], 60);
            }
            return w.toBytes();
        });
        // Message: L4 ID (of the logged-in account); ID, time, topic, subject, L4 length + text (UTF-16LE), L4 length + note (when read before)
        server.handle(0x2530100D, (session, in) -> {
            int id = new Wire.Reader(in).int4();
            for (String[] f : data.messages) {
                if (session.account != null && f[1].equals(session.account.login) && Integer.parseInt(f[2]) == id) {
                    LocalDateTime first = read.putIfAbsent(f[1] + "/" + id, LocalDateTime.now().withNano(0));
                    return new Wire().int4(id).dateTime(time(f[3], started)).text(f[4], 30).utf16(f[5], 60).lengthText(f[6], true)
                            .lengthText(first == null ? "" : "Read " + first.toString().replace('T', ' '), false).toBytes();
                }
            }
            throw new Handler.Failure("E001");
        });
    }

    /** A web page of the news or research, or null. */
    static String page(MarketData data, URI uri) {
        String query = "&" + uri.getRawQuery() + "&";
        for (String[] f : data.news) {
            if (query.contains("&Key=60300002&") && query.contains("&AttachmentSeqno=" + f[1] + "&")) {
                return "<html><body><h1>" + f[5] + "</h1><p>" + f[8] + "</p></body></html>";
            }
        }
        for (String[] f : data.research) {
            if (uri.getPath().equals("/research/" + f[1])) {
                return "<html><body><h1>" + f[6] + "</h1><p>" + f[7] + "</p></body></html>";
            }
        }
        return null;
    }

    /** "D HH:MM" (D weekdays ago) or "+M" (M minutes after start). */
    private static LocalDateTime time(String value, LocalDateTime started) {
        if (value.startsWith("+")) {
            return started.plusMinutes(Long.parseLong(value.substring(1))).withNano(0);
        }
        String[] f = value.split(" ");
        LocalDate date = LocalDate.now();
        for (int days = Integer.parseInt(f[0]); days > 0; days--) {
            do {
                date = date.minusDays(1);
            } while (date.getDayOfWeek().getValue() > 5);
        }
        return date.atTime(LocalTime.parse(f[1]));
    }

    /** A request date (4), or null for none (0/0/0). */
    private static LocalDate date(Wire.Reader r) {
        int year = r.int2();
        int month = r.byte1();
        int day = r.byte1();
        return year == 0 ? null : LocalDate.of(year, month, day);
    }

    private static String utf16(byte[] text) {
        return new String(text, StandardCharsets.UTF_16LE).replace("\0", "").trim();
    }

    /** L4 n, n x (B1 type, C20 code) of "type:code,..." */
    private static Wire symbols(Wire w, String codes) {
        String[] list = codes.isEmpty() ? new String[0] : codes.split(",");
        w.int4(list.length);
        for (String code : list) {
            w.byte1(Integer.parseInt(code.split(":")[0])).text(code.split(":")[1], 20);
        }
        return w;
    }
}
