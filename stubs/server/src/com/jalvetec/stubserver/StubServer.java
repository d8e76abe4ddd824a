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
    static final int NOT_ENOUGH_COINS = 4002, NONE_LEFT = 4003, NOT_ALLOWED = 403, DUPLICATE = 4009, NOT_CONFIRMED = 4010;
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
    /** Per user: lists by kind (draft, video, upvideo, pic, music, inform, order, lesson). */
    private final Map<Long, Map<String, List<JsonObject>>> owned = new HashMap<>();
    private final Map<String, JsonObject> shares = new HashMap<>();
    private final JsonArray messages, coinPackages;
    private final Map<Long, Integer> coins = new HashMap<>();
    private final List<JsonObject> entries = new ArrayList<>();
    private final JsonObject college;
    private final Map<String, List<JsonObject>> comments = new HashMap<>();
    private final Map<String, Set<Long>> greats = new HashMap<>();
    private final Path uploads;
    private static long seq;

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
        uploads = Files.createTempDirectory("stub-server-uploads");
        config = read("config.json").getAsJsonObject();
        styles = read("styles.json").getAsJsonArray();
        categories = read("categories.json").getAsJsonArray();
        templates = read("templates.json").getAsJsonArray();
        materials = read("materials.json").getAsJsonArray();
        banners = read("banners.json").getAsJsonArray();
        vip = read("vip.json").getAsJsonArray();
        lessons = read("lessons.json").getAsJsonArray();
        competitions = read("competitions.json").getAsJsonArray();
        messages = read("messages.json").getAsJsonArray();
        coinPackages = read("coins.json").getAsJsonArray();
        college = read("college.json").getAsJsonObject();
        for (JsonElement e : templates) withTemplateDefaults(e.getAsJsonObject());
        for (JsonElement e : materials) withTemplateDefaults(e.getAsJsonObject());
        for (JsonElement e : read("users.json").getAsJsonArray()) {
            JsonObject user = e.getAsJsonObject();
            String psw = user.remove("psw").getAsString();
            coins.put(user.get("id").getAsLong(), user.has("coin") ? user.remove("coin").getAsInt() : 0);
            JsonArray recharged = user.has("recharged") ? user.remove("recharged").getAsJsonArray() : new JsonArray();
            addUser(user, psw);
            for (JsonElement r : recharged) recharged(user, r.getAsString());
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
        try (java.util.stream.Stream<Path> files = Files.walk(uploads)) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    /** The last verification code sent to this e-mail or phone, as written to the log. */
    public synchronized String codeSentTo(String account) {
        return codes.get(account);
    }

    private static Path findDir() {
        String set = System.getProperty("stub.server.dir");
        if (set != null) return Paths.get(set).toAbsolutePath().normalize();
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
            if (path.startsWith("/res/upload/")) {
                serveFile(ex, uploads, path.substring("/res/upload/".length()));
                return;
            }
            if (path.startsWith("/res/")) {
                serveFile(ex, dir.resolve("res"), path.substring("/res/".length()));
                return;
            }
            Map<String, Upload> files = new HashMap<>();
            Map<String, String> p = params(ex, files);
            JsonObject answer;
            synchronized (this) {
                String route = ex.getRequestMethod() + " " + path.replaceAll("^/+|/+$", "");
                answer = route(route, p, ex);
                if (answer == null) answer = routeWithFiles(route, p, files, currentUser(ex));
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

    private void serveFile(HttpExchange ex, Path root, String relative) throws IOException {
        Path res = root.normalize();
        Path file = res.resolve(URLDecoder.decode(relative, "UTF-8")).normalize();
        if (!file.startsWith(res) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", ("no file " + relative).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".json") ? "application/json"
                : name.endsWith(".svg") ? "image/svg+xml" : name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".gif") ? "image/gif" : name.endsWith(".ttf") ? "font/ttf" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file));
    }

    private static Map<String, String> params(HttpExchange ex, Map<String, Upload> files) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        // MineApi.mineShare sends its id list as a header.
        String idlist = ex.getRequestHeaders().getFirst("idlist");
        if (idlist != null) p.putIfAbsent("idlist", idlist);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        } else if (type != null && type.startsWith("multipart/form-data") && type.contains("boundary=")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).replaceAll("^\"|\"?(;.*)?$", "");
            parseMultipart(ex.getRequestBody().readAllBytes(), boundary, p, files);
        }
        return p;
    }

    static final class Upload {
        final String name;
        final byte[] bytes;

        Upload(String name, byte[] bytes) {
            this.name = name;
            this.bytes = bytes;
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> p, Map<String, Upload> files) {
        String s = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        for (int at = s.indexOf(delimiter); at >= 0 && !s.startsWith("--", at + delimiter.length()); ) {
            int start = at + delimiter.length() + 2;
            int next = s.indexOf("\r\n" + delimiter, start);
            int headEnd = s.indexOf("\r\n\r\n", start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(s.substring(start, headEnd).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            String name = disposition(head, "name"), filename = disposition(head, "filename");
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next);
            if (name != null && filename != null) files.put(name, new Upload(filename, content));
            else if (name != null) p.put(name, new String(content, StandardCharsets.UTF_8));
            at = next + 2;
        }
    }

    private static String disposition(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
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
            case "POST login/platform": return platformLogin(p, ex);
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
            for (JsonObject shared : finder(user)) if (shared.get("id").getAsString().equals(id)) return ok(shared);
            List<JsonObject> found = select(source, o -> o.get("id").getAsString().equals(id), user);
            return found.isEmpty() ? fail(NOT_FOUND, "No item " + id) : ok(found.get(0));
        }
        Predicate<JsonObject> filter = templateFilter(p);
        List<JsonObject> items = select(source, o -> (type == TEMPLATE_TYPE || type == 0 || o.get("type").getAsInt() == type) && filter.test(o), user);
        if (type == ROLE_TYPE) items.addAll(0, faceRoles(user).stream().filter(filter).collect(java.util.stream.Collectors.toList()));
        return page(items, p);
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

    /** A new session for the user, sent as the EGG_SESS cookie; the request's own stays valid for the requests still under way with it. */
    private JsonObject newSession(JsonObject user, HttpExchange ex) {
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
        JsonObject user = id == null ? null : users.get(id);
        if (user != null && user.has("appEndDay") && user.get("appEndDay").getAsLong() * 1000 < now()) user.addProperty("levelType", 0);
        return user;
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

    // ---- the user's own things ----

    private static final class NotLoggedIn extends RuntimeException {
    }

    private static long me(JsonObject user) {
        if (user == null) throw new NotLoggedIn();
        return user.get("id").getAsLong();
    }

    private List<JsonObject> own(JsonObject user, String kind) {
        return owned.computeIfAbsent(me(user), k -> new HashMap<>()).computeIfAbsent(kind, k -> new ArrayList<>());
    }

    private String newId(String prefix) {
        return prefix + "-" + (++seq);
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static JsonObject byId(List<JsonObject> items, String id) {
        for (JsonObject o : items) if (o.get("id").getAsString().equals(id)) return o;
        return null;
    }

    private static JsonObject remove(List<JsonObject> items, String id) {
        JsonObject o = byId(items, id);
        if (o != null) items.remove(o);
        return o;
    }

    private JsonObject findItem(String id) {
        for (JsonArray source : new JsonArray[]{templates, materials}) {
            for (JsonElement e : source) if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject routeWithFiles(String route, Map<String, String> p, Map<String, Upload> files, JsonObject user) {
        try {
            switch (route) {
                case "GET common/material/recommendTag": return recommendTags(intParam(p, "type", TEMPLATE_TYPE));
                case "GET user/favorites": return page(favorites(p, user, intParam(p, "type", 0)), p);
                case "POST user/favorites": return favorite(p.get("id"), p.containsKey("isCancel"), user);
                case "GET register/nickname": return nicknameFree(p.get("nickname"));
                case "PUT user/password": return password(p, user);
                case "PUT user/phone": return phone(p, user);
                case "GET user/draft": return blank(p.get("id")) ? page(drafts(user), p) : draft(p.get("id"), user);
                case "POST user/draft": return saveDraft(p, user);
                case "POST user/draft/copy": return copyDraft(p.get("id"), user);
                case "GET user/video": return page(newestFirst(own(user, "26".equals(p.get("fileType")) ? "upvideo" : "video")), p);
                case "GET user/template": return page(favorites(p, user, TEMPLATE_TYPE), p);
                case "DELETE user/template": return favorite(p.get("id"), true, user);
                case "GET common/uuid": return shareUuid(p, user);
                case "GET user/inform": return page(newestFirst(own(user, "inform")), p);
                case "GET common/message": return page(select(messages, m -> true, null), p);
                case "GET user/recharge": return list(select(coinPackages, c -> true, null));
                case "GET session/coin": return coinBalance(user);
                case "GET user/orders": return list(wallet(user, intParam(p, "type", 0) == 0 ? 0 : 1));
                case "POST user/vip/orders": return vipOrder(p, user);
                case "POST payment/checkGooglePay": return checkGooglePay(p, user);
                case "GET payment/checkFinished": return paid(p.get("tradeNo"), user);
                case "GET user/pic": return page(newestFirst(own(user, "pic")), p);
                case "GET user/music": return page(music(user, p), p);
                case "POST upload/file": return upload(files, false, user, p);
                case "POST upload/fileWithUser": return upload(files, true, user, p);
                case "POST user/video": return publish(p, user);
                case "POST user/video/watermark": return watermark(intParam(p, "watermark", 1), user);
                case "PUT user/video": return enter(p, null, user);
                case "GET finder": return page(finder(user), p);
                case "POST finder/great": return great(p.get("id"), user);
                case "GET finder/comments": return page(newestFirst(comments.getOrDefault(p.getOrDefault("id", ""), new ArrayList<>())), p);
                case "POST finder/reply": return comment(p.get("id"), p.get("message"), user);
                case "POST finder/delReply": return deleteComment(p.get("id"), p.get("commentId"), user);
                case "GET lessonCollege": return ok(college.deepCopy());
                case "GET lessonCollege/lessons/study": return study(p.get("id"));
                case "POST lessonCollege/orders": return lessonOrder(p, user);
                case "POST lessonCollege/apply": return apply(p, user);
                case "GET promotion": return promotion(user);
                case "GET user/activitywork": return page(myEntries(p.get("activityId"), user), p);
                case "POST share/video": return customShare(p, user);
                case "GET share/video": return shares.containsKey(p.getOrDefault("id", "")) ? ok(shares.get(p.get("id")).deepCopy()) : fail(NOT_FOUND, "No share " + p.get("id"));
                case "POST user/face": return saveFace(p, user);
                case "GET user/face": return own(user, "face").isEmpty() ? fail(NOT_FOUND, "No face data") : ok(own(user, "face").get(0).deepCopy());
                default: break;
            }
            int slash = route.lastIndexOf('/');
            String id = slash < 0 ? "" : route.substring(slash + 1);
            switch (slash < 0 ? route : route.substring(0, slash)) {
                case "DELETE user/draft": return remove(own(user, "draft"), id) == null ? fail(NOT_FOUND, "No draft " + id) : result(OK, "Deleted", null);
                case "DELETE user/video": return removeAll(id, i -> remove(own(user, "video"), i) != null || remove(own(user, "upvideo"), i) != null)
                        ? result(OK, "Deleted", null) : fail(NOT_FOUND, "No video " + id);
                case "PUT user/video": return enter(p, id, user);
                case "GET lessonCollege/lessons": return page(lessonList(id, user), p);
                case "GET lessonCollege/lessons/myCollege": return page(myLessons(p.get("type"), user), p);
                case "GET lessonCollege/lessons/introdution": return lesson(id) == null ? fail(NOT_FOUND, "No lesson " + id) : ok(collegeItem(lesson(id), user));
                case "GET lessonCollege/lessons/directory": return directory(id);
                case "GET lessonCollege/lessons/videoInfo": return lessonVideo(id, user);
                case "DELETE user/activitywork": return deleteEntry(id, user);
                case "DELETE user/pic": return removeAll(id, i -> remove(own(user, "pic"), i) != null) ? result(OK, "Deleted", null) : fail(NOT_FOUND, "No picture " + id);
                case "DELETE user/music": return removeAll(id, i -> remove(own(user, "music"), i) != null) ? result(OK, "Deleted", null) : fail(NOT_FOUND, "No music " + id);
                default: return null;
            }
        } catch (NotLoggedIn e) {
            return fail(NOT_LOGGED_IN, "Please log in");
        }
    }

    // ---- issue 8: tags and favourites ----

    /** The tags of the items of the type, the most browsed first. */
    private JsonObject recommendTags(int type) {
        Map<String, Integer> heat = new LinkedHashMap<>();
        for (JsonArray source : new JsonArray[]{templates, materials}) {
            for (JsonElement e : source) {
                JsonObject o = e.getAsJsonObject();
                int itemType = o.has("type") ? o.get("type").getAsInt() : TEMPLATE_TYPE;
                if (itemType != type || !o.has("templateTag")) continue;
                for (String tag : o.getAsJsonObject("templateTag").getAsJsonObject("tag").get("name").getAsString().split(",")) {
                    if (!blank(tag)) heat.merge(tag.trim(), o.get("timesOfBrowse").getAsInt() + 1, Integer::sum);
                }
            }
        }
        List<String> names = new ArrayList<>(heat.keySet());
        names.sort((a, b) -> heat.get(b) - heat.get(a));
        List<JsonObject> out = new ArrayList<>();
        for (String name : names) {
            JsonObject tag = new JsonObject();
            tag.addProperty("id", out.size() + 1);
            tag.addProperty("name", name);
            out.add(tag);
        }
        return list(out);
    }

    /** The user's favourite items (type 0: of every type), the newest first, of the direction asked. */
    private List<JsonObject> favorites(Map<String, String> p, JsonObject user, int type) {
        me(user);
        Map<String, String> f = new HashMap<>();
        f.put("direction", p.getOrDefault("direction", "0"));
        Predicate<JsonObject> ofDirection = templateFilter(f);
        List<JsonObject> out = new ArrayList<>();
        JsonArray ids = user.getAsJsonArray("favorites");
        for (int i = ids.size() - 1; i >= 0; i--) {
            JsonObject item = findItem(ids.get(i).getAsString());
            if (item == null || !ofDirection.test(item)) continue;
            int itemType = item.has("type") ? item.get("type").getAsInt() : TEMPLATE_TYPE;
            if (type == 0 || itemType == type) out.add(forUser(item, user));
        }
        return out;
    }

    private JsonObject favorite(String id, boolean cancel, JsonObject user) {
        me(user);
        JsonObject item = blank(id) ? null : findItem(id.trim());
        if (item == null) return fail(NOT_FOUND, "No item " + id);
        JsonArray ids = user.getAsJsonArray("favorites");
        boolean has = ids.contains(item.get("id"));
        if (cancel && has) ids.remove(item.get("id"));
        if (!cancel && !has) ids.add(item.get("id"));
        if (cancel == has) item.addProperty("timesOfFavorite", Math.max(0, item.get("timesOfFavorite").getAsInt() + (cancel ? -1 : 1)));
        return result(OK, cancel ? "Removed from favourites" : "Added to favourites", null);
    }

    // ---- issue 11: accounts, drafts, my videos and templates, share uuid, messages ----

    private static List<JsonObject> newestFirst(List<JsonObject> items) {
        List<JsonObject> out = new ArrayList<>(items);
        java.util.Collections.reverse(out);
        return out;
    }

    /** Signs in with a platform's user id, making the account the first time; answers ThirdLoginData. */
    private JsonObject platformLogin(Map<String, String> p, HttpExchange ex) {
        if (blank(p.get("platform")) || blank(p.get("usid"))) return fail(BAD_PARAM, "Platform and user id required");
        String key = p.get("platform").trim() + ":" + p.get("usid").trim();
        JsonObject user = null;
        for (JsonObject u : users.values()) if (key.equals(str(u, "platformId"))) user = u;
        if (user == null) {
            long id = users.keySet().stream().mapToLong(Long::longValue).max().orElse(10000L) + 1;
            user = new JsonObject();
            user.addProperty("id", id);
            user.addProperty("acc", "");
            user.addProperty("platformId", key);
            user.addProperty("nickname", blank(p.get("name")) ? p.get("platform").trim() + id : p.get("name").trim());
            user.addProperty("headImgUrl", p.getOrDefault("iconurl", ""));
            String gender = p.getOrDefault("gender", "").trim().toLowerCase(Locale.ROOT);
            user.addProperty("sex", gender.startsWith("m") || gender.equals("1") || gender.equals("男") ? 1
                    : gender.startsWith("f") || gender.equals("2") || gender.equals("女") ? 2 : 0);
            user.addProperty("state", 1);
            user.addProperty("regType", 2);
            user.addProperty("source", p.getOrDefault("source", ""));
            user.addProperty("levelType", 0);
            addUser(user, random.nextLong() + "");
        }
        JsonObject answer = newSession(user, ex);
        answer.addProperty("loginType", p.get("platform").trim());
        answer.addProperty("nonWatermarkRemain", user.has("appNonWatermark") ? user.get("appNonWatermark").getAsInt() : 0);
        return ok(answer);
    }

    private JsonObject nicknameFree(String nickname) {
        if (blank(nickname)) return fail(BAD_PARAM, "Nickname required");
        for (JsonObject u : users.values()) {
            if (nickname.trim().equalsIgnoreCase(str(u, "nickname"))) return fail(ACCOUNT_EXISTS, "This nickname is taken");
        }
        return result(OK, "available", null);
    }

    /** action find: a new password for the account whose code was verified; otherwise the old password must match. */
    private JsonObject password(Map<String, String> p, JsonObject user) {
        if (blank(p.get("psw"))) return fail(BAD_PARAM, "Password required");
        if ("find".equals(p.get("action"))) {
            String account = blank(p.get("email")) ? p.get("phone") : p.get("email");
            JsonObject found = findUser(account);
            if (found == null) return fail(NO_ACCOUNT, "Account does not exist");
            if (!verified.remove(account.trim())) return fail(NOT_VERIFIED, "Account not verified");
            codes.remove(account.trim());
            passwords.put(found.get("id").getAsLong(), hash(found.get("id").getAsLong(), p.get("psw")));
            return result(OK, "Password reset", null);
        }
        long id = me(user);
        if (blank(p.get("oldpsw")) || !hash(id, p.get("oldpsw")).equals(passwords.get(id))) return fail(WRONG_PASSWORD, "Wrong password");
        passwords.put(id, hash(id, p.get("psw")));
        return result(OK, "Password changed", null);
    }

    /** action bind: the phone's code must match, and psw becomes the password (as a reset does); otherwise (unbind) psw must match. */
    private JsonObject phone(Map<String, String> p, JsonObject user) {
        long id = me(user);
        if (blank(p.get("psw"))) return fail(BAD_PARAM, "Password required");
        if ("bind".equals(p.get("action"))) {
            String phone = p.getOrDefault("phone", "").trim();
            if (phone.isEmpty()) return fail(BAD_PARAM, "Phone required");
            JsonObject other = findUser(phone);
            if (other != null && other != user) return fail(ACCOUNT_EXISTS, "This phone is bound to another account");
            if (!p.getOrDefault("code", "").trim().equals(codes.get(phone))) {
                return fail(WRONG_CODE, "Wrong verification code");
            }
            codes.remove(phone);
            user.addProperty("phone", phone);
            passwords.put(id, hash(id, p.get("psw")));
            return result(OK, "Phone bound", null);
        }
        if (!hash(id, p.get("psw")).equals(passwords.get(id))) return fail(WRONG_PASSWORD, "Wrong password");
        user.remove("phone");
        return result(OK, "Phone unbound", null);
    }

    /** DraftEntity rows: the drafts without their JSON, the newest first. */
    private List<JsonObject> drafts(JsonObject user) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : newestFirst(own(user, "draft"))) {
            JsonObject row = d.deepCopy();
            row.remove("data");
            out.add(row);
        }
        return out;
    }

    private JsonObject draft(String id, JsonObject user) {
        JsonObject d = byId(own(user, "draft"), id.trim());
        return d == null ? fail(NOT_FOUND, "No draft " + id) : ok(d.deepCopy());
    }

    /** Saves the draft of the project, replacing the earlier upload of the same project; answers DraftUploadData. */
    private JsonObject saveDraft(Map<String, String> p, JsonObject user) {
        List<JsonObject> drafts = own(user, "draft");
        if (blank(p.get("data"))) return fail(BAD_PARAM, "Draft data required");
        String projectId = blank(p.get("projectId")) ? newId("p") : p.get("projectId").trim();
        JsonObject d = null;
        for (JsonObject o : drafts) if (projectId.equals(str(o, "projectId"))) d = o;
        if (d == null) {
            d = new JsonObject();
            d.addProperty("id", newId("d"));
        } else {
            drafts.remove(d);
        }
        long date = now();
        d.addProperty("userId", me(user));
        d.addProperty("title", p.getOrDefault("title", ""));
        d.addProperty("projectId", projectId);
        d.addProperty("templateId", projectId);
        d.addProperty("data", p.get("data"));
        d.addProperty("thumbnailUrl", p.getOrDefault("thumbnailUrl", ""));
        d.addProperty("time", Long.parseLong(p.getOrDefault("time", "0").replaceAll("\\D", "0")));
        d.addProperty("date", date);
        d.addProperty("style", intParam(p, "style", 0));
        d.addProperty("styleId", intParam(p, "style", 0));
        drafts.add(d);
        JsonObject answer = new JsonObject();
        answer.addProperty("projectId", projectId);
        answer.addProperty("updateTime", date);
        answer.addProperty("thumbnail", d.get("thumbnailUrl").getAsString());
        return ok(answer);
    }

    private JsonObject copyDraft(String id, JsonObject user) {
        List<JsonObject> drafts = own(user, "draft");
        JsonObject d = blank(id) ? null : byId(drafts, id.trim());
        if (d == null) return fail(NOT_FOUND, "No draft " + id);
        JsonObject copy = d.deepCopy();
        copy.addProperty("id", newId("d"));
        copy.addProperty("projectId", newId("p"));
        copy.add("templateId", copy.get("projectId"));
        copy.addProperty("date", now());
        drafts.add(copy);
        return result(OK, "Copied", null);
    }

    /** A uuid naming the listed items (idlist, comma separated) of the user; MineShareData. */
    private JsonObject shareUuid(Map<String, String> p, JsonObject user) {
        long uid = me(user);
        if (blank(p.get("idlist"))) return fail(BAD_PARAM, "idlist required");
        JsonObject share = new JsonObject();
        share.addProperty("id", java.util.UUID.randomUUID().toString().replace("-", ""));
        share.addProperty("userId", uid);
        share.addProperty("temp", intParam(p, "temp", 0));
        JsonArray ids = new JsonArray();
        for (String i : p.get("idlist").split(",")) if (!blank(i)) ids.add(i.trim());
        share.add("idlist", ids);
        shares.put(share.get("id").getAsString(), share);
        JsonObject answer = new JsonObject();
        answer.add("id", share.get("id"));
        return ok(answer);
    }

    // ---- issue 12: coins, orders and VIP ----

    private JsonObject coinBalance(JsonObject user) {
        JsonObject o = new JsonObject();
        o.addProperty("coin", coins.getOrDefault(me(user), 0));
        return ok(o);
    }

    /** A paid recharge of the coin package, as the user's data file lists it (its coins are in the seeded balance). */
    private void recharged(JsonObject user, String packageId) {
        for (JsonElement e : coinPackages) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("id").getAsString().equals(packageId)) newOrder(user, 1, 6, packageId, c.get("title").getAsString(), c.get("price").getAsString(), true);
        }
    }

    /** WalletHistoryEntity rows of the paid orders: kind 0 spending, 1 recharges (the app asks type 0 and 7); the newest first. */
    private List<JsonObject> wallet(JsonObject user, int kind) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : newestFirst(own(user, "order"))) {
            if (o.get("kind").getAsInt() == kind && "paid".equals(str(o, "state"))) out.add(o.deepCopy());
        }
        return out;
    }

    private JsonObject newOrder(JsonObject user, int kind, int payType, String goodsId, String goodsBody, String total, boolean paid) {
        java.time.LocalDateTime t = java.time.LocalDateTime.now();
        JsonObject o = new JsonObject();
        o.addProperty("tradeNo", "T" + t.format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + (++seq));
        o.addProperty("id", o.get("tradeNo").getAsString());
        o.addProperty("kind", kind);
        o.addProperty("payType", payType);
        o.addProperty("goodsId", goodsId);
        o.addProperty("goodsBody", goodsBody);
        o.addProperty("total", total);
        o.addProperty("state", paid ? "paid" : "unpaid");
        o.addProperty("simpleTime", t.format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        o.addProperty("fullTime", t.format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        own(user, "order").add(o);
        return o;
    }

    /** Takes the price (whole coins, rounded up) from the balance and records the order; null when the balance is short. */
    private JsonObject spendCoins(JsonObject user, String price, String goodsId, String goodsBody) {
        long uid = me(user);
        int cost = (int) Math.ceil(Double.parseDouble(price));
        int balance = coins.getOrDefault(uid, 0);
        if (balance < cost) return null;
        coins.put(uid, balance - cost);
        return newOrder(user, 0, 7, goodsId, goodsBody, String.valueOf(cost), true);
    }

    private JsonObject vipLevel(String id) {
        for (JsonElement e : vip) if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        return null;
    }

    /** goodsType 11: a Google Play order waiting for the store; payType 3: VIP bought with coins, its expiry extended by the months. */
    private JsonObject vipOrder(Map<String, String> p, JsonObject user) {
        me(user);
        JsonObject level = blank(p.get("goodsId")) ? null : vipLevel(p.get("goodsId").trim());
        if (level == null) return fail(NOT_FOUND, "No VIP level " + p.get("goodsId"));
        if (intParam(p, "goodsType", 0) == 11) {
            JsonObject order = newOrder(user, 0, 4, level.get("id").getAsString(), level.get("levelName").getAsString(), level.get("price").getAsString(), false);
            JsonObject answer = new JsonObject();
            answer.add("tradeNo", order.get("tradeNo"));
            return ok(answer);
        }
        if (intParam(p, "payType", 0) != 3) return fail(BAD_PARAM, "This payment channel is not available");
        if (spendCoins(user, level.get("price").getAsString(), level.get("id").getAsString(), level.get("levelName").getAsString()) == null) {
            return fail(NOT_ENOUGH_COINS, "Not enough coins");
        }
        long nowSec = now() / 1000;
        long end = user.has("appEndDay") ? user.get("appEndDay").getAsLong() : 0;
        if (end < nowSec) {
            end = nowSec;
            user.addProperty("appStartDay", nowSec);
        }
        int months = level.get("month").getAsInt();
        user.addProperty("appEndDay", java.time.Instant.ofEpochSecond(end).atZone(java.time.ZoneOffset.UTC).plusMonths(months).toEpochSecond());
        user.add("levelType", level.get("levelType"));
        user.addProperty("continuous", 0);
        return result(OK, "VIP until " + java.time.Instant.ofEpochSecond(user.get("appEndDay").getAsLong()), null);
    }

    /** No store is reachable from here, so no purchase is confirmed: the order stays unpaid. */
    private JsonObject checkGooglePay(Map<String, String> p, JsonObject user) {
        JsonObject order = blank(p.get("tradeNo")) ? null : byId(own(user, "order"), p.get("tradeNo").trim());
        if (order == null) return fail(NOT_FOUND, "No order " + p.get("tradeNo"));
        if (blank(p.get("orderInfo")) || blank(p.get("sign"))) return fail(BAD_PARAM, "Purchase data and signature required");
        return fail(NOT_CONFIRMED, "The store did not confirm this purchase");
    }

    private JsonObject paid(String tradeNo, JsonObject user) {
        JsonObject order = blank(tradeNo) ? null : byId(own(user, "order"), tradeNo.trim());
        if (order == null) return fail(NOT_FOUND, "No order " + tradeNo);
        return "paid".equals(str(order, "state")) ? result(OK, "Paid", null) : fail(NOT_CONFIRMED, "Not paid");
    }

    // ---- issue 9: uploads and the user's own pictures, videos and music ----

    private List<JsonObject> music(JsonObject user, Map<String, String> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : newestFirst(own(user, "music"))) {
            if (!p.containsKey("musicType") || m.get("musicType").getAsInt() == intParam(p, "musicType", 0)) out.add(m);
        }
        return out;
    }

    /** Writes the uploaded file under the temp folder, served back at res/upload/...; UploadData's filename is that path. */
    private String store(Upload file) {
        String name = (++seq) + "-" + file.name.replaceAll("[^A-Za-z0-9._-]", "_");
        try {
            Files.write(uploads.resolve(name), file.bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return "res/upload/" + name;
    }

    /** Without a user: the file is stored and its path answered. With one: it also joins the user's pictures, music or videos (type pic, music, video), its duration sent in ms and listed in s. */
    private JsonObject upload(Map<String, Upload> files, boolean withUser, JsonObject user, Map<String, String> p) {
        if (withUser) me(user);
        Upload file = files.containsKey("filename") ? files.get("filename") : files.values().stream().findFirst().orElse(null);
        if (file == null || file.bytes.length == 0) return fail(BAD_PARAM, "No file uploaded");
        String url = store(file);
        JsonObject answer = new JsonObject();
        answer.addProperty("filename", url);
        answer.addProperty("url", url);
        if (!withUser) return ok(answer);
        String type = p.getOrDefault("type", "pic");
        JsonObject item = new JsonObject();
        item.addProperty("id", newId(type));
        item.addProperty("url", url);
        item.addProperty("thumbnailUrl", type.equals("pic") ? url : p.getOrDefault("thumbnailUrl", ""));
        String title = blank(p.get("name")) ? p.getOrDefault("title", "") : p.get("name");
        item.addProperty("title", blank(title) ? file.name.replaceAll("\\.[^.]*$", "") : title.trim());
        double duration;
        try {
            duration = Double.parseDouble(p.getOrDefault("duration", "0")) / 1000;
        } catch (NumberFormatException e) {
            duration = 0;
        }
        item.addProperty("duration", duration);
        item.addProperty("during", duration);
        item.addProperty("musicType", intParam(p, "musicType", intParam(p, "resourceType", 0)));
        item.addProperty("direction", intParam(p, "direction", 1));
        item.addProperty("createTime", now() / 1000);
        own(user, type.equals("music") ? "music" : type.equals("video") ? "upvideo" : "pic").add(item);
        return ok(answer);
    }

    // ---- issue 10: publishing, the watermark count and competition entries ----

    /** Stores the published video among the user's videos; PublishData holds its id. */
    private JsonObject publish(Map<String, String> p, JsonObject user) {
        me(user);
        if (blank(p.get("url"))) return fail(BAD_PARAM, "Video url required");
        JsonObject v = new JsonObject();
        v.addProperty("id", newId("v"));
        v.add("userId", user.get("id"));
        v.addProperty("url", p.get("url").trim());
        v.addProperty("thumbnailUrl", p.getOrDefault("thumbnailUrl", ""));
        v.addProperty("title", p.getOrDefault("title", ""));
        v.addProperty("description", p.getOrDefault("description", ""));
        v.addProperty("direction", intParam(p, "direction", 1));
        v.addProperty("projectId", p.getOrDefault("projectId", ""));
        v.addProperty("times", intParam(p, "times", 0));
        v.addProperty("isTmp", intParam(p, "isTmp", 0));
        v.addProperty("shareToSquare", intParam(p, "shareToSquare", 0));
        v.addProperty("data", p.getOrDefault("data", ""));
        v.addProperty("createTime", now() / 1000);
        v.addProperty("screen", "");
        own(user, "video").add(v);
        JsonObject answer = new JsonObject();
        answer.add("id", v.get("id"));
        return ok(answer);
    }

    /** Uses up watermark-free exports; answers the user (UserEntity) with the count left. */
    private JsonObject watermark(int count, JsonObject user) {
        me(user);
        int left = user.has("appNonWatermark") ? user.get("appNonWatermark").getAsInt() : 0;
        if (count < 1 || left < count) return fail(NONE_LEFT, "No watermark-free exports left");
        user.addProperty("appNonWatermark", left - count);
        return ok(user.deepCopy());
    }

    private JsonObject competition(String id) {
        for (JsonElement e : competitions) if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        return null;
    }

    private static long time(JsonObject o, String key) {
        return java.time.LocalDateTime.parse(o.get(key).getAsString().replace(' ', 'T')).atZone(java.time.ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    /** An entry of the competition: one of the user's published videos (videoId), or an uploaded video (url); taken while entries are open. */
    private JsonObject enter(Map<String, String> p, String videoId, JsonObject user) {
        me(user);
        JsonObject competition = blank(p.get("activityId")) ? null : competition(p.get("activityId").trim());
        if (competition == null) return fail(NOT_FOUND, "No competition " + p.get("activityId"));
        if (now() < time(competition, "startTime") || now() >= time(competition, "voteStartTime")) return fail(NOT_ALLOWED, "Entries are closed");
        String url;
        if (videoId != null) {
            JsonObject video = byId(own(user, "video"), videoId);
            if (video == null) return fail(NOT_FOUND, "No video " + videoId);
            url = video.get("url").getAsString();
        } else {
            if (blank(p.get("url"))) return fail(BAD_PARAM, "Video url required");
            url = p.get("url").trim();
        }
        int number = 1;
        for (JsonObject e : entries) {
            if (!e.get("activityId").getAsString().equals(competition.get("id").getAsString())) continue;
            if (e.get("userId").getAsLong() == me(user) && url.equals(str(e, "workUrl"))) return fail(DUPLICATE, "This video is already entered");
            number = Math.max(number, e.get("number").getAsInt() + 1);
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("id", newId("w"));
        entry.addProperty("activityId", competition.get("id").getAsString());
        entry.add("userId", user.get("id"));
        entry.addProperty("videoId", videoId == null ? "" : videoId);
        entry.addProperty("title", p.getOrDefault("title", ""));
        entry.addProperty("number", number);
        entry.addProperty("votes", 0);
        entry.addProperty("workUrl", url);
        entry.addProperty("workThumbnailUrl", p.getOrDefault("thumbnailUrl", ""));
        JsonObject info = new JsonObject();
        info.add("nickname", user.get("nickname"));
        info.add("headImgUrl", user.get("headImgUrl"));
        entry.add("userInfo", info);
        entry.addProperty("isCompetition", false);
        entry.addProperty("isRefuse", false);
        entries.add(entry);
        return result(OK, "Entry submitted", null);
    }

    // ---- issue 13: the finder's likes and comments, lessons, competitions ----

    private JsonObject sharedVideo(String id) {
        for (Map<String, List<JsonObject>> kinds : owned.values()) {
            JsonObject v = byId(kinds.getOrDefault("video", new ArrayList<>()), id);
            if (v != null) return v;
        }
        return null;
    }

    /** The videos users shared to the square, newest first, as TemplateData with the user's like marked. */
    private List<JsonObject> finder(JsonObject user) {
        List<JsonObject> out = new ArrayList<>();
        for (Map<String, List<JsonObject>> kinds : owned.values()) {
            for (JsonObject v : kinds.getOrDefault("video", new ArrayList<>())) {
                if (v.get("shareToSquare").getAsInt() != 1) continue;
                JsonObject item = v.deepCopy();
                item.remove("data");
                item.add("videoUrl", v.get("url"));
                JsonObject owner = users.get(v.get("userId").getAsLong());
                JsonObject info = new JsonObject();
                info.add("nickname", owner.get("nickname"));
                info.add("headImgUrl", owner.get("headImgUrl"));
                item.add("userInfo", info);
                item.addProperty("timesOfComment", comments.getOrDefault(str(v, "id"), new ArrayList<>()).size());
                item.addProperty("timesOfGreat", greats.getOrDefault(str(v, "id"), new HashSet<>()).size());
                if (user != null && greats.getOrDefault(str(v, "id"), new HashSet<>()).contains(user.get("id").getAsLong())) {
                    JsonObject great = new JsonObject();
                    great.add("id", v.get("id"));
                    item.add("great", great);
                }
                withTemplateDefaults(item);
                out.add(item);
            }
        }
        out.sort((a, b) -> Long.compare(b.get("createTime").getAsLong(), a.get("createTime").getAsLong()));
        return out;
    }

    /** Tells the owner of a user's video what happened to it (SysDynamicData; type 4: a comment). */
    private void inform(JsonObject video, int type, JsonObject from, String description) {
        if (video == null || video.get("userId").getAsLong() == from.get("id").getAsLong()) return;
        JsonObject d = new JsonObject();
        d.addProperty("type", type);
        d.add("objectId", video.get("id"));
        d.addProperty("objectType", "video");
        JsonObject info = new JsonObject();
        info.add("nickname", from.get("nickname"));
        info.add("headImgUrl", from.get("headImgUrl"));
        d.add("from", info);
        JsonObject v = video.deepCopy();
        v.remove("data");
        d.add("video", v);
        d.addProperty("createTime", now() / 1000);
        d.addProperty("description", description);
        own(users.get(video.get("userId").getAsLong()), "inform").add(d);
    }

    /** Likes the item, or takes the like back when the user already likes it. */
    private JsonObject great(String id, JsonObject user) {
        long uid = me(user);
        if (blank(id)) return fail(BAD_PARAM, "id required");
        JsonObject item = findItem(id.trim()), video = sharedVideo(id.trim());
        if (item == null && video == null) return fail(NOT_FOUND, "No item " + id);
        Set<Long> likers = greats.computeIfAbsent(id.trim(), k -> new HashSet<>());
        boolean liked = likers.add(uid);
        if (!liked) likers.remove(uid);
        if (item != null) item.addProperty("timesOfGreat", Math.max(0, item.get("timesOfGreat").getAsInt() + (liked ? 1 : -1)));
        if (liked) inform(video, 1, user, "");
        return result(OK, liked ? "Liked" : "Like taken back", null);
    }

    private JsonObject comment(String id, String message, JsonObject user) {
        me(user);
        if (blank(id) || blank(message)) return fail(BAD_PARAM, "Item and message required");
        JsonObject item = findItem(id.trim()), video = sharedVideo(id.trim());
        if (item == null && video == null) return fail(NOT_FOUND, "No item " + id);
        JsonObject c = new JsonObject();
        c.addProperty("id", newId("c"));
        c.addProperty("message", message.trim());
        c.addProperty("createTime", now() / 1000);
        JsonObject from = new JsonObject();
        from.add("sex", user.get("sex"));
        from.add("nickname", user.get("nickname"));
        from.add("headImgUrl", user.get("headImgUrl"));
        from.add("userId", user.get("id"));
        c.add("from", from);
        comments.computeIfAbsent(id.trim(), k -> new ArrayList<>()).add(c);
        if (item != null) item.addProperty("timesOfComment", item.get("timesOfComment").getAsInt() + 1);
        inform(video, 4, user, message.trim());
        return result(OK, "Comment posted", null);
    }

    /** The comment's author or the video's owner may delete it. */
    private JsonObject deleteComment(String id, String commentId, JsonObject user) {
        long uid = me(user);
        List<JsonObject> list = blank(id) ? null : comments.get(id.trim());
        JsonObject c = list == null || blank(commentId) ? null : byId(list, commentId.trim());
        if (c == null) return fail(NOT_FOUND, "No comment " + commentId);
        JsonObject video = sharedVideo(id.trim());
        if (c.getAsJsonObject("from").get("userId").getAsLong() != uid && (video == null || video.get("userId").getAsLong() != uid)) {
            return fail(NOT_ALLOWED, "Not your comment");
        }
        list.remove(c);
        JsonObject item = findItem(id.trim());
        if (item != null) item.addProperty("timesOfComment", Math.max(0, item.get("timesOfComment").getAsInt() - 1));
        return result(OK, "Deleted", null);
    }

    private JsonObject lesson(String id) {
        for (JsonElement e : lessons) if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        return null;
    }

    private boolean joined(JsonObject user, String lessonId) {
        return user != null && byId(own(user, "lesson"), lessonId) != null;
    }

    /** CollegeItemData / LessonsIntroductionData: the lesson without its chapters, marked when the user bought or joined it. */
    private JsonObject collegeItem(JsonObject lesson, JsonObject user) {
        JsonObject o = lesson.deepCopy();
        o.remove("chapters");
        o.addProperty("lessonSynposisUserAssociation", joined(user, lesson.get("id").getAsString()) ? 1 : 0);
        return o;
    }

    /** The lessons of the college category; category 0: the recommended ones. */
    private List<JsonObject> lessonList(String category, JsonObject user) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : lessons) {
            JsonObject l = e.getAsJsonObject();
            if ("0".equals(category) ? l.get("recommend").getAsInt() == 1 : l.get("category").getAsString().equals(category)) out.add(collegeItem(l, user));
        }
        return out;
    }

    /** The lessons the user bought or joined, of the types listed (type: "[1001,1002]"; absent: all). */
    private List<JsonObject> myLessons(String types, JsonObject user) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject joined : newestFirst(own(user, "lesson"))) {
            JsonObject l = lesson(joined.get("id").getAsString());
            if (l != null && (blank(types) || types.matches(".*\\b" + l.get("type").getAsInt() + "\\b.*"))) out.add(collegeItem(l, user));
        }
        return out;
    }

    private JsonObject directory(String id) {
        JsonObject l = lesson(id);
        if (l == null) return fail(NOT_FOUND, "No lesson " + id);
        JsonObject d = new JsonObject();
        JsonArray chapters = new JsonArray();
        for (JsonElement c : l.getAsJsonArray("chapters")) {
            JsonObject chapter = new JsonObject();
            chapter.add("name", c.getAsJsonObject().get("name"));
            JsonArray items = new JsonArray();
            for (JsonElement x : c.getAsJsonObject().getAsJsonArray("lesson")) {
                JsonObject item = x.getAsJsonObject().deepCopy();
                item.remove("videoUrl");
                items.add(item);
            }
            chapter.add("lesson", items);
            chapters.add(chapter);
        }
        d.add("lessonDirectory", chapters);
        return ok(d);
    }

    /** A part's video: free parts and free lessons for everyone, the rest once the user bought the lesson. */
    private JsonObject lessonVideo(String partId, JsonObject user) {
        for (JsonElement e : lessons) {
            JsonObject l = e.getAsJsonObject();
            for (JsonElement c : l.getAsJsonArray("chapters")) {
                for (JsonElement x : c.getAsJsonObject().getAsJsonArray("lesson")) {
                    JsonObject part = x.getAsJsonObject();
                    if (!part.get("id").getAsString().equals(partId)) continue;
                    if (part.get("isFree").getAsInt() != 1 && !l.get("isFree").getAsBoolean() && !joined(user, l.get("id").getAsString())) {
                        return user == null ? fail(NOT_LOGGED_IN, "Please log in") : fail(NOT_ALLOWED, "Buy this course to watch");
                    }
                    JsonObject v = new JsonObject();
                    v.add("id", part.get("id"));
                    v.add("name", part.get("name"));
                    v.add("videoUrl", part.get("videoUrl"));
                    return ok(v);
                }
            }
        }
        return fail(NOT_FOUND, "No lesson part " + partId);
    }

    private JsonObject study(String id) {
        JsonObject l = blank(id) ? null : lesson(id.trim());
        if (l == null) return fail(NOT_FOUND, "No lesson " + id);
        l.addProperty("studyCount", (l.has("studyCount") ? l.get("studyCount").getAsInt() : 0) + 1);
        return result(OK, "Recorded", null);
    }

    private void join(JsonObject user, JsonObject lesson, String how, Map<String, String> p) {
        JsonObject j = new JsonObject();
        j.add("id", lesson.get("id"));
        j.addProperty("how", how);
        for (String key : new String[]{"username", "phone", "position", "name", "code"}) if (!blank(p.get(key))) j.addProperty(key, p.get(key).trim());
        own(user, "lesson").add(j);
    }

    /** A lesson bought with coins (payType 3); refused when short, changing nothing. */
    private JsonObject lessonOrder(Map<String, String> p, JsonObject user) {
        me(user);
        JsonObject l = blank(p.get("goodsId")) ? null : lesson(p.get("goodsId").trim());
        if (l == null) return fail(NOT_FOUND, "No lesson " + p.get("goodsId"));
        if (joined(user, l.get("id").getAsString())) return fail(DUPLICATE, "Already bought");
        if (intParam(p, "payType", 0) != 3) return fail(BAD_PARAM, "This payment channel is not available");
        if (spendCoins(user, l.get("price").getAsString(), l.get("id").getAsString(), l.get("name").getAsString()) == null) {
            return fail(NOT_ENOUGH_COINS, "Not enough coins");
        }
        JsonObject form = remove(own(user, "applied"), l.get("id").getAsString());
        Map<String, String> details = new HashMap<>(p);
        if (form != null) for (String key : form.keySet()) details.putIfAbsent(key, form.get(key).getAsString());
        join(user, l, "bought", details);
        return result(OK, "Bought", null);
    }

    /** Signs the user up for a free lesson or workshop, or records the details for one already bought. */
    private JsonObject apply(Map<String, String> p, JsonObject user) {
        me(user);
        JsonObject l = blank(p.get("lessonId")) ? null : lesson(p.get("lessonId").trim());
        if (l == null) return fail(NOT_FOUND, "No lesson " + p.get("lessonId"));
        if (l.get("isEnd").getAsBoolean()) return fail(NOT_ALLOWED, "Sign-up has ended");
        if (blank(p.get("username"))) return fail(BAD_PARAM, "Name required");
        if (!blank(p.get("code")) && !p.get("code").trim().equals(codes.get(p.getOrDefault("phone", "").trim()))) {
            return fail(WRONG_CODE, "Wrong verification code");
        }
        JsonObject joined = byId(own(user, "lesson"), l.get("id").getAsString());
        if (joined != null) own(user, "lesson").remove(joined);
        if (joined == null && !l.get("isFree").getAsBoolean()) {
            // A paid workshop's form is kept until the order; the order makes the user a participant.
            remove(own(user, "applied"), l.get("id").getAsString());
            JsonObject form = new JsonObject();
            form.add("id", l.get("id"));
            for (String key : new String[]{"username", "phone", "position", "name"}) if (!blank(p.get(key))) form.addProperty(key, p.get(key).trim());
            own(user, "applied").add(form);
            return result(OK, "Signed up; pay to take part", null);
        }
        join(user, l, joined == null ? "signed" : "bought", p);
        return result(OK, "Signed up", null);
    }

    /** CompetitionInfo of the competition running now (else the latest), with its phase and whether the user entered. */
    private JsonObject promotion(JsonObject user) {
        JsonObject current = null;
        for (JsonElement e : competitions) {
            JsonObject c = e.getAsJsonObject();
            if (current == null || time(c, "startTime") <= now()) current = c;
        }
        if (current == null) return fail(NOT_FOUND, "No competition");
        JsonObject o = new JsonObject();
        o.add("promotionId", current.get("id"));
        for (String key : new String[]{"canvassUrl", "promDetailLinkto", "voteStartTime", "titleOfShare", "descriptionOfShare", "titleOfCanvass", "descriptionOfCanvass"}) {
            o.add(key, current.get(key));
        }
        long t = now();
        o.addProperty("submit", t >= time(current, "startTime") && t < time(current, "voteStartTime") ? 1 : 0);
        o.addProperty("vote", t >= time(current, "voteStartTime") && t < time(current, "endTime") ? 1 : 0);
        o.addProperty("end", t >= time(current, "endTime") ? 1 : 0);
        o.addProperty("hasApply", user != null && !myEntries(current.get("id").getAsString(), user).isEmpty() ? 1 : 0);
        return ok(o);
    }

    /** The organisers open the competition's voting now (its entries close) and its entries under review pass review. */
    public synchronized void startVoting(String competitionId) {
        competition(competitionId).addProperty("voteStartTime",
                java.time.LocalDateTime.now(java.time.ZoneOffset.UTC).format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        for (JsonObject e : entries) {
            if (e.get("activityId").getAsString().equals(competitionId) && !e.get("isRefuse").getAsBoolean()) e.addProperty("isCompetition", true);
        }
    }

    private List<JsonObject> myEntries(String activityId, JsonObject user) {
        long uid = me(user);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject e : newestFirst(entries)) {
            if (e.get("userId").getAsLong() == uid && (blank(activityId) || e.get("activityId").getAsString().equals(activityId.trim()))) out.add(e);
        }
        return out;
    }

    private JsonObject deleteEntry(String id, JsonObject user) {
        long uid = me(user);
        JsonObject e = byId(entries, id);
        if (e == null || e.get("userId").getAsLong() != uid) return fail(NOT_FOUND, "No entry " + id);
        entries.remove(e);
        return result(OK, "Deleted", null);
    }

    // ---- issues 15 and 14: custom share settings, face data ----

    /** Stores the share page's settings for the video (logo, cover, slogan and button as sent); ShareVideoIdData holds the share's id. */
    private JsonObject customShare(Map<String, String> p, JsonObject user) {
        me(user);
        if (blank(p.get("id"))) return fail(BAD_PARAM, "Video id required");
        JsonObject share = new JsonObject();
        share.addProperty("id", newId("s"));
        share.add("userId", user.get("id"));
        share.addProperty("videoId", p.get("id").trim());
        for (String key : new String[]{"title", "description", "attachUrl", "watermark"}) share.addProperty(key, p.getOrDefault(key, ""));
        for (String key : new String[]{"slogan", "button"}) {
            if (!blank(p.get(key))) share.add(key, JsonParser.parseString(p.get(key)));
        }
        shares.put(share.get("id").getAsString(), share);
        JsonObject answer = new JsonObject();
        answer.add("id", share.get("id"));
        return ok(answer);
    }

    static final int ROLE_TYPE = 14, MODELLING_FILE_TYPE = 43;

    /** The user's built character among the roles: one item per action GIF of the saved face, as MaterialListFragment lists them. */
    private List<JsonObject> faceRoles(JsonObject user) {
        List<JsonObject> roles = new ArrayList<>();
        if (user == null || own(user, "face").isEmpty() || blank(str(own(user, "face").get(0), "gifUrl"))) return roles;
        JsonObject gifs = JsonParser.parseString(own(user, "face").get(0).get("gifUrl").getAsString()).getAsJsonObject();
        for (Map.Entry<String, JsonElement> gif : gifs.entrySet()) {
            if (gif.getValue().isJsonNull()) continue;
            JsonObject role = new JsonObject();
            role.addProperty("id", "face-" + user.get("id").getAsString() + "-" + roles.size());
            role.addProperty("type", ROLE_TYPE);
            role.addProperty("title", gif.getKey());
            role.addProperty("fileType", MODELLING_FILE_TYPE);
            role.addProperty("isGif", true);
            role.addProperty("url", gif.getValue().getAsString());
            role.addProperty("thumbnailUrl", gif.getValue().getAsString());
            withTemplateDefaults(role);
            roles.add(role);
        }
        return roles;
    }

    /** The file manager deletes the chosen items in one call, their ids joined by commas: true when each was there. */
    private static boolean removeAll(String ids, Predicate<String> removeOne) {
        boolean all = true;
        for (String i : URLDecoder.decode(ids, StandardCharsets.UTF_8).split(",")) if (!blank(i)) all &= removeOne.test(i.trim());
        return all;
    }

    /** The user's face: the modelling JSON's url and the GIFs by name (gifUrl, a JSON object as text); UserFaceData. */
    private JsonObject saveFace(Map<String, String> p, JsonObject user) {
        List<JsonObject> face = own(user, "face");
        if (blank(p.get("url")) || "null".equals(p.get("url"))) return fail(BAD_PARAM, "Face data url required");
        JsonObject f = new JsonObject();
        f.addProperty("url", p.get("url").trim());
        f.addProperty("gifUrl", p.getOrDefault("gifUrl", ""));
        f.addProperty("updateTime", now());
        face.clear();
        face.add(f);
        return result(OK, "Saved", null);
    }
}
