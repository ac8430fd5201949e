package com.rensaria.launcher;

import android.app.Service;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

public class StatusBarService extends Service {

    private final Handler handler = new Handler(Looper.getMainLooper());

    // ── QS 面板动态刷新 ─────────────────────
    // 每个条目负责拉取一个值并更新对应控件（在后台线程执行）
    private final List<Runnable> qsRefreshers = new ArrayList<>();

    /**
     * Callback interface for VerticalSlider events.
     */
    interface VSliderListener {
        /**
         * fromUser separates drags from programmatic changes; onStop carries the final value when
         * a drag ends.
         */
        void onProgress(int value, boolean fromUser);
        void onStop(int value);
    }
    
    /** QS 横向滑块卡片 */
    private View qsSlider(String label, String icon,
                          int min, int max, int init,
                          String cmdPrefix, String readKey, String unit) {
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setPadding(dp(12), dp(8), dp(12), dp(8));
        GradientDrawable tileBg = new GradientDrawable();
        tileBg.setCornerRadius(dp(12));
        tileBg.setColor(qsTileBg());
        tileBg.setStroke(dp(1), qsTileStroke());
        tile.setBackground(tileBg);

        // Header row
        LinearLayout hdr = new LinearLayout(this);
        hdr.setOrientation(LinearLayout.HORIZONTAL);
        hdr.setGravity(Gravity.CENTER_VERTICAL);
        TextView iconTv = new TextView(this); iconTv.setText(icon+" "); iconTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); hdr.addView(iconTv);
        TextView labelTv = new TextView(this); labelTv.setText(label); labelTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12); labelTv.setTextColor(qsTextMain()); labelTv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); hdr.addView(labelTv);
        TextView valTv = new TextView(this); valTv.setText(init+unit); valTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); valTv.setTextColor(Color.parseColor("#60A5FA")); valTv.setTypeface(Typeface.DEFAULT_BOLD); hdr.addView(valTv);
        tile.addView(hdr);

        SeekBar sb = new SeekBar(this);
        // SeekBar progress always starts at 0, so the range is shifted by min. For example, min
        // 10, max 100 and init 40 give a max of 90 and a progress of 30, and progress p is shown
        // as min+p.
        sb.setMax(max - min);
        sb.setProgress(init-min);
        
        // 自定义 SeekBar 样式：彩色进度条 + 蓝色滑块
        try {
            // 进度轨道：纯色背景 + 彩色进度
            int trackH = dp(5);
            android.graphics.drawable.GradientDrawable trackBgDr = new android.graphics.drawable.GradientDrawable();
            trackBgDr.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
            trackBgDr.setCornerRadius(trackH / 2f);
            trackBgDr.setColor(qsTrackBg());
            trackBgDr.setSize(0, trackH);
            
            android.graphics.drawable.GradientDrawable progressDr = new android.graphics.drawable.GradientDrawable();
            progressDr.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
            progressDr.setCornerRadius(trackH / 2f);
            progressDr.setColor(Color.parseColor("#60A5FA")); // 蓝色进度
            progressDr.setSize(0, trackH);
            
            android.graphics.drawable.ClipDrawable clipDr = new android.graphics.drawable.ClipDrawable(
                progressDr, Gravity.LEFT, android.graphics.drawable.ClipDrawable.HORIZONTAL);
            
            android.graphics.drawable.LayerDrawable layerDr = new android.graphics.drawable.LayerDrawable(
                new android.graphics.drawable.Drawable[] { trackBgDr, clipDr });
            // ProgressBar finds its layers by these ids. The progress layer must be the
            // ClipDrawable, because its level clips the blue bar to the current fraction of the
            // track.
            layerDr.setId(0, android.R.id.background);
            layerDr.setId(1, android.R.id.progress);
            
            sb.setProgressDrawable(layerDr);
        } catch (Exception e) {
            // If styling fails, the SeekBar keeps its default look and still works.
            Log.e("StatusBar", "SeekBar 轨道设置失败: " + e.getMessage());
        }
        
        try {
            // 滑块：蓝色圆形
            android.graphics.drawable.GradientDrawable thumbDr = new android.graphics.drawable.GradientDrawable();
            thumbDr.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            thumbDr.setColor(Color.parseColor("#60A5FA")); // 蓝色
            thumbDr.setStroke(dp(2), Color.parseColor("#000000")); // 黑色边框
            thumbDr.setSize(dp(20), dp(20)); // 大滑块
            sb.setThumb(thumbDr);
            sb.setThumbOffset(0); // 移除偏移
        } catch (Exception e) {
            Log.e("StatusBar", "SeekBar thumb 设置失败: " + e.getMessage());
        }
        
        sb.setMinimumHeight(dp(44)); // 最小高度
        sb.setPadding(dp(12), dp(12), dp(12), dp(12)); // 增加内边距
        LinearLayout.LayoutParams sbLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sbLp.topMargin = dp(4);
        sb.setLayoutParams(sbLp);
        
        // Starting at init means releasing the slider at its initial value sends nothing.
        final int[] lastSent = {init};
        // 标记用户是否正在拖动，拖动期间不让轮询覆盖滑块及标签
        final boolean[] dragging = {false};
        // 禁用父容器拦截触摸事件
        sb.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case android.view.MotionEvent.ACTION_DOWN:
                case android.view.MotionEvent.ACTION_MOVE:
                    // 通知父容器不要拦截这个触摸事件
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case android.view.MotionEvent.ACTION_UP:
                case android.view.MotionEvent.ACTION_CANCEL:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
            // Returning false leaves every event to the SeekBar's own handling. This listener only
            // stops a scrolling parent from taking over a drag.
            return false;
        });
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                valTv.setText((min+p)+unit);
            }
            @Override public void onStartTrackingTouch(SeekBar s) { dragging[0] = true; }
            @Override public void onStopTrackingTouch(SeekBar s) {
                dragging[0] = false;
                // A command is sent only on release, never while dragging. It is also skipped when
                // the value equals the last one sent or polled.
                int val = s.getProgress()+min;
                if (val != lastSent[0]) { lastSent[0] = val; sendDiplusCmd(cmdPrefix+val); }
            }
        });
        tile.addView(sb);

        // ── QS 动态：登记刷新任务（同步滑块 + 标签）──
        if (readKey != null && !readKey.isEmpty()) {
            // Without a readKey no refresher is registered, and the tile only sends values.
            qsRefreshers.add(() -> {
                String val = fetchValSync(readKey);   // 后台线程里同步读值
                if (val.isEmpty()) return;
                int v;
                // A reading of "45.6%" becomes 46. Empty or unparsable text leaves the tile
                // untouched.
                try { v = (int) Math.round(Double.parseDouble(val.replace("%","").trim())); }
                catch (Exception e) { return; }
                // Out-of-range readings are clamped, so 150 with max 100 becomes 100. This keeps
                // progress within 0..max-min.
                v = Math.max(min, Math.min(max, v));
                final int fv = v;
                // Refreshers run off the main thread, so view changes are posted to the main
                // looper. The dragging check runs when the post executes, so a value read just
                // before a drag began is dropped.
                handler.post(() -> {
                    if (dragging[0]) return;          // 用户拖动中不抢滑块
                    lastSent[0] = fv;                 // 同步本地值，避免误发
                    sb.setProgress(fv - min);
                    valTv.setText(fv + unit);
                });
            });
        }

        return tile;
    }
    /**
     * Build a vertical slider tile for quick settings
     */
    private View qsVerticalSlider(String label, int min, int max, int init,
                                   String cmdPrefix, String readKey) {
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER_HORIZONTAL);
        tile.setPadding(dp(4), dp(8), dp(4), dp(8));

        GradientDrawable tileBg = new GradientDrawable();
        tileBg.setCornerRadius(dp(12)); tileBg.setColor(qsTileBg()); tileBg.setStroke(dp(1), qsTileStroke());
        tile.setBackground(tileBg);

        // Value display at top
        TextView valTv = new TextView(this);
        // Unlike the horizontal tile, this label shows the bare number with no unit.
        valTv.setText(String.valueOf(init));
        valTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        valTv.setTextColor(Color.parseColor("#60A5FA"));
        valTv.setTypeface(Typeface.DEFAULT_BOLD);
        valTv.setGravity(Gravity.CENTER);
        tile.addView(valTv);

        // Vertical slider (custom)
        VerticalSlider vslider = new VerticalSlider(this, min, max, init);
        LinearLayout.LayoutParams vLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(132));
        vLp.topMargin = dp(4); vLp.bottomMargin = dp(4);
        vslider.setLayoutParams(vLp);
        tile.addView(vslider);

        // Label at bottom
        TextView labelTv = new TextView(this);
        labelTv.setText(label);
        labelTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        labelTv.setTextColor(qsTextMain());
        labelTv.setGravity(Gravity.CENTER);
        labelTv.setSingleLine(true);
        labelTv.setPadding(0, dp(2), 0, 0);
        tile.addView(labelTv);

        final int[] lastSent = {init};
        // 拖动时不允许轮询覆盖，与横向滑块一致
        final boolean[] dragging = {false};
        vslider.setListener(new VSliderListener() {
            @Override public void onProgress(int v, boolean fromUser) {
                // This slider's drag is detected only through user-driven progress, and onStop
                // clears the flag again.
                if (fromUser) dragging[0] = true;
                valTv.setText(String.valueOf(v));
            }
            @Override public void onStop(int v) {
                dragging[0] = false;
                // As with the horizontal slider, a value is sent only once the drag stops and only
                // if it changed.
                if (v != lastSent[0]) { lastSent[0] = v; sendDiplusCmd(cmdPrefix + v); }
            }
        });

        // ── QS 动态：登记刷新任务（同步滑块 + 数值标签）──
        if (readKey != null && !readKey.isEmpty()) {
            qsRefreshers.add(() -> {
                String val = fetchValSync(readKey);
                if (val.isEmpty()) return;
                int v;
                try { v = (int) Math.round(Double.parseDouble(val.replace("%","").trim())); }
                catch (Exception e) { return; }
                v = Math.max(min, Math.min(max, v));
                final int fv = v;
                handler.post(() -> {
                    if (dragging[0]) return;          // 用户拖动中不抢滑块
                    // The polled value becomes lastSent, so releasing at that same value later
                    // does not resend it.
                    lastSent[0] = fv;
                    vslider.setValue(fv);
                    valTv.setText(String.valueOf(fv));
                });
            });
        }
        return tile;
    }

    /** 刷新全部QS滑块的实时值（在后台线程读值，切回主线程更新 UI）*/
    private void refreshQsTiles() {
        if (qsRefreshers.isEmpty()) return;   // 没有刷新任务，无事可做
        // The background loop iterates a copy taken on the calling thread, so tiles registered
        // later do not disturb it.
        final List<Runnable> snapshot = new ArrayList<>(qsRefreshers);
        // Each call starts a new thread that runs the refreshers one after another in registration
        // order.
        new Thread(() -> {
            for (Runnable r : snapshot) {
                // One failing refresher does not stop the rest, and failures are not reported.
                try { r.run(); } catch (Exception ignored) {}
            }
        }).start();
    }
}
