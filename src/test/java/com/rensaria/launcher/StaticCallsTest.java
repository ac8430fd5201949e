/*
 * Calls StatusBarService's static control methods, which act on the running instance. Before one
 * exists they report an error or return false. After create they edit the saved items, apply whole
 * configs and set height and alpha with range checks, and the bar is rebuilt on the main looper.
 * An alpha below 255 also changes the window type and sends Diplus a shell command setting
 * policy_control to immersive.status; at 255 a second command deletes that setting. A
 * configuration change that flips night mode rebuilds the bar's views in the other colours, while
 * one that keeps the mode reuses them.
 */
package com.rensaria.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The static control calls on StatusBarService, and the theme switch. */
@RunWith(RobolectricTestRunner.class)
public class StaticCallsTest {

    private ServiceController<StatusBarService> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
    }

    @Test
    public void configCallsEditTheSavedItemsAndRebuildTheBar() throws Exception {
        // With no service running, getConfigJson returns an error object and addItem returns
        // false.
        assertEquals("{\"error\":\"服务未运行\"}", StatusBarService.getConfigJson());
        assertFalse(StatusBarService.addItem("x", "X", "车速", "#FFFFFF"));
        controller = Robolectric.buildService(StatusBarService.class).create();
        // A freshly created bar has the default height of 80.
        assertEquals(80, new JSONObject(StatusBarService.getConfigJson()).getInt("height"));

        // Malformed JSON is rejected and the saved items stay at their defaults.
        assertFalse(StatusBarService.applyConfig("{bad"));
        assertEquals(SettingsPopupTest.DEFAULT_IDS, SettingsPopupTest.saved("id"));
        // A valid config replaces the whole item list, so once the looper runs the rebuild, the
        // logo item is gone.
        assertTrue(StatusBarService.applyConfig("{\"height\":80,\"items\":[{\"id\":\"gear\",\"source\":\"档位\",\"format\":\"gear\"}]}"));
        Support.idle(100);
        View bar = Support.windows().get(0);
        assertNull(Support.byTag(bar, "logo"));

        // The four-argument addItem saves no "section" key, while the six-argument form stores
        // "right". The two new items sit at index 1 and 2, after gear.
        StatusBarService.addItem("a", "A", "车速", "#FFFFFF");
        StatusBarService.addItem("b", "B", "车速", "#FFFFFF", "value", "right");
        Support.idle(100);
        JSONObject cfg = new JSONObject(StatusBarService.getConfigJson());
        assertFalse(cfg.getJSONArray("items").getJSONObject(1).has("section"));
        assertEquals("right", cfg.getJSONArray("items").getJSONObject(2).getString("section"));
        assertTrue(Support.byTag(bar, "b") != null);
        StatusBarService.removeItem("a");
        Support.idle(100);
        assertEquals(Arrays.asList("gear", "b"), SettingsPopupTest.saved("id"));
        // reorderItems takes a JSON array of ids in their new order.
        StatusBarService.reorderItems("[\"b\",\"gear\"]");
        Support.idle(100);
        assertEquals(Arrays.asList("b", "gear"), SettingsPopupTest.saved("id"));
        // Moving index 0 to index 1 turns b, gear into gear, b.
        StatusBarService.moveItem(0, 1);
        Support.idle(100);
        assertEquals(Arrays.asList("gear", "b"), SettingsPopupTest.saved("id"));
    }

    @Test
    public void heightAndAlphaAreRangeCheckedAndAlphaPicksTheMode() throws Exception {
        // Diplus must be running so that the shell commands setAlpha sends are collected in
        // COMMANDS.
        Support.startDiplus();
        Support.COMMANDS.clear();
        controller = Robolectric.buildService(StatusBarService.class).create();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) Support.windows().get(0).getLayoutParams();
        // 19 and 301 fall outside the accepted range, and 120 is inside it.
        assertFalse(StatusBarService.setHeight(19));
        assertFalse(StatusBarService.setHeight(301));
        assertTrue(StatusBarService.setHeight(120));
        Support.idle(100);
        assertEquals(120, lp.height);
        assertEquals(120, new JSONObject(StatusBarService.getConfigJson()).getInt("height"));

        // 256 is out of range for an alpha; 128 is accepted and switches the window type.
        assertFalse(StatusBarService.setAlpha(256));
        assertTrue(StatusBarService.setAlpha(128));
        Support.idle(100);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, lp.type);
        // The expected command carries the shell line Base64-encoded without line breaks, inside
        // square brackets.
        String hide = "迪加执行SHELL[" + Base64.encodeToString(
                "settings put global policy_control immersive.status=*".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "]";
        // The command reaches Diplus over HTTP from another thread, so the test waits for it.
        Support.waitUntil(() -> Support.COMMANDS.contains(hide));
        assertTrue(StatusBarService.setAlpha(255));
        Support.idle(100);
        assertEquals(2006, lp.type);
        String restore = "迪加执行SHELL[" + Base64.encodeToString(
                "settings delete global policy_control".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "]";
        Support.waitUntil(() -> Support.COMMANDS.contains(restore));
    }

    @Test
    public void nightModeFlipRebuildsTheBarInTheOtherTheme() {
        controller = Robolectric.buildService(StatusBarService.class).create();
        View bar = Support.windows().get(0);
        TextView close = bar.findViewById(R.id.sb_close);
        assertEquals(Color.parseColor("#374151"), close.getCurrentTextColor());
        // A configuration broadcast with no mode change keeps the same close view.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        Support.idle(100);
        assertSame(close, bar.findViewById(R.id.sb_close));

        // Adding the night qualifier flips the mode, so the next broadcast rebuilds the bar and
        // the close view is a new instance.
        RuntimeEnvironment.setQualifiers("+night");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        Support.idle(100);
        TextView dark = bar.findViewById(R.id.sb_close);
        assertNotSame(close, dark);
        assertEquals(Color.parseColor("#6B7280"), dark.getCurrentTextColor());
    }
}
