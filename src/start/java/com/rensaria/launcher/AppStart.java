/*
 * Drives the app's start as a single JUnit test, with one loop doing two jobs: every 100 ms it
 * turns the application's queued service starts, stops and self-stops into ServiceController
 * calls, then advances the main looper. The services map holds one controller per service class,
 * so repeated starts reuse it and only the first start creates the service. Tap labels are looked
 * up by visible text across the activity window and every overlay added through WindowManager.
 * After the taps, each window is printed and saved, and any services still hosted are destroyed in
 * the order they started.
 */
package com.rensaria.launcher;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The app's start under Robolectric, which stands in for Android as the host:
 * mvn -q test -Dtest=AppStart [-Dserver_url=http://127.0.0.1:PORT] [-Dseconds=10] [-Dtap=启动状态栏,...]
 * Launches MainActivity, runs the main looper in real time, taps the labelled views in order,
 * creates and destroys the services the app starts and stops (or that stop themselves), then prints
 * every window's visible texts and the latest toast, and saves a PNG of each window under
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Keyed by service class name; insertion order makes the final teardown follow the order in
     * which the services started.
     */
    private final Map<String, ServiceController<?>> services = new LinkedHashMap<>();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The default is empty, which leaves the stored server_url unchanged.
        String serverUrl = System.getProperty("server_url", "");
        if (!serverUrl.isEmpty()) {
            // commit writes synchronously, so the value is stored before MainActivity is created
            // and reads it.
            app.getSharedPreferences("liveeye", Context.MODE_PRIVATE).edit().putString("server_url", serverUrl).commit();
        }
        // setup() drives the activity through create, start, resume and visible before the looper
        // loop begins.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Reads the "seconds" system property; the default 10 gives 10000 ms of running.
        runFor(Long.getLong("seconds", 10L) * 1000);

        String taps = System.getProperty("tap", "");
        // An empty tap property splits into one empty label, which the check below skips.
        for (String label : taps.split(",")) {
            if (label.trim().isEmpty()) continue;
            View target = null;
            // Searches the activity window first, then the overlays; the first window holding the
            // label wins.
            for (View root : windows(activity)) {
                target = findText(root, label.trim());
                if (target != null) break;
            }
            if (target == null) {
                System.out.println("[AppStart] no view with text: " + label);
                continue;
            }
            while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
            System.out.println("[AppStart] tap: " + label);
            target.performClick();
            // Three seconds gives a started service time to be hosted and lets MainActivity's 500
            // ms delayed label refresh run.
            runFor(3000);
        }

        File dir = new File("target/screens");
        dir.mkdirs();
        int n = 0;
        for (View root : windows(activity)) {
            // The first root is always the activity's decor view; the overlays follow as window1,
            // window2 and so on.
            String name = n == 0 ? "MainActivity" : "window" + n;
            System.out.println("===== " + name + " =====");
            printTexts(root);
            save(root, new File(dir, name + ".png"));
            n++;
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("===== toast =====\n  " + toast);
        for (ServiceController<?> c : services.values()) c.destroy();
    }

    /** Runs the main looper in real time, so background threads can post back, and hosts the services. */
    private void runFor(long ms) throws Exception {
        // Each pass hosts services, idles the looper for 100 ms of its clock, then sleeps 100 ms
        // of real time so background threads can post. A 10 s run therefore makes at most about
        // 100 passes.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            hostServices();
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private void hostServices() throws Exception {
        ShadowApplication app = Shadow.extract(RuntimeEnvironment.getApplication());
        Intent it;
        // Drains every queued start; each one delivers startCommand with flags 0 and start id 1,
        // even for a service that is already running.
        while ((it = app.getNextStartedService()) != null) {
            String cls = it.getComponent().getClassName();
            ServiceController<?> c = services.get(cls);
            if (c == null) {
                c = Robolectric.buildService(Class.forName(cls).asSubclass(android.app.Service.class), it).create();
                services.put(cls, c);
            }
            c.withIntent(it).startCommand(0, 1);
        }
        // A stop for a class that has no controller is ignored; a known one is destroyed and
        // dropped from the map.
        while ((it = app.getNextStoppedService()) != null) {
            ServiceController<?> c = services.remove(it.getComponent().getClassName());
            if (c != null) c.destroy();
        }
        // Services that called stopSelf are destroyed too; removing through the iterator keeps the
        // loop valid while the map shrinks.
        for (Iterator<ServiceController<?>> i = services.values().iterator(); i.hasNext(); ) {
            ServiceController<?> c = i.next();
            if (((ShadowService) Shadow.extract(c.get())).isStoppedBySelf()) {
                c.destroy();
                i.remove();
            }
        }
    }

    private List<View> windows(Activity activity) {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // The decor view is also tracked by the window manager, so it is skipped to avoid listing
        // it twice.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) if (!roots.contains(v)) roots.add(v);
        return roots;
    }

    private View findText(View v, String label) {
        // Matches trimmed text, but only in views that are shown; the search is depth-first and
        // returns the first match.
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString().trim()) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        }
        return null;
    }

    private void printTexts(View v) {
        // A hidden view ends the walk for its whole subtree, so text inside GONE containers is
        // never printed.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }

    private void save(View v, File file) throws Exception {
        // Overlay windows may never have been laid out here. They are measured at their
        // layout-param size, or else at the screen width and 400 px tall; a WRAP_CONTENT height,
        // which is negative, also falls back to 400.
        if (v.getWidth() == 0 || v.getHeight() == 0) {
            int w = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            int h = lp != null && lp.height > 0 ? lp.height : 400;
            v.measure(View.MeasureSpec.makeMeasureSpec(lp != null && lp.width > 0 ? lp.width : w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        }
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  [saved " + file + "]");
    }
}
