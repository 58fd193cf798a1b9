// Stand-in for the app's playlist server (ServerManager.SERVER_HOMETV), which cannot be had here.
// Plain JDK HTTP server on port 80: checks logins against an accounts file (stubs/accounts.txt
// unless another is given), serves stubs/playlist.m3u and appends tracked channels to stubs/tracking.log.
// Start from the project root: java stubs/PlaylistServer.java [ACCOUNTS_FILE]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlaylistServer {
    static final Path DIR = Path.of("stubs");
    static final String HOST = "http://stream-server.example";
    static Path accounts = DIR.resolve("accounts.txt");

    public static void main(String[] args) throws IOException {
        if (args.length > 0) accounts = Path.of(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", PlaylistServer::handle);
        server.start();
        System.out.println("Stand-in playlist server on " + HOST + " (127.0.0.1:80)");
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = query(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (ex.getRequestMethod().equals("POST")) params.putAll(json(body));
            switch (path) {
                case "/" -> send(ex, 200, "text/plain", "OK");
                case "/api.php", "/player_api.php" -> login(ex, params);
                case "/get.php" -> {
                    if (expiry(params) == null) send(ex, 401, "text/plain", "Unauthorized");
                    else send(ex, 200, "audio/x-mpegurl", Files.readString(DIR.resolve("playlist.m3u")));
                }
                case "/tracking.php" -> {
                    Files.writeString(DIR.resolve("tracking.log"), params.getOrDefault("channel", "") + "\n",
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    send(ex, 200, "application/json", "{\"success\":true}");
                }
                default -> send(ex, 404, "text/plain", "Not found");
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    static void login(HttpExchange ex, Map<String, String> p) throws IOException {
        String exp = expiry(p);
        if (exp == null) {
            send(ex, 200, "application/json", "{\"success\":false,\"user_info\":{\"auth\":0}}");
            return;
        }
        String url = HOST + "/get.php?username=" + enc(p.get("username")) + "&password=" + enc(p.get("password")) + "&type=m3u_plus";
        String json = "{\"success\":true,\"user_info\":{\"auth\":1,\"exp_date\":\"" + exp + "\"},"
                + "\"session_info\":{\"expired_at\":\"" + exp + "\"},"
                + "\"playlist\":[{\"url\":\"" + url.replace("/", "\\/") + "\"}]}";
        send(ex, 200, "application/json", json);
    }

    /** The account's expiry when username and password match a line of the accounts file, else null. */
    static String expiry(Map<String, String> p) throws IOException {
        for (String line : Files.readAllLines(accounts)) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 3 && !f[0].startsWith("#") && f[0].equals(p.get("username")) && f[1].equals(p.get("password"))) {
                return f[2];
            }
        }
        return null;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) m.put(dec(pair.substring(0, i)), dec(pair.substring(i + 1)));
        }
        return m;
    }

    /** The string fields of a flat JSON object. */
    static Map<String, String> json(String body) {
        Map<String, String> m = new HashMap<>();
        Matcher mt = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        while (mt.find()) m.put(unescape(mt.group(1)), unescape(mt.group(2)));
        return m;
    }

    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) { b.append(c); continue; }
            char n = s.charAt(++i);
            switch (n) {
                case 'n' -> b.append('\n');
                case 't' -> b.append('\t');
                case 'r' -> b.append('\r');
                case 'b' -> b.append('\b');
                case 'f' -> b.append('\f');
                case 'u' -> { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                default -> b.append(n);
            }
        }
        return b.toString();
    }

    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head ? -1 : bytes.length);
        if (!head) try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
        ex.close();
    }
}
