package com.rensaria.launcher;
import android.app.Service;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatusBarService extends Service {

    private WindowManager windowManager;
    private LinearLayout container;
    private WindowManager.LayoutParams windowParams;
    private View settingsPopup;
    private boolean settingsOpenDebugTab = false; // 打开设置时直接切到调试 tab
    private boolean systemBarHidden = false;
    private boolean lastOccupying = false; // 当前是否处于 100% 占位模式
    private String lastAddViewLog = "(无)";  // 最近一次 addView 的尝试结果摘要
    private String levelTestLog = "(未测试)";  // 层级测试当前状态
    private int levelTestIndex = -1;  // >=0 表示进入顺序测试；-1 不测试
    // 层级测试依次尝试的 window type
    private static final int[] LEVEL_TEST_TYPES = {
        2038, 2003, 2010, 2006, 2017, 2024, 2019, 2000, 2014, 10001
    };
    private boolean viewAttached = false;

    private void showSettingsPopup() {
        // A second call while the popup is shown acts as a toggle and closes it. This is also why
        // every rebuild below calls dismissSettingsPopup first.
        if (settingsPopup != null) { dismissSettingsPopup(); return; }

        // ===== 订阅硬限制：状态栏设置入口 =====
        // 调试 tab 不受限（做故障排查用），其他场景须有效订阅
        if (!settingsOpenDebugTab && !DeviceRegistrationManager.isLicenseValid(this)) {
            android.widget.Toast.makeText(this,
                "账号未激活或已到期，状态栏设置需激活并在有效期内使用",
                android.widget.Toast.LENGTH_LONG).show();
            return;
        }

        JSONObject cfg = readConfig();
        // The defaults used when the config has no value are height 66px and alpha 255, which is
        // fully opaque.
        final int currentHeight = cfg.optInt("height", 66);
        final int currentAlpha = cfg.optInt("alpha", 255);

        // ── 弹窗容器（Tab切换布局） ──
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(16), dp(20), dp(16));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#E6151B28"));
        bg.setCornerRadius(dp(12));
        // 加淡边框，让弹窗与背景区分开
        bg.setStroke(dp(1), Color.parseColor("#2A3441"));
        root.setBackground(bg);

        final int colorLabel = Color.parseColor("#94A3B8");
        final int colorValue = Color.parseColor("#E2E8F0");
        final float smallText = 13f;

        // ── 标题（加大字号，突出层次）──
        TextView title = new TextView(this);
        title.setText("≡  状态栏设置");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        title.setTextColor(Color.parseColor("#F1F5F9"));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(0, 0, 0, dp(12));
        title.setClickable(true);
        root.addView(title);

        // ── Tab 栏 ──
        LinearLayout tabBar = new LinearLayout(this);
        tabBar.setOrientation(LinearLayout.HORIZONTAL);
        tabBar.setGravity(Gravity.CENTER);

        TextView tabSettings = new TextView(this);
        TextView tabDebug = new TextView(this);

        // ── 状态栏设置页内容 ──
        ScrollView settingsScroll = new ScrollView(this);
        LinearLayout settingsPage = new LinearLayout(this);
        settingsPage.setOrientation(LinearLayout.VERTICAL);
        settingsPage.setPadding(0, dp(8), 0, 0);

        // ── 调试页（默认隐藏）──
        ScrollView debugScroll = new ScrollView(this);
        LinearLayout debugPage = new LinearLayout(this);
        debugPage.setOrientation(LinearLayout.VERTICAL);
        debugPage.setPadding(0, dp(8), 0, 0);

        // 调试页信息（顶部）
        final Runnable[] refreshDebugInfo = new Runnable[1];

        Runnable updateTabStyle = () -> {
            // The active tab is not stored anywhere. It is read back from debugScroll's
            // visibility, so every tab switch must set visibilities before calling updateTabStyle.
            boolean isDebug = debugScroll.getVisibility() == View.VISIBLE;
            boolean isSettings = !isDebug;
            int activeColor = Color.parseColor("#60A5FA");
            int inactiveColor = Color.parseColor("#6B7280");
            int activeBg = Color.parseColor("#1A2536");
            tabSettings.setTextColor(isSettings ? activeColor : inactiveColor);
            tabSettings.setBackgroundColor(isSettings ? activeBg : Color.TRANSPARENT);
            tabDebug.setTextColor(isDebug ? activeColor : inactiveColor);
            tabDebug.setBackgroundColor(isDebug ? activeBg : Color.TRANSPARENT);
        };

        // Tab1: 状态栏设置
        tabSettings.setText("状态栏设置");
        tabSettings.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        tabSettings.setPadding(dp(16), dp(6), dp(16), dp(6));
        tabSettings.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tabLp1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        tabSettings.setLayoutParams(tabLp1);
        // The weight 1 with width 0 splits the tab bar evenly between the two tabs.
        tabSettings.setOnClickListener(v -> {
            settingsScroll.setVisibility(View.VISIBLE);
            debugScroll.setVisibility(View.GONE);
            updateTabStyle.run();
        });

        // Tab2: 调试
        tabDebug.setText("调试");
        tabDebug.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        tabDebug.setPadding(dp(16), dp(6), dp(16), dp(6));
        tabDebug.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tabLp2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        tabDebug.setLayoutParams(tabLp2);
        tabDebug.setOnClickListener(v -> {
            settingsScroll.setVisibility(View.GONE);
            debugScroll.setVisibility(View.VISIBLE);
            if (refreshDebugInfo[0] != null) refreshDebugInfo[0].run();
            updateTabStyle.run();
        });

        tabBar.addView(tabSettings);
        tabBar.addView(tabDebug);
        root.addView(tabBar);

        // 分割线
        View tabDivider = new View(this);
        tabDivider.setBackgroundColor(Color.parseColor("#2A3441"));
        LinearLayout.LayoutParams tabDivLp = new LinearLayout.LayoutParams(-1, dp(1));
        tabDivLp.setMargins(0, dp(8), 0, dp(4));
        tabDivider.setLayoutParams(tabDivLp);
        root.addView(tabDivider);

        // ── 高度滑块 ──
        LinearLayout heightRow = new LinearLayout(this);
        heightRow.setOrientation(LinearLayout.HORIZONTAL);
        heightRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView heightLabel = new TextView(this);
        heightLabel.setText("高度");
        heightLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallText);
        heightLabel.setTextColor(colorLabel);
        heightLabel.setWidth(dp(50));
        heightRow.addView(heightLabel);

        SeekBar heightSeek = new SeekBar(this);
        // The slider range 0..280 maps to heights 20..300px as progress = height - 20. For
        // example, the default 66 gives progress 46.
        heightSeek.setMax(280);  // 20~300px
        heightSeek.setProgress(currentHeight - 20);
        LinearLayout.LayoutParams seekLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        heightSeek.setLayoutParams(seekLp);
        heightRow.addView(heightSeek);

        TextView heightVal = new TextView(this);
        heightVal.setText(currentHeight + "px");
        heightVal.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallText);
        heightVal.setTextColor(colorValue);
        heightVal.setWidth(dp(50));
        heightVal.setGravity(Gravity.END);
        heightRow.addView(heightVal);

        heightSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // Dragging only updates the label. The height is applied and saved once, on
                // release.
                heightVal.setText((progress + 20) + "px");
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {
                // 松手后应用高度
                setHeight(sb.getProgress() + 20);
            }
        });
        settingsPage.addView(heightRow);

        // ── 透明度滑块 ──
        LinearLayout alphaRow = new LinearLayout(this);
        alphaRow.setOrientation(LinearLayout.HORIZONTAL);
        alphaRow.setGravity(Gravity.CENTER_VERTICAL);
        alphaRow.setPadding(0, dp(8), 0, 0);
        TextView alphaLabel = new TextView(this);
        alphaLabel.setText("透明度");
        alphaLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallText);
        alphaLabel.setTextColor(colorLabel);
        alphaLabel.setWidth(dp(50));
        alphaRow.addView(alphaLabel);

        SeekBar alphaSeek = new SeekBar(this);
        alphaSeek.setMax(255);
        alphaSeek.setProgress(currentAlpha);
        LinearLayout.LayoutParams seekLp2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        alphaSeek.setLayoutParams(seekLp2);
        alphaRow.addView(alphaSeek);

        TextView alphaVal = new TextView(this);
        // The percentage is truncated, not rounded. For example, 128 shows 50% and 254 shows 99%,
        // so only 255 shows 100%.
        int alphaPct = (int)(currentAlpha / 255.0 * 100);
        alphaVal.setText(alphaPct + "%");
        alphaVal.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallText);
        alphaVal.setTextColor(colorValue);
        alphaVal.setWidth(dp(50));
        alphaVal.setGravity(Gravity.END);
        alphaRow.addView(alphaVal);

        alphaSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                int pct = (int)(progress / 255.0 * 100);
                alphaVal.setText(pct + "%");
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {
                setAlpha(sb.getProgress());
            }
        });
        settingsPage.addView(alphaRow);

        // ── 分割线 ──
        View rowsDivider = new View(this);
        rowsDivider.setBackgroundColor(Color.parseColor("#2A3441"));
        LinearLayout.LayoutParams rowsDividerLp = new LinearLayout.LayoutParams(-1, dp(1));
        rowsDividerLp.setMargins(0, dp(12), 0, dp(10));
        rowsDivider.setLayoutParams(rowsDividerLp);
        settingsPage.addView(rowsDivider);

        // ── 参数管理区域 ──
        TextView addTitle = new TextView(this);
        addTitle.setText("管理状态栏参数");
        addTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        addTitle.setTextColor(Color.parseColor("#E2E8F0"));
        addTitle.setPadding(0, 0, 0, dp(8));
        settingsPage.addView(addTitle);

        // 当前已有参数列表（用 LinearLayout 容纳，每行: 名称 + ↑↓ + ✕）
        LinearLayout activeList = new LinearLayout(this);
        activeList.setOrientation(LinearLayout.VERTICAL);

        JSONArray currentItems = cfg.optJSONArray("items");
        List<JSONObject> activeItems = new ArrayList<>();
        HashSet<String> existingSources = new HashSet<>();
        if (currentItems != null) {
            for (int i = 0; i < currentItems.length(); i++) {
                JSONObject item = currentItems.optJSONObject(i);
                if (item != null) {
                    activeItems.add(item);
                    existingSources.add(item.optString("source", ""));
                }
            }
        }

        // 绘制每行: 名称 [↑] [↓] [✕]
        for (int i = 0; i < activeItems.size(); i++) {
            final JSONObject item = activeItems.get(i);
            final String source = item.optString("source", "");
            final String icon = item.optString("icon", "");
            // The time and trip_time items get no remove button, but they can still be reordered.
            final boolean isBuiltin = source.equals("time") || source.equals("trip_time");

            // Items with an empty source get no row, yet i still counts them when the arrow
            // buttons are chosen.
            if (source.isEmpty()) continue;

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(4), dp(3), dp(4), dp(3));

            // 图标+名称
            TextView nameTv = new TextView(this);
            nameTv.setText("  " + icon + " " + source);
            nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            nameTv.setTextColor(Color.parseColor("#E2E8F0"));
            nameTv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(nameTv);

            // ↑ 上移按钮（长按移到顶部）
            if (i > 0) {
                TextView upBtn = new TextView(this);
                upBtn.setText(" ↑ ");
                upBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
                upBtn.setTextColor(Color.parseColor("#60A5FA"));
                upBtn.setPadding(dp(6), dp(4), dp(6), dp(4));
                upBtn.setClickable(true);
                final int idx = i;
                upBtn.setOnClickListener(v -> {
                    moveItemInternal(idx, -1);
                    // Dismiss must come before show: showSettingsPopup closes instead of opening
                    // while settingsPopup is set. The rebuild redraws the list in its new order
                    // and refreshes which arrow buttons each row gets.
                    dismissSettingsPopup(); showSettingsPopup();
                });
                // 长按 ↑ : 移到顶部
                upBtn.setOnLongClickListener(v -> {
                    moveItemTo(idx, 0);
                    dismissSettingsPopup(); showSettingsPopup();
                    android.widget.Toast.makeText(this, "已移到顶部", android.widget.Toast.LENGTH_SHORT).show();
                    return true;
                });
                row.addView(upBtn);
            }

            // ↓ 下移按钮（长按移到底部）
            if (i < activeItems.size() - 1) {
                TextView downBtn = new TextView(this);
                downBtn.setText(" ↓ ");
                downBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
                downBtn.setTextColor(Color.parseColor("#60A5FA"));
                downBtn.setPadding(dp(6), dp(4), dp(6), dp(4));
                downBtn.setClickable(true);
                final int idx = i;
                // n is the item count when the popup was built. Each move rebuilds the popup, so
                // it does not go stale.
                final int n = activeItems.size();
                downBtn.setOnClickListener(v -> {
                    moveItemInternal(idx, 1);
                    dismissSettingsPopup(); showSettingsPopup();
                });
                // 长按 ↓ : 移到底部
                downBtn.setOnLongClickListener(v -> {
                    moveItemTo(idx, n - 1);
                    dismissSettingsPopup(); showSettingsPopup();
                    android.widget.Toast.makeText(this, "已移到底部", android.widget.Toast.LENGTH_SHORT).show();
                    return true;
                });
                row.addView(downBtn);
            }

            // ✕ 移除按钮（内置参数不可移除）
            if (!isBuiltin) {
                TextView removeBtn = new TextView(this);
                removeBtn.setText(" ✕ ");
                removeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
                removeBtn.setTextColor(Color.parseColor("#EF4444"));
                removeBtn.setPadding(dp(6), dp(4), dp(6), dp(4));
                removeBtn.setClickable(true);
                final String src = source;
                removeBtn.setOnClickListener(v -> {
                    removeItemBySource(src);
                    dismissSettingsPopup(); showSettingsPopup();
                });
                row.addView(removeBtn);
            }

            activeList.addView(row);
        }
        settingsPage.addView(activeList);

        // 可添加的新参数
        View listDivider = new View(this);
        listDivider.setBackgroundColor(Color.parseColor("#2A3441"));
        LinearLayout.LayoutParams listDividerLp = new LinearLayout.LayoutParams(-1, dp(1));
        listDividerLp.setMargins(0, dp(10), 0, dp(8));
        listDivider.setLayoutParams(listDividerLp);
        settingsPage.addView(listDivider);

        TextView addLabel = new TextView(this);
        addLabel.setText("点击添加参数（再次点击可移除）");
        addLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        addLabel.setTextColor(Color.parseColor("#6B7280"));
        addLabel.setPadding(0, 0, 0, dp(6));
        settingsPage.addView(addLabel);

        LinearLayout paramList = new LinearLayout(this);
        paramList.setOrientation(LinearLayout.VERTICAL);
        for (String param : ALL_DIPLUS_PARAMS) {
            final String p = param;
            final boolean exists = existingSources.contains(p);

            TextView paramBtn = new TextView(this);
            paramBtn.setText((exists ? "  ✓ " : "  + ") + p);
            paramBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            paramBtn.setTextColor(exists ? Color.parseColor("#4ADE80") : Color.parseColor("#94A3B8"));
            paramBtn.setPadding(dp(8), dp(6), dp(8), dp(6));
            paramBtn.setClickable(true);
            paramBtn.setOnClickListener(v -> {
                // Checks the live existingSources set rather than the captured exists value, so
                // repeated taps alternate between add and remove. Only this button is updated in
                // place. activeList above keeps its old rows until the popup is reopened.
                if (existingSources.contains(p)) {
                    // 已存在 → 移除
                    existingSources.remove(p);
                    removeItemFromConfig(p);
                    paramBtn.setText("  + " + p);
                    paramBtn.setTextColor(Color.parseColor("#94A3B8"));
                } else {
                    // 不存在 → 添加
                    String id = "custom_" + p.hashCode();
                    String format = "value";
                    String section = "center";
                    // The icon is the first two characters of the name, or the whole name if it
                    // has only one character. The branches below override format, section or icon
                    // for specific parameters.
                    String iconChar = p.substring(0, Math.min(2, p.length()));
                    if ("电量百分比".equals(p)) { format = "energy_bar"; section = "left"; iconChar = "电"; }
                    else if ("油量百分比".equals(p)) { format = "energy_bar"; section = "left"; iconChar = "油"; }
                    else if ("档位".equals(p)) { format = "gear"; section = "center"; }
                    else if ("位置".equals(p)) { format = "custom"; }
                    addItemToConfig(id, iconChar, p, "#D0D5DD", format, section);
                    existingSources.add(p);
                    paramBtn.setText("  ✓ " + p);
                    paramBtn.setTextColor(Color.parseColor("#4ADE80"));
                }
            });
            paramList.addView(paramBtn);
        }
        settingsPage.addView(paramList);

        // 自定义输入
        LinearLayout customRow = new LinearLayout(this);
        customRow.setOrientation(LinearLayout.HORIZONTAL);
        customRow.setGravity(Gravity.CENTER_VERTICAL);
        customRow.setPadding(0, dp(8), 0, 0);
        EditText customInput = new EditText(this);
        customInput.setHint("输入迪加参数名");
        customInput.setHintTextColor(Color.parseColor("#4B5563"));
        customInput.setTextColor(colorValue);
        customInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        customInput.setBackgroundColor(Color.parseColor("#1E293B"));
        customInput.setPadding(dp(8), dp(4), dp(8), dp(4));
        customInput.setInputType(InputType.TYPE_CLASS_TEXT);
        customInput.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        customRow.addView(customInput);

        TextView addBtn = new TextView(this);
        addBtn.setText(" 添加 ");
        addBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        addBtn.setTextColor(Color.parseColor("#0F1923"));
        addBtn.setBackgroundColor(Color.parseColor("#94A3B8"));
        addBtn.setPadding(dp(12), dp(6), dp(12), dp(6));
        addBtn.setGravity(Gravity.CENTER);
        addBtn.setOnClickListener(v -> {
            // 会员功能校验 —— 自定义参数添加仅对会员开放
            if (!DeviceRegistrationManager.isMemberFeatureEnabled(this)) {
                DeviceRegistrationManager.showMemberRequiredToast(this);
                return;
            }
            String name = customInput.getText().toString().trim();
            // Input that is blank after trimming is ignored, and the field is cleared only after a
            // successful add.
            if (!name.isEmpty()) {
                String id = "usr_" + name.hashCode();
                // Uses the four-argument addItemToConfig, with no format or section, unlike the
                // preset buttons.
                addItemToConfig(id, name.substring(0, Math.min(2, name.length())), name, "#D0D5DD");
                customInput.setText("");
            }
        });
        customRow.addView(addBtn);

        settingsPage.addView(customRow);

        // ── 组装状态栏设置页 ──
        settingsScroll.addView(settingsPage);

        // 用 FrameLayout 容器同时承载两个页面（只显示一个）
        FrameLayout contentFrame = new FrameLayout(this);
        // The frame takes the full width (-1, MATCH_PARENT) and wraps its content height (-2,
        // WRAP_CONTENT). Both pages sit in it, and only one is visible at a time.
        contentFrame.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        contentFrame.addView(settingsScroll);

        // ── 组装调试页 ──
        // 调试页信息文本框
        TextView debugInfoTv = new TextView(this);
        debugInfoTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        debugInfoTv.setTextColor(Color.parseColor("#A7F3D0"));
        debugInfoTv.setTypeface(Typeface.MONOSPACE);
        debugInfoTv.setLineSpacing(dp(2), 1f);
        GradientDrawable infoBg = new GradientDrawable();
        infoBg.setColor(Color.parseColor("#0B1220"));
        infoBg.setCornerRadius(dp(8));
        infoBg.setStroke(dp(1), Color.parseColor("#2A3441"));
        debugInfoTv.setBackground(infoBg);
        debugInfoTv.setPadding(dp(12), dp(10), dp(12), dp(10));
        debugInfoTv.setTextIsSelectable(true);

        refreshDebugInfo[0] = () -> {
            StringBuilder sb = new StringBuilder();
            sb.append("设备: ").append(android.os.Build.MODEL)
              .append("  Android ").append(android.os.Build.VERSION.RELEASE)
              .append("(SDK").append(android.os.Build.VERSION.SDK_INT).append(")\n");
            sb.append("模式: ").append(lastOccupying ? "占位(100%)" : "浮动(<100%)").append("\n");
            if (windowParams != null) {
                int t = windowParams.type;
                String tName = windowTypeName(t);
                sb.append("window type: ").append(t).append("(").append(tName).append(")\n");
                sb.append("window flags: 0x").append(Integer.toHexString(windowParams.flags)).append("\n");
                sb.append("window y: ").append(windowParams.y).append("\n");
                sb.append("window height: ").append(windowParams.height).append("\n");
            } else {
                sb.append("windowParams = null\n");
            }
            sb.append("系统栏隐藏(immersive): ").append(systemBarHidden).append("\n");
            sb.append("viewAttached: ").append(viewAttached).append("\n");
            // Reads the saved config on every refresh, so this shows the stored alpha rather than
            // the slider's unreleased position.
            sb.append("alpha: ").append(readConfig().optInt("alpha", 255)).append("\n");
            // 层级测试诊断信息
            sb.append("层级测试: ").append(levelTestLog).append("\n");
            sb.append("addView日志: ").append(lastAddViewLog);
            debugInfoTv.setText(sb.toString());
        };

        LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(-1, -2);
        infoLp.setMargins(0, 0, 0, dp(10));
        debugInfoTv.setLayoutParams(infoLp);
        debugPage.addView(debugInfoTv);

        // Y 位置微调按钮行
        TextView debugTip = new TextView(this);
        debugTip.setText("逐个切「层级」观察哪种能盖过状态栏；或手动调 Y 位置：");
        debugTip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        debugTip.setTextColor(Color.parseColor("#94A3B8"));
        debugTip.setPadding(0, 0, 0, dp(6));
        debugPage.addView(debugTip);

        LinearLayout yRow = new LinearLayout(this);
        yRow.setOrientation(LinearLayout.HORIZONTAL);
        yRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView yLabel = makeDebugLabel("Y 位置");
        TextView btnUp = makeDebugBtn("↑ 上移5", "#60A5FA");
        TextView btnDown = makeDebugBtn("↓ 下移5", "#60A5FA");
        btnUp.setOnClickListener(v -> {
            // The nudge needs an attached bar window. A failed updateViewLayout is ignored, but
            // windowParams.y keeps the change and the debug text shows it.
            if (windowParams == null || windowManager == null || container == null || !viewAttached) return;
            windowParams.y -= 5;
            try { windowManager.updateViewLayout(container, windowParams); } catch (Exception ignored) {}
            refreshDebugInfo[0].run();
        });
        btnDown.setOnClickListener(v -> {
            if (windowParams == null || windowManager == null || container == null || !viewAttached) return;
            windowParams.y += 5;
            try { windowManager.updateViewLayout(container, windowParams); } catch (Exception ignored) {}
            refreshDebugInfo[0].run();
        });
        yRow.addView(yLabel); yRow.addView(btnUp); yRow.addView(btnDown);
        debugPage.addView(yRow);

        // 刷新信息按钮
        LinearLayout opRow = new LinearLayout(this);
        opRow.setOrientation(LinearLayout.HORIZONTAL);
        opRow.setGravity(Gravity.CENTER_VERTICAL);
        opRow.setPadding(0, dp(8), 0, 0);
        TextView btnRefresh = makeDebugBtn("刷新信息", "#10B981");
        opRow.addView(btnRefresh);
        btnRefresh.setOnClickListener(v -> refreshDebugInfo[0].run());
        debugPage.addView(opRow);

        // 层级测试按钮（上一种 / 下一种）
        LinearLayout levelRow = new LinearLayout(this);
        levelRow.setOrientation(LinearLayout.HORIZONTAL);
        levelRow.setGravity(Gravity.CENTER_VERTICAL);
        levelRow.setPadding(0, dp(8), 0, 0);
        TextView levelLabel = makeDebugLabel("层级");
        TextView btnLevelPrev = makeDebugBtn("◀ 上一种", "#A78BFA");
        TextView btnLevelNext = makeDebugBtn("下一种 ▶", "#A78BFA");
        btnLevelPrev.setOnClickListener(v -> {
            // Previous wraps around. From -1 (not testing) or 0 it jumps to the last entry, index
            // 9.
            int i = levelTestIndex <= 0 ? LEVEL_TEST_TYPES.length - 1 : levelTestIndex - 1;
            levelTestIndex = i;
            applyTestWindowType(LEVEL_TEST_TYPES[i]);
            refreshDebugInfo[0].run();
        });
        btnLevelNext.setOnClickListener(v -> {
            // Next starts at 0 from -1 and wraps from 9 back to 0.
            int i = (levelTestIndex + 1) % LEVEL_TEST_TYPES.length;
            levelTestIndex = i;
            applyTestWindowType(LEVEL_TEST_TYPES[i]);
            refreshDebugInfo[0].run();
        });
        levelRow.addView(levelLabel); levelRow.addView(btnLevelPrev); levelRow.addView(btnLevelNext);
        debugPage.addView(levelRow);

        // 层级测试：还原默认层级（结束测试）
        LinearLayout levelOpRow = new LinearLayout(this);
        levelOpRow.setOrientation(LinearLayout.HORIZONTAL);
        levelOpRow.setGravity(Gravity.CENTER_VERTICAL);
        levelOpRow.setPadding(0, dp(8), 0, 0);
        TextView btnLevelReset = makeDebugBtn("还原层级(结束测试)", "#EF4444");
        btnLevelReset.setOnClickListener(v -> {
            // Setting -1 marks the level test as off before the window type for the current mode
            // is applied again.
            levelTestIndex = -1;
            // 按当前模式还原默认层级
            updateOccupyingMode(lastOccupying);
            levelTestLog = "已还原默认层级";
            refreshDebugInfo[0].run();
        });
        levelOpRow.addView(btnLevelReset);
        debugPage.addView(levelOpRow);

        // 初次渲染
        refreshDebugInfo[0].run();

        debugScroll.addView(debugPage);
        contentFrame.addView(debugScroll);
        // The debug page starts hidden. The block below shows it instead when the popup was opened
        // straight to the debug tab.
        debugScroll.setVisibility(View.GONE); // 默认隐藏

        // 要求直接进调试 tab 时切换过去
        if (settingsOpenDebugTab) {
            // The flag works once. Clearing it here makes the next ordinary open show the settings
            // tab and apply the licence check again.
            settingsOpenDebugTab = false;
            settingsScroll.setVisibility(View.GONE);
            debugScroll.setVisibility(View.VISIBLE);
            refreshDebugInfo[0].run();
        } else {
            settingsScroll.setVisibility(View.VISIBLE);
        }

        updateTabStyle.run();
        root.addView(contentFrame);

        // ── 底部按钮行 ──
        LinearLayout bottomBar = new LinearLayout(this);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setGravity(Gravity.CENTER);
        bottomBar.setPadding(0, dp(12), 0, 0);

        // 恢复默认
        TextView resetBtn = new TextView(this);
        resetBtn.setText("恢复默认");
        resetBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        resetBtn.setTextColor(Color.parseColor("#F59E0B"));
        resetBtn.setGravity(Gravity.CENTER);
        resetBtn.setPadding(dp(16), dp(6), dp(16), dp(6));
        resetBtn.setOnClickListener(v -> {
            saveConfig(defaultConfig());
            // Writes config_ver 2 together with the default config. rebuildUI then redraws the bar
            // from it.
            getPrefs().edit().putInt("config_ver", 2).apply();
            dismissSettingsPopup();
            rebuildUI();
            android.widget.Toast.makeText(this, "已恢复默认配置", Toast.LENGTH_SHORT).show();
        });
        bottomBar.addView(resetBtn);

        // 关闭按钮
        TextView closeSettings = new TextView(this);
        closeSettings.setText("关闭设置");
        closeSettings.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        closeSettings.setTextColor(Color.parseColor("#6B7280"));
        closeSettings.setGravity(Gravity.CENTER);
        closeSettings.setPadding(dp(16), dp(6), dp(16), dp(6));
        closeSettings.setOnClickListener(v -> dismissSettingsPopup());
        bottomBar.addView(closeSettings);

        root.addView(bottomBar);

        // ── WindowManager 参数（独立浮窗，不用全屏拦截） ──
        final int overlayType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        // 读取保存的弹窗位置，默认居中
        JSONObject cfgForPos = readConfig();
        final int savedPopupX = cfgForPos.optInt("popup_x", -1);
        final int savedPopupY = cfgForPos.optInt("popup_y", -1);

        // 点击弹窗外部区域 → 关闭弹窗
        root.setOnTouchListener((v, event) -> {
            // FLAG_WATCH_OUTSIDE_TOUCH 下，点击窗口外部会收到 ACTION_OUTSIDE
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                dismissSettingsPopup();
                return true;
            }
            return false;
        });

        // FLAG_NOT_TOUCH_MODAL passes touches outside the popup to the windows behind it.
        // FLAG_WATCH_OUTSIDE_TOUCH still reports them to root as ACTION_OUTSIDE.
        // FLAG_NOT_FOCUSABLE is not set, so the EditText can take focus and raise the keyboard.
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(
            dp(380),
            dp(400),
            overlayType,
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT
        );
        p.gravity = Gravity.TOP | Gravity.LEFT;
        // -1 means no saved position, so both coordinates must be non-negative to be used. A popup
        // dragged partly past the left or top edge saves a negative value and falls back to the
        // default position on the next open.
        if (savedPopupX >= 0 && savedPopupY >= 0) {
            p.x = savedPopupX; p.y = savedPopupY;
        } else {
            // 默认居中显示
            int screenW = getResources().getDisplayMetrics().widthPixels;
            // Centres the popup horizontally. For example, with a 1920px-wide screen and density
            // 2, dp(380) is 760, so x = 580. The y value puts the popup 8dp below the saved bar
            // height.
            p.x = (screenW - dp(380)) / 2;
            p.y = readConfig().optInt("height", 66) + dp(8);
        }

        // ── 拖动标题行移动窗口 ──
        final WindowManager.LayoutParams popupParams = p;
        // popupParams is the same object passed to addView, so each drag step moves the live
        // window. Offsets use raw screen coordinates, measured from where the touch started.
        title.setOnTouchListener(new View.OnTouchListener() {
            private int startX, startY;
            private int startTouchX, startTouchY;
            private boolean dragging = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = popupParams.x;
                        startY = popupParams.y;
                        startTouchX = (int) event.getRawX();
                        startTouchY = (int) event.getRawY();
                        dragging = false;
                        // Returning true on ACTION_DOWN is what delivers the later MOVE and UP
                        // events to this listener.
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) event.getRawX() - startTouchX;
                        int dy = (int) event.getRawY() - startTouchY;
                        // Movement of 5px or less on both axes counts as a tap, not a drag. Once
                        // exceeded, dragging stays true until the next ACTION_DOWN.
                        if (Math.abs(dx) > 5 || Math.abs(dy) > 5) dragging = true;
                        if (dragging) {
                            popupParams.x = startX + dx;
                            popupParams.y = startY + dy;
                            try { windowManager.updateViewLayout(root, popupParams); } catch (Exception ignored) {}
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (dragging) {
                            // 保存位置
                            JSONObject cfg = readConfig();
                            try {
                                cfg.put("popup_x", popupParams.x);
                                cfg.put("popup_y", popupParams.y);
                            } catch (Exception ignored) {}
                            saveConfig(cfg);
                        }
                        // A tap without dragging returns false, so the title's normal click
                        // handling still runs.
                        return dragging; // 拖动后消费事件, 未拖动则放行
                }
                return false;
            }
        });

        // If both addView attempts fail, settingsPopup stays null, so the next call to
        // showSettingsPopup tries to build the popup again instead of treating it as open.
        try {
            // settingsPopup is assigned only after addView succeeds, so it never points at a view
            // that was not attached to the window manager.
            windowManager.addView(root, p);
            settingsPopup = root;
        } catch (Exception e) {
            // 降级: 改用 TYPE_APPLICATION_OVERLAY 重试
            p.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            try {
                windowManager.addView(root, p);
                settingsPopup = root;
            } catch (Exception e2) {
                Log.e("StatusBar", "设置面板创建失败: " + e2.getMessage());
            }
        }
    }

}
