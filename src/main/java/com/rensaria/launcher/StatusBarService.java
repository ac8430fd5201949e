package com.rensaria.launcher;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 自定义状态栏悬浮窗服务 - 支持深色/浅色主题自动适配
 */
public class StatusBarService extends Service {

    private static final String TAG = "StatusBar";
    private static final String CHANNEL_ID = "status_bar_channel";
    private static final int NOTIFICATION_ID = 9900;
    private static final String ENERGY_SEP = "───";
    private static final long GEO_CACHE_MS = 60000L;

    private static final String[] WEEK_DAYS = {"日","一","二","三","四","五","六"};

    private static StatusBarService instance;
    private static final String PREFS_NAME = "status_bar_config";

    private static Handler sbGpsHandler;
    private static HandlerThread sbGpsThread;

    public static final String[] ALL_DIPLUS_PARAMS = {"\u6cb9\u91cf\u767e\u5206\u6bd4",
            "\u7535\u91cf\u767e\u5206\u6bd4", "\u8f66\u5185\u6e29\u5ea6", "\u8f66\u5916\u6e29\u5ea6", "\u8f66\u901f",
            "\u6863\u4f4d", "\u91cc\u7a0b", "\u91cc\u7a0b\u503c", "SOC", "\u767e\u516c\u91cc\u7535\u8017",
            "\u603b\u7535\u8017", "\u603b\u71c3\u6cb9\u6d88\u8017", "\u603b\u91cc\u7a0b",
            "\u65b9\u5411\u76d8\u8f6c\u89d2", "\u5239\u8f66\u6df1\u5ea6", "\u52a0\u901f\u8e0f\u677f\u6df1\u5ea6",
            "\u7535\u6e90\u72b6\u6001", "\u5145\u7535\u72b6\u6001", "\u5145\u7535\u67aa\u63d2\u67aa\u72b6\u6001",
            "\u84c4\u7535\u6c60\u7535\u538b", "\u53d1\u52a8\u673a\u6c34\u6e29", "\u53d1\u52a8\u673a\u8f6c\u901f",
            "\u524d\u7535\u673a\u8f6c\u901f", "\u540e\u7535\u673a\u8f6c\u901f", "\u5de6\u8f6c\u5411\u706f",
            "\u53f3\u8f6c\u5411\u706f", "\u53cc\u95ea", "\u8f6c\u5411\u4fe1\u53f7", "\u4e3b\u9a7e\u8f66\u95e8",
            "\u526f\u9a7e\u8f66\u95e8", "\u5de6\u540e\u8f66\u95e8", "\u53f3\u540e\u8f66\u95e8",
            "\u540e\u5907\u7bb1\u95e8", "\u5f15\u64ce\u76d6", "\u7a7a\u8c03\u72b6\u6001", "\u98ce\u91cf\u6863\u4f4d",
            "\u4e3b\u9a7e\u9a76\u7a7a\u8c03\u6e29\u5ea6", "\u7a7a\u8c03\u5faa\u73af\u65b9\u5f0f",
            "\u7a7a\u8c03\u51fa\u98ce\u6a21\u5f0f", "\u5de6\u524d\u8f6e\u6c14\u538b", "\u53f3\u524d\u8f6e\u6c14\u538b",
            "\u5de6\u540e\u8f6e\u6c14\u538b", "\u53f3\u540e\u8f6e\u6c14\u538b", "\u524d\u8f66\u8ddd\u79bb",
            "\u96f7\u8fbe\u5de6\u524d", "\u96f7\u8fbe\u53f3\u524d", "\u96f7\u8fbe\u5de6\u540e",
            "\u96f7\u8fbe\u53f3\u540e", "\u6700\u9ad8\u7535\u6c60\u6e29\u5ea6", "\u6700\u4f4e\u7535\u6c60\u6e29\u5ea6",
            "\u5e73\u5747\u7535\u6c60\u6e29\u5ea6", "\u7535\u6c60\u5bb9\u91cf", "\u7535\u6c60\u529f\u7387",
            "\u84dd\u7259\u72b6\u6001", "\u84dd\u7259\u4fe1\u53f7\u5f3a\u5ea6", "WIFI\u72b6\u6001", "\u4f4d\u7f6e",
            "\u5761\u5ea6", "\u6d77\u62d4", "\u8f66\u578b", "\u6574\u8f66\u5de5\u4f5c\u6a21\u5f0f",
            "\u6574\u8f66\u8fd0\u884c\u6a21\u5f0f", "\u8f66\u9053\u4fdd\u6301\u72b6\u6001",
            "ACC\u5de1\u822a\u72b6\u6001", "\u81ea\u52a8\u9a7b\u8f66",
            "\u4e3b\u9a7e\u9a76\u5b89\u5168\u5e26\u72b6\u6001", "\u8fd1\u5149\u706f", "\u8fdc\u5149\u706f",
            "\u65e5\u884c\u706f", "\u96e8\u91cf", "\u4e3b\u9a7e\u8f66\u7a97\u6253\u5f00\u767e\u5206\u6bd4",
            "\u5929\u7a97\u6253\u5f00\u767e\u5206\u6bd4", "\u5168\u666f\u72b6\u6001", "\u54e8\u5175\u72b6\u6001"};

