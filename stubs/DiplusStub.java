// Stand-in for Diplus, the car's data app (a device that can't be had here): a plain local HTTP
// service on 127.0.0.1:8988 answering the calls this app makes. Values come from a UTF-8
// properties file (name=value), re-read whenever it changes; commands are printed, one per line.
// Plain sockets, not com.sun.net.httpserver: the app sends names such as VIN码 as raw UTF-8 in the
// request line, which that server refuses.
// Run: java stubs/DiplusStub.java [stubs/diplus.properties]
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DiplusStub {
    private static File file;
    private static long loaded = -1;
    private static Properties values = new Properties();
    private static final Map<String, String> conf = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        file = new File(args.length > 0 ? args[0] : "stubs/diplus.properties");
        ServerSocket server = new ServerSocket(8988, 50, InetAddress.getByName("127.0.0.1"));
        ExecutorService pool = Executors.newFixedThreadPool(8);
        System.out.println("Diplus stand-in on 127.0.0.1:8988, values from " + file);
        while (true) {
            Socket s = server.accept();
            pool.execute(() -> handle(s));
        }
    }

    private static String readLine(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
        return b.toString(StandardCharsets.UTF_8);
    }

    private static synchronized String value(String name) {
        if (file.lastModified() != loaded) {
            Properties p = new Properties();
            try (InputStreamReader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                p.load(r);
                values = p;
                loaded = file.lastModified();
            } catch (Exception e) {
                System.out.println("values file unreadable: " + e.getMessage());
            }
        }
        return values.getProperty(name);
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void handle(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] request = readLine(in).split(" ");
            while (!readLine(in).isEmpty()) { /* headers: not needed */ }
            String target = request.length > 1 ? request[1] : "/";
            int qi = target.indexOf('?');
            String path = qi < 0 ? target : target.substring(0, qi);
            String raw = qi < 0 ? null : target.substring(qi + 1);
            Map<String, String> q = new HashMap<>();
            if (raw != null) {
                for (String kv : raw.split("&")) {
                    String[] p = kv.split("=", 2);
                    q.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
                }
            }
            String body;
            int code = 200;
            switch (path) {
                case "/api/getVal": {
                    String v = value(q.getOrDefault("name", ""));
                    body = v == null ? "{}" : "{\"val\":" + json(v) + "}";
                    break;
                }
                case "/api/sendCmd":
                    System.out.println("CMD " + q.getOrDefault("cmd", ""));
                    body = "{\"success\":true}";
                    break;
                case "/api/getDiPars": {
                    Matcher m = Pattern.compile("\\[([^\\]]+)\\]").matcher(q.getOrDefault("text", ""));
                    StringBuffer sb = new StringBuffer();
                    while (m.find()) {
                        String v = value(m.group(1));
                        m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : v));
                    }
                    m.appendTail(sb);
                    body = "{\"val\":" + json(sb.toString()) + "}";
                    break;
                }
                case "/api/getConf": {
                    StringBuilder sb = new StringBuilder("{");
                    for (Map.Entry<String, String> e : new TreeMap<>(conf).entrySet()) {
                        if (sb.length() > 1) sb.append(",");
                        sb.append(json(e.getKey())).append(":").append(json(e.getValue()));
                    }
                    body = sb.append("}").toString();
                    break;
                }
                case "/api/setConf":
                    conf.put(q.getOrDefault("key", ""), q.getOrDefault("val", ""));
                    body = "{\"success\":true}";
                    break;
                case "/get": {
                    String v = value(q.getOrDefault("v", ""));
                    body = v == null ? "" : v;
                    break;
                }
                default:
                    code = 404;
                    body = "{}";
            }
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            OutputStream os = s.getOutputStream();
            os.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: application/json; charset=utf-8"
                    + "\r\nContent-Length: " + b.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            os.write(b);
            os.flush();
        } catch (Exception e) {
            System.out.println("request failed: " + e);
        }
    }
}
