/*
 * Stand-in for the app's own API server (the "api" endpoint APIClient posts to, the ad
 * configuration Ads loads, the update archive of the start-up import and the pictures) in this build:
 * the real server is not part of the project. Test scope only; it runs in the test's JVM on
 * 127.0.0.1, port 8080 when that is free, and keeps its state in memory.
 */
package ru.dalnoto.myrecipes.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Answers POST /api (form parameters with "cmd", JSON replies), GET /ads.json (the file
 * stubs/server/ads.json), GET /update?dt=... (a zip built on each request from the JSON table
 * files in stubs/server/update) and GET /img/KIND/... (the placeholder picture of that kind,
 * stubs/server/img/KIND.png: recipes, avatars, steps). File paths are relative to the working
 * directory, the project root under Maven.
 */
public class ApiServer {
    private static final String ADS_CONFIG_FILE = "stubs/server/ads.json";
    private static final String UPDATE_DIR = "stubs/server/update";
    private static final String IMG_DIR = "stubs/server/img";
    /** The port of the addresses in the seeded settings and the sample content's pictures. */
    private static final int SEEDED_PORT = 8080;
    private static final String STAT_FILE = "_stat_.json";
    private static final String SESSION_COOKIE = "PHPSESSID";
    /** Ids of accounts made here start above the authors of the shipped sample content. */
    private static final int FIRST_AUTHOR_ID = 1001;

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();

    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    /** Session id -> author_id. */
    private final Map<String, Integer> sessions = new HashMap<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    /** recipe_id -> views counted. */
    private final Map<Integer, Integer> views = new TreeMap<>();
    /** recipe_id -> (author_id -> rate). */
    private final Map<Integer, Map<Integer, Integer>> recipeRates = new TreeMap<>();
    /** comment_id -> (author_id -> rate). */
    private final Map<Integer, Map<Integer, Integer>> commentRates = new TreeMap<>();
    /** "author_id:recipe_id" -> the user's comment on that recipe. */
    private final Map<String, String> comments = new HashMap<>();
    private int nextAuthorId = FIRST_AUTHOR_ID;
    /** Body GET /ads.json answers instead of the file; null serves the file. */
    private volatile String adsConfig;

    private static class Account {
        int authorId;
        String email, name, login, passwd, token;
    }

    private ApiServer() throws IOException {
        HttpServer s;
        try {
            s = HttpServer.create(new InetSocketAddress("127.0.0.1", SEEDED_PORT), 0);
        } catch (BindException e) {
            s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        }
        server = s;
        server.createContext("/api", ex -> answer(ex, this::handleApi));
        server.createContext("/ads.json", ex -> answer(ex, this::handleAdsConfig));
        server.createContext("/update", ex -> answer(ex, this::handleUpdate));
        server.createContext("/img/", ex -> answer(ex, this::handleImage));
    }

