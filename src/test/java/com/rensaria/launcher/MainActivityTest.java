/*
 * Drives MainActivity under Robolectric and checks three things: its buttons send start and stop
 * intents for StatusBarService and NativePanelService, two checkboxes write boolean flags into the
 * "boot_keep" preferences, and its status lines show what a local registration server reports.
 * Every control is found by its on-screen text through Support, so the tests depend on those exact
 * labels. After each test the activity and the server are released, so the next test starts with
 * neither.
 */
package com.rensaria.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> activity;
    private ServerSocket server;

    @After
    public void tearDown() throws Exception {
        // Either field may still be null when a test failed before creating it, hence the checks.
        if (activity != null) activity.destroy();
        if (server != null) server.close();
    }

    @Test
    public void buttonsStartAndStopTheServicesAndBoxesSetTheBootPrefs() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowApplication app = Shadow.extract(RuntimeEnvironment.getApplication());

        Support.tap("启动状态栏");
        // Robolectric records started services without running them, so the intent is taken from
        // the queue and the service is built by hand from that same intent.
        Intent started = app.getNextStartedService();
        assertEquals(StatusBarService.class.getName(), started.getComponent().getClassName());
        ServiceController<StatusBarService> bar = Robolectric.buildService(StatusBarService.class, started).create();
        Support.idle(1000);
        Support.tap("关闭状态栏");
        assertEquals(StatusBarService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        bar.destroy();

        Support.tap("状态栏设置");
        // The settings button starts a service whose intent carries the show_settings extra set to
        // true; the default false makes a missing extra fail.
        assertTrue(app.getNextStartedService().getBooleanExtra("show_settings", false));
        Support.tap("启动仪表面板");
        assertEquals(NativePanelService.class.getName(), app.getNextStartedService().getComponent().getClassName());

        // One tap on each checkbox sets its flag. A second tap on the first clears it, read back
        // with a default of true so that a missing key also fails.
        Support.tap("开机自启");
        Support.tap("熄火启动");
        SharedPreferences boot = RuntimeEnvironment.getApplication().getSharedPreferences("boot_keep", Context.MODE_PRIVATE);
        assertTrue(boot.getBoolean("boot_auto_start", false));
        assertTrue(boot.getBoolean("ignite_off_start", false));
        Support.tap("开机自启");
        assertFalse(boot.getBoolean("boot_auto_start", true));
    }

    @Test
    public void statusLinesShowTheRegistrationServersAnswer() throws Exception {
        // The handler answers only the status path, so any other request gets a 404 from
        // Support.serve; port 0 lets the system pick a free port.
        server = Support.serve(0, (path, q) -> "/api/device/status".equals(path) ? "{\"status\":\"pending\"}" : null);
        // commit writes the URL at once, before the activity is built and reads it.
        Support.liveeye().edit().putString("server_url", "http://127.0.0.1:" + server.getLocalPort()).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(Support.byText(null, "重新激活"));
        // The answer comes back on another thread, so the test runs the main looper until the
        // pending line appears.
        Support.waitUntil(() -> Support.byText(null, "⏳ 等待管理员审核中...") != null);
    }
}
