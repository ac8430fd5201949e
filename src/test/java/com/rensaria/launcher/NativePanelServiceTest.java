/*
 * Checks the panel service's overlay window, whose first child is a WebView. Without a licence the
 * WebView stays blank, has no "diplus" JavaScript interface and shows a waiting label; after
 * activation it loads the panel page with the shared DiplusBridge attached. The second test calls
 * bridge methods as page script would and reads back the window's layout params, the WebView's
 * scale and the focusability flag. It then confirms that the push loop writes cached Diplus values
 * into the page as JavaScript.
 */
package com.rensaria.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NativePanelServiceTest {

    private ServiceController<NativePanelService> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
    }

    /**
     * The panel is taken to be the window added last, which is the final entry in the window
     * manager's list.
     */
    private ViewGroup panelWindow() {
        return (ViewGroup) Support.windows().get(Support.windows().size() - 1);
    }

    @Test
    public void pageLoadsWithTheBridgeOnlyOnceLicensed() {
        controller = Robolectric.buildService(NativePanelService.class).create();
        WebView web = (WebView) panelWindow().getChildAt(0);
        ShadowWebView shadow = Shadow.extract(web);
        assertEquals(View.VISIBLE, Support.byText(panelWindow(), "等待审核").getVisibility());
        // Before activation nothing is loaded and no bridge is exposed to page script.
        assertNull(shadow.getLastLoadedUrl());
        assertNull(shadow.getJavascriptInterface("diplus"));

        // license only writes the prefs; notifyActivated then tells the running service, which
        // applies the change through the main looper, hence the idle before the checks.
        Support.license(0, 30);
        NativePanelService.notifyActivated("tester", "2099-01-01 00:00:00");
        Support.idle(100);
        assertEquals(ApiConfig.PANEL_SERVER_URL, shadow.getLastLoadedUrl());
        assertSame(DiplusBridge.getShared(), shadow.getJavascriptInterface("diplus"));
        assertEquals(View.GONE, Support.byText(panelWindow(), "等待审核").getVisibility());
    }

    @Test
    public void bridgeCallsFromThePageMoveResizeScaleAndFocusThePanel() throws Exception {
        // The licence is in place before create, so the service starts licensed and attaches the
        // bridge at once.
        Support.license(0, 30);
        controller = Robolectric.buildService(NativePanelService.class).create();
        DiplusBridge bridge = DiplusBridge.getShared();
        WebView web = (WebView) panelWindow().getChildAt(0);
        bridge.setXY(120, 45);
        bridge.notifyContentSize(640, 360);
        bridge.notifyScaleChanged(1.5f);
        bridge.notifyInputFocused(true);
        Support.idle(100);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) panelWindow().getLayoutParams();
        assertEquals(120, lp.x);
        assertEquals(45, lp.y);
        assertEquals(640, lp.width);
        // The height is read back through the bridge, while the width is checked on the window's
        // layout params.
        assertEquals(360, bridge.getH());
        assertEquals(1.5f, web.getScaleX(), 0f);
        // A masked result of zero means FLAG_NOT_FOCUSABLE is cleared, so the panel window can
        // take key input while the page's field has focus.
        assertEquals(0, lp.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        bridge.notifyInputFocused(false);
        Support.idle(100);
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, lp.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // the push loop writes the cached values into the page
        Support.diplus("车速", "66");
        ShadowWebView shadow = Shadow.extract(web);
        // String.valueOf guards the null that is returned before any script has been evaluated.
        Support.waitUntil(() -> String.valueOf(shadow.getLastEvaluatedJavascript()).contains("window._diplusCache['车速']='66';"));
    }
}
