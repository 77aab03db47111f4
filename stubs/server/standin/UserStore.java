/*
 * Stand-in server (see EventServer): stands in for the event server's accounts - the attendee
 * accounts and their synced user profiles (login, sync, logout, registration, message delivery),
 * the per-event app passwords and the apps' download credentials. Accounts come from text files
 * in the data folder; registrations, sessions and profile rows live in memory while it runs.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class UserStore {
    /** Error codes of the user-profile interface (formats.md, "User profile & network"). */
    static final int UNKNOWN_USER = 1001, WRONG_PASSWORD = 1002, NOT_SET = 1003, INACTIVE = 1004, AUTH = 1005,
            BAD_TIME = 1011, SERVER = 1035;
    static final int QUERY_RATE = 60;

    /** A failed request: the code and message the reply carries. */
    static final class Failure extends Exception {
        final String code;

        Failure(Object code, String message) {
            super(message);
            this.code = String.valueOf(code);
        }
    }

    private static final class User {
        String username, password, userid, first, last, state, image;
    }

    private static final class Item {
        String table, type, tid, idx, val, perm, oper, writer;
        long ts, serverTs;

        String key() {
            return table + "\u0000" + type + "\u0000" + tid + "\u0000" + idx;
        }

        Map<String, Object> json() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("table", table);
            m.put("type", type);
            m.put("tid", tid);
            m.put("idx", idx);
            m.put("val", val);
            m.put("perm", perm);
            m.put("oper", oper);
            m.put("ts", String.valueOf(ts));
            return m;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();      // by lower-case user name
    private final Map<String, String> sessions = new HashMap<>();        // session -> userid
    private final Map<String, Map<String, Item>> profiles = new HashMap<>(); // userid -> rows
    private final Map<String, String> appAuthIds = new HashMap<>();      // app confid -> auth id
    private final List<String[]> appPasswords = new ArrayList<>();       // confid, key, password
    private final Map<String, List<String>> registrations = new HashMap<>(); // userid -> registered sessions
    private final SecureRandom random = new SecureRandom();

    UserStore(Path dataDir) throws IOException {
        for (String[] f : lines(dataDir.resolve("users.txt"), 7)) {
            User u = new User();
            u.username = f[0];
            u.password = f[1];
            u.userid = f[2];
            u.first = f[3];
            u.last = f[4];
            u.state = f[5];
            u.image = f[6];
            users.put(u.username.toLowerCase(), u);
        }
        for (String[] f : lines(dataDir.resolve("apps.txt"), 2)) appAuthIds.put(f[0], f[1]);
        appPasswords.addAll(lines(dataDir.resolve("apppasswords.txt"), 3));
        for (String[] f : lines(dataDir.resolve("registrations.txt"), 2)) registrations.put(f[0], List.of(f[1].split(",")));
    }

    /** The '|'-separated lines of a data file, without blank lines and '#' comments. */
    static List<String[]> lines(Path file, int fields) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            if (f.length != fields) throw new IOException(file + ": expected " + fields + " fields: " + line);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            out.add(f);
        }
        return out;
    }

    static String sha1(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Download credentials of an app: user = its confid, password = SHA-1 hex of "confid:authid". */
    synchronized boolean downloadAuth(String user, String pass) {
        String authId = user == null ? null : appAuthIds.get(user);
        return authId != null && sha1(user + ":" + authId).equals(pass);
    }

    synchronized boolean appPassword(String confid, String key, String pass) {
        for (String[] p : appPasswords)
            if (p[0].equals(confid) && p[1].equals(key) && p[2].equals(pass)) return true;
        return false;
    }

    /** An active account with this user name and password. */
    synchronized boolean account(String username, String password) {
        User u = username == null ? null : users.get(username.trim().toLowerCase());
        return u != null && "active".equals(u.state) && u.password.equals(password);
    }

    private static void checkTime(String time) throws Failure {
        try {
            if (time != null && !time.isEmpty() && Math.abs(Long.parseLong(time) - now()) > 3600)
                throw new Failure(BAD_TIME, "The device time is more than an hour off");
        } catch (NumberFormatException e) {
            throw new Failure(BAD_TIME, "Bad device time " + time);
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    synchronized Map<String, Object> login(String username, String password, String time) throws Failure {
        if (username == null || password == null || username.trim().isEmpty() || password.isEmpty())
            throw new Failure(NOT_SET, "Username or password not set");
        checkTime(time);
        User u = users.get(username.trim().toLowerCase());
        if (u == null) throw new Failure(UNKNOWN_USER, "Unknown user " + username);
        if (!"active".equals(u.state)) throw new Failure(INACTIVE, "Account not active");
        if (!u.password.equals(password)) throw new Failure(WRONG_PASSWORD, "Wrong password");
        return session(u);
    }

    /** The sign-in stand-in's token for an account: sha1hex("<service>:<user name>"). */
    static String ssoToken(String service, String username) {
        return sha1(service + ":" + username.trim().toLowerCase());
    }

    /** SSO login: the token URL <service>://host/<service>.php?token=<ssoToken> of an active account. */
    synchronized Map<String, Object> loginToken(String service, String tokenUrl, String time) throws Failure {
        checkTime(time);
        String token = tokenUrl == null ? "" : tokenUrl.replaceAll("^.*[?&]token=([0-9a-f]+).*$", "$1");
        for (User u : users.values()) {
            if (ssoToken(service, u.username).equals(token)) {
                if (!"active".equals(u.state)) throw new Failure(INACTIVE, "Account not active");
                return session(u);
            }
        }
        throw new Failure(AUTH, "Invalid sign-in token");
    }

    private Map<String, Object> session(User u) {
        byte[] token = new byte[16];
        random.nextBytes(token);
        StringBuilder session = new StringBuilder();
        for (byte b : token) session.append(String.format("%02x", b));
        sessions.put(session.toString(), u.userid);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("userid", u.userid);
        m.put("session", session.toString());
        m.put("query_rate", QUERY_RATE);
        m.put("first", u.first);
        m.put("last", u.last);
        return m;
    }

    private String sessionUser(String userid, String session) throws Failure {
        String owner = session == null ? null : sessions.get(session);
        if (owner == null || !owner.equals(userid)) throw new Failure(AUTH, "Session invalid or expired");
        return owner;
    }

    /** The sessions an attendee registered for: the logged-in user (userid, session) or by user name and password. */
    synchronized List<String> registered(String userid, String session, String username, String password) throws Failure {
        if (session == null) {
            if (username == null || password == null || username.trim().isEmpty()) throw new Failure(NOT_SET, "Username or password not set");
            User u = users.get(username.trim().toLowerCase());
            if (u == null) throw new Failure(UNKNOWN_USER, "Unknown user " + username);
            if (!u.password.equals(password)) throw new Failure(WRONG_PASSWORD, "Wrong password");
            userid = u.userid;
        } else {
            sessionUser(userid, session);
        }
        return registrations.getOrDefault(userid, List.of());
    }

    synchronized Map<String, Object> logout(String userid, String session) throws Failure {
        sessionUser(userid, session);
        sessions.remove(session);
        return new LinkedHashMap<>();
    }

    /**
     * Stores the rows the device sends (a message row message/to/<userid> is also delivered to that
     * user as message/from/<sender> with perm nfrom) and answers with this user's rows changed since
     * 'since' that came from elsewhere; mode disc adds the attendee directory and the messages other
     * users sent to this user (messaging rows: userid = sender, eptable message, tid = receiver).
     */
    synchronized Map<String, Object> sync(String userid, String session, String mode, String since, String items,
                                          String uid, String time) throws Failure {
        sessionUser(userid, session);
        checkTime(time);
        long sinceTs;
        try {
            sinceTs = since == null || since.isEmpty() ? 0 : Long.parseLong(since);
        } catch (NumberFormatException e) {
            throw new Failure(SERVER, "Bad since " + since);
        }
        long now = now();
        String writer = uid == null ? "" : uid;
        if (items != null && !items.trim().isEmpty()) {
            Object parsed;
            try {
                parsed = Json.parse(items);
            } catch (IllegalArgumentException e) {
                throw new Failure(SERVER, "items is not JSON: " + e.getMessage());
            }
            if (!(parsed instanceof List)) throw new Failure(SERVER, "items is not a JSON array");
            for (Object o : (List<?>) parsed) {
                if (!(o instanceof Map)) throw new Failure(SERVER, "an item is not a JSON object");
                Item it = item((Map<?, ?>) o, writer, now);
                if ("system".equals(it.perm)) continue;
                put(userid, it);
                if ("message".equals(it.table) && "to".equals(it.type) && isUser(it.tid)) {
                    Item in = new Item();
                    in.table = "message";
                    in.type = "from";
                    in.tid = userid;
                    in.idx = it.idx;
                    in.val = it.val;
                    in.perm = "nfrom";
                    in.oper = it.oper;
                    in.ts = it.ts;
                    in.serverTs = now;
                    in.writer = "server";
                    put(it.tid, in);
                }
            }
        }
        List<Object> changed = new ArrayList<>();
        for (Item it : profile(userid).values())
            if (it.serverTs > sinceTs && !it.writer.equals(writer)) changed.add(it.json());
        Map<String, Object> m = new LinkedHashMap<>();
        // Rows stored during this second are sent again next time rather than missed.
        m.put("ts", String.valueOf(now - 1));
        m.put("query_rate", QUERY_RATE);
        m.put("items", changed);
        if ("disc".equals(mode)) {
            List<Object> directory = new ArrayList<>(), messaging = new ArrayList<>();
            for (User u : users.values()) {
                if (!"active".equals(u.state)) continue;
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("userid", u.userid);
                d.put("first", u.first);
                d.put("last", u.last);
                d.put("image", profileValue(u.userid, "photo", u.image));
                d.put("name", (u.first + " " + u.last).trim());
                d.put("state", profileValue(u.userid, "state", "avail"));
                directory.add(d);
                if (u.userid.equals(userid)) continue;
                for (Item it : profile(u.userid).values()) {
                    if (!"message".equals(it.table) || !"to".equals(it.type) || !userid.equals(it.tid) || !"store".equals(it.oper)) continue;
                    Map<String, Object> r = new LinkedHashMap<>();
                    r.put("userid", u.userid);
                    r.put("eptable", "message");
                    r.put("tid", it.tid);
                    r.put("ts", String.valueOf(it.ts));
                    r.put("val", it.val);
                    messaging.add(r);
                }
            }
            m.put("users", directory);
            m.put("messaging", messaging);
        }
        return m;
    }

    private boolean isUser(String userid) {
        for (User u : users.values()) if (u.userid.equals(userid)) return true;
        return false;
    }

    private static Item item(Map<?, ?> o, String writer, long now) throws Failure {
        Item it = new Item();
        it.table = str(o, "table");
        it.type = str(o, "type");
        it.tid = str(o, "tid");
        it.idx = str(o, "idx");
        it.val = str(o, "val");
        it.perm = str(o, "perm");
        it.oper = str(o, "oper").isEmpty() ? "store" : str(o, "oper");
        try {
            it.ts = str(o, "ts").isEmpty() ? now : Long.parseLong(str(o, "ts"));
        } catch (NumberFormatException e) {
            throw new Failure(SERVER, "Bad item ts " + o.get("ts"));
        }
        it.serverTs = now;
        it.writer = writer;
        return it;
    }

    private static String str(Map<?, ?> o, String k) {
        Object v = o.get(k);
        return v == null ? "" : v instanceof Double && (Double) v == Math.rint((Double) v) ? String.valueOf(((Double) v).longValue()) : v.toString();
    }

    private Map<String, Item> profile(String userid) {
        return profiles.computeIfAbsent(userid, k -> new LinkedHashMap<>());
    }

    private void put(String userid, Item it) {
        Map<String, Item> p = profile(userid);
        p.remove(it.key());
        p.put(it.key(), it);
    }

    /** A user's profile row user/profile/<tid> (their photo, their visibility state "avail" or "hide"). */
    private String profileValue(String userid, String tid, String dflt) {
        for (Item it : profile(userid).values())
            if ("user".equals(it.table) && "profile".equals(it.type) && tid.equals(it.tid) && "store".equals(it.oper)) return it.val;
        return dflt;
    }

    /** Registers an attendee; returns the new user id. Failure codes are the registration errors. */
    synchronized String register(String confid, String eventConfid, String first, String last, String username,
                                 String password, String password2) throws Failure {
        if (confid == null || !confid.equals(eventConfid)) throw new Failure("INVALID_ID", "Unknown event " + confid);
        if (empty(first) || empty(last) || empty(username) || empty(password) || password2 == null)
            throw new Failure("INVALID_FORM", "Please fill in every field");
        if (!username.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Failure("INVALID_EMAIL", "Not an email address: " + username);
        if (users.containsKey(username.trim().toLowerCase())) throw new Failure("EMAIL_ALREADY_REGISTERED", username + " is already registered");
        if (!password.equals(password2)) throw new Failure("PASSWORDS_DO_NOT_MATCH", "The passwords do not match");
        User u = new User();
        u.username = username.trim();
        u.password = password;
        u.first = first.trim();
        u.last = last.trim();
        u.state = "active";
        u.image = "";
        int n = users.size() + 1;
        while (isUser("r" + n)) n++;
        u.userid = "r" + n;
        users.put(u.username.toLowerCase(), u);
        return u.userid;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
