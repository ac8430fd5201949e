/*
 * Builds the launcher's main screen in code: a title, a growing list of registration status lines,
 * buttons that re-run registration and start or stop the two overlay services, and two boot
 * checkboxes kept in the "boot_keep" preferences. The toggle buttons read their labels from the
 * running flags that the services write into the "liveeye" preferences. A listener on that file,
 * onResume and a delayed refresh after each tap keep the labels in step with those flags.
 * Registration starts on a background thread through DeviceRegistrationManager, and each of its
 * callbacks appends one coloured line. onDestroy stops the manager and removes the listener.
 */
package com.rensaria.launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

/**
 * 主界面：设备注册状态 + 状态栏 / 仪表面板开关 + 开机选项
 */
public class MainActivity extends Activity implements DeviceRegistrationManager.Callback {

    private static final String TAG = "MainActivity";

    /**
     * Bound to the main looper, so the delayed label refresh posted by toggleService runs on the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Assigned near the end of onCreate; the re-check button's lambda reads this field only when
     * clicked, which is after onCreate has finished.
     */
    private DeviceRegistrationManager regManager;
    private LinearLayout statusList;
    private Button statusBarBtn;
    private Button panelBtn;
    /** 服务自行停止（如状态栏 ✕）时按钮随运行标志更新 */
    private final SharedPreferences.OnSharedPreferenceChangeListener runningListener = (sp, key) -> refreshButtons();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Everything is stacked in this vertical layout, which is later wrapped in a ScrollView so
        // that a long status list can scroll.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(16), dp(20), dp(16));
        root.setBackgroundColor(Color.parseColor("#0F1923"));

        TextView title = new TextView(this);
        title.setText("迪伴 " + BuildConfig.VERSION_NAME);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTextColor(Color.parseColor("#60A5FA"));
        root.addView(title);

        // 注册状态（每条回调一行，按类型着色）
        statusList = new LinearLayout(this);
        statusList.setOrientation(LinearLayout.VERTICAL);
        statusList.setPadding(0, dp(8), 0, dp(8));
        root.addView(statusList);

        Button recheckBtn = addButton(root, "重新激活");
        recheckBtn.setOnClickListener(v -> regManager.checkNow());

        statusBarBtn = addButton(root, "启动状态栏");
        statusBarBtn.setOnClickListener(v -> toggleService(StatusBarService.class, "statusBarRunning"));

        // Always sends a start with the show_settings extra, whatever the running flag says, so
        // this tap can also create StatusBarService if it is not running.
        Button settingsBtn = addButton(root, "状态栏设置");
        settingsBtn.setOnClickListener(v -> startServiceCompat(
                new Intent(this, StatusBarService.class).putExtra("show_settings", true)));

        panelBtn = addButton(root, "启动仪表面板");
        panelBtn.setOnClickListener(v -> toggleService(NativePanelService.class, "instrumentRunning"));

        // 开机选项（BoyiBootReceiver 读取）
        SharedPreferences bootSp = getSharedPreferences("boot_keep", MODE_PRIVATE);
        // Each checkbox writes its key as soon as it is toggled; nothing else in this screen reads
        // these values back.
        addBootOption(root, bootSp, "开机自启", "boot_auto_start");
        addBootOption(root, bootSp, "熄火启动", "ignite_off_start");

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(root);
        setContentView(scroll);

        // The listener is kept in a field because SharedPreferences holds registered listeners
        // only weakly. It fires for any key in "liveeye", not just the two running flags, and
        // simply re-reads both labels.
        getSharedPreferences("liveeye", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(runningListener);
        regManager = new DeviceRegistrationManager(this);
        regManager.setCallback(this);
        // start reads the VIN, at the last from Diplus over HTTP: not on the main thread
        String filename = new File(getPackageCodePath()).getName();
        // The APK's file name, taken from getPackageCodePath, is passed to start on a plain thread
        // that is never joined or interrupted here.
        new Thread(() -> regManager.start(filename)).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshButtons();
    }

