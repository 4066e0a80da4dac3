// Stands for the app's backend servers (api.example app backend, oil.example fuel-card server, files.example image host, service.example update host) in tests and runs.
package com.prilatec.stub.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One HTTP server on 127.0.0.1 answering every host the app names. Used as the HTTP proxy (see
 * useAsProxy), so it gets the app's full URLs. State is the seed file stubs/backend/seed.json, read
 * from the working directory at start; the images it names are under stubs/backend/files.
 */
public class Backend {
    public static final String SEED = "stubs/backend/seed.json";
    /** The images the seed names, under their paths on the file host. */
    public static final String FILES = "stubs/backend/files";

    /**
     * user is the seed record of the Authorization token's owner, or null; returns the whole answer.
     * data is the request's "data" object; a string "data" (WriteLog) comes as {"text": that string}.
     */
    public interface Handler {
        JSONObject handle(JSONObject user, JSONObject data);
    }

    /** POST http://api.example/api/Desktop/App commands, by name. */
    public final Map<String, Handler> api = new HashMap<>();
    /** POST http://oil.example/api/OilCard commands, by name. */
    public final Map<String, Handler> oil = new HashMap<>();
    /** GET http://service.example/mobilehtml5/service.aspx?cmd=..., by cmd; data holds the query parameters. */
    public final Map<String, Handler> service = new HashMap<>();

    /**
     * Uploaded images by path, served on GET http://files.example/ul<path> and http://app.file.example/ul<path>; a path
     * not uploaded is served from FILES.
     */
    public final Map<String, byte[]> files = new HashMap<>();