    // 窗口层级测试依次尝试的 type
    private static final int[] LEVEL_TEST_TYPES = {2038, 2003, 2010, 2006, 2017, 2024, 2019, 2000, 2014, 10001};

    private static volatile double sbCachedAltitude = Double.NaN;
    private static volatile long sbAltitudeTime = 0L;
    private static volatile boolean sbRequestingLocation = false;

    private WindowManager windowManager;
    private LinearLayout container;
    private WindowManager.LayoutParams windowParams;
    private DiplusBridge diplusBridge;
    private View settingsPopup;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable updater;

    private long tripStartTime = 0L;
    private float tripStartOdo = -1.0F;
    private float curOdo = 0.0F;
    private long tripElapsedMs = 0L;
    private long tripLastDriveStart = 0L;
    private float tripFinalDist = 0.0F;
    private boolean settingsOpenDebugTab = false;
    private String levelTestLog = "(未测试)";
    private int levelTestIndex = -1;

    // 系统深色/浅色模式变化时重建界面
    private final BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.CONFIGURATION_CHANGED".equals(intent.getAction())) {
                // 0x30 is the night-mode mask and 32 (0x20) means night mode is on.
                // CONFIGURATION_CHANGED also fires for rotation, locale and similar changes, so
                // the UI is rebuilt only when the dark flag actually flips.
                boolean newDark = (getResources().getConfiguration().uiMode & 0x30) == 32;
                if (newDark != isDarkTheme) {
                    isDarkTheme = newDark;
                    rebuildUI();
                    Log.i(TAG, "状态栏主题切换: " + (isDarkTheme ? "深色" : "浅色"));
                }
            }
        }
    };

    private String cachedLocationText = "";
    private String lastGeoCoords = "";
    private long lastGeoTime = 0L;
    private boolean viewAttached = false;
    private final Map<String, TextView> qsTileViews = new LinkedHashMap<>();
    private final List<Runnable> qsRefreshers = new ArrayList<>();
    private int qsLastTabIndex = 0;

    public static StatusBarService getInstance() { return instance; }

    /**
     * When the service is not running this returns an error object instead of null.
     */
    public static String getConfigJson() {
        StatusBarService svc = instance;
        if (svc == null) return "{\"error\":\"服务未运行\"}";
        return svc.readConfig().toString();
    }
    /**
     * Parsing and saving happen on the caller's thread, so bad JSON returns false and nothing is
     * written. The rebuild is posted to the main thread because it touches views. A true result
     * means the config was saved, not that the UI has updated yet.
     */
    public static boolean applyConfig(String jsonStr) {
        StatusBarService svc = instance;
        if (svc == null) return false;
        try {
            JSONObject cfg = new JSONObject(jsonStr);
            svc.saveConfig(cfg);
            svc.handler.post(() -> svc.rebuildUI());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "applyConfig 解析失败: " + e.getMessage());
            return false;
        }
    }
    /**
     * Values outside 20..300 px are rejected before anything is queued, and a true result only
     * means the change was posted. The mode is worked out again from the stored alpha: 255 means
     * occupying, and anything lower, e.g. 254, means floating.
     */
    public static boolean setHeight(int px) {
        StatusBarService svc = instance;
        if (svc == null || px < 20 || px > 300) return false;
        svc.handler.post(() -> {
            JSONObject cfg = svc.readConfig();
            try { cfg.put("height", px); } catch (Exception ignored) {}
            svc.saveConfig(cfg);
            svc.rebuildUI();
            svc.updateOccupyingMode(cfg.optInt("alpha", 255) >= 255);
        });
        return true;
    }
    /**
     * Only an alpha of exactly 255 selects occupying mode; every value from 0 to 254 floats over a
     * hidden system bar.
     */
    public static boolean setAlpha(int alpha) {
        StatusBarService svc = instance;
        if (svc == null || alpha < 0 || alpha > 255) return false;
        svc.handler.post(() -> {
            JSONObject cfg = svc.readConfig();
            try { cfg.put("alpha", alpha); } catch (Exception ignored) {}
            svc.saveConfig(cfg);
            svc.rebuildUI();
            svc.updateOccupyingMode(alpha >= 255);
        });
        return true;
    }
    private boolean systemBarHidden = false;
    /**
     * Hiding writes the global policy_control key and restoring deletes it. The flag is set before
     * the background command has run, and a failed command is only logged, so the flag can
     * disagree with the device.
     */
    private void updateSystemStatusBar(boolean hide) {
        systemBarHidden = hide;
        String cmd;
        if (hide) {
            // 沉浸式隐藏：通过 Settings.Global 设置 policy_control，对所有应用生效
            // * 表示所有包名，status 表示状态栏策略
            cmd = "settings put global policy_control immersive.status=*";
        } else {
            // 恢复：删除覆盖的 policy_control
            cmd = "settings delete global policy_control";
        }
        runDiplusShell(cmd);
    }
    private boolean lastOccupying = false;        // 记录当前是否占位模式
    private String lastAddViewLog = "(无)";       // 最近一次 addView 结果日志
    /**
     * This does nothing until the window manager, params and container all exist. The height falls
     * back to 56 px if the config has none.
     */
    private void updateOccupyingMode(boolean occupying) {
        if (windowParams == null || windowManager == null || container == null) return;
        this.lastOccupying = occupying;
        int height = readConfig().optInt("height", 56);
        if (occupying) {
            // 占位模式
            systemBarHidden = false;
            windowParams.type = 2006;   // TYPE_SYSTEM_OVERLAY
            windowParams.flags = 0x320; // LAYOUT_IN_SCREEN(0x100)+LAYOUT_NO_LIMITS(0x200)+NOT_TOUCH_MODAL(0x20)
            windowParams.height = height;
            windowParams.y = 0;
            Log.i(TAG, "占位模式：TYPE_APPLICATION_OVERLAY + 隐藏系统栏");
        } else {
            // 浮动模式：隐藏系统状态栏后悬浮在屏幕顶部
            updateSystemStatusBar(true);
            // Android O 及以上用 TYPE_APPLICATION_OVERLAY（2038），更早版本用 TYPE_PHONE
            windowParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? 2038 : WindowManager.LayoutParams.TYPE_PHONE;
            windowParams.flags = 0x328; // LAYOUT_IN_SCREEN(0x100)+LAYOUT_NO_LIMITS(0x200)+NOT_TOUCH_MODAL(0x20)+NOT_FOCUSABLE(0x8)
            windowParams.height = height;
            windowParams.y = 0;
            Log.i(TAG, "浮动模式：TYPE_APPLICATION_OVERLAY + FLAG_LAYOUT_NO_LIMITS + 系统栏隐藏 + overscan 还原");
        }
        // A window's type cannot be changed while it is attached, so the view is removed and added
        // again. A failed removeView is ignored and viewAttached is cleared anyway, so the add
        // below always runs.
        if (viewAttached) {
            try { windowManager.removeView(container); } catch (Exception ignored) {}
            viewAttached = false;
        }
        // The fallback order is the requested type, then TYPE_APPLICATION_OVERLAY, then
        // TYPE_SYSTEM_ALERT. Each failure is appended to lastAddViewLog. If all three fail,
        // viewAttached stays false and windowParams.type is left at TYPE_SYSTEM_ALERT.
        try {
            windowManager.addView(container, windowParams);
            viewAttached = true;
            lastAddViewLog = "成功 type=" + windowParams.type + " y=" + windowParams.y;
            Log.i(TAG, "窗口添加成功，type=" + windowParams.type + " flags=0x" + Integer.toHexString(windowParams.flags));
        } catch (Exception e) {
            lastAddViewLog = "type=" + windowParams.type + " 失败:" + e.getClass().getSimpleName() + ":" + e.getMessage();
            Log.e(TAG, "addView 失败，回退 TYPE_APPLICATION_OVERLAY: " + e.getMessage());
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            try {
                windowManager.addView(container, windowParams);
                viewAttached = true;
                lastAddViewLog += " | 回退OVERLAY成功";
            } catch (Exception e2) {
                lastAddViewLog += " | 回退OVERLAY失败:" + e2.getMessage();
                Log.e(TAG, "回退1失败，再试 TYPE_SYSTEM_ALERT: " + e2.getMessage());
                windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                try {
                    windowManager.addView(container, windowParams);
                    viewAttached = true;
                    lastAddViewLog += " | 回退ALERT成功";
                } catch (Exception e3) {
                    lastAddViewLog += " | 全部失败:" + e3.getMessage();
                    Log.e(TAG, "悬浮窗添加彻底失败: " + e3.getMessage());
                }
            }
        }
    }

    // ===== 窗口层级测试 =====
    private String windowTypeName(int t) {
        switch (t) {
            case 2000: return "STATUS_BAR";
            case 2002: return "PHONE";
            case 2003: return "SYSTEM_ALERT";
            case 2006: return "SYSTEM_OVERLAY";
            case 2010: return "SYSTEM_ERROR";
            case 2014: return "NAVIGATION_BAR";
            case 2017: return "SECURE_SYS_OVERLAY";
            case 2019: return "STATUS_BAR_SUB_PANEL";
            case 2024: return "STATUS_BAR_PANEL";
            case 2038: return "OVERLAY";
            case 10001: return "STATUS_BAR_SUPPL";
            default: return "?";
        }
    }
    private void applyTestWindowType(int type) {
        if (windowParams == null || windowManager == null || container == null) {
            levelTestLog = "无法测试: 窗口未初始化";
            return;
        }
        String name = windowTypeName(type);
        if (viewAttached) {
            try { windowManager.removeView(container); } catch (Exception ignored) {}
            viewAttached = false;
        }
        // The previous type is put back only when both the test type and the OVERLAY fallback
        // fail. Even then the window stays detached.
        int old = windowParams.type;
        windowParams.type = type;
        try {
            windowManager.addView(container, windowParams);
            viewAttached = true;
            levelTestLog = "✓ " + type + "(" + name + ") 已挂载，请看是否盖过状态栏";
            lastAddViewLog = "层级测试成功 type=" + type + "(" + name + ")";
            Log.i(TAG, "层级测试成功 type=" + type + "(" + name + ")");
        } catch (Exception e) {
            // This chained assignment gives both logs the same text. The later "+=" extends only
            // levelTestLog.
            lastAddViewLog = levelTestLog = "✗ " + type + "(" + name + ") 失败: " + e.getClass().getSimpleName() + " " + e.getMessage();
            Log.e(TAG, "层级测试失败 type=" + type + "(" + name + "): " + e.getMessage());
            // 回退，避免窗口消失
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            try {
                windowManager.addView(container, windowParams);
                viewAttached = true;
                levelTestLog += " | 已回退OVERLAY";
            } catch (Exception e2) {
                windowParams.type = old;
                Log.e(TAG, "层级测试回退也失败: " + e2.getMessage());
            }
        }
    }


    /**
     * HttpURLConnection may not run on the main thread, so each command gets its own new thread.
     * Two commands sent close together, such as hide and then restore, can arrive in either order.
     */
    private void runDiplusShell(final String shellCmd) {
        new Thread(() -> {
            sendDiplusShell(shellCmd);
        }).start();
    }
    /**
     * The command is Base64-encoded with NO_WRAP so no line break ends up inside the brackets, and
     * the whole command is then URL-encoded as one query value. For example, "ls" becomes "bHM="
     * inside the brackets. The request goes to a local endpoint on port 8988 with 2 s connect and
     * read timeouts.
     */
    private void sendDiplusShell(String shellCmd) {
        try {
            String base64Cmd = Base64.encodeToString(
                shellCmd.getBytes("UTF-8"), Base64.NO_WRAP);
            String cmd = "迪加执行SHELL[" + base64Cmd + "]";
            String urlStr = "http://127.0.0.1:8988/api/sendCmd?cmd="
                + URLEncoder.encode(cmd, "UTF-8");
            HttpURLConnection conn = (HttpURLConnection)
                new URL(urlStr).openConnection();
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(2000);
            // Reading the response code is what sends the request. The body is never read, and a
            // non-2xx status is still logged as executed; only an exception counts as failure.
            conn.getResponseCode();
            conn.disconnect();
            Log.i(TAG, "执行SHELL: " + shellCmd);
        } catch (Exception e) {
            Log.w(TAG, "执行SHELL失败: " + e.getMessage());
        }
    }

    // ===== 状态栏项 CRUD (main-thread safe) =====
    public static boolean addItem(String id, String icon, String source, String color) {
        StatusBarService svc = instance;
        if (svc == null) return false;
        svc.handler.post(() -> {
            JSONObject cfg = svc.readConfig();
            try {
                JSONArray items = cfg.optJSONArray("items");
                if (items == null) { items = new JSONArray(); cfg.put("items", items); }
                JSONObject item = new JSONObject();
                item.put("id", id); item.put("icon", icon); item.put("source", source);
                item.put("color", color); item.put("visible", true);
                items.put(item);
                svc.saveConfig(cfg); svc.rebuildUI();
            } catch (Exception e) { Log.e(TAG, "addItem 失败: " + e.getMessage()); }
        });
        return true;
    }
    /**
     * Every item with a matching id is removed. If there is no items array, nothing happens. An
     * unknown id still saves the unchanged list and rebuilds.
     */
    public static boolean removeItem(String id) {
        StatusBarService svc = instance;
        if (svc == null) return false;
        svc.handler.post(() -> {
            JSONObject cfg = svc.readConfig();
            try {
                JSONArray items = cfg.optJSONArray("items");
                if (items == null) return;
                JSONArray newItems = new JSONArray();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    if (!id.equals(item.optString("id"))) newItems.put(item);
                }
                cfg.put("items", newItems);
                svc.saveConfig(cfg); svc.rebuildUI();
            } catch (Exception e) { Log.e(TAG, "removeItem 失败: " + e.getMessage()); }
        });
        return true;
    }
    /**
     * Only ids listed in idsJson survive, so omitted items are dropped. Unknown ids are skipped,
     * and a repeated id puts the same item in twice. Items that share an id collapse to the last
     * one. If idsJson is not valid JSON, the error is caught before saveConfig, so the stored
     * config stays unchanged.
     */
    public static boolean reorderItems(String idsJson) {
        StatusBarService svc = instance;
        if (svc == null) return false;
        svc.handler.post(() -> {
            JSONObject cfg = svc.readConfig();
            try {
                JSONArray ids = new JSONArray(idsJson);
                JSONArray oldItems = cfg.optJSONArray("items");
                if (oldItems == null) return;
                Map<String, JSONObject> map = new LinkedHashMap<>();
                for (int i = 0; i < oldItems.length(); i++) {
                    JSONObject item = oldItems.getJSONObject(i);
                    map.put(item.optString("id"), item);
                }
                JSONArray newItems = new JSONArray();
                for (int i = 0; i < ids.length(); i++) {
                    String id = ids.getString(i);
                    if (map.containsKey(id)) newItems.put(map.get(id));
                }
                cfg.put("items", newItems);
                svc.saveConfig(cfg); svc.rebuildUI();
            } catch (Exception e) { Log.e(TAG, "reorderItems 失败: " + e.getMessage()); }
        });
        return true;
    }
    
    // ===== 简洁的 MOVE 命令 (main-thread safe): 移动单个 item =====
    public static boolean moveItem(int index, int direction) {
        StatusBarService svc = instance;
        if (svc == null) return false;
        svc.handler.post(() -> svc.moveItemInternal(index, direction));
        return true;
    }

    /**
     * format and section are stored only when non-null, so items added without them have no such
     * keys at all.
     */
    public static boolean addItem(String id, String icon, String source,
                                   String color, String format, String section) {
        StatusBarService svc = instance;
        if (svc == null) return false;
        svc.handler.post(() -> {
            JSONObject cfg = svc.readConfig();
            try {
                JSONArray items = cfg.optJSONArray("items");
                if (items == null) { items = new JSONArray(); cfg.put("items", items); }
                JSONObject item = new JSONObject();
                item.put("id", id); item.put("icon", icon); item.put("source", source);
                item.put("color", color); item.put("visible", true);
                if (format != null) item.put("format", format);
                if (section != null) item.put("section", section);
                items.put(item);
                svc.saveConfig(cfg); svc.rebuildUI();
            } catch (Exception e) { Log.e(TAG, "addItem 失败: " + e.getMessage()); }
        });
        return true;
    }

    private boolean isDriving = false;
    private String lastGear = "P";

    // ===== notifyActivated: 激活状态变化通知 =====
    public static void notifyActivated(String driverName, String expireTime) {
        StatusBarService svc = instance;
        if (svc == null) return;
        svc.activated = DeviceRegistrationManager.isLicenseValid(svc);
        svc.handler.post(() -> svc.updateData());
        Log.i(TAG, "状态栏激活通知: " + driverName + " valid=" + svc.activated);
    }

    private boolean activated = false;

    private boolean isDarkTheme = true;


    /**
     * This calls rebuildUI directly, so it must run on the main thread. Entries that are not JSON
     * objects are dropped, and an item without a source matches only an empty source.
     */
    private void removeItemBySource(String source) {
        JSONObject cfg = readConfig();
        JSONArray items = cfg.optJSONArray("items");
        if (items == null) return;
        JSONArray newItems = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && !source.equals(item.optString("source", ""))) {
                newItems.put(item);
            }
        }
        try { cfg.put("items", newItems); } catch (Exception ignored) {}
        saveConfig(cfg);
        rebuildUI();
    }

}
