/*
 * Gives the head unit a server identity and drives its registration and approval with a backend
 * over HTTP. start() first resolves a VIN from a cache, reflection, a local HTTP request or the
 * filename, and restores or derives a local ID kept both in preferences and in an external-storage
 * file; it then picks device_id and queries status on a worker thread. A status reply does one of
 * three things: it ends the flow by setting statusKnown and cancelling both timers, it starts a
 * 10-second poll while pending, or it triggers a register POST plus a 5-minute retry timer. Every
 * listener call is posted to a main-looper Handler. The static helpers read the same "liveeye"
 * preferences that the flow writes.
 */
package com.rensaria.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 设备注册管理器
 *
 * 双重ID体系：
 * - 本地ID: 首次运行由 ANDROID_ID / 序列号 派生，SP+外部存储文件双重持久
 * - VIN: 从车机系统读取（DeviceIdUtils/系统属性/Diplus HTTP/文件名），替代本地ID作为device_id
 *
 * 服务器字段表：
 *   device_id   = VIN（有则用）或 UUID（无则用）
 *   vin         = 车机VIN，无则空
 *   device_type = "vin" 或 "uuid"
 *   username    = 用户设置的名称，默认=VIN或UUID前16位
 *   device_name = 同username
 *
 * 流程：启动→初始化ID→检测VIN→持久化→查询状态
 *       → activated/migrated: 保存账号信息并回调激活
 *       → expired:   回调到期
 *       → rejected:  永久拒绝，不再自动注册
 *       → unbound:   回调解绑
 *       → pending:   等待审核，每10秒轮询状态
 *       → 未注册:    上报注册，之后每5分钟自动重试（10分钟内最多8次）
 */
public class DeviceRegistrationManager {

    private static final String TAG = "DeviceReg";

    /** 自动注册间隔 5 分钟 */
    private static final long AUTO_REG_INTERVAL_MS = 5 * 60 * 1000L;
    /** 自动注册总时长上限 10 分钟 */
    private static final long AUTO_REG_WINDOW_MS = 10 * 60 * 1000L;
    /** 自动注册最大次数 8 次 */
    private static final int MAX_AUTO_REG = 8;
    /** 状态查询间隔 10 秒 */
    private static final long STATUS_CHECK_INTERVAL_MS = 10 * 1000L;

    // ── 状态 ──
    private final Context ctx;
    /**
     * Same preference file the static helpers open by name; the custom_username, expire_time and
     * member_level keys written on activation are exactly what isLicenseValid and
     * isMemberFeatureEnabled read back.
     */
    private final SharedPreferences liveeyeSp;
    /**
     * Network work runs on raw threads and Timer threads, so every callback is posted here to make
     * listeners always run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private String filename;
    /**
     * Chosen once in initDeviceInfo; it is sent as device_id in both the register body and the
     * status query, and it is what devSign signs.
     */
    private String deviceId;
    private String deviceVin;
    private boolean isVinMode;
    /**
     * Sent as both username and device_name; it is the stored custom_username if any, otherwise
     * the VIN or the first 16 characters of deviceId.
     */
    private String defaultUsername;
    /**
     * Becomes true after a 200/201 register reply so that an unrecognized status does not register
     * again; the auto-register task clears it before each retry.
     */
    private boolean isRegistered = false;
    /**
     * Set once a terminal status (activated, active, migrated, expired, rejected, unbound) arrives
     * and never cleared; status queries, registration and both timer tasks return early on it, so
     * this instance then stops talking to the server.
     */
    private boolean statusKnown = false;
    /**
     * Set by the filename_dup and vin_dup register errors and by a rejected status, and never
     * cleared; it blocks registerDevice and makes canAutoRegister false.
     */
    private boolean fatalError = false;
    /**
     * Written on worker and timer threads and read through getLastStatus, hence volatile;
     * "migrated" is recorded as "activated".
     */
    private volatile String lastStatus = "";

    /** 最近一次收到服务器响应时的本地时间戳 */
    public static volatile long lastServerSuccessTime = 0;

    // ── 自动注册 ──
    private int autoRegCount = 0;
    /**
     * Zero until the first retry timer starts and never reset, so the 10-minute window runs from
     * that first start; a retry timer started after the window closes stops on its first tick.
     */
    private long autoRegFirstTime = 0;
    /**
     * Only touched inside the synchronized start/stop methods, which are reached from worker
     * threads and from the timer's own task.
     */
    private Timer autoRegTimer;

    // ── 状态轮询 ──
    private Timer statusPollTimer;

