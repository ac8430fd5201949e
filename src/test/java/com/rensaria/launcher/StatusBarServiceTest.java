package com.rensaria.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class StatusBarServiceTest {

    private ServiceController<StatusBarService> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
    }

    @Test
    public void barWindowHoldsTheConfiguredItemsWithTheirIcons() {
        controller = Robolectric.buildService(StatusBarService.class).create();
        List<View> views = Support.windows();
        assertEquals(1, views.size());
        View bar = views.get(0);
        for (String tag : new String[] {"logo", "battery", "oil", "gear", "trip_time", "trip", "direction",
                "time", "temp_in", "temp_out", "altitude", "car_model", "slope", "system", "bt", "wifi"}) {
            assertNotNull(tag, Support.byTag(bar, tag));
        }
        assertNotNull(Support.byTag(bar, "gear").getCompoundDrawables()[0]);
        assertNotNull(Support.byTag(bar, "time").getCompoundDrawables()[0]);
        assertNotNull(bar.findViewById(R.id.sb_close));
    }
}
