/*
 * Restarts the status-bar and instrument-panel services after boot and keeps them alive with a
 * self-rearming alarm. A boot broadcast reads two flags from the "boot_keep" preferences. If
 * either flag is set, it starts the services that the "liveeye" preferences mark as running and
 * arms the first KEEP_ALIVE_TICK alarm. Each tick rechecks the flags, restarts any marked service
 * that is missing from the running list, and arms the next tick. The chain ends on the first tick
 * that finds both flags false.
 */
package com.rensaria.launcher;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

public class BoyiBootReceiver extends BroadcastReceiver {
    private static final String TAG = "BoyiBootReceiver";
    private static final String PREFS = "boot_keep";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) return;
        Log.i(TAG, "收到广播: " + action);

        // All three boot actions take the same path, so a device that sends more than one of them
        // repeats the restore and re-arms the same alarm.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) ||
            Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action) ||
            "android.intent.action.QUICKBOOT_POWERON".equals(action)) {
            onBootCompleted(context);
        } else if ("com.rensaria.launcher.KEEP_ALIVE_TICK".equals(action)) {
            onKeepAliveTick(context);
        }
    }

    private void onBootCompleted(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean bootAutoStart  = p.getBoolean("boot_auto_start", false);
        boolean igniteOffStart = p.getBoolean("ignite_off_start", false);
        Log.i(TAG, "开机自启: bootAutoStart=" + bootAutoStart + " igniteOffStart=" + igniteOffStart);
        // With both flags off, nothing is restored and no alarm is armed, so no tick ever arrives.
        if (!bootAutoStart && !igniteOffStart) return;
        restoreServices(context);
        startKeepAlive(context, igniteOffStart);
    }

    private void onKeepAliveTick(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean bootAutoStart  = p.getBoolean("boot_auto_start", false);
        boolean igniteOffStart = p.getBoolean("ignite_off_start", false);
        if (!bootAutoStart && !igniteOffStart) return;
        // In ignition-off-only mode nothing is restored while the car runs, but the next tick is
        // still armed so the watchdog can act once the ignition is off.
        if (!bootAutoStart && igniteOffStart && !isIgnitionOff()) {
            scheduleNextTick(context, igniteOffStart);
            return;
        }

        boolean statusBarRunning  = context.getSharedPreferences("liveeye", Context.MODE_PRIVATE).getBoolean("statusBarRunning", false);
        boolean instrumentRunning = context.getSharedPreferences("liveeye", Context.MODE_PRIVATE).getBoolean("instrumentRunning", false);

        // Only services marked running in the preferences and absent from the running list are
        // started again, so services the user left stopped stay stopped.
        if (statusBarRunning && !isServiceRunning(context, StatusBarService.class)) {
            Log.i(TAG, "状态栏服务已停止，尝试恢复...");
            startServiceSafe(context, new Intent(context, StatusBarService.class));
        }
        if (instrumentRunning && !isServiceRunning(context, NativePanelService.class)) {
            Log.i(TAG, "仪表面板服务已停止，尝试恢复...");
            startServiceSafe(context, new Intent(context, NativePanelService.class));
        }
        scheduleNextTick(context, igniteOffStart);
    }

    private void restoreServices(Context context) {
        SharedPreferences p = context.getSharedPreferences("liveeye", Context.MODE_PRIVATE);
        boolean statusBarRunning  = p.getBoolean("statusBarRunning", false);
        boolean instrumentRunning = p.getBoolean("instrumentRunning", false);
        if (statusBarRunning) {
            Log.i(TAG, "开机恢复状态栏...");
            startServiceSafe(context, new Intent(context, StatusBarService.class));
        }
        if (instrumentRunning) {
            Log.i(TAG, "开机恢复仪表投屏...");
            startServiceSafe(context, new Intent(context, NativePanelService.class));
        }
    }

    private void startServiceSafe(Context context, Intent intent) {
        try {
            // From Android O onward, a background start needs the foreground variant. Each failure
            // is only logged, so one failed service does not block the other or the next alarm.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(intent);
            else
                context.startService(intent);
        } catch (Exception e) { Log.e(TAG, "启动服务失败: " + e.getMessage()); }
    }

    private void startKeepAlive(Context context, boolean igniteOffMode) {
        scheduleNextTick(context, igniteOffMode);
        Log.i(TAG, "保活看门狗已启动, igniteOffMode=" + igniteOffMode);
    }

    private void scheduleNextTick(Context context, boolean igniteOffMode) {
        // 熄火模式30秒，否则5分钟
        long intervalMs = igniteOffMode ? 30_000L : 300_000L;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent tick = new Intent(context, BoyiBootReceiver.class);
        tick.setAction("com.rensaria.launcher.KEEP_ALIVE_TICK");
        // The action and request code 0 are fixed and FLAG_UPDATE_CURRENT is set, so every call
        // yields the same PendingIntent. A new alarm therefore replaces the pending one instead of
        // adding a second.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, tick,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            // The exact, idle-allowed wakeup fires even in Doze. If scheduling throws, the error
            // is logged and no further tick is armed, which ends the watchdog.
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalMs, pi);
        } catch (Exception e) { Log.e(TAG, "AlarmManager 调度失败: " + e.getMessage()); }
    }

    private boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        try {
            // Any exception here reads as "not running", which leads the tick to start the service
            // again.
            for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE))
                if (serviceClass.getName().equals(info.service.getClassName())) return true;
        } catch (Exception ignored) {}
        return false;
    }

    private boolean isIgnitionOff() {
        try {
            String gear = DiplusBridge.getCachedValue("档位");
            String speed = DiplusBridge.getCachedValue("车速");
            String engineRpm = DiplusBridge.getCachedValue("发动机转速");
            // Gear "P", speed "0.0" and a missing engine speed give true. A missing speed, or a
            // speed of "0.00", gives false, because only exact "0" and "0.0" match, while a
            // missing engine speed counts as off.
            boolean isPark = (gear != null && (gear.contains("P") || gear.contains("驻车")));
            boolean speedZero = (speed != null && (speed.equals("0") || speed.equals("0.0")));
            boolean engineOff = (engineRpm == null || engineRpm.equals("0") || engineRpm.equals("0.0"));
            // If the lookup throws, the vehicle is treated as still running.
            return isPark && speedZero && engineOff;
        } catch (Exception e) { return false; }
    }
}