    // ── 回调 ──
    public interface Callback {
        /**
         * type is one of "ok", "warning", "error" or "normal", as used throughout this class.
         */
        void onStatusUpdate(String status, String type);
        void onActivated(String driverName, String expireTime);
        void onPending();
        void onExpired();
        void onRejected();
        /** 解绑状态 */
        void onUnbound();
        void onNetworkError();
    }

    /**
     * Read inside each posted runnable at delivery time, so a listener set after start() still
     * gets later events; while null, events are dropped.
     */
    private Callback callback;

    public DeviceRegistrationManager(Context ctx) {
        this.ctx = ctx;
        this.liveeyeSp = ctx.getSharedPreferences("liveeye", Context.MODE_PRIVATE);
    }

    public void setCallback(Callback cb) { this.callback = cb; }

    // ── 入口 ──

    public void start(String filename) {
        this.filename = filename;
        // Runs on the caller's thread, including the VIN lookup's local HTTP request with 3-second
        // timeouts, and finishes before any server query begins.
        initDeviceInfo();

        String modeHint = isVinMode ? " (VIN模式)" : " (UUID模式)";
        notifyStatus("设备ID: " + deviceId + modeHint, isVinMode ? "ok" : "warning");

        // The query runs on its own thread; registration happens only if the reply's status
        // matches none of the known cases.
        checkServerStatus();
    }

    /** 立即查询服务器状态 */
    public void checkNow() {
        // Does nothing once a terminal status has been seen, because checkServerStatus returns at
        // once on statusKnown.
        checkServerStatus();
    }

    /**
     * Cancels only the two timers; a register thread already running, and the status check it
     * posts 3 seconds later, can still run afterwards.
     */
    public void stop() {
        stopAutoReg();
        stopStatusPoll();
    }

    // ── Getter ──

    public String getDeviceId() { return deviceId; }
    public String getDeviceVin() { return deviceVin; }
    public boolean isVinMode() { return isVinMode; }
    public String getDefaultUsername() { return defaultUsername; }
    public boolean isRegistered() { return isRegistered; }
    public boolean isStatusKnown() { return statusKnown; }
    public String getLastStatus() { return lastStatus; }

    /**
     * 授权状态校验
     * 检查 SP 中 custom_username 是否有效 + expire_time 是否未过期。
     * 字段为空返回 false；到期时间无法解析时视为有效。
     */
    public static boolean isLicenseValid(Context ctx) {
        if (ctx == null) return false;
        SharedPreferences sp = ctx.getSharedPreferences("liveeye", Context.MODE_PRIVATE);
        String username = sp.getString("custom_username", "");
        String expireTime = sp.getString("expire_time", "");
        if (username.isEmpty() || expireTime.isEmpty()) return false;
        try {
            // The stored expiry is parsed as UTC in year-month-day hour:minute:second form;
            // parse(String) ignores text after the seconds and throws if the start doesn't match.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date expDate = sdf.parse(expireTime.trim());
            if (expDate == null) return true;
            return expDate.getTime() > System.currentTimeMillis();
        } catch (Exception e) {
            return true;
        }
    }

    // ═══════ 会员等级 ═══════

