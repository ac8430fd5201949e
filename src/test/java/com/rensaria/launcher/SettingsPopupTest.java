/*
 * Exercises the settings popup that StatusBarService opens when started with show_settings.
 * Without a licence it shows only a toast. With a licence it reorders, removes, adds and resets
 * items; custom sources are gated on member level, and it drags by its title and closes on a touch
 * outside. Results are read from the saved config JSON rather than from the popup's views. The
 * debug tab, reached without a licence from the quick panel, steps the bar window's type and
 * nudges its y offset.
 */
package com.rensaria.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** The settings popup and its debug tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPopupTest {

    /**
     * The default item ids in bar order, as StatusBarServiceTest lists them; StaticCallsTest
     * reuses this list.
     */
    static final List<String> DEFAULT_IDS = Arrays.asList(StatusBarServiceTest.ITEMS);

    private ServiceController<StatusBarService> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
    }

    /** The saved item field (id or source) in order. */
    static List<String> saved(String field) throws Exception {
        // getConfigJson gives the running service's config; its "items" array holds one object per
        // bar item, in bar order.
        JSONArray items = new JSONObject(StatusBarService.getConfigJson()).getJSONArray("items");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) out.add(items.getJSONObject(i).getString(field));
        return out;
    }

    /** Taps a button (↑, ↓, ✕) in the popup's row for an item. */
    private static void rowButton(String row, String button) {
        // The row label's parent is the row itself, so the button is looked up only there; a plain
        // byText would hit the first matching arrow in any row.
        Support.byText((View) Support.byText(null, row).getParent(), button).performClick();
    }

    @Test
    public void unlicensedSettingsToastAndShowNothing() {
        // startCommand delivers the intent and its extra; create alone only adds the bar.
        controller = Robolectric.buildService(StatusBarService.class, new Intent().putExtra("show_settings", true)).create().startCommand(0, 1);
        // Only the bar window exists, because no popup was added.
        assertEquals(1, Support.windows().size());
        assertEquals("账号未激活或已到期，状态栏设置需激活并在有效期内使用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void licensedPopupReordersRemovesAddsAndResetsTheItems() throws Exception {
        Support.license(0, 30);
        controller = Robolectric.buildService(StatusBarService.class, new Intent().putExtra("show_settings", true)).create().startCommand(0, 1);
        assertEquals(2, Support.windows().size());
        Support.tap("关闭设置");
        assertEquals(1, Support.windows().size());
        // A 600 ms hold counts as a long press and opens the popup again, unlike the zero-hold tap
        // that opens the quick panel.
        Support.press(QuickPanelTest.barItem(), 600);
        assertEquals(2, Support.windows().size());

        // Moving battery down swaps it with oil: logo, battery, oil, gear becomes logo, oil,
        // battery, gear.
        rowButton("电 电量百分比", "↓");
        assertEquals(Arrays.asList("logo", "oil", "battery", "gear"), saved("id").subList(0, 4));
        rowButton("车型 车型", "✕");
        // After car_model is removed, moving gear up swaps it with battery: logo, oil, gear,
        // battery.
        rowButton("档位", "↑");
        assertEquals(Arrays.asList("logo", "oil", "gear", "battery"), saved("id").subList(0, 4));
        assertFalse(saved("id").contains("car_model"));

        // Tapping "+ 车速" adds an item reading that Diplus source; its label then reads "✓ 车速", and
        // tapping it removes the item again.
        Support.tap("+ 车速");
        assertTrue(saved("source").contains("车速"));
        Support.tap("✓ 车速");
        assertFalse(saved("source").contains("车速"));

        // The text field is the first child of the add button's parent.
        EditText input = (EditText) ((ViewGroup) Support.byText(null, "添加").getParent()).getChildAt(0);
        input.setText("胎压");
        Support.tap("添加");
        // At member level 0 a custom source is refused with a toast and nothing is saved.
        assertEquals("该功能为赞赏用户专属，请联系管理员开通", ShadowToast.getTextOfLatestToast());
        assertFalse(saved("source").contains("胎压"));
        Support.license(1, 30);
        // The field still holds the text, so the same tap now succeeds at level 1.
        Support.tap("添加");
        assertTrue(saved("source").contains("胎压"));
        Support.DIPLUS.put("胎压", "2.5");
        // The bar shows the label and value together once its refresh reads the new Diplus value.
        Support.waitUntil(() -> Support.byText(Support.windows().get(0), "胎压 2.5") != null);
        int count = saved("id").size();
        // A repeated add of the same source leaves the item count unchanged, so duplicates are not
        // added.
        Support.tap("添加");
        assertEquals(count, saved("id").size());

        Support.tap("恢复默认");
        assertEquals(DEFAULT_IDS, saved("id"));
    }

    @Test
    public void popupDragsByItsTitleSavesThePlaceAndClosesOnATouchOutside() throws Exception {
        Support.license(0, 30);
        controller = Robolectric.buildService(StatusBarService.class, new Intent().putExtra("show_settings", true)).create().startCommand(0, 1);
        View title = Support.byText(null, "≡  状态栏设置");
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) title.getRootView().getLayoutParams();
        // The drag goes from (10,10) to (60,40), so the saved popup_x and popup_y must move by
        // exactly 50 and 30.
        int x = lp.x, y = lp.y;
        long t = android.os.SystemClock.uptimeMillis();
        title.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        title.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 60, 40, 0));
        title.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 60, 40, 0));
        JSONObject cfg = new JSONObject(StatusBarService.getConfigJson());
        assertEquals(x + 50, cfg.getInt("popup_x"));
        assertEquals(y + 30, cfg.getInt("popup_y"));

        // ACTION_OUTSIDE is sent to the popup's root view, which closes the popup and leaves only
        // the bar.
        title.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_OUTSIDE, 500, 500, 0));
        assertEquals(1, Support.windows().size());
    }

    @Test
    public void debugTabOpensUnlicensedAndMovesTheBarWindow() {
        controller = Robolectric.buildService(StatusBarService.class).create();
        View bar = Support.windows().get(0);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) bar.getLayoutParams();
        // The bar starts at type 2006. In the debug tab next gives 2038, previous from there gives
        // 10001, next gives 2038 again, and restore returns to 2006.
        assertEquals(2006, lp.type);
        Support.press(QuickPanelTest.barItem(), 0);
        Support.tap("调试状态栏");
        Support.tap("下一种 ▶");
        assertEquals(2038, lp.type);
        Support.tap("◀ 上一种");
        assertEquals(10001, lp.type);
        Support.tap("下一种 ▶");
        assertEquals(2038, lp.type);
        Support.tap("还原层级(结束测试)");
        assertEquals(2006, lp.type);
        Support.tap("↑ 上移5");
        // y starts at 0, so one move up gives -5 and two moves down from there give 5.
        assertEquals(-5, lp.y);
        Support.tap("↓ 下移5");
        Support.tap("↓ 下移5");
        assertEquals(5, lp.y);
        assertTrue(Support.byText(null, "刷新信息") != null);
    }
}
