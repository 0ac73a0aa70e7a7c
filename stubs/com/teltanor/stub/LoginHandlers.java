package com.teltanor.stub;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the broker's trading server: log-in (password and fingerprint), password and PIN
 * changes and the user agreement, in the layouts of records/DetailMessage, ExtendedMessage,
 * FooterMessage, HeaderMessage, AccountInfoRequest, TextRecordCodec and SessionMessage.
 */
final class LoginHandlers {
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(StandInServer server, MarketData data) {
        // Fingerprint token -> log-in and device it was issued to
        Map<String, String> fingerprints = new ConcurrentHashMap<>();

        // Account (22), password C10, app version C15
        server.handle(0x10301001, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            MarketData.Account account = data.accounts.get(login(r));
            return logIn(session, data, account, account != null && account.password.equals(r.text(10)), null, null);
        });
        // Account (22), device id C36, L4 length + fingerprint token, app version C15
        server.handle(0x10301007, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            String login = login(r);
            String device = r.text(36);
            String token = r.text(r.int4());
            MarketData.Account account = data.accounts.get(login);
            boolean known = (login + "/" + device).equals(fingerprints.get(token));
            return logIn(session, data, account, known, account == null ? "" : account.password, token);
        });
        // Fingerprint registration of the logged-in account: device id C36, B1
        server.handle(0x25301008, (session, in) -> {
            if (session.account == null) {
                return new Wire().text("E009", 4).lengthText("", false).toBytes();
            }
            String token = String.format("%010d", RANDOM.nextInt(Integer.MAX_VALUE));
            fingerprints.put(token, session.account.login + "/" + new Wire.Reader(in).text(36));
            return new Wire().text("0000", 4).lengthText(token, false).toBytes();
        });
        // Change password: account (22), old C10, new C10; reply C4 + C128
        server.handle(0x10301002, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            MarketData.Account account = data.accounts.get(login(r));
            String old = r.text(10);
            String fresh = r.text(10);
            boolean ok = account != null && account.password.equals(old);
            if (ok) {
                account.password = fresh;
                account.changePassword = false;
            }
            return new Wire().text(ok ? "0000" : "E002", 4).text(ok ? "Password changed" : "Wrong password", 128).toBytes();
        });
        // PIN: B1 '0' sets it (first log-in), '1' changes it (old one checked), account (22), old C10, new C10; reply C4 + C50
        server.handle(0x10301003, (session, in) -> {
            Wire.Reader r = new Wire.Reader(in);
            boolean set = r.byte1() == '0';
            MarketData.Account account = data.accounts.get(login(r));
            String old = r.text(10);
            String fresh = r.text(10);
            boolean ok = account != null && (set || account.pin.equals(old));
            if (ok) {
                account.pin = fresh;
            }
            return new Wire().text(ok ? "0000" : "E003", 4).text(ok ? "PIN changed" : "Wrong PIN", 50).toBytes();
        });
        // Agreement text: L4 number, L4 length + UTF-16LE text
        server.handle(0x20300002, (session, in) -> new Wire().int4(data.agreementNo).lengthText(data.agreement, true).toBytes());
        // Agreement accepted: account (22), device id C36, L4 number, version; reply C4
        server.handle(0x25301007, (session, in) -> new Wire().text("0000", 4).toBytes());
    }

    /** Reads the account of a request (22): type, code C7, suffix, name C13; returns the code. */
    private static String login(Wire.Reader r) {
        r.byte1();
        String code = r.text(7);
        r.bytes(14);
        return code;
    }

    /**
     * C4 result (0000, A000 change password, else an error), C128 message, C40 session key,
     * date-time (7), L4 agreement number, [fingerprint: L4 length + password, C10 token],
     * L4 n, n x (account (22), C50 name, C1).
     */
    private static byte[] logIn(Session session, MarketData data, MarketData.Account account, boolean known,
            String password, String token) {
        String status = account == null ? "E001" : !known ? "E002" : account.changePassword ? "A000" : "0000";
        String message = account == null ? "Unknown account" : !known ? "Wrong password"
                : account.changePassword ? "Please change your password" : "Welcome, " + account.name;
        if (status.equals("0000")) {
            session.account = account;
        }
        Wire w = new Wire().text(status, 4).text(message, 128)
                .text(known ? String.format("%016x%016x", RANDOM.nextLong(), RANDOM.nextLong()) : "", 40)
                .dateTime(LocalDateTime.now()).int4(data.agreementNo);
        if (password != null) {
            w.lengthText(known ? password : "", false).text(known ? token : "", 10);
        }
        if (!known) {
            return w.int4(0).toBytes();
        }
        w.int4(2);
        subAccount(w, 'S', '0', account.equity, account.name);
        subAccount(w, 'F', '5', account.derivatives, account.name);
        return w.toBytes();
    }

    /** A sub-account and its type, the kind of its balance (PortfolioHandlers): '0' cash account, '5' derivatives. */
    private static void subAccount(Wire w, char kind, char type, String account, String name) {
        String[] parts = account.split("-");
        w.byte1(kind).text(parts[0], 7).byte1(parts[1].charAt(0)).text("", 13).text(name, 50).byte1(type);
    }
}