    /** In-memory records: {"users":[...], ...}. Lock the Backend while reading it from a test. */
    public final JSONObject db;
    /** Every line printed to System.out, in order. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final HttpServer server;

    public Backend(int port) throws IOException {
        db = JSON.parseObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::exchange);

        api.put("Login", this::login);
        Accounts.register(this);
        Tasks.register(this);
        Fees.register(this);
        Orders.register(this);
        Statements.register(this);
        Fleet.register(this);
        Messages.register(this);
    }

    public static Backend start() throws IOException {
        return start(0);
    }

    public static Backend start(int port) throws IOException {
        Backend b = new Backend(port);
        b.server.start();
        return b;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Sends every plain-HTTP request of this JVM through this server. */
    public Backend useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        System.setProperty("http.nonProxyHosts", "");
        return this;
    }

    public void log(String line) {
        log.add(line);
        System.out.println(line);
    }

    public static JSONObject ok(Object data) {
        JSONObject o = new JSONObject();
        o.put("ret", 0);
        o.put("msg", "成功");
        o.put("data", data);
        return o;
    }

    public static JSONObject fail(String msg) {
        JSONObject o = new JSONObject();
        o.put("ret", 1);
        o.put("msg", msg);
        return o;
    }

    private final Map<String, String> smsCodes = new HashMap<>();

    /** Stands for the SMS gateway: makes a code for the phone, keeps it and writes it to the log. */
    public String sendSms(String phone) {
        String code = String.format("%06d", new java.util.Random().nextInt(1000000));
        smsCodes.put(phone, code);
        log("[sms] " + phone + " " + code);
        return code;
    }

    /** True when code is the last one sent to phone; the code is then used up. */
    public boolean checkSms(String phone, String code) {
        return code != null && code.equals(smsCodes.get(phone)) && smsCodes.remove(phone) != null;
    }

    /** Page pageIndex (from 1) of pageSize records of list. */
    public static JSONArray page(JSONArray list, int pageIndex, int pageSize) {
        JSONArray out = new JSONArray();
        for (int i = (pageIndex - 1) * pageSize; i >= 0 && i < list.size() && i < pageIndex * pageSize; i++) {
            out.add(list.get(i));
        }
        return out;
    }

    /** db[kind], made empty when the seed has none. */
    public JSONArray all(String kind) {
        JSONArray list = db.getJSONArray(kind);
        if (list == null) {
            list = new JSONArray();
            db.put(kind, list);
        }
        return list;
    }

    /** The first record of db[kind] whose key equals value (compared as text), or null. */
    public JSONObject find(String kind, String key, Object value) {
        JSONArray list = db.getJSONArray(kind);
        for (int i = 0; list != null && i < list.size(); i++) {
            JSONObject o = list.getJSONObject(i);
            if (String.valueOf(value).equals(o.getString(key))) {
                return o;
            }
        }
        return null;
    }

    private synchronized void exchange(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
        if (host != null && host.indexOf(':') > 0) {
            host = host.substring(0, host.indexOf(':'));
        }
        String where = host + uri.getPath();
        JSONObject user = tokens.get(ex.getRequestHeaders().getFirst("Authorization"));
        String who = user == null ? "-" : user.getString("phone");
        try {
            Map<String, Handler> commands = null;
            String cmd = null;
            JSONObject data = null;
            if ("POST".equals(ex.getRequestMethod()) && "api.example/api/Desktop/App".equals(where)) {
                commands = api;
            } else if ("POST".equals(ex.getRequestMethod()) && "oil.example/api/OilCard".equals(where)) {
                commands = oil;
            } else if ("GET".equals(ex.getRequestMethod()) && "service.example/mobilehtml5/service.aspx".equals(where)) {
                commands = service;
                data = query(uri.getRawQuery());
                cmd = data.getString("cmd");
            }
            boolean fileHost = ("files.example".equals(host) || "app.file.example".equals(host)) && uri.getPath().startsWith("/ul/");
            byte[] file = fileHost ? files.get(uri.getPath().substring(3)) : null;
            Path seeded = fileHost ? Paths.get(FILES, uri.getPath().substring(3)) : null;
            if (file == null && seeded != null && Files.isRegularFile(seeded)) {
                file = Files.readAllBytes(seeded);
            }
            if (file != null) {
                ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                ex.sendResponseHeaders(200, file.length);
                ex.getResponseBody().write(file);
                ex.getResponseBody().close();
                return;
            }
            if (commands == null) {
                log("[backend] " + ex.getRequestMethod() + " " + uri + " " + who + " -> 404");
                send(ex, 404, "");
                return;
            }
            if (cmd == null) {
                JSONObject body = JSON.parseObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
                cmd = body.getString("cmd");
                Object raw = body.get("data");
                data = raw instanceof JSONObject ? (JSONObject) raw : new JSONObject();
                if (raw instanceof String) {
                    data.put("text", raw);
                }
            }
            log("[backend] " + host + " " + cmd + " " + who + " " + data);
            Handler h = commands.get(cmd);
            JSONObject answer = h == null ? fail("未知命令: " + cmd) : h.handle(user, data);
            log("[backend]   -> " + answer.toJSONString());
            send(ex, 200, answer.toJSONString());
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, String.valueOf(e));
        }
    }

    private static JSONObject query(String raw) throws IOException {
        JSONObject o = new JSONObject();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            o.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return o;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    // ---- commands ----

    /** data: user (phone), pwd, role ("1" driver, "2" fleet owner), deviceId. */
    JSONObject login(JSONObject user, JSONObject data) {
        JSONObject u = find("users", "phone", data.getString("user"));
        if (u == null) {
            return fail("该手机号未注册");
        }
        if (!u.getString("pwd").equals(data.getString("pwd"))) {
            return fail("密码错误");
        }
        // A fleet owner may also sign in as a driver (LoginActivity keeps the chosen role then).
        if (u.getIntValue("role") < data.getIntValue("role")) {
            return fail("该账号不是车队长账号");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        JSONObject d = new JSONObject();
        d.put("token", token);
        d.put("role", u.getIntValue("role"));
        return ok(d);
    }

    public static void main(String[] args) throws IOException {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend listening on 127.0.0.1:" + b.port() + " (use it as the HTTP proxy)");
    }
}