    /**
     * 会员功能开关
     *
     * 判定条件（三个条件必须同时满足）：
     * 1. member_level >= 1
     * 2. 授权有效（isLicenseValid）
     * 3. expire_time 距本机当前时间超过一周
     *
     * @param ctx 应用上下文
     * @return true = 会员功能已开通
     */
    public static boolean isMemberFeatureEnabled(Context ctx) {
        if (ctx == null) return false;
        SharedPreferences sp = ctx.getSharedPreferences("liveeye", Context.MODE_PRIVATE);

        // 条件1: member_level >= 1
        int memberLevel = sp.getInt("member_level", 0);
        if (memberLevel < 1) return false;

        // 条件2+3: 授权有效，且 expire_time 距当前超过一周
        if (!isLicenseValid(ctx)) return false;
        // Read again because isLicenseValid returns only a boolean; unlike that method, an
        // unparseable date here yields false.
        String expireTime = sp.getString("expire_time", "");
        if (expireTime.isEmpty()) return false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date expDate = sdf.parse(expireTime.trim());
            if (expDate == null) return false;
            long expMs = expDate.getTime();
            long nowMs = System.currentTimeMillis();
            // Strictly more than seven days: with eight days left, 691,200,000 ms > 604,800,000 ms
            // gives true, while exactly seven days gives false.
            long oneWeekMs = 7L * 24 * 3600 * 1000;
            return (expMs - nowMs) > oneWeekMs;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取当前会员等级
     * @return member_level 值，未设置为 0
     */
    public static int getMemberLevel(Context ctx) {
        if (ctx == null) return 0;
        SharedPreferences sp = ctx.getSharedPreferences("liveeye", Context.MODE_PRIVATE);
        return sp.getInt("member_level", 0);
    }

    /**
     * 显示会员专属功能提示
     */
    public static void showMemberRequiredToast(Context ctx) {
        if (ctx == null) return;
        Toast.makeText(ctx, "该功能为赞赏用户专属，请联系管理员开通", Toast.LENGTH_LONG).show();
    }

    // ═══════════════════════════════════════════
    // 初始化
    // ═══════════════════════════════════════════

    private void initDeviceInfo() {
        // 1. 尝试获取系统VIN
        String systemVin = getSystemVin();
        deviceVin = systemVin;
        if (deviceVin == null || deviceVin.isEmpty()) {
            // Falls back to a 17-character VIN found in the filename passed to start(); a null
            // filename yields null.
            deviceVin = extractVin(filename);
        }
        isVinMode = (deviceVin != null && !deviceVin.isEmpty());

        // 2. 生成/读取本地设备ID（首次运行生成一次，保存到SP和外部存储）
        String androidUuid = liveeyeSp.getString("backup_uuid", "");
        // Read before the branch so that both the restore path and the backfill path below can use
        // it.
        String extId = readExternalDeviceId();

        if (androidUuid.isEmpty()) {
            // SP为空 → 尝试从外部存储恢复（卸载/清除数据后同一台车机恢复同一ID）
            if (extId != null && !extId.isEmpty()) {
                androidUuid = extId;
                Log.i(TAG, "从外部存储恢复设备ID: " + androidUuid);
            } else {
                // 外部存储也没有 → 生成确定性ID（基于ANDROID_ID/硬件序列号）
                String seed = getStableDeviceSeed();
                // The result is "db_" plus the first 16 hex digits of the MD5 of the seed and a
                // fixed suffix, 19 characters in all; an ANDROID_ID or serial seed reproduces the
                // same ID after a data wipe.
                androidUuid = "db_" + md5(seed + "_YOUR_DEVICE_SALT").substring(0, 16);
                Log.i(TAG, "生成确定性设备ID: " + androidUuid + " (seed=" + seed + ")");
            }
            // 持久化到SP + 外部存储
            liveeyeSp.edit().putString("backup_uuid", androidUuid).apply();
            // Stored in both places, so clearing app data alone still lets the next run restore
            // this ID from the file.
            writeExternalDeviceId(androidUuid);
        } else if (extId == null || extId.isEmpty()) {
            // SP有但外部存储没有 → 补备份
            writeExternalDeviceId(androidUuid);
        }

        // 3. device_id 选择: VIN优先，UUID保底
        String existingId = liveeyeSp.getString("device_code", "");
        // A VIN always wins: a stored UUID device_code is replaced by it here. Without a VIN the
        // stored code is kept as it is, even if it was a VIN from an earlier run.
        if (!existingId.isEmpty() && !isVinMode) {
            // UUID模式：保持已注册的ID不变
            deviceId = existingId;
        } else if (isVinMode) {
            // VIN模式：用VIN作为device_id；旧UUID残留→替换为VIN
            deviceId = deviceVin;
            // A VIN is persisted at once, whereas a fresh UUID reaches device_code only after a
            // 200/201 register reply or an activation.
            liveeyeSp.edit().putString("device_code", deviceVin).apply();
            Log.i(TAG, "检测到VIN，替换旧设备ID: " + existingId + " → " + deviceVin);
        } else {
            // 全新设备：用UUID
            deviceId = androidUuid;
        }

        // 4. 默认用户名 = VIN 或 UUID前16位
        String displayName = isVinMode ? deviceVin :
                (deviceId != null && deviceId.length() >= 16) ? deviceId.substring(0, 16) : deviceId;
        String existingUname = liveeyeSp.getString("custom_username", "");
        // A stored name, which may be a driver_name the server sent on activation, takes
        // precedence over the derived display name.
        defaultUsername = existingUname.isEmpty() ? displayName : existingUname;

        // 5. 持久化所有信息
        SharedPreferences.Editor ed = liveeyeSp.edit()
                .putString("backup_uuid", androidUuid)
                .putString("device_vin", deviceVin != null ? deviceVin : "")
                .putBoolean("is_vin_mode", isVinMode);
        // Written only when empty, so a later start never overwrites the name the server assigned
        // on activation.
        if (existingUname.isEmpty()) {
            ed.putString("custom_username", displayName);
        }
        ed.apply();

        Log.i(TAG, "设备初始化: id=" + deviceId + " vin=" + deviceVin +
                " username=" + defaultUsername + " mode=" + (isVinMode ? "VIN" : "UUID") +
                (existingId.isEmpty() ? " (新设备)" : " (已注册)"));
    }

    // ═══════════════════════════════════════════
    // 注册
    // ═══════════════════════════════════════════

    private void registerDevice() {
        // Both guards are checked on the calling thread; a flag set afterwards does not stop a
        // request that has already started.
        if (fatalError) return;
        if (statusKnown) return;

        // Each call gets its own thread; calls from the status reply and from the retry timer are
        // not serialized with each other.
        new Thread(() -> {
            try {
                String server = getServerUrl();
                String apiUrl = server + "/api/device/register";

                StringBuilder json = new StringBuilder();
                json.append("{\"device_id\":\"").append(deviceId).append("\"");
                json.append(",\"vin\":\"").append(deviceVin != null ? deviceVin : "").append("\"");
                // User-editable text goes through escapeJson; the VIN field only ever holds
                // pattern-checked letters and digits or an empty string.
                json.append(",\"username\":\"").append(escapeJson(defaultUsername)).append("\"");
                json.append(",\"device_name\":\"").append(escapeJson(defaultUsername)).append("\"");
                json.append(",\"device_type\":\"").append(isVinMode ? "vin" : "uuid").append("\"");
                json.append(",\"filename\":\"").append(escapeJson(filename != null ? filename : "")).append("\"");
                json.append(",\"app_version\":\"5.2\"");
                json.append(",\"version_note\":\"迪伴APK原生注册\"");
                // The signature is derived from deviceId alone, so it is the same on every request
                // for the same ID.
                json.append(",\"device_sign\":\"").append(devSign(deviceId)).append("\"");
                json.append("}");

                URL url = new URL(apiUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                os.write(json.toString().getBytes(StandardCharsets.UTF_8));
                os.flush();
                os.close();

                int code = conn.getResponseCode();
                String resp = readStream(conn);

                // Both codes count as registered and store device_code; 201 is also treated as
                // "newly pending", which starts the 10-second poll, and in both cases a status
                // check is posted 3 seconds later.
                if (code == 200 || code == 201) {
                    lastServerSuccessTime = System.currentTimeMillis();
                    isRegistered = true;
                    // 持久化 device_code
                    liveeyeSp.edit().putString("device_code", deviceId).apply();

                    Log.i(TAG, "注册成功(" + code + "): " + resp);

                    if (code == 201) {
                        lastStatus = "pending";
                        notifyStatus("⏳ 已上报成功，等待管理员审核...", "warning");
                        startStatusPoll();
                    }
                    // 注册后3秒查询状态
                    handler.postDelayed(this::checkServerStatus, 3000);

                } else if (code == 400 || code == 409) {
                    lastServerSuccessTime = System.currentTimeMillis();
                    Log.w(TAG, "注册返回 " + code + ": " + resp);
                    // The body is parsed for a machine-readable code; only some of those codes
                    // stop the retry timer.
                    handleRegisterError(code, resp);

                } else if (code == 429) {
                    // Only reports the rejection; a running retry timer keeps its schedule.
                    lastServerSuccessTime = System.currentTimeMillis();
                    notifyStatus("请求太频繁，请等待几分钟后再试", "error");
                } else {
                    lastServerSuccessTime = System.currentTimeMillis();
                    notifyStatus("上报失败(" + code + ")，请稍后重试", "error");
                }

                // Not reached when an exception is thrown above; that path only logs and reports
                // the network error.
                conn.disconnect();
            } catch (Exception e) {
                Log.w(TAG, "注册异常: " + e.getMessage());
                notifyStatus("无法连接服务器，请检查网络", "error");
                // Reported twice: first as a status line, then as onNetworkError.
                notifyNetworkError();
            }
        }).start();
    }

    private void handleRegisterError(int code, String resp) {
        try {
            JSONObject j = new JSONObject(resp);
            // This is the JSON "code" field from the body, not the HTTP status.
            String error = j.optString("code", "");

            // Duplicate filename and duplicate VIN are final: retries stop and fatalError blocks
            // further registerDevice calls. ip_blocked and any other code leave the retry timer
            // running.
            if ("filename_dup".equals(error)) {
                fatalError = true;
                stopAutoReg();
                String conflictName = j.optString("conflict_username", defaultUsername);
                notifyStatus("用户名 [" + conflictName + "] 已被占用，请修改用户名或使用「ID迁移」", "error");
            } else if ("vin_dup".equals(error)) {
                fatalError = true;
                stopAutoReg();
                notifyStatus("该VIN已被注册，请联系管理员", "error");
            } else if ("ip_blocked".equals(error)) {
                notifyStatus(j.optString("error", "IP被限制"), "error");
            } else {
                notifyStatus("上报失败: " + j.optString("error", "未知错误"), "error");
            }
        } catch (Exception e) {
            // A body that is not JSON ends here, including the empty string readStream returns for
            // an error reply without a body.
            notifyStatus("上报失败(" + code + ")", "error");
        }
    }

    // ═══════════════════════════════════════════
    // 状态查询
    // ═══════════════════════════════════════════

    private void checkServerStatus() {
        if (statusKnown) return;

        new Thread(() -> {
            try {
                String server = getServerUrl();
                // The ID is URL-encoded because a filename-derived or restored ID is not
                // guaranteed to be query-safe.
                String encId = URLEncoder.encode(deviceId, "UTF-8");
                String apiUrl = server + "/api/device/status?device_id=" + encId;

                URL url = new URL(apiUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                int code = conn.getResponseCode();
                if (code == 200) {
                    lastServerSuccessTime = System.currentTimeMillis();
                    String resp = readStream(conn);
                    JSONObject j = new JSONObject(resp);
                    // Lower-cased, so "ACTIVE" or "Pending" match the cases below; a missing field
                    // becomes "unknown", which lands in the default branch.
                    String status = j.optString("status", "unknown").toLowerCase();
                    // Name fallback chain: driver_name, then device_name, then the local
                    // defaultUsername.
                    String driverName = j.optString("driver_name",
                            j.optString("device_name", defaultUsername));
                    String expireTime = j.optString("expire_time", "");
                    int memberLevel = j.optInt("member_level", 0);
                    Log.i(TAG, "状态查询: " + status + " driver=" + driverName);

                    switch (status) {
                        case "activated":
                        case "active":
                            lastStatus = "activated";
                            // Set before the timers are cancelled, so a timer task that is already
                            // running finds it and returns without another request.
                            statusKnown = true;
                            stopAutoReg();
                            stopStatusPoll();
                            // 存 device_code + username
                            liveeyeSp.edit()
                                    .putString("device_code", deviceId)
                                    .putString("custom_username", driverName)
                                    .putString("expire_time", expireTime)
                                    .putInt("member_level", memberLevel)
                                    .apply();
                            notifyActivated(driverName, expireTime);
                            break;

                        // Repeats on every poll tick; startStatusPoll returns early when a poll
                        // already exists, so only one timer runs.
                        case "pending":
                            lastStatus = "pending";
                            notifyStatus("⏳ 等待管理员审核中...", "warning");
                            startStatusPoll();
                            break;

                        // Unlike activation, no preferences are written, so the stored expire_time
                        // stays unchanged and isLicenseValid judges it alone.
                        case "expired":
                            lastStatus = "expired";
                            statusKnown = true;
                            stopAutoReg();
                            stopStatusPoll();
                            handler.post(() -> {
                                if (callback != null) callback.onExpired();
                            });
                            break;

                        case "rejected":
                            lastStatus = "rejected";
                            statusKnown = true;
                            // Also sets fatalError, so neither a later checkNow nor a retry tick
                            // can register again.
                            fatalError = true;
                            stopAutoReg();
                            stopStatusPoll();
                            handler.post(() -> {
                                if (callback != null) callback.onRejected();
                            });
                            break;

                        case "unbound":
                            lastStatus = "unbound";
                            statusKnown = true;
                            stopAutoReg();
                            stopStatusPoll();
                            handler.post(() -> {
                                if (callback != null) callback.onUnbound();
                            });
                            break;

                        // Stored and reported like activation, plus a migrated_done flag;
                        // lastStatus shows "activated", not "migrated".
                        case "migrated":
                            // 迁移成功→相当于 activated
                            lastStatus = "activated";
                            statusKnown = true;
                            stopAutoReg();
                            stopStatusPoll();
                            liveeyeSp.edit()
                                    .putString("device_code", deviceId)
                                    .putString("custom_username", driverName)
                                    .putString("expire_time", expireTime)
                                    .putInt("member_level", memberLevel)
                                    .putBoolean("migrated_done", true)
                                    .apply();
                            notifyActivated(driverName, expireTime);
                            break;

                        default:
                            // 未注册 → 自动注册
                            if (!isRegistered) {
                                // Runs only while isRegistered is false, so the status check
                                // posted 3 seconds after a successful register does not register a
                                // second time; the retry timer is started alongside.
                                registerDevice();
                                startAutoRegister();
                            }
                            break;
                    }
                } else {
                    // A non-200 reply gets no callback and no retry of its own; only a poll timer
                    // that is already running will ask again.
                    lastServerSuccessTime = System.currentTimeMillis();
                    Log.w(TAG, "状态查询失败: " + code);
                }

                conn.disconnect();
            } catch (Exception e) {
                Log.w(TAG, "状态查询异常: " + e.getMessage());
                // Covers connection failure, timeouts and a 200 reply whose body is not JSON
                // alike.
                notifyNetworkError();
            }
        }).start();
    }

    // ═══════════════════════════════════════════
    // 自动注册（每5分钟一次，最多8次，首次自动注册起10分钟内）
    // ═══════════════════════════════════════════

    private synchronized void startAutoRegister() {
        // Only one retry timer exists at a time; repeated unknown-status replies do not stack
        // timers.
        if (autoRegTimer != null) return;
        if (autoRegFirstTime == 0) autoRegFirstTime = System.currentTimeMillis();

        // A daemon timer, so it never keeps the process alive; the first tick comes a full
        // interval after scheduling.
        autoRegTimer = new Timer("AutoReg", true);
        autoRegTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (statusKnown) { stopAutoReg(); return; }

                // With a 5-minute period and a 10-minute window, ticks fall at about 5 and 10
                // minutes after start. The second tick passes only if it arrives at or before
                // exactly 10 minutes, so in practice the window, not the 8-attempt cap, ends
                // retries.
                if (!canAutoRegister()) {
                    // 时间窗口到了，或者已满8次 → 停止自动注册
                    stopAutoReg();
                    // Tells the user which limit ended the retries: the attempt cap or the time
                    // window.
                    if (autoRegCount >= MAX_AUTO_REG) {
                        notifyStatus("自动重试已完成 " + MAX_AUTO_REG + " 次，请手动激活",
                                "warning");
                    } else {
                        notifyStatus("已过10分钟，请手动点击重新激活", "warning");
                    }
                    return;
                }

                // Clearing it makes the status check that follows this attempt able to trigger the
                // default-branch registration again.
                isRegistered = false;
                autoRegCount++;
                notifyStatus("📤 自动上报第 " + autoRegCount + "/" + MAX_AUTO_REG + " 次...",
                        "normal");
                registerDevice();
            }
        }, AUTO_REG_INTERVAL_MS, AUTO_REG_INTERVAL_MS);
    }

