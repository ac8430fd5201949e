/*
 * Checks how a licensed StatusBarService formats Diplus values in its status-bar items. setUp
 * starts Support's Diplus side, sets a license, creates the service and takes its first window as
 * the bar; tearDown destroys the service. Each test changes one value through show, which sets it,
 * idles 600 ms and finds the item by tag, then asserts on the text, span colour, visibility or
 * icon.
 */
package com.rensaria.launcher;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.shadows.ShadowLocationManager;

/** How the licensed bar shows the Diplus values in its items. */
@RunWith(RobolectricTestRunner.class)
public class ItemFormatsTest {

    private ServiceController<StatusBarService> controller;
    private View bar;

    @Before
    public void setUp() throws Exception {
        Support.startDiplus();
        Support.license(0, 30);
        controller = Robolectric.buildService(StatusBarService.class).create();
        // Takes the first window as the bar, since creating the service added it.
        bar = Support.windows().get(0);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** Sets a Diplus value, lets the bar refresh, and gives the item's view. */
    private TextView show(String tag, String name, String value) throws Exception {
        Support.diplus(name, value);
        Support.idle(600);
        return Support.byTag(bar, tag);
    }

    private static int barColor(TextView tv) throws Exception {
        Spanned text = (Spanned) tv.getText();
        // Reads the colour of the first ReplacementSpan from its field named color, set accessible
        // through reflection.
        ReplacementSpan span = text.getSpans(0, text.length(), ReplacementSpan.class)[0];
        Field color = span.getClass().getDeclaredField("color");
        color.setAccessible(true);
        return (int) color.get(span);
    }

    @Test
    public void energyBarsColourByThresholdAndShowRangeAndPercent() throws Exception {
        // The range is stored without waiting, so it appears only when the battery item next
        // refreshes.
        Support.DIPLUS.put("纯电续航里程", "210");
        TextView battery = show("battery", "电量百分比", "51");
        // Waits because the item's text may trail the value change; in the expected text, the bar
        // placeholder is drawn by the replacement span.
        Support.waitUntil(() -> " 210km █BAR█ 51%".equals(battery.getText().toString()));
        assertEquals(Color.parseColor("#10B981"), barColor(battery));
        // Battery at 51 gets the first colour, at 50 a second, and at 20 the low colour, which
        // also tints the text through a ForegroundColorSpan.
        assertEquals(Color.parseColor("#FBBF24"), barColor(show("battery", "电量百分比", "50")));
        TextView low = show("battery", "电量百分比", "20");
        assertEquals(Color.parseColor("#EF4444"), barColor(low));
        Spanned lowText = (Spanned) low.getText();
        assertEquals(Color.parseColor("#EF4444"), lowText.getSpans(0, lowText.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        // Oil at 51 gets a different colour from battery at 51.
        assertEquals(Color.parseColor("#F59E0B"), barColor(show("oil", "油量百分比", "51")));
    }

    @Test
    public void steeringAngleFallsInEightSectorsWithBoundariesInTheLowerOne() throws Exception {
        // Boundaries fall into the lower sector: 22.5 stays ↑, while 22.6 moves to ↗. Degrees
        // round halves upward: 22.5 shows 23 and -22.5 shows -22.
        String[][] cases = {
            {"22.5", "↑ 23°"}, {"22.6", "↗ 23°"}, {"67.5", "↗ 68°"}, {"112.5", "→ 113°"}, {"157.5", "↘ 158°"},
            {"180", "↓ 180°"}, {"-157.5", "↓ -157°"}, {"-112.5", "↙ -112°"}, {"-67.5", "← -67°"}, {"-22.5", "↖ -22°"},
        };
        for (String[] c : cases) {
            assertEquals(c[0], " " + c[1], show("direction", "方向盘转角", c[0]).getText().toString());
        }
    }

    @Test
    public void gearWordsBecomeLetters() throws Exception {
        // Word gears map to R, N, P and D, any D-prefixed gear shows as D, and S stays S.
        String[][] cases = {{"倒车档", "R"}, {"空档", "N"}, {"驻车", "P"}, {"前进", "D"}, {"D3", "D"}, {"S", "S"}};
        for (String[] c : cases) assertEquals(c[1], show("gear", "档位", c[0]).getText().toString());
    }

    @Test
    public void statusIconsHideWhenOffAndBluetoothIsFilledOnlyWithAName() throws Exception {
        Support.DIPLUS.put("WIFI状态", "关闭");
        TextView bt = show("bt", "蓝牙状态", "已连接");
        // Waits until the shared cache holds the WIFI state, since a plain put does not itself
        // trigger a refresh.
        Support.waitUntil(() -> "关闭".equals(DiplusBridge.getShared().getVal("WIFI状态", true)));
        Support.idle(600);
        assertEquals(View.VISIBLE, bt.getVisibility());
        // Connected without a device name shows the outline icon.
        assertEquals(R.drawable.ic_sb_bt_outline, ((ShadowDrawable) Shadow.extract(bt.getCompoundDrawables()[0])).getCreatedFromResId());
        assertEquals(View.GONE, Support.byTag(bar, "wifi").getVisibility());
        assertEquals(View.GONE, show("wifi", "WIFI状态", "未连接").getVisibility());
        assertEquals(View.GONE, show("wifi", "WIFI状态", "已断开").getVisibility());
        assertEquals(View.VISIBLE, show("system", "电源状态", "ON").getVisibility());
        Support.DIPLUS.put("蓝牙名称", "MyPhone");
        // Once a device name exists, the filled icon replaces the outline.
        Support.waitUntil(() -> ((ShadowDrawable) Shadow.extract(bt.getCompoundDrawables()[0])).getCreatedFromResId() == R.drawable.ic_sb_bt);
    }

    @Test
    public void locationComesFromThePositionTextAndZeroZeroIsNoFix() throws Exception {
        // Adds a location item first, so show can find it by the loc tag.
        StatusBarService.addItem("loc", "", "位置", "#D0D5DD");
        // The position value is longitude then latitude, and the item swaps the order; 0,0 counts
        // as no position and shows dashes.
        assertEquals("22.54,113.93", show("loc", "位置", "113.93,22.54").getText().toString());
        assertEquals("--", show("loc", "位置", "0,0").getText().toString());
    }

    @Test
    public void altitudeFallsBackToGnss() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setAltitude(123.6);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ((ShadowLocationManager) Shadow.extract(lm)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // With no altitude value set, the item uses the GNSS last known location: 123.6 is shown
        // rounded to 124.
        Support.idle(600);
        assertEquals("海拔 124m", Support.byTag(bar, "altitude").getText().toString());
    }
}
