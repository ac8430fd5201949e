// Stand-in for the registration/licence server (can't be had here): a small local HTTP server that
// registers devices and answers their status, but never grants a licence. Every registered device
// stays "pending"; it never answers activated, active or migrated.
// Run: java stubs/RegServerStub.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegServerStub {
    /** device_id → device name */
    private static final Map<String, String> devices = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/device/register", RegServerStub::register);
        server.createContext("/api/device/status", RegServerStub::status);
        server.start();
        System.out.println("Registration stand-in on 127.0.0.1:" + port + " (grants no licence)");
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static void register(HttpExchange ex) throws java.io.IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String id = field(body, "device_id");
        if (!"POST".equals(ex.getRequestMethod()) || id.isEmpty()) {
            send(ex, 400, "{\"code\":\"bad_request\",\"error\":\"缺少 device_id\"}");
            return;
        }
        String name = field(body, "username");
        boolean known = devices.putIfAbsent(id, name.isEmpty() ? id : name) != null;
        System.out.println((known ? "registered again: " : "registered: ") + id + " (" + name + ", vin=" + field(body, "vin") + ") pending");
        send(ex, known ? 200 : 201, "{\"status\":\"pending\",\"device_id\":\"" + id + "\"}");
    }

    private static void status(HttpExchange ex) throws java.io.IOException {
        String raw = ex.getRequestURI().getRawQuery();
        String id = "";
        if (raw != null) {
            for (String kv : raw.split("&")) {
                if (kv.startsWith("device_id=")) id = URLDecoder.decode(kv.substring(10), "UTF-8");
            }
        }
        String name = devices.get(id);
        send(ex, 200, name == null ? "{\"status\":\"unregistered\"}"
                : "{\"status\":\"pending\",\"device_name\":\"" + name + "\"}");
    }

    private static void send(HttpExchange ex, int code, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }
}
