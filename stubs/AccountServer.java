// A stand-in for the account service the app logs in to (that service is not available here).
// It issues tokens at login, keeps them in memory and answers the proxy list from its data file,
// re-read on every request. JDK only; listens on 127.0.0.1.
// Run: java stubs/AccountServer.java [dataFile] [port]   (defaults: stubs/accounts.properties 8080)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AccountServer {
    private final HttpServer server;
    private final Path data;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    private AccountServer(HttpServer server, Path data) {
        this.server = server;
        this.data = data;
    }

    /** Starts the server on the loopback port given (0 picks a free one). */
    public static AccountServer start(int port, Path data) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        AccountServer s = new AccountServer(http, data);
        http.createContext("/api/mobile/login", ex -> s.answer(ex, true));
        http.createContext("/api/mobile/proxies", ex -> s.answer(ex, false));
        http.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Path data = Path.of(args.length > 0 ? args[0] : "stubs/accounts.properties");
        AccountServer s = start(args.length > 1 ? Integer.parseInt(args[1]) : 8080, data);
        System.out.println("Account service stand-in on http://127.0.0.1:" + s.port() + "/ with " + data);
    }

    private void answer(HttpExchange ex, boolean login) throws IOException {
        int code = 200;
        String body;
        try {
            Properties p = new Properties();
            try (Reader r = Files.newBufferedReader(data)) {
                p.load(r);
            }
            String user;
            if (!ex.getRequestMethod().equals(login ? "POST" : "GET")) {
                code = 405;
                body = "{\"message\":\"Method not allowed\"}";
            } else if (login) {
                String req = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                user = field(req, "username");
                String password = p.getProperty("password." + user);
                if (user == null || password == null || !password.equals(field(req, "password"))) {
                    code = 401;
                    body = "{\"message\":\"Invalid username or password\"}";
                } else if (Boolean.parseBoolean(p.getProperty("banned." + user))) {
                    code = 403;
                    body = "{\"is_banned\":true,\"message\":\"Account banned\"}";
                } else {
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, user);
                    body = "{\"token\":\"" + token + "\"}";
                }
            } else {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
                if (user == null || p.getProperty("password." + user) == null) {
                    code = 401;
                    body = "{\"message\":\"Invalid token\"}";
                } else if (Boolean.parseBoolean(p.getProperty("banned." + user))) {
                    code = 403;
                    body = "{\"is_banned\":true,\"message\":\"Account banned\"}";
                } else {
                    body = "{\"success\":true,\"latest_version\":" + quote(p.getProperty("latest_version", ""))
                            + ",\"update_url\":" + quote(p.getProperty("update_url", ""))
                            + ",\"data\":" + p.getProperty("proxies." + user, "[]") + "}";
                }
            }
        } catch (Exception e) {
            code = 500;
            body = "{\"message\":" + quote("Server error: " + e) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    // The string value of a top-level key of a small JSON object, unescaped; null when absent.
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) {
            return null;
        }
        return Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1)).replaceAll(e -> Matcher.quoteReplacement(
                e.group(1).length() == 5 ? String.valueOf((char) Integer.parseInt(e.group(1).substring(1), 16)) : e.group(1)));
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
