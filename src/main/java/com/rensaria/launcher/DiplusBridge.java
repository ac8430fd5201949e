/*
 * Serves vehicle parameter values to a WebView page from two in-memory maps that a background
 * thread keeps filled by polling a local HTTP service. The refresh loop fetches four tiered name
 * lists at different rates through a small thread pool. It also fetches any names the page asked
 * for that no tier holds. Calls from the page only read these maps and never wait on the network,
 * except getDiPars, getConfs and setConf, which call the service directly. An optional push loop
 * copies status values into the page's window._diplusCache through the view's Handler, while the
 * remaining bridge methods relay commands, config and window geometry or input events to the
 * service and to listeners.
 */
package com.rensaria.launcher;

import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DiplusBridge {

    private static final String TAG = "DiplusBridge";
    /**
     * Base of every request URL: a service on the loopback interface, port 8988.
     */
    private static final String API = "http://127.0.0.1:8988";

    /**
     * Volatile so that a thread passing the unlocked null check in getShared sees a fully built
     * instance, not a half-published one.
     */
    private static volatile DiplusBridge sharedInstance;

    /**
     * Double-checked locking creates at most one shared instance and starts its refresh loop
     * exactly once. Instances made with the public constructor do not refresh until
     * startCacheRefresh is called.
     */
    public static DiplusBridge getShared() {
        if (sharedInstance == null) {
            synchronized (DiplusBridge.class) {
                if (sharedInstance == null) {
                    sharedInstance = new DiplusBridge();
                    sharedInstance.startCacheRefresh();
                    Log.i(TAG, "共享 DiplusBridge 已创建");
                }
            }
        }
        return sharedInstance;
    }

    /**
     * Reads only the shared instance's maps, and returns null before getShared has run or when the
     * name has no entry yet.
     */
    public static String getCachedValue(String name) {
        if (sharedInstance == null) return null;
        return sharedInstance.cache.get(name);
    }

    public static String getStatusCachedValue(String name) {
        if (sharedInstance == null) return null;
        return sharedInstance.statusCache.get(name);
    }

    public static void setPanelActive(boolean active) {
        panelActive = active;
    }

    private static volatile boolean panelActive = false;

    /**
     * Both maps are keyed by the parameter name exactly as fetched. Entries are overwritten on
     * each successful fetch and no code here removes them, so a failed fetch leaves the last value
     * in place.
     */
    private final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> statusCache = new ConcurrentHashMap<>();
    /**
     * Daemon threads keep the pool from holding the process open. These four threads serve both
     * the refresh rounds and sendCmd, so a command can queue behind polling requests.
     */
    private final ExecutorService httpPool = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "Diplus-HTTP");
        t.setDaemon(true);
        return t;
    });

    /**
     * Window geometry reported to the page. It is written by setXY, setWH and updatePosition and
     * starts at 0,0 with a size of 800 by 480.
     */
    private int winX = 0, winY = 0, winW = 800, winH = 480;
    private Thread refreshThread;
    private volatile boolean running = false;
    /**
     * Incremented before each round, so the first round is 1 and the modulo checks in the loop
     * first fire on rounds 10 and 80.
     */
    private volatile int refreshCycle = 0;
    private Thread pushThread;
    private volatile boolean pushRunning = false;
    private Handler pushHandler;
    private WebView pushWebView;

    public DiplusBridge() {}

    // Parameter groups by polling frequency: ultra/high every cycle, mid every 10th, low every 80th
    private static final String[] ULTRA_HIGH = {
        "加速踏板深度", "刹车深度", "车速", "档位", "方向盘转角"
    };
    private static final String[] HIGH_FREQ = {
        "方向盘转速",
        "发动机转速", "前电机转速", "后电机转速", "电源状态"
    };
    private static final String[] MID_FREQ = {
        "里程", "里程值", "发动机功率", "前电机扭矩", "百公里电耗",
        "最高电池温度", "平均电池温度", "最低电池温度",
        "车内温度", "车外温度", "主驾驶空调温度", "温度单位",
        "电池容量", "总电耗", "电量百分比", "油量百分比",
        "SOC", "总燃油消耗",
        "蓄电池电压", "电池功率",
        "左转向灯", "右转向灯", "双闪", "转向信号",
        "空调状态", "风量档位", "空调循环方式", "空调出风模式",
        "充电状态", "充电枪插枪状态",
        "整车工作模式", "整车运行模式",
        "发动机水温", "车道保持状态", "ACC巡航状态", "自动驻车", "主驾驶安全带状态",
        "近光灯", "远光灯", "日行灯"
    };
    private static final String[] LOW_FREQ = {
        "主驾车门", "副驾车门", "左后车门", "右后车门",
        "主驾门状态", "副驾门状态", "左后门状态", "右后门状态",
        "引擎盖", "后备箱门", "油箱盖",
        "主驾车门锁", "副驾车门锁",
        "左前轮气压", "右前轮气压", "左后轮气压", "右后轮气压",
        "前车距离", "巡航开关", "前雨刮速度", "雨刮档位", "坡度", "雨量",
        "最高电池电压", "最低电池电压",
        "WIFI状态", "蓝牙状态", "蓝牙信号强度",
        "主驾车窗打开百分比", "副驾车窗打开百分比", "左后车窗打开百分比", "右后车窗打开百分比",
        "遮阳帘打开百分比", "天窗打开百分比",
        "雷达左前", "雷达右前", "雷达左后", "雷达右后",
        "全景状态", "哨兵状态", "位置", "经度", "纬度"
    };
    /**
     * Union of all four tiers, built once at class load and used only by askedFor to tell tiered
     * names from the rest.
     */
    private static final Set<String> TIERED = new HashSet<>();
    static { for (String[] tier : new String[][] {ULTRA_HIGH, HIGH_FREQ, MID_FREQ, LOW_FREQ}) Collections.addAll(TIERED, tier); }
    // Names asked for that no tier holds: fetched with the mid-frequency round from then on
    private final Set<String> untiered = ConcurrentHashMap.newKeySet();

    /**
     * Strips one pair of enclosing brackets before the check, so "[X]" is treated like "X". A set
     * ignores repeats, so each unknown name is added once and stays for the life of the instance.
     */
    private void askedFor(String name) {
        String bare = name.startsWith("[") && name.endsWith("]") ? name.substring(1, name.length() - 1) : name;
        if (!TIERED.contains(bare)) untiered.add(bare);
    }

    /**
     * Submits one task per name and then waits at most 500 ms for all of them. Tasks still running
     * after that keep going and may write to the maps after this method returns. An empty array
     * gives a latch of zero, so the wait returns at once.
     */
    private void refreshParamsParallel(String[] params) {
        final CountDownLatch latch = new CountDownLatch(params.length);
        for (final String name : params) {
            // Checked per name so a stop ends submission mid-round. Returning here skips the wait,
            // and tasks already submitted still run.
            if (!running) return;
            httpPool.execute(() -> {
                try {
                    String url = API + "/api/getVal?name=" +
                        URLEncoder.encode(name, "UTF-8") + "&status=true";
                    String json = httpGetFast(url);
                    if (json != null) {
                        String val = extractVal(json);
                        // Both maps are written only when a val field could be extracted, so a
                        // reply without one keeps the previous entry.
                        if (val != null) statusCache.put(name, val);
                        String rawVal = extractRawVal(json);
                        if (rawVal != null) cache.put(name, rawVal);
                    }
                } catch (Exception e) {}
                finally { latch.countDown(); }
            });
        }
        // An interrupt during the wait is swallowed and clears the thread's interrupt flag. The
        // loop then relies on running already being false to exit.
        try { latch.await(500, TimeUnit.MILLISECONDS); }
        catch (InterruptedException e) {}
    }

    public void startCacheRefresh() {
        if (running) return;
        running = true;
        // Each round runs the tiers in sequence, each waiting up to 500 ms, then sleeps to fill
        // out a 50 ms period.
        refreshThread = new Thread(() -> {
            Log.i(TAG, "并行缓存刷新启动: 极高频" + ULTRA_HIGH.length + " 高频" + HIGH_FREQ.length + " 中频" + MID_FREQ.length + " 低频" + LOW_FREQ.length);
            while (running) {
                try {
                    refreshCycle++;
                    long t0 = System.currentTimeMillis();
                    refreshParamsParallel(ULTRA_HIGH);
                    refreshParamsParallel(HIGH_FREQ);
                    // Example: on round 80 every group runs (ultra, high, mid, untiered and low).
                    // On round 10 the low tier is skipped, and on round 7 only ultra and high run.
                    if (refreshCycle % 10 == 0) {
                        refreshParamsParallel(MID_FREQ);
                        refreshParamsParallel(untiered.toArray(new String[0]));
                    }
                    if (refreshCycle % 80 == 0) refreshParamsParallel(LOW_FREQ);
                    long elapsed = System.currentTimeMillis() - t0;
                    // If the rounds took 20 ms this sleeps 30 ms. If they took 70 ms it sleeps 1
                    // ms, so the loop always yields briefly.
                    long sleep = Math.max(1, 50 - elapsed);
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    Log.w(TAG, "刷新异常: " + e.getMessage());
                    try { Thread.sleep(1000); } catch (InterruptedException ie) { break; }
                }
            }
            Log.i(TAG, "缓存刷新线程停止");
        }, "DiplusBridge-Cache");
        refreshThread.setDaemon(true);
        refreshThread.start();
    }

    /**
     * Clears the flags before interrupting, because an interrupt delivered during the latch wait
     * is swallowed and only the flag ends the loop. Tasks already handed to the pool still run.
     */
    public void stopCacheRefresh() {
        running = false;
        if (refreshThread != null) { refreshThread.interrupt(); refreshThread = null; }
        pushRunning = false;
        if (pushThread != null) { pushThread.interrupt(); pushThread = null; }
    }

    /**
     * If the push loop is already running, the call only swaps the view and handler, which the
     * loop reads again on its next cycle.
     */
    public void setPushWebView(WebView webView, Handler handler) {
        this.pushWebView = webView;
        this.pushHandler = handler;
        startPushLoop();
    }

    /**
     * Runs roughly every 16 ms plus build time. The mid tier goes out every 5th cycle and the low
     * tier every 40th, about 80 ms and 640 ms apart. Only statusCache values are pushed, and
     * untiered names are not pushed.
     */
    private void startPushLoop() {
        if (pushRunning) return;
        pushRunning = true;
        pushThread = new Thread(() -> {
            int pushCycle = 0;
            while (pushRunning) {
                try {
                    pushCycle++;
                    if (pushWebView != null && pushHandler != null) {
                        StringBuilder js = new StringBuilder();
                        // The guard makes the script a no-op on pages that have not defined
                        // window._diplusCache.
                        js.append("if(window._diplusCache){");
                        pushParamsToJs(js, ULTRA_HIGH);
                        pushParamsToJs(js, HIGH_FREQ);
                        if (pushCycle % 5 == 0) pushParamsToJs(js, MID_FREQ);
                        if (pushCycle % 40 == 0) pushParamsToJs(js, LOW_FREQ);
                        js.append("}");
                        final String jsCode = js.toString();
                        // evaluateJavascript has to run on the WebView's own thread, so the script
                        // is posted to the supplied Handler instead of being run from this
                        // background thread.
                        pushHandler.post(() -> {
                            try {
                                pushWebView.evaluateJavascript(jsCode, null);
                            } catch (Exception e) {}
                        });
                    }
                    // An interrupt during this sleep ends the loop, which is how stopCacheRefresh
                    // stops it.
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    try { Thread.sleep(100); } catch (InterruptedException ie) { break; }
                }
            }
        }, "DiplusBridge-Push");
        pushThread.setDaemon(true);
        pushThread.start();
    }

    /**
     * Names with no cached value are left out, so the page keeps whatever value it held before.
     */
    private void pushParamsToJs(StringBuilder js, String[] params) {
        for (String name : params) {
            String val = statusCache.get(name);
            if (val != null) {
                js.append("window._diplusCache['").append(escJsStr(name)).append("']='")
                  .append(escJsStr(val)).append("';");
            }
        }
    }

    /**
     * Backslashes are escaped first so the backslash added before a quote is not doubled. Example:
     * a'b becomes a\'b. Line breaks are dropped because a single-quoted JS literal cannot span
     * lines.
     */
    private static String escJsStr(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "").replace("\r", "");
    }

    /**
     * Delegates to extractVal on the same response text, so both maps receive the same extracted
     * value for a fetch.
     */
    private static String extractRawVal(String json) {
        return extractVal(json);
    }

    /**
     * Never touches the network. It tries the name as given, then without enclosing brackets, and
     * returns an empty string when neither is cached. An untiered name recorded here is first
     * fetched on the next round divisible by 10.
     */
    @JavascriptInterface
    public String getVal(String name, boolean status) {
        askedFor(name);
        ConcurrentHashMap<String, String> targetCache = status ? statusCache : cache;
        String cached = targetCache.get(name);
        if (cached != null) return cached;
        if (name.startsWith("[") && name.endsWith("]")) {
            String stripped = name.substring(1, name.length() - 1);
            cached = targetCache.get(stripped);
            if (cached != null) return cached;
        }
        return "";
    }

    @JavascriptInterface
    public String batchGetVal(String namesJson, boolean status) {
        StringBuilder sb = new StringBuilder("{");
        try {
            // Parses the list by removing every bracket and double quote and then splitting on
            // commas, with blanks from stray commas skipped below.
            String[] names = namesJson.replace("[", "").replace("]", "").replace("\"", "").split(",");
            ConcurrentHashMap<String, String> targetCache = status ? statusCache : cache;
            for (int i = 0; i < names.length; i++) {
                String name = names[i].trim();
                if (name.isEmpty()) continue;
                askedFor(name);
                // The builder starts as "{", so a length above 1 means an entry is already written
                // and a separator is needed.
                if (sb.length() > 1) sb.append(",");
                sb.append("\"").append(name).append("\":\"");
                String val = targetCache.get(name);
                if (val == null && name.startsWith("[") && name.endsWith("]")) {
                    val = targetCache.get(name.substring(1, name.length() - 1));
                }
                // Backslash and double quote are escaped so the value stays a valid JSON string.
                if (val != null) sb.append(val.replace("\\", "\\\\").replace("\"", "\\\""));
                sb.append("\"");
            }
        } catch (Exception e) { Log.w(TAG, "batchGetVal 解析错误: " + e.getMessage()); }
        sb.append("}");
        return sb.toString();
    }

    @JavascriptInterface
    public String batchGetAll(String namesJson) {
        StringBuilder sb = new StringBuilder("{\"status\":{");
        try {
            String[] names = namesJson.replace("[", "").replace("]", "").replace("\"", "").split(",");
            boolean first = true;
            for (int i = 0; i < names.length; i++) {
                String name = names[i].trim();
                if (name.isEmpty()) continue;
                // Names are recorded only in the first pass, because the second pass walks the
                // same list.
                askedFor(name);
                if (!first) sb.append(",");
                first = false;
                sb.append("\"").append(name).append("\":\"");
                String val = statusCache.get(name);
                if (val == null && name.startsWith("[") && name.endsWith("]")) {
                    val = statusCache.get(name.substring(1, name.length() - 1));
                }
                if (val != null) sb.append(val.replace("\\", "\\\\").replace("\"", "\\\""));
                sb.append("\"");
            }
            sb.append("},\"raw\":{");
            first = true;
            for (int i = 0; i < names.length; i++) {
                String name = names[i].trim();
                if (name.isEmpty()) continue;
                if (!first) sb.append(",");
                first = false;
                sb.append("\"").append(name).append("\":\"");
                String val = cache.get(name);
                if (val == null && name.startsWith("[") && name.endsWith("]")) {
                    val = cache.get(name.substring(1, name.length() - 1));
                }
                if (val != null) sb.append(val.replace("\\", "\\\\").replace("\"", "\\\""));
                sb.append("\"");
            }
            sb.append("}}");
        } catch (Exception e) { Log.w(TAG, "batchGetAll 解析错误: " + e.getMessage()); sb = new StringBuilder("{\"status\":{},\"raw\":{}}"); }
        return sb.toString();
    }

    @JavascriptInterface
    public String getDiPars(String text) {
        try {
            String url = API + "/api/getDiPars?text=" +
                URLEncoder.encode(text, "UTF-8");
            String json = httpGetFast(url);
            if (json != null) {
                String val = extractVal(json);
                if (val != null) return val;
                return json;
            }
        } catch (Exception e) {
            Log.w(TAG, "getDiPars 失败: " + e.getMessage());
        }
        return "";
    }

    @JavascriptInterface
    public void sendCmd(String cmd) {
        httpPool.execute(() -> {
            try {
                String url = API + "/api/sendCmd?cmd=" +
                    URLEncoder.encode(cmd, "UTF-8");
                httpGetFast(url);
            } catch (Exception e) {
                Log.w(TAG, "sendCmd 失败: " + e.getMessage());
            }
        });
    }

    private OnInputFocusListener inputFocusListener;

    public void setInputFocusListener(OnInputFocusListener l) { this.inputFocusListener = l; }

    @JavascriptInterface
    public void notifyInputFocused(boolean focused) {
        if (inputFocusListener != null) inputFocusListener.onInputFocusChanged(focused);
    }

    @JavascriptInterface public int getX() { return winX; }
    @JavascriptInterface public int getY() { return winY; }
    @JavascriptInterface public int getW() { return winW; }
    @JavascriptInterface public int getH() { return winH; }

    private OnPositionChangedListener positionListener;

    /**
     * Notifies the position listener after storing the new position and always reports success.
     * setWH stores the size without notifying anyone.
     */
    @JavascriptInterface public boolean setXY(int x, int y) {
        winX = x; winY = y;
        if (positionListener != null) positionListener.onPositionChanged(x, y);
        return true;
    }

    public void setPositionListener(OnPositionChangedListener l) { this.positionListener = l; }

    @JavascriptInterface public boolean setWH(int w, int h) { winW = w; winH = h; return true; }

    private OnScaleChangedListener scaleListener;

    public void setScaleListener(OnScaleChangedListener l) { this.scaleListener = l; }

    @JavascriptInterface public void notifyScaleChanged(float newScale) {
        if (scaleListener != null) scaleListener.onScaleChanged(newScale);
    }

    /**
     * Requests from the page to close are deliberately ignored apart from the log line.
     */
    @JavascriptInterface public void close() { Log.i(TAG, "close() 忽略"); }

    private OnContentSizeListener contentSizeListener;

    public void setContentSizeListener(OnContentSizeListener l) { this.contentSizeListener = l; }

    @JavascriptInterface public void notifyContentSize(int w, int h) {
        if (contentSizeListener != null) contentSizeListener.onContentSize(w, h);
    }

    @JavascriptInterface
    public String getConfs() {
        try {
            String json = httpGetFast(API + "/api/getConf");
            return json != null ? json : "{}";
        } catch (Exception e) { return "{}"; }
    }

    @JavascriptInterface
    public boolean setConf(String key, String val) {
        try {
            httpGetFast(API + "/api/setConf?key=" +
                URLEncoder.encode(key, "UTF-8") +
                "&val=" + URLEncoder.encode(val, "UTF-8"));
            return true;
        } catch (Exception e) { return false; }
    }

    @JavascriptInterface public String getAppVersionName() { return "3.8-rensaria"; }
    @JavascriptInterface public int getAppVersion() { return 380; }

    // Returns the response body on HTTP 200, otherwise null (also on any error)
    private String httpGetFast(String urlStr) {
        // The short timeouts bound how long one request can hold a pool thread, which keeps a
        // refresh round close to its 500 ms wait.
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(150);
            conn.setReadTimeout(200);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Connection", "keep-alive");
            // Any status other than 200 falls through and returns null, the same as a connection
            // error.
            if (conn.getResponseCode() == 200) {
                InputStream is = conn.getInputStream();
                byte[] buf = new byte[512];
                StringBuilder sb = new StringBuilder(256);
                int n;
                while ((n = is.read(buf)) != -1) sb.append(new String(buf, 0, n, "UTF-8"));
                is.close();
                return sb.toString();
            }
        } catch (Exception e) {
        } finally {
            // The connection is disconnected on every path, including errors and non-200 replies.
            if (conn != null) conn.disconnect();
        }
        return null;
    }

    // Minimal extraction of the "val" field from a flat JSON response
    private static String extractVal(String json) {
        // Scans for the first "val": key without a JSON parser. Example: {"val":"12.5","u":1}
        // gives 12.5, {"val":3,"ok":true} gives 3, and {"val":7} gives 7 by ending at the brace.
        // An empty result returns null.
        int idx = json.indexOf("\"val\":");
        if (idx < 0) return null;
        // The offset 6 is the length of the "val": token, so rest begins just after its colon.
        String rest = json.substring(idx + 6).trim();
        if (rest.startsWith("\"")) {
            int end = rest.indexOf("\"", 1);
            if (end > 0) return rest.substring(1, end);
        } else {
            int end = rest.indexOf(",");
            if (end < 0) end = rest.indexOf("}");
            if (end > 0) return rest.substring(0, end).trim();
        }
        return null;
    }

    /**
     * Sets all four values without calling the position listener, unlike setXY.
     */
    public void updatePosition(int x, int y, int w, int h) {
        this.winX = x;
        this.winY = y;
        this.winW = w;
        this.winH = h;
    }

    /**
     * Callbacks the host registers to react to the page's focus, position, scale and content-size
     * reports. Each one is skipped silently while unset.
     */
    public interface OnInputFocusListener { void onInputFocusChanged(boolean focused); }
    public interface OnPositionChangedListener { void onPositionChanged(int x, int y); }
    public interface OnScaleChangedListener { void onScaleChanged(float scale); }
    public interface OnContentSizeListener { void onContentSize(int w, int h); }
}
