/*
 * Checks the bar window that StatusBarService adds. It is one window holding a TextView tagged
 * with each default item id, plus a close button. Every item reads "等待审核" until a licence exists
 * and switches at once on notifyActivated. The logo opens MainActivity and close stops the
 * service. Trip distance and time count only from the first drive gear.
 */
package com.rensaria.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class StatusBarServiceTest {

    private ServiceController<StatusBarService> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
    }

    /**
     * The default item ids in bar order; SettingsPopupTest compares a reset against this list.
     */
    static final String[] ITEMS = {"logo", "battery", "oil", "gear", "trip_time", "trip", "direction",
            "time", "temp_in", "temp_out", "altitude", "car_model", "slope", "system", "bt", "wifi"};

    @Test
    public void barWindowHoldsTheConfiguredItemsWithTheirIcons() {
        controller = Robolectric.buildService(StatusBarService.class).create();
        List<View> views = Support.windows();
        assertEquals(1, views.size());
        View bar = views.get(0);
        for (String tag : ITEMS) {
            assertNotNull(tag, Support.byTag(bar, tag));
        }
        // getCompoundDrawables returns left, top, right and bottom, so index 0 checks for an icon
        // on the left of gear and time.
        assertNotNull(Support.byTag(bar, "gear").getCompoundDrawables()[0]);
        assertNotNull(Support.byTag(bar, "time").getCompoundDrawables()[0]);
        assertNotNull(bar.findViewById(R.id.sb_close));
    }

    @Test
    public void unlicensedBarItemsReadWaitingForReviewAndCloseStays() {
        controller = Robolectric.buildService(StatusBarService.class).create();
        // 600 ms of looper time lets the first refresh write the item texts.
        Support.idle(600);
        View bar = Support.windows().get(0);
        for (String tag : ITEMS) assertEquals(tag, "等待审核", Support.byTag(bar, tag).getText().toString());
        assertEquals("✕", ((TextView) bar.findViewById(R.id.sb_close)).getText().toString());

        // activation reaches the running bar at once, without waiting for its next refresh
        Support.license(0, 30);
        StatusBarService.notifyActivated("tester", "2099-01-01 00:00:00");
        // idle(0) runs only tasks already due, which shows the logo changes without waiting for a
        // later refresh.
        Support.idle(0);
        assertEquals("迪伴", Support.byTag(bar, "logo").getText().toString());
    }

    @Test
    public void logoOpensTheMainScreenAndCloseStopsTheBar() {
        controller = Robolectric.buildService(StatusBarService.class).create();
        View bar = Support.windows().get(0);
        Support.byTag(bar, "logo").performClick();
        Intent opened = ((ShadowApplication) Shadow.extract(RuntimeEnvironment.getApplication())).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        bar.findViewById(R.id.sb_close).performClick();
        // isStoppedBySelf reports that the close click made the service call stopSelf.
        assertTrue(((ShadowService) Shadow.extract(controller.get())).isStoppedBySelf());
    }

    /** Instrumenting the app's package puts its clock on the looper's, so minutes pass at once. */
    @Test
    @Config(instrumentedPackages = "com.rensaria.launcher")
    public void tripStartsAtTheFirstDriveGearAndCountsOnlyDriveTime() throws Exception {
        // Mileage is 12000 while in P; the trip begins when D appears.
        Support.license(0, 30);
        Support.diplus("档位", "P");
        Support.diplus("里程", "12000");
        controller = Robolectric.buildService(StatusBarService.class).create();
        View bar = Support.windows().get(0);
        Support.idle(600);
        Support.diplus("档位", "D");
        Support.idle(600);
        Support.idle(120_000);
        // About 121 s pass in D before the mileage reaches 12345. The rise of 345 shows as "
        // 34.5km" and the time as " 2min".
        Support.diplus("里程", "12345");
        Support.idle(600);
        Support.diplus("档位", "P");
        // Ten minutes in P add nothing, so the trip time stays at 2 minutes.
        Support.idle(600_000);
        assertEquals(" 34.5km", Support.byTag(bar, "trip").getText().toString());
        assertEquals(" 2min", Support.byTag(bar, "trip_time").getText().toString());
    }
}
