/*
 * Runs the device registration flow against a local server and reads the status line that
 * MainActivity shows. The test swaps the server's status and register answers through
 * AtomicReferences while the activity keeps polling. The tests cover first registration and
 * waiting, polling until activation with the expiry and member level saved, each register error
 * and final status, and a network failure. They also cover how the device id is chosen, and the
 * licence and member checks made on saved prefs.
 */
package com.rensaria.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Registration and licence, through MainActivity as the manager's callback. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private ServerSocket server;
    private ActivityController<MainActivity> activity;
    /**
     * The handler reads the current value on every request, so a test can change the answer while
     * the activity keeps polling.
     */
    private final AtomicReference<String> status = new AtomicReference<>("{\"status\":\"unregistered\"}");
    /**
     * The "#201" prefix makes Support.serve reply with code 201 and an empty JSON object.
     */
    private final AtomicReference<String> register = new AtomicReference<>("#201{}");
    /**
     * Counts status requests so the test can prove that a poll happened after the answer changed.
     */
    private final AtomicInteger statusCalls = new AtomicInteger();
    /**
     * Server threads add to this list while the test thread reads it, hence a concurrent list.
     */
    private final List<String> registered = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() throws Exception {
        if (activity != null) activity.destroy();
        if (server != null) server.close();
    }

    private void launch() throws Exception {
        // Calling tearDown first lets a loop relaunch many times, closing the old activity and
        // server before new ones start.
        tearDown();
        server = Support.serve(0, (path, q) -> {
            if (path.equals("/api/device/status")) { statusCalls.incrementAndGet(); return status.get(); }
            // The raw POST body reaches the handler under "#body".
            if (path.equals("/api/device/register")) { registered.add(q.get("#body")); return register.get(); }
            return null;
        });
        // The server's own port is written with commit before the activity is built, so the
        // activity reads this URL when it starts.
        Support.liveeye().edit().putString("server_url", "http://127.0.0.1:" + server.getLocalPort()).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private TextView line(String text) throws Exception {
        // The text appears only after a network round trip, so the looper runs until it exists,
        // then the view is looked up again to be returned.
        Support.waitUntil(() -> Support.byText(activity.get().getWindow().getDecorView(), text) != null);
        return Support.byText(activity.get().getWindow().getDecorView(), text);
    }

    @Test
    public void unknownDeviceRegistersWaitsPollsAndIsActivated() throws Exception {
        launch();
        line("⏳ 已上报成功，等待管理员审核...");
        // The first register request must name the device type as uuid.
        assertTrue(registered.get(0).contains("\"device_type\":\"uuid\""));
        status.set("{\"status\":\"pending\"}");
        line("⏳ 等待管理员审核中...");
        assertFalse(DeviceRegistrationManager.isLicenseValid(activity.get()));
        // Snapshot of the request count, taken before the answer switches to activated.
        int calls = statusCalls.get();
        status.set("{\"status\":\"activated\",\"driver_name\":\"张三\",\"expire_time\":\"2099-01-01 00:00:00\",\"member_level\":2}");
        line("账号: 张三  到期: 2099-01-01 00:00:00");
        // A higher count proves the activity asked the server again after the answer changed,
        // rather than reusing the pending reply.
        assertTrue("10 s poll", statusCalls.get() > calls);
        assertEquals("2099-01-01 00:00:00", Support.liveeye().getString("expire_time", ""));
        assertEquals(2, Support.liveeye().getInt("member_level", 0));
        assertTrue(DeviceRegistrationManager.isLicenseValid(activity.get()));
    }

    @Test
    public void registrationErrorsAndFinalStatusesReachTheScreen() throws Exception {
        // Each row pairs a register reply, written as "#" plus a status code plus a JSON body,
        // with the line the screen must show in red #EF4444.
        String[][] registerAnswers = {
            {"#400{\"code\":\"filename_dup\",\"conflict_username\":\"bob\"}", "用户名 [bob] 已被占用，请修改用户名或使用「ID迁移」"},
            {"#409{\"code\":\"vin_dup\"}", "该VIN已被注册，请联系管理员"},
            {"#400{\"code\":\"ip_blocked\",\"error\":\"IP已被限制\"}", "IP已被限制"},
            {"#429{\"error\":\"slow down\"}", "请求太频繁，请等待几分钟后再试"},
            {"#503{}", "上报失败(503)，请稍后重试"},
        };
        for (String[] c : registerAnswers) {
            register.set(c[0]);
            // The status answer is still unregistered, so each launch registers again and gets the
            // reply just set.
            launch();
            assertEquals(Color.parseColor("#EF4444"), line(c[1]).getCurrentTextColor());
        }
        String[][] statuses = {
            {"rejected", "设备注册已被拒绝"}, {"expired", "账号已到期，请续费后点击重新激活"}, {"unbound", "设备已解绑，请联系管理员"},
        };
        for (String[] c : statuses) {
            status.set("{\"status\":\"" + c[0] + "\"}");
            launch();
            line(c[1]);
        }
        // register still holds the last row, the 503, so this launch ends on the 503 line.
        status.set("{\"status\":\"unregistered\"}");
        launch();
        line("上报失败(503)，请稍后重试");
        // With the server closed, the retry cannot connect, and the screen must show the
        // network-error line.
        server.close();
        Support.tap("重新激活");
        line("网络异常，请检查网络后点击重新激活");
    }

    @Test
    public void deviceIdIsTheVinFromDiplusElseFromTheFileNameElseAStableId() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The URL points at port 9, where this test runs no server.
        Support.liveeye().edit().putString("server_url", "http://127.0.0.1:9").commit();
        DeviceRegistrationManager first = new DeviceRegistrationManager(ctx);
        first.start("launcher.apk");
        // Without a VIN the id starts with "db_". The test expects the same id after the liveeye
        // prefs are cleared, so the id survives that clear.
        assertTrue(first.getDeviceId().startsWith("db_"));
        Support.liveeye().edit().clear().commit();
        DeviceRegistrationManager afterClear = new DeviceRegistrationManager(ctx);
        afterClear.start("launcher.apk");
        assertEquals(first.getDeviceId(), afterClear.getDeviceId());

        DeviceRegistrationManager byName = new DeviceRegistrationManager(ctx);
        // A file name of VIN, underscore, suffix gives the part before the underscore, e.g.
        // "LGXC16DF4N0123456_v7.apk" gives "LGXC16DF4N0123456".
        byName.start("LGXC16DF4N0123456_v7.apk");
        assertEquals("LGXC16DF4N0123456", byName.getDeviceId());

        // With Diplus running and holding a "VIN码" value, that value becomes the id even though
        // the file name carries none.
        Support.startDiplus();
        Support.DIPLUS.put("VIN码", "LFV2A21K5N4098765");
        try {
            DeviceRegistrationManager byDiplus = new DeviceRegistrationManager(ctx);
            byDiplus.start("launcher.apk");
            assertEquals("LFV2A21K5N4098765", byDiplus.getDeviceId());
        } finally {
            // DIPLUS is shared JVM-wide, so the VIN is removed even on failure; otherwise later
            // tests would see it.
            Support.DIPLUS.remove("VIN码");
        }
    }

    @Test
    public void licenceNeedsAnAccountAndAnExpiryNotPastAndMembersAWeekMore() {
        Context ctx = RuntimeEnvironment.getApplication();
        // With no account saved the licence is invalid, and an account without an expiry is still
        // invalid.
        assertFalse(DeviceRegistrationManager.isLicenseValid(ctx));
        Support.liveeye().edit().putString("custom_username", "a").commit();
        assertFalse(DeviceRegistrationManager.isLicenseValid(ctx));
        Support.liveeye().edit().putString("expire_time", "2000-01-01 00:00:00").commit();
        assertFalse(DeviceRegistrationManager.isLicenseValid(ctx));
        // An expiry that does not parse as a date counts as valid, yet it does not enable member
        // features.
        Support.liveeye().edit().putString("expire_time", "不是日期").commit();
        assertTrue(DeviceRegistrationManager.isLicenseValid(ctx));
        assertFalse(DeviceRegistrationManager.isMemberFeatureEnabled(ctx));

        // Level 0 with 30 days is licensed but not a member. Level 1 needs more than a week left:
        // 5 days fails and 8 days passes.
        Support.license(0, 30);
        assertTrue(DeviceRegistrationManager.isLicenseValid(ctx));
        assertFalse(DeviceRegistrationManager.isMemberFeatureEnabled(ctx));
        Support.license(1, 5);
        assertFalse(DeviceRegistrationManager.isMemberFeatureEnabled(ctx));
        Support.license(1, 8);
        assertTrue(DeviceRegistrationManager.isMemberFeatureEnabled(ctx));
    }
}
