/*
 * Shared test helpers: a minimal HTTP/1.1 server on plain sockets, and a fake Diplus server on
 * port 8988 backed by a JVM-wide map. They also wait by driving the main looper, write licence
 * prefs and find views in the windows Robolectric's window manager holds. Tests set Diplus values
 * and read sent commands through DIPLUS and COMMANDS. They find views by tag or visible text and
 * tap or press them the way a finger would.
 */
package com.rensaria.launcher;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Test helpers: local HTTP servers, waiting on the main looper, finding views in windows. */
final class Support {
    private Support() {}

    /**
     * Values served by the Diplus server on 127.0.0.1:8988. Robolectric loads this class once per
     * sandbox, so the server and its data live in the JVM's system properties, shared by all.
     */
    static final Map<String, String> DIPLUS = shared("test.diplus.values", new ConcurrentHashMap<String, String>());
    /** Commands Diplus received through /api/sendCmd. */
    static final List<String> COMMANDS = shared("test.diplus.commands", new CopyOnWriteArrayList<String>());

    @SuppressWarnings("unchecked")
    private static <T> T shared(String key, T fresh) {
        // computeIfAbsent keeps the first value stored under a key, so later callers get that same
        // instance and the fresh one is dropped. The cast is unchecked, so a value of another type
        // under the key fails only when used.
        return (T) System.getProperties().computeIfAbsent(key, k -> fresh);
    }

    static void startDiplus() throws Exception {
        // Locking the properties object makes the check and the put one step, so two callers
        // cannot both try to bind port 8988.
        synchronized (System.getProperties()) {
            if (System.getProperties().get("test.diplus.server") == null) System.getProperties().put("test.diplus.server", diplus());
        }
    }

    private static ServerSocket diplus() throws Exception {
        return serve(8988, (path, q) -> {
            switch (path) {
                case "/api/getVal": {
                    String v = DIPLUS.get(q.get("name"));
                    // A name with no value answers "{}" with no "val" key.
                    return v == null ? "{}" : "{\"val\":\"" + v + "\"}";
                }
                case "/api/sendCmd": COMMANDS.add(q.get("cmd")); return "{\"ok\":1}";
                // The text "raw" gets a plain non-JSON body; any other text comes back as "T" plus
                // the text inside JSON.
                case "/api/getDiPars": return q.get("text").equals("raw") ? "plain" : "{\"val\":\"T" + q.get("text") + "\"}";
                case "/api/getConf": return "{\"k\":\"" + DIPLUS.getOrDefault("conf.k", "") + "\"}";
                case "/api/setConf": DIPLUS.put("conf." + q.get("key"), q.get("val")); return "{}";
                // "/get" answers the bare stored value, or an empty body when none is stored.
                case "/get": return DIPLUS.getOrDefault(q.get("v"), "");
                default: return null;
            }
        });
    }

