/*
 * Stand-in for the app's two servers, which can't be had here: the config server that ApiManager
 * asks for the site URL (API_URL, then BACKUP_API_URL) and the site itself ({site}/api/*.php and the
 * pages that the home WebView shows). One com.sun.net.httpserver server on 127.0.0.1 at a free
 * port. Its state lives in memory, seeded from stubs/stub-data.properties, and each answer is
 * computed from the request and that state. start() points ApiManager's config URL setting at it.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public final class StubServer {
    private static final Path DIR = Paths.get(System.getProperty("basedir", "."), "stubs");
    private static StubServer running;

    public final String url;
    /** The config reply's object; with none, the reply is an empty array. */
    public final Map<String, String> config = new LinkedHashMap<>();
    /** /api/settings.php's fields; upi_id and the deposit limits also serve /api/qr.php. */
    public final Map<String, String> settings = new LinkedHashMap<>();
    /** While set, the primary config URL answers 503 and only the backup one answers. */
    public volatile boolean primaryDown;
    /** mobile -> {name, password, balance} */
    private final Map<String, String[]> users = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Set<String> usedUtrs = new HashSet<>();

    private StubServer() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Starts the server once, seeds its state anew and points the config URL setting at it. */
    public static synchronized StubServer start() throws IOException {
        if (running == null) running = new StubServer();
        running.seed();
        System.setProperty("config.api_url", running.url + "/config/api.php");
        System.setProperty("config.backup_api_url", running.url + "/backup/api.php");
        return running;
    }

    private synchronized void seed() throws IOException {
        Properties seed = new Properties();
        try (Reader in = Files.newBufferedReader(DIR.resolve("stub-data.properties"))) {
            seed.load(in);
        }
        config.clear();
        settings.clear();
        users.clear();
        sessions.clear();
        usedUtrs.clear();
        primaryDown = false;
        for (String key : new java.util.TreeSet<>(seed.stringPropertyNames())) {
            String value = seed.getProperty(key).replace("{site}", url);
            String name = key.substring(key.indexOf('.') + 1);
            if (key.startsWith("config.")) config.put(name, value);
            if (key.startsWith("settings.")) settings.put(name, value);
            if (key.startsWith("user.")) users.put(name, value.split(",", 3));
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> in = params(exchange);
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String mobile = cookie == null ? null : sessions.get(cookie.replaceAll(".*session=([^;]*).*", "$1"));
        int code = 200;
        String type = "application/json";
        byte[] body;
        if (path.equals("/config/api.php") && primaryDown) {
            code = 503;
            body = "Service unavailable".getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/config/api.php") || path.equals("/backup/api.php")) {
            boolean known = !config.isEmpty() && in.getOrDefault("app_id", "").equals(config.get("app_id"));
            body = (known ? "[" + json(config) + "]" : "[]").getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/api/")) {
            body = api(path.substring(5), in, mobile, exchange).getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith(".svg")) {
            type = "image/svg+xml";
            body = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"320\" height=\"160\"><rect width=\"320\" height=\"160\" fill=\"#1E88E5\"/></svg>"
                    .getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/img/")) {
            type = "image/png";
            body = Files.readAllBytes(DIR.resolve("placeholder.png"));
        } else if (path.equals("/") || path.matches("/[a-z_]+\\.php")) {
            type = "text/html; charset=utf-8";
            String title = path.equals("/") ? "index" : path.substring(1, path.length() - 4);
            String page = mobile == null
                    ? "<h1>Login</h1><form method=post action=/api/login.php><input name=mobile><input type=password name=password></form>"
                    : "<h1>" + title + "</h1><p>" + users.get(mobile)[0] + ", balance ₹" + users.get(mobile)[2] + "</p>";
            body = ("<html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8);
        } else {
            code = 404;
            body = "Not found".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String api(String name, Map<String, String> in, String mobile, HttpExchange exchange) {
        String[] user = mobile == null ? null : users.get(mobile);
        int amount = number(in.get("amount"));
        switch (name) {
            case "login.php": {
                String[] found = users.get(in.get("mobile"));
                if (found == null || !found[1].equals(in.get("password"))) return reply("error", "Invalid mobile number or password");
                String token = UUID.randomUUID().toString();
                sessions.put(token, in.get("mobile"));
                exchange.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/; HttpOnly");
                return reply("success", "Welcome " + found[0]);
            }
            case "register.php": {
                String newMobile = in.getOrDefault("mobile", "");
                if (in.getOrDefault("name", "").isEmpty() || newMobile.isEmpty() || in.getOrDefault("password", "").isEmpty()) {
                    return reply("error", "Name, mobile and password are required");
                }
                if (users.containsKey(newMobile)) return reply("error", "Mobile number " + newMobile + " is already registered");
                users.put(newMobile, new String[]{in.get("name"), in.get("password"), "0"});
                return reply("success", "Registered " + in.get("name") + ", please log in");
            }
            case "settings.php": {
                Map<String, String> fields = new LinkedHashMap<>(settings);
                fields.put("status", "success");
                return json(fields);
            }
            case "qr.php": {
                int min = number(settings.get("min_deposit"));
                int max = number(settings.get("max_deposit"));
                if (amount < min || amount > max) return reply("error", "Amount must be between ₹" + min + " and ₹" + max);
                Map<String, String> fields = new LinkedHashMap<>();
                fields.put("status", "success");
                fields.put("qr_image_url", url + "/img/qr.png?amount=" + amount);
                fields.put("upi_id", settings.get("upi_id"));
                return json(fields);
            }
            default:
                break;
        }
        if (user == null) return reply("error", "Session expired, please log in again");
        switch (name) {
            case "deposit.php": {
                String utr = in.getOrDefault("utr", "");
                if (amount <= 0 || utr.isEmpty()) return reply("error", "Amount and UTR are required");
                if (!usedUtrs.add(utr)) return reply("error", "UTR " + utr + " has already been used");
                return reply("success", "Deposit of ₹" + amount + " with UTR " + utr + " is under review");
            }
            case "upload_screenshot.php": {
                int size = in.getOrDefault("screenshot", "").length();
                if (size == 0) return reply("error", "The screenshot is empty");
                return reply("success", "Screenshot for ₹" + amount + " received (" + size + " bytes)");
            }
            case "withdraw.php": {
                int now = LocalTime.now().getHour() * 60 + LocalTime.now().getMinute();
                if (now < minutes(settings.get("withdrawl_start_time")) || now >= minutes(settings.get("withdrawl_end_time"))) {
                    return reply("error", "Withdrawals are closed now");
                }
                int balance = number(user[2]);
                if (amount <= 0 || amount > balance) return reply("error", "Insufficient balance: ₹" + balance);
                user[2] = String.valueOf(balance - amount);
                return reply("success", "Withdrawal of ₹" + amount + " requested, balance ₹" + user[2]);
            }
            default:
                return reply("error", "Unknown request " + name);
        }
    }

    /** The query's and the body's fields: a form, or a multipart body whose parts stay as bytes (ISO-8859-1). */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0 || !part.contains("name=\"")) continue;
                String head = part.substring(0, split);
                String name = head.replaceAll("(?s).*?name=\"([^\"]*)\".*", "$1");
                params.put(name, part.substring(split + 4, part.length() - 2));
            }
            body = "";
        }
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String reply(String status, String message) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("status", status);
        fields.put("message", message);
        return json(fields);
    }

    private static String json(Map<String, String> fields) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            String value = field.getValue();
            json.append(json.length() > 1 ? "," : "").append('"').append(field.getKey()).append("\":")
                    .append(value.matches("-?\\d+") ? value : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
        }
        return json.append('}').toString();
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static int minutes(String time) {
        String[] parts = time.split(":");
        return number(parts[0]) * 60 + number(parts[1]);
    }
}
