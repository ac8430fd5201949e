/*
 * Runs a foreground service that draws a horizontal bar of vehicle values as an overlay window at
 * the top of the screen. It also opens two floating popups: a quick-control panel and a settings
 * panel with a debug tab. The bar layout is a JSON config kept in SharedPreferences, and every
 * edit follows readConfig, change, saveConfig, rebuildUI. rebuildUI creates one TextView per
 * visible item, tagged with the item id, and updateData refills those views every 500 ms on the
 * main handler by finding them through that tag. Readings come synchronously from DiplusBridge
 * through fetchValSync, while control actions and shell commands go out as HTTP requests to a
 * local command endpoint on short-lived background threads. Static entry points reach the running
 * service through the instance field and post their work to the main handler, so they only queue a
 * change and return false when no service exists.
 */
package com.rensaria.launcher;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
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
import java.util.function.Consumer;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 自定义状态栏悬浮窗服务 - 支持深色/浅色主题自动适配
 */
public class StatusBarService extends Service {

    private static final String TAG = "StatusBar";
    private static final String CHANNEL_ID = "status_bar_channel";
    /**
     * Id passed to startForeground in onCreate; the ongoing notification built by
     * buildNotification is shown under it while the service runs.
     */
    private static final int NOTIFICATION_ID = 9900;
    /**
     * Placed between the range and the percentage by updateEnergyItem, giving text such as icon,
     * 420km, the separator, then 80%.
     */
    private static final String ENERGY_SEP = "───";
    /**
     * How long updateLocationItem reuses cachedLocationText when the coordinate string has not
     * changed; 60000 ms is one minute.
     */
    private static final long GEO_CACHE_MS = 60000L;

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (value 1) reads index 0 and Saturday
     * (value 7) reads index 6.
     */
    private static final String[] WEEK_DAYS = {"日","一","二","三","四","五","六"};

    /**
     * Set in onCreate and cleared first thing in onDestroy, so the static API methods see null and
     * return false once teardown has begun.
     */
    private static StatusBarService instance;
    private static final String PREFS_NAME = "status_bar_config";

    /**
     * The handler and thread are created together the first time getGnssAltitude asks for a single
     * location update, and both are reused by later requests.
     */
    private static Handler sbGpsHandler;
    private static HandlerThread sbGpsThread;

    /**
     * Parameter names listed as one-tap add/remove rows in the settings popup; a chosen name
     * becomes an item's "source" and is passed unchanged to fetchValSync on every refresh.
     */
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

    /**
     * NaN means no altitude has been obtained yet. The field is volatile because the location
     * listener writes it on the GPS handler thread while getGnssAltitude reads it on the main
     * thread.
     */
    private static volatile double sbCachedAltitude = Double.NaN;
    /**
     * Time of the last altitude write, compared against a 30 s window in getGnssAltitude before a
     * cached value is returned straight away.
     */
    private static volatile long sbAltitudeTime = 0L;
    /**
     * Guards against stacking location requests: it is set before requestSingleUpdate and cleared
     * by the callback, by provider-disabled or by a failed request.
     */
    private static volatile boolean sbRequestingLocation = false;

    /**
     * Obtained in createOverlay and used both for the bar window and for whichever popup is open.
     */
    private WindowManager windowManager;
    /**
     * Root of the bar. removeOverlay sets it to null, which makes rebuildUI, updateData and
     * findViewByTag return early.
     */
    private LinearLayout container;
    /**
     * Shared by every path that re-adds or moves the bar (updateOccupyingMode,
     * applyTestWindowType, the debug Y buttons), so a later call starts from whatever the previous
     * one left in it.
     */
    private WindowManager.LayoutParams windowParams;
    private DiplusBridge diplusBridge;
    /**
     * Holds whichever popup is currently showing, quick panel or settings panel. Because both use
     * this one field, only one popup can be open at a time.
     */
    private View settingsPopup;
    /**
     * Main-looper handler. Every UI update made by background reads and every queued static API
     * call is posted here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The self-rescheduling refresh task from startUpdater; stopUpdater removes its pending post
     * and clears it.
     */
    private Runnable updater;

    /**
     * Zero until the first shift into D or R. After that it stays set, so the trip items keep
     * showing the last trip instead of resetting.
     */
    private long tripStartTime = 0L;
    /**
     * Odometer value at trip start; -1 means no start value has been read or it could not be
     * parsed, and calcTripDist then returns 0.
     */
    private float tripStartOdo = -1.0F;
    /**
     * Last positive odometer reading. Zero or unparsable readings leave it unchanged.
     */
    private float curOdo = 0.0F;
    /**
     * Driving time summed over finished D/R segments; the running segment is added on top while
     * driving.
     */
    private long tripElapsedMs = 0L;
    /**
     * Start time of the current D/R segment, reset to 0 when the gear leaves D/R so it is not
     * counted twice.
     */
    private long tripLastDriveStart = 0L;
    /**
     * Distance captured when driving stops; updateTripDist shows it while parked.
     */
    private float tripFinalDist = 0.0F;
    /**
     * One-shot flag read and cleared by showSettingsPopup. While set, the popup opens on the debug
     * tab and skips the license check.
     */
    private boolean settingsOpenDebugTab = false;
    /**
     * Result text of the last window-layer test, shown in the debug info block.
     */
    private String levelTestLog = "(未测试)";
    /**
     * Position in LEVEL_TEST_TYPES; -1 means no test type is chosen, so "next" goes to 0 and
     * "previous" goes to the last entry.
     */
    private int levelTestIndex = -1;

