/*
 * Stand-in (stub) for the remote services the app calls, served on 127.0.0.1 for runs and tests:
 * the repair-code service (api/code/...), the repair-document service (api/document_v2/... and the
 * files it links to under files/), the Coze v3 chat API (under v3/), the TianAPI OBD and car news
 * endpoints (obd/index, auto/index) and the ad-config endpoint (api/app/config).
 * Every answer is computed from the request and the small data files in stubs/server/data.
 * The chat answer is a plain text built from the question; there is no model behind it.
 */
package repairstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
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
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Predicate;

public final class StubServer {
    private static final Path DATA = Paths.get("stubs", "server", "data");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final JsonObject codes = readJson("codes.json").getAsJsonObject();
    private final JsonArray documents = readJson("documents.json").getAsJsonArray();
    private final JsonObject tianapi = readJson("tianapi.json").getAsJsonObject();
    private final JsonObject adConfig = readJson("adconfig.json").getAsJsonObject();
    /** Chats started without streaming: chat id -> {id, conversation id, bot id, question}. */
    private final Map<String, JsonObject> chats = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);
    /** Paths whose answers wait: path -> latch that releases them. */
    private final Map<String, CountDownLatch> holds = new ConcurrentHashMap<>();

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("stub server failed to start on port " + port, e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Answers on path wait (10 s at most) until the returned action runs, as on a slow network. */
    public Runnable hold(String path) {
        CountDownLatch hold = new CountDownLatch(1);
        holds.put(path, hold);
        return hold::countDown;
    }

    public static void main(String[] args) {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println(stub.url());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            CountDownLatch hold = holds.get(path);
            if (hold != null) {
                try {
                    hold.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            switch (path) {
                case "api/code/brand" -> send(ex, 200, ok(brands()));
                case "api/code/brandCategory" -> send(ex, 200, ok(brandCategories(num(q.get("brand_id")))));
                case "api/code/category" -> send(ex, 200, ok(codeList(q)));
                case "api/code/detail" -> send(ex, 200, codeDetail(num(q.get("id"))));
                case "api/document_v2/category" -> send(ex, 200, ok(docList(ex, d -> num(d, "parent_id") == 0)));
                case "api/document_v2/index" -> send(ex, 200, docIndex(ex, q));
                case "obd/index" -> send(ex, 200, obd(q));
                case "auto/index" -> send(ex, 200, news(ex, q));
                case "api/app/config" -> send(ex, 200, adConfig(q));
                case "files/manual.pdf" -> sendFile(ex, "manual.pdf", "application/pdf");
                case "files/guide.html" -> sendFile(ex, "guide.html", "text/html; charset=utf-8");
                case "files/news.html" -> newsPage(ex, q.getOrDefault("id", ""));
                default -> {
                    if (path.startsWith("v3/")) coze(ex, path.substring(3), q);
                    else send(ex, 404, obj("code", 404, "msg", "not found: " + path));
                }
            }
        } catch (RuntimeException e) {
            send(ex, 500, obj("code", 500, "msg", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    // ---- repair codes: envelope {"code":1,"info":..,"data":{..}}, code 1 is success ----

    private JsonObject ok(JsonObject data) {
        return obj("code", 1, "info", "success", "data", data);
    }

    private JsonObject brands() {
        JsonArray first = new JsonArray(), second = new JsonArray(), all = new JsonArray();
        for (JsonElement e : codes.getAsJsonArray("brands")) {
            JsonObject b = brand(num(e.getAsJsonObject(), "id"));
            if (num(b, "is_top") == 1) first.add(b);
            if (num(b, "category_count") > 0) second.add(b);
            all.add(b);
        }
        return obj("first", first, "second", second, "list", all);
    }

    private JsonObject brand(int id) {
        for (JsonElement e : codes.getAsJsonArray("brands")) {
            if (num(e.getAsJsonObject(), "id") != id) continue;
            JsonObject b = e.getAsJsonObject().deepCopy();
            b.addProperty("image", "");
            b.addProperty("category_count", brandCategories(id).getAsJsonArray("list").size());
            return b;
        }
        return null;
    }

    private JsonObject brandCategories(int brandId) {
        JsonArray list = new JsonArray();
        for (JsonElement e : codes.getAsJsonArray("categories")) {
            if (num(e.getAsJsonObject(), "brand_id") == brandId) list.add(e);
        }
        return obj("list", list);
    }

    /** Codes filtered by brand_id, category_id and keyword (code, name, meaning, device or brand name). */
    private JsonObject codeList(Map<String, String> q) {
        int brandId = num(q.get("brand_id")), catId = num(q.get("category_id"));
        String keyword = q.getOrDefault("keyword", "").trim().toLowerCase(Locale.ROOT);
        JsonArray top = new JsonArray(), list = new JsonArray();
        for (JsonElement e : codes.getAsJsonArray("codes")) {
            JsonObject c = e.getAsJsonObject();
            if (brandId > 0 && num(c, "brand_id") != brandId) continue;
            if (catId > 0 && num(c, "cat_id") != catId) continue;
            JsonObject b = brand(num(c, "brand_id"));
            String text = str(c, "code") + " " + str(c, "detail_name") + " " + str(c, "content") + " "
                    + str(c, "device") + " " + (b == null ? "" : str(b, "name"));
            if (!keyword.isEmpty() && !text.toLowerCase(Locale.ROOT).contains(keyword)) continue;
            if (num(c, "is_top") == 1) top.add(c);
            list.add(c);
        }
        return obj("top", top, "list", list);
    }

    private JsonObject codeDetail(int id) {
        for (JsonElement e : codes.getAsJsonArray("codes")) {
            JsonObject c = e.getAsJsonObject();
            if (num(c, "id") != id) continue;
            JsonObject detail = c.deepCopy();
            detail.add("brand", brand(num(c, "brand_id")));
            // Related searches: the code itself, its meaning, and the other codes of its category.
            JsonArray tips = new JsonArray();
            tips.add(str(c, "code"));
            tips.add(str(c, "detail_name"));
            for (JsonElement o : codes.getAsJsonArray("codes")) {
                JsonObject other = o.getAsJsonObject();
                if (num(other, "cat_id") == num(c, "cat_id") && num(other, "id") != id) tips.add(str(other, "code"));
            }
            return ok(obj("detail", detail, "tips", tips, "has_solution", !str(c, "solution").isBlank(),
                    "has_references", !str(c, "references").isBlank()));
        }
        return obj("code", 0, "info", "故障码不存在或已下架：" + id, "data", null);
    }

    // ---- repair documents ----

    private JsonObject docIndex(HttpExchange ex, Map<String, String> q) {
        if (q.containsKey("parent_id")) {
            int parent = num(q.get("parent_id"));
            return ok(docList(ex, d -> num(d, "parent_id") == parent));
        }
        String keyword = q.getOrDefault("keyword", "").trim().toLowerCase(Locale.ROOT);
        if (keyword.isEmpty()) return obj("code", 0, "info", "请输入搜索关键词");
        return ok(docList(ex, d -> (str(d, "title") + " " + str(d, "file_ext")).toLowerCase(Locale.ROOT).contains(keyword)));
    }

    private JsonObject docList(HttpExchange ex, Predicate<JsonObject> filter) {
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        JsonArray list = new JsonArray();
        for (JsonElement e : documents) {
            JsonObject d = e.getAsJsonObject();
            if (!filter.test(d)) continue;
            boolean dir = d.has("is_directory") && d.get("is_directory").getAsBoolean();
            list.add(obj("id", num(d, "id"), "title", str(d, "title"), "cover", "",
                    "link", str(d, "link").isEmpty() ? "" : base + str(d, "link"),
                    "query", dir ? "parent_id=" + num(d, "id") : "", "file_ext", str(d, "file_ext"),
                    "is_directory", dir, "is_vip", d.has("is_vip") && d.get("is_vip").getAsBoolean()));
        }
        return obj("list", list);
    }

    // ---- TianAPI: {"code":200,"msg":"success","result":{..}} ----

    private JsonObject tianResult(JsonObject result) {
        return obj("code", 200, "msg", "success", "result", result);
    }

    private JsonObject obd(Map<String, String> q) {
        if (!str(tianapi, "key").equals(q.get("key"))) return obj("code", 230, "msg", "key错误或为空");
        String code = q.getOrDefault("code", "").trim();
        if (code.isEmpty()) return obj("code", 280, "msg", "缺少必要的参数code");
        for (JsonElement e : tianapi.getAsJsonArray("obd")) {
            if (str(e.getAsJsonObject(), "code").equalsIgnoreCase(code)) return tianResult(e.getAsJsonObject());
        }
        return obj("code", 250, "msg", "数据返回为空");
    }

    private JsonObject news(HttpExchange ex, Map<String, String> q) {
        if (!str(tianapi, "key").equals(q.get("key"))) return obj("code", 230, "msg", "key错误或为空");
        int n = q.containsKey("num") ? num(q.get("num")) : 10;
        if (n < 1 || n > 50) return obj("code", 270, "msg", "参数值不符合要求num");
        String word = q.getOrDefault("word", "").trim();
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/news.html";
        JsonArray list = new JsonArray();
        for (JsonElement e : tianapi.getAsJsonArray("news")) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            if (!word.isEmpty() && !(str(item, "title") + str(item, "description")).contains(word)) continue;
            if (list.size() >= n) break;
            item.addProperty("url", base + "?id=" + str(item, "id"));
            item.addProperty("picUrl", "");
            list.add(item);
        }
        if (list.isEmpty()) return obj("code", 250, "msg", "数据返回为空");
        return tianResult(obj("curpage", 1, "allnum", list.size(), "list", list));
    }

    /** A news link's page, built from the article's own entry; an unknown id is a 404. */
    private void newsPage(HttpExchange ex, String id) throws IOException {
        for (JsonElement e : tianapi.getAsJsonArray("news")) {
            JsonObject item = e.getAsJsonObject();
            if (!str(item, "id").equals(id)) continue;
            String page = "<!DOCTYPE html>\n<html lang=\"zh-CN\">\n<head><meta charset=\"utf-8\"><title>" + str(item, "title")
                    + "</title></head>\n<body>\n<h1>" + str(item, "title") + "</h1>\n<p>" + str(item, "source") + " · "
                    + str(item, "ctime") + "</p>\n<p>" + str(item, "description") + "</p>\n</body>\n</html>\n";
            sendBytes(ex, 200, page.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
            return;
        }
        send(ex, 404, obj("code", 404, "msg", "no news article " + id));
    }

    // ---- ad config: keyed by package name, then channel ----

    private JsonObject adConfig(Map<String, String> q) {
        JsonElement app = adConfig.get(q.getOrDefault("package_name", ""));
        JsonElement entry = app == null ? null : app.getAsJsonObject().get(q.getOrDefault("channel", ""));
        return entry != null ? entry.getAsJsonObject() : obj("code", 10001, "msg", "未找到该应用或渠道的配置");
    }

    // ---- Coze v3 chat ----

    private void coze(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any non-blank Bearer token is accepted in this stub. The real Coze API also rejects a
        // token it did not issue.
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
            send(ex, 401, obj("code", 4100, "msg", "authentication is invalid: missing or malformed Bearer token"));
            return;
        }
        switch (path) {
            case "chat" -> {
                JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject chat = new JsonObject();
                chat.addProperty("id", "chat_" + ids.incrementAndGet());
                String conversation = q.getOrDefault("conversation_id", "").trim();
                chat.addProperty("conversation_id", conversation.isEmpty() ? "conv_" + ids.incrementAndGet() : conversation);
                // bot_id is copied into the chat without any check. The real Coze API answers a
                // missing or unknown bot_id with an error instead of a chat.
                chat.addProperty("bot_id", str(body, "bot_id"));
                chat.addProperty("question", question(body));
                chat.addProperty("created_at", System.currentTimeMillis() / 1000);
                if (body.has("stream") && body.get("stream").getAsBoolean()) stream(ex, chat);
                else {
                    // Only chats started without streaming are stored, so chat/retrieve and
                    // chat/message/list return 4200 for a streamed chat in this stub. The real
                    // Coze API can look up either kind.
                    chats.put(str(chat, "id"), chat);
                    send(ex, 200, cozeOk(chatData(chat, "in_progress")));
                }
            }
            case "chat/retrieve", "chat/message/list" -> {
                JsonObject chat = chats.get(q.getOrDefault("chat_id", ""));
                if (chat == null || !str(chat, "conversation_id").equals(q.get("conversation_id"))) {
                    send(ex, 200, obj("code", 4200, "msg", "chat not found"));
                } else if (path.equals("chat/retrieve")) {
                    // In this stub, retrieve reports "completed" on the very first poll, with no
                    // generation in between. The real Coze API reports "in_progress" until the
                    // answer is ready.
                    send(ex, 200, cozeOk(chatData(chat, "completed")));
                } else {
                    JsonArray messages = new JsonArray();
                    messages.add(message(chat, "answer", answer(str(chat, "question"))));
                    messages.add(message(chat, "follow_up", "「" + str(chat, "question") + "」还有哪些常见原因？"));
                    send(ex, 200, cozeOk(messages));
                }
            }
            default -> send(ex, 404, obj("code", 4000, "msg", "unknown path: v3/" + path));
        }
    }

    /** The last user message; the app wraps the question in a prompt ending with "用户问题：\n<question>". */
    private static String question(JsonObject body) {
        String content = "";
        JsonArray messages = body.has("additional_messages") ? body.getAsJsonArray("additional_messages") : new JsonArray();
        for (JsonElement e : messages) {
            if ("user".equals(str(e.getAsJsonObject(), "role"))) content = str(e.getAsJsonObject(), "content");
        }
        int mark = content.lastIndexOf("用户问题：");
        return (mark >= 0 ? content.substring(mark + "用户问题：".length()) : content).trim();
    }

    private static String answer(String question) {
        return "关于「" + question + "」的检修建议：\n"
                + "1. 先确认设备品牌、型号和故障现象，记下显示的故障码。\n"
                + "2. 断电后检查与「" + question + "」相关的传感器、连接线和插件。\n"
                + "3. 对照维修手册逐项测量，确认后再更换故障部件。\n"
                + "- 涉及强电、燃气或制冷剂时，请交由持证人员处理。";
    }

    private void stream(HttpExchange ex, JsonObject chat) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        event(out, "conversation.chat.created", chatData(chat, "created"));
        event(out, "conversation.chat.in_progress", chatData(chat, "in_progress"));
        JsonObject message = message(chat, "answer", answer(str(chat, "question")));
        // One delta per line of the answer and one per line break, as streaming models send them.
        for (String line : str(message, "content").split("(?=\n)|(?<=\n)")) {
            JsonObject delta = message.deepCopy();
            delta.addProperty("content", line);
            event(out, "conversation.message.delta", delta);
            LockSupport.parkNanos(20_000_000L);
        }
        event(out, "conversation.message.completed", message);
        event(out, "conversation.chat.completed", chatData(chat, "completed"));
        out.write("event:done\ndata:\"[DONE]\"\n\n".getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    private static void event(OutputStream out, String name, JsonElement data) throws IOException {
        out.write(("event:" + name + "\ndata:" + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static JsonObject chatData(JsonObject chat, String status) {
        JsonObject d = new JsonObject();
        for (String key : new String[] {"id", "conversation_id", "bot_id", "created_at"}) d.add(key, chat.get(key));
        d.addProperty("status", status);
        if (status.equals("completed")) d.addProperty("completed_at", System.currentTimeMillis() / 1000);
        return d;
    }

    private JsonObject message(JsonObject chat, String type, String content) {
        return obj("id", "msg_" + ids.incrementAndGet(), "conversation_id", str(chat, "conversation_id"),
                "bot_id", str(chat, "bot_id"), "chat_id", str(chat, "id"), "role", "assistant", "type", type,
                "content", content, "content_type", "text");
    }

    private static JsonObject cozeOk(JsonElement data) {
        return obj("code", 0, "msg", "", "data", data);
    }

    // ---- helpers ----

    /** A JSON object from key/value pairs; values are JSON elements, numbers, booleans or strings. */
    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            o.add((String) pairs[i], v instanceof JsonElement e ? e : v instanceof Number n ? new JsonPrimitive(n)
                    : v instanceof Boolean b ? new JsonPrimitive(b) : v == null ? JsonNull.INSTANCE : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static int num(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int num(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static JsonElement readJson(String name) {
        try {
            return JsonParser.parseString(Files.readString(DATA.resolve(name), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("missing stub data file " + DATA.resolve(name), e);
        }
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        sendBytes(ex, status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void sendFile(HttpExchange ex, String name, String type) throws IOException {
        sendBytes(ex, 200, Files.readAllBytes(DATA.resolve(name)), type);
    }

    private static void sendBytes(HttpExchange ex, int status, byte[] bytes, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
