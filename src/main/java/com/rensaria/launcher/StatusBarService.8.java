package com.rensaria.launcher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.style.ReplacementSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * 悬浮状态栏 Service —— 车辆数据状态栏。
 */
public class StatusBarService extends Service {

    // ══════════════════════════════════════════════════════════════
    // 静态变量
    // ══════════════════════════════════════════════════════════════
    
    /** GNSS 海拔缓存（m）— NaN 表示未获取 */
    private static volatile double sbCachedAltitude = Double.NaN;
    
    /** GNSS 海拔缓存时间（ms） */
    private static volatile long sbAltitudeTime = 0;
    
    /** 是否正在请求定位（避免重复请求） */
    private static volatile boolean sbRequestingLocation = false;
    
    /** 状态栏专用 GPS 线程（懒加载） */
    private static HandlerThread sbGpsThread;
    
    /** 状态栏专用 GPS Handler（懒加载） */
    private static Handler sbGpsHandler;


    // ══════════════════════════════════════════════════════════════
    // 数据请求方法（LOC 区域）
    // ══════════════════════════════════════════════════════════════

    /**
     * 更新位置项（LOC - Location）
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
                // "位置" is read as "lng,lat": "113.9,22.5" gives lng 113.9 and lat 22.5. Any parts
                // after the second are ignored.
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
            // Exactly 0,0 is treated as no fix and shows "--". A single zero coordinate still
            // passes.
            if (lng == 0.0 && lat == 0.0) {
                tv.setText((icon.isEmpty() ? "" : icon + " ") + "--" + suffix);
                return;
            }
        } catch (NumberFormatException e) {
            // Unparseable values are shown raw in lat,lng order and are never geocoded.
            tv.setText((icon.isEmpty() ? "" : icon + " ") + latStr + "," + lngStr + suffix);
            return;
        }

        // 检查缓存（60 秒内且同一坐标）
        final String lng = lngStr.trim();
        final String lat = latStr.trim();
        String currentCoords = lng + "," + lat;
        long now = System.currentTimeMillis();
        // A cache hit needs the same coordinate string, an age under 60 s and non-empty text. The
        // comparison is textual, so "22.50" and "22.5" count as different coordinates and trigger
        // a new lookup.
        if (currentCoords.equals(lastGeoCoords) && (now - lastGeoTime) < 60000 && !cachedLocationText.isEmpty()) {
            tv.setText((icon.isEmpty() ? "" : icon + " ") + cachedLocationText + suffix);
            return;
        }

        // 显示经纬度 + 后台反向地理编码
        tv.setText((icon.isEmpty() ? "" : icon + " ") + lat + "," + lng + suffix);
        final TextView fTv = tv;
        final String fIcon = icon;
        final String fSuffix = suffix;
        final String fLng = lng;
        final String fLat = lat;
        final String coords = currentCoords;

        // 异步反向地理编码
        new Thread(() -> resolveLocation(fLng, fLat, coords, fTv, fIcon, fSuffix)).start();
    }

    /**
     * 解析位置地址（在后台线程执行）
     */
    private void resolveLocation(final String fLng, final String fLat, 
            final String coords, final TextView fTv, final String fIcon, final String fSuffix) {
        try {
            String address = reverseGeocode(fLng, fLat);
            if (address != null && !address.isEmpty()) {
                // The cache is written on the worker thread and read on the caller's thread. Only
                // the view update is posted to the main looper.
                cachedLocationText = address;
                lastGeoCoords = coords;
                lastGeoTime = System.currentTimeMillis();
                final String locText = address;
                handler.post(() -> fTv.setText((fIcon.isEmpty() ? "" : fIcon + " ") + locText + fSuffix));
            } else {
                // Nominatim 返回空，尝试高德
                String amapResult = reverseGeocodeAmap(fLng, fLat);
                if (amapResult != null && !amapResult.isEmpty()) {
                    cachedLocationText = amapResult;
                    lastGeoCoords = coords;
                    lastGeoTime = System.currentTimeMillis();
                    final String locText2 = amapResult;
                    handler.post(() -> fTv.setText((fIcon.isEmpty() ? "" : fIcon + " ") + locText2 + fSuffix));
                }
            }
        } catch (Exception e) {
            // On failure the cache is left untouched and the raw coordinates stay on screen, so
            // the next update retries.
            Log.w("StatusBar", "反向地理编码失败: " + e.getMessage());
        }
    }

