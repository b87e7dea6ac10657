// Stands in for the app's own PHP server (FirebaseServer.SERVER_URL): get_templates.php and save_payment.php.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemplatesServer {
    private final HttpServer server;
    private final String templates;
    private final List<Map<String, String>> payments = Collections.synchronizedList(new ArrayList<>());

    private TemplatesServer(String templates) throws IOException {
        this.templates = templates;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app/api/", this::handle);
        server.start();
    }

    /** Reads stubs/stubserver/templates.json (from the working directory or ${project.basedir}) and starts on a free port. */
    public static TemplatesServer start() throws IOException {
        Path file = Paths.get("stubs/stubserver/templates.json");
        String base = System.getProperty("project.basedir");
        if (!Files.exists(file) && base != null) file = Paths.get(base, "stubs/stubserver/templates.json");
        return new TemplatesServer(new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim());
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/app/api/"; }

    public void stop() { server.stop(0); }

    public List<Map<String, String>> payments() { synchronized (payments) { return new ArrayList<>(payments); } }

    private void handle(HttpExchange ex) throws IOException {
        String body;
        try {
            String page = ex.getRequestURI().getPath().substring("/app/api/".length());
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            if (!secure(ex)) body = error(401, "Security check failed");
            else if (page.equals("get_templates.php") && ex.getRequestMethod().equals("GET")) {
                body = q.getOrDefault("user_id", "").matches("\\d+")
                        ? "{\"status\":200,\"templates\":" + templates + "}" : error(400, "user_id is required");
            } else if (page.equals("save_payment.php") && ex.getRequestMethod().equals("POST")) {
                Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                f.putIfAbsent("user_id", q.get("user_id"));
                body = savePayment(f);
            } else body = error(404, "No such request: " + ex.getRequestMethod() + " " + page);
        } catch (RuntimeException e) {
            body = error(400, "Bad request");
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private String savePayment(Map<String, String> f) {
        for (String k : new String[]{"user_id", "payment_id", "payment_amount"})
            if (f.get(k) == null || f.get(k).isBlank()) return error(400, k + " is required");
        try { Double.parseDouble(f.get("payment_amount")); } catch (NumberFormatException e) { return error(400, "payment_amount must be a number"); }
        Map<String, String> p = new HashMap<>();
        for (String k : new String[]{"user_id", "payment_id", "payment_amount"}) p.put(k, f.get(k));
        payments.add(p);
        return "{\"status\":200,\"msg\":\"Payment saved\"}";
    }

    /** HttpSecurity's headers: X-Random-4 = sha1(salt|||timestamp|||number), timestamp within 5 minutes. */
    private static boolean secure(HttpExchange ex) {
        String salt = ex.getRequestHeaders().getFirst("X-Random-1"), ts = ex.getRequestHeaders().getFirst("X-Random-2");
        String num = ex.getRequestHeaders().getFirst("X-Random-3"), hash = ex.getRequestHeaders().getFirst("X-Random-4");
        if (salt == null || ts == null || num == null || hash == null) return false;
        try {
            if (Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(ts)) > 300) return false;
            byte[] d = MessageDigest.getInstance("SHA-1").digest((salt + "|||" + ts + "|||" + num).getBytes(StandardCharsets.ISO_8859_1));
            StringBuilder hex = new StringBuilder();
            for (byte b : d) hex.append(String.format("%02x", b));
            return hex.toString().equals(hash);
        } catch (Exception e) {
            return false;
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null) for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String error(int status, String msg) {
        return "{\"status\":" + status + ",\"msg\":\"" + msg.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }
}
