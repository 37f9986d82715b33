/*
 * Stand-in for the app's back end, which cannot be had: a small HTTP server on 127.0.0.1 serving
 * every ServiceAPI call under /timetable/. Accounts are made and their passwords reset with a code
 * "mailed" to the server's log (System.out, and the list lastCode reads); login checks the
 * password; cloud backups are kept per account; share codes hold a form for five minutes; the
 * school list, captcha and imports come from SchoolSystem; the update info from schools.json.
 * Everything lives in memory. Run alone: java stub.server.StubServer [port] (default 8080).
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    private static final String PREFIX = "/timetable/";
    private static final long SHARE_LIFETIME = 5 * 60 * 1000;
    private static final String SHARE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
    static final Gson GSON = new Gson();

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Random random = new Random();
    private final SchoolSystem schools;
    private final JsonObject update;
    /** email -> {email, password, user_name}; the user name is the email. */
    private final Map<String, JsonObject> accounts = new ConcurrentHashMap<>();
    /** email -> {op, code} sent and not yet verified. */
    private final Map<String, String[]> pendingCodes = new ConcurrentHashMap<>();
    /** Every code mailed, in order: {email, code}. */
    private final List<String[]> mails = Collections.synchronizedList(new ArrayList<>());
    /** user name -> backed-up forms. */
    private final Map<String, List<JsonObject>> backups = new ConcurrentHashMap<>();
    /** share code -> shared form. */
    private final Map<String, Share> shares = new ConcurrentHashMap<>();

    private static class Share {
        final JsonObject form;
        final long time;

        Share(JsonObject form, long time) {
            this.form = form;
            this.time = time;
        }
    }

    /** Port 0 takes any free port. */
    public StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.setExecutor(executor);
        http.createContext(PREFIX, this::handle);
        JsonObject data = loadData();
        update = data.getAsJsonObject("update");
        schools = new SchoolSystem(data.getAsJsonArray("schools"));
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println("Stand-in server at " + server.baseUrl());
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** What the app's system property timetable.server should be set to. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + PREFIX;
    }

    /** The last code mailed to email, or null. */
    public String lastCode(String email) {
        synchronized (mails) {
            for (int i = mails.size() - 1; i >= 0; i--) {
                if (mails.get(i)[0].equals(email)) return mails.get(i)[1];
            }
        }
        return null;
    }

    /** The last captcha text the system of the school with this code showed, or null. */
    public String lastCaptcha(String schoolCode) {
        return schools.lastCaptcha(schoolCode);
    }

    private static JsonObject loadData() throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("schools.json");
        if (in == null) in = new FileInputStream("stubs/server/stub/server/schools.json");
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, JsonObject.class);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(PREFIX.length());
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            Map<String, String> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) parseForm(body, params);

            switch (path) {
                case "user/register": reply(ex, register(params)); break;
                case "user/verify": reply(ex, verify(params)); break;
                case "user/login": reply(ex, login(params)); break;
                case "backup/upload": reply(ex, backup(body)); break;
                case "backup/list": reply(ex, recover(params)); break;
                case "backup/drop": reply(ex, drop(body)); break;
                case "share/code": reply(ex, shareCode(body)); break;
                case "share/form": reply(ex, shareForm(params)); break;
                case "school/list": reply(ex, schools.list(baseUrl())); break;
                case "import/captcha": captcha(ex, params); break;
                case "import/account": reply(ex, schools.importByAccount(params)); break;
                case "import/html": reply(ex, schools.importByHtml(params)); break;
                case "update": reply(ex, update); break;
                default:
                    if (path.startsWith("school/")) schools.serve(ex, path.substring("school/".length()), params);
                    else send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // Accounts

    private JsonObject register(Map<String, String> params) {
        String op = params.get("op");
        String email = params.get("email");
        if (email == null || email.isEmpty()) return fail("请输入邮箱");
        if ("0".equals(op)) {
            if (accounts.containsKey(email)) return fail("该邮箱已注册");
        } else if ("1".equals(op)) {
            if (!accounts.containsKey(email)) return fail("该邮箱未注册");
        } else {
            return fail("参数错误");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        pendingCodes.put(email, new String[]{op, code});
        mails.add(new String[]{email, code});
        System.out.println("[stub server] mail to " + email + ": 验证码 " + code);
        return ok(null);
    }

    private JsonObject verify(Map<String, String> params) {
        String op = params.get("op");
        String email = params.get("email");
        String password = params.get("password");
        String[] pending = email == null ? null : pendingCodes.get(email);
        if (pending == null || !pending[0].equals(op) || !pending[1].equals(params.get("code"))) {
            return fail("验证码错误");
        }
        if (password == null || password.isEmpty()) return fail("请输入密码");
        if ("0".equals(op)) {
            JsonObject user = new JsonObject();
            user.addProperty("email", email);
            user.addProperty("password", password);
            user.addProperty("user_name", email);
            if (accounts.putIfAbsent(email, user) != null) return fail("该邮箱已注册");
        } else {
            JsonObject user = accounts.get(email);
            if (user == null) return fail("该邮箱未注册");
            user.addProperty("password", password);
        }
        pendingCodes.remove(email);
        return ok(null);
    }

    private JsonObject login(Map<String, String> params) {
        JsonObject user = accountByEmail(params.get("email"));
        String error = checkPassword(user, params.get("password"));
        return error != null ? fail(error) : ok(user);
    }

    private JsonObject accountByEmail(String email) {
        return email == null ? null : accounts.get(email);
    }

    private JsonObject accountByName(String userName) {
        for (JsonObject user : accounts.values()) {
            if (user.get("user_name").getAsString().equals(userName)) return user;
        }
        return null;
    }

    /** Null when the account exists and the password is its own, else why not. */
    private static String checkPassword(JsonObject user, String password) {
        if (user == null) return "账号不存在";
        if (!user.get("password").getAsString().equals(password)) return "密码错误";
        return null;
    }

    // Cloud backups: a request is {username, password, data}

    private JsonObject backup(String body) {
        JsonObject request = GSON.fromJson(body, JsonObject.class);
        String userName = string(request, "username");
        String error = checkPassword(accountByName(userName), string(request, "password"));
        if (error != null) return fail(error);
        JsonElement data = request.get("data");
        if (data == null || !data.isJsonObject()) return fail("课表为空");
        JsonObject form = data.getAsJsonObject();
        String formId = string(form, "form_id");
        List<JsonObject> list = backups.computeIfAbsent(userName, k -> new ArrayList<>());
        synchronized (list) {
            // A form backed up again replaces its earlier backup.
            list.removeIf(f -> Objects.equals(string(f, "form_id"), formId));
            list.add(form);
        }
        return ok(null);
    }

    private JsonObject recover(Map<String, String> params) {
        JsonObject user = accountByEmail(params.get("email"));
        String error = checkPassword(user, params.get("password"));
        if (error != null) return fail(error);
        JsonArray forms = new JsonArray();
        List<JsonObject> list = backups.get(user.get("user_name").getAsString());
        if (list != null) {
            synchronized (list) {
                for (JsonObject form : list) forms.add(form);
            }
        }
        return ok(forms);
    }

    private JsonObject drop(String body) {
        JsonObject request = GSON.fromJson(body, JsonObject.class);
        String userName = string(request, "username");
        String error = checkPassword(accountByName(userName), string(request, "password"));
        if (error != null) return fail(error);
        String formId = string(request, "data");
        List<JsonObject> list = backups.get(userName);
        boolean removed = false;
        if (list != null) {
            synchronized (list) {
                removed = list.removeIf(f -> Objects.equals(string(f, "form_id"), formId));
            }
        }
        return removed ? ok(null) : fail("备份不存在");
    }

    // Share codes

    private JsonObject shareCode(String body) {
        JsonObject form = GSON.fromJson(body, JsonObject.class);
        if (form == null) return fail("课表为空");
        String code;
        do {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 6; i++) builder.append(SHARE_CHARS.charAt(random.nextInt(SHARE_CHARS.length())));
            code = builder.toString();
        } while (shares.putIfAbsent(code, new Share(form, System.currentTimeMillis())) != null);
        return ok(new JsonPrimitive(code));
    }

    private JsonObject shareForm(Map<String, String> params) {
        String code = params.get("code");
        Share share = code == null ? null : shares.get(code);
        if (share == null) return fail("口令不存在");
        if (System.currentTimeMillis() - share.time > SHARE_LIFETIME) {
            shares.remove(code);
            return fail("口令已过期");
        }
        return ok(share.form);
    }

    /** The app asks for a school system's captcha through here: it is fetched from url. */
    private void captcha(HttpExchange ex, Map<String, String> params) throws IOException {
        String url = params.get("url");
        if (url == null || schools.school(params.get("code")) == null) {
            send(ex, 404, "text/plain; charset=utf-8", "学校不存在".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String id = URLEncoder.encode(params.getOrDefault("id", ""), "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "captcha?id=" + id).openConnection();
        try (InputStream in = connection.getInputStream()) {
            send(ex, 200, connection.getContentType(), readAll(in));
        }
    }

    // Helpers shared with SchoolSystem

    static JsonObject ok(JsonElement data) {
        JsonObject result = new JsonObject();
        result.addProperty("status", 1);
        result.addProperty("msg", "成功");
        if (data != null) result.add("data", data);
        return result;
    }

    static JsonObject fail(String msg) {
        JsonObject result = new JsonObject();
        result.addProperty("status", 0);
        result.addProperty("msg", msg);
        return result;
    }

    /** The string value of key, or null when absent or null. */
    static String string(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    static void reply(HttpExchange ex, JsonElement json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    private static void parseForm(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