    // 系统深色/浅色模式变化时重建界面
    private final BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
                // CONFIGURATION_CHANGED also fires for rotation, locale and similar changes, so
                // the UI is rebuilt only when the dark flag actually flips.
                boolean newDark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
                // isDarkTheme is updated before rebuildUI because rebuildUI and the status icons
                // choose their colors from it.
                if (newDark != isDarkTheme) {
                    isDarkTheme = newDark;
                    rebuildUI();
                    Log.i(TAG, "状态栏主题切换: " + (isDarkTheme ? "深色" : "浅色"));
                }
            }
        }
    };

    /**
     * Last address text from reverse geocoding. It is written by the geocoding background thread
     * and read by updateLocationItem on the main thread.
     */
    private String cachedLocationText = "";
    /**
     * Key for the address cache, in the form "lng,lat" exactly as trimmed from the readings.
     */
    private String lastGeoCoords = "";
    private long lastGeoTime = 0L;
    /**
     * Tracks whether container is currently added to the window manager, so removeView is only
     * tried on an attached view and addView is never called twice for the same view.
     */
    private boolean viewAttached = false;
    /**
     * Status dots of the quick-panel toggles, keyed by label. It is cleared every time the quick
     * panel opens, and a later toggle with the same label replaces the earlier entry.
     */
    private final Map<String, TextView> qsTileViews = new LinkedHashMap<>();
    /**
     * Tasks that each read one value with fetchValSync and post a UI update. refreshQsTiles runs
     * them off the main thread. The list is cleared and refilled every time the quick panel is
     * built.
     */
    private final List<Runnable> qsRefreshers = new ArrayList<>();
    /**
     * Last selected quick-panel tab (0 to 2). It survives across openings, so the panel reopens
     * scrolled to the same section.
     */
    private int qsLastTabIndex = 0;

    public static StatusBarService getInstance() { return instance; }

    /**
     * Reads the stored config on the caller's thread without posting. When no service is running
     * it returns a small JSON error object instead of a config.
     */
    public static String getConfigJson() {
        StatusBarService svc = instance;
        if (svc == null) return "{\"error\":\"服务未运行\"}";
        return svc.readConfig().toString();
    }
    /**
     * Replaces the whole stored config with the parsed object, accepted as is, and saves it on the
     * caller's thread; only the rebuild is posted. It returns false when no service runs or the
     * string is not a JSON object.
     */
    public static boolean applyConfig(String jsonStr) {
        StatusBarService svc = instance;
        if (svc == null) return false;
        try {
            JSONObject cfg = new JSONObject(jsonStr);
            svc.saveConfig(cfg);
            svc.handler.post(svc::rebuildUI);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "applyConfig 解析失败: " + e.getMessage());
            return false;
        }
    }
    /**
     * Accepts 20 to 300 px, the same range as the settings height slider. The posted task saves
     * the height, rebuilds, then calls updateOccupyingMode, which re-adds the window with the new
     * height, using the stored alpha to pick the mode.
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
     * Alpha 255 selects occupying mode and anything lower selects floating mode; for example 200
     * hides the system status bar and floats the overlay. The change is applied on the main
     * handler, and true only means it was queued.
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
     * Records the requested state first, then sends the shell command asynchronously, so
     * systemBarHidden reflects the request even if the command later fails.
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
     * Requires createOverlay to have run; otherwise it returns before recording the mode. It
     * rewrites type, flags, height and y, then detaches and re-adds the view, because a window's
     * type cannot be changed through updateViewLayout. If adding fails it tries
     * TYPE_APPLICATION_OVERLAY and then TYPE_SYSTEM_ALERT, recording each step in lastAddViewLog
     * for the debug tab.
     */
    private void updateOccupyingMode(boolean occupying) {
        if (windowParams == null || windowManager == null || container == null) return;
        this.lastOccupying = occupying;
        // Height comes from the stored config, not from the current window, so a height saved just
        // before this call takes effect here.
        int height = readConfig().optInt("height", 56);
        if (occupying) {
            // 占位模式：恢复被浮动模式隐藏的系统栏
            if (systemBarHidden) updateSystemStatusBar(false);
            windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            windowParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            // Height and y are reset in both branches, which also undoes any nudges made with the
            // debug Y buttons.
            windowParams.height = height;
            windowParams.y = 0;
            Log.i(TAG, "占位模式：TYPE_APPLICATION_OVERLAY + 隐藏系统栏");
        } else {
            // 浮动模式：隐藏系统状态栏后悬浮在屏幕顶部
            updateSystemStatusBar(true);
            // Android O 及以上用 TYPE_APPLICATION_OVERLAY，更早版本用 TYPE_PHONE
            windowParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
            // Floating mode adds FLAG_NOT_FOCUSABLE, so the overlay never takes key or
            // input-method focus from the app below.
            windowParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            windowParams.height = height;
            windowParams.y = 0;
            Log.i(TAG, "浮动模式：TYPE_APPLICATION_OVERLAY + FLAG_LAYOUT_NO_LIMITS + 系统栏隐藏 + overscan 还原");
        }
        // The view is removed before being added again, because adding a view that is still
        // attached throws.
        if (viewAttached) {
            try { windowManager.removeView(container); } catch (Exception ignored) {}
            viewAttached = false;
        }
        try {
            windowManager.addView(container, windowParams);
            viewAttached = true;
            lastAddViewLog = "成功 type=" + windowParams.type + " y=" + windowParams.y;
            Log.i(TAG, "窗口添加成功，type=" + windowParams.type + " flags=0x" + Integer.toHexString(windowParams.flags));
        } catch (Exception e) {
            lastAddViewLog = "type=" + windowParams.type + " 失败:" + e.getClass().getSimpleName() + ":" + e.getMessage();
            Log.e(TAG, "addView 失败，回退 TYPE_APPLICATION_OVERLAY: " + e.getMessage());
            // First fallback: the window keeps its flags and height but uses the
            // application-overlay type.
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
        // Gives readable labels for the raw type numbers in LEVEL_TEST_TYPES plus 2002; any other
        // value is shown as "?".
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
    /**
     * Detaches the bar and re-adds it with the test type. If that fails it falls back to
     * TYPE_APPLICATION_OVERLAY; if that also fails it puts the old type back into windowParams and
     * leaves the bar detached with viewAttached false.
     */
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
        // Kept so a double failure leaves windowParams.type as it was before the test, rather than
        // the failing test value.
        int old = windowParams.type;
        windowParams.type = type;
        try {
            windowManager.addView(container, windowParams);
            viewAttached = true;
            levelTestLog = "✓ " + type + "(" + name + ") 已挂载，请看是否盖过状态栏";
            lastAddViewLog = "层级测试成功 type=" + type + "(" + name + ")";
            Log.i(TAG, "层级测试成功 type=" + type + "(" + name + ")");
        } catch (Exception e) {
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
     * A new thread per command, because a network request on the main thread is refused with
     * NetworkOnMainThreadException.
     */
    private void runDiplusShell(final String shellCmd) {
        new Thread(() -> {
            sendDiplusShell(shellCmd);
        }).start();
    }
    /**
     * Encodes the shell text as Base64 without line breaks, wraps it in the bracketed command
     * form, URL-encodes it and sends it as the cmd query parameter. For example "ls" becomes
     * "bHM=", and URL encoding then turns the brackets and "=" into %5B, %5D and %3D. Only the
     * response code is read; errors are logged.
     */
    private void sendDiplusShell(String shellCmd) {
        HttpURLConnection conn = null;
        try {
            String base64Cmd = Base64.encodeToString(
                shellCmd.getBytes("UTF-8"), Base64.NO_WRAP);
            String cmd = "迪加执行SHELL[" + base64Cmd + "]";
            String urlStr = "http://127.0.0.1:8988/api/sendCmd?cmd="
                + URLEncoder.encode(cmd, "UTF-8");
            conn = (HttpURLConnection)
                new URL(urlStr).openConnection();
            // Two-second connect and read limits keep a stalled endpoint from holding the worker
            // thread for long.
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(2000);
            conn.getResponseCode();
            Log.i(TAG, "执行SHELL: " + shellCmd);
        } catch (Exception e) {
            Log.w(TAG, "执行SHELL失败: " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // ===== 状态栏项 CRUD (main-thread safe) =====
    public static boolean addItem(String id, String icon, String source, String color) {
        // Appends a visible item with no format, section or suffix, so readers fall back to their
        // defaults: rebuildUI puts it in the center section and updateData treats it as a plain
        // value with no suffix. Ids are not checked for duplicates.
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
    public static boolean removeItem(String id) {
        // The posted task keeps every item whose id differs, so all items sharing the id are
        // removed. If there is no items array, nothing is saved.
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
    public static boolean reorderItems(String idsJson) {
        // Rebuilds the list in the order of the given ids, keeping only ids that exist. For
        // example items [a,b,c] with ids ["c","a"] become [c,a], and b is dropped. Because the
        // lookup map is keyed by id, only the last of several items with the same id survives.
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
        // Queues moveItemInternal and returns true as soon as a service exists, even if the index
        // or direction is out of range; the move then does nothing.
        StatusBarService svc = instance;
        if (svc == null) return false;
        svc.handler.post(() -> svc.moveItemInternal(index, direction));
        return true;
    }

    public static boolean addItem(String id, String icon, String source,
                                   String color, String format, String section) {
        // Same as the four-argument addItem, except that non-null format and section are stored.
        // Null leaves them out, so the defaults (plain value, center) apply.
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

    /**
     * Updated only when the gear reading changes; true while the gear is exactly "D" or "R".
     */
    private boolean isDriving = false;
    /**
     * Starts as "P", so a first reading of P causes no transition and no trip start.
     */
    private String lastGear = "P";

    // ===== notifyActivated: 激活状态变化通知 =====
    public static void notifyActivated(String driverName, String expireTime) {
        // Rechecks the license on the caller's thread and posts a redraw, so a bar showing the
        // waiting text switches to live values at once instead of waiting for the next tick.
        StatusBarService svc = instance;
        if (svc == null) return;
        svc.activated = DeviceRegistrationManager.isLicenseValid(svc);
        svc.handler.post(svc::updateData);
        Log.i(TAG, "状态栏激活通知: " + driverName + " valid=" + svc.activated);
    }

    /**
     * Refreshed at the start of every updateData, so notifyActivated only makes the change show
     * sooner.
     */
    private boolean activated = false;

    /**
     * The default applies only until onCreate reads the real night-mode flag from the current
     * configuration.
     */
    private boolean isDarkTheme = true;


    /**
     * Runs on the caller's thread, which must be the main thread because it ends with rebuildUI.
     * Every item whose source equals the argument is dropped; items without a source compare as ""
     * and are kept unless the argument is "".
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


    // ==================== 配置项编辑 ====================

    /** 将 index 处的项与相邻项（index + direction）交换 */
    private void moveItemInternal(int index, int direction) {
        // Swaps the item at index with its neighbor: index 2 with direction -1 swaps positions 1
        // and 2. A target outside the list, or a missing object at either index, leaves the config
        // untouched. Otherwise the array is saved and the bar rebuilt.
        JSONObject cfg = readConfig();
        JSONArray items = cfg.optJSONArray("items");
        if (items == null) return;
        int target = index + direction;
        if (target < 0 || target >= items.length()) return;
        JSONObject a = items.optJSONObject(index);
        JSONObject b = items.optJSONObject(target);
        if (a == null || b == null) return;
        try {
            items.put(index, b);
            items.put(target, a);
            cfg.put("items", items);
        } catch (Exception ignored) {}
        saveConfig(cfg);
        rebuildUI();
    }

    /** 将 fromIndex 处的项移动到 toIndex */
    private void moveItemTo(int fromIndex, int toIndex) {
        // Takes the item out, then inserts it before the element now at toIndex. For [A,B,C,D],
        // moving 0 to 2 gives [B,C] plus A then D, that is [B,C,A,D]; moving 3 to 0 gives
        // [D,A,B,C]. toIndex must be a valid index of the original list.
        JSONObject cfg = readConfig();
        JSONArray items = cfg.optJSONArray("items");
        if (items == null) return;
        if (toIndex < 0 || toIndex >= items.length()) return;
        if (fromIndex == toIndex) return;
        JSONObject item = items.optJSONObject(fromIndex);
        if (item == null) return;
        try {
            // 先移除原位置的项
            JSONArray newItems = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                if (i != fromIndex) newItems.put(items.optJSONObject(i));
            }
            // 再插入到目标位置
            JSONArray finalItems = new JSONArray();
            for (int i = 0; i < newItems.length(); i++) {
                if (i == toIndex) finalItems.put(item);
                finalItems.put(newItems.optJSONObject(i));
            }
            // Covers moving to the last position: the shortened list has one element fewer, so the
            // loop never reaches toIndex. Moving 0 to 3 in [A,B,C,D] appends A to give [B,C,D,A].
            if (toIndex >= newItems.length()) finalItems.put(item);
            cfg.put("items", finalItems);
        } catch (Exception ignored) {}
        saveConfig(cfg);
        rebuildUI();
    }

    private void addItemToConfig(String id, String icon, String source, String color) {
        // Items added without a format or section use a plain value in the center section.
        addItemToConfig(id, icon, source, color, "value", "center");
    }

    private void addItemToConfig(String id, String icon, String source, String color,
                                 String format, String section) {
        // Writes all seven keys, including format and section, and saves and rebuilds at once. Any
        // JSON error is logged and nothing is saved.
        JSONObject cfg = readConfig();
        try {
            JSONArray items = cfg.optJSONArray("items");
            if (items == null) {
                items = new JSONArray();
                cfg.put("items", items);
            }
            JSONObject item = new JSONObject();
            item.put("id", id);
            item.put("icon", icon);
            item.put("source", source);
            item.put("color", color);
            item.put("visible", true);
            item.put("format", format);
            item.put("section", section);
            items.put(item);
            saveConfig(cfg);
            rebuildUI();
        } catch (Exception e) {
            Log.e(TAG, "addItemToConfig 失败: " + e.getMessage());
        }
    }

    /** 移除所有数据源为 source 的项 */
    private void removeItemFromConfig(String source) {
        // Called by the parameter toggle list in the settings popup; it removes every item with
        // that source and rebuilds the bar on the main thread.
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
        try {
            cfg.put("items", newItems);
        } catch (Exception ignored) {}
        saveConfig(cfg);
        rebuildUI();
    }

    // ==================== Service ====================

    @Override
    public void onCreate() {
        // The order of the steps below matters. instance is set first so static calls work during
        // startup, and startForeground runs early. Defaults are written before any read, and the
        // bridge and theme are set before createOverlay, whose rebuildUI fetches values and picks
        // colors. createOverlay only builds the window parameters; the updateOccupyingMode call at
        // the end is what first adds the view.
        super.onCreate();
        instance = this;
        // Persisted running flag, set here and cleared again in onDestroy.
        getSharedPreferences("liveeye", MODE_PRIVATE).edit().putBoolean("statusBarRunning", true).apply();

        createNotificationChannel();
        startForeground(NOTIFICATION_ID, buildNotification());

        ensureDefaultConfig();
        diplusBridge = DiplusBridge.getShared();

        SharedPreferences sp = getSharedPreferences("liveeye", MODE_PRIVATE);
        String driver = sp.getString("custom_username", "");
        activated = DeviceRegistrationManager.isLicenseValid(this);
        Log.i(TAG, "初始激活状态: " + activated + " driver=" + driver);

        // 初始主题
        isDarkTheme = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;

        // 注册配置变更监听（主题切换）
        try {
            // Registration failure is ignored; onDestroy's unregister is wrapped the same way, so
            // a missing registration does not break teardown.
            registerReceiver(themeReceiver,
                new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
        } catch (Exception ignored) {}

        createOverlay();
        startUpdater();
        // 初始化占用模式
        int savedAlpha = readConfig().optInt("alpha", 255);
        updateOccupyingMode(savedAlpha >= 255);
        Log.i(TAG, "状态栏悬浮窗已启动");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra("show_settings", false)) {
            showSettingsPopup();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first so static calls made during teardown return false. The updater is stopped
        // before removeOverlay, and the system bar is restored because floating mode may have
        // hidden it.
        instance = null;
        getSharedPreferences("liveeye", MODE_PRIVATE).edit().putBoolean("statusBarRunning", false).apply();
        stopUpdater();
        dismissSettingsPopup();
        try { unregisterReceiver(themeReceiver); } catch (Exception ignored) {}
        // 恢复系统状态栏
        updateSystemStatusBar(false);

        removeOverlay();
        Log.i(TAG, "状态栏悬浮窗已停止，系统状态栏已恢复");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // ==================== 配置管理 ====================

    private SharedPreferences getPrefs() {
        // Private prefs file holding config_v2 (the JSON config), config_ver and the one-time
        // migration flag.
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /** 读取配置 */
    private JSONObject readConfig() {
        // Parses a fresh object on each call, so callers can change the result freely but must
        // call saveConfig to keep the change. A missing or unparsable value returns defaultConfig
        // without storing it.
        try {
            String json = getPrefs().getString("config_v2", "");
            if (!json.isEmpty()) return new JSONObject(json);
        } catch (Exception ignored) {}
        return defaultConfig();
    }

    /** 保存配置 */
    private void saveConfig(JSONObject config) {
        // apply() writes to disk in the background but updates the in-memory SharedPreferences at
        // once, so the next readConfig already sees this value.
        getPrefs().edit().putString("config_v2", config.toString()).apply();
    }

    /** 初始化默认配置（含所有已注册数据源） */
    private void ensureDefaultConfig() {
        // A missing config, or a stored version below 3, replaces the whole config with the
        // defaults and discards any user items. For example config_ver 2 leads to a reset on the
        // next start.
        int NEEDED_VERSION = 3;
        int savedVersion = getPrefs().contains("config_v2") ? getPrefs().getInt("config_ver", 0) : 0;
        if (!getPrefs().contains("config_v2") || savedVersion < NEEDED_VERSION) {
            saveConfig(defaultConfig());
            getPrefs().edit().putInt("config_ver", NEEDED_VERSION).apply();
        }
        // 一次性迁移：旧配置 alpha=220 → 改为 255
        if (!getPrefs().getBoolean("alpha_occupy_migrated", false)) {
            try {
                JSONObject cfg = readConfig();
                if (cfg.optInt("alpha", 255) == 220) {
                    cfg.put("alpha", 255);
                    saveConfig(cfg);
                }
            } catch (Exception ignored) {}
            getPrefs().edit().putBoolean("alpha_occupy_migrated", true).apply();
        }
    }

    /** 默认配置 */
    private static JSONObject defaultConfig() {
        // Builds the default layout: height 80 px, alpha 255 (occupying mode), and items grouped
        // by section as left, center and right. Any JSON error yields an empty object, which
        // readers treat as having no items.
        try {
            JSONObject c = new JSONObject();
            c.put("height", 80);
            c.put("alpha", 255);
            c.put("background", "#0F1923");
            c.put("gap", 12);
            c.put("textColor", "#D0D5DD");

            JSONArray items = new JSONArray();
            // 品牌Logo（左）
            items.put(makeItem("logo", "迪伴", "logo", "#60A5FA", true, "", "logo", "left"));

            // 能量条（左）：电量 + 油量，百分比显示
            items.put(makeItem("battery", "电", "电量百分比", "#10B981", true, "%", "energy_bar", "left"));
            items.put(makeItem("oil", "油", "油量百分比", "#F59E0B", true, "%", "energy_bar", "left"));

            // 中心信息
            items.put(makeItem("gear", "", "档位", "#60A5FA", true, "", "gear", "center"));
            items.put(makeItem("trip_time", "行程", "trip_time", "#D0D5DD", true, "", "trip_time", "center"));
            items.put(makeItem("trip", "本次", "trip_dist", "#D0D5DD", true, "km", "trip_dist", "center"));
            items.put(makeItem("direction", "方向", "方向盘转角", "#D0D5DD", true, "°", "direction", "center"));
            items.put(makeItem("time", "", "time", "#E8ECF0", true, "", "time_week", "center"));
            items.put(makeItem("temp_in", "车内", "车内温度", "#D0D5DD", true, "°", "value", "center"));
            items.put(makeItem("temp_out", "车外", "车外温度", "#D0D5DD", true, "°", "value", "center"));
            items.put(makeItem("altitude", "海拔", "海拔", "#D0D5DD", true, "m", "value", "center"));
            items.put(makeItem("car_model", "车型", "车型", "#60A5FA", true, "", "value", "center"));
            items.put(makeItem("slope", "坡度", "坡度", "#D0D5DD", true, "°", "value", "center"));

            // 状态（右）
            items.put(makeItem("system", "系统", "电源状态", "#D0D5DD", true, "", "status", "right"));
            items.put(makeItem("bt", "BT", "蓝牙状态", "#D0D5DD", true, "", "status", "right"));
            items.put(makeItem("wifi", "WiFi", "WIFI状态", "#D0D5DD", true, "", "status", "right"));
            c.put("items", items);
            return c;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static JSONObject makeItem(String id, String icon, String source, String color,
                                        boolean visible, String suffix, String format, String section) {
        // Stores all eight keys, including suffix, which updateData appends to values (for example
        // "%" or "km").
        try {
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("icon", icon);
            o.put("source", source);
            o.put("color", color);
            o.put("visible", visible);
            o.put("suffix", suffix);
            o.put("format", format);
            o.put("section", section);
            return o;
        } catch (Exception e) { return new JSONObject(); }
    }

    // 简化版（format=value，section=center）
    private static JSONObject makeItem(String id, String icon, String source, String color,
                                        boolean visible, String suffix) {
        return makeItem(id, icon, source, color, visible, suffix, "value", "center");
    }

    // ==================== 悬浮窗体 ====================

    private void createOverlay() {
        // Builds the bar and its first window parameters, but does not attach the window;
        // updateOccupyingMode adds it later and overwrites the type and flags. rebuildUI runs here
        // before windowParams exists, so its height update is skipped this first time.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        container = new LinearLayout(this);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        container.setClickable(true);
        container.setFocusable(false);
        container.setPadding(dp(8), 0, dp(4), 0);
        // Taps that reach the container itself, such as its padding, open the settings popup. Taps
        // on the scrolling area are handled by that area's own touch listener instead.
        container.setOnClickListener(v -> showSettingsPopup());

        rebuildUI();

        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_SYSTEM_ERROR
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        int configHeight = readConfig().optInt("height", 56);

        // Full width at the configured height. The combined flags keep the bar from taking focus
        // and let touches outside its bounds reach the windows behind.
        windowParams = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, configHeight, type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT);
        windowParams.gravity = Gravity.TOP | Gravity.START;
        windowParams.x = 0;
        windowParams.y = 0;
    }

    /** 计算文字大小：高度的 25%，最小 10，最大 28 */
    private float calcTextSize(int heightPx) {
        // A quarter of the bar height, clamped to 10 to 28 and used as sp. Height 80 gives 20, 30
        // gives 7.5 raised to 10, and 200 gives 50 capped at 28.
        return Math.max(10, Math.min(heightPx * 0.25f, 28));
    }

    // 按项 id 返回图标资源，无图标返回 0
    private int getIconDrawableRes(String id) {
        // Only the built-in ids have drawables; custom ids (custom_..., usr_...) return 0 and show
        // their text icon instead.
        if (id == null) return 0;
        switch (id) {
            case "logo": return R.drawable.ic_sb_logo;
            case "oil": return R.drawable.ic_sb_fuel;
            case "battery": return R.drawable.ic_sb_battery;
            case "temp_in": case "temp_out": return R.drawable.ic_sb_temp;
            case "gear": return R.drawable.ic_sb_gear;
            case "trip": case "trip_time": return R.drawable.ic_sb_trip;
            case "direction": return R.drawable.ic_sb_compass;
            case "time": return R.drawable.ic_sb_time;
            case "system": return R.drawable.ic_sb_system;
            case "bt": return R.drawable.ic_sb_bt;
            case "wifi": return R.drawable.ic_sb_wifi;
            default: return 0;
        }
    }

    /** 重新构建整个状态栏 UI */
    private void rebuildUI() {
        // Rebuilds the whole bar from the stored config: background color, window height, three
        // sections of tagged TextViews, separators, close button, and a scroll wrapper with tap
        // and long-press handling. It ends with one updateData, so new views show values at once
        // rather than "--".
        if (container == null) return;
        JSONObject config = readConfig();
        int height = config.optInt("height", 56);
        int alpha = config.optInt("alpha", 220);
        int gap = config.optInt("gap", 14);
        String textColor = isDarkTheme ? "#D0D5DD" : "#1E293B";
        float textSize = calcTextSize(height);

        // 背景
        int bgColor = isDarkTheme ? 0x0F1923 : 0xFFFFFF;
        // Only the background carries alpha, so text stays opaque. In dark mode 0x0F1923 at alpha
        // 255 is solid navy; lower alpha lets content behind show through the bar.
        container.setBackgroundColor(Color.argb(alpha, (bgColor >> 16) & 0xFF, (bgColor >> 8) & 0xFF, bgColor & 0xFF));

        // 更新高度
        if (windowParams != null && windowManager != null) {
            // Resizes the live window when it is attached; when it is not attached the update
            // throws and is ignored, and the height is applied at the next addView.
            windowParams.height = height;
            try { windowManager.updateViewLayout(container, windowParams); } catch (Exception ignored) {}
        }

        // All children are dropped, so any TextView references held from the last build are stale.
        // updateData looks views up again by tag on every tick.
        container.removeAllViews();
        JSONArray items = config.optJSONArray("items");
        if (items == null) return;

        // 按照 section 分三组：左(logo) | 中(信息) | 右(状态)
        LinearLayout leftSection = createSection(Gravity.START | Gravity.CENTER_VERTICAL);
        LinearLayout centerSection = createSection(Gravity.CENTER);
        LinearLayout rightSection = createSection(Gravity.END | Gravity.CENTER_VERTICAL);

        int textColorInt;
        try { textColorInt = Color.parseColor(textColor); } catch (Exception e) { textColorInt = isDarkTheme ? Color.parseColor("#D0D5DD") : Color.parseColor("#1E293B"); }

        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Hidden items get no view at all, so updateData's findViewByTag finds nothing and
            // skips them.
            if (item == null || !item.optBoolean("visible", true)) continue;

            String id = item.optString("id");
            String section = item.optString("section", "center");
            String color = item.optString("color", textColor);
            // In light mode the default light-gray item color would be unreadable on white, so it
            // is swapped for the dark text color; other custom colors stay.
            if (!isDarkTheme && color.equalsIgnoreCase("#D0D5DD")) color = textColor;

            int itemColor;
            try { itemColor = Color.parseColor(color); } catch (Exception e) { itemColor = textColorInt; }

            TextView tv = new TextView(this);
            // The item id is the lookup key updateData uses, so each visible item needs a distinct
            // id.
            tv.setTag(id);
            tv.setText("--");
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            tv.setTextColor(itemColor);
            tv.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            // 单行显示
            tv.setSingleLine(true);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            // 着色图标
            int iconRes = getIconDrawableRes(id);
            if (iconRes != 0) {
                try {
                    // mutate() gives this view its own drawable state, so the color filter below
                    // does not tint other users of the same resource.
                    Drawable drawable = getDrawable(iconRes).mutate();
                    // 以文字大小为基准按比例缩放图标（宽高比保持），而非固定dp正方形
                    int iconH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                            textSize * 1.1f, getResources().getDisplayMetrics()); // 图标高度≈文字1.1倍
                    float aspect = (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
                    int iconW = (int) (iconH * aspect);
                    drawable.setBounds(0, 0, iconW, iconH);
                    drawable.setColorFilter(itemColor, PorterDuff.Mode.SRC_IN);
                    tv.setCompoundDrawables(drawable, null, null, null);
                    tv.setCompoundDrawablePadding(dp(3));
                } catch (Exception ignored) {}
            }

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Every item gets the configured gap as its end margin, including the last one in each
            // section.
            lp.setMarginEnd(dp(gap));
            tv.setLayoutParams(lp);

            // 音乐（占满剩余空间，单行滚动，字体与其他项一致）
            if ("music".equals(id)) {
                // Marquee scrolling only runs while the view is selected, which is why
                // setSelected(true) follows; the repeat limit of -1 loops forever.
                tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                tv.setMarqueeRepeatLimit(-1); // 无限循环滚动
                tv.setFocusable(true);
                tv.setFocusableInTouchMode(true);
                tv.setSelected(true); // 跑马灯必须 selected=true 才能滚动
                LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
                mlp.setMarginEnd(dp(gap));
                tv.setLayoutParams(mlp);
            }

            // Logo（左侧，可点击跳转）
            if ("logo".equals(id)) {
                tv.setClickable(true);
                // The logo's own click listener consumes the tap, so tapping it opens the app
                // instead of the quick panel.
                tv.setOnClickListener(v -> openMainApp());
            }

            // 分组放入对应区域
            switch (section) {
                case "left": leftSection.addView(tv); break;
                case "right": rightSection.addView(tv); break;
                default: centerSection.addView(tv); break;
            }
        }

        // 分隔线
        View line1 = createSeparator(height, textColorInt);
        View line2 = createSeparator(height, textColorInt);

        // 关闭按钮
        TextView closeBtn = new TextView(this);
        closeBtn.setId(R.id.sb_close);
        closeBtn.setText("✕");
        closeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        closeBtn.setTextColor(Color.parseColor(isDarkTheme ? "#6B7280" : "#374151"));
        closeBtn.setGravity(Gravity.CENTER);
        closeBtn.setPadding(dp(6), 0, dp(4), 0);
        // Stops the service, which runs onDestroy: the system bar is restored and the overlay
        // removed.
        closeBtn.setOnClickListener(v -> stopSelf());

        // 用整体可滚动容器包裹左中右
        HorizontalScrollView hScroll = new HorizontalScrollView(this);
        hScroll.setHorizontalScrollBarEnabled(false);
        hScroll.setFillViewport(true);
        // Zero width with weight 1 makes the scroll area take all width not used by the close
        // button.
        hScroll.setLayoutParams(new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

        // 滚动区域：短按弹快速面板，长按弹设置面板
        final float[] touchStart = {0, 0};
        final long[] touchStartTime = {0};
        final boolean[] longPressed = {false};
        final Runnable longPressRunnable = () -> {
            longPressed[0] = true;
            showSettingsPopup();
        };
        // A press held 500 ms without moving more than 10 dp opens settings. A release within 10
        // dp and under 300 ms opens the quick panel. A still press released between 300 and 500
        // ms, for example at 400 ms, does neither.
        hScroll.setOnTouchListener((v, ev) -> {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStart[0] = ev.getX();
                    touchStart[1] = ev.getY();
                    touchStartTime[0] = System.currentTimeMillis();
                    longPressed[0] = false;
                    handler.postDelayed(longPressRunnable, 500);
                    // Returning false leaves the event to the HorizontalScrollView so horizontal
                    // scrolling keeps working.
                    return false; // 不消费，让 ScrollView 处理滚动
                case MotionEvent.ACTION_MOVE:
                    // 手指移动超过阈值则取消长按定时，避免滚动时误触
                    float mdx = Math.abs(ev.getX() - touchStart[0]);
                    float mdy = Math.abs(ev.getY() - touchStart[1]);
                    if (mdx > dp(10) || mdy > dp(10)) {
                        handler.removeCallbacks(longPressRunnable);
                    }
                    return false;
                case MotionEvent.ACTION_UP:
                    handler.removeCallbacks(longPressRunnable);
                    // 如果已经触发过长按，不重复弹出
                    if (longPressed[0]) return true;
                    float dx = Math.abs(ev.getX() - touchStart[0]);
                    float dy = Math.abs(ev.getY() - touchStart[1]);
                    long dt = System.currentTimeMillis() - touchStartTime[0];
                    // 静止不动 + 时间短 = 短按
                    if (dx < dp(10) && dy < dp(10) && dt < 300) {
                        showQuickPopup(); return true;
                    }
                    return false;
                case MotionEvent.ACTION_CANCEL:
                    handler.removeCallbacks(longPressRunnable);
                    return false;
            }
            return false;
        });

        LinearLayout scrollContent = new LinearLayout(this);
        scrollContent.setOrientation(LinearLayout.HORIZONTAL);
        scrollContent.setGravity(Gravity.CENTER_VERTICAL);
        // 左组
        scrollContent.addView(leftSection, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The separators go between groups only when the outer group has items, so an empty left
        // or right section leaves no stray line.
        if (leftSection.getChildCount() > 0) { scrollContent.addView(line1); }
        // 中组
        scrollContent.addView(centerSection, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // 右组
        if (rightSection.getChildCount() > 0) { scrollContent.addView(line2); }
        scrollContent.addView(rightSection, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        hScroll.addView(scrollContent);
        container.addView(hScroll);
        container.addView(closeBtn, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // 初始刷新
        updateData();
    }

    /**
     * 创建单个分区
     */
    private LinearLayout createSection(int gravity) {
        // Each section is a horizontal row; its gravity places items within the row's height.
        LinearLayout section = new LinearLayout(this);
        section.setOrientation(LinearLayout.HORIZONTAL);
        section.setGravity(gravity);
        return section;
    }

    /**
     * 创建分隔线
     */
    private View createSeparator(int height, int textColor) {
        View line = new View(this);
        int color = Color.argb(60, Color.red(textColor), Color.green(textColor), Color.blue(textColor));
        line.setBackgroundColor(color);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(1), (int) (height * 0.5f));
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.setMarginStart(dp(4));
        lp.setMarginEnd(dp(8));
        line.setLayoutParams(lp);
        return line;
    }

    /**
     * Detaches the bar if attached and then nulls container, which makes later rebuildUI and
     * updateData calls return early.
     */
    private void removeOverlay() {
        if (container != null && windowManager != null) {
            if (viewAttached) {
                try { windowManager.removeView(container); } catch (Exception ignored) {}
                viewAttached = false;
            }
            container = null;
        }
    }

    /**
     * 主快捷面板
     * 左侧：纵向式签(空调座椅/车身车窗/高级)；右侧：可滚动控件
     * 底部：回家/去公司/睡觉模式 场景按钮
     */
    private void showQuickPopup() {
        // A second tap closes the open popup, whichever it is. Otherwise the panel is rebuilt from
        // scratch each time, so the tile registries are cleared and the theme is read again.
        if (settingsPopup != null) { dismissSettingsPopup(); return; }
        // 每次打开重新检测主题
        isDarkTheme = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        qsTileViews.clear(); qsRefreshers.clear();
        
        int screenW = getResources().getDisplayMetrics().widthPixels;
        int screenH = getResources().getDisplayMetrics().heightPixels;
        int barH = readConfig().optInt("height", 66);
        // Keeps the panel above the screen bottom. With a 720 px screen, an 80 px bar and density
        // 2 (24 dp is 48 px), maxH is 592, and the panel height below is min(1000, 592), which is
        // 592.
        int maxH = screenH - barH - dp(24);

        // 主容器
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setPadding(dp(0), dp(0), dp(0), dp(0));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(qsPanelBg()); bg.setCornerRadius(dp(16));
        root.setBackground(bg);

        // ── 左侧：纯文字竖排式签（不显示按钮，点哪里跳哪里）──
        LinearLayout tabBar = new LinearLayout(this);
        tabBar.setOrientation(LinearLayout.VERTICAL);
        tabBar.setPadding(dp(8), dp(12), dp(0), dp(8));
        tabBar.setBackgroundColor(qsSubBg());
        GradientDrawable tabBg = new GradientDrawable();
        tabBg.setColor(qsSubBg());
        tabBg.setCornerRadii(new float[]{dp(16),dp(16), 0,0, 0,0, dp(16),dp(16)});
        tabBar.setBackground(tabBg);

        // 顶部"控制"大标题
        TextView titleTv = new TextView(this);
        titleTv.setText("控制");
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        titleTv.setTextColor(qsTextSub());
        titleTv.setTypeface(Typeface.DEFAULT_BOLD);
        titleTv.setGravity(Gravity.CENTER);
        titleTv.setPadding(dp(4), 0, dp(4), dp(10));
        tabBar.addView(titleTv);

        String[] tabNames = {"空调座椅", "车身车窗", "高级"};
        String[] tabIcons = {"❄", "🚗", "⚡"};
        final TextView[] tabViews = new TextView[tabNames.length];
        for (int i = 0; i < tabNames.length; i++) {
            TextView tab = new TextView(this);
            tab.setText(tabIcons[i] + "\n" + tabNames[i]);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(dp(2), dp(8), dp(2), dp(8));
            tab.setTextColor(qsTextMuted());
            tab.setIncludeFontPadding(false);
            LinearLayout.LayoutParams tabLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tabLp.bottomMargin = dp(4);
            tab.setLayoutParams(tabLp);
            tabViews[i] = tab;
            tabBar.addView(tab);
        }
        // 默认选中项样式（使用上次切换记忆）
        tabViews[qsLastTabIndex].setTextColor(qsAccent());
        GradientDrawable tabSelBg = new GradientDrawable();
        tabSelBg.setCornerRadius(dp(8)); tabSelBg.setColor(qsAccentBg());
        tabViews[qsLastTabIndex].setBackground(tabSelBg);

        root.addView(tabBar, new LinearLayout.LayoutParams(dp(64), ViewGroup.LayoutParams.MATCH_PARENT));

        // ── 右侧：连续滚动控件列表 ──
        ScrollView rightScroll = new ScrollView(this);
        rightScroll.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        rightScroll.setPadding(dp(10), dp(8), dp(10), dp(8));
        rightScroll.setVerticalScrollBarEnabled(false);
        rightScroll.setClipToPadding(false);

        LinearLayout contentColumn = new LinearLayout(this);
        contentColumn.setOrientation(LinearLayout.VERTICAL);
        rightScroll.addView(contentColumn, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 空调座椅
        final View[] blocks = new View[3];
        LinearLayout acSeatPage = new LinearLayout(this);
        acSeatPage.setOrientation(LinearLayout.VERTICAL);
        TextView acLabel = new TextView(this);
        acLabel.setText("❄ 空调"); acLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        acLabel.setTextColor(qsTextSub()); acLabel.setTypeface(Typeface.DEFAULT_BOLD);
        acLabel.setPadding(0, 0, 0, dp(4));
        acSeatPage.addView(acLabel);
        // A toggle's label is also the name read back to confirm its state, so a label must match
        // a readable parameter for the status dot to follow the car.
        acSeatPage.addView(qsToggle("空调开关", "❄", "迪加关空调", "迪加空调自动"));
        // The temperature slider spans 18 to 32 and starts at 26. It has no read key, so it never
        // syncs from the car; releasing it at 24 sends the prefix followed by 24.
        acSeatPage.addView(qsSlider("温度", "🌡", 18, 32, 26, "迪加设置温度", null, "℃"));
        acSeatPage.addView(qsSlider("风速", "💨", 1, 7, 4, "迪加设置风速", null, "档"));
        acSeatPage.addView(qsToggle("内循环", "🔄", "迪加外循环", "迪加内循环"));
        acSeatPage.addView(qsToggle("吹前挡", "🪟", "迪加关闭吹前挡", "迪加吹前挡"));
        View seatDivider = new View(this); seatDivider.setBackgroundColor(qsDivider());
        LinearLayout.LayoutParams sdLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        sdLp.setMargins(0, dp(8), 0, dp(8)); seatDivider.setLayoutParams(sdLp); acSeatPage.addView(seatDivider);
        TextView seatLabel = new TextView(this);
        seatLabel.setText("💺 座椅"); seatLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        seatLabel.setTextColor(qsTextSub()); seatLabel.setTypeface(Typeface.DEFAULT_BOLD);
        seatLabel.setPadding(0, 0, 0, dp(4));
        acSeatPage.addView(seatLabel);
        acSeatPage.addView(createSeatGridPage());
        blocks[0] = acSeatPage;
        contentColumn.addView(acSeatPage);

        // 车身车窗（上：车窗按钮与开度滑块 | 下：车身控件）
        LinearLayout bodyWinPage = new LinearLayout(this);
        bodyWinPage.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams bwTopLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); bwTopLp.topMargin = dp(12);
        bodyWinPage.setLayoutParams(bwTopLp);
        // 窗户区域
        TextView winLabel = new TextView(this);
        winLabel.setText("🪟 车窗"); winLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        winLabel.setTextColor(qsTextSub()); winLabel.setTypeface(Typeface.DEFAULT_BOLD);
        winLabel.setPadding(0, 0, 0, dp(4));
        bodyWinPage.addView(winLabel);
        LinearLayout winArea = new LinearLayout(this);
        winArea.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams winAreaLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); winArea.setLayoutParams(winAreaLp);
        int winGap = dp(6);
        LinearLayout winBtnCol = new LinearLayout(this); winBtnCol.setOrientation(LinearLayout.VERTICAL);
        // Each row is {label, icon, command}. qsAction sends the command once per tap and shows no
        // state.
        String[][] winBtns = {{"全开","⬆","迪加车窗全开"},{"全关","⬇","迪加车窗关闭"},{"通风","🌬","一键通风"},{"关窗","🪟","一键关窗"}};
        for (int bi=0; bi<winBtns.length; bi++) {
            View btn = qsAction(winBtns[bi][0], winBtns[bi][1], winBtns[bi][2]);
            LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (bi < winBtns.length-1) bLp.bottomMargin = dp(6);
            btn.setLayoutParams(bLp); winBtnCol.addView(btn);
        }
        LinearLayout.LayoutParams btnColLp = new LinearLayout.LayoutParams(dp(76), ViewGroup.LayoutParams.WRAP_CONTENT);
        btnColLp.rightMargin = dp(8); winBtnCol.setLayoutParams(btnColLp); winArea.addView(winBtnCol);
        LinearLayout winSliderCol = new LinearLayout(this); winSliderCol.setOrientation(LinearLayout.VERTICAL);
        winSliderCol.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Each cell is {label, command prefix, read key}. The read key lets the periodic refresh
        // set each vertical slider to the current opening percentage.
        String[][][] winRows = {
            {{"主驾","迪加主驾打开百分之","主驾车窗打开百分比"},{"天窗","迪加天窗打开百分之","天窗打开百分比"},{"副驾","迪加副驾打开百分之","副驾车窗打开百分比"}},
            {{"左后","迪加左后打开百分之","左后车窗打开百分比"},{"遮阳帘","迪加遮阳帘打开百分之","遮阳帘打开百分比"},{"右后","迪加右后打开百分之","右后车窗打开百分比"}}
        };
        for (String[][] row: winRows) {
            LinearLayout sliderRow = new LinearLayout(this); sliderRow.setOrientation(LinearLayout.HORIZONTAL);
            for (int c=0; c<row.length; c++) {
                View slider = qsVerticalSlider(row[c][0], 0, 100, 0, row[c][1], row[c][2]);
                LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                if (c < row.length-1) sLp.rightMargin = winGap;
                slider.setLayoutParams(sLp); sliderRow.addView(slider);
            }
            LinearLayout.LayoutParams sr = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); sr.bottomMargin = dp(6);
            sliderRow.setLayoutParams(sr); winSliderCol.addView(sliderRow);
        }
        winArea.addView(winSliderCol);
        bodyWinPage.addView(winArea);
        // 车身区域
        View bodyDivider = new View(this); bodyDivider.setBackgroundColor(qsDivider());
        LinearLayout.LayoutParams bdLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        bdLp.setMargins(0, dp(8), 0, dp(8)); bodyDivider.setLayoutParams(bdLp);
        bodyWinPage.addView(bodyDivider);
        TextView bodyLabel = new TextView(this);
        bodyLabel.setText("🚗 车身"); bodyLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        bodyLabel.setTextColor(qsTextSub()); bodyLabel.setTypeface(Typeface.DEFAULT_BOLD);
        bodyLabel.setPadding(0, 0, 0, dp(4)); bodyWinPage.addView(bodyLabel);
        // Only the last tile passes requireParkToOpen, so opening it first checks that the gear
        // reads as park.
        View[] bodyTiles = {
            qsToggle("日行灯", "💡", "迪加关闭日行灯", "迪加打开日行灯"),
            qsToggle("车内灯", "🔦", "迪加关闭车内灯", "迪加打开车内灯"),
            qsToggle("雾灯", "🌫", "迪加关雾灯", "迪加开雾灯"),
            qsToggle("遮阳帘", "☀", "迪加关闭遮阳帘", "迪加打开遮阳帘"),
            qsToggle("氛围灯", "🌈", "迪加关闭氛围灯", "迪加打开氛围灯"),
            qsToggle("后备箱", "📦", "迪加关后备箱", "迪加开后备箱", true),
        };
        int gap = dp(6);
        LinearLayout bodyRow = null;
        // Lays the tiles out three per row, 72 dp tall; columns 0 and 1 get a right margin and
        // column 2 does not. Six tiles make two full rows.
        for (int i=0; i<bodyTiles.length; i++) {
            if (i%3==0) { bodyRow = new LinearLayout(this); bodyRow.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); rowLp.bottomMargin = gap;
                bodyRow.setLayoutParams(rowLp); bodyWinPage.addView(bodyRow); }
            LinearLayout.LayoutParams tileLp = new LinearLayout.LayoutParams(0, dp(72), 1);
            if (i%3 < 3-1) tileLp.rightMargin = gap;
            bodyTiles[i].setLayoutParams(tileLp); bodyRow.addView(bodyTiles[i]);
        }
        blocks[1] = bodyWinPage;
        contentColumn.addView(bodyWinPage);

        // 高级
        LinearLayout advPage = new LinearLayout(this);
        advPage.setOrientation(LinearLayout.VERTICAL);
        advPage.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams advTopLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        advTopLp.topMargin = dp(16); advTopLp.bottomMargin = dp(16);
        advPage.setLayoutParams(advTopLp);
        TextView advTitle = new TextView(this);
        advTitle.setText("⚡ 高级自定义"); advTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        advTitle.setTextColor(qsTextSub()); advTitle.setTypeface(Typeface.DEFAULT_BOLD);
        advTitle.setGravity(Gravity.CENTER); advTitle.setPadding(0, 0, 0, dp(10));
        advPage.addView(advTitle);
        // 状态栏设置
        LinearLayout sbSettingBtn = new LinearLayout(this);
        sbSettingBtn.setOrientation(LinearLayout.VERTICAL); sbSettingBtn.setGravity(Gravity.CENTER);
        sbSettingBtn.setPadding(dp(16), dp(14), dp(16), dp(14));
        GradientDrawable sbBtnBg = new GradientDrawable(); sbBtnBg.setCornerRadius(dp(12));
        sbBtnBg.setColor(Color.parseColor("#1A60A5FA")); sbBtnBg.setStroke(dp(1), Color.parseColor("#3360A5FA"));
        sbSettingBtn.setBackground(sbBtnBg); sbSettingBtn.setClickable(true);
        TextView sbBtnIcon = new TextView(this); sbBtnIcon.setText("⚙"); sbBtnIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26); sbBtnIcon.setGravity(Gravity.CENTER); sbSettingBtn.addView(sbBtnIcon);
        TextView sbBtnText = new TextView(this); sbBtnText.setText("状态栏自定义设置"); sbBtnText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14); sbBtnText.setTextColor(Color.parseColor("#60A5FA")); sbBtnText.setTypeface(Typeface.DEFAULT_BOLD); sbBtnText.setGravity(Gravity.CENTER); sbBtnText.setPadding(0, dp(6), 0, dp(2)); sbSettingBtn.addView(sbBtnText);
        TextView sbBtnHint = new TextView(this); sbBtnHint.setText("调节高度 / 透明度 / 显示项 / （功能开发中，赞助后优先支持）"); sbBtnHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11); sbBtnHint.setTextColor(qsTextSub()); sbBtnHint.setGravity(Gravity.CENTER); sbSettingBtn.addView(sbBtnHint);
        // The quick panel is held in settingsPopup, so it must be dismissed first; otherwise
        // showSettingsPopup would only close it.
        sbSettingBtn.setOnClickListener(v -> { dismissSettingsPopup(); settingsOpenDebugTab = false; showSettingsPopup(); });
        advPage.addView(sbSettingBtn);

        // 调试状态栏
        LinearLayout sbDebugBtn = new LinearLayout(this);
        sbDebugBtn.setOrientation(LinearLayout.VERTICAL); sbDebugBtn.setGravity(Gravity.CENTER);
        sbDebugBtn.setPadding(dp(16), dp(14), dp(16), dp(14));
        GradientDrawable sbDbgBg = new GradientDrawable(); sbDbgBg.setCornerRadius(dp(12));
        sbDbgBg.setColor(Color.parseColor("#1A10B981")); sbDbgBg.setStroke(dp(1), Color.parseColor("#3310B981"));
        sbDebugBtn.setBackground(sbDbgBg); sbDebugBtn.setClickable(true);
        // Sets the one-shot debug flag, so the settings popup opens on the debug tab and skips the
        // license check.
        sbDebugBtn.setOnClickListener(v -> { dismissSettingsPopup(); settingsOpenDebugTab = true; showSettingsPopup(); });
        LinearLayout.LayoutParams sbDbgLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); sbDbgLp.topMargin = dp(10); sbDebugBtn.setLayoutParams(sbDbgLp);
        TextView dbgIcon = new TextView(this); dbgIcon.setText("🔍"); dbgIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24); dbgIcon.setGravity(Gravity.CENTER); sbDebugBtn.addView(dbgIcon);
        TextView dbgText = new TextView(this); dbgText.setText("调试状态栏"); dbgText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14); dbgText.setTextColor(Color.parseColor("#10B981")); dbgText.setTypeface(Typeface.DEFAULT_BOLD); dbgText.setGravity(Gravity.CENTER); dbgText.setPadding(0, dp(4), 0, dp(2)); sbDebugBtn.addView(dbgText);
        TextView dbgHint = new TextView(this); dbgHint.setText("【临时·上线前移除】层级关系 / 调Y位置 / overscan，免激活"); dbgHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11); dbgHint.setTextColor(qsTextSub()); dbgHint.setGravity(Gravity.CENTER); sbDebugBtn.addView(dbgHint);
        advPage.addView(sbDebugBtn);
        advPage.setMinimumHeight(dp(120)); blocks[2] = advPage;
        contentColumn.addView(advPage);

        // 式签点击（跳转到对应区域）
        for (int i = 0; i < tabViews.length; i++) {
            final int idx = i;
            // A tab click records the section and scrolls smoothly to its top; the scroll listener
            // then keeps the highlight in step.
            tabViews[i].setOnClickListener(v -> {
                qsLastTabIndex = idx;
                rightScroll.smoothScrollTo(0, blocks[idx].getTop());
                highlightQsTab(tabViews, idx);
            });
        }

        // 滚动时更新式签。阈值用 dp(40) 跨越间距区域，避免切换死角
        rightScroll.getViewTreeObserver().addOnScrollChangedListener(() -> {
            // The current section is the last one whose top is at or above scrollY plus 40 dp.
            // With tops 0, 600 and 1400 and 40 dp at 80 px, scrollY 570 gives 650, so the second
            // tab is highlighted.
            int sy = rightScroll.getScrollY() + dp(40);
            int cur = 0;
            for (int j = 0; j < blocks.length; j++) {
                if (blocks[j] != null && blocks[j].getTop() <= sy) cur = j;
            }
            // At the bottom the last block is current even when it is too short to reach the top.
            if (!rightScroll.canScrollVertically(1)) cur = blocks.length - 1;
            if (cur != qsLastTabIndex) {
                qsLastTabIndex = cur;
                highlightQsTab(tabViews, cur);
            }
        });

        // 恢复上次滚动位置
        int initTab = qsLastTabIndex;
        // Posted so it runs after layout, when getTop() returns real positions instead of 0.
        rightScroll.post(() -> {
            if (blocks[initTab] != null)
                rightScroll.scrollTo(0, blocks[initTab].getTop());
            highlightQsTab(tabViews, initTab);
        });

        root.addView(rightScroll);

        // ── 底部场景栏 ──
        LinearLayout sceneBar = new LinearLayout(this);
        sceneBar.setOrientation(LinearLayout.HORIZONTAL);
        sceneBar.setGravity(Gravity.CENTER);
        sceneBar.setPadding(dp(12), dp(8), dp(12), dp(8));
        GradientDrawable sceneBg = new GradientDrawable();
        sceneBg.setColor(qsSubBg());
        sceneBg.setCornerRadii(new float[]{0,0, dp(16),dp(16), dp(16),dp(16), 0,0});
        sceneBar.setBackground(sceneBg);

        // 场景按钮：{名称, 图标, 指令}
        String[][] scenes = {
            {"回家","🏠","百度回家"},
            {"去公司","🏢","百度去公司"},
            {"睡觉模式","🌙","睡觉模式"},
        };
        for (String[] sc : scenes) {
            final String dCmd = sc[2];
            TextView btn = new TextView(this);
            btn.setText(sc[1]+" "+sc[0]); btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            btn.setTextColor(qsTextMain()); btn.setGravity(Gravity.CENTER);
            btn.setPadding(dp(10), dp(6), dp(10), dp(6));
            GradientDrawable btnBg = new GradientDrawable(); btnBg.setCornerRadius(dp(8));
            btnBg.setColor(qsTileBg()); btnBg.setStroke(dp(1), qsTileStroke());
            btn.setBackground(btnBg); btn.setClickable(true);
            btn.setOnClickListener(v -> {
                // The button flashes the accent color and returns to the tile color after 300 ms,
                // as feedback for a one-off action.
                btnBg.setColor(Color.parseColor("#3360A5FA"));
                sendDiplusCmd(dCmd);
                handler.postDelayed(() -> btnBg.setColor(qsTileBg()), 300);
            });
            LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); btnLp.rightMargin = dp(8);
            sceneBar.addView(btn, btnLp);
        }

        // ── 组装 ──
        LinearLayout outer = new LinearLayout(this);
        outer.setOrientation(LinearLayout.VERTICAL);
        // The control area takes all height left over after the scene bar. The rounded background
        // is moved from root to outer so it also covers the scene bar.
        outer.addView(root, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        outer.addView(sceneBar);
        outer.setBackground(bg);
        root.setBackground(null);

        // 点击面板外部时关闭
        outer.setOnTouchListener((v, event) -> {
            // ACTION_OUTSIDE only arrives because the window sets FLAG_WATCH_OUTSIDE_TOUCH; a tap
            // anywhere outside the panel closes it.
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                dismissSettingsPopup(); return true;
            }
            return false;
        });

        // 窗口参数
        int popupType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams popupParams = new WindowManager.LayoutParams(
            dp(520), Math.min(dp(500), maxH), popupType,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            PixelFormat.TRANSLUCENT
        );
        popupParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Centers the 520 dp panel horizontally and places it 4 dp below the bar.
        popupParams.x = (screenW - dp(520)) / 2;
        popupParams.y = barH + dp(4);

        // 拖动标题移动面板；单击标题打开主应用
        titleTv.setOnTouchListener(new View.OnTouchListener() {
            private int startX, startY, startTouchX, startTouchY; private boolean dragging = false;
            @Override public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: startX=popupParams.x; startY=popupParams.y; startTouchX=(int)event.getRawX(); startTouchY=(int)event.getRawY(); dragging=false; return true;
                    case MotionEvent.ACTION_MOVE: int dx=(int)event.getRawX()-startTouchX, dy=(int)event.getRawY()-startTouchY;
                        if (Math.abs(dx)>5||Math.abs(dy)>5) dragging=true;
                        if (dragging) { popupParams.x=startX+dx; popupParams.y=startY+dy; try { windowManager.updateViewLayout(outer, popupParams); } catch(Exception e){} }
                        return true;
                    case MotionEvent.ACTION_UP: if (!dragging) { dismissSettingsPopup(); openMainApp(); } return true;
                }
                return false;
            }
        });

        // If both window types fail, settingsPopup stays null, so the next bar tap tries to open
        // the panel again.
        try { windowManager.addView(outer, popupParams); settingsPopup = outer; }
        catch (Exception e) { popupParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            try { windowManager.addView(outer, popupParams); settingsPopup = outer; }
            catch (Exception e2) { Log.e(TAG, "快捷面板创建失败: " + e2.getMessage()); } }
        // The tile state refresh waits 300 ms so the panel is attached before the read-back
        // results arrive.
        handler.postDelayed(this::refreshQsTiles, 300);
    }

    private int qsCol(String dark, String light) {
        // Picks the dark or light variant from isDarkTheme at call time, so the quick panel
        // re-reads the theme before building.
        return Color.parseColor(isDarkTheme ? dark : light);
    }

    /**
     * Colors are ARGB hex; "#0AFFFFFF", for example, is white at alpha 0x0A, a faint overlay on
     * the panel.
     */
    private int qsPanelBg() { return qsCol("#F0111825", "#F7FAFBFC"); }
    private int qsSubBg() { return qsCol("#0AFFFFFF", "#0A000000"); }
    private int qsTileBg() { return qsCol("#1AFFFFFF", "#0D000000"); }
    private int qsTileStroke() { return qsCol("#22FFFFFF", "#1A000000"); }
    private int qsTextMain() { return qsCol("#CBD5E1", "#1E293B"); }
    private int qsTextSub() { return qsCol("#94A3B8", "#475569"); }
    private int qsTextMuted() { return qsCol("#6B7280", "#94A3B8"); }
    private int qsDivider() { return qsCol("#22FFFFFF", "#14000000"); }
    private int qsTrackBg() { return qsCol("#33FFFFFF", "#22000000"); }
    private int qsAccent() { return Color.parseColor("#60A5FA"); }
    private int qsAccentBg() { return Color.parseColor("#1A60A5FA"); }

    private void highlightQsTab(TextView[] tabs, int idx) {
        // Exactly one tab gets the accent color and a rounded background; all others are reset to
        // the muted color with no background.
        for (int j = 0; j < tabs.length; j++) {
            if (j == idx) {
                tabs[j].setTextColor(qsAccent());
                GradientDrawable sel = new GradientDrawable();
                sel.setCornerRadius(dp(8));
                sel.setColor(qsAccentBg());
                tabs[j].setBackground(sel);
            } else {
                tabs[j].setTextColor(qsTextMuted());
                tabs[j].setBackground(null);
            }
        }
    }


    // ---- 网格布局工具 ----
    /** 把 tiles 排成每行 3 个的网格 */
    private View createGridPage(View[] tiles) {
        // Builds rows of three equal-weight tiles, each 72 dp tall, with a 6 dp gap after the
        // first two columns and below every row.
        LinearLayout grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        int cols = 3;
        int gap = dp(6);
        LinearLayout row = null;
        for (int i = 0; i < tiles.length; i++) {
            if (i % cols == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rowLp.bottomMargin = gap;
                row.setLayoutParams(rowLp);
                grid.addView(row);
            }
            LinearLayout.LayoutParams tileLp = new LinearLayout.LayoutParams(0, dp(72), 1f);
            if (i % cols < cols - 1) tileLp.rightMargin = gap;
            tiles[i].setLayoutParams(tileLp);
            row.addView(tiles[i]);
        }
        return grid;
    }

    /** 座椅三档页：四张卡片横排，点击卡片循环 关→1档→2档 */
    private View createSeatGridPage() {
        // Each row is {label, icon, off command, level-1 command, level-2 command}; all four tiles
        // share one horizontal row with equal weight.
        String[][] seatDefs = {
            // {label, icon, cmdOff("关"), cmd1("1档"), cmd2("2档")}
            {"主驾通风", "❄", "迪加关闭主驾座椅通风", "迪加主驾座椅通风1档", "迪加主驾座椅通风2档"},
            {"主驾加热", "🔥", "迪加关闭主驾座椅加热", "迪加主驾座椅加热1档", "迪加主驾座椅加热2档"},
            {"副驾通风", "❄", "迪加关闭副驾座椅通风", "迪加副驾座椅通风1档", "迪加副驾座椅通风2档"},
            {"副驾加热", "🔥", "迪加关闭副驾座椅加热", "迪加副驾座椅加热1档", "迪加副驾座椅加热2档"},
        };
        LinearLayout grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.HORIZONTAL);
        int gap = dp(6);
        for (int i = 0; i < seatDefs.length; i++) {
            String[] d = seatDefs[i];
            View tile = qsSeatGear(d[0], d[1], d[2], d[3], d[4]);
            LinearLayout.LayoutParams tileLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            if (i < seatDefs.length - 1) tileLp.rightMargin = gap;
            tile.setLayoutParams(tileLp);
            grid.addView(tile);
        }
        return grid;
    }

    /** 座椅三档开关：点击卡片循环 关→1档→2档→关 */
    private View qsSeatGear(String label, String icon,
                             String cmdOff, String cmd1, String cmd2) {
        // Gear state lives only in this tile and starts at off. It is never read back from the
        // car, so after the panel reopens the tile shows off again whatever the seat is doing.
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER);
        tile.setPadding(dp(6), dp(8), dp(6), dp(8));
        GradientDrawable tileBg = new GradientDrawable();
        tileBg.setCornerRadius(dp(12));
        tileBg.setColor(qsTileBg());
        tileBg.setStroke(dp(1), qsTileStroke());
        tile.setBackground(tileBg);
        tile.setClickable(true);

        TextView iconTv = new TextView(this);
        iconTv.setText(icon); iconTv.setTextSize(18);
        iconTv.setGravity(Gravity.CENTER); tile.addView(iconTv);

        TextView labelTv = new TextView(this);
        labelTv.setText(label); labelTv.setTextSize(11);
        labelTv.setTextColor(qsTextMain());
        labelTv.setGravity(Gravity.CENTER);
        labelTv.setSingleLine(true);
        tile.addView(labelTv);

        // 三档状态显示
        TextView gearTv = new TextView(this);
        gearTv.setText("关"); gearTv.setTextSize(11);
        gearTv.setTextColor(qsTextMuted());
        gearTv.setGravity(Gravity.CENTER);
        gearTv.setTypeface(Typeface.DEFAULT_BOLD);
        tile.addView(gearTv);

        int[] gear = {0}; // 0=关, 1=1档, 2=2档

        tile.setOnClickListener(v -> {
            // Cycles 0, 1, 2, 0. Tapping a tile showing level 2 wraps to off and sends the off
            // command; each tap sends exactly one command.
            gear[0] = (gear[0] + 1) % 3;
            String cmd, gearText;
            int gearColor, bgColor;
            switch (gear[0]) {
                case 1: cmd = cmd1; gearText = "1档"; gearColor = qsCol("#4ADE80", "#16A34A"); bgColor = Color.parseColor("#1A4ADE80"); break;
                case 2: cmd = cmd2; gearText = "2档"; gearColor = Color.parseColor("#FBBF24"); bgColor = Color.parseColor("#1AFBBF24"); break;
                default: cmd = cmdOff; gearText = "关"; gearColor = qsTextMuted(); bgColor = qsTileBg(); break;
            }
            gearTv.setText(gearText); gearTv.setTextColor(gearColor);
            tileBg.setColor(bgColor);
            sendDiplusCmd(cmd);
        });
        return tile;
    }

    // ---- 折叠分类 ----
    private static class QsCategory {
        /**
         * Holds a name, icon and tile list for a collapsible group; addCategory shows the tiles
         * and toggles their visibility from the header.
         */
        String name, icon;
        LinearLayout container;
        List<View> tiles = new ArrayList<>();
        boolean expanded = true;
        QsCategory(String n, String i) { name = n; icon = i; }
    }

    /**
     * Lays out a category's tiles in two-column rows, where any tile containing a SeekBar takes a
     * full row. The sequence toggle, toggle, slider, toggle gives rows [toggle, toggle], [slider],
     * [toggle].
     */
    private void addCategory(LinearLayout content, QsCategory cat) {
        // header
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(4), dp(8), dp(4), dp(4));
        header.setClickable(true);
        TextView catIcon = new TextView(this);
        catIcon.setText(cat.icon + " "); catIcon.setTextSize(13);
        header.addView(catIcon);
        TextView catLabel = new TextView(this);
        catLabel.setText(cat.name); catLabel.setTextSize(13);
        catLabel.setTextColor(Color.parseColor("#94A3B8"));
        catLabel.setTypeface(Typeface.DEFAULT_BOLD);
        catLabel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(catLabel);
        TextView arrow = new TextView(this);
        arrow.setText("▾"); arrow.setTextSize(12); arrow.setTextColor(Color.parseColor("#6B7280"));
        header.addView(arrow);
        content.addView(header);

        // grid container
        LinearLayout grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        content.addView(grid);

        // 折叠/展开
        header.setOnClickListener(v -> {
            cat.expanded = !cat.expanded;
            arrow.setText(cat.expanded ? "▾" : "▸");
            grid.setVisibility(cat.expanded ? View.VISIBLE : View.GONE);
        });

        // 填充卡片：两列，滑块占满一行
        LinearLayout currentRow = null;
        for (int i = 0; i < cat.tiles.size(); i++) {
            View tile = cat.tiles.get(i);
            boolean isSlider = hasSeekBar(tile);
            if (isSlider || currentRow == null) {
                currentRow = new LinearLayout(this);
                currentRow.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rowLp.bottomMargin = dp(6);
                currentRow.setLayoutParams(rowLp);
                grid.addView(currentRow);
            }
            if (isSlider) {
                LinearLayout.LayoutParams tileLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tile.setLayoutParams(tileLp);
                currentRow.addView(tile);
                currentRow = null; // 下一个卡片开启新行
            } else {
                LinearLayout.LayoutParams tileLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                // The first tile in a row gets the 6 dp gap on its right; the second gets none.
                tileLp.rightMargin = (currentRow.getChildCount() == 0) ? dp(6) : 0;
                tile.setLayoutParams(tileLp);
                currentRow.addView(tile);
                if (currentRow.getChildCount() >= 2) currentRow = null;
            }
        }
    }

    /**
     * Searches the whole subtree, since qsSlider wraps its SeekBar inside a tile layout.
     */
    private boolean hasSeekBar(View v) {
        if (v instanceof SeekBar) return true;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++)
                if (hasSeekBar(vg.getChildAt(i))) return true;
        }
        return false;
    }

    // ---- 快捷开关 → diplus 命令 ----
    /**
     * 单击 toggle：不弹窗，直接发 diplus 命令。界面先乐观翻转，约 800ms 后读取状态确认，
     * 图标绿=开/灰=关。
     * @param label     开关名（同时作为读取状态的参数名）
     * @param cmdOff    toggle 关闭的 diplus CMD 字符串
     * @param cmdOn     toggle 打开的 diplus CMD 字符串
     */
    private View qsToggle(String label, String icon, String cmdOff, String cmdOn) {
        return qsToggle(label, icon, cmdOff, cmdOn, false);
    }

    /**
     * State starts as off. A tap flips it right away (optimistically), sends the matching command,
     * and about 800 ms later reads the label's value to confirm. A registered refresher also syncs
     * the tile whenever the panel refreshes. With requireParkToOpen, turning on waits for a
     * background gear check.
     */
    private View qsToggle(String label, String icon, String cmdOff, String cmdOn, boolean requireParkToOpen) {
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.HORIZONTAL);
        tile.setGravity(Gravity.CENTER_VERTICAL);
        tile.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable tileBg = new GradientDrawable();
        tileBg.setCornerRadius(dp(12));
        tileBg.setColor(qsTileBg());
        tileBg.setStroke(dp(1), qsTileStroke());
        tile.setBackground(tileBg);
        tile.setClickable(true);

        TextView iconTv = new TextView(this);
        iconTv.setText(icon); iconTv.setTextSize(16);
        iconTv.setPadding(0, 0, dp(8), 0);
        tile.addView(iconTv);

        TextView labelTv = new TextView(this);
        labelTv.setText(label); labelTv.setTextSize(12);
        labelTv.setTextColor(qsTextMain());
        labelTv.setSingleLine(true); labelTv.setEllipsize(TextUtils.TruncateAt.END);
        labelTv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        tile.addView(labelTv);

        // 状态圆点：绿=开，灰=关
        TextView dot = new TextView(this);
        dot.setText("●"); dot.setTextSize(10);
        dot.setTextColor(qsTextMuted());
        dot.setPadding(dp(4), 0, 0, 0);
        tile.addView(dot);

        // One-element array so the click handler, confirmation task and refresher all share one
        // mutable on/off flag.
        boolean[] state = {false};
        qsTileViews.put(label, dot);

        int onColor = qsCol("#4ADE80", "#16A34A");
        int onBg = Color.parseColor("#1A4ADE80");

        // 更新视觉（绿灯 + 背景色）
        Runnable[] applyState = new Runnable[1];
        // Stored in an array so the click handler and refresher, created after this point, can
        // call it; it sets the dot, background, label suffix and label color together.
        applyState[0] = () -> {
            dot.setTextColor(state[0] ? onColor : qsTextMuted());
            tileBg.setColor(state[0] ? onBg : qsTileBg());
            labelTv.setText(state[0] ? label + " 开" : label);
            labelTv.setTextColor(state[0] ? onColor : qsTextMain());
        };

        // 单击：直接发 diplus 命令；需 P 档才能打开时先检查档位
        tile.setOnClickListener(v -> {
            boolean currentlyOn = state[0];
            // The gear read runs on a worker thread because fetchValSync is synchronous. If the
            // reading is not park, a toast is shown and the state is left unchanged.
            if (requireParkToOpen && !currentlyOn) {
                new Thread(() -> {
                    boolean park = isParkGear(fetchValSync("档位"));
                    handler.post(() -> {
                        if (!park) {
                            Toast.makeText(this, "请在 P 档下打开" + label, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        state[0] = true;
                        applyState[0].run();
                        sendDiplusCmd(cmdOn);
                    });
                }).start();
                return;
            }
            // The command is chosen from the state before the flip: a tile that is on sends the
            // off command.
            String cmd = currentlyOn ? cmdOff : cmdOn;
            // 乐观翻转
            state[0] = !state[0];
            applyState[0].run();
            sendDiplusCmd(cmd);
            // 约 800ms 后读取一次状态确认
            handler.postDelayed(() -> new Thread(() -> {
                String val = fetchValSync(label);
                handler.post(() -> {
                    // An empty reading keeps the optimistic state instead of forcing the tile back
                    // to off.
                    state[0] = val.isEmpty() ? state[0] : isStatusOn(val);
                    applyState[0].run();
                });
            }).start(), 800);
        });

        // 将状态刷新加入批量刷新列表
        qsRefreshers.add(() -> {
            String val = fetchValSync(label);
            handler.post(() -> {
                if (!val.isEmpty()) { state[0] = isStatusOn(val); applyState[0].run(); }
            });
        });

        return tile;
    }

    /** 单次操作按钮：点击直接发 diplus 命令，不弹窗 */
    private View qsAction(String label, String icon, String cmd) {
        // A tile with no state: each tap flashes it and sends the command once.
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.HORIZONTAL);
        tile.setGravity(Gravity.CENTER);
        tile.setPadding(dp(6), dp(8), dp(6), dp(8));
        GradientDrawable tileBg = new GradientDrawable();
        tileBg.setCornerRadius(dp(12));
        tileBg.setColor(qsTileBg());
        tileBg.setStroke(dp(1), qsTileStroke());
        tile.setBackground(tileBg);
        tile.setClickable(true);
        TextView iconTv = new TextView(this);
        iconTv.setText(icon); iconTv.setTextSize(14);
        iconTv.setPadding(0, 0, dp(4), 0);
        tile.addView(iconTv);
        TextView labelTv = new TextView(this);
        labelTv.setText(label); labelTv.setTextSize(11);
        labelTv.setTextColor(qsTextMain());
        labelTv.setSingleLine(true); labelTv.setEllipsize(TextUtils.TruncateAt.END);
        tile.addView(labelTv);
        tile.setOnClickListener(v -> {
            // 点击闪烁反馈（不显示开关状态 — 一次性动作不需要状态灯）
            tileBg.setColor(Color.parseColor("#3360A5FA"));
            sendDiplusCmd(cmd);
            // 短延迟恢复底色
            handler.postDelayed(() -> tileBg.setColor(qsTileBg()), 300);
        });
        return tile;
    }

    private View qsSlider(String label, String icon, int min, int max, int init, String cmdPrefix) {
        return qsSlider(label, icon, min, max, init, cmdPrefix, null, "");
    }

    private View qsSlider(String label, String icon, int min, int max, int init, String cmdPrefix, String readKey) {
        return qsSlider(label, icon, min, max, init, cmdPrefix, readKey, "");
    }

    /**
     * Callback interface for VerticalSlider events.
     */
    interface VSliderListener {
        /**
         * onProgress fires on every touch-driven change (fromUser is always true from
         * VerticalSlider); onStop fires on release or cancel with the final value.
         */
        void onProgress(int value, boolean fromUser);
        void onStop(int value);
    }
    
    /** QS 横向滑块卡片 */
    private View qsSlider(String label, String icon,
                          int min, int max, int init,
                          String cmdPrefix, String readKey, String unit) {
        // Horizontal slider tile. The SeekBar runs from 0 to max minus min and the label shows min
        // plus progress plus unit. A command goes out only on release and only if the value
        // differs from the last one sent or synced. When readKey is set, a refresher syncs the
        // slider from the car unless the user is dragging.
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setPadding(dp(12), dp(8), dp(12), dp(8));
        GradientDrawable tileBg = new GradientDrawable();
        tileBg.setCornerRadius(dp(12));
        tileBg.setColor(qsTileBg());
        tileBg.setStroke(dp(1), qsTileStroke());
        tile.setBackground(tileBg);

        // Header row
        LinearLayout hdr = new LinearLayout(this);
        hdr.setOrientation(LinearLayout.HORIZONTAL);
        hdr.setGravity(Gravity.CENTER_VERTICAL);
        TextView iconTv = new TextView(this); iconTv.setText(icon+" "); iconTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); hdr.addView(iconTv);
        TextView labelTv = new TextView(this); labelTv.setText(label); labelTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12); labelTv.setTextColor(qsTextMain()); labelTv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); hdr.addView(labelTv);
        TextView valTv = new TextView(this); valTv.setText(init+unit); valTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); valTv.setTextColor(Color.parseColor("#60A5FA")); valTv.setTypeface(Typeface.DEFAULT_BOLD); hdr.addView(valTv);
        tile.addView(hdr);

        SeekBar sb = new SeekBar(this);
        // For 18 to 32 with initial value 26, the bar max is 14 and the progress 8; the label
        // reads 26 followed by the unit.
        sb.setMax(max - min);
        sb.setProgress(init-min);
        
        // 自定义 SeekBar 样式：彩色进度条 + 蓝色滑块
        try {
            // 进度轨道：纯色背景 + 彩色进度
            int trackH = dp(5);
            GradientDrawable trackBgDr = new GradientDrawable();
            trackBgDr.setShape(GradientDrawable.RECTANGLE);
            trackBgDr.setCornerRadius(trackH / 2f);
            trackBgDr.setColor(qsTrackBg());
            trackBgDr.setSize(0, trackH);
            
            GradientDrawable progressDr = new GradientDrawable();
            progressDr.setShape(GradientDrawable.RECTANGLE);
            progressDr.setCornerRadius(trackH / 2f);
            progressDr.setColor(Color.parseColor("#60A5FA")); // 蓝色进度
            progressDr.setSize(0, trackH);
            
            ClipDrawable clipDr = new ClipDrawable(
                progressDr, Gravity.LEFT, ClipDrawable.HORIZONTAL);
            
            LayerDrawable layerDr = new LayerDrawable(
                new Drawable[] { trackBgDr, clipDr });
            // Giving the layers the standard background and progress ids lets the SeekBar find the
            // ClipDrawable and clip it to the current level.
            layerDr.setId(0, android.R.id.background);
            layerDr.setId(1, android.R.id.progress);
            
            sb.setProgressDrawable(layerDr);
        } catch (Exception e) {
            Log.e(TAG, "SeekBar 轨道设置失败: " + e.getMessage());
        }
        
        try {
            // 滑块：蓝色圆形
            GradientDrawable thumbDr = new GradientDrawable();
            thumbDr.setShape(GradientDrawable.OVAL);
            thumbDr.setColor(Color.parseColor("#60A5FA")); // 蓝色
            thumbDr.setStroke(dp(2), Color.parseColor("#000000")); // 黑色边框
            thumbDr.setSize(dp(20), dp(20)); // 大滑块
            sb.setThumb(thumbDr);
            sb.setThumbOffset(0); // 移除偏移
        } catch (Exception e) {
            Log.e(TAG, "SeekBar thumb 设置失败: " + e.getMessage());
        }
        
        sb.setMinimumHeight(dp(44)); // 最小高度
        sb.setPadding(dp(12), dp(12), dp(12), dp(12)); // 增加内边距
        LinearLayout.LayoutParams sbLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sbLp.topMargin = dp(4);
        sb.setLayoutParams(sbLp);
        
        // Last value sent or synced; releasing at the same value sends nothing.
        final int[] lastSent = {init};
        // 标记用户是否正在拖动，拖动期间不让轮询覆盖滑块及标签
        final boolean[] dragging = {false};
        // 禁用父容器拦截触摸事件
        sb.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // 通知父容器不要拦截这个触摸事件
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
            return false;
        });
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                valTv.setText((min+p)+unit);
            }
            @Override public void onStartTrackingTouch(SeekBar s) { dragging[0] = true; }
            @Override public void onStopTrackingTouch(SeekBar s) {
                dragging[0] = false;
                // For the 18 to 32 slider, releasing at progress 6 gives 24, and the command
                // prefix plus "24" is sent once.
                int val = s.getProgress()+min;
                if (val != lastSent[0]) { lastSent[0] = val; sendDiplusCmd(cmdPrefix+val); }
            }
        });
        tile.addView(sb);

        // ── QS 动态：登记刷新任务（同步滑块 + 标签）──
        if (readKey != null && !readKey.isEmpty()) {
            qsRefreshers.add(() -> {
                String val = fetchValSync(readKey);   // 后台线程里同步读值
                if (val.isEmpty()) return;
                int v;
                // Accepts plain or percent readings and rounds them: "45%" gives 45 and "23.6"
                // gives 24. Unparsable text returns without touching the slider, and the result is
                // clamped into the range before being posted.
                try { v = (int) Math.round(Double.parseDouble(val.replace("%","").trim())); }
                catch (Exception e) { return; }
                v = Math.max(min, Math.min(max, v));
                final int fv = v;
                handler.post(() -> {
                    if (dragging[0]) return;          // 用户拖动中不抢滑块
                    // The polled value counts as already sent, so releasing the slider at that
                    // same value sends no command.
                    lastSent[0] = fv;                 // 同步本地值，避免误发
                    sb.setProgress(fv - min);
                    valTv.setText(fv + unit);
                });
            });
        }

        return tile;
    }
    /**
     * Build a vertical slider tile for quick settings
     */
    private View qsVerticalSlider(String label, int min, int max, int init,
                                   String cmdPrefix, String readKey) {
        // Vertical counterpart of qsSlider, using the custom VerticalSlider 132 dp tall. It has
        // the same send-on-release rule, the same last-value check and the same rule of not
        // syncing during a drag.
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER_HORIZONTAL);
        tile.setPadding(dp(4), dp(8), dp(4), dp(8));

        GradientDrawable tileBg = new GradientDrawable();
        tileBg.setCornerRadius(dp(12)); tileBg.setColor(qsTileBg()); tileBg.setStroke(dp(1), qsTileStroke());
        tile.setBackground(tileBg);

        // Value display at top
        TextView valTv = new TextView(this);
        valTv.setText(String.valueOf(init));
        valTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        valTv.setTextColor(Color.parseColor("#60A5FA"));
        valTv.setTypeface(Typeface.DEFAULT_BOLD);
        valTv.setGravity(Gravity.CENTER);
        tile.addView(valTv);

        // Vertical slider (custom)
        VerticalSlider vslider = new VerticalSlider(this, min, max, init);
        LinearLayout.LayoutParams vLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(132));
        vLp.topMargin = dp(4); vLp.bottomMargin = dp(4);
        vslider.setLayoutParams(vLp);
        tile.addView(vslider);

        // Label at bottom
        TextView labelTv = new TextView(this);
        labelTv.setText(label);
        labelTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        labelTv.setTextColor(qsTextMain());
        labelTv.setGravity(Gravity.CENTER);
        labelTv.setSingleLine(true);
        labelTv.setPadding(0, dp(2), 0, 0);
        tile.addView(labelTv);

        final int[] lastSent = {init};
        // 拖动时不允许轮询覆盖，与横向滑块一致
        final boolean[] dragging = {false};
        vslider.setListener(new VSliderListener() {
            @Override public void onProgress(int v, boolean fromUser) {
                // dragging is set by touch-driven progress and cleared in onStop, so a sync
                // arriving mid-drag leaves the slider alone.
                if (fromUser) dragging[0] = true;
                valTv.setText(String.valueOf(v));
            }
            @Override public void onStop(int v) {
                dragging[0] = false;
                if (v != lastSent[0]) { lastSent[0] = v; sendDiplusCmd(cmdPrefix + v); }
            }
        });

        // ── QS 动态：登记刷新任务（同步滑块 + 数值标签）──
        if (readKey != null && !readKey.isEmpty()) {
            qsRefreshers.add(() -> {
                String val = fetchValSync(readKey);
                if (val.isEmpty()) return;
                int v;
                try { v = (int) Math.round(Double.parseDouble(val.replace("%","").trim())); }
                catch (Exception e) { return; }
                v = Math.max(min, Math.min(max, v));
                final int fv = v;
                handler.post(() -> {
                    if (dragging[0]) return;          // 用户拖动中不抢滑块
                    lastSent[0] = fv;
                    vslider.setValue(fv);
                    valTv.setText(String.valueOf(fv));
                });
            });
        }
        return tile;
    }

    /** 刷新全部QS滑块的实时值（在后台线程读值，切回主线程更新 UI）*/
    private void refreshQsTiles() {
        // Copies the list first, because the main thread clears and refills qsRefreshers when the
        // panel reopens. All tasks then run one after another on a single worker thread, each
        // posting its own UI update, and a failing task does not stop the rest.
        if (qsRefreshers.isEmpty()) return;   // 没有刷新任务，无事可做
        final List<Runnable> snapshot = new ArrayList<>(qsRefreshers);
        new Thread(() -> {
            for (Runnable r : snapshot) {
                try { r.run(); } catch (Exception ignored) {}
            }
        }).start();
    }

    private void showSettingsPopup() {
        // Toggles like the quick panel. Unless it was opened for the debug tab, a valid license is
        // required; otherwise a toast explains and nothing opens.
        if (settingsPopup != null) { dismissSettingsPopup(); return; }

        // ===== 订阅硬限制：状态栏设置入口 =====
        // 调试 tab 不受限（做故障排查用），其他场景须有效订阅
        if (!settingsOpenDebugTab && !DeviceRegistrationManager.isLicenseValid(this)) {
            Toast.makeText(this,
                "账号未激活或已到期，状态栏设置需激活并在有效期内使用",
                Toast.LENGTH_LONG).show();
            return;
        }

        JSONObject cfg = readConfig();
        // Defaults of 66 px and 255 apply only when the stored config lacks these keys.
        final int currentHeight = cfg.optInt("height", 66);
        final int currentAlpha = cfg.optInt("alpha", 255);

        // ── 弹窗容器（Tab切换布局） ──
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(16), dp(20), dp(16));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#E6151B28"));
        bg.setCornerRadius(dp(12));
        // 加淡边框，让弹窗与背景区分开
        bg.setStroke(dp(1), Color.parseColor("#2A3441"));
        root.setBackground(bg);

        final int colorLabel = Color.parseColor("#94A3B8");
        final int colorValue = Color.parseColor("#E2E8F0");
        final float smallText = 13f;

        // ── 标题（加大字号，突出层次）──
        TextView title = new TextView(this);
        title.setText("≡  状态栏设置");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        title.setTextColor(Color.parseColor("#F1F5F9"));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(0, 0, 0, dp(12));
        title.setClickable(true);
        root.addView(title);

        // ── Tab 栏 ──
        LinearLayout tabBar = new LinearLayout(this);
        tabBar.setOrientation(LinearLayout.HORIZONTAL);
        tabBar.setGravity(Gravity.CENTER);

        TextView tabSettings = new TextView(this);
        TextView tabDebug = new TextView(this);

        // ── 状态栏设置页内容 ──
        ScrollView settingsScroll = new ScrollView(this);
        LinearLayout settingsPage = new LinearLayout(this);
        settingsPage.setOrientation(LinearLayout.VERTICAL);
        settingsPage.setPadding(0, dp(8), 0, 0);

        // ── 调试页（默认隐藏）──
        ScrollView debugScroll = new ScrollView(this);
        LinearLayout debugPage = new LinearLayout(this);
        debugPage.setOrientation(LinearLayout.VERTICAL);
        debugPage.setPadding(0, dp(8), 0, 0);

        // 调试页信息（顶部）
        final Runnable[] refreshDebugInfo = new Runnable[1];

        // The tab state is derived from the debug page's visibility, so every switch must set
        // visibility before calling this.
        Runnable updateTabStyle = () -> {
            boolean isDebug = debugScroll.getVisibility() == View.VISIBLE;
            boolean isSettings = !isDebug;
            int activeColor = Color.parseColor("#60A5FA");
            int inactiveColor = Color.parseColor("#6B7280");
            int activeBg = Color.parseColor("#1A2536");
            tabSettings.setTextColor(isSettings ? activeColor : inactiveColor);
            tabSettings.setBackgroundColor(isSettings ? activeBg : Color.TRANSPARENT);
            tabDebug.setTextColor(isDebug ? activeColor : inactiveColor);
            tabDebug.setBackgroundColor(isDebug ? activeBg : Color.TRANSPARENT);
        };

        // Tab1: 状态栏设置
        tabSettings.setText("状态栏设置");
        tabSettings.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        tabSettings.setPadding(dp(16), dp(6), dp(16), dp(6));
        tabSettings.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tabLp1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        tabSettings.setLayoutParams(tabLp1);
        tabSettings.setOnClickListener(v -> {
            settingsScroll.setVisibility(View.VISIBLE);
            debugScroll.setVisibility(View.GONE);
            updateTabStyle.run();
        });

        // Tab2: 调试
        tabDebug.setText("调试");
        tabDebug.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        tabDebug.setPadding(dp(16), dp(6), dp(16), dp(6));
        tabDebug.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tabLp2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        tabDebug.setLayoutParams(tabLp2);
        // The debug info is refreshed when its tab is chosen, so it shows the window's current
        // type, flags and position.
        tabDebug.setOnClickListener(v -> {
            settingsScroll.setVisibility(View.GONE);
            debugScroll.setVisibility(View.VISIBLE);
            if (refreshDebugInfo[0] != null) refreshDebugInfo[0].run();
            updateTabStyle.run();
        });

        tabBar.addView(tabSettings);
        tabBar.addView(tabDebug);
        root.addView(tabBar);

        // 分割线
        View tabDivider = new View(this);
        tabDivider.setBackgroundColor(Color.parseColor("#2A3441"));
        LinearLayout.LayoutParams tabDivLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        tabDivLp.setMargins(0, dp(8), 0, dp(4));
        tabDivider.setLayoutParams(tabDivLp);
        root.addView(tabDivider);

        // ── 高度滑块 ──
        LinearLayout heightRow = new LinearLayout(this);
        heightRow.setOrientation(LinearLayout.HORIZONTAL);
        heightRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView heightLabel = new TextView(this);
        heightLabel.setText("高度");
        heightLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallText);
        heightLabel.setTextColor(colorLabel);
        heightLabel.setWidth(dp(50));
        heightRow.addView(heightLabel);

        SeekBar heightSeek = new SeekBar(this);
        // The progress is the height minus 20, so progress 0 to 280 covers 20 to 300 px; progress
        // 60 is 80 px.
        heightSeek.setMax(280);  // 20~300px
        heightSeek.setProgress(currentHeight - 20);
        LinearLayout.LayoutParams seekLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        heightSeek.setLayoutParams(seekLp);
        heightRow.addView(heightSeek);

        TextView heightVal = new TextView(this);
        heightVal.setText(currentHeight + "px");
        heightVal.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallText);
        heightVal.setTextColor(colorValue);
        heightVal.setWidth(dp(50));
        heightVal.setGravity(Gravity.END);
        heightRow.addView(heightVal);

        heightSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                heightVal.setText((progress + 20) + "px");
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {
                // 松手后应用高度
                setHeight(sb.getProgress() + 20);
            }
        });
        settingsPage.addView(heightRow);

        // ── 透明度滑块 ──
        LinearLayout alphaRow = new LinearLayout(this);
        alphaRow.setOrientation(LinearLayout.HORIZONTAL);
        alphaRow.setGravity(Gravity.CENTER_VERTICAL);
        alphaRow.setPadding(0, dp(8), 0, 0);
        TextView alphaLabel = new TextView(this);
        alphaLabel.setText("透明度");
        alphaLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallText);
        alphaLabel.setTextColor(colorLabel);
        alphaLabel.setWidth(dp(50));
        alphaRow.addView(alphaLabel);

        SeekBar alphaSeek = new SeekBar(this);
        alphaSeek.setMax(255);
        alphaSeek.setProgress(currentAlpha);
        LinearLayout.LayoutParams seekLp2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        alphaSeek.setLayoutParams(seekLp2);
        alphaRow.addView(alphaSeek);

        TextView alphaVal = new TextView(this);
        // The label shows alpha as a truncated percentage: 220 gives 86%, and 255 gives 100%,
        // which means occupying mode.
        int alphaPct = (int)(currentAlpha / 255.0 * 100);
        alphaVal.setText(alphaPct + "%");
        alphaVal.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallText);
        alphaVal.setTextColor(colorValue);
        alphaVal.setWidth(dp(50));
        alphaVal.setGravity(Gravity.END);
        alphaRow.addView(alphaVal);

        alphaSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                int pct = (int)(progress / 255.0 * 100);
                alphaVal.setText(pct + "%");
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {
                setAlpha(sb.getProgress());
            }
        });
        settingsPage.addView(alphaRow);

        // ── 分割线 ──
        View rowsDivider = new View(this);
        rowsDivider.setBackgroundColor(Color.parseColor("#2A3441"));
        LinearLayout.LayoutParams rowsDividerLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        rowsDividerLp.setMargins(0, dp(12), 0, dp(10));
        rowsDivider.setLayoutParams(rowsDividerLp);
        settingsPage.addView(rowsDivider);

        // ── 参数管理区域 ──
        TextView addTitle = new TextView(this);
        addTitle.setText("管理状态栏参数");
        addTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        addTitle.setTextColor(Color.parseColor("#E2E8F0"));
        addTitle.setPadding(0, 0, 0, dp(8));
        settingsPage.addView(addTitle);

        // 当前已有参数列表（用 LinearLayout 容纳，每行: 名称 + ↑↓ + ✕）
        LinearLayout activeList = new LinearLayout(this);
        activeList.setOrientation(LinearLayout.VERTICAL);

        JSONArray currentItems = cfg.optJSONArray("items");
        // Non-null items in config order. existingSources lets the parameter list below mark which
        // names are already shown.
        List<JSONObject> activeItems = new ArrayList<>();
        HashSet<String> existingSources = new HashSet<>();
        if (currentItems != null) {
            for (int i = 0; i < currentItems.length(); i++) {
                JSONObject item = currentItems.optJSONObject(i);
                if (item != null) {
                    activeItems.add(item);
                    existingSources.add(item.optString("source", ""));
                }
            }
        }

        // 绘制每行: 名称 [↑] [↓] [✕]
        for (int i = 0; i < activeItems.size(); i++) {
            final JSONObject item = activeItems.get(i);
            final String source = item.optString("source", "");
            final String icon = item.optString("icon", "");
            // Items whose source is time or trip_time get no remove button; they can only be
            // reordered.
            final boolean isBuiltin = source.equals("time") || source.equals("trip_time");

            // Items without a source are skipped, but the loop index i still counts them, so the
            // move buttons use the item's position in activeItems.
            if (source.isEmpty()) continue;

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(4), dp(3), dp(4), dp(3));

            // 图标+名称
            TextView nameTv = new TextView(this);
            nameTv.setText("  " + icon + " " + source);
            nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            nameTv.setTextColor(Color.parseColor("#E2E8F0"));
            nameTv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(nameTv);

            // ↑ 上移按钮（长按移到顶部）
            if (i > 0) {
                TextView upBtn = new TextView(this);
                upBtn.setText(" ↑ ");
                upBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
                upBtn.setTextColor(Color.parseColor("#60A5FA"));
                upBtn.setPadding(dp(6), dp(4), dp(6), dp(4));
                upBtn.setClickable(true);
                final int idx = i;
                // A move edits the config immediately; the popup is then closed and reopened so
                // the list is redrawn in the new order.
                upBtn.setOnClickListener(v -> {
                    moveItemInternal(idx, -1);
                    dismissSettingsPopup(); showSettingsPopup();
                });
                // 长按 ↑ : 移到顶部
                upBtn.setOnLongClickListener(v -> {
                    // A long press moves the item straight to position 0 through moveItemTo,
                    // instead of one step.
                    moveItemTo(idx, 0);
                    dismissSettingsPopup(); showSettingsPopup();
                    Toast.makeText(this, "已移到顶部", Toast.LENGTH_SHORT).show();
                    return true;
                });
                row.addView(upBtn);
            }

            // ↓ 下移按钮（长按移到底部）
            if (i < activeItems.size() - 1) {
                TextView downBtn = new TextView(this);
                downBtn.setText(" ↓ ");
                downBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
                downBtn.setTextColor(Color.parseColor("#60A5FA"));
                downBtn.setPadding(dp(6), dp(4), dp(6), dp(4));
                downBtn.setClickable(true);
                final int idx = i;
                // Captured when the row is built; moveItemTo moves the item to n - 1, the last
                // position.
                final int n = activeItems.size();
                downBtn.setOnClickListener(v -> {
                    moveItemInternal(idx, 1);
                    dismissSettingsPopup(); showSettingsPopup();
                });
                // 长按 ↓ : 移到底部
                downBtn.setOnLongClickListener(v -> {
                    moveItemTo(idx, n - 1);
                    dismissSettingsPopup(); showSettingsPopup();
                    Toast.makeText(this, "已移到底部", Toast.LENGTH_SHORT).show();
                    return true;
                });
                row.addView(downBtn);
            }

            // ✕ 移除按钮（内置参数不可移除）
            if (!isBuiltin) {
                TextView removeBtn = new TextView(this);
                removeBtn.setText(" ✕ ");
                removeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
                removeBtn.setTextColor(Color.parseColor("#EF4444"));
                removeBtn.setPadding(dp(6), dp(4), dp(6), dp(4));
                removeBtn.setClickable(true);
                removeBtn.setOnClickListener(v -> {
                    // Removes every item with this source, then reopens the popup so the list and
                    // the parameter checkmarks agree again.
                    removeItemBySource(source);
                    dismissSettingsPopup(); showSettingsPopup();
                });
                row.addView(removeBtn);
            }

            activeList.addView(row);
        }
        settingsPage.addView(activeList);

        // 可添加的新参数
        View listDivider = new View(this);
        listDivider.setBackgroundColor(Color.parseColor("#2A3441"));
        LinearLayout.LayoutParams listDividerLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        listDividerLp.setMargins(0, dp(10), 0, dp(8));
        listDivider.setLayoutParams(listDividerLp);
        settingsPage.addView(listDivider);

        TextView addLabel = new TextView(this);
        addLabel.setText("点击添加参数（再次点击可移除）");
        addLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        addLabel.setTextColor(Color.parseColor("#6B7280"));
        addLabel.setPadding(0, 0, 0, dp(6));
        settingsPage.addView(addLabel);

        LinearLayout paramList = new LinearLayout(this);
        paramList.setOrientation(LinearLayout.VERTICAL);
        for (String p : ALL_DIPLUS_PARAMS) {
            // Whether a name is shown comes from this build's existingSources set; taps update
            // that set, so a row can be toggled repeatedly without reopening.
            final boolean exists = existingSources.contains(p);

            TextView paramBtn = new TextView(this);
            paramBtn.setText((exists ? "  ✓ " : "  + ") + p);
            paramBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            paramBtn.setTextColor(exists ? Color.parseColor("#4ADE80") : Color.parseColor("#94A3B8"));
            paramBtn.setPadding(dp(8), dp(6), dp(8), dp(6));
            paramBtn.setClickable(true);
            paramBtn.setOnClickListener(v -> {
                // Adding or removing here updates the config and bar at once, but the ordered list
                // above stays unchanged until the popup is reopened.
                if (existingSources.contains(p)) {
                    // 已存在 → 移除
                    existingSources.remove(p);
                    removeItemFromConfig(p);
                    paramBtn.setText("  + " + p);
                    paramBtn.setTextColor(Color.parseColor("#94A3B8"));
                } else {
                    // 不存在 → 添加
                    String id = "custom_" + p.hashCode();
                    String format = "value";
                    String section = "center";
                    // The text icon is the first two characters of the name, or the whole name if
                    // shorter: "abc" gives "ab" and "x" gives "x".
                    String iconChar = p.substring(0, Math.min(2, p.length()));
                    // These names get layouts other than a plain centered value. The two
                    // percentage names use the left-hand energy bar, the gear name gets gear
                    // rendering, and the position name uses format "custom". updateData sends
                    // "custom" to its default branch, which calls updateLocationItem for that
                    // source.
                    if ("电量百分比".equals(p)) { format = "energy_bar"; section = "left"; iconChar = "电"; }
                    else if ("油量百分比".equals(p)) { format = "energy_bar"; section = "left"; iconChar = "油"; }
                    else if ("档位".equals(p)) { format = "gear"; section = "center"; }
                    else if ("位置".equals(p)) { format = "custom"; }
                    addItemToConfig(id, iconChar, p, "#D0D5DD", format, section);
                    existingSources.add(p);
                    paramBtn.setText("  ✓ " + p);
                    paramBtn.setTextColor(Color.parseColor("#4ADE80"));
                }
            });
            paramList.addView(paramBtn);
        }
        settingsPage.addView(paramList);

        // 自定义输入
        LinearLayout customRow = new LinearLayout(this);
        customRow.setOrientation(LinearLayout.HORIZONTAL);
        customRow.setGravity(Gravity.CENTER_VERTICAL);
        customRow.setPadding(0, dp(8), 0, 0);
        EditText customInput = new EditText(this);
        customInput.setHint("输入迪加参数名");
        customInput.setHintTextColor(Color.parseColor("#4B5563"));
        customInput.setTextColor(colorValue);
        customInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        customInput.setBackgroundColor(Color.parseColor("#1E293B"));
        customInput.setPadding(dp(8), dp(4), dp(8), dp(4));
        customInput.setInputType(InputType.TYPE_CLASS_TEXT);
        customInput.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        customRow.addView(customInput);

        TextView addBtn = new TextView(this);
        addBtn.setText(" 添加 ");
        addBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        addBtn.setTextColor(Color.parseColor("#0F1923"));
        addBtn.setBackgroundColor(Color.parseColor("#94A3B8"));
        addBtn.setPadding(dp(12), dp(6), dp(12), dp(6));
        addBtn.setGravity(Gravity.CENTER);
        addBtn.setOnClickListener(v -> {
            // 会员功能校验 —— 自定义参数添加仅对会员开放
            if (!DeviceRegistrationManager.isMemberFeatureEnabled(this)) {
                DeviceRegistrationManager.showMemberRequiredToast(this);
                return;
            }
            String name = customInput.getText().toString().trim();
            if (!name.isEmpty()) {
                // The usr_ prefix keeps these ids apart from the custom_ ids above. The
                // four-argument add places the item as a plain centered value.
                String id = "usr_" + name.hashCode();
                addItemToConfig(id, name.substring(0, Math.min(2, name.length())), name, "#D0D5DD");
                customInput.setText("");
            }
        });
        customRow.addView(addBtn);

        settingsPage.addView(customRow);

        // ── 组装状态栏设置页 ──
        settingsScroll.addView(settingsPage);

        // 用 FrameLayout 容器同时承载两个页面（只显示一个）
        FrameLayout contentFrame = new FrameLayout(this);
        // The frame takes the full width and wraps its content height. Both pages sit in it, and
        // only one is visible at a time.
        contentFrame.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentFrame.addView(settingsScroll);

        // ── 组装调试页 ──
        // 调试页信息文本框
        TextView debugInfoTv = new TextView(this);
        debugInfoTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        debugInfoTv.setTextColor(Color.parseColor("#A7F3D0"));
        debugInfoTv.setTypeface(Typeface.MONOSPACE);
        debugInfoTv.setLineSpacing(dp(2), 1f);
        GradientDrawable infoBg = new GradientDrawable();
        infoBg.setColor(Color.parseColor("#0B1220"));
        infoBg.setCornerRadius(dp(8));
        infoBg.setStroke(dp(1), Color.parseColor("#2A3441"));
        debugInfoTv.setBackground(infoBg);
        debugInfoTv.setPadding(dp(12), dp(10), dp(12), dp(10));
        debugInfoTv.setTextIsSelectable(true);

        // Rebuilds the debug text from live fields: device, mode, window type, flags, y and
        // height, whether the system bar is hidden, attachment, alpha, the last layer test and the
        // last addView outcome.
        refreshDebugInfo[0] = () -> {
            StringBuilder sb = new StringBuilder();
            sb.append("设备: ").append(Build.MODEL)
              .append("  Android ").append(Build.VERSION.RELEASE)
              .append("(SDK").append(Build.VERSION.SDK_INT).append(")\n");
            sb.append("模式: ").append(lastOccupying ? "占位(100%)" : "浮动(<100%)").append("\n");
            if (windowParams != null) {
                int t = windowParams.type;
                String tName = windowTypeName(t);
                sb.append("window type: ").append(t).append("(").append(tName).append(")\n");
                sb.append("window flags: 0x").append(Integer.toHexString(windowParams.flags)).append("\n");
                sb.append("window y: ").append(windowParams.y).append("\n");
                sb.append("window height: ").append(windowParams.height).append("\n");
            } else {
                sb.append("windowParams = null\n");
            }
            sb.append("系统栏隐藏(immersive): ").append(systemBarHidden).append("\n");
            sb.append("viewAttached: ").append(viewAttached).append("\n");
            sb.append("alpha: ").append(readConfig().optInt("alpha", 255)).append("\n");
            // 层级测试诊断信息
            sb.append("层级测试: ").append(levelTestLog).append("\n");
            sb.append("addView日志: ").append(lastAddViewLog);
            debugInfoTv.setText(sb.toString());
        };

        LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        infoLp.setMargins(0, 0, 0, dp(10));
        debugInfoTv.setLayoutParams(infoLp);
        debugPage.addView(debugInfoTv);

        // Y 位置微调按钮行
        TextView debugTip = new TextView(this);
        debugTip.setText("逐个切「层级」观察哪种能盖过状态栏；或手动调 Y 位置：");
        debugTip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        debugTip.setTextColor(Color.parseColor("#94A3B8"));
        debugTip.setPadding(0, 0, 0, dp(6));
        debugPage.addView(debugTip);

        LinearLayout yRow = new LinearLayout(this);
        yRow.setOrientation(LinearLayout.HORIZONTAL);
        yRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView yLabel = makeDebugLabel("Y 位置");
        TextView btnUp = makeDebugBtn("↑ 上移5", "#60A5FA");
        TextView btnDown = makeDebugBtn("↓ 下移5", "#60A5FA");
        btnUp.setOnClickListener(v -> {
            if (windowParams == null || windowManager == null || container == null || !viewAttached) return;
            // Moves the attached bar 5 px up by lowering y. updateOccupyingMode later resets y to
            // 0.
            windowParams.y -= 5;
            try { windowManager.updateViewLayout(container, windowParams); } catch (Exception ignored) {}
            refreshDebugInfo[0].run();
        });
        btnDown.setOnClickListener(v -> {
            if (windowParams == null || windowManager == null || container == null || !viewAttached) return;
            windowParams.y += 5;
            try { windowManager.updateViewLayout(container, windowParams); } catch (Exception ignored) {}
            refreshDebugInfo[0].run();
        });
        yRow.addView(yLabel); yRow.addView(btnUp); yRow.addView(btnDown);
        debugPage.addView(yRow);

        // 刷新信息按钮
        LinearLayout opRow = new LinearLayout(this);
        opRow.setOrientation(LinearLayout.HORIZONTAL);
        opRow.setGravity(Gravity.CENTER_VERTICAL);
        opRow.setPadding(0, dp(8), 0, 0);
        TextView btnRefresh = makeDebugBtn("刷新信息", "#10B981");
        opRow.addView(btnRefresh);
        btnRefresh.setOnClickListener(v -> refreshDebugInfo[0].run());
        debugPage.addView(opRow);

        // 层级测试按钮（上一种 / 下一种）
        LinearLayout levelRow = new LinearLayout(this);
        levelRow.setOrientation(LinearLayout.HORIZONTAL);
        levelRow.setGravity(Gravity.CENTER_VERTICAL);
        levelRow.setPadding(0, dp(8), 0, 0);
        TextView levelLabel = makeDebugLabel("层级");
        TextView btnLevelPrev = makeDebugBtn("◀ 上一种", "#A78BFA");
        TextView btnLevelNext = makeDebugBtn("下一种 ▶", "#A78BFA");
        btnLevelPrev.setOnClickListener(v -> {
            // Steps through LEVEL_TEST_TYPES with wraparound: from -1 or 0, previous goes to the
            // last entry; next from the last entry returns to 0.
            int i = levelTestIndex <= 0 ? LEVEL_TEST_TYPES.length - 1 : levelTestIndex - 1;
            levelTestIndex = i;
            applyTestWindowType(LEVEL_TEST_TYPES[i]);
            refreshDebugInfo[0].run();
        });
        btnLevelNext.setOnClickListener(v -> {
            int i = (levelTestIndex + 1) % LEVEL_TEST_TYPES.length;
            levelTestIndex = i;
            applyTestWindowType(LEVEL_TEST_TYPES[i]);
            refreshDebugInfo[0].run();
        });
        levelRow.addView(levelLabel); levelRow.addView(btnLevelPrev); levelRow.addView(btnLevelNext);
        debugPage.addView(levelRow);

        // 层级测试：还原默认层级（结束测试）
        LinearLayout levelOpRow = new LinearLayout(this);
        levelOpRow.setOrientation(LinearLayout.HORIZONTAL);
        levelOpRow.setGravity(Gravity.CENTER_VERTICAL);
        levelOpRow.setPadding(0, dp(8), 0, 0);
        TextView btnLevelReset = makeDebugBtn("还原层级(结束测试)", "#EF4444");
        btnLevelReset.setOnClickListener(v -> {
            levelTestIndex = -1;
            // 按当前模式还原默认层级
            updateOccupyingMode(lastOccupying);
            levelTestLog = "已还原默认层级";
            refreshDebugInfo[0].run();
        });
        levelOpRow.addView(btnLevelReset);
        debugPage.addView(levelOpRow);

        // 初次渲染
        refreshDebugInfo[0].run();

        debugScroll.addView(debugPage);
        contentFrame.addView(debugScroll);
        debugScroll.setVisibility(View.GONE); // 默认隐藏

        // 要求直接进调试 tab 时切换过去
        if (settingsOpenDebugTab) {
            // The flag is cleared after use, so the next ordinary opening starts on the settings
            // tab.
            settingsOpenDebugTab = false;
            settingsScroll.setVisibility(View.GONE);
            debugScroll.setVisibility(View.VISIBLE);
            refreshDebugInfo[0].run();
        } else {
            settingsScroll.setVisibility(View.VISIBLE);
        }

        updateTabStyle.run();
        root.addView(contentFrame);

        // ── 底部按钮行 ──
        LinearLayout bottomBar = new LinearLayout(this);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setGravity(Gravity.CENTER);
        bottomBar.setPadding(0, dp(12), 0, 0);

        // 恢复默认
        TextView resetBtn = new TextView(this);
        resetBtn.setText("恢复默认");
        resetBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        resetBtn.setTextColor(Color.parseColor("#F59E0B"));
        resetBtn.setGravity(Gravity.CENTER);
        resetBtn.setPadding(dp(16), dp(6), dp(16), dp(6));
        resetBtn.setOnClickListener(v -> {
            saveConfig(defaultConfig());
            // Writes the default config but stores version 2, which is below the 3 that
            // ensureDefaultConfig needs, so the next service start writes the defaults again.
            getPrefs().edit().putInt("config_ver", 2).apply();
            dismissSettingsPopup();
            rebuildUI();
            Toast.makeText(this, "已恢复默认配置", Toast.LENGTH_SHORT).show();
        });
        bottomBar.addView(resetBtn);

        // 关闭按钮
        TextView closeSettings = new TextView(this);
        closeSettings.setText("关闭设置");
        closeSettings.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        closeSettings.setTextColor(Color.parseColor("#6B7280"));
        closeSettings.setGravity(Gravity.CENTER);
        closeSettings.setPadding(dp(16), dp(6), dp(16), dp(6));
        closeSettings.setOnClickListener(v -> dismissSettingsPopup());
        bottomBar.addView(closeSettings);

        root.addView(bottomBar);

        // ── WindowManager 参数（独立浮窗，不用全屏拦截） ──
        final int overlayType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        // 读取保存的弹窗位置，默认居中
        JSONObject cfgForPos = readConfig();
        // -1 means no saved position; both coordinates must be 0 or more to be used.
        final int savedPopupX = cfgForPos.optInt("popup_x", -1);
        final int savedPopupY = cfgForPos.optInt("popup_y", -1);

        // 点击弹窗外部区域 → 关闭弹窗
        root.setOnTouchListener((v, event) -> {
            // FLAG_WATCH_OUTSIDE_TOUCH 下，点击窗口外部会收到 ACTION_OUTSIDE
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                dismissSettingsPopup();
                return true;
            }
            return false;
        });

        // A fixed 380 by 400 dp window. It has no FLAG_NOT_FOCUSABLE, so the EditText in the page
        // can take focus and receive keyboard input.
        final WindowManager.LayoutParams popupParams = new WindowManager.LayoutParams(
            dp(380),
            dp(400),
            overlayType,
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT
        );
        popupParams.gravity = Gravity.TOP | Gravity.LEFT;
        if (savedPopupX >= 0 && savedPopupY >= 0) {
            popupParams.x = savedPopupX; popupParams.y = savedPopupY;
        } else {
            // 默认居中显示
            int screenW = getResources().getDisplayMetrics().widthPixels;
            popupParams.x = (screenW - dp(380)) / 2;
            // By default the popup sits centered, just below the bar at its configured height plus
            // 8 dp.
            popupParams.y = readConfig().optInt("height", 66) + dp(8);
        }

        // ── 拖动标题行移动窗口 ──
        // popupParams is the object passed to addView, so each drag step moves the live
        // window. Offsets use raw screen coordinates, measured from where the touch started.
        title.setOnTouchListener(new View.OnTouchListener() {
            private int startX, startY;
            private int startTouchX, startTouchY;
            private boolean dragging = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = popupParams.x;
                        startY = popupParams.y;
                        startTouchX = (int) event.getRawX();
                        startTouchY = (int) event.getRawY();
                        dragging = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) event.getRawX() - startTouchX;
                        int dy = (int) event.getRawY() - startTouchY;
                        if (Math.abs(dx) > 5 || Math.abs(dy) > 5) dragging = true;
                        if (dragging) {
                            popupParams.x = startX + dx;
                            popupParams.y = startY + dy;
                            try { windowManager.updateViewLayout(root, popupParams); } catch (Exception ignored) {}
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        // The position is saved only when a drag ends, so the popup reopens where
                        // it was last dropped.
                        if (dragging) {
                            // 保存位置
                            JSONObject cfg = readConfig();
                            try {
                                cfg.put("popup_x", popupParams.x);
                                cfg.put("popup_y", popupParams.y);
                            } catch (Exception ignored) {}
                            saveConfig(cfg);
                        }
                        // A plain tap is not consumed, so the title still works as an ordinary
                        // clickable view.
                        return dragging; // 拖动后消费事件, 未拖动则放行
                }
                return false;
            }
        });

        try {
            windowManager.addView(root, popupParams);
            settingsPopup = root;
        } catch (Exception e) {
            // 降级: 改用 TYPE_APPLICATION_OVERLAY 重试
            popupParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            try {
                windowManager.addView(root, popupParams);
                settingsPopup = root;
            } catch (Exception e2) {
                Log.e(TAG, "设置面板创建失败: " + e2.getMessage());
            }
        }
    }

    /**
     * Sends a plain command string, unlike sendDiplusShell's Base64 wrapper. Each call starts its
     * own thread, URL-encodes the command, waits at most 2 s to connect and 2 s to read, and only
     * reads the response code. Failures are logged with the command text.
     */
    private void sendDiplusCmd(final String cmd) {
        new Thread(() -> {
            try {
                String urlStr = "http://127.0.0.1:8988/api/sendCmd?cmd="
                    + URLEncoder.encode(cmd, "UTF-8");
                HttpURLConnection conn = (HttpURLConnection)
                    new URL(urlStr).openConnection();
                conn.setConnectTimeout(2000);
                conn.setReadTimeout(2000);
                conn.getResponseCode();
                conn.disconnect();
            } catch (Exception e) {
                Log.w(TAG, "指令失败: " + cmd + " " + e.getMessage());
            }
        }).start();
    }


    private TextView makeDebugBtn(String text, String colorHex) {
        // A rounded outlined button whose text and border share the given color.
        TextView btn = new TextView(this);
        btn.setText(text);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        int c = Color.parseColor(colorHex);
        btn.setTextColor(c);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(dp(14), dp(7), dp(14), dp(7));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#16202E"));
        bg.setCornerRadius(dp(8));
        bg.setStroke(dp(1), c);
        btn.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMarginEnd(dp(8));
        btn.setLayoutParams(lp);
        return btn;
    }

    private TextView makeDebugLabel(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv.setTextColor(Color.parseColor("#94A3B8"));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMarginEnd(dp(10));
        tv.setLayoutParams(lp);
        return tv;
    }

    private void dismissSettingsPopup() {
        // Removes whichever popup is open and clears the field, so the next open builds a new one.
        if (settingsPopup != null && windowManager != null) {
            try { windowManager.removeView(settingsPopup); } catch (Exception ignored) {}
            settingsPopup = null;
        }
    }

    // ==========================================
    // ★ 刷新调度
    // ==========================================

    private void startUpdater() {
        // Every tick is wrapped so an exception in one frame is only logged, and the finally block
        // reposts the task, so the 500 ms loop keeps running until stopUpdater removes it.
        updater = new Runnable() {
            @Override public void run() {
                // ★ 单帧异常隔离：任何一帧的异常只打日志，刷新循环继续。
                try {
                    updateData();
                } catch (Throwable t) {
                    Log.e(TAG, "状态栏刷新异常（已忽略，循环继续）: " + t, t);
                } finally {
                    // ★ 无条件续排：循环不会停下。
                    handler.postDelayed(this, 500);
                }
            }
        };
        // The first frame is drawn immediately instead of after the first 500 ms delay.
        try { updateData(); } catch (Throwable t) { Log.e(TAG, "首帧刷新异常: " + t, t); }
        handler.postDelayed(updater, 500);
    }

    private void stopUpdater() {
        if (updater != null) { handler.removeCallbacks(updater); updater = null; }
    }

    /**
     * One refresh tick on the main thread. It checks the license, tracks trip start and stop from
     * gear changes, reads the odometer, then fills every visible item's view according to its
     * format. All readings are synchronous fetchValSync calls.
     */
    private void updateData() {
        if (container == null) return;

        // Checked on every tick, so expiry takes effect within about 500 ms.
        activated = DeviceRegistrationManager.isLicenseValid(this);
        if (!activated) {
            // The items sit inside the scroll view and section layouts, so the walk goes through
            // every descendant, appending each group's children to the list as it reaches them.
            List<View> views = new ArrayList<>();
            views.add(container);
            // The list grows while it is walked, which gives a breadth-first pass over the whole
            // tree with no recursion.
            for (int i = 0; i < views.size(); i++) {
                View child = views.get(i);
                if (child instanceof ViewGroup) {
                    for (int j = 0; j < ((ViewGroup) child).getChildCount(); j++) views.add(((ViewGroup) child).getChildAt(j));
                }
                if (child instanceof TextView && child.getTag() != null) {
                    String tag = (String) child.getTag();
                    if ("sb_close".equals(tag)) continue;
                    ((TextView) child).setText("等待审核");
                }
            }
            // Returning here also stops trip tracking, so gear changes while inactive are not
            // recorded.
            return;
        }

        JSONObject config = readConfig();
        JSONArray items = config.optJSONArray("items");
        if (items == null) return;

        // ★ 全程基于档位的行程统计
        String gear = fetchValSync("档位");
        // An empty reading is treated as park, so a lost reading ends the current drive segment.
        if (gear.isEmpty()) gear = "P";
        // Trip logic runs only when the gear changes. Entering D or R starts a segment, creating
        // the trip the first time; leaving D or R adds the segment's time and captures the
        // distance.
        if (!gear.equals(lastGear)) {
            boolean wasDriving = isDriving;
            isDriving = "D".equals(gear) || "R".equals(gear);
            if (isDriving && !wasDriving) {
                // ★ 首次切入 D/R 时初始化行程
                if (tripStartTime <= 0) {
                    tripStartTime = System.currentTimeMillis();
                    tripElapsedMs = 0;
                    String startOdo = fetchValSync("里程");
                    try { tripStartOdo = Float.parseFloat(startOdo); } catch (Exception e) { tripStartOdo = -1; }
                    Log.i(TAG, "行程开始: odo=" + tripStartOdo);
                }
                tripLastDriveStart = System.currentTimeMillis();
            } else if (!isDriving && wasDriving) {
                if (tripLastDriveStart > 0) {
                    // Adds the finished segment: a drive from 10:00:00 to 10:12:30 adds 750000 ms.
                    tripElapsedMs += System.currentTimeMillis() - tripLastDriveStart;
                    tripLastDriveStart = 0;
                }
                // 停车时捕获最终行驶距离
                float d = calcTripDist();
                // Only a positive distance replaces the stored one, so a missing odometer does not
                // erase the last trip distance.
                if (d > 0) tripFinalDist = d;
                Log.i(TAG, "行程暂停: time=" + (tripElapsedMs / 1000) + "s, dist=" + tripFinalDist + "km");
            }
            // ★ 不在行程中 → 保持上次行程数据，不清零
            lastGear = gear;
        }

        // 读取当前累计里程
        String odoStr = fetchValSync("里程");
        // Zero or unparsable readings leave curOdo at its last good value.
        try { float odo = Float.parseFloat(odoStr); if (odo > 0) curOdo = odo; } catch (Exception e) {}

        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            if (!item.optBoolean("visible", true)) continue;

            String id = item.optString("id");
            String source = item.optString("source", "");
            String icon = item.optString("icon", "");
            String suffix = item.optString("suffix", "");
            String format = item.optString("format", "value");

            // Looks the view up by the item id on every tick; items hidden or removed since the
            // last rebuild have no view and are skipped.
            TextView tv = findViewByTag(id);
            if (tv == null) continue;
            // ★ 已有 DRAWABLE_START 图标时不再拼文字图标
            if (tv.getCompoundDrawables()[0] != null) icon = "";

            // Formats "value", "custom" and any unknown value fall through to default, where the
            // source is read and shown as icon, value, suffix.
            switch (format) {
                case "time_week":
                    updateTimeWeek(tv);
                    break;
                case "trip_time":
                    updateTripTime(tv, icon);
                    break;
                case "trip_dist":
                    updateTripDist(tv, icon, suffix);
                    break;
                case "energy":
                    updateEnergyItem(tv, icon, source, suffix);
                    break;
                case "energy_bar":
                    updateEnergyBarItem(tv, icon, source, suffix);
                    break;
                case "status":
                    updateStatusItem(tv, icon, source);
                    break;
                case "gear":
                    updateGearItem(tv, source);
                    break;
                case "direction":
                    updateDirectionItem(tv, icon, suffix);
                    break;
                case "logo":
                    updateLogoItem(tv);
                    break;
                default:
                    if (!source.isEmpty()) {
                        if ("位置".equals(source)) {
                            updateLocationItem(tv, icon, suffix);
                        } else {
                            String val = fetchValSync(source);
                            // ★ 海拔值为空时自动取 GNSS 海拔
                            if (("海拔".equals(source) || "altitude".equals(source)) && val.isEmpty()) {
                                val = getGnssAltitude();
                            }
                            // ★ 车型值为空时另行读取
                            if ("车型".equals(source) && val.isEmpty()) {
                                val = getVehicleModel();
                            }
                            // A reading "23" with an empty icon and suffix "°" shows "23°"; with
                            // icon "X" it shows "X 23°". An empty reading shows "--".
                            tv.setText(icon + (icon.isEmpty() ? "" : " ") + (val.isEmpty() ? "--" : val) + suffix);
                        }
                    }
                    break;
            }
        }
    }

    // ★ 时间+星期+日期：14:23 周五 07/04
    private void updateTimeWeek(TextView tv) {
        // Formats the current time, for example "14:23 周五 07/04", in the default locale's HH:mm
        // and MM/dd forms.
        Calendar cal = Calendar.getInstance();
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(cal.getTime());
        String date = new SimpleDateFormat("MM/dd", Locale.getDefault()).format(cal.getTime());
        int dow = cal.get(Calendar.DAY_OF_WEEK) - 1; // 0=日
        String week = WEEK_DAYS[dow];
        tv.setText(time + " 周" + week + " " + date);
    }

    /** 统一计算单次行程里程 — 使用实时累计里程 */
    private float calcTripDist() {
        // Returns 0 until both odometer values are positive. The difference is divided by 10:
        // start 12000 and current 12035 give 3.5. A negative difference is clamped to 0.
        if (tripStartOdo <= 0 || curOdo <= 0) return 0f;
        return Math.max(0f, (curOdo - tripStartOdo) / 10.0f);
    }

    // ★ 行程时间
    private void updateTripTime(TextView tv, String icon) {
        // Before any trip it shows "0min". Otherwise the finished segments are added to the
        // running one: 3725 s shows "1h02m" and 600 s shows "10min".
        if (tripStartTime <= 0) { tv.setText(icon + " 0min"); return; }
        long totalMs = tripElapsedMs;
        if (isDriving && tripLastDriveStart > 0) {
            totalMs += System.currentTimeMillis() - tripLastDriveStart;
        }
        long totalSec = totalMs / 1000;
        long h = totalSec / 3600, m = (totalSec % 3600) / 60;
        String ts = h > 0 ? icon + " " + h + "h" + String.format(Locale.US, "%02d", m) + "m"
                          : icon + " " + m + "min";
        tv.setText(ts);
    }

    // ★ 行程里程
    private void updateTripDist(TextView tv, String icon, String suffix) {
        // While driving the distance is live from calcTripDist; while parked it is the distance
        // captured at the stop. The fallback recomputes it from the odometers if that value is
        // still 0.
        if (tripStartTime <= 0) { tv.setText(icon + " 0.0" + suffix); return; }
        float dist = isDriving ? calcTripDist() : tripFinalDist;
        if (dist <= 0 && tripStartOdo > 0 && curOdo > 0) {
            dist = Math.max(0, (curOdo - tripStartOdo) / 10.0f);
        }
        String ds = String.format(Locale.US, "%.1f", dist) + suffix;
        tv.setText(icon + " " + ds);
    }

    // ★ 电量：图标+里程数+─×3+百分比
    private void updateEnergyItem(TextView tv, String icon, String source, String suffix) {
        // The percentage must be a whole number from 0 to 100; "80.5", empty text or out-of-range
        // values all become 0.
        String pctVal = fetchValSync(source);
        tv.setVisibility(View.VISIBLE);
        int pct = 0;
        try { pct = Integer.parseInt(pctVal); } catch (Exception e) {}
        if (pct < 0 || pct > 100) pct = 0;

        // 查询对应的续航里程
        String rangeVal = "";
        // The range for a battery source comes from one reading, with a second as fallback; a fuel
        // source uses a single reading. Other sources show no range.
        if (source.contains("电量")) {
            // 查询纯电续航 → 综合续航
            rangeVal = fetchValSync("纯电续航里程");
            if (rangeVal.isEmpty()) rangeVal = fetchValSync("综合续航里程");
        } else if (source.contains("油量")) {
            // 查询燃油续航
            rangeVal = fetchValSync("燃油续航里程");
        }

        // 格式: ───80% (无续航)
        // 格式: 420km───80% (有续航)
        String pctStr = pct + suffix;
        String text;
        // With range "420" and 80% the text is icon, "420km", separator, "80%"; without a range,
        // icon, separator and "80%".
        if (!rangeVal.isEmpty() && !rangeVal.equals("--")) {
            text = icon + " " + rangeVal + "km" + ENERGY_SEP + pctStr;
        } else {
            text = icon + " " + ENERGY_SEP + pctStr;
        }
        tv.setText(text);
    }

    // ★ 电量（带图标进度条）：公里数 + 胶囊进度条 + 百分比
    // 格式: 215km ████████░░░░░░░░ 23%
    private void updateEnergyBarItem(TextView tv, String icon, String source, String suffix) {
        // Same reading and range rules as updateEnergyItem, but the result is a spanned string:
        // range text, a drawn pill bar, then the percentage in bold.
        String pctVal = fetchValSync(source);
        tv.setVisibility(View.VISIBLE);
        int pct = 0;
        try { pct = Integer.parseInt(pctVal); } catch (Exception e) {}
        if (pct < 0 || pct > 100) pct = 0;

        String rangeVal = "";
        if (source.contains("电量")) {
            rangeVal = fetchValSync("纯电续航里程");
            if (rangeVal.isEmpty()) rangeVal = fetchValSync("综合续航里程");
        } else if (source.contains("油量")) {
            rangeVal = fetchValSync("燃油续航里程");
        }
        // A missing range shows "0km " instead of being left out, so the bar keeps its position.
        String rangeStr = (!rangeVal.isEmpty() && !rangeVal.equals("--")) ?
            rangeVal + "km " : "0km ";
        String pctStr = pct + suffix;

        // 颜色按剩余百分比分级
        int barColor;
        // Above 50% uses the source's own color, above 20% amber, and 20% or less red; for example
        // 60 is green, 30 amber and 15 red for a battery source.
        if (source.contains("电量")) {
            barColor = pct > 50 ? Color.parseColor("#10B981") :
                       (pct > 20 ? Color.parseColor("#FBBF24") : Color.parseColor("#EF4444"));
        } else {
            barColor = pct > 50 ? Color.parseColor("#F59E0B") :
                       (pct > 20 ? Color.parseColor("#FBBF24") : Color.parseColor("#EF4444"));
        }

        // 构建 SpannableString: 图标 + 公里数 + 胶囊段 + 百分比
        String fullText = icon + " " + rangeStr + "█BAR█ " + pctStr;
        SpannableString spannable = new SpannableString(fullText);

        // The placeholder text exists only so the span has characters to replace;
        // PillProgressBarSpan draws the bar over exactly that range.
        int barStart = fullText.indexOf("█BAR█");
        int barEnd = barStart + "█BAR█".length();
        spannable.setSpan(new PillProgressBarSpan(barColor, pct), barStart, barEnd,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 百分比 bold + 警告红
        int pctStart = fullText.lastIndexOf(pctStr);
        int pctEnd = pctStart + pctStr.length();
        spannable.setSpan(new StyleSpan(Typeface.BOLD), pctStart, pctEnd,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // At 20% or less the percentage text turns red as well as bold.
        if (pct <= 20) {
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#EF4444")), pctStart, pctEnd,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        tv.setText(spannable);
    }

    // ★ 方向盘转角指示：↑↗→↘↓↙←↖ + 角度
    private void updateDirectionItem(TextView tv, String icon, String suffix) {
        // Maps the steering angle to one of eight arrows in 45 degree sectors: 30 gives ↗, 90
        // gives →, -170 gives ↓ and 0 gives ↑. Text that does not parse counts as 0.
        String angleStr = fetchValSync("方向盘转角");
        if (angleStr.isEmpty() || angleStr.equals("--")) {
            tv.setText(icon + " --");
            return;
        }
        float angle = 0;
        try { angle = Float.parseFloat(angleStr); } catch (Exception e) {}

        // 8方向箭头判定 (±22.5°为正前方)
        String arrow;
        if (angle > -22.5f && angle <= 22.5f)         arrow = "↑";
        else if (angle > 22.5f && angle <= 67.5f)     arrow = "↗";
        else if (angle > 67.5f && angle <= 112.5f)     arrow = "→";
        else if (angle > 112.5f && angle <= 157.5f)   arrow = "↘";
        else if (angle > 157.5f || angle <= -157.5f)   arrow = "↓";
        else if (angle > -157.5f && angle <= -112.5f)  arrow = "↙";
        else if (angle > -112.5f && angle <= -67.5f)   arrow = "←";
        else if (angle > -67.5f && angle <= -22.5f)     arrow = "↖";
        else                                            arrow = "↑";

        tv.setText(icon + " " + arrow + " " + Math.round(angle) + suffix);
    }

    // ★ Logo："迪伴"
    private void updateLogoItem(TextView tv) {
        // The logo text and style are set on every tick, overriding the color rebuildUI chose for
        // the item.
        tv.setText("迪伴");
        tv.setTextColor(Color.parseColor("#60A5FA"));
        tv.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
    }

    // ★ 打开迪伴App主界面
    private void openMainApp() {
        // Uses the package's launch intent, or MainActivity when there is none. NEW_TASK is
        // required to start an activity from a service context.
        try {
            Intent it = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (it == null) {
                it = new Intent(this, MainActivity.class);
            }
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(it);
        } catch (Exception e) {
            Log.e(TAG, "打开迪伴App失败: " + e.getMessage());
        }
    }

    /**
     * An off reading hides the view completely. An on reading shows only an icon: sources
     * containing "WIFI" get the Wi-Fi icon, others get the filled Bluetooth icon when a device
     * name is read, or the outline icon when it is empty or "--".
     */
    private void updateStatusItem(TextView tv, String icon, String source) {
        String val = fetchValSync(source);
        boolean on = isStatusOn(val);
        if (!on) { tv.setVisibility(View.GONE); return; }
        tv.setVisibility(View.VISIBLE);
        tv.setText("");
        // 根据source判断用wifi还是bt图标
        boolean isWifi = source != null && source.contains("WIFI");
        int resId;
        if (isWifi) {
            resId = R.drawable.ic_sb_wifi;
        } else {
            String btName = fetchValSync("蓝牙名称");
            boolean connected = btName != null && !btName.trim().isEmpty() && !btName.trim().equals("--");
            resId = connected ? R.drawable.ic_sb_bt : R.drawable.ic_sb_bt_outline;
        }
        int color = Color.parseColor(isDarkTheme ? "#D0D5DD" : "#1E293B");
        Drawable d = makeStatusIcon(resId, color);
        tv.setCompoundDrawables(d, null, null, null);
        tv.setCompoundDrawablePadding(0);
    }

    // ★ 状态栏图标 Drawable：按高度16dp等比缩放并着色
    private Drawable makeStatusIcon(int resId, int color) {
        // Scales the icon to 16 dp high, keeping its aspect ratio, and tints it. Any failure
        // returns null, which leaves the view without an icon.
        try {
            Drawable d = getDrawable(resId).mutate();
            int h = dp(16); // 状态栏内图标高度16dp
            float aspect = (float) d.getIntrinsicWidth() / d.getIntrinsicHeight();
            int w = (int)(h * aspect);
            d.setBounds(0, 0, w, h);
            d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return d;
        } catch (Exception e) { return null; }
    }

    /**
     * Matching is case-insensitive after trimming, so "p" and "P1" count as park; the two Chinese
     * markers also match anywhere in the text. Empty or "--" is not park.
     */
    private boolean isParkGear(String val) {
        if (val == null) return false;
        String g = val.trim().toUpperCase();
        if (g.isEmpty() || g.equals("--")) return false;
        return g.startsWith("P") || g.contains("驻") || g.contains("停");
    }

    // ★ 档位渲染：显示 P/R/N/D 单字母
    private void updateGearItem(TextView tv, String source) {
        // Reduces a reading to one letter. Leading D, R, N or P wins first, then the Chinese
        // markers are checked; otherwise the first character is used, so "S" stays "S". Missing
        // readings show a dash in a muted color.
        String val = fetchValSync(source);
        if (val.isEmpty() || val.equals("--")) {
            tv.setText("—");
            tv.setTextColor(Color.parseColor(isDarkTheme ? "#4B5563" : "#1E293B"));
            return;
        }
        String gear = val.trim().toUpperCase();
        if (gear.startsWith("D")) gear = "D";
        else if (gear.startsWith("R")) gear = "R";
        else if (gear.startsWith("N")) gear = "N";
        else if (gear.startsWith("P")) gear = "P";
        else if (gear.contains("倒")) gear = "R";
        else if (gear.contains("空")) gear = "N";
        else if (gear.contains("驻") || gear.contains("停")) gear = "P";
        else if (gear.contains("前") || gear.contains("行")) gear = "D";
        else gear = gear.substring(0, 1);
        tv.setText(gear);
        tv.setTextColor(Color.parseColor("#60A5FA")); // 蓝色
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    }

    // ══════════════════════════════════════════════════════════════
    // 数据请求方法
    // ══════════════════════════════════════════════════════════════

    /**
     * 更新位置项
     * 显示经纬度或地址信息
     * 
     * @param tv 文本视图
     * @param icon 图标文本
     * @param suffix 后缀文本
     */
    private void updateLocationItem(final TextView tv, final String icon, final String suffix) {
        // 读取经纬度
        String lngStr = fetchValSync("经度");
        String latStr = fetchValSync("纬度");

        // 经纬度缺失时回退到位置字段
        if (lngStr.isEmpty() || latStr.isEmpty()) {
            String posStr = fetchValSync("位置");
            if (!posStr.isEmpty() && !posStr.equals("--")) {
                // A combined reading "1.5,2.5" gives longitude 1.5 and latitude 2.5. Text with no
                // comma is shown as is.
                String[] parts = posStr.split(",");
                if (parts.length >= 2) {
                    lngStr = parts[0].trim();
                    latStr = parts[1].trim();
                } else {
                    tv.setText((icon.isEmpty() ? "" : icon + " ") + posStr + suffix);
                    return;
                }
            } else {
                tv.setText((icon.isEmpty() ? "" : icon + " ") + "--" + suffix);
                return;
            }
        }

        // 验证经纬度有效性
        try {
            double lng = Double.parseDouble(lngStr.trim());
            double lat = Double.parseDouble(latStr.trim());
            // A 0,0 fix is treated as no position and shows "--" instead of triggering a lookup.
            if (lng == 0.0 && lat == 0.0) {
                tv.setText((icon.isEmpty() ? "" : icon + " ") + "--" + suffix);
                return;
            }
        } catch (NumberFormatException e) {
            // Coordinates that do not parse are shown as raw text without a geocoding request.
            tv.setText((icon.isEmpty() ? "" : icon + " ") + latStr + "," + lngStr + suffix);
            return;
        }

        // 检查缓存（60 秒内且同一坐标）
        final String lng = lngStr.trim();
        final String lat = latStr.trim();
        String currentCoords = lng + "," + lat;
        long now = System.currentTimeMillis();
        // A cache hit needs the same coordinate string, an age under 60 s and a non-empty address.
        if (currentCoords.equals(lastGeoCoords) && (now - lastGeoTime) < GEO_CACHE_MS && !cachedLocationText.isEmpty()) {
            tv.setText((icon.isEmpty() ? "" : icon + " ") + cachedLocationText + suffix);
            return;
        }

        // 显示经纬度 + 后台反向地理编码
        tv.setText((icon.isEmpty() ? "" : icon + " ") + lat + "," + lng + suffix);

        // 异步反向地理编码
        new Thread(() -> resolveLocation(lng, lat, currentCoords, tv, icon, suffix)).start();
    }

    /**
     * 解析位置地址（在后台线程执行）
     */
    private void resolveLocation(final String lng, final String lat, 
            final String coords, final TextView tv, final String icon, final String suffix) {
        // Runs on a background thread. Nominatim is asked first, and the Amap lookup only when
        // that gives nothing. The cache fields are written from this thread, and only the TextView
        // update is posted to the main thread. On failure the coordinates already shown stay.
        try {
            String address = reverseGeocode(lng, lat);
            if (address != null && !address.isEmpty()) {
                cachedLocationText = address;
                lastGeoCoords = coords;
                lastGeoTime = System.currentTimeMillis();
                handler.post(() -> tv.setText((icon.isEmpty() ? "" : icon + " ") + address + suffix));
            } else {
                // Nominatim 返回空，尝试高德
                String amapResult = reverseGeocodeAmap(lng, lat);
                if (amapResult != null && !amapResult.isEmpty()) {
                    cachedLocationText = amapResult;
                    lastGeoCoords = coords;
                    lastGeoTime = System.currentTimeMillis();
                    handler.post(() -> tv.setText((icon.isEmpty() ? "" : icon + " ") + amapResult + suffix));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "反向地理编码失败: " + e.getMessage());
        }
    }

    /**
     * Nominatim（OpenStreetMap）反向地理编码
     * 无需 Key
     */
    private String reverseGeocode(String lng, String lat) {
        // Sends a GET with a User-Agent header and 5 s limits, asking for Chinese-language names.
        // It returns null for a non-200 status, an empty result or any error.
        HttpURLConnection conn = null;
        try {
            String urlStr = "https://nominatim.openstreetmap.org/reverse?" +
                    "format=json&lat=" + lat + "&lon=" + lng +
                    "&zoom=18&addressdetails=1&accept-language=zh-CN";
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "RensaRiaStatusBar/1.0");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            if (conn.getResponseCode() == 200) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                JSONObject json = new JSONObject(sb.toString());
                // 优先使用 display_name，其次用 address 组装
                String displayName = json.optString("display_name", "");
                if (!displayName.isEmpty()) {
                    // 简化地址：取前 3 个层级
                    String[] parts = displayName.split(",");
                    StringBuilder simplified = new StringBuilder();
                    for (int i = 0; i < Math.min(3, parts.length); i++) {
                        if (simplified.length() > 0) simplified.append(",");
                        simplified.append(parts[i].trim());
                    }
                    return simplified.toString();
                }
                // 用 address 字段组装
                JSONObject addr = json.optJSONObject("address");
                if (addr != null) {
                    StringBuilder addrStr = new StringBuilder();
                    // The fallback joins the non-empty address fields with spaces in the order
                    // state, city, suburb, road, neighbourhood.
                    String[] keys = {"state", "city", "suburb", "road", "neighbourhood"};
                    for (String key : keys) {
                        String val = addr.optString(key, "");
                        if (!val.isEmpty()) {
                            if (addrStr.length() > 0) addrStr.append(" ");
                            addrStr.append(val);
                        }
                    }
                    if (addrStr.length() > 0) return addrStr.toString();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Nominatim 请求失败: " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
        return null;
    }

    /**
     * 高德地图反向地理编码（备用）
     */
    private String reverseGeocodeAmap(String lng, String lat) {
        // Only a response whose status field equals "1" and which has a non-empty
        // formatted_address gives a result; everything else returns null.
        HttpURLConnection conn = null;
        try {
            String key = "YOUR_AMAP_KEY";
            String location = lng + "," + lat;
            String urlStr = "https://restapi.amap.com/v3/geocode/regeo?" +
                    "location=" + location +
                    "&key=" + key + "&extensions=base&output=json";
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            if (conn.getResponseCode() == 200) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                JSONObject json = new JSONObject(sb.toString());
                if ("1".equals(json.optString("status"))) {
                    JSONObject regeocode = json.optJSONObject("regeocode");
                    if (regeocode != null) {
                        String formatted = regeocode.optString("formatted_address", "");
                        if (!formatted.isEmpty()) return formatted;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "高德逆地理编码失败: " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
        return null;
    }

    /**
     * 判断状态是否为"开启"
     */
    private boolean isStatusOn(String val) {
        // The text is trimmed and lowercased first. "ON " and "1" count as on. Text containing
        // either Chinese negative marker is off even if it also contains an on word, so a "not
        // connected" reading is off while a "connected" reading is on. Null, empty and "0" are
        // off.
        if (val == null || val.isEmpty()) return false;
        String v = val.trim().toLowerCase();
        // Matching is done after trim and lowercasing, so " TRUE " counts. The Chinese markers
        // match anywhere in the string, except in negatives such as 未连接 or 断开.
        if (v.contains("未") || v.contains("断")) return false;
        return v.equals("1") || v.equals("on") || v.equals("true")
                || v.contains("开") || v.contains("连接") || v.contains("已连");
    }

    // ══════════════════════════════════════════════════════════════
    // 工具方法
    // ══════════════════════════════════════════════════════════════

    /**
     * 通过 DiplusBridge 同步获取值
     * @param name 键名
     * @return 对应的字符串值，无值时为空串
     */
    private String fetchValSync(String name) {
        // Turns a missing bridge and null or empty results into "", so callers only test
        // isEmpty(). It is called from the main thread in updateData and from worker threads in
        // the quick-panel refreshers.
        if (diplusBridge == null) return "";
        String val = diplusBridge.getVal(name, true);
        return (val != null && !val.isEmpty()) ? val : "";
    }

    /**
     * 获取 GNSS 海拔高度（带缓存，必要时异步请求定位）
     * @return 海拔值字符串
     */
    private String getGnssAltitude() {
        // 缓存有效期 30 秒
        if (!Double.isNaN(sbCachedAltitude) && (System.currentTimeMillis() - sbAltitudeTime) < 30000) {
            return String.valueOf(Math.round(sbCachedAltitude));
        }
        
        // 尝试获取位置
        try {
            LocationManager lm = (LocationManager) 
                    this.getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                String[] providers = {
                    LocationManager.GPS_PROVIDER,
                    LocationManager.PASSIVE_PROVIDER,
                    LocationManager.NETWORK_PROVIDER
                };
                
                for (String provider : providers) {
                    try {
                        Location loc = lm.getLastKnownLocation(provider);
                        // Zero and negative altitudes are skipped, so a provider reporting 0 does
                        // not hide a usable value from the next provider.
                        if (loc != null && loc.hasAltitude() && loc.getAltitude() > 0) {
                            sbCachedAltitude = loc.getAltitude();
                            sbAltitudeTime = System.currentTimeMillis();
                            return String.valueOf(Math.round(sbCachedAltitude));
                        }
                    } catch (Exception ignored) {}
                }
                
                // 异步主动请求定位
                if (!sbRequestingLocation) {
                    sbRequestingLocation = true;
                    try {
                        if (sbGpsThread == null) {
                            sbGpsThread = new HandlerThread("GpsAltStatusBar");
                            sbGpsThread.start();
                            sbGpsHandler = new Handler(sbGpsThread.getLooper());
                        }
                        // Delivery uses the helper thread's looper, so the callback runs off the
                        // main thread; that is why the cache fields are volatile.
                        lm.requestSingleUpdate(LocationManager.GPS_PROVIDER,
                            new LocationListener() {
                                @Override
                                public void onLocationChanged(Location location) {
                                    if (location != null && location.hasAltitude()) {
                                        sbCachedAltitude = location.getAltitude();
                                        sbAltitudeTime = System.currentTimeMillis();
                                        Log.i(TAG, "GNSS 海拔获取成功: " + sbCachedAltitude + "m");
                                    }
                                    sbRequestingLocation = false;
                                }
                                @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
                                @Override public void onProviderEnabled(String provider) {}
                                @Override public void onProviderDisabled(String provider) { sbRequestingLocation = false; }
                            }, sbGpsHandler.getLooper());
                    } catch (SecurityException e) {
                        sbRequestingLocation = false;
                    } catch (Exception e) {
                        sbRequestingLocation = false;
                    }
                }
            }
        } catch (Exception ignored) {}

        if (!Double.isNaN(sbCachedAltitude)) {
            return String.valueOf(Math.round(sbCachedAltitude));
        }
        return "";
    }

    /**
     * 获取车型名称（读取系统属性）
     * @return 车型名称
     */
    private String getVehicleModel() {
        // Reads two system properties through reflection on the hidden SystemProperties.get(key,
        // default), returning the first non-empty one. Any failure returns "".
        try {
            Class<?> sysProp = Class.forName("android.os.SystemProperties");
            String name = (String) sysProp.getMethod("get", String.class, String.class)
                    .invoke(null, "persist.sys.byd.bluetooth_name", "");
            if (name != null && !name.isEmpty()) return name;
            name = (String) sysProp.getMethod("get", String.class, String.class)
                    .invoke(null, "persist.sys.byd.default_name", "");
            if (name != null && !name.isEmpty()) return name;
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * View 查找辅助
     * @param tag 标签
     * @return TextView 或 null
     */
    private TextView findViewByTag(String tag) {
        // Searches below container; the container's own tag is never checked.
        if (container == null) return null;
        return findViewByTagInGroup(container, tag);
    }

    /**
     * 在视图树中递归查找（DFS）
     * @param group 父视图组
     * @param tag 标签
     * @return TextView 或 null
     */
    private TextView findViewByTagInGroup(ViewGroup group, String tag) {
        // Depth-first in child order, returning the first match. If two views share a tag, only
        // the earlier one is found.
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (tag.equals(v.getTag()) && v instanceof TextView) {
                return (TextView) v;
            }
            if (v instanceof ViewGroup) {
                TextView found = findViewByTagInGroup((ViewGroup) v, tag);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * 获取值并执行回调
     * @param name 键名
     * @param callback 值回调
     * @param tv 默认显示的 TextView
     * @param icon 图标文本
     * @param suffix 后缀文本
     */
    private void fetchVal(String name, Consumer<String> callback, 
            final TextView tv, final String icon, final String suffix) {
        // The callback runs only for a non-empty value; otherwise the view shows icon, "--" and
        // suffix.
        String val = fetchValSync(name);
        if (!val.isEmpty()) {
            callback.accept(val);
        } else {
            tv.setText((icon.isEmpty() ? "" : icon + " ") + "--" + suffix);
        }
    }

    /**
     * dp 转 px
     */
    private int dp(int dp) {
        // Truncates toward zero: at density 1.5, dp(5) is 7 px and dp(1) is 1 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    // ══════════════════════════════════════════════════════════════
    // 前台通知
    // ══════════════════════════════════════════════════════════════

    private void createNotificationChannel() {
        // Channels exist only from Android O. LOW importance posts without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "迪伴状态栏", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("车辆状态栏悬浮窗");
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }
    }

    private Notification buildNotification() {
        // On Android O and later the builder must name a channel, which createNotificationChannel
        // has registered by this point in onCreate.
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setContentTitle("迪伴状态栏")
                .setContentText("车辆数据状态栏运行中")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setOngoing(true)
                .build();
    }

    // ══════════════════════════════════════════════════════════════
    // 进度条 Span
    // ══════════════════════════════════════════════════════════════

    private static class PillProgressBarSpan extends ReplacementSpan {
        /**
         * Width and height of the drawn bar in dp; getSize adds 4 dp on each side.
         */
        private static final int BAR_WIDTH_DP = 48;
        private static final int BAR_HEIGHT_DP = 7;

        private final int color;
        private final int percent;

        PillProgressBarSpan(int color, int percent) {
            this.color = color;
            this.percent = percent;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end,
                           Paint.FontMetricsInt fm) {
            // Uses the system display density, not the view's, so the span's size does not depend
            // on the TextView's context.
            float density = Resources.getSystem().getDisplayMetrics().density;
            // The space reserved in the text: at density 2 it is 96 plus 16, that is 112 px.
            return (int) (BAR_WIDTH_DP * density + 8 * density);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end,
                         float x, int top, int y, int bottom, Paint paint) {
            float density = Resources.getSystem().getDisplayMetrics().density;
            int barW = (int) (BAR_WIDTH_DP * density);
            int barH = (int) (BAR_HEIGHT_DP * density);
            int r = barH / 2;

            float left = x + 4 * density;
            float right = left + barW;
            // The bar's bottom sits 2 dp above the font descent, so it lines up with the text
            // instead of the line's full height.
            float bottomY = y + paint.descent() - 2 * density;
            float topY = bottomY - barH;

            // 底条
            Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            trackPaint.setColor(Color.parseColor("#2A3441"));
            canvas.drawRoundRect(left, topY, right, bottomY, r, r, trackPaint);

            // 填充
            int fillW = Math.max(barH, (int) (barW * percent / 100f));
            Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setColor(color);
            canvas.drawRoundRect(left, topY, left + fillW, bottomY, r, r, fillPaint);
        }
    }

    // ══════════════════════════════════════════════════════════════
    // 自定义 View 类
    // ══════════════════════════════════════════════════════════════

    /**
     * 垂直滑块：底轨 + 自底向上的进度填充 + 圆形滑块
     */
    private class VerticalSlider extends View {

        /**
         * Value range and current value; sValue is kept clamped to sMin..sMax by the constructor,
         * setValue and updateByY.
         */
        private final int sMin, sMax;
        private int sValue;
        private VSliderListener listener;

        private final float trackW, thumbR;
        private final Paint trackPaint, progressPaint, thumbPaint, thumbStrokePaint;
        private final RectF trackRect = new RectF();
        private final RectF progressRect = new RectF();

        VerticalSlider(Context ctx, int min, int max, int init) {
            super(ctx);
            sMin  = min;
            sMax  = max;
            // An initial value outside the range is clamped, so the slider never starts past
            // either end.
            sValue = Math.max(min, Math.min(max, init));

            trackW  = dp(5);
            thumbR  = dp(10);

            trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            trackPaint.setColor(Color.parseColor("#33FFFFFF"));

            progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            progressPaint.setColor(Color.parseColor("#60A5FA"));

            thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            thumbPaint.setColor(Color.parseColor("#60A5FA"));

            thumbStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            thumbStrokePaint.setStyle(Paint.Style.STROKE);
            thumbStrokePaint.setStrokeWidth(dp(2));
            thumbStrokePaint.setColor(Color.parseColor("#000000"));
        }

        void setListener(VSliderListener l) { this.listener = l; }

        /**
         * Programmatic updates redraw but do not notify the listener, so syncing from the car does
         * not mark a drag or send a command.
         */
        void setValue(int v) {
            int nv = Math.max(sMin, Math.min(sMax, v));
            if (nv != sValue) { sValue = nv; invalidate(); }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The track runs from one thumb radius below the top to one radius above the bottom,
            // so the thumb never overflows. The value maps linearly from bottom (min) to top
            // (max).
            int w = getWidth(), h = getHeight();
            float cx = w / 2f;
            float yTop = thumbR;
            float yBot = h - thumbR;
            float usable = yBot - yTop;
            if (usable <= 0) return;

            // An empty range (max equal to min) puts the thumb at the bottom instead of dividing
            // by zero.
            float ratio = (sMax > sMin) ? (float)(sValue - sMin) / (sMax - sMin) : 0f;
            float yThumb = yBot - ratio * usable;

            // 底轨
            trackRect.set(cx - trackW/2, yTop, cx + trackW/2, yBot);
            canvas.drawRoundRect(trackRect, trackW/2, trackW/2, trackPaint);

            // 进度填充（从底部到当前值）
            progressRect.set(cx - trackW/2, yThumb, cx + trackW/2, yBot);
            canvas.drawRoundRect(progressRect, trackW/2, trackW/2, progressPaint);

            // 滑块圆
            canvas.drawCircle(cx, yThumb, thumbR, thumbPaint);
            canvas.drawCircle(cx, yThumb, thumbR, thumbStrokePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Claims every gesture from DOWN onward and stops the parent from intercepting, so the
            // scrolling panel does not take vertical drags. Release or cancel reports the final
            // value.
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    updateByY(e.getY());
                    return true;
                case MotionEvent.ACTION_MOVE:
                    updateByY(e.getY());
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                    // Cancel also reports onStop, so a drag taken over by the system still ends
                    // dragging mode and may send the last value.
                    if (listener != null) listener.onStop(sValue);
                    return true;
            }
            return super.onTouchEvent(e);
        }

        /** 根据 Y 坐标更新滑块位置 */
        private void updateByY(float y) {
            // Converts the touch y into a value. With h 264 px and a 20 px thumb radius, usable is
            // 224; y 132 gives ratio 0.5, and on 0 to 100 that is 50. Touches above or below the
            // track clamp to max or min.
            int h = getHeight();
            float yTop = thumbR;
            float yBot = h - thumbR;
            float usable = yBot - yTop;
            if (usable <= 0) return;

            // y 越小越高（Android 坐标系 y 轴向下）
            float ratio = (yBot - y) / usable;
            ratio = Math.max(0f, Math.min(1f, ratio));

            int nv = Math.round(sMin + ratio * (sMax - sMin));
            if (nv != sValue) {
                sValue = nv;
                invalidate();
            }
            // Reported even when the value did not change, so the owner's dragging flag is set on
            // the first touch.
            if (listener != null) listener.onProgress(sValue, true);
        }
    }
}
