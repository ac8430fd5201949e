/*
 * Runs a foreground service that shows the dashboard page in a floating overlay window. onCreate
 * marks the panel as running, enters the foreground, builds a FrameLayout holding a WebView under
 * a full-size waiting label, and adds it at the shared DiplusBridge's saved position and size. The
 * bridge's listeners let the page move, resize, scale and focus the window, and each one hops back
 * to the main thread first. The page loads only when the license is valid; notifyActivated lets
 * the registration flow retry through the static instance. onDestroy undoes all of this but leaves
 * the shared bridge itself running.
 */
package com.rensaria.launcher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 仪表面板悬浮窗服务：WebView 承载面板页面，DiplusBridge 以 "diplus" 注入页面
 */
public class NativePanelService extends Service {

    private static final String TAG = "NativePanel";
    private static final String CHANNEL_ID = "native_panel_channel";
    /**
     * Fixed id used by startForeground for the ongoing notification.
     */
    private static final int NOTIFICATION_ID = 9901;

    /**
     * Set in onCreate and cleared in onDestroy, so at most one live service is reachable from
     * notifyActivated.
     */
    private static NativePanelService instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private FrameLayout container;
    private WebView webView;
    private TextView waitingTv;
    private DiplusBridge bridge;
    /**
     * Ensures the JavaScript interface is added and the URL loaded only once, however many
     * activation notices arrive.
     */
    private boolean pageLoaded = false;

    // ===== notifyActivated: 激活状态变化通知 =====
    public static void notifyActivated(String driverName, String expireTime) {
        // The field is copied to a local once, so it cannot turn null between the check and the
        // post.
        NativePanelService svc = instance;
        if (svc == null) return;
        // Posted to the main handler because WebView must be used on the UI thread, and this may
        // be called from a background registration thread.
        svc.handler.post(svc::loadPanelIfLicensed);
        Log.i(TAG, "仪表面板激活通知: " + driverName);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Writing the flag first lets MainActivity's preference listener switch the button to its
        // stop label.
        getSharedPreferences("liveeye", MODE_PRIVATE).edit().putBoolean("instrumentRunning", true).apply();
        createNotificationChannel();
        // Entering the foreground inside onCreate satisfies the startForegroundService contract
        // used by MainActivity on Android O and later.
        startForeground(NOTIFICATION_ID, buildNotification());

        bridge = DiplusBridge.getShared();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        container = new FrameLayout(this);
        webView = new WebView(this);
        // JavaScript must be on for the page to reach the bridge injected as "diplus".
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        container.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        waitingTv = new TextView(this);
        waitingTv.setText("等待审核");
        waitingTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        waitingTv.setTextColor(Color.parseColor("#D0D5DD"));
        waitingTv.setBackgroundColor(Color.parseColor("#E6151B28"));
        waitingTv.setGravity(Gravity.CENTER);
        // Added after the WebView, so it draws on top and hides the page until loadPanelIfLicensed
        // sets it to GONE.
        container.addView(waitingTv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // The window starts at the size the bridge reports. FLAG_NOT_FOCUSABLE keeps key input
        // with the app underneath until the page asks for focus.
        windowParams = new WindowManager.LayoutParams(bridge.getW(), bridge.getH(), type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        // With top-start gravity, x and y are pixel offsets from the screen's top-left corner.
        windowParams.gravity = Gravity.TOP | Gravity.START;
        windowParams.x = bridge.getX();
        windowParams.y = bridge.getY();
        // Adding the overlay can fail, for example without overlay permission. The failure is only
        // logged, the service keeps running, and later updateWindow calls swallow their own
        // errors.
        try {
            windowManager.addView(container, windowParams);
        } catch (Exception e) {
            Log.e(TAG, "面板悬浮窗添加失败: " + e.getMessage());
        }

        // 页面通过桥调整窗口；回调可能在 JS 线程，统一切回主线程
        bridge.setPositionListener((x, y) -> handler.post(() -> {
            windowParams.x = x;
            windowParams.y = y;
            updateWindow();
        }));
        bridge.setContentSizeListener((w, h) -> handler.post(() -> {
            windowParams.width = w;
            windowParams.height = h;
            updateWindow();
            // After the resize, the current position and the new size are reported back so the
            // bridge holds the same geometry as the window.
            bridge.updatePosition(windowParams.x, windowParams.y, w, h);
        }));
        bridge.setScaleListener(scale -> handler.post(() -> {
            // The pivot is set to 0,0 so the WebView scales out from its top-left corner; only the
            // view is scaled, the window keeps its own width and height.
            webView.setPivotX(0);
            webView.setPivotY(0);
            webView.setScaleX(scale);
            webView.setScaleY(scale);
        }));
        // 页面输入框获得焦点时窗口可聚焦，软键盘才能输入
        bridge.setInputFocusListener(focused -> handler.post(() -> {
            // While a page input has focus the flag is cleared, so the window can take focus and
            // the soft keyboard can type into it; losing focus sets the flag again.
            if (focused) windowParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            else windowParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            updateWindow();
        }));

        DiplusBridge.setPanelActive(true);
        // Runs last, after every listener is wired, so a page that loads at once can already move
        // or resize the window.
        loadPanelIfLicensed();
        Log.i(TAG, "仪表面板已启动");
    }

    /** 授权有效才加载面板页面，否则显示等待审核 */
    private void loadPanelIfLicensed() {
        // webView is null after onDestroy, so a notice posted just before destruction ends here
        // without touching anything.
        if (pageLoaded || webView == null) return;
        // When not licensed, the waiting label stays visible and nothing loads; only a later
        // notifyActivated tries again.
        if (!DeviceRegistrationManager.isLicenseValid(this)) {
            waitingTv.setVisibility(View.VISIBLE);
            return;
        }
        waitingTv.setVisibility(View.GONE);
        // The interface is registered before loadUrl so the first page load already sees the
        // "diplus" object.
        webView.addJavascriptInterface(bridge, "diplus");
        bridge.setPushWebView(webView, handler);
        webView.loadUrl(ApiConfig.PANEL_SERVER_URL);
        pageLoaded = true;
    }

    private void updateWindow() {
        // Errors are dropped, which also covers updates for a window that was never added.
        try { windowManager.updateViewLayout(container, windowParams); } catch (Exception ignored) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; incoming
        // intents are not read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clearing the instance first stops notifyActivated from posting new work to a service
        // that is shutting down.
        instance = null;
        getSharedPreferences("liveeye", MODE_PRIVATE).edit().putBoolean("instrumentRunning", false).apply();
        DiplusBridge.setPanelActive(false);
        // 共享桥的轮询继续（状态栏仍在读取），只解除与本窗口的关联
        bridge.setPositionListener(null);
        bridge.setContentSizeListener(null);
        bridge.setScaleListener(null);
        bridge.setInputFocusListener(null);
        // The push WebView is detached only if loadPanelIfLicensed attached it.
        if (pageLoaded) bridge.setPushWebView(null, null);
        // removeView throws if the window was never added; that is ignored so cleanup continues.
        try { windowManager.removeView(container); } catch (Exception ignored) {}
        webView.destroy();
        webView = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "迪伴仪表面板", NotificationManager.IMPORTANCE_LOW);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        return builder.setContentTitle("迪伴仪表面板")
                .setContentText("仪表面板运行中")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setOngoing(true)
                .build();
    }
}