    /**
     * Nominatim（OpenStreetMap）反向地理编码
     * 无需 Key
     */
    private String reverseGeocode(String lng, String lat) {
        HttpURLConnection conn = null;
        try {
            // The coordinates go in unencoded. They reach here only after parsing as doubles in
            // updateLocationItem.
            String urlStr = "https://nominatim.openstreetmap.org/reverse?" +
                    "format=json&lat=" + lat + "&lon=" + lng +
                    "&zoom=18&addressdetails=1&accept-language=zh-CN";
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Nominatim expects an identifying User-Agent, so do not drop this header.
            conn.setRequestProperty("User-Agent", "RensaRiaStatusBar/1.0");
            // Each service can hold the worker thread for about 5 s to connect plus 5 s per read.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            // Any non-200 status falls through to null, which triggers the fallback.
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
                    // Reached only when display_name is empty. Keys run from broad to narrow, and
                    // missing ones are skipped.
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
            Log.w("StatusBar", "Nominatim 请求失败: " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
        return null;
    }

    /**
     * 高德地图反向地理编码（备用）
     */
    private String reverseGeocodeAmap(String lng, String lat) {
        HttpURLConnection conn = null;
        try {
            String key = "YOUR_AMAP_KEY";
            // This service takes lng,lat in one parameter, so the order matters here.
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
                // Only status "1" is accepted. Any other status yields null even with HTTP 200.
                if ("1".equals(json.optString("status"))) {
                    JSONObject regeocode = json.optJSONObject("regeocode");
                    if (regeocode != null) {
                        String formatted = regeocode.optString("formatted_address", "");
                        if (!formatted.isEmpty()) return formatted;
                    }
                }
            }
        } catch (Exception e) {
            Log.w("StatusBar", "高德逆地理编码失败: " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
        return null;
    }

    /**
     * 判断状态是否为"开启"
     */
    private boolean isStatusOn(String val) {
        // Null or empty counts as off.
        if (val == null || val.isEmpty()) return false;
        String v = val.trim().toLowerCase();
        // Matching is done after trim and lowercasing, so " TRUE " counts. The Chinese markers
        // match anywhere in the string.
        return v.equals("1") || v.equals("on") || v.equals("true")
                || v.contains("开") || v.contains("连接") || v.contains("已连");
    }

    // ══════════════════════════════════════════════════════════════
    // 私有成员变量
    // ══════════════════════════════════════════════════════════════

    private LinearLayout container;
    /**
     * Bound to the main looper so that worker threads can post view updates through it.
     */
    private final Handler handler = new android.os.Handler(Looper.getMainLooper());
    private DiplusBridge diplusBridge;
    // 位置反向地理编码缓存
    private String cachedLocationText = "";
    private String lastGeoCoords = "";
    private long lastGeoTime = 0;

    // ══════════════════════════════════════════════════════════════
    // 工具方法
    // ══════════════════════════════════════════════════════════════

    /**
     * 通过 DiplusBridge 同步获取值
     * @param name 键名
     * @return 对应的字符串值，无值时为空串
     */
    private String fetchValSync(String name) {
        // Before the bridge is set every key reads as "", so callers show "--". Null and empty
        // values both collapse to "".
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
            // Rounded to whole metres: 123.6 becomes "124".
            return String.valueOf(Math.round(sbCachedAltitude));
        }
        
        // 尝试获取位置
        try {
            android.location.LocationManager lm = (android.location.LocationManager) 
                    this.getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                String[] providers = {
                    android.location.LocationManager.GPS_PROVIDER,
                    android.location.LocationManager.PASSIVE_PROVIDER,
                    android.location.LocationManager.NETWORK_PROVIDER
                };
                
                for (String provider : providers) {
                    try {
                        android.location.Location loc = lm.getLastKnownLocation(provider);
                        // Only positive altitudes from last-known fixes are accepted here,
                        // although the single-update callback below accepts any altitude.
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
                        // The thread and handler are static, so they are created once and shared
                        // by every instance of the service.
                        if (sbGpsThread == null) {
                            sbGpsThread = new HandlerThread("GpsAltStatusBar");
                            sbGpsThread.start();
                            sbGpsHandler = new Handler(sbGpsThread.getLooper());
                        }
                        // The result arrives later on the GPS thread. This call returns the stale
                        // cache or "", and a call within the next 30 s sees the new value.
                        lm.requestSingleUpdate(android.location.LocationManager.GPS_PROVIDER,
                            new android.location.LocationListener() {
                                @Override
                                public void onLocationChanged(android.location.Location location) {
                                    if (location != null && location.hasAltitude()) {
                                        sbCachedAltitude = location.getAltitude();
                                        sbAltitudeTime = System.currentTimeMillis();
                                        Log.i("StatusBar", "GNSS 海拔获取成功: " + sbCachedAltitude + "m");
                                    }
                                    sbRequestingLocation = false;
                                }
                                @Override public void onStatusChanged(String provider, int status, android.os.Bundle extras) {}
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

        // A cached value older than 30 s is still preferred over an empty string.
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
        try {
            // SystemProperties is reached by reflection. The bluetooth name is tried first, then
            // the default name, and "" is returned if both are empty or the lookup throws.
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
        if (container == null) return null;
        return findViewByTagInGroup(container, tag);
    }

    /**
     * 在视图树中递归查找（DFS）
     * @param group 父视图组
     * @param tag 标签
     * @return TextView 或 null
     */
    private TextView findViewByTagInGroup(android.view.ViewGroup group, String tag) {
        for (int i = 0; i < group.getChildCount(); i++) {
            android.view.View v = group.getChildAt(i);
            // The tag must equal the String. A matching view that is not a TextView is skipped,
            // but its children are still searched. The first match in child order wins.
            if (tag.equals(v.getTag()) && v instanceof TextView) {
                return (TextView) v;
            }
            if (v instanceof android.view.ViewGroup) {
                TextView found = findViewByTagInGroup((android.view.ViewGroup) v, tag);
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
    private void fetchVal(String name, java.util.function.Consumer<String> callback, 
            final TextView tv, final String icon, final String suffix) {
        // The callback runs synchronously and only ever receives a non-empty value. Otherwise "--"
        // is shown.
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
        // The result is truncated: at density 1.5, dp(5) is 7.5, which becomes 7 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    // ══════════════════════════════════════════════════════════════
    // 前台通知
    // ══════════════════════════════════════════════════════════════

    private void createNotificationChannel() {
        // Channels exist only from API 26. The id must match the one used in buildNotification.
        // LOW importance posts without sound.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("status_bar_channel",
                    "迪伴状态栏", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("车辆状态栏悬浮窗");
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(this, "status_bar_channel");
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
    // 快速设置分类
    // ══════════════════════════════════════════════════════════════

    private static class QsCategory {
        LinearLayout container;
        List<View> tiles = new ArrayList<>();
        boolean expanded = true;
        String name;
        String icon;

        QsCategory(String name, String icon) {
            this.name = name;
            this.icon = icon;
        }
    }

    // ══════════════════════════════════════════════════════════════
    // 进度条 Span
    // ══════════════════════════════════════════════════════════════

    private static class PillProgressBarSpan extends ReplacementSpan {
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
            // Uses the system density because this static span has no Context. At density 2 the
            // width is 48·2 + 8·2 = 112 px, which leaves 4 dp on each side.
            float density = Resources.getSystem().getDisplayMetrics().density;
            return (int) (BAR_WIDTH_DP * density + 8 * density);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end,
                         float x, int top, int y, int bottom, Paint paint) {
            float density = Resources.getSystem().getDisplayMetrics().density;
            int barW = (int) (BAR_WIDTH_DP * density);
            int barH = (int) (BAR_HEIGHT_DP * density);
            // A radius of half the height gives the bar pill-shaped ends.
            int r = barH / 2;

            float left = x + 4 * density;
            float right = left + barW;
            // The bar's bottom edge sits 2 dp above the font descent below the baseline.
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
    // 滑块接口
    // ══════════════════════════════════════════════════════════════

    /**
     * 垂直滑块回调接口
     */
    interface VSliderListener {
        /**
         * The slider passes fromUser as true on every touch-driven update.
         */
        void onProgress(int progress, boolean fromUser);
        void onStop(int progress);
    }

    // ══════════════════════════════════════════════════════════════
    // 自定义 View 类
    // ══════════════════════════════════════════════════════════════

    /**
     * 垂直滑块：底轨 + 自底向上的进度填充 + 圆形滑块
     */
    private class VerticalSlider extends View {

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
            // The starting value is clamped into [min, max].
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

        void setValue(int v) {
            // Programmatic changes are clamped and redrawn but do not notify the listener.
            int nv = Math.max(sMin, Math.min(sMax, v));
            if (nv != sValue) { sValue = nv; invalidate(); }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            float cx = w / 2f;
            // The track is inset by the thumb radius at both ends, so the circle never clips at
            // the view edges.
            float yTop = thumbR;
            float yBot = h - thumbR;
            float usable = yBot - yTop;
            if (usable <= 0) return;

            // When max ≤ min the ratio is 0, which avoids dividing by zero and pins the thumb to
            // the bottom.
            float ratio = (sMax > sMin) ? (float)(sValue - sMin) / (sMax - sMin) : 0f;
            // Example with height 200 and thumbR 20: yTop 20, yBot 180, usable 160. Value 25 in
            // 0..100 puts the thumb at 180 − 0.25·160 = 140.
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
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops a scrolling parent from taking over the drag. It is released on up or
                    // cancel.
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    updateByY(e.getY());
                    return true;
                case MotionEvent.ACTION_MOVE:
                    updateByY(e.getY());
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                    // Fires on cancel as well as up, always with the last value.
                    if (listener != null) listener.onStop(sValue);
                    return true;
            }
            return super.onTouchEvent(e);
        }

        /** 根据 Y 坐标更新滑块位置 */
        private void updateByY(float y) {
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
            // Fires on every down and move, even when the value is unchanged.
            if (listener != null) listener.onProgress(sValue, true);
        }
    }
}
