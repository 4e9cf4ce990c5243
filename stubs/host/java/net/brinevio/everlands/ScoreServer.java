package net.brinevio.everlands;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the game's score server (https://scores.example in FacebookSession2) for the
 * launcher and the tests: a plain HTTP server on 127.0.0.1 that reads requests in the form
 * RequestSigner writes them and answers each path in the form FacebookSession2 reads, from what it
 * was sent and what it holds (agents and their best score per mode, friends, news). Its
 * /auth/session reply cannot carry a valid signature, so the game refuses that login; a session
 * opened here and written to save slot 3 stands for a login made on an earlier run.
 * Under /graph it also stands in for Facebook's Graph API (https://graph.facebook.com in
 * GraphRequester): GET /me and POST /{id}/feed, for the accounts that it is given.
 */
public final class ScoreServer {

    /** The build signature under which FacebookSession2 keeps a saved session token. */
    static final String BUILD = "EverlandsUniversalHD-Android-1.18.4";

    /** Periods by scope: 0 a day, 1 a week, 2 a month; any other scope (3, or none) is all time. */
    private static final long[] PERIODS = { 86400000L, 7 * 86400000L, 30 * 86400000L };

    /** A player: session token, id, name, Facebook uid, and the best score per mode with its time. */
    private static final class Agent {
        String session, id, name, udid, facebook;
        boolean friend;
        final int[] best = new int[4];
        final long[] when = new long[4];
    }

    /** Ends a request with an HTTP error status. */
    private static final class Refused extends Exception {
        final int status;

        Refused(int status) {
            this.status = status;
        }
    }

    private final HttpServer http;
    private final Map<String, Agent> agents = new LinkedHashMap<>();
    private final List<JSONObject> news = new ArrayList<>();
    private int logins;
    private final List<String> renames = new ArrayList<>();
    /** Graph accounts by access token, each its profile {id, name, first_name}. */
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    /** Graph posts: the fields as sent, with the feed's owner (to), the poster (from) and the post's id. */
    private final List<JSONObject> posts = new ArrayList<>();

