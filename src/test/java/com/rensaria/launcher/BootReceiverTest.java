/*
 * Checks how BoyiBootReceiver answers boot broadcasts and its own keep-alive tick, driven by the
 * two boot_keep options. Each test stores the options with both running flags set true, sends a
 * broadcast, then reads the queued service starts in order and the next scheduled alarm.
 */
package com.rensaria.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = Shadow.extract(app);
    private final ShadowAlarmManager alarms = Shadow.extract(app.getSystemService(Context.ALARM_SERVICE));

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        Support.idle(0);
    }

    private void options(boolean bootAutoStart, boolean igniteOffStart) {
        app.getSharedPreferences("boot_keep", Context.MODE_PRIVATE).edit()
                .putBoolean("boot_auto_start", bootAutoStart).putBoolean("ignite_off_start", igniteOffStart).commit();
        // Both running flags are set true so the receiver has both services to restore, which is
        // why boot expects both started.
        Support.liveeye().edit().putBoolean("statusBarRunning", true).putBoolean("instrumentRunning", true).commit();
    }

    /**
     * Each call removes one queued start, so two calls in a row return the two services in the
     * order they were started.
     */
    private String nextStarted() {
        Intent it = shadowApp.getNextStartedService();
        return it == null ? null : it.getComponent().getClassName();
    }

    private long nextAlarmDelay() {
        // The assertions compare exact milliseconds, so they rely on the clock staying put between
        // the receiver arming the alarm and this read.
        return alarms.peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime();
    }

    @Test
    public void bootWithNeitherOptionDoesNothing() {
        options(false, false);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(nextStarted());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void bootRestoresTheRunningServicesAndTheWatchdogRestartsThem() throws Exception {
        options(true, false);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(StatusBarService.class.getName(), nextStarted());
        assertEquals(NativePanelService.class.getName(), nextStarted());
        // With boot auto-start alone, the watchdog is armed as a wakeup alarm 300000 ms ahead.
        assertEquals(300_000L, nextAlarmDelay());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarms.peekNextScheduledAlarm().type);

        // Turning on the ignition-off option as well shortens the next interval to 30000 ms.
        options(true, true);
        send(new Intent("android.intent.action.QUICKBOOT_POWERON"));
        // These two starts are drained so the later assertions see only the starts caused by the
        // tick.
        nextStarted();
        nextStarted();
        assertEquals(30_000L, nextAlarmDelay());

        // the tick: neither service runs, so both are started again and the next tick is armed
        alarms.getNextScheduledAlarm().operation.send();
        Support.idle(0);
        assertEquals(StatusBarService.class.getName(), nextStarted());
        assertEquals(NativePanelService.class.getName(), nextStarted());
        assertEquals(30_000L, nextAlarmDelay());
    }

    @Test
    public void ignitionOffOnlyTickWhileTheCarRunsRestoresNothingButArmsTheNextTick() throws Exception {
        Intent tick = new Intent(app, BoyiBootReceiver.class).setAction("com.rensaria.launcher.KEEP_ALIVE_TICK");
        // Gear D at speed 0 is the case the test name calls the car running: the tick starts
        // nothing but still arms the next tick.
        Support.diplus("档位", "D");
        Support.diplus("车速", "0");
        options(false, true);
        send(tick);
        assertNull(nextStarted());
        assertEquals(30_000L, nextAlarmDelay());
        // The current alarm is removed so the next peek shows the one armed by the second tick.
        alarms.getNextScheduledAlarm();

        Support.diplus("档位", "P");
        send(tick);
        assertEquals(StatusBarService.class.getName(), nextStarted());
        assertEquals(30_000L, nextAlarmDelay());
    }
}