    /**
     * A server on 127.0.0.1 (port 0: a free one) answering 200 with the handler's body, 404 where it
     * gives null, or the code a body starting "#NNN" names. The query's values and the request body
     * ("#body") reach the handler. Plain sockets: the app sends raw UTF-8 names in request lines.
     */
    static ServerSocket serve(int port, BiFunction<String, Map<String, String>, String> handler) throws Exception {
        // The server is bound to the loopback address with a backlog of 50.
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            // After close, accept throws; the exception is swallowed and the loop condition then
            // ends the thread.
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    // Each connection gets its own thread, so a slow client cannot hold up accept.
                    new Thread(() -> answer(s, handler)).start();
                } catch (Exception ignored) {}
            }
        });
        // As a daemon, the accept thread does not keep the JVM alive after the tests end.
        t.setDaemon(true);
        t.start();
        return server;
    }

    private static void answer(Socket socket, BiFunction<String, Map<String, String>, String> handler) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            // The request line is method, target and version separated by spaces, so index 1 is
            // the target with any query.
            String target = line(in).split(" ")[1];
            int length = 0;
            // Headers are read up to the blank line. Only Content-Length is used, and without it
            // the body length stays 0.
            for (String h; !(h = line(in)).isEmpty(); ) {
                // 15 is the length of "content-length:", so the rest is the number.
                if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
            }
            Map<String, String> q = new ConcurrentHashMap<>();
            // readNBytes blocks until length bytes arrive or the stream ends.
            q.put("#body", new String(in.readNBytes(length), StandardCharsets.UTF_8));
            int qi = target.indexOf('?');
            if (qi >= 0) {
                for (String kv : target.substring(qi + 1).split("&")) {
                    String[] p = kv.split("=", 2);
                    // A key without "=" maps to an empty string; keys and values are URL-decoded
                    // as UTF-8, so "+" becomes a space.
                    q.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
                }
            }
            // The handler gets the path without the query string.
            String body = handler.apply(qi < 0 ? target : target.substring(0, qi), q);
            int code = 200;
            if (body == null) { code = 404; body = ""; }
            else if (body.startsWith("#")) { code = Integer.parseInt(body.substring(1, 4)); body = body.substring(4); }
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            // Content-Length and Connection: close tell the client where the body ends, and
            // try-with-resources closes the socket afterwards.
            s.getOutputStream().write(("HTTP/1.1 " + code + " X\r\nContent-Length: " + b.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            s.getOutputStream().write(b);
        } catch (Exception ignored) {}
    }

    private static String line(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Bytes are collected up to LF with CR dropped, then decoded together as UTF-8, so
        // multibyte names survive. At end of stream the line comes back empty, which also ends the
        // header loop.
        for (int c; (c = in.read()) != -1 && c != '\n'; ) if (c != '\r') b.write(c);
        return b.toString(StandardCharsets.UTF_8);
    }

    /** Runs the main looper in small real-time steps until cond holds (fails after 15 s). */
    static void waitUntil(BooleanSupplier cond) throws InterruptedException {
        // The deadline uses wall-clock time because the looper's clock is simulated.
        long end = System.currentTimeMillis() + 15000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round runs 50 ms of looper time, then sleeps 50 ms of real time so server and
            // network threads can make progress.
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    static void idle(long ms) {
        // idleFor advances the simulated clock by ms and runs every task that falls due.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(ms));
    }

    static SharedPreferences liveeye() {
        // The "liveeye" preference file holds server_url and the licence fields.
        return RuntimeEnvironment.getApplication().getSharedPreferences("liveeye", Context.MODE_PRIVATE);
    }

    /** Sets the licence prefs: an account and an expiry days from now. */
    static void license(int level, int days) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
        // The expiry is formatted in UTC. days * 86400000L is long arithmetic, so large day counts
        // do not overflow int.
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        liveeye().edit().putString("custom_username", "tester").putInt("member_level", level)
                .putString("expire_time", f.format(new java.util.Date(System.currentTimeMillis() + days * 86400000L))).commit();
    }

    static List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // The views come in the order they were added, which is why tests take index 0 as the bar
        // and the last entry as the newest window.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /** The first TextView under v (in any window when v is null), depth first, that matches. */
    private static TextView find(View v, Predicate<TextView> match) {
        // A null root searches every window in order and returns the first match.
        if (v == null) {
            for (View w : windows()) {
                TextView t = find(w, match);
                if (t != null) return t;
            }
            return null;
        }
        // Each node is tested before its children, so the search is pre-order and depth first.
        if (v instanceof TextView && match.test((TextView) v)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), match);
                if (t != null) return t;
            }
        }
        return null;
    }

    static TextView byTag(View v, String tag) {
        // Calling equals on the wanted tag lets views with a null tag simply not match.
        return find(v, t -> tag.equals(t.getTag()));
    }

    /** The first view (in any window when root is null) whose trimmed text equals text. */
    static TextView byText(View root, String text) {
        // Text is trimmed, so labels padded with spaces still match.
        return find(root, t -> text.equals(t.getText().toString().trim()));
    }

    /** A finger on v, delivered through its window as a touch is: down, held holdMs of looper time, up. */
    static void press(View v, long holdMs) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The centre is taken in window coordinates, and the events go to the root so the window
        // routes them as a real touch.
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // Looper time passes between down and up, and the up event's time is later by holdMs, so
        // long-press detection sees the hold.
        if (holdMs > 0) idle(holdMs);
        v.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + holdMs, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Sets a Diplus value and waits until the shared bridge's cache holds it. */
    static void diplus(String name, String value) throws Exception {
        startDiplus();
        DIPLUS.put(name, value);
        // Polls until the shared bridge's getVal returns the new value.
        waitUntil(() -> value.equals(DiplusBridge.getShared().getVal(name, true)));
    }

    /** Taps the view with this text, or its nearest clickable parent, as a user's tap would. */
    static void tap(String text) {
        View v = byText(null, text);
        assertTrue("no view: " + text, v != null);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }
}
