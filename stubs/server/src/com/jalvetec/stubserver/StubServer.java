/*
 * Stands in for the app's server: the API behind UrlHelper's base URL and the resource host behind its resource URL.
 * A loopback HTTP server whose state lives in memory, seeded from the JSON files in stubs/server/data; it serves the
 * files under stubs/server/res at /res/. Every API answer is the envelope ResultData reads:
 * {"code": 200, "msg": "...", "data": ..., "total": n}; a code other than 200 is a failure (401: not logged in).
 * Start alone: java -cp <gson-2.8.9.jar> stubs/server/src/com/jalvetec/stubserver/StubServer.java [port]
 */
package com.jalvetec.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public class StubServer {
    static final int OK = 200, NOT_LOGGED_IN = 401, NOT_FOUND = 404, ACCOUNT_EXISTS = 2001,
            BAD_PARAM = 4000, WRONG_PASSWORD = 4001, NO_ACCOUNT = 4004, WRONG_CODE = 4005, NOT_VERIFIED = 4006;
    static final int TEMPLATE_TYPE = 8;
    private static final String SESSION_COOKIE = "EGG_SESS";
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final Path dir;
    private final HttpServer http;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();

    private final JsonObject config;
    private final JsonArray styles, categories, templates, materials, banners, vip, lessons, competitions;
    private final Map<Long, JsonObject> users = new LinkedHashMap<>();
    private final Map<Long, String> passwords = new HashMap<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Set<String> verified = new HashSet<>();

    public static StubServer start() {
        return start(0);
    }

    public static StubServer start(int port) {
        try {
            return new StubServer(findDir(), port);
        } catch (IOException e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    public static void main(String[] args) {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("[StubServer] listening on " + server.url());
    }

    private StubServer(Path dir, int port) throws IOException {
        this.dir = dir;
        config = read("config.json").getAsJsonObject();
        styles = read("styles.json").getAsJsonArray();
        categories = read("categories.json").getAsJsonArray();
        templates = read("templates.json").getAsJsonArray();
        materials = read("materials.json").getAsJsonArray();
        banners = read("banners.json").getAsJsonArray();
        vip = read("vip.json").getAsJsonArray();
        lessons = read("lessons.json").getAsJsonArray();
        competitions = read("competitions.json").getAsJsonArray();
        for (JsonElement e : templates) withTemplateDefaults(e.getAsJsonObject());
        for (JsonElement e : materials) withTemplateDefaults(e.getAsJsonObject());
        for (JsonElement e : read("users.json").getAsJsonArray()) {
            JsonObject user = e.getAsJsonObject();
            String psw = user.remove("psw").getAsString();
            addUser(user, psw);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The last verification code sent to this e-mail or phone, as written to the log. */
    public synchronized String codeSentTo(String account) {
        return codes.get(account);
    }

    private static Path findDir() {
        String set = System.getProperty("stub.server.dir");
        if (set != null) return Paths.get(set).toAbsolutePath();
        for (Path p = Paths.get("").toAbsolutePath(); p != null; p = p.getParent()) {
            Path candidate = p.resolve("stubs/server");
            if (Files.isDirectory(candidate.resolve("data"))) return candidate;
        }
        throw new IllegalStateException("stubs/server not found above " + Paths.get("").toAbsolutePath());
    }

    private JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(dir.resolve("data").resolve(name)), StandardCharsets.UTF_8));
    }

    /** Fills the fields TemplateData declares non-null, so every listed item parses whole. */
    private static void withTemplateDefaults(JsonObject o) {
        String[][] strings = {{"screen", ""}, {"price", "0"}, {"checkId", ""}, {"videoUrl", ""}, {"url", ""}, {"thumbnailUrl", ""}};
        for (String[] s : strings) if (!o.has(s[0])) o.addProperty(s[0], s[1]);
        String[] counts = {"userId", "currency", "timesOfBrowse", "payType", "timesOfUse", "timeOfSold", "direction",
                "createTime", "timesOfComment", "timesOfGreat", "timesOfFavorite", "duration", "isPass"};
        for (String c : counts) if (!o.has(c)) o.addProperty(c, 0);
        if (!o.has("categoryId")) o.addProperty("categoryId", 0);
        if (!o.has("categoryTree")) {
            JsonArray tree = new JsonArray();
            tree.add(o.get("categoryId"));
            o.add("categoryTree", tree);
        }
        if (o.has("style") && !o.has("templateStyle")) {
            JsonObject style = new JsonObject();
            style.add("styleId", o.get("style"));
            o.add("templateStyle", style);
        }
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/res/")) {
                serveFile(ex, path.substring(1));
                return;
            }
            Map<String, String> p = params(ex);
            JsonObject answer;
            synchronized (this) {
                answer = route(ex.getRequestMethod() + " " + path.replaceAll("^/+|/+$", ""), p, ex);
            }
            if (answer == null) {
                send(ex, 404, "text/plain", ("no endpoint " + ex.getRequestMethod() + " " + path).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private void serveFile(HttpExchange ex, String relative) throws IOException {
        Path res = dir.resolve("res").normalize();
        Path file = dir.resolve(URLDecoder.decode(relative, "UTF-8")).normalize();
        if (!file.startsWith(res) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", ("no file " + relative).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".json") ? "application/json"
                : name.endsWith(".svg") ? "image/svg+xml" : name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".ttf") ? "font/ttf" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file));
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void parseForm(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static JsonObject result(int code, String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.add("data", data == null ? JsonNull.INSTANCE : data);
        return o;
    }

    private static JsonObject ok(JsonElement data) {
        return result(OK, "success", data);
    }

    private static JsonObject fail(int code, String msg) {
        return result(code, msg, null);
    }

    private static JsonObject list(List<JsonObject> items) {
        return list(items, items.size());
    }

    private static JsonObject list(List<JsonObject> items, int total) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        JsonObject o = ok(a);
        o.addProperty("total", total);
        return o;
    }

    private static int intParam(Map<String, String> p, String key, int def) {
        try {
            String v = p.get(key);
            return v == null || v.isEmpty() ? def : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** pIndex counts from 1; the first page holds fPage items (default sOfPage), the others sOfPage. */
    private static JsonObject page(List<JsonObject> all, Map<String, String> p) {
        int index = Math.max(1, intParam(p, "pIndex", 1));
        int size = Math.max(1, intParam(p, "sOfPage", 10));
        int first = Math.max(1, intParam(p, "fPage", size));
        int from = index == 1 ? 0 : first + (index - 2) * size;
        int to = Math.min(all.size(), from + (index == 1 ? first : size));
        return list(from >= all.size() ? new ArrayList<>() : all.subList(from, to), all.size());
    }

    // ---- routes ----

    private JsonObject route(String route, Map<String, String> p, HttpExchange ex) {
        JsonObject user = currentUser(ex);
        switch (route) {
            case "GET common/config": return config(p);
            case "GET home/hotCategory": return list(sections(0, Integer.MAX_VALUE, user));
            case "GET home": return list(homeSections(user));
            case "GET home/templateHome": return templateHome(p, user);
            case "GET home/template": return page(select(templates, templateFilter(p), user), p);
            case "GET home/banner": return list(select(banners, b -> !p.containsKey("category")
                    || b.get("category").getAsInt() == intParam(p, "category", 0), user));
            case "GET home/style": return list(select(styles, s -> true, user));
            case "GET home/category": return materialCategories(p);
            case "GET common/material": return material(p, user);
            case "GET common/material/templateData": return templateJson(p.get("id"));
            case "GET common/material/browse": return browse(p.get("id"));
            case "GET user/vip": return list(select(vip, v -> true, user));
            case "GET register/account": return findUser(p.get("acc")) == null
                    ? result(OK, "available", null) : fail(ACCOUNT_EXISTS, "This account already exists");
            case "GET verify/new":
            case "GET verify/mailCode/new":
            case "GET verify/phoneCode/new": return sendCode(blank(p.get("email")) ? p.get("phone") : p.get("email"));
            case "PUT verify":
            case "PUT verify/mailCode":
            case "PUT verify/phoneCode": return checkCode(blank(p.get("email")) ? p.get("phone") : p.get("email"), p.get("code"));
            case "POST register": return register(p.get("email"), p.get("psw"), p.get("source"));
            case "POST login": return login(p.get("account"), p.get("psw"), ex);
            case "GET session/new": return user == null ? fail(NOT_LOGGED_IN, "Please log in") : ok(newSession(user, ex));
            case "GET user/info": return user == null ? fail(NOT_LOGGED_IN, "Please log in") : ok(user.deepCopy());
            case "PUT user/info": return editUser(user, p);
            case "PUT logout": return logout(ex);
            default: return null;
        }
    }

    private JsonObject config(Map<String, String> p) {
        if (blank(p.get("type"))) return ok(config.get("version"));
        JsonElement entry = config.getAsJsonObject("byType").get(p.get("type").trim());
        return entry == null ? fail(NOT_FOUND, "No config of type " + p.get("type")) : ok(entry);
    }

    private List<JsonObject> select(JsonArray from, Predicate<JsonObject> filter, JsonObject user) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : from) {
            JsonObject o = e.getAsJsonObject();
            if (filter.test(o)) out.add(forUser(o, user));
        }
        return out;
    }

    /** A copy that marks the user's favourites the way TemplateData reads them (f and favorites set). */
    private static JsonObject forUser(JsonObject o, JsonObject user) {
        JsonObject copy = o.deepCopy();
        if (user != null && user.has("favorites") && o.has("id")) {
            for (JsonElement f : user.getAsJsonArray("favorites")) {
                if (f.getAsString().equals(o.get("id").getAsString())) {
                    copy.addProperty("f", 1);
                    copy.addProperty("favorites", 1);
                }
            }
        }
        return copy;
    }

    private Predicate<JsonObject> templateFilter(Map<String, String> p) {
        int category = intParam(p, "category", 0);
        int direction = intParam(p, "direction", 0);
        int style = intParam(p, "style", 0);
        String keyword = p.getOrDefault("keyword", "").trim().toLowerCase(Locale.ROOT);
        return t -> (category == 0 || t.get("categoryId").getAsInt() == category)
                && (direction == 0 || t.get("direction").getAsInt() == 0 || t.get("direction").getAsInt() == direction)
                && (style == 0 || !t.has("style") || t.get("style").getAsInt() == 0 || t.get("style").getAsInt() == style)
                && (keyword.isEmpty() || t.get("title").getAsString().toLowerCase(Locale.ROOT).contains(keyword)
                    || (t.has("templateTag") && t.get("templateTag").toString().toLowerCase(Locale.ROOT).contains(keyword))
                    || (t.has("categoryName") && t.get("categoryName").toString().toLowerCase(Locale.ROOT).contains(keyword)));
    }

    private List<JsonObject> categoriesOf(int type) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : categories) {
            if (e.getAsJsonObject().get("type").getAsInt() == type) out.add(e.getAsJsonObject());
        }
        return out;
    }

    /** One HomeTemplateData per template category, its data holding at most perSection templates of the direction. */
    private List<JsonObject> sections(int direction, int perSection, JsonObject user) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : categoriesOf(TEMPLATE_TYPE)) {
            Map<String, String> f = new HashMap<>();
            f.put("category", c.get("id").getAsString());
            f.put("direction", String.valueOf(direction));
            List<JsonObject> items = select(templates, templateFilter(f), user);
            JsonObject s = new JsonObject();
            s.add("id", c.get("id"));
            s.add("name", c.get("name"));
            s.add("hotSearch", c.get("hotSearch"));
            s.add("isShowMore", c.get("isShowMore"));
            s.add("data", GSON.toJsonTree(items.subList(0, Math.min(perSection, items.size()))));
            s.add("acrossTemplates", new JsonArray());
            s.add("verticalTemplates", new JsonArray());
            out.add(s);
        }
        return out;
    }

    private List<JsonObject> homeSections(JsonObject user) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject s : sections(0, Integer.MAX_VALUE, user)) {
            JsonArray across = new JsonArray(), vertical = new JsonArray();
            for (JsonElement t : s.getAsJsonArray("data")) {
                (t.getAsJsonObject().get("direction").getAsInt() == 2 ? vertical : across).add(t);
            }
            s.add("acrossTemplates", across);
            s.add("verticalTemplates", vertical);
            if (s.getAsJsonArray("data").size() > 0) out.add(s);
        }
        return out;
    }

    /** TemplatesWrapperData: the sections of one direction and the user's favourite templates of it. */
    private JsonObject templateHome(Map<String, String> p, JsonObject user) {
        int direction = intParam(p, "direction", 0);
        JsonObject wrapper = new JsonObject();
        wrapper.add("data", GSON.toJsonTree(sections(direction, Math.max(1, intParam(p, "fPage", Integer.MAX_VALUE)), user)));
        Map<String, String> f = new HashMap<>();
        f.put("direction", String.valueOf(direction));
        Predicate<JsonObject> ofDirection = templateFilter(f);
        wrapper.add("favoritesTemplate", GSON.toJsonTree(select(templates, t -> ofDirection.test(t) && forUser(t, user).has("f"), user)));
        return ok(wrapper);
    }

    private JsonObject materialCategories(Map<String, String> p) {
        int style = intParam(p, "style", 0);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : categoriesOf(intParam(p, "type", TEMPLATE_TYPE))) {
            if (style != 0 && !c.getAsJsonArray("styles").toString().matches(".*\\b" + style + "\\b.*")) continue;
            JsonObject category = new JsonObject();
            category.add("id", c.get("id"));
            category.add("name", c.get("name"));
            out.add(category);
        }
        return list(out);
    }

    /** With an id: that one item; otherwise a page of the items of the type (8: templates), filtered like the app asks. */
    private JsonObject material(Map<String, String> p, JsonObject user) {
        int type = intParam(p, "type", 0);
        JsonArray source = type == TEMPLATE_TYPE ? templates : materials;
        if (!blank(p.get("id"))) {
            String id = p.get("id").trim();
            List<JsonObject> found = select(source, o -> o.get("id").getAsString().equals(id), user);
            return found.isEmpty() ? fail(NOT_FOUND, "No item " + id) : ok(found.get(0));
        }
        Predicate<JsonObject> filter = templateFilter(p);
        return page(select(source, o -> (type == TEMPLATE_TYPE || type == 0 || o.get("type").getAsInt() == type) && filter.test(o), user), p);
    }

    /** Counts one view of the template or material. */
    private JsonObject browse(String id) {
        for (JsonArray source : new JsonArray[]{templates, materials}) {
            for (JsonElement e : source) {
                JsonObject o = e.getAsJsonObject();
                if (o.get("id").getAsString().equals(id)) {
                    o.addProperty("timesOfBrowse", o.get("timesOfBrowse").getAsInt() + 1);
                    return result(OK, "Recorded", null);
                }
            }
        }
        return fail(NOT_FOUND, "No item " + id);
    }

    /** TemplateJsonData: the template's JSON text as a string in data, as the editor parses it. */
    private JsonObject templateJson(String id) {
        if (blank(id)) return fail(BAD_PARAM, "id required");
        Path file = dir.resolve("res/template").resolve(id.trim() + ".json").normalize();
        if (!file.startsWith(dir.resolve("res/template")) || !Files.isRegularFile(file)) return fail(NOT_FOUND, "No template " + id);
        JsonObject o = new JsonObject();
        o.addProperty("id", id.trim());
        try {
            o.addProperty("data", new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return ok(o);
    }

    // ---- accounts ----

    private JsonObject findUser(String account) {
        if (blank(account)) return null;
        for (JsonObject u : users.values()) {
            if (account.trim().equalsIgnoreCase(str(u, "acc")) || account.trim().equals(str(u, "phone"))) return u;
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private void addUser(JsonObject user, String psw) {
        long id = user.get("id").getAsLong();
        if (!user.has("favorites")) user.add("favorites", new JsonArray());
        users.put(id, user);
        passwords.put(id, hash(id, psw));
    }

    private static String hash(long id, String psw) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((id + ":" + psw).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isEmail(String s) {
        return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private JsonObject sendCode(String account) {
        if (blank(account)) return fail(BAD_PARAM, "E-mail or phone required");
        if (account.contains("@") && !isEmail(account)) return fail(BAD_PARAM, "Invalid e-mail address");
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(account.trim(), code);
        verified.remove(account.trim());
        System.out.println("[StubServer] verification code for " + account.trim() + ": " + code);
        return result(OK, "Verification code sent", null);
    }

    private JsonObject checkCode(String account, String code) {
        if (blank(account) || blank(code)) return fail(BAD_PARAM, "Account and code required");
        String sent = codes.get(account.trim());
        if (sent == null || !sent.equals(code.trim())) return fail(WRONG_CODE, "Wrong verification code");
        verified.add(account.trim());
        return result(OK, "Verified", null);
    }

    private JsonObject register(String email, String psw, String source) {
        if (!isEmail(email)) return fail(BAD_PARAM, "Invalid e-mail address");
        if (blank(psw)) return fail(BAD_PARAM, "Password required");
        if (findUser(email) != null) return fail(ACCOUNT_EXISTS, "This account already exists");
        if (!verified.contains(email.trim())) return fail(NOT_VERIFIED, "E-mail not verified");
        long id = users.keySet().stream().mapToLong(Long::longValue).max().orElse(10000L) + 1;
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        user.addProperty("acc", email.trim());
        user.addProperty("nickname", email.trim().substring(0, email.trim().indexOf('@')));
        user.addProperty("headImgUrl", "");
        user.addProperty("sex", 0);
        user.addProperty("state", 1);
        user.addProperty("regType", 1);
        user.addProperty("mailValidate", 1);
        user.addProperty("source", source == null ? "" : source);
        user.addProperty("levelType", 0);
        addUser(user, psw);
        verified.remove(email.trim());
        codes.remove(email.trim());
        return result(OK, "Registered", null);
    }

    private JsonObject login(String account, String psw, HttpExchange ex) {
        if (blank(account) || blank(psw)) return fail(BAD_PARAM, "Account and password required");
        JsonObject user = findUser(account);
        if (user == null) return fail(NO_ACCOUNT, "Account does not exist");
        if (!hash(user.get("id").getAsLong(), psw).equals(passwords.get(user.get("id").getAsLong()))) {
            return fail(WRONG_PASSWORD, "Wrong account or password");
        }
        return ok(newSession(user, ex));
    }

    /** Replaces the request's session (if any) by a new one for the user, sent as the EGG_SESS cookie. */
    private JsonObject newSession(JsonObject user, HttpExchange ex) {
        String old = sessionToken(ex);
        if (old != null) sessions.remove(old);
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) token.append(String.format("%02x", x));
        sessions.put(token.toString(), user.get("id").getAsLong());
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/");
        return user.deepCopy();
    }

    private static String sessionToken(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) return null;
        for (String h : headers) {
            for (String c : h.split(";")) {
                int i = c.indexOf('=');
                if (i > 0 && c.substring(0, i).trim().equals(SESSION_COOKIE)) return c.substring(i + 1).trim();
            }
        }
        return null;
    }

    private JsonObject currentUser(HttpExchange ex) {
        Long id = sessions.get(sessionToken(ex));
        return id == null ? null : users.get(id);
    }

    private JsonObject editUser(JsonObject user, Map<String, String> p) {
        if (user == null) return fail(NOT_LOGGED_IN, "Please log in");
        if (p.containsKey("nickname") && blank(p.get("nickname"))) return fail(BAD_PARAM, "Nickname required");
        if (p.containsKey("nickname")) user.addProperty("nickname", p.get("nickname").trim());
        if (p.containsKey("sex")) user.addProperty("sex", intParam(p, "sex", 0));
        if (p.containsKey("headImgUrl")) user.addProperty("headImgUrl", p.get("headImgUrl"));
        return result(OK, "Saved", null);
    }

    private JsonObject logout(HttpExchange ex) {
        String token = sessionToken(ex);
        if (token != null) sessions.remove(token);
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=; Path=/; Max-Age=0");
        return result(OK, "Logged out", null);
    }
}
