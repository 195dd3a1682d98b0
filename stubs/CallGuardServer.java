/*
 * Stand-in for the CallGuard server, which does not exist here: a small working replacement on
 * 127.0.0.1, plain JDK. It serves what the app asks of it:
 *   GET  /blacklist.txt  the seed file's patterns, then every number reported to it, no repeats
 *   GET  /version.txt    the newest app version it was given
 *   POST /index.php      action=report_spam (number, reason, is_commercial) or action=register_install
 * Tests and the start run it in-process; alone: java stubs/CallGuardServer.java PORT [SEED] [VERSION]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CallGuardServer {
    private final HttpServer server;
    private final Path seedFile;
    private final List<Map<String, String>> reports = new ArrayList<>();
    private int installs;

    /** Listens on 127.0.0.1:port (0 takes any free port) and serves until stop(). */
    public CallGuardServer(int port, Path seedFile, String version) throws IOException {
        this.seedFile = seedFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/blacklist.txt", ex -> reply(ex, 200, blacklist()));
        server.createContext("/version.txt", ex -> reply(ex, 200, version));
        server.createContext("/index.php", this::index);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Every report received, as its form fields, oldest first. */
    public synchronized List<Map<String, String>> reports() {
        return new ArrayList<>(reports);
    }

    public synchronized int installs() {
        return installs;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized String blacklist() throws IOException {
        Set<String> lines = new LinkedHashSet<>();
        for (String line : Files.readAllLines(seedFile)) {
            if (!line.trim().isEmpty()) lines.add(line.trim());
        }
        for (Map<String, String> report : reports) lines.add(report.get("number"));
        StringBuilder body = new StringBuilder();
        for (String line : lines) body.append(line).append('\n');
        return body.toString();
    }

    private void index(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, "{\"status\":\"error\"}");
            return;
        }
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].isEmpty()) continue;
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String action = form.getOrDefault("action", "");
        synchronized (this) {
            if (action.equals("report_spam") && !form.getOrDefault("number", "").trim().isEmpty()) {
                form.put("number", form.get("number").trim());
                reports.add(form);
            } else if (action.equals("register_install")) {
                installs++;
            } else {
                reply(ex, 400, "{\"status\":\"error\"}");
                return;
            }
        }
        reply(ex, 200, "{\"status\":\"success\"}");
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type",
                text.startsWith("{") ? "application/json" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path seed = Path.of(args.length > 1 ? args[1] : "stubs/blacklist.txt");
        CallGuardServer server = new CallGuardServer(port, seed, args.length > 2 ? args[2] : "1.1");
        System.out.println("CallGuard server stand-in on http://127.0.0.1:" + server.port());
    }
}
