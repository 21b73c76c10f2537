// Stand-in for the app's own backend API (which can't be had): in-memory accounts, matching, chats and messages, run as its own process on 127.0.0.1:80 (http) and :443 (https).
//
// Run: java stubs/api/ApiServer.java [keystore.p12 storepass]
// JDK only. Every request is an application/x-www-form-urlencoded POST; answers are HTTP 200 JSON
// {"response": "...", "content": {...}}. The API answers over https only; path /admin (loopback
// only, no hash) drives the test setup, and its "outage" makes the next answers an HTML error page.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {

    // ---- data ----

    static final class User {
        String id, username, password, email, languageId, tz, firebaseEmail, firebasePassword, tsInsert;
        int gender, avatar, paid, paidEnd;
        boolean banned;
    }

    static final class Message {
        String id, userId, message, picture, voice, voiceTime, time;
        int type;
        long ms;
    }

    static final class Chat {
        String id;
        User a, b;
        long created;
        final Set<String> confirmed = new HashSet<>();
        boolean started, hidden, cancelled, expired;
        int isChat;
        String stoppedBy = "";
        final List<Message> messages = new ArrayList<>();
        final Map<String, Integer> read = new HashMap<>();

        boolean holds(String userId) { return a.id.equals(userId) || b.id.equals(userId); }
        User partner(String userId) { return a.id.equals(userId) ? b : a; }
        boolean bothConfirmed() { return confirmed.contains(a.id) && confirmed.contains(b.id); }
        long lastActivity() { return messages.isEmpty() ? created : messages.get(messages.size() - 1).ms; }
    }

    static final class Waiting {
        User user;
        int filter;
        long lastPoll;
    }

    static final Object LOCK = new Object();
    static final Map<String, User> users = new LinkedHashMap<>();
    static final Map<String, Chat> chats = new LinkedHashMap<>();
    static final Map<String, Chat> pending = new HashMap<>();      // user id -> its pending match
    static final Map<String, Waiting> queue = new LinkedHashMap<>(); // user id -> queue entry, oldest first
    static final List<Map<String, Object>> feedbacks = new ArrayList<>();
    static int nextUserId, nextChatId, nextMessageId;
    static String receipts, requiredVersion;
    static int matchTimeout, outages;

    static final SecureRandom RANDOM = new SecureRandom();
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    static final Pattern PHONE = Pattern.compile("\\d(?:[ .\\-]?\\d){6,}");
    static final List<String> BAD_WORDS = List.of("sex", "porn", "fuck", "nude", "xxx");
    static final long QUEUE_STALE_MS = 10_000;

    static void reset() {
        users.clear();
        chats.clear();
        pending.clear();
        queue.clear();
        feedbacks.clear();
        nextUserId = 1;
        nextChatId = 1;
        nextMessageId = 1;
        receipts = "refuse";
        requiredVersion = "1.0";
        matchTimeout = 30;
        outages = 0;
    }

    // ---- server ----

    public static void main(String[] args) throws Exception {
        reset();
        ExecutorService pool = Executors.newFixedThreadPool(8);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", ApiServer::handle);
        http.setExecutor(pool);
        http.start();
        if (args.length >= 1 && new File(args[0]).isFile()) {
            char[] pass = (args.length >= 2 ? args[1] : "").toCharArray();
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(args[0], pass)));
            https.createContext("/", ApiServer::handle);
            https.setExecutor(pool);
            https.start();
        }
        System.out.println("ApiServer ready");
        System.out.flush();
    }

    /** TLS context serving the first key entry of the PKCS12 keystore. */
    static SSLContext sslContext(String path, char[] pass) throws Exception {
        KeyStore all = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            all.load(in, pass);
        }
        KeyStore one = KeyStore.getInstance("PKCS12");
        one.load(null, pass);
        for (Enumeration<String> e = all.aliases(); e.hasMoreElements(); ) {
            String alias = e.nextElement();
            if (all.isKeyEntry(alias)) {
                one.setKeyEntry(alias, all.getKey(alias, pass), pass, all.getCertificateChain(alias));
                break;
            }
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(one, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static void handle(HttpExchange ex) {
        try (ex) {
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            Map<String, Object> answer;
            synchronized (LOCK) {
                if (ex.getRequestURI().getPath().equals("/admin")) {
                    answer = ex.getRemoteAddress().getAddress().isLoopbackAddress() ? admin(p) : reply("error");
                } else if (!(ex instanceof HttpsExchange)) {
                    answer = reply("error");
                } else if (outages > 0) {
                    outages--;
                    answer = null;
                } else if (!hash(p).equals(p.getOrDefault("hash", ""))) {
                    answer = reply("badhash");
                } else {
                    answer = api(p);
                }
            }
            byte[] body = (answer == null ? "<html><body>502 Bad Gateway</body></html>" : json(answer)).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", answer == null ? "text/html" : "application/json");
            ex.sendResponseHeaders(answer == null ? 502 : 200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** SHA-256 hex of "k1=v1&k2=v2..." over all params but hash, sorted by key. */
    static String hash(Map<String, String> p) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
            if (e.getKey().equals("hash")) continue;
            if (sb.length() > 0) sb.append('&');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        byte[] d = MessageDigest.getInstance("SHA-256").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte x : d) hex.append(String.format("%02x", x));
        return hex.toString();
    }

    // ---- admin ----

    static Map<String, Object> admin(Map<String, String> p) {
        switch (p.getOrDefault("action", "")) {
            case "reset":
                reset();
                break;
            case "ban":
                User u = byUsername(p.getOrDefault("username", ""));
                if (u == null) return reply("error");
                u.banned = true;
                queue.remove(u.id);
                break;
            case "receipts":
                String state = p.getOrDefault("state", "refuse");
                receipts = state.equals("valid") || state.equals("expired") ? state : "refuse";
                break;
            case "version":
                requiredVersion = p.getOrDefault("version", "1.0");
                break;
            case "timeout":
                matchTimeout = toInt(p.get("seconds"), 30);
                break;
            case "outage":
                outages = toInt(p.get("answers"), 1);
                break;
            case "feedbacks":
                return reply("success", map("feedbacks", new ArrayList<>(feedbacks)));
            default:
                return reply("error");
        }
        return reply("success");
    }

    // ---- app actions ----

    static Map<String, Object> api(Map<String, String> p) {
        String action = p.getOrDefault("action", "");
        switch (action) {
            case "signup": return signup(p);
            case "login": return login(p);
            case "recover": return recover(p);
            case "feedback": return feedback(p);
            case "version": return reply("success", map("version", requiredVersion));
            case "profile": case "delete": case "set_chat": case "purchaseandroid": case "match": case "confirm":
            case "stop_match": case "stop_conversation": case "get_chats": case "get_messages": case "send_message":
                break;
            default:
                return reply("error");
        }
        User u = users.get(p.getOrDefault("id", ""));
        if (u == null || !u.password.equals(p.getOrDefault("password", ""))) return reply("autherror");
        if (u.banned) return reply("banned");
        switch (action) {
            case "profile": return profile(u, p);
            case "delete": return delete(u);
            case "set_chat": return setChat(u, p);
            case "purchaseandroid": return purchase(u, p);
            case "match": return match(u, p);
            case "confirm": return confirm(u, p);
            case "stop_match": return stopMatch(u);
            case "stop_conversation": return stopConversation(u, p);
            case "get_chats": return getChats(u);
            case "get_messages": return getMessages(u, p);
            default: return sendMessage(u, p);
        }
    }

    static Map<String, Object> signup(Map<String, String> p) {
        String username = p.getOrDefault("username", "").trim();
        String password = p.getOrDefault("newpassword", "");
        if (password.isEmpty()) password = p.getOrDefault("password", "");
        int gender = toInt(p.get("gender"), 0);
        if (username.length() < 6 || password.length() < 6 || (gender != 1 && gender != 2)) return reply("error");
        if (byUsername(username) != null) return reply("dupusername");
        if (explicit(username)) return reply("explicit");
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        u.username = username;
        u.password = password;
        u.email = p.getOrDefault("email", "").trim();
        u.gender = gender;
        u.avatar = toInt(p.get("avatar"), 0);
        u.languageId = p.getOrDefault("language_id", "");
        u.tz = p.getOrDefault("tz", "");
        u.firebaseEmail = username.toLowerCase() + "@users.api.example";
        u.firebasePassword = String.format("%016x", RANDOM.nextLong());
        u.tsInsert = now();
        users.put(u.id, u);
        return reply("success", profileContent(u));
    }

    static boolean explicit(String username) {
        String lower = username.toLowerCase();
        if (lower.contains("@") || PHONE.matcher(lower).find()) return true;
        for (String w : BAD_WORDS) if (lower.contains(w)) return true;
        return false;
    }

    static Map<String, Object> login(Map<String, String> p) {
        User u = byUsername(p.getOrDefault("username", "").trim());
        if (u != null && u.banned) return reply("banned");
        if (u == null || !u.password.equals(p.getOrDefault("password", ""))) return reply("error");
        return reply("success", profileContent(u));
    }

    static Map<String, Object> profile(User u, Map<String, String> p) {
        String np = p.getOrDefault("newpassword", "");
        if (!np.isEmpty() && np.length() < 6) return reply("error");
        if (!np.isEmpty()) u.password = np;
        if (p.containsKey("email")) u.email = p.get("email").trim();
        u.avatar = toInt(p.get("avatar"), u.avatar);
        return reply("success", map("id", u.id, "username", u.username, "email", u.email, "gender", u.gender, "avatar", u.avatar));
    }

    static Map<String, Object> delete(User u) {
        users.remove(u.id);
        queue.remove(u.id);
        Chat m = pending.remove(u.id);
        if (m != null && !m.started) cancel(m);
        for (Chat c : chats.values()) if (c.holds(u.id)) c.stoppedBy = u.id;
        return reply("success");
    }

    static Map<String, Object> recover(Map<String, String> p) {
        String email = p.getOrDefault("email", "").trim();
        for (User u : users.values()) {
            if (!email.isEmpty() && u.email.equalsIgnoreCase(email)) return reply("success");
        }
        return reply("notfound");
    }

    static Map<String, Object> feedback(Map<String, String> p) {
        String id = p.getOrDefault("id", "");
        if (!id.isEmpty()) {
            User u = users.get(id);
            if (u == null || !u.password.equals(p.getOrDefault("password", ""))) return reply("autherror");
        }
        String text = p.getOrDefault("feedback", "").trim();
        if (text.isEmpty()) return reply("error");
        feedbacks.add(map("user_id", id, "feedback", text));
        return reply("success");
    }

    static Map<String, Object> setChat(User u, Map<String, String> p) {
        if (u.paid != 1) return reply("notpaid");
        Chat c = chats.get(p.getOrDefault("chat_id", ""));
        String friend = p.getOrDefault("friend_id", "");
        if (c == null || !c.holds(u.id) || !c.holds(friend) || friend.equals(u.id)) return reply("error");
        c.isChat = 1;
        c.stoppedBy = "";
        return reply("success");
    }

    static Map<String, Object> purchase(User u, Map<String, String> p) {
        if (receipts.equals("refuse")) return reply("invalid");
        if (receipts.equals("expired")) {
            u.paid = 0;
            u.paidEnd = 0;
            return reply("success", map("paid", 0, "paid_end", 0, "expired", "1"));
        }
        String sku = p.getOrDefault("product_type", "").toLowerCase();
        int days = sku.contains("year") || sku.endsWith("3") ? 365 : sku.endsWith("6") || sku.endsWith("2") ? 182 : 30;
        u.paid = 1;
        u.paidEnd = (int) (System.currentTimeMillis() / 1000) + days * 86400;
        return reply("success", map("paid", 1, "paid_end", u.paidEnd, "expired", "0"));
    }

    // ---- matching ----

    static Map<String, Object> match(User u, Map<String, String> p) {
        long now = System.currentTimeMillis();
        Chat m = pending.get(u.id);
        if (m != null) {
            User partner = m.partner(u.id);
            if (m.expired || (!m.bothConfirmed() && now - m.created > matchTimeout * 1000L)) {
                // Each of the two is told on its own next poll
                m.expired = true;
                m.hidden = true;
                pending.remove(u.id);
                return reply("expired");
            }
            if (m.cancelled) {
                pending.remove(u.id);
                return reply("stopped");
            }
            if (m.bothConfirmed()) {
                m.started = true;
                pending.remove(u.id);
                return reply("started", map("user", userObject(partner), "chat", chatObject(m)));
            }
            return reply("matched", map("user", userObject(partner), "chat", chatObject(m)));
        }
        queue.values().removeIf(w -> now - w.lastPoll > QUEUE_STALE_MS);
        Waiting me = queue.computeIfAbsent(u.id, k -> new Waiting());
        me.user = u;
        me.filter = toInt(p.get("filter"), 0);
        me.lastPoll = now;
        for (Waiting v : queue.values()) {
            if (v == me) continue;
            if ((me.filter == 0 || me.filter == v.user.gender) && (v.filter == 0 || v.filter == u.gender)) {
                queue.remove(u.id);
                queue.remove(v.user.id);
                Chat c = new Chat();
                c.id = String.valueOf(nextChatId++);
                c.a = u;
                c.b = v.user;
                c.created = now;
                chats.put(c.id, c);
                pending.put(u.id, c);
                pending.put(v.user.id, c);
                return reply("matched", map("user", userObject(v.user), "chat", chatObject(c)));
            }
        }
        return reply("waiting");
    }

    static Map<String, Object> confirm(User u, Map<String, String> p) {
        Chat c = chats.get(p.getOrDefault("chat_id", ""));
        if (c == null || !c.holds(u.id)) return reply("error");
        c.confirmed.add(u.id);
        if (c.bothConfirmed() && !c.cancelled && !c.hidden) c.started = true;
        return reply("success");
    }

    static Map<String, Object> stopMatch(User u) {
        queue.remove(u.id);
        Chat m = pending.remove(u.id);
        if (m != null && !m.started) cancel(m);
        return reply("success");
    }

    static Map<String, Object> stopConversation(User u, Map<String, String> p) {
        Chat c = chats.get(p.getOrDefault("chat_id", ""));
        if (c == null || !c.holds(u.id)) return reply("error");
        c.stoppedBy = u.id;
        if (toInt(p.get("cancelled"), 0) == 1 || !c.started) {
            pending.remove(u.id, c);
            cancel(c);
        }
        return reply("success");
    }

    /** Cancels a match: the partner's next poll answers "stopped", and the chat no longer shows. */
    static void cancel(Chat c) {
        c.cancelled = true;
        c.hidden = true;
    }

    // ---- chats and messages ----

    static Map<String, Object> getChats(User u) {
        List<Chat> mine = new ArrayList<>();
        for (Chat c : chats.values()) {
            if (c.holds(u.id) && (c.started || c.isChat == 1) && !c.hidden) mine.add(c);
        }
        mine.sort((x, y) -> Long.compare(y.lastActivity(), x.lastActivity()));
        List<Object> out = new ArrayList<>();
        for (Chat c : mine) {
            Message last = c.messages.isEmpty() ? null : c.messages.get(c.messages.size() - 1);
            String text = last == null ? "" : last.type == 1 ? "##-##Picture##-##" : last.type == 2 ? "##-##Audio##-##" : last.message;
            int unread = 0;
            for (int i = c.read.getOrDefault(u.id, 0); i < c.messages.size(); i++) {
                if (!c.messages.get(i).userId.equals(u.id)) unread++;
            }
            out.add(map("user", userObject(c.partner(u.id)), "message", text, "time", last == null ? "" : last.time,
                    "unread", unread, "chat", chatObject(c)));
        }
        return reply("success", map("chats", out));
    }

    static Map<String, Object> getMessages(User u, Map<String, String> p) {
        Chat c = chats.get(p.getOrDefault("chat_id", ""));
        if (c == null || !c.holds(u.id)) return reply("error");
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < c.messages.size(); i++) {
            out.add(messageObject(c, i));
        }
        c.read.put(u.id, c.messages.size());
        return reply("success", map("messages", out, "stopped", c.stoppedBy.isEmpty() ? 0 : 1, "stopped_by", c.stoppedBy));
    }

    static Map<String, Object> sendMessage(User u, Map<String, String> p) {
        Chat c = chats.get(p.getOrDefault("chat_id", ""));
        if (c == null || !c.holds(u.id)) return reply("error");
        if (!c.stoppedBy.isEmpty()) return reply("stopped");
        Message m = new Message();
        m.type = toInt(p.get("type"), 0);
        m.message = p.getOrDefault("message", "");
        m.picture = p.getOrDefault("picture", "");
        m.voice = p.getOrDefault("voice", "");
        m.voiceTime = p.getOrDefault("voiceTime", "");
        boolean ok = m.type == 0 ? !m.message.trim().isEmpty() : m.type == 1 ? !m.picture.isEmpty() : m.type == 2 && !m.voice.isEmpty();
        if (!ok) return reply("error");
        m.id = String.valueOf(nextMessageId++);
        m.userId = u.id;
        m.ms = System.currentTimeMillis();
        m.time = TIME.format(Instant.ofEpochMilli(m.ms));
        c.messages.add(m);
        return reply("success", map("message", messageObject(c, c.messages.size() - 1)));
    }

    // ---- views ----

    static Map<String, Object> profileContent(User u) {
        return map("id", u.id, "username", u.username, "email", u.email, "gender", u.gender, "avatar", u.avatar,
                "language_id", u.languageId, "firebase_email", u.firebaseEmail, "firebase_password", u.firebasePassword,
                "paid", u.paid, "paid_end", u.paidEnd, "blocked", new ArrayList<>(), "ts_insert", u.tsInsert, "rate", 0,
                "admob_app_id_android", "", "admob_banner_android", "", "admob_interstitial_android", "",
                "admob_interstitial_counter", 0, "admob_interstitial_first_counter", 0);
    }

    static Map<String, Object> userObject(User u) {
        return map("id", u.id, "username", u.username, "gender", u.gender, "avatar", u.avatar);
    }

    static Map<String, Object> chatObject(Chat c) {
        return map("id", c.id, "is_chat", c.isChat);
    }

    static Map<String, Object> messageObject(Chat c, int i) {
        Message m = c.messages.get(i);
        boolean showDate = i == 0 || m.ms - c.messages.get(i - 1).ms >= 10 * 60_000L;
        return map("id", m.id, "user_id", m.userId, "type", m.type, "message", m.message, "picture", m.picture,
                "voice", m.voice, "voiceTime", m.voiceTime, "time", m.time, "must_show_date", showDate ? 1 : 0);
    }

    // ---- helpers ----

    static User byUsername(String username) {
        for (User u : users.values()) if (u.username.equalsIgnoreCase(username)) return u;
        return null;
    }

    static String now() {
        return TIME.format(Instant.now());
    }

    static int toInt(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> reply(String response) {
        return map("response", response);
    }

    static Map<String, Object> reply(String response, Map<String, Object> content) {
        return map("response", response, "content", content);
    }

    // ---- JSON writer ----

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    static void write(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Map) {
            sb.append('{');
            Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) o).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<?, ?> e = it.next();
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                if (it.hasNext()) sb.append(',');
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            List<?> l = (List<?>) o;
            for (int i = 0; i < l.size(); i++) {
                if (i > 0) sb.append(',');
                write(sb, l.get(i));
            }
            sb.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else {
            quote(sb, o.toString());
        }
    }

    static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                    else sb.append(ch);
            }
        }
        sb.append('"');
    }
}