    private ScoreServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.createContext("/graph", this::graph);
        http.start();
    }

    /**
     * Starts a stand-in on a free port and points the game at it (system properties
     * everlands.scores, and everlands.graph for the Graph API).
     */
    public static ScoreServer start() throws IOException {
        ScoreServer server = new ScoreServer();
        System.setProperty("everlands.scores", server.url());
        System.setProperty("everlands.graph", server.url() + "/graph");
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** A new agent with the given name; returns the session token the server then accepts. */
    public synchronized String openSession(String name) {
        Agent a = new Agent();
        a.session = UUID.randomUUID().toString();
        a.id = String.valueOf(agents.size() + 1);
        a.name = name;
        agents.put(a.session, a);
        return a.session;
    }

    /** A friend of every player (an agent linked to the Facebook uid); returns its session token. */
    public synchronized String addFriend(String uid, String name) {
        Agent a = agents.get(openSession(name));
        a.facebook = uid;
        a.friend = true;
        return a.session;
    }

    /** Records a score made at the given time (ms); an agent keeps its best per mode (0 to 3). */
    public synchronized void addScore(String session, int mode, int value, long time) {
        Agent a = agents.get(session);
        if (value > a.best[mode]) {
            a.best[mode] = value;
            a.when[mode] = time;
        }
    }

    /** A news item posted at the given time (ms); link and picture may be null. Replies list the newest first. */
    public synchronized void addNews(String title, String message, String link, String picture, long time) {
        try {
            news.add(new JSONObject().put("title", title).put("message", message).put("link", link)
                    .put("picture", picture).put("posted", time));
            news.sort((a, b) -> Long.compare(b.optLong("posted"), a.optLong("posted")));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A Graph account, reached with the given access token. */
    public synchronized void addAccount(String token, String id, String name, String firstName) {
        try {
            accounts.put(token, new JSONObject().put("id", id).put("name", name).put("first_name", firstName));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The posts made through POST /graph/{id}/feed, in order. */
    public synchronized List<JSONObject> posts() {
        return new ArrayList<>(posts);
    }

    /** The names agents were given through POST /me/agent, in order. */
    public synchronized List<String> renames() {
        return new ArrayList<>(renames);
    }

    /** How many /auth/session requests were read and answered. */
    public synchronized int logins() {
        return logins;
    }

    /**
     * Writes save slot 3 as FacebookSession2.saveState does after a login, inside SaveStore's
     * header (u16 0xFACE, u16 size, i32 CRC32 of bytes 8..size, u8 3): version 1, the four pending
     * scores, the build signature, the session, expiry 0, id, name, location, last sync 0, state 0.
     */
    public static void writeSession(File filesDir, String session, String name, int pendingScore) throws IOException {
        ByteStream out = new ByteStream(1024);
        out.skip(8);
        out.writeByte(3);
        out.writeByte(1);
        out.writeInts(new int[] { pendingScore, 0, 0, 0 });
        out.writeString(BUILD);
        out.writeString(session);
        out.writeLong(0);
        out.writeString(null);
        out.writeString(name);
        out.writeString(null);
        out.writeLong(0);
        out.writeByte(0);
        int size = out.getPosition();
        CRC32 crc = new CRC32();
        crc.update(out.getData(), 8, size - 8);
        out.reset();
        out.writeShort(0xFACE);
        out.writeShort(size);
        out.writeInt((int) crc.getValue());
        filesDir.mkdirs();
        Files.write(new File(filesDir, "3").toPath(), out.getData());
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String reply = null;
        try {
            JSONObject args = read(ex);
            synchronized (this) {
                reply = answer(ex.getRequestMethod(), ex.getRequestURI().getPath(), args);
            }
        } catch (Refused e) {
            status = e.status;
        } catch (JSONException | RuntimeException e) {
            status = 400;
        }
        send(ex, status, reply);
    }

    /**
     * Graph: GET /me answers the profile of the account whose access_token is sent; POST
     * /{id}/feed ("me" for that account) keeps the post and answers its new id; an unknown token
     * gets Graph's error object, with status 400.
     */
    private void graph(HttpExchange ex) throws IOException {
        boolean post = "POST".equals(ex.getRequestMethod());
        String form = post ? new String(ex.getRequestBody().readAllBytes(), UTF_8) : ex.getRequestURI().getRawQuery();
        String path = ex.getRequestURI().getPath().substring("/graph".length());
        int status = 200;
        String reply = null;
        try {
            JSONObject args = new JSONObject();
            for (String pair : String.valueOf(form).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    args.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
                }
            }
            synchronized (this) {
                JSONObject me = accounts.get(args.optString("access_token"));
                if (me == null) {
                    status = 400;
                    // Graph's error object also carries a numeric code (190 for a bad token); this
                    // one has only type and message.
                    reply = new JSONObject().put("error", new JSONObject().put("type", "OAuthException")
                            .put("message", "Error validating access token.")).toString();
                } else if (!post && path.equals("/me")) {
                    reply = me.toString();
                } else if (post && path.matches("/[^/]+/feed")) {
                    String to = path.substring(1, path.length() - "/feed".length());
                    args.remove("format");
                    args.remove("access_token");
                    args.put("to", to.equals("me") ? me.getString("id") : to).put("from", me.getString("id"))
                            .put("id", me.getString("id") + "_" + (posts.size() + 1));
                    posts.add(args);
                    reply = new JSONObject().put("id", args.getString("id")).toString();
                } else {
                    status = 404;
                }
            }
        } catch (JSONException e) {
            status = 400;
        }
        send(ex, status, reply);
    }

    private static void send(HttpExchange ex, int status, String reply) throws IOException {
        byte[] body = reply == null ? new byte[0] : reply.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The pairs of the one parameter sc = B64URL(X) "." B64URL(HMAC-SHA1(udid, X)), X the XORed JSON. */
    private static JSONObject read(HttpExchange ex) throws IOException, JSONException, Refused {
        boolean post = "POST".equals(ex.getRequestMethod());
        String form = post ? new String(ex.getRequestBody().readAllBytes(), UTF_8) : ex.getRequestURI().getRawQuery();
        return decode(form);
    }

    /** Reads the sc parameter of a form or query string as every request is read (also for unit tests). */
    static JSONObject decode(String form) throws JSONException, Refused {
        String sc = null;
        for (String pair : String.valueOf(form).split("&")) {
            if (pair.startsWith("sc=")) {
                sc = URLDecoder.decode(pair.substring(3), UTF_8);
            }
        }
        int dot = sc == null ? -1 : sc.indexOf('.');
        if (dot < 0) {
            throw new Refused(400);
        }
        byte[] x = Base64.getUrlDecoder().decode(sc.substring(0, dot));
        byte[] mac = Base64.getUrlDecoder().decode(sc.substring(dot + 1));
        JSONObject args = new JSONObject(new String(xor(x.clone()), UTF_8));
        // The HMAC key is the udid, which only the login sends; other requests cannot be checked.
        if (args.has("udid") && !MessageDigest.isEqual(mac, hmac(args.getString("udid"), x))) {
            throw new Refused(403);
        }
        return args;
    }

    private String answer(String method, String path, JSONObject args) throws JSONException, Refused {
        if (path.equals("/auth/session")) {
            return login(args);
        }
        Agent me = agents.get(args.optString("session"));
        if (me == null) {
            throw new Refused(401);
        }
        boolean post = method.equals("POST");
        if (post && path.equals("/me/agent")) {
            if (args.has("name")) {
                String name = args.getString("name");
                for (Agent a : agents.values()) {
                    if (a != me && a.name.equalsIgnoreCase(name)) {
                        throw new Refused(409);
                    }
                }
                me.name = name;
                renames.add(name);
            }
            if (args.has("facebook")) {
                me.facebook = args.getString("facebook");
            }
            return null;
        }
        if (post && path.equals("/me/leaderboard")) {
            addScore(me.session, mode(args), args.getInt("value"), System.currentTimeMillis());
            return null;
        }
        if (!post && path.equals("/me/leaderboard")) {
            return leaderboard(me, args);
        }
        if (!post && path.equals("/me/friends")) {
            return friends(me, args);
        }
        if (!post && path.equals("/me/news")) {
            JSONArray rows = new JSONArray();
            for (JSONObject item : news) {
                rows.put(new JSONObject().put("time", age(item.getLong("posted"))).put("link", item.opt("link"))
                        .put("title", item.get("title")).put("message", item.get("message"))
                        .put("picture", item.opt("picture")));
            }
            return rows.toString();
        }
        throw new Refused(404);
    }

    /**
     * Opens a session for the device and answers in the signed form Y "." signature. A valid
     * signature needs the maker's private key, which does not exist here: the signature part is
     * 64 zero bytes (the length of the game's RSA-512 key), so the game's check refuses the reply.
     */
    private String login(JSONObject args) throws JSONException {
        Agent a = agents.get(openSession("Agent " + (agents.size() + 1)));
        a.udid = args.getString("udid");
        logins++;
        JSONObject y = new JSONObject().put("session", a.session).put("id", a.id).put("name", a.name)
                .put("nonce", args.getString("nonce"));
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString(xor(y.toString().getBytes(UTF_8))) + "." + b64.encodeToString(new byte[64]);
    }

    /** Rows {me,time,rank,score,name} of the mode ranked by score, the first limit (10) and the caller's own. */
    private String leaderboard(Agent me, JSONObject args) throws JSONException, Refused {
        int mode = mode(args);
        int limit = args.optInt("limit", 10);
        List<Agent> ranked = ranked(new ArrayList<>(agents.values()), mode, args);
        JSONArray rows = new JSONArray();
        for (int i = 0; i < ranked.size(); i++) {
            Agent a = ranked.get(i);
            if (i < limit || a == me) {
                rows.put(new JSONObject().put("me", a == me ? 1 : 0).put("time", age(a.when[mode])).put("rank", i)
                        .put("score", a.best[mode]).put("name", a.name));
            }
        }
        return rows.toString();
    }

    /** Rows {uid,name,time,score} of the friends and the caller once linked; filter=top10 ranks them. */
    private String friends(Agent me, JSONObject args) throws JSONException, Refused {
        int mode = mode(args);
        List<Agent> list = new ArrayList<>();
        for (Agent a : agents.values()) {
            if (a.friend || a == me && a.facebook != null) {
                list.add(a);
            }
        }
        if ("top10".equals(args.optString("filter"))) {
            list = ranked(list, mode, args);
            list = list.subList(0, Math.min(10, list.size()));
        }
        JSONArray rows = new JSONArray();
        for (Agent a : list) {
            rows.put(new JSONObject().put("uid", a.facebook).put("name", a.name).put("time", age(a.when[mode]))
                    .put("score", a.best[mode]));
        }
        return rows.toString();
    }

    /** The agents with a score in the mode inside the scope's period, best first. */
    private static List<Agent> ranked(List<Agent> list, int mode, JSONObject args) {
        int scope = args.optInt("scope", 3);
        long since = scope >= 0 && scope < PERIODS.length ? System.currentTimeMillis() - PERIODS[scope] : 0;
        List<Agent> ranked = new ArrayList<>();
        for (Agent a : list) {
            if (a.best[mode] > 0 && a.when[mode] >= since) {
                ranked.add(a);
            }
        }
        ranked.sort((a, b) -> a.best[mode] != b.best[mode] ? b.best[mode] - a.best[mode] : Long.compare(a.when[mode], b.when[mode]));
        return ranked;
    }

    private static int mode(JSONObject args) throws Refused {
        int mode = args.optInt("mode", 0);
        if (mode < 0 || mode > 3) {
            throw new Refused(400);
        }
        return mode;
    }

    /** Seconds since the time (ms), as the game reads "time"; 0 for never. */
    private static long age(long time) {
        return time == 0 ? 0 : (System.currentTimeMillis() - time) / 1000;
    }

    /** RequestSigner's keystream: multiply-with-carry words (29943, 15285), low byte first. */
    private static byte[] xor(byte[] data) {
        int w1 = 29943, w2 = 15285;
        for (int i = 0; i < data.length; i++) {
            data[i] ^= (byte) (((w1 << 16) + w2) >> (i & 3) * 8);
            if ((i & 3) == 3) {
                w1 = 36969 * (w1 & 0xFFFF) + (w1 >>> 16);
                w2 = 18000 * (w2 & 0xFFFF) + (w2 >>> 16);
            }
        }
        return data;
    }

    /** HMAC-SHA1 keyed by the udid's chars (low bytes), as RequestSigner keys it. */
    private static byte[] hmac(String udid, byte[] data) {
        byte[] key = new byte[udid.length()];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) udid.charAt(i);
        }
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