    @Override
    protected void onDestroy() {
        // Stops the manager before the listener is removed; the null check covers a destroy that
        // happens before the manager was assigned.
        if (regManager != null) regManager.stop();
        getSharedPreferences("liveeye", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(runningListener);
        super.onDestroy();
    }

    private Button addButton(LinearLayout root, String text) {
        Button btn = new Button(this);
        btn.setText(text);
        btn.setAllCaps(false);
        root.addView(btn);
        return btn;
    }

    /**
     * The box starts from the stored value, false when the key is absent; apply() writes
     * asynchronously, so the change may not yet be on disk when this returns.
     */
    private void addBootOption(LinearLayout root, SharedPreferences sp, String text, String key) {
        CheckBox cb = new CheckBox(this);
        cb.setText(text);
        cb.setTextColor(Color.parseColor("#D0D5DD"));
        cb.setChecked(sp.getBoolean(key, false));
        cb.setOnCheckedChangeListener((v, checked) -> sp.edit().putBoolean(key, checked).apply());
        root.addView(cb);
    }

    /** 按服务写入的运行标志启动或停止服务 */
    private void toggleService(Class<?> cls, String runningKey) {
        Intent it = new Intent(this, cls);
        // Chooses the action from the stored flag, not from the real service state. With the
        // default false, the first tap starts the service; a stale true would make the tap send a
        // stop instead.
        if (getSharedPreferences("liveeye", MODE_PRIVATE).getBoolean(runningKey, false)) {
            stopService(it);
        } else {
            startServiceCompat(it);
        }
        // The 500 ms delay gives the service time to write its flag before the labels are re-read;
        // the preference listener usually updates them first.
        handler.postDelayed(this::refreshButtons, 500);
    }

    /**
     * From Android O, a service started with startForegroundService must call startForeground soon
     * after, as NativePanelService does in onCreate. A failure to start is only logged, so the
     * button label stays unchanged.
     */
    private void startServiceCompat(Intent it) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(it);
            else startService(it);
        } catch (Exception e) {
            Log.e(TAG, "启动服务失败: " + e.getMessage());
        }
    }

    /**
     * Called from the preference listener, onResume and the delayed post; it assumes onCreate has
     * already created both buttons.
     */
    private void refreshButtons() {
        SharedPreferences sp = getSharedPreferences("liveeye", MODE_PRIVATE);
        statusBarBtn.setText(sp.getBoolean("statusBarRunning", false) ? "关闭状态栏" : "启动状态栏");
        panelBtn.setText(sp.getBoolean("instrumentRunning", false) ? "关闭仪表面板" : "启动仪表面板");
    }

    /**
     * The line's colour is chosen from the type string; any type other than ok, warning or error
     * gets the neutral default.
     */
    private void addStatusLine(String msg, String type) {
        TextView tv = new TextView(this);
        tv.setText(msg);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        String color;
        switch (type) {
            case "ok": color = "#10B981"; break;
            case "warning": color = "#F59E0B"; break;
            case "error": color = "#EF4444"; break;
            default: color = "#D0D5DD"; break;
        }
        tv.setTextColor(Color.parseColor(color));
        // Lines are only ever appended, so every re-check adds more rows below the earlier ones.
        statusList.addView(tv);
    }

    // ===== DeviceRegistrationManager.Callback =====

    @Override public void onStatusUpdate(String status, String type) { addStatusLine(status, type); }

    /**
     * The expiry is shown exactly as the manager passes it; no date parsing happens here.
     */
    @Override public void onActivated(String driverName, String expireTime) {
        addStatusLine("账号: " + driverName + "  到期: " + expireTime, "ok");
    }

    @Override public void onPending() { addStatusLine("⏳ 等待管理员审核", "warning"); }

    @Override public void onExpired() { addStatusLine("账号已到期，请续费后点击重新激活", "error"); }

    @Override public void onRejected() { addStatusLine("设备注册已被拒绝", "error"); }

    @Override public void onUnbound() { addStatusLine("设备已解绑，请联系管理员", "warning"); }

    @Override public void onNetworkError() { addStatusLine("网络异常，请检查网络后点击重新激活", "error"); }

    /**
     * Converts to pixels and truncates: dp(16) at density 1.75 gives 28, and dp(20) at 1.33 gives
     * 26.
     */
    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
}
