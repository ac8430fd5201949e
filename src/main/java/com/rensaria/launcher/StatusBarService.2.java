package com.rensaria.launcher;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatusBarService extends Service {

    private static StatusBarService instance;

    private WindowManager windowManager;
    private LinearLayout container;
    private WindowManager.LayoutParams windowParams;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private DiplusBridge diplusBridge;
    private long tripStartTime = 0;
    private boolean activated = false;
    private boolean isDarkTheme = true;
    private boolean viewAttached = false;


    // ==================== 配置项编辑 ====================

    /** 将 index 处的项与相邻项（index + direction）交换 */
    private void moveItemInternal(int index, int direction) {
        // The array is changed in place. saveConfig still runs if a put fails, so whatever state
        // the array reached is persisted.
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
        JSONObject cfg = readConfig();
        JSONArray items = cfg.optJSONArray("items");
        if (items == null) return;
        if (toIndex < 0 || toIndex >= items.length()) return;
        if (fromIndex == toIndex) return;
        // fromIndex is not range-checked. optJSONObject returns null for an out-of-range or
        // non-object entry, and the next line returns in that case.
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
            // Handles a target at the end. With [A,B,C,D], moving 1 to 3 leaves newItems [A,C,D],
            // so the loop never reaches i == 3 and B is appended, giving [A,C,D,B]. Moving 3 to 0
            // inserts D before index 0, giving [D,A,B,C]. toIndex is therefore a position in the
            // final list.
            if (toIndex >= newItems.length()) finalItems.put(item);
            cfg.put("items", finalItems);
        } catch (Exception ignored) {}
        saveConfig(cfg);
        rebuildUI();
    }

    private void addItemToConfig(String id, String icon, String source, String color) {
        addItemToConfig(id, icon, source, color, "value", "center");
    }

    private void addItemToConfig(String id, String icon, String source, String color,
                                 String format, String section) {
        JSONObject cfg = readConfig();
        try {
            JSONArray items = cfg.optJSONArray("items");
            // A config with no items array gets a new one. The short overload stores format
            // "value" and section "center", and no suffix key is written.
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
            Log.e("StatusBar", "addItemToConfig 失败: " + e.getMessage());
        }
    }

    /** 移除所有数据源为 source 的项 */
    private void removeItemFromConfig(String source) {
        JSONObject cfg = readConfig();
        JSONArray items = cfg.optJSONArray("items");
        if (items == null) return;
        // Non-object entries are dropped along with the matching items. Items without a source are
        // kept unless source is the empty string.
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
        super.onCreate();
        instance = this;

        tripStartTime = System.currentTimeMillis();
        createNotificationChannel();
        // startForeground is called at the start of onCreate, before the config and overlay work.
        startForeground(9900, buildNotification());

        // This must run before anything calls readConfig, so that the later reads see the migrated
        // config.
        ensureDefaultConfig();
        diplusBridge = DiplusBridge.getShared();

        SharedPreferences sp = getSharedPreferences("liveeye", 0);
        String driver = sp.getString("custom_username", "");
        sp.getString("expire_time", "");
        activated = DeviceRegistrationManager.isLicenseValid(this);
        Log.i("StatusBar", "初始激活状态: " + activated + " driver=" + driver);

        // 初始主题
        isDarkTheme = (getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;

        // 注册配置变更监听（主题切换）
        try {
            registerReceiver(themeReceiver,
                new IntentFilter("android.intent.action.CONFIGURATION_CHANGED"));
        } catch (Exception ignored) {}

        createOverlay();
        startUpdater();
        // 初始化占用模式
        int savedAlpha = readConfig().optInt("alpha", 255);
        // The overlay must exist before the mode is applied. A saved alpha of 255 or more selects
        // occupying mode.
        updateOccupyingMode(savedAlpha >= 255);
        Log.i("StatusBar", "状态栏悬浮窗已启动（V2美化版）");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY restarts can deliver a null intent, so the extra is read only when an
        // intent exists.
        if (intent != null && intent.getBooleanExtra("show_settings", false)) {
            showSettingsPopup();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clearing the static reference first means outside callers stop reaching this service
        // while it tears down.
        instance = null;
        stopUpdater();
        dismissSettingsPopup();
        try { unregisterReceiver(themeReceiver); } catch (Exception ignored) {}
        // 恢复系统状态栏
        updateSystemStatusBar(false);

        removeOverlay();
        Log.i("StatusBar", "状态栏悬浮窗已停止，系统状态栏已恢复");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // ==================== 配置管理 ====================

    private SharedPreferences getPrefs() {
        return getSharedPreferences("status_bar_config", MODE_PRIVATE);
    }

    /** 读取配置 */
    private JSONObject readConfig() {
        // An empty or unparsable stored value falls back to the defaults without saving them.
        // Every edit method therefore starts from the defaults whenever the stored JSON is
        // unreadable.
        try {
            String json = getPrefs().getString("config_v2", "");
            if (!json.isEmpty()) return new JSONObject(json);
        } catch (Exception ignored) {}
        return defaultConfig();
    }

    /** 保存配置 */
    private void saveConfig(JSONObject config) {
        getPrefs().edit().putString("config_v2", config.toString()).apply();
    }

    /** 初始化默认配置（含所有已注册数据源） */
    private void ensureDefaultConfig() {
        int NEEDED_VERSION = 3;
        // contains() is checked first so that a leftover config_ver without a stored config does
        // not block writing the defaults.
        int savedVersion = getPrefs().contains("config_v2") ? getPrefs().getInt("config_ver", 0) : 0;
        // A stored config older than version 3 is replaced wholesale by the defaults, so user
        // edits are lost on a version bump. savedVersion is forced to 0 when no config exists, so
        // the first run also writes the defaults.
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
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        container = new LinearLayout(this);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        container.setClickable(true);
        container.setFocusable(false);
        container.setPadding(dp(8), 0, dp(4), 0);
        container.setOnClickListener(v -> showSettingsPopup());

        // windowParams is still null here, so this first rebuild skips updateViewLayout and only
        // fills the container.
        rebuildUI();

        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_SYSTEM_ERROR
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        // The height is used as raw pixels for the window. The fallback of 56 applies only if the
        // key is missing, and the defaults store 80.
        int configHeight = readConfig().optInt("height", 56);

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

        container.post(() -> {
            int actualH = container.getHeight();
            if (actualH < 20) return;
        });
    }

    /** 计算文字大小：高度的 25%，最小 10，最大 28 */
    private float calcTextSize(int heightPx) {
        // The result is used as an sp size. Height 80 gives 20, height 30 gives 7.5 and is raised
        // to 10, and height 120 gives 30 and is capped at 28.
        return Math.max(10, Math.min(heightPx * 0.25f, 28));
    }

    // 按项 id 返回图标资源，无图标返回 0
    private int getIconDrawableRes(String id) {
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
        if (container == null) return;
        JSONObject config = readConfig();
        int height = config.optInt("height", 56);
        // Alpha is 0–255 and goes straight into the background colour. With the default 255 the
        // bar is opaque, and onCreate treats 255 or more as occupying mode.
        int alpha = config.optInt("alpha", 220);
        int gap = config.optInt("gap", 14);
        String textColor = isDarkTheme ? "#D0D5DD" : "#1E293B";
        float textSize = calcTextSize(height);

        // 背景
        int bgColor = isDarkTheme ? 0x0F1923 : 0xFFFFFF;
        // The RGB value is split into channels and recombined with the configured alpha. For
        // example, 0xFFFFFF with alpha 128 gives a half-transparent white.
        container.setBackgroundColor(Color.argb(alpha, (bgColor >> 16) & 0xFF, (bgColor >> 8) & 0xFF, bgColor & 0xFF));

        // 更新高度
        if (windowParams != null && windowManager != null) {
            windowParams.height = height;
            try { windowManager.updateViewLayout(container, windowParams); } catch (Exception ignored) {}
        }

        // Old views are cleared before the items check, so a config without items leaves an empty
        // bar.
        container.removeAllViews();
        JSONArray items = config.optJSONArray("items");
        if (items == null) return;

        // 按照 section 分三组：左(logo) | 中(信息) | 右(状态)
        LinearLayout leftSection = createSection(Gravity.START | Gravity.CENTER_VERTICAL);
        LinearLayout centerSection = createSection(Gravity.CENTER);
        LinearLayout rightSection = createSection(Gravity.END | Gravity.CENTER_VERTICAL);

        int textColorInt;
        // textColor is always one of two fixed literals, so this fallback mirrors the same choice.
        try { textColorInt = Color.parseColor(textColor); } catch (Exception e) { textColorInt = isDarkTheme ? Color.parseColor("#D0D5DD") : Color.parseColor("#1E293B"); }

        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null || !item.optBoolean("visible", true)) continue;

            String id = item.optString("id");
            String section = item.optString("section", "center");
            item.optString("format", "value");
            String color = item.optString("color", textColor);
            // In light theme, items that still use the default dark-theme grey switch to the light
            // text colour so they stay readable. Other custom colours are kept.
            if (!isDarkTheme && color.equalsIgnoreCase("#D0D5DD")) color = textColor;

            int itemColor;
            try { itemColor = Color.parseColor(color); } catch (Exception e) { itemColor = textColorInt; }

            TextView tv = new TextView(this);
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
                    // mutate() gives this view its own drawable state. Without it, the colour
                    // filter could leak to other users of the same resource, such as temp_in and
                    // temp_out.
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
            // The gap from the config is in dp and is applied as a trailing margin after every
            // item, including the last in each group.
            lp.setMarginEnd(dp(gap));
            tv.setLayoutParams(lp);

            // 音乐（占满剩余空间，单行滚动，字体与其他项一致）
            if ("music".equals(id)) {
                tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                // -1 repeats the marquee forever. The width of 0 with weight 1 below makes the
                // music item take the remaining row space.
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
        // Stopping the service runs onDestroy, which restores the system status bar and removes
        // the overlay.
        closeBtn.setOnClickListener(v -> stopSelf());

        // 用整体可滚动容器包裹左中右
        HorizontalScrollView hScroll = new HorizontalScrollView(this);
        hScroll.setHorizontalScrollBarEnabled(false);
        hScroll.setFillViewport(true);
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
        // The touch rules are as follows. Down arms a 500 ms long press, and moving more than 10dp
        // cancels it. Up within 10dp and under 300 ms opens the quick panel. An up between 300 and
        // 500 ms opens nothing.
        hScroll.setOnTouchListener((v, ev) -> {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStart[0] = ev.getX();
                    touchStart[1] = ev.getY();
                    touchStartTime[0] = System.currentTimeMillis();
                    longPressed[0] = false;
                    handler.postDelayed(longPressRunnable, 500);
                    // Returning false lets HorizontalScrollView still receive the gesture and
                    // scroll.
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
                    // The pending long press must be removed here too, or it would fire after the
                    // gesture was taken away.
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
        // Separators are added only next to non-empty side groups, so an empty left or right group
        // leaves no stray line.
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
        // The separator is the text colour at alpha 60 out of 255, half the bar height and 1dp
        // wide.
        int color = Color.argb(60, Color.red(textColor), Color.green(textColor), Color.blue(textColor));
        line.setBackgroundColor(color);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(1), (int) (height * 0.5f));
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.setMarginStart(dp(4));
        lp.setMarginEnd(dp(8));
        line.setLayoutParams(lp);
        return line;
    }

    private void removeOverlay() {
        if (container != null && windowManager != null) {
            if (viewAttached) {
                try { windowManager.removeView(container); } catch (Exception ignored) {}
                viewAttached = false;
            }
            // container is set to null even when the view was not attached. After that, rebuildUI
            // returns immediately.
            container = null;
        }
    }

}
