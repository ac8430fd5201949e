package com.rensaria.launcher;

import android.app.Service;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StatusBarService extends Service {

    private WindowManager windowManager;
    private View settingsPopup;
    private final Handler handler = new Handler(Looper.getMainLooper());

    // 调试模式：菜单标志
    private boolean settingsOpenDebugTab = false;

    // 主题状态（true=深色, false=浅色），每次打开快捷面板时刷新
    private boolean isDarkTheme = true;

    // ===== 快捷面板 Tile 管理 =====
    /** 控件标识 key → 对应显示该控件的 TextView */
    private final Map<String, TextView> qsTileViews = new LinkedHashMap<>();
    /** 每次 showQuickPopup 创建的刷新回调列表 */
    private final List<Runnable> qsRefreshers = new ArrayList<>();
    /** 上次选中的快捷面板式签索引（0=空调座椅,1=车身车窗,2=高级） */
    private int qsLastTabIndex = 0;

    /**
     * 主快捷面板
     * 左侧：纵向式签(空调座椅/车身车窗/高级)；右侧：可滚动控件
     * 底部：回家/去公司/睡觉模式 场景按钮
     */
    private void showQuickPopup() {
        // This method is a toggle: if a popup is already open, the call closes it and returns
        // without building a new panel.
        if (settingsPopup != null) { dismissSettingsPopup(); return; }
        // 每次打开重新检测主题
        isDarkTheme = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // Both collections are refilled for each new panel; clearing them first drops entries tied
        // to the views of the previous panel.
        qsTileViews.clear(); qsRefreshers.clear();
        
        int screenW = getResources().getDisplayMetrics().widthPixels;
        int screenH = getResources().getDisplayMetrics().heightPixels;
        int barH = readConfig().optInt("height", 66);
        // The panel height is capped so it fits below the bar. Example: screenH 720, barH 66 and
        // density 1.5 give maxH = 720 - 66 - 36 = 618, which is below dp(500) = 750, so the window
        // is 618 px tall.
        int maxH = screenH - barH - dp(24);

        // 主容器
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setPadding(dp(0), dp(0), dp(0), dp(0));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(qsPanelBg()); bg.setCornerRadius(dp(16));
        root.setBackground(bg);

        // ── 左侧：纯文字竖排式签（不显示按钮，点哪里跳哪里）──
        LinearLayout tabBar = new LinearLayout(this);
        tabBar.setOrientation(LinearLayout.VERTICAL);
        tabBar.setPadding(dp(8), dp(12), dp(0), dp(8));
        tabBar.setBackgroundColor(qsSubBg());
        GradientDrawable tabBg = new GradientDrawable();
        tabBg.setColor(qsSubBg());
        // The radii pairs run top-left, top-right, bottom-right, bottom-left, so only the left
        // corners are rounded to match the panel's 16dp corners.
        tabBg.setCornerRadii(new float[]{dp(16),dp(16), 0,0, 0,0, dp(16),dp(16)});
        tabBar.setBackground(tabBg);

        // 顶部"控制"大标题
        TextView titleTv = new TextView(this);
        titleTv.setText("控制");
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        titleTv.setTextColor(qsTextSub());
        titleTv.setTypeface(Typeface.DEFAULT_BOLD);
        titleTv.setGravity(Gravity.CENTER);
        titleTv.setPadding(dp(4), 0, dp(4), dp(10));
        tabBar.addView(titleTv);

        String[] tabNames = {"空调座椅", "车身车窗", "高级"};
        String[] tabIcons = {"❄", "🚗", "⚡"};
        // tabIcons is indexed with the same i, so it must stay at least as long as tabNames.
        final TextView[] tabViews = new TextView[tabNames.length];
        for (int i = 0; i < tabNames.length; i++) {
            TextView tab = new TextView(this);
            tab.setText(tabIcons[i] + "\n" + tabNames[i]);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(dp(2), dp(8), dp(2), dp(8));
            tab.setTextColor(qsTextMuted());
            tab.setIncludeFontPadding(false);
            LinearLayout.LayoutParams tabLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tabLp.bottomMargin = dp(4);
            tab.setLayoutParams(tabLp);
            tabViews[i] = tab;
            tabBar.addView(tab);
        }
        // 默认选中项样式（使用上次切换记忆）
        tabViews[qsLastTabIndex].setTextColor(qsAccent());
        GradientDrawable tabSelBg = new GradientDrawable();
        tabSelBg.setCornerRadius(dp(8)); tabSelBg.setColor(qsAccentBg());
        tabViews[qsLastTabIndex].setBackground(tabSelBg);

        root.addView(tabBar, new LinearLayout.LayoutParams(dp(64), ViewGroup.LayoutParams.MATCH_PARENT));

        // ── 右侧：连续滚动控件列表 ──
        ScrollView rightScroll = new ScrollView(this);
        // Width 0 with weight 1 makes the scroll area take all width left after the 64dp tab bar.
        rightScroll.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        rightScroll.setPadding(dp(10), dp(8), dp(10), dp(8));
        rightScroll.setVerticalScrollBarEnabled(false);
        rightScroll.setClipToPadding(false);

        LinearLayout contentColumn = new LinearLayout(this);
        contentColumn.setOrientation(LinearLayout.VERTICAL);
        rightScroll.addView(contentColumn, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 空调座椅
        final android.view.View[] blocks = new android.view.View[3];
        LinearLayout acSeatPage = new LinearLayout(this);
        acSeatPage.setOrientation(LinearLayout.VERTICAL);
        TextView acLabel = new TextView(this);
        acLabel.setText("❄ 空调"); acLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        acLabel.setTextColor(qsTextSub()); acLabel.setTypeface(Typeface.DEFAULT_BOLD);
        acLabel.setPadding(0, 0, 0, dp(4));
        acSeatPage.addView(acLabel);
        acSeatPage.addView(qsToggle("空调开关", "❄", "迪加关空调", "迪加空调自动"));
        acSeatPage.addView(qsSlider("温度", "🌡", 18, 32, 26, "迪加设置温度", null, "℃"));
        acSeatPage.addView(qsSlider("风速", "💨", 1, 7, 4, "迪加设置风速", null, "档"));
        acSeatPage.addView(qsToggle("内循环", "🔄", "迪加外循环", "迪加内循环"));
        acSeatPage.addView(qsToggle("吹前挡", "🪟", "迪加关闭吹前挡", "迪加吹前挡"));
        View seatDivider = new View(this); seatDivider.setBackgroundColor(qsDivider());
        LinearLayout.LayoutParams sdLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        sdLp.setMargins(0, dp(8), 0, dp(8)); seatDivider.setLayoutParams(sdLp); acSeatPage.addView(seatDivider);
        TextView seatLabel = new TextView(this);
        seatLabel.setText("💺 座椅"); seatLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        seatLabel.setTextColor(qsTextSub()); seatLabel.setTypeface(Typeface.DEFAULT_BOLD);
        seatLabel.setPadding(0, 0, 0, dp(4));
        acSeatPage.addView(seatLabel);
        acSeatPage.addView(createSeatGridPage());
        blocks[0] = acSeatPage;
        contentColumn.addView(acSeatPage);

        // 车身车窗（上：车窗按钮与开度滑块 | 下：车身控件）
        LinearLayout bodyWinPage = new LinearLayout(this);
        bodyWinPage.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams bwTopLp = new LinearLayout.LayoutParams(-1, -2); bwTopLp.topMargin = dp(12);
        bodyWinPage.setLayoutParams(bwTopLp);
        // 窗户区域
        TextView winLabel = new TextView(this);
        winLabel.setText("🪟 车窗"); winLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        winLabel.setTextColor(qsTextSub()); winLabel.setTypeface(Typeface.DEFAULT_BOLD);
        winLabel.setPadding(0, 0, 0, dp(4));
        bodyWinPage.addView(winLabel);
        LinearLayout winArea = new LinearLayout(this);
        winArea.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams winAreaLp = new LinearLayout.LayoutParams(-1, -2); winArea.setLayoutParams(winAreaLp);
        int winGap = dp(6);
        LinearLayout winBtnCol = new LinearLayout(this); winBtnCol.setOrientation(LinearLayout.VERTICAL);
        String[][] winBtns = {{"全开","⬆","迪加车窗全开"},{"全关","⬇","迪加车窗关闭"},{"通风","🌬","一键通风"},{"关窗","🪟","一键关窗"}};
        for (int bi=0; bi<winBtns.length; bi++) {
            View btn = qsAction(winBtns[bi][0], winBtns[bi][1], winBtns[bi][2]);
            LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(-1, -2);
            // The last button gets no bottom margin, so the column ends flush with its bottom.
            if (bi < winBtns.length-1) bLp.bottomMargin = dp(6);
            btn.setLayoutParams(bLp); winBtnCol.addView(btn);
        }
        LinearLayout.LayoutParams btnColLp = new LinearLayout.LayoutParams(dp(76), -2);
        btnColLp.rightMargin = dp(8); winBtnCol.setLayoutParams(btnColLp); winArea.addView(winBtnCol);
        LinearLayout winSliderCol = new LinearLayout(this); winSliderCol.setOrientation(LinearLayout.VERTICAL);
        winSliderCol.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        String[][][] winRows = {
            {{"主驾","迪加主驾打开百分之","主驾车窗打开百分比"},{"天窗","迪加天窗打开百分之","天窗打开百分比"},{"副驾","迪加副驾打开百分之","副驾车窗打开百分比"}},
            {{"左后","迪加左后打开百分之","左后车窗打开百分比"},{"遮阳帘","迪加遮阳帘打开百分之","遮阳帘打开百分比"},{"右后","迪加右后打开百分之","右后车窗打开百分比"}}
        };
        for (String[][] row: winRows) {
            LinearLayout sliderRow = new LinearLayout(this); sliderRow.setOrientation(LinearLayout.HORIZONTAL);
            for (int c=0; c<row.length; c++) {
                View slider = qsVerticalSlider(row[c][0], 0, 100, 0, row[c][1], row[c][2]);
                LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(0, -2, 1);
                // Only the last slider in each row has no gap on its right.
                if (c < row.length-1) sLp.rightMargin = winGap;
                slider.setLayoutParams(sLp); sliderRow.addView(slider);
            }
            LinearLayout.LayoutParams sr = new LinearLayout.LayoutParams(-1, -2); sr.bottomMargin = dp(6);
            sliderRow.setLayoutParams(sr); winSliderCol.addView(sliderRow);
        }
        winArea.addView(winSliderCol);
        bodyWinPage.addView(winArea);
        // 车身区域
        View bodyDivider = new View(this); bodyDivider.setBackgroundColor(qsDivider());
        LinearLayout.LayoutParams bdLp = new LinearLayout.LayoutParams(-1, dp(1));
        bdLp.setMargins(0, dp(8), 0, dp(8)); bodyDivider.setLayoutParams(bdLp);
        bodyWinPage.addView(bodyDivider);
        TextView bodyLabel = new TextView(this);
        bodyLabel.setText("🚗 车身"); bodyLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        bodyLabel.setTextColor(qsTextSub()); bodyLabel.setTypeface(Typeface.DEFAULT_BOLD);
        bodyLabel.setPadding(0, 0, 0, dp(4)); bodyWinPage.addView(bodyLabel);
        android.view.View[] bodyTiles = {
            qsToggle("日行灯", "💡", "迪加关闭日行灯", "迪加打开日行灯"),
            qsToggle("车内灯", "🔦", "迪加关闭车内灯", "迪加打开车内灯"),
            qsToggle("雾灯", "🌫", "迪加关雾灯", "迪加开雾灯"),
            qsToggle("遮阳帘", "☀", "迪加关闭遮阳帘", "迪加打开遮阳帘"),
            qsToggle("氛围灯", "🌈", "迪加关闭氛围灯", "迪加打开氛围灯"),
            qsToggle("后备箱", "📦", "迪加关后备箱", "迪加开后备箱", true),
        };
        int gap = dp(6);
        LinearLayout bodyRow = null;
        for (int i=0; i<bodyTiles.length; i++) {
            // Starts a new row at every third tile; i = 0 always creates one, so bodyRow is never
            // null when a tile is added.
            if (i%3==0) { bodyRow = new LinearLayout(this); bodyRow.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2); rowLp.bottomMargin = gap;
                bodyRow.setLayoutParams(rowLp); bodyWinPage.addView(bodyRow); }
            LinearLayout.LayoutParams tileLp = new LinearLayout.LayoutParams(0, dp(72), 1);
            // The third tile in each row gets no right margin, so rows line up with the padding on
            // both sides.
            if (i%3 < 3-1) tileLp.rightMargin = gap;
            bodyTiles[i].setLayoutParams(tileLp); bodyRow.addView(bodyTiles[i]);
        }
        blocks[1] = bodyWinPage;
        contentColumn.addView(bodyWinPage);

        // 高级
        LinearLayout advPage = new LinearLayout(this);
        advPage.setOrientation(LinearLayout.VERTICAL);
        advPage.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams advTopLp = new LinearLayout.LayoutParams(-1, -2);
        advTopLp.topMargin = dp(16); advTopLp.bottomMargin = dp(16);
        advPage.setLayoutParams(advTopLp);
        TextView advTitle = new TextView(this);
        advTitle.setText("⚡ 高级自定义"); advTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        advTitle.setTextColor(qsTextSub()); advTitle.setTypeface(Typeface.DEFAULT_BOLD);
        advTitle.setGravity(Gravity.CENTER); advTitle.setPadding(0, 0, 0, dp(10));
        advPage.addView(advTitle);
        // 状态栏设置
        LinearLayout sbSettingBtn = new LinearLayout(this);
        sbSettingBtn.setOrientation(LinearLayout.VERTICAL); sbSettingBtn.setGravity(Gravity.CENTER);
        sbSettingBtn.setPadding(dp(16), dp(14), dp(16), dp(14));
        GradientDrawable sbBtnBg = new GradientDrawable(); sbBtnBg.setCornerRadius(dp(12));
        sbBtnBg.setColor(Color.parseColor("#1A60A5FA")); sbBtnBg.setStroke(dp(1), Color.parseColor("#3360A5FA"));
        sbSettingBtn.setBackground(sbBtnBg); sbSettingBtn.setClickable(true);
        TextView sbBtnIcon = new TextView(this); sbBtnIcon.setText("⚙"); sbBtnIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26); sbBtnIcon.setGravity(Gravity.CENTER); sbSettingBtn.addView(sbBtnIcon);
        TextView sbBtnText = new TextView(this); sbBtnText.setText("状态栏自定义设置"); sbBtnText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14); sbBtnText.setTextColor(Color.parseColor("#60A5FA")); sbBtnText.setTypeface(Typeface.DEFAULT_BOLD); sbBtnText.setGravity(Gravity.CENTER); sbBtnText.setPadding(0, dp(6), 0, dp(2)); sbSettingBtn.addView(sbBtnText);
        TextView sbBtnHint = new TextView(this); sbBtnHint.setText("调节高度 / 透明度 / 显示项 / （功能开发中，赞助后优先支持）"); sbBtnHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11); sbBtnHint.setTextColor(qsTextSub()); sbBtnHint.setGravity(Gravity.CENTER); sbSettingBtn.addView(sbBtnHint);
        // The quick panel is closed first. The flag, set before the call, picks the tab that the
        // settings popup opens on.
        sbSettingBtn.setOnClickListener(v -> { dismissSettingsPopup(); settingsOpenDebugTab = false; showSettingsPopup(); });
        advPage.addView(sbSettingBtn);

        // 调试状态栏
        LinearLayout sbDebugBtn = new LinearLayout(this);
        sbDebugBtn.setOrientation(LinearLayout.VERTICAL); sbDebugBtn.setGravity(Gravity.CENTER);
        sbDebugBtn.setPadding(dp(16), dp(14), dp(16), dp(14));
        GradientDrawable sbDbgBg = new GradientDrawable(); sbDbgBg.setCornerRadius(dp(12));
        sbDbgBg.setColor(Color.parseColor("#1A10B981")); sbDbgBg.setStroke(dp(1), Color.parseColor("#3310B981"));
        sbDebugBtn.setBackground(sbDbgBg); sbDebugBtn.setClickable(true);
        // Same as the settings button, but with the flag set so the debug tab opens.
        sbDebugBtn.setOnClickListener(v -> { dismissSettingsPopup(); settingsOpenDebugTab = true; showSettingsPopup(); });
        LinearLayout.LayoutParams sbDbgLp = new LinearLayout.LayoutParams(-1, -2); sbDbgLp.topMargin = dp(10); sbDebugBtn.setLayoutParams(sbDbgLp);
        TextView dbgIcon = new TextView(this); dbgIcon.setText("🔍"); dbgIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24); dbgIcon.setGravity(Gravity.CENTER); sbDebugBtn.addView(dbgIcon);
        TextView dbgText = new TextView(this); dbgText.setText("调试状态栏"); dbgText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14); dbgText.setTextColor(Color.parseColor("#10B981")); dbgText.setTypeface(Typeface.DEFAULT_BOLD); dbgText.setGravity(Gravity.CENTER); dbgText.setPadding(0, dp(4), 0, dp(2)); sbDebugBtn.addView(dbgText);
        TextView dbgHint = new TextView(this); dbgHint.setText("【临时·上线前移除】层级关系 / 调Y位置 / overscan，免激活"); dbgHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11); dbgHint.setTextColor(qsTextSub()); dbgHint.setGravity(Gravity.CENTER); sbDebugBtn.addView(dbgHint);
        advPage.addView(sbDebugBtn);
        advPage.setMinimumHeight(dp(120)); blocks[2] = advPage;
        contentColumn.addView(advPage);

        // 式签点击（跳转到对应区域）
        for (int i = 0; i < tabViews.length; i++) {
            final int idx = i;
            tabViews[i].setOnClickListener(v -> {
                qsLastTabIndex = idx;
                // getTop() is measured from contentColumn, which is the ScrollView's only child,
                // so it is also the scroll offset. This holds only while each block is a direct
                // child of contentColumn.
                rightScroll.smoothScrollTo(0, blocks[idx].getTop());
                highlightQsTab(tabViews, idx);
            });
        }

        // 滚动时更新式签。阈值用 dp(40) 跨越间距区域，避免切换死角
        rightScroll.getViewTreeObserver().addOnScrollChangedListener(() -> {
            // A block becomes current once its top is within 40dp below the scroll position, so
            // the 12dp and 16dp top margins between blocks never leave a band where no tab
            // switches. The loop keeps the last block that passes, so blocks must stay in
            // top-to-bottom order.
            int sy = rightScroll.getScrollY() + dp(40);
            int cur = 0;
            for (int j = 0; j < blocks.length; j++) {
                if (blocks[j] != null && blocks[j].getTop() <= sy) cur = j;
            }
            if (cur != qsLastTabIndex) {
                qsLastTabIndex = cur;
                highlightQsTab(tabViews, cur);
            }
        });

        // 恢复上次滚动位置
        int initTab = qsLastTabIndex;
        // Deferred with post because getTop() is still 0 for every block until the first layout
        // pass; scrolling earlier would always land at the top.
        rightScroll.post(() -> {
            if (blocks[initTab] != null)
                rightScroll.scrollTo(0, blocks[initTab].getTop());
            highlightQsTab(tabViews, initTab);
        });

        root.addView(rightScroll);

        // ── 底部场景栏 ──
        LinearLayout sceneBar = new LinearLayout(this);
        sceneBar.setOrientation(LinearLayout.HORIZONTAL);
        sceneBar.setGravity(Gravity.CENTER);
        sceneBar.setPadding(dp(12), dp(8), dp(12), dp(8));
        GradientDrawable sceneBg = new GradientDrawable();
        sceneBg.setColor(qsSubBg());
        sceneBg.setCornerRadii(new float[]{0,0, dp(16),dp(16), dp(16),dp(16), 0,0});
        sceneBar.setBackground(sceneBg);

        // 场景按钮：{名称, 图标, 指令}
        String[][] scenes = {
            {"回家","🏠","百度回家"},
            {"去公司","🏢","百度去公司"},
            {"睡觉模式","🌙","睡觉模式"},
        };
        for (String[] sc : scenes) {
            // A per-iteration final copy, so each button's lambda sends its own scene command.
            final String dCmd = sc[2];
            TextView btn = new TextView(this);
            btn.setText(sc[1]+" "+sc[0]); btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            btn.setTextColor(qsTextMain()); btn.setGravity(Gravity.CENTER);
            btn.setPadding(dp(10), dp(6), dp(10), dp(6));
            GradientDrawable btnBg = new GradientDrawable(); btnBg.setCornerRadius(dp(8));
            btnBg.setColor(qsTileBg()); btnBg.setStroke(dp(1), qsTileStroke());
            btn.setBackground(btnBg); btn.setClickable(true);
            btn.setOnClickListener(v -> {
                // Each button owns its own btnBg from this loop iteration. It briefly shows the
                // accent colour and goes back to the tile colour 300 ms after the command is sent.
                btn.setBackground(btnBg);
                ((GradientDrawable)btn.getBackground()).setColor(Color.parseColor("#3360A5FA"));
                sendDiplusCmd(dCmd);
                handler.postDelayed(() -> { ((GradientDrawable)btn.getBackground()).setColor(qsTileBg()); }, 300);
            });
            LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(-2, -2); btnLp.rightMargin = dp(8);
            sceneBar.addView(btn, btnLp);
        }

        // ── 组装 ──
        LinearLayout outer = new LinearLayout(this);
        outer.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 gives root whatever height is left after the scene bar is
        // measured.
        outer.addView(root, new LinearLayout.LayoutParams(-1, 0, 1));
        outer.addView(sceneBar);
        // The rounded background moves to outer so it covers the tabs and the scene bar together.
        // It is removed from root so the same drawable is not attached to two views.
        outer.setBackground(bg);
        root.setBackground(null);

        // 点击面板外部时关闭
        outer.setOnTouchListener((v, event) -> {
            // ACTION_OUTSIDE is delivered only because FLAG_WATCH_OUTSIDE_TOUCH is set.
            // FLAG_NOT_TOUCH_MODAL lets those outside touches also reach the windows behind the
            // panel.
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                dismissSettingsPopup(); return true;
            }
            return false;
        });

        // 窗口参数
        int popupType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams popupParams = new WindowManager.LayoutParams(
            dp(520), Math.min(dp(500), maxH), popupType,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            PixelFormat.TRANSLUCENT
        );
        popupParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Centres the 520dp window horizontally and places it 4dp below the bar. Example: screenW
        // 1920 at density 1.5 gives x = (1920 - 780) / 2 = 570.
        popupParams.x = (screenW - dp(520)) / 2;
        popupParams.y = barH + dp(4);

        // 拖动标题移动面板；单击标题打开主应用
        titleTv.setOnTouchListener(new android.view.View.OnTouchListener() {
            private int startX, startY, startTouchX, startTouchY; private boolean dragging = false;
            @Override public boolean onTouch(android.view.View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Returning true on ACTION_DOWN is required to receive the MOVE and UP events
                    // that follow.
                    case MotionEvent.ACTION_DOWN: startX=popupParams.x; startY=popupParams.y; startTouchX=(int)event.getRawX(); startTouchY=(int)event.getRawY(); dragging=false; return true;
                    case MotionEvent.ACTION_MOVE: int dx=(int)event.getRawX()-startTouchX, dy=(int)event.getRawY()-startTouchY;
                        // Movements of up to 5 px on both axes still count as a tap, so a slightly
                        // shaky press opens the main app instead of moving the panel.
                        if (Math.abs(dx)>5||Math.abs(dy)>5) dragging=true;
                        // updateViewLayout throws if the window has already been removed during
                        // the drag; that case is ignored.
                        if (dragging) { popupParams.x=startX+dx; popupParams.y=startY+dy; try { windowManager.updateViewLayout(outer, popupParams); } catch(Exception e){} }
                        return true;
                    // A tap without dragging closes the panel before opening the main app.
                    case MotionEvent.ACTION_UP: if (!dragging) { dismissSettingsPopup(); openMainApp(); } return true;
                }
                return false;
            }
        });

        // settingsPopup is set only after addView succeeds, so after a failure the next call
        // builds the panel again instead of trying to close it.
        try { windowManager.addView(outer, popupParams); settingsPopup = outer; }
        catch (Exception e) { popupParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            try { windowManager.addView(outer, popupParams); settingsPopup = outer; }
            catch (Exception e2) { Log.e("StatusBar", "快捷面板创建失败: " + e2.getMessage()); } }
        // Runs 300 ms after the add attempt whether or not the window was added.
        handler.postDelayed(this::refreshQsTiles, 300);
    }

}