    /**
     * Starts a server on port 8080 of 127.0.0.1, or on a free port when that one is taken (the
     * pictures' addresses then reach nothing).
     */
    public static ApiServer start() {
        try {
            ApiServer s = new ApiServer();
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @return "http://127.0.0.1:PORT"; the API is at baseUrl() + "/api"
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /* -------------------- state seen by tests -------------------- */

    /**
     * Makes an account up front, as register would.
     * @return its author_id
     */
    public synchronized int addAccount(String email, String name, String login, String passwd) {
        return newAccount(email, name, login, passwd).authorId;
    }

    /**
     * @return the token login and register hand out for that account, null when there is none
     */
    public synchronized String getToken(int authorId) {
        Account a = accounts.get(authorId);
        return a == null ? null : a.token;
    }

    /**
     * @return the feedback messages kept, in arrival order (name, email, msg, version, version_code)
     */
    public synchronized List<Map<String, String>> getFeedback() {
        return new ArrayList<>(feedback);
    }

    public synchronized int getViews(int recipeId) {
        Integer n = views.get(recipeId);
        return n == null ? 0 : n;
    }

    /**
     * @return the user's rate of the recipe, null when there is none
     */
    public synchronized Integer getRecipeRate(int authorId, int recipeId) {
        Map<Integer, Integer> m = recipeRates.get(recipeId);
        return m == null ? null : m.get(authorId);
    }

    /**
     * @return the user's rate of the comment, null when there is none
     */
    public synchronized Integer getCommentRate(int authorId, int commentId) {
        Map<Integer, Integer> m = commentRates.get(commentId);
        return m == null ? null : m.get(authorId);
    }

    /**
     * @return the user's comment on the recipe, null when there is none
     */
    public synchronized String getComment(int authorId, int recipeId) {
        return comments.get(authorId + ":" + recipeId);
    }

    /**
     * @param json the ad configuration to serve from now on; null goes back to the file
     */
    public void setAdsConfig(String json) {
        adsConfig = json;
    }

    /* -------------------- POST /api -------------------- */

    private void handleApi(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
        String cmd = str(p, "cmd");

        Map<String, Object> reply;
        String newSession = null;
        synchronized (this) {
            Integer user = sessions.get(sessionOf(ex));
            switch (cmd) {
                case "login":
                    reply = login(p);
                    break;
                case "register":
                    reply = register(p);
                    break;
                case "check":
                    reply = check(p, user);
                    break;
                case "forgot":
                    reply = forgot(p);
                    break;
                case "send_feedback":
                    reply = sendFeedback(p);
                    break;
                case "addviews":
                    reply = addViews(p);
                    break;
                case "save_profile":
                case "recipe_rate":
                case "comment_rate":
                case "recipe_mycomment":
                case "mycomment_delete":
                case "get_my_rates":
                    reply = user == null ? error("Требуется вход") : sessionCommand(cmd, p, user);
                    break;
                default:
                    reply = error("Неизвестная команда: " + cmd);
                    break;
            }
            // login and register open a session for the account they answer with
            if ((cmd.equals("login") || cmd.equals("register")) && "success".equals(reply.get("status"))) {
                newSession = randomHex(16);
                sessions.put(newSession, (Integer) reply.get("author_id"));
            }
        }
        if (newSession != null) {
            ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + newSession + "; path=/");
        }
        send(ex, 200, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
    }

    private Map<String, Object> sessionCommand(String cmd, Map<String, String> p, int user) {
        switch (cmd) {
            case "save_profile":
                return saveProfile(p, user);
            case "recipe_rate":
                return recipeRate(p, user);
            case "comment_rate":
                return commentRate(p, user);
            case "recipe_mycomment":
                comments.put(user + ":" + num(p, "recipe_id"), str(p, "comment"));
                return success();
            case "mycomment_delete":
                comments.remove(user + ":" + num(p, "recipe_id"));
                return success();
            default:
                return myRates(user);
        }
    }

    /** login + passwd, or a token. */
    private Map<String, Object> login(Map<String, String> p) {
        String login = str(p, "login");
        String passwd = str(p, "passwd");
        String token = str(p, "token");
        for (Account a : accounts.values()) {
            boolean byPasswd = !login.isEmpty() && a.login.equalsIgnoreCase(login) && a.passwd.equals(passwd);
            boolean byToken = !token.isEmpty() && a.token.equals(token);
            if (byPasswd || byToken) return accountReply(a);
        }
        return error("Неверный логин или пароль");
    }

    private Map<String, Object> register(Map<String, String> p) {
        String email = str(p, "email");
        String name = str(p, "name");
        String login = str(p, "login");
        if (countHolders("email", email, null) > 0) return error("Этот email уже занят");
        if (countHolders("name", name, null) > 0) return error("Этот ник уже занят");
        if (countHolders("login", login, null) > 0) return error("Этот логин уже занят");
        return accountReply(newAccount(email, name, login, str(p, "passwd")));
    }

    /** How many other accounts hold the value; with profile "1" the session's own is left out. */
    private Map<String, Object> check(Map<String, String> p, Integer user) {
        String field = str(p, "field");
        if (!Arrays.asList("email", "name", "login").contains(field)) return error("Неизвестное поле: " + field);
        Integer except = "1".equals(str(p, "profile")) ? user : null;
        Map<String, Object> r = success();
        r.put("cnt", countHolders(field, str(p, "val"), except));
        return r;
    }

    private Map<String, Object> forgot(Map<String, String> p) {
        String login = str(p, "login");
        for (Account a : accounts.values()) {
            if (!login.isEmpty() && (a.login.equalsIgnoreCase(login) || a.email.equalsIgnoreCase(login))) {
                Map<String, Object> r = success();
                r.put("message", "Инструкция отправлена на " + a.email);
                return r;
            }
        }
        return error("Пользователь не найден");
    }

    /** An empty passwd keeps the old one. */
    private Map<String, Object> saveProfile(Map<String, String> p, int user) {
        String email = str(p, "email");
        String name = str(p, "name");
        if (countHolders("email", email, user) > 0) return error("Этот email уже занят");
        if (countHolders("name", name, user) > 0) return error("Этот ник уже занят");
        Account a = accounts.get(user);
        a.email = email;
        a.name = name;
        if (!str(p, "passwd").isEmpty()) a.passwd = str(p, "passwd");
        return success();
    }

    private Map<String, Object> sendFeedback(Map<String, String> p) {
        Map<String, String> f = new LinkedHashMap<>();
        for (String k : new String[]{"name", "email", "msg", "version", "version_code"}) f.put(k, str(p, k));
        feedback.add(f);
        return success();
    }

    /** Counts the view and answers with the most viewed recipe (the lowest id among equals). */
    private Map<String, Object> addViews(Map<String, String> p) {
        int recipeId = num(p, "recipe_id");
        views.put(recipeId, getViews(recipeId) + 1);
        int best = recipeId;
        for (Map.Entry<Integer, Integer> e : views.entrySet()) {
            if (e.getValue() > views.get(best)) best = e.getKey();
            else if (e.getValue().equals(views.get(best)) && e.getKey() < best) best = e.getKey();
        }
        Map<String, Object> r = success();
        r.put("recipe_id", best);
        return r;
    }

    /** One rate per user and recipe, a new one replacing it; answers the recipe's counts. */
    private Map<String, Object> recipeRate(Map<String, String> p, int user) {
        int recipeId = num(p, "recipe_id");
        Map<Integer, Integer> rates = recipeRates.get(recipeId);
        if (rates == null) recipeRates.put(recipeId, rates = new TreeMap<>());
        rates.put(user, num(p, "rate"));
        int likes = 0, dislikes = 0;
        for (int r : rates.values()) {
            if (r > 0) likes++;
            if (r < 0) dislikes++;
        }
        Map<String, Object> r = success();
        r.put("recipe_id", recipeId);
        r.put("new_rlike", likes);
        r.put("new_rdislike", dislikes);
        return r;
    }

    private Map<String, Object> commentRate(Map<String, String> p, int user) {
        int commentId = num(p, "comment_id");
        Map<Integer, Integer> rates = commentRates.get(commentId);
        if (rates == null) commentRates.put(commentId, rates = new TreeMap<>());
        rates.put(user, num(p, "rate"));
        return success();
    }

    /** data: the user's rates as {type "recipe" or "comment", id, rate}. */
    private Map<String, Object> myRates(int user) {
        List<Object> data = new ArrayList<>();
        addRates(data, "recipe", recipeRates, user);
        addRates(data, "comment", commentRates, user);
        Map<String, Object> r = success();
        r.put("data", data);
        return r;
    }

    private static void addRates(List<Object> data, String type, Map<Integer, Map<Integer, Integer>> all, int user) {
        for (Map.Entry<Integer, Map<Integer, Integer>> e : all.entrySet()) {
            Integer rate = e.getValue().get(user);
            if (rate == null) continue;
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("type", type);
            o.put("id", e.getKey());
            o.put("rate", rate);
            data.add(o);
        }
    }

    private Account newAccount(String email, String name, String login, String passwd) {
        Account a = new Account();
        a.authorId = nextAuthorId++;
        a.email = email;
        a.name = name;
        a.login = login;
        a.passwd = passwd;
        a.token = randomHex(16);
        accounts.put(a.authorId, a);
        return a;
    }

    private int countHolders(String field, String val, Integer except) {
        int n = 0;
        for (Account a : accounts.values()) {
            if (except != null && a.authorId == except) continue;
            String v = field.equals("email") ? a.email : field.equals("name") ? a.name : a.login;
            if (v.equalsIgnoreCase(val)) n++;
        }
        return n;
    }

    private static Map<String, Object> accountReply(Account a) {
        Map<String, Object> r = success();
        r.put("author_id", a.authorId);
        r.put("login", a.login);
        r.put("name", a.name);
        r.put("email", a.email);
        r.put("token", a.token);
        return r;
    }

    private static Map<String, Object> success() {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", "success");
        return r;
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", "error");
        r.put("message", message);
        return r;
    }

    /** The session id from the "cookie" header APIClient sends back (the Set-Cookie value it kept). */
    private static String sessionOf(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies == null) return "";
        for (String c : cookies) {
            for (String part : c.split(";")) {
                part = part.trim();
                if (part.startsWith(SESSION_COOKIE + "=")) return part.substring(SESSION_COOKIE.length() + 1);
            }
        }
        return "";
    }

    private static void parseForm(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static String str(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private static int num(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(str(p, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /* -------------------- GET /ads.json -------------------- */

    private void handleAdsConfig(HttpExchange ex) throws IOException {
        String json = adsConfig;
        byte[] body = json != null ? json.getBytes(StandardCharsets.UTF_8)
                : Files.readAllBytes(new File(ADS_CONFIG_FILE).toPath());
        send(ex, 200, "application/json; charset=utf-8", body);
    }

    /* -------------------- GET /img/KIND/NAME -------------------- */

    /** Every picture of a kind is that kind's file; an unknown kind is not found. */
    private void handleImage(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        File f = new File(IMG_DIR, (parts.length == 4 ? parts[2] : "") + ".png");
        if (parts.length != 4 || !f.isFile()) {
            send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "image/png", Files.readAllBytes(f.toPath()));
    }

    /* -------------------- GET /update?dt=... -------------------- */

    /**
     * Every file of the update folder but _stat_.json is a JSON array of rows, each with its _dt
     * (yyyy-MM-dd HH:mm:ss). Rows not newer than the dt parameter are left out; the zip gets the
     * rest of each file under the same name (files sorted by name), after a _stat_.json with the
     * count of rows sent and the newest _dt.
     */
    private void handleUpdate(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), q);
        String since = str(q, "dt").trim();

        File[] files = new File(UPDATE_DIR).listFiles((d, n) -> n.endsWith(".json") && !n.equals(STAT_FILE));
        if (files == null) files = new File[0];
        Arrays.sort(files);

        Map<String, List<Object>> tables = new LinkedHashMap<>();
        int rows = 0;
        String newest = since;
        for (File f : files) {
            List<Object> kept = new ArrayList<>();
            for (Object o : (List<?>) Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))) {
                Object dt = ((Map<?, ?>) o).get("_dt");
                // the fixed format yyyy-MM-dd HH:mm:ss compares as text
                if (dt == null || since.isEmpty() || dt.toString().compareTo(since) > 0) kept.add(o);
                if (dt != null && dt.toString().compareTo(newest) > 0) newest = dt.toString();
            }
            rows += kept.size();
            tables.put(f.getName(), kept);
        }

        Map<String, Object> stat = new LinkedHashMap<>();
        stat.put("rows", rows);
        stat.put("dt", newest);

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(zip)) {
            putEntry(zos, STAT_FILE, Json.write(stat));
            for (Map.Entry<String, List<Object>> t : tables.entrySet()) {
                putEntry(zos, t.getKey(), Json.write(t.getValue()));
            }
        }
        send(ex, 200, "application/zip", zip.toByteArray());
    }

    private static void putEntry(ZipOutputStream zos, String name, String text) throws IOException {
        zos.putNextEntry(new ZipEntry(name));
        zos.write(text.getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
    }

    /* -------------------- plumbing -------------------- */

    /**
     * A handler that throws answers 500 with the error, so a test sees why (the JDK server would
     * only drop the connection).
     */
    private static void answer(HttpExchange ex, HttpHandler handler) throws IOException {
        try {
            handler.handle(ex);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /**
     * The little JSON the server reads and writes: objects (kept in order), arrays, strings, numbers
     * (kept as BigDecimal so they are written back as read), true, false, null.
     */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (j.i != j.s.length()) throw j.fail();
            return v;
        }

        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(sb, v);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object v) {
            if (v == null) {
                sb.append("null");
            } else if (v instanceof String) {
                quote(sb, (String) v);
            } else if (v instanceof Number || v instanceof Boolean) {
                sb.append(v instanceof BigDecimal ? ((BigDecimal) v).toString() : v.toString());
            } else if (v instanceof Map) {
                sb.append('{');
                Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) v).entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<?, ?> e = it.next();
                    quote(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                    if (it.hasNext()) sb.append(',');
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                Iterator<?> it = ((List<?>) v).iterator();
                while (it.hasNext()) {
                    write(sb, it.next());
                    if (it.hasNext()) sb.append(',');
                }
                sb.append(']');
            } else {
                throw new IllegalArgumentException("Not JSON: " + v.getClass());
            }
        }

        private static void quote(StringBuilder sb, String str) {
            sb.append('"');
            for (char c : str.toCharArray()) {
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                        else sb.append(c);
                }
            }
            sb.append('"');
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw fail();
            char c = s.charAt(i);
            if (c == '{') return object();
            if (c == '[') return array();
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (start == i) throw fail();
            return new BigDecimal(s.substring(start, i));
        }

        private Map<String, Object> object() {
            Map<String, Object> m = new LinkedHashMap<>();
            i++;
            ws();
            if (s.charAt(i) == '}') { i++; return m; }
            while (true) {
                ws();
                String k = string();
                ws();
                expect(':');
                m.put(k, value());
                ws();
                if (s.charAt(i) == ',') { i++; continue; }
                expect('}');
                return m;
            }
        }

        private List<Object> array() {
            List<Object> l = new ArrayList<>();
            i++;
            ws();
            if (s.charAt(i) == ']') { i++; return l; }
            while (true) {
                l.add(value());
                ws();
                if (s.charAt(i) == ',') { i++; continue; }
                expect(']');
                return l;
            }
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);
                }
            }
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) throw fail();
            i++;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private IllegalArgumentException fail() {
            return new IllegalArgumentException("Bad JSON at " + i);
        }
    }
}
