package com.rensaria.launcher;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatusBarService extends Service {

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to index 0 and Saturday (7) to
     * index 6.
     */
    private static final String[] WEEK_DAYS = {"日","一","二","三","四","五","六"};

    private WindowManager windowManager;
    private LinearLayout container;
    private View settingsPopup;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable updater;

    // ── 行程统计（仅通过档位计时）──
    private long tripStartTime = 0L;
    /**
     * -1 marks an unknown start odometer; calcTripDist returns 0 while this is not positive.
     */
    private float tripStartOdo = -1f;     // 开始行程时的初始累计里程
    private float curOdo = 0f;            // 当前累计里程（直接读取，不在此计算）
    private boolean isDriving = false;    // 档位看门狗状态
    private String lastGear = "P";        // 上次档位
    private long tripElapsedMs = 0L;     // 有效行驶累计时间
    private long tripLastDriveStart = 0; // 本次 D/R 开始时间戳
    private float tripFinalDist = 0f;    // 停车时捕获的最终行驶距离(km)

    private boolean activated = false;
    private boolean isDarkTheme = true;
    private void sendDiplusCmd(final String cmd) {
        new Thread(() -> {
            try {
                String urlStr = "http://127.0.0.1:8988/api/sendCmd?cmd="
                    + URLEncoder.encode(cmd, "UTF-8");
                HttpURLConnection conn = (HttpURLConnection)
                    new URL(urlStr).openConnection();
                // Each request is limited to about 2 s to connect and 2 s to read, on its own
                // thread.
                conn.setConnectTimeout(2000);
                conn.setReadTimeout(2000);
                // Reading the response code makes the request actually go out. The body is not
                // read, and failures are only logged.
                conn.getResponseCode();
                conn.disconnect();
            } catch (Exception e) {
                Log.w("StatusBar", "指令失败: " + cmd + " " + e.getMessage());
            }
        }).start();
    }


    private TextView makeDebugBtn(String text, String colorHex) {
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
        if (settingsPopup != null && windowManager != null) {
            // Removal errors are ignored so the field is still cleared if the view is already
            // detached.
            try { windowManager.removeView(settingsPopup); } catch (Exception ignored) {}
            settingsPopup = null;
        }
    }

    // ==========================================
    // ★ 刷新调度
    // ==========================================

    private void startUpdater() {
        updater = new Runnable() {
            @Override public void run() {
                // ★ 单帧异常隔离：任何一帧的异常只打日志，刷新循环继续。
                try {
                    updateData();
                } catch (Throwable t) {
                    Log.e("StatusBar", "状态栏刷新异常（已忽略，循环继续）: " + t, t);
                } finally {
                    // ★ 无条件续排：循环不会停下。
                    handler.postDelayed(this, 500);
                }
            }
        };
        // Runs the first frame right away so the bar is not blank for the first 500 ms.
        try { updateData(); } catch (Throwable t) { Log.e("StatusBar", "首帧刷新异常: " + t, t); }
        handler.postDelayed(updater, 500);
    }

    private void stopUpdater() {
        // Removes pending runs and clears the field, so a second call does nothing.
        if (updater != null) { handler.removeCallbacks(updater); updater = null; }
    }

    private void updateData() {
        if (container == null) return;

        // The license is rechecked every frame. While it is invalid, every tagged TextView except
        // the close button shows the waiting text.
        activated = DeviceRegistrationManager.isLicenseValid(this);
        if (!activated) {
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                if (child instanceof TextView && child.getTag() != null) {
                    String tag = (String) child.getTag();
                    if ("sb_close".equals(tag)) continue;
                    ((TextView) child).setText("等待审核");
                }
            }
            return;
        }

        JSONObject config = readConfig();
        JSONArray items = config.optJSONArray("items");
        // Returns before the gear logic, so trip timing and distance only advance while licensed
        // and while the config has an items array.
        if (items == null) return;

        // ★ 全程基于档位的行程统计
        String gf = fetchValSync("档位");
        // A missing gear reading is treated as P, which ends a drive segment if the car was in D
        // or R.
        if (gf.isEmpty()) gf = "P";
        // Transitions are handled only when the gear changes. Going from D to R keeps isDriving
        // true, so the current segment continues without a pause.
        if (!gf.equals(lastGear)) {
            boolean was = isDriving;
            isDriving = "D".equals(gf) || "R".equals(gf);
            if (isDriving && !was) {
                // ★ 首次切入 D/R 时初始化行程
                if (tripStartTime <= 0) {
                    tripStartTime = System.currentTimeMillis();
                    tripElapsedMs = 0;
                    String oInit = fetchValSync("里程");
                    // An unreadable odometer leaves tripStartOdo at -1, so trip distance stays 0
                    // for the rest of the trip.
                    try { tripStartOdo = Float.parseFloat(oInit); } catch (Exception e) { tripStartOdo = -1; }
                    Log.i("StatusBar", "行程开始: odo=" + tripStartOdo);
                }
                tripLastDriveStart = System.currentTimeMillis();
            } else if (!isDriving && was) {
                if (tripLastDriveStart > 0) {
                    // Closes the current D/R segment. Total time counts only time spent in D or R,
                    // never time in P or N.
                    tripElapsedMs += System.currentTimeMillis() - tripLastDriveStart;
                    tripLastDriveStart = 0;
                }
                // 停车时捕获最终行驶距离
                float d = calcTripDist();
                // A zero reading keeps the previous distance, so a bad odometer read on stopping
                // does not blank the shown value.
                if (d > 0) tripFinalDist = d;
                Log.i("StatusBar", "行程暂停: time=" + (tripElapsedMs / 1000) + "s, dist=" + tripFinalDist + "km");
            }
            // ★ 不在行程中 → 保持上次行程数据，不清零
            lastGear = gf;
        }

        // 读取当前累计里程
        String oStr = fetchValSync("里程");
        // Only positive odometer readings replace curOdo. An empty, zero or unparsable reading
        // keeps the last good value.
        try { float o = Float.parseFloat(oStr); if (o > 0) curOdo = o; } catch (Exception e) {}

        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            if (!item.optBoolean("visible", true)) continue;

            String id = item.optString("id");
            String source = item.optString("source", "");
            String icon = item.optString("icon", "");
            String suffix = item.optString("suffix", "");
            String format = item.optString("format", "value");

            TextView tv = findViewByTag(id);
            if (tv == null) continue;
            // ★ 已有 DRAWABLE_START 图标时不再拼文字图标
            if (tv.getCompoundDrawables()[0] != null) icon = "";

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
                    // An item with no source keeps whatever text it already has.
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
                            tv.setText(icon + (icon.isEmpty() ? "" : " ") + (val.isEmpty() ? "--" : val) + suffix);
                        }
                    }
                    break;
            }
        }
    }

    // ★ 时间+星期+日期：14:23 周五 07/04
    private void updateTimeWeek(TextView tv) {
        Calendar cal = Calendar.getInstance();
        // Uses the default locale for digits, while the weekday comes from WEEK_DAYS.
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(cal.getTime());
        String date = new SimpleDateFormat("MM/dd", Locale.getDefault()).format(cal.getTime());
        int dow = cal.get(Calendar.DAY_OF_WEEK) - 1; // 0=日
        String week = WEEK_DAYS[dow];
        tv.setText(time + " 周" + week + " " + date);
    }

    /** 统一计算单次行程里程 — 使用实时累计里程 */
    private float calcTripDist() {
        if (tripStartOdo <= 0 || curOdo <= 0) return 0f;
        // The odometer difference is divided by 10. For example, (12345 − 12000) / 10 gives 34.5.
        return Math.max(0f, (curOdo - tripStartOdo) / 10.0f);
    }

    // ★ 行程时间
    private void updateTripTime(TextView tv, String icon) {
        if (tripStartTime <= 0) { tv.setText(icon + " 0min"); return; }
        long totalMs = tripElapsedMs;
        // Adds the segment still in progress, so the timer grows during driving without waiting
        // for a gear change.
        if (isDriving && tripLastDriveStart > 0) {
            totalMs += System.currentTimeMillis() - tripLastDriveStart;
        }
        long totalSec = totalMs / 1000;
        // 3725 s gives h=1, m=2, shown as "1h02m". 540 s gives "9min". Seconds are truncated, not
        // rounded.
        long h = totalSec / 3600, m = (totalSec % 3600) / 60;
        String ts = h > 0 ? icon + " " + h + "h" + String.format(Locale.US, "%02d", m) + "m"
                          : icon + " " + m + "min";
        tv.setText(ts);
    }

    // ★ 行程里程
    private void updateTripDist(TextView tv, String icon, String suffix) {
        if (tripStartTime <= 0) { tv.setText(icon + " 0.0" + suffix); return; }
        // While driving, the distance is live. When stopped, the value captured at the last stop
        // is shown. If that is still 0, it falls back to a live calculation.
        float dist = isDriving ? calcTripDist() : tripFinalDist;
        if (dist <= 0 && tripStartOdo > 0 && curOdo > 0) {
            dist = Math.max(0, (curOdo - tripStartOdo) / 10.0f);
        }
        String ds = String.format(Locale.US, "%.1f", dist) + suffix;
        tv.setText(icon + " " + ds);
    }

    // ★ 电量：图标+里程数+─×3+百分比
    private void updateEnergyItem(TextView tv, String icon, String source, String suffix) {
        String pctVal = fetchValSync(source);
        tv.setVisibility(View.VISIBLE);
        int pct = 0;
        // An unparsable or out-of-range percentage shows as 0.
        try { pct = Integer.parseInt(pctVal); } catch (Exception e) {}
        if (pct < 0 || pct > 100) pct = 0;

        // 查询对应的续航里程
        String rangeVal = "";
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
        // "--" from the source counts as no range, the same as empty.
        if (!rangeVal.isEmpty() && !rangeVal.equals("--")) {
            text = icon + " " + rangeVal + "km───" + pctStr;
        } else {
            text = icon + " ───" + pctStr;
        }
        tv.setText(text);
    }

    // ★ 电量（带图标进度条）：公里数 + 胶囊进度条 + 百分比
    // 格式: 215km ████████░░░░░░░░ 23%
    private void updateEnergyBarItem(TextView tv, String icon, String source, String suffix) {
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
        // When no range is known, "0km " is shown instead of leaving the slot out, as
        // updateEnergyItem does.
        String rangeStr = (!rangeVal.isEmpty() && !rangeVal.equals("--")) ?
            rangeVal + "km " : "0km ";
        String pctStr = pct + suffix;

        // 颜色按剩余百分比分级
        int barColor;
        if (source.contains("电量")) {
            // Above 50 is the top colour, 21–50 is yellow, and 20 or less is red. Fuel uses a
            // different top colour from battery.
            barColor = pct > 50 ? Color.parseColor("#10B981") :
                       (pct > 20 ? Color.parseColor("#FBBF24") : Color.parseColor("#EF4444"));
        } else {
            barColor = pct > 50 ? Color.parseColor("#F59E0B") :
                       (pct > 20 ? Color.parseColor("#FBBF24") : Color.parseColor("#EF4444"));
        }

        // 构建 SpannableString: 图标 + 公里数 + 胶囊段 + 百分比
        String fullText = icon + " " + rangeStr + "█BAR█ " + pctStr;
        SpannableString spannable = new SpannableString(fullText);

        // The five-character placeholder is drawn by PillProgressBarSpan. Its text is never shown
        // as-is.
        int barStart = fullText.indexOf("█BAR█");
        int barEnd = barStart + "█BAR█".length();
        spannable.setSpan(new PillProgressBarSpan(barColor, pct), barStart, barEnd,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 百分比 bold + 警告红
        int pctStart = fullText.lastIndexOf(pctStr);
        int pctEnd = pctStart + pctStr.length();
        spannable.setSpan(new StyleSpan(Typeface.BOLD), pctStart, pctEnd,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (pct <= 20) {
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#EF4444")), pctStart, pctEnd,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        tv.setText(spannable);
    }

    // ★ 方向盘转角指示：↑↗→↘↓↙←↖ + 角度
    private void updateDirectionItem(TextView tv, String icon, String suffix) {
        String angleStr = fetchValSync("方向盘转角");
        if (angleStr.isEmpty() || angleStr.equals("--")) {
            tv.setText(icon + " --");
            return;
        }
        float angle = 0;
        // An unparsable angle is treated as 0 and shown as ↑.
        try { angle = Float.parseFloat(angleStr); } catch (Exception e) {}

        // 8方向箭头判定 (±22.5°为正前方)
        String arrow;
        // Each arrow covers a 45° sector, and each boundary belongs to the lower sector. For
        // example, 30 gives ↗ and -90 gives ←. Both 180 and -180 give ↓. Only NaN reaches the last
        // else.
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
        tv.setText("迪伴");
        tv.setTextColor(Color.parseColor("#60A5FA"));
        tv.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
    }

    // ★ 打开迪伴App主界面
    private void openMainApp() {
        try {
            // Falls back to MainActivity when the package has no launch intent.
            Intent it = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (it == null) {
                it = new Intent(this, MainActivity.class);
            }
            // NEW_TASK is required to start an activity from a Service context.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(it);
        } catch (Exception e) {
            Log.e("StatusBar", "打开迪伴App失败: " + e.getMessage());
        }
    }

    private void updateStatusItem(TextView tv, String icon, String source) {
        String val = fetchValSync(source);
        boolean on = isStatusOn(val);
        // A status item is hidden while its value is not "on", rather than shown empty.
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
            // The filled icon is used only when a Bluetooth name is present and not "--".
            // Otherwise the outline icon is shown.
            boolean connected = btName != null && !btName.trim().isEmpty() && !btName.trim().equals("--");
            resId = connected ? R.drawable.ic_sb_bt : R.drawable.ic_sb_bt_outline;
        }
        int color = Color.parseColor(isDarkTheme ? "#D0D5DD" : "#1E293B");
        Drawable d = makeStatusIcon(resId, color);
        // setCompoundDrawables uses the bounds already set in makeStatusIcon. If makeStatusIcon
        // fails, it returns null and no icon is drawn.
        tv.setCompoundDrawables(d, null, null, null);
        tv.setCompoundDrawablePadding(0);
    }

    // ★ 状态栏图标 Drawable：按高度16dp等比缩放并着色
    private Drawable makeStatusIcon(int resId, int color) {
        try {
            // mutate() keeps the tint from changing other users of the same drawable resource.
            Drawable d = getDrawable(resId).mutate();
            int h = dp(16); // 状态栏内图标高度16dp
            // The width follows the icon's own proportions. A 24×20 icon has an aspect of 1.2, so
            // at 16dp tall it is 19.2dp wide before truncation.
            float aspect = (float) d.getIntrinsicWidth() / d.getIntrinsicHeight();
            int w = (int)(h * aspect);
            d.setBounds(0, 0, w, h);
            d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return d;
        } catch (Exception e) { return null; }
    }

    private boolean isParkGear(String val) {
        if (val == null) return false;
        String g = val.trim().toUpperCase();
        if (g.isEmpty() || g.equals("--")) return false;
        return g.startsWith("P") || g.contains("驻") || g.contains("停");
    }

    // ★ 档位渲染：显示 P/R/N/D 单字母
    private void updateGearItem(TextView tv, String source) {
        String val = fetchValSync(source);
        if (val.isEmpty() || val.equals("--")) {
            tv.setText("—");
            tv.setTextColor(Color.parseColor(isDarkTheme ? "#4B5563" : "#1E293B"));
            return;
        }
        String gear = val.trim().toUpperCase();
        // Letter prefixes are checked before Chinese words. Anything unmatched shows its first
        // character.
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

}
