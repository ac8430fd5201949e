/*
 * Opens the status bar's quick panel with a zero-hold press on a bar item. It then checks that the
 * panel's toggles, buttons and temperature slider arrive as text commands at the fake Diplus
 * server, which collects them in Support.COMMANDS. The trunk button is refused with a toast while
 * the gear is not P, and the panel's tiles later show values read back from Diplus.
 */
package com.rensaria.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSeekBar;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuickPanelTest {

    private ServiceController<StatusBarService> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
    }

    /** An item of the bar: a tap or press there reaches the bar's scroll area. */
    static View barItem() {
        // Window 0 is the bar because it is added first; its gear item serves only as a touch
        // target.
        return Support.byTag(Support.windows().get(0), "gear");
    }

    @Test
    public void shortTapOpensThePanelWhoseControlsSendDiplusCommands() throws Exception {
        // Both values are set before the service starts, so the gear is D when the trunk is tried
        // and the driver tile can later read 40.
        Support.diplus("档位", "D");
        Support.diplus("主驾车窗打开百分比", "40");
        // COMMANDS is shared across the whole JVM, so entries left by earlier tests are cleared
        // first.
        Support.COMMANDS.clear();
        controller = Robolectric.buildService(StatusBarService.class).create();
        Support.press(barItem(), 0);
        // A press with no hold counts as a short tap and adds the panel as a second window.
        assertEquals(2, Support.windows().size());

        Support.tap("日行灯");
        Support.tap("全开");
        Support.tap("主驾通风");
        Support.tap("🏠 回家");
        // The slider is the second child of the label's grandparent. With progress 6 the test
        // expects the command for 24 degrees.
        SeekBar temp = (SeekBar) ((ViewGroup) Support.byText(null, "温度").getParent().getParent()).getChildAt(1);
        temp.setProgress(6);
        ((ShadowSeekBar) Shadow.extract(temp)).getOnSeekBarChangeListener().onStopTrackingTouch(temp);
        Support.waitUntil(() -> Support.COMMANDS.containsAll(Arrays.asList(
                "迪加打开日行灯", "迪加车窗全开", "迪加主驾座椅通风1档", "百度回家", "迪加设置温度24")));

        Support.tap("后备箱");
        Support.waitUntil(() -> "请在 P 档下打开后备箱".equals(ShadowToast.getTextOfLatestToast()));
        // The gear was set to D, so the open command must never have been sent.
        assertFalse(Support.COMMANDS.contains("迪加开后备箱"));

        // 300 ms after opening, the tiles read their values back from Diplus
        ViewGroup driverWindow = (ViewGroup) Support.byText(null, "主驾").getParent();
        Support.waitUntil(() -> Support.byText(driverWindow, "40") != null);
    }
}