    private boolean canAutoRegister() {
        if (fatalError) return false;
        if (autoRegFirstTime == 0) return true; // 还没开始过
        // 首次自动注册起10分钟内
        if (System.currentTimeMillis() - autoRegFirstTime > AUTO_REG_WINDOW_MS) return false;
        // 已满8次
        if (autoRegCount >= MAX_AUTO_REG) return false;
        return true;
    }

    /**
     * Also called from inside the timer's own task; Timer.cancel there lets the current run finish
     * and prevents any further runs.
     */
    private synchronized void stopAutoReg() {
        if (autoRegTimer != null) {
            autoRegTimer.cancel();
            autoRegTimer = null;
        }
    }

    // ═══════════════════════════════════════════
    // 状态轮询（每10秒查一次）
    // ═══════════════════════════════════════════

    private synchronized void startStatusPoll() {
        if (statusPollTimer != null) return;
        // A daemon timer whose first tick comes 10 seconds after it is started.
        statusPollTimer = new Timer("StatusPoll", true);
        statusPollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (statusKnown) { stopStatusPoll(); return; }
                // Each tick starts a new query thread; with 10-second connect and read timeouts, a
                // slow reply can still be in flight when the next tick fires.
                checkServerStatus();
            }
        }, STATUS_CHECK_INTERVAL_MS, STATUS_CHECK_INTERVAL_MS);
    }

    private synchronized void stopStatusPoll() {
        if (statusPollTimer != null) {
            statusPollTimer.cancel();
            statusPollTimer = null;
        }
    }

    // ═══════════════════════════════════════════
    // 回调通知
    // ═══════════════════════════════════════════

    private void notifyActivated(String driverName, String expireTime) {
        notifyStatus("✅ 已激活！账号: " + driverName, "ok");
        // The panel service is notified in the same main-thread runnable, even when no callback is
        // set.
        handler.post(() -> {
            if (callback != null) callback.onActivated(driverName, expireTime);
            NativePanelService.notifyActivated(driverName, expireTime);
        });
    }

    /**
     * msg and type are captured when posted, so the order of delivery follows the order of the
     * calls.
     */
    private void notifyStatus(String msg, String type) {
        handler.post(() -> {
            if (callback != null) callback.onStatusUpdate(msg, type);
        });
    }

    private void notifyNetworkError() {
        handler.post(() -> {
            if (callback != null) callback.onNetworkError();
        });
    }

    // ═══════════════════════════════════════════
    // 工具方法
    // ═══════════════════════════════════════════

    private String getServerUrl() {
        // The stored URL may point at a WebSocket endpoint; the steps below turn it into an HTTP
        // base.
        String base = liveeyeSp.getString("server_url", "https://server.example");
        // 确保不是 /api/liveeye 路径
        if (base.contains("/api/liveeye")) {
            // Everything from the first "/api/liveeye" onward is cut off, so a stored value of a
            // host followed by "/api/liveeye/ws" becomes just that host.
            base = base.substring(0, base.indexOf("/api/liveeye"));
        }
        // WebSocket 地址无法用于 HTTP API：将 wss:// / ws:// 转换为 https:// / http://
        base = base.replace("wss://", "https://").replace("ws://", "http://");
        // Covers a stored value that began with "/api/liveeye" and is therefore empty after the
        // cut.
        if (base.isEmpty()) base = "https://server.example";
        return base;
    }

    /**
     * 获取系统VIN
     *
     * 优先级：
     * 0. 本地缓存
     * 1. DeviceIdUtils 静态方法
     * 2. SystemProperties 单个属性（ro.vehicle.vin 等）
     * 3. Diplus 本地HTTP API（127.0.0.1:8988 /get?v=VIN码）
     * 4. 返回 null（走UUID保底）
     */
    private String getSystemVin() {
        // 0. 优先本地缓存
        String cached = liveeyeSp.getString("system_vin", "");
        // Only values that passed the VIN pattern are ever cached, so a hit is returned as it is,
        // with no further check.
        if (!cached.isEmpty()) return cached;

        // 1. DeviceIdUtils 静态方法（反射调用）
        try {
            // Looked up by reflection; if the class or method is missing, the failure is logged
            // and the next source is tried.
            Class<?> clazz = Class.forName("com.rensaria.launcher.DeviceIdUtils");
            java.lang.reflect.Method m = clazz.getMethod("getDeviceUniqueId");
            String vin = (String) m.invoke(null);
            // Exactly 17 characters from digits and upper-case letters without I, O and Q, the
            // standard VIN alphabet; the same pattern is used at every source.
            if (vin != null && !vin.isEmpty() && vin.matches("[A-HJ-NPR-Z0-9]{17}")) {
                liveeyeSp.edit().putString("system_vin", vin).apply();
                Log.i(TAG, "从DeviceIdUtils读取VIN: " + vin);
                return vin.toUpperCase();
            }
        } catch (Exception e) {
            Log.w(TAG, "DeviceIdUtils不可用: " + e.getMessage());
        }

        // 2. SystemProperties 单个属性扫描
        try {
            Class<?> sysProp = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method get = sysProp.getMethod("get", String.class, String.class);
            // Keys are tried in order and the first non-empty value is kept; if that value fails
            // the pattern, the remaining keys are never consulted.
            String val = (String) get.invoke(null, "ro.vehicle.vin", "");
            if (val.isEmpty()) val = (String) get.invoke(null, "persist.sys.vehicle.vin", "");
            if (val.isEmpty()) val = (String) get.invoke(null, "ro.vin", "");
            if (val.isEmpty()) val = (String) get.invoke(null, "sys.vin", "");
            if (val != null && !val.isEmpty() && val.matches("[A-HJ-NPR-Z0-9]{17}")) {
                liveeyeSp.edit().putString("system_vin", val).apply();
                Log.i(TAG, "从系统属性读取VIN: " + val);
                return val.toUpperCase();
            }
        } catch (Exception e) {
            Log.w(TAG, "读取系统VIN属性失败: " + e.getMessage());
        }

        // 3. Diplus 本地HTTP API
        try {
            // A local HTTP request with 3-second timeouts; only the first line of the body is
            // taken as the VIN.
            URL url = new URL("http://127.0.0.1:8988/get?v=VIN码");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            if (conn.getResponseCode() == 200) {
                BufferedReader r = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                String val = r.readLine();
                r.close();
                conn.disconnect();
                if (val != null && val.matches("[A-HJ-NPR-Z0-9]{17}")) {
                    liveeyeSp.edit().putString("system_vin", val).apply();
                    Log.i(TAG, "从Diplus读取VIN: " + val);
                    return val.toUpperCase();
                }
            }
            conn.disconnect();
        } catch (Exception e) {
            Log.w(TAG, "从Diplus读取VIN失败: " + e.getMessage());
        }

        // A null result lets initDeviceInfo try the filename next, and UUID mode follows if that
        // also fails.
        return null;
    }

    /** 从文件名提取VIN（17位合法VIN码） */
    private static String extractVin(String filename) {
        if (filename == null) return null;
        // Only the last extension is removed: "a.tar.gz" becomes "a.tar".
        String name = filename.replaceAll("\\.[^.]+$", "");
        // Succeeds only when the whole remaining name is an upper-case VIN.
        if (name.matches("[A-HJ-NPR-Z0-9]{17}")) return name.toUpperCase();
        // Otherwise the name is upper-cased and scanned for the leftmost run of 17 valid
        // characters; a longer run of 20 valid characters yields its first 17.
        Matcher m = Pattern.compile("[A-HJ-NPR-Z0-9]{17}").matcher(name.toUpperCase());
        if (m.find()) return m.group();
        return null;
    }

    /** 设备签名 MD5(deviceId + 签名盐) */
    private static String devSign(String deviceId) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Lower-case 32-character hex; any failure yields an empty string, which is still sent
            // as device_sign.
            byte[] data = md.digest((deviceId + "YOUR_SIGN_SALT").getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Masking with 0xff keeps negative bytes as 00–ff, so every byte gives exactly two hex
            // digits.
            for (byte b : data) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static String readStream(HttpURLConnection conn) throws Exception {
        // Error codes (400 and above) are read from the error stream, so a 409 body with its JSON
        // code reaches handleRegisterError.
        InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        // An error reply with no body has no error stream; it reads as an empty body.
        if (in == null) return "";
        // Lines are joined with no separator, which JSON parsing tolerates but which removes line
        // breaks from plain-text bodies.
        BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) sb.append(line);
        br.close();
        return sb.toString();
    }

    private static String escapeJson(String s) {
        if (s == null) return "";
        // The backslash is replaced first so the backslashes added by the later replacements are
        // not doubled.
        return s.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    // ═══════════════════════════════════════════
    // 外部存储设备ID备份
    // ═══════════════════════════════════════════

    /** 外部存储备份路径：<外部存储>/rensaria/device_id.txt */
    private String readExternalDeviceId() {
        try {
            File file = new File(
                    Environment.getExternalStorageDirectory(), "rensaria/device_id.txt");
            // Returns null when the file is absent; a present but empty file gives null as well,
            // because readLine returns null for it.
            if (!file.exists()) return null;
            BufferedReader br = new BufferedReader(new FileReader(file));
            String id = br.readLine();
            br.close();
            // Only the first line is used, and it is trimmed, which keeps the value written by
            // writeExternalDeviceId as it was.
            return id != null ? id.trim() : null;
        } catch (Exception e) {
            // 读失败不传播到注册流程，走 SP fallback
            return null;
        }
    }

    private void writeExternalDeviceId(String id) {
        try {
            File dir = new File(
                    Environment.getExternalStorageDirectory(), "rensaria");
            // The result of mkdirs is not checked; if the folder could not be made, the FileWriter
            // throws and the catch below logs it.
            if (!dir.exists()) dir.mkdirs();
            File file = new File(dir, "device_id.txt");
            // false means overwrite, so the file always holds exactly the latest ID with no
            // trailing newline.
            FileWriter fw = new FileWriter(file, false);
            fw.write(id);
            fw.flush();
            fw.close();
            Log.i(TAG, "设备ID已备份到外部存储: " + file.getAbsolutePath());
        } catch (Exception e) {
            // 写失败不传播到注册流程
            Log.w(TAG, "备份设备ID到外部存储失败: " + e.getMessage());
        }
    }

    /**
     * 获取设备种子。
     * 优先 ANDROID_ID → 硬件序列号 → 外部存储中以 "seed_" 开头的内容 → 当前时间戳（兜底）。
     */
    private String getStableDeviceSeed() {
        String seed;
        // 1. ANDROID_ID（排除已知的无效值）
        try {
            String aid = Settings.Secure.getString(
                    ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null or empty ANDROID_ID and one fixed value are skipped, and the hardware serial
            // is tried instead.
            if (aid != null && !aid.isEmpty() && !"9774d56d682e549c".equals(aid)) {
                seed = "aid_" + aid;
                return seed;
            }
        } catch (Exception e) { /* ignore */ }

        // 2. 硬件序列号 Build.SERIAL
        try {
            String serial = Build.SERIAL;
            // A serial of "unknown" in any letter case is treated as absent.
            if (serial != null && !serial.isEmpty() && !"unknown".equalsIgnoreCase(serial)) {
                seed = "ser_" + serial;
                return seed;
            }
        } catch (Exception e) { /* ignore */ }

        // 3. 尝试从外部存储读取种子
        String extSeed = readExternalDeviceId();
        if (extSeed != null && extSeed.startsWith("seed_")) {
            return extSeed;
        }

        // 4. 兜底：时间戳种子
        seed = "tm_" + System.currentTimeMillis();
        // A time-based seed differs on every call, so this ID survives only through the preference
        // entry and the external file written right after it.
        return seed;
    }

    /** MD5(input) → 32位hex */
    private static String md5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] data = md.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : data) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            // Falls back to the decimal hashCode string.
            return String.valueOf(input.hashCode());
        }
    }
}
