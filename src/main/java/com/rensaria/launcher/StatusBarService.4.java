package com.rensaria.launcher;
import android.app.Service;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StatusBarService extends Service {

    /**
     * Bound to the main looper; the background threads post every view change through it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // ---- 主题 ----
    private boolean isDarkTheme = true;

    private int qsCol(String dark, String light) {
        // isDarkTheme is read on every call, so colors follow the theme only for views styled
        // after it changes.
        return Color.parseColor(isDarkTheme ? dark : light);
    }

    private int qsPanelBg() { return qsCol("#F0111825", "#F7FAFBFC"); }
    private int qsSubBg() { return qsCol("#0AFFFFFF", "#0A000000"); }
    private int qsTileBg() { return qsCol("#1AFFFFFF", "#0D000000"); }
    private int qsTileStroke() { return qsCol("#22FFFFFF", "#1A000000"); }
    private int qsTextMain() { return qsCol("#CBD5E1", "#1E293B"); }
    private int qsTextSub() { return qsCol("#94A3B8", "#475569"); }
    private int qsTextMuted() { return qsCol("#6B7280", "#94A3B8"); }
    private int qsDivider() { return qsCol("#22FFFFFF", "#14000000"); }
    private int qsTrackBg() { return qsCol("#33FFFFFF", "#22000000"); }
    private int qsAccent() { return Color.parseColor("#60A5FA"); }
    private int qsAccentBg() { return Color.parseColor("#1A60A5FA"); }

    /**
     * An idx outside the array leaves every tab unselected.
     */
    private void highlightQsTab(TextView[] tabs, int idx) {
        for (int j = 0; j < tabs.length; j++) {
            if (j == idx) {
                tabs[j].setTextColor(qsAccent());
                GradientDrawable sel = new GradientDrawable();
                sel.setCornerRadius(dp(8));
                sel.setColor(qsAccentBg());
                tabs[j].setBackground(sel);
            } else {
                tabs[j].setTextColor(qsTextMuted());
                tabs[j].setBackground(null);
            }
        }
    }

    private final Map<String, TextView> qsTileViews = new LinkedHashMap<>();
    private final List<Runnable> qsRefreshers = new ArrayList<>();

    // ---- 网格布局工具 ----
    /** 把 tiles 排成每行 3 个的网格 */
    private View createGridPage(View[] tiles) {
        LinearLayout grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        int cols = 3;
        int gap = dp(6);
        LinearLayout row = null;
        for (int i = 0; i < tiles.length; i++) {
            // Starts a new row every 3 tiles. For 7 tiles the rows hold 3, 3 and 1, and the lone
            // last tile takes the whole row width because it carries the only weight.
            if (i % cols == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
                rowLp.bottomMargin = gap;
                row.setLayoutParams(rowLp);
                grid.addView(row);
            }
            LinearLayout.LayoutParams tileLp = new LinearLayout.LayoutParams(0, dp(72), 1f);
            // Columns 0 and 1 get a right gap, column 2 none, so full rows line up with the edges.
            if (i % cols < cols - 1) tileLp.rightMargin = gap;
            tiles[i].setLayoutParams(tileLp);
            row.addView(tiles[i]);
        }
        return grid;
    }

    /** 座椅三档页：四张卡片横排，点击卡片循环 关→1档→2档 */
    private View createSeatGridPage() {
        String[][] seatDefs = {
            // {label, icon, cmdOff("关"), cmd1("1档"), cmd2("2档")}
            {"主驾通风", "❄", "迪加关闭主驾座椅通风", "迪加主驾座椅通风1档", "迪加主驾座椅通风2档"},
            {"主驾加热", "🔥", "迪加关闭主驾座椅加热", "迪加主驾座椅加热1档", "迪加主驾座椅加热2档"},
            {"副驾通风", "❄", "迪加关闭副驾座椅通风", "迪加副驾座椅通风1档", "迪加副驾座椅通风2档"},
            {"副驾加热", "🔥", "迪加关闭副驾座椅加热", "迪加副驾座椅加热1档", "迪加副驾座椅加热2档"},
        };
        LinearLayout grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.HORIZONTAL);
        int gap = dp(6);
        for (int i = 0; i < seatDefs.length; i++) {
            String[] d = seatDefs[i];
            View tile = qsSeatGear(d[0], d[1], d[2], d[3], d[4]);
            LinearLayout.LayoutParams tileLp = new LinearLayout.LayoutParams(0, -2, 1f);
            // Four equal-weight cards with 6 dp between neighbours and none after the last.
            if (i < seatDefs.length - 1) tileLp.rightMargin = gap;
            tile.setLayoutParams(tileLp);
            grid.addView(tile);
        }
        return grid;
    }

    /** 座椅三档开关：点击卡片循环 关→1档→2档→关 */
    private View qsSeatGear(String label, String icon,
                             String cmdOff, String cmd1, String cmd2) {
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER);
        tile.setPadding(dp(6), dp(8), dp(6), dp(8));
        GradientDrawable tileBg = new GradientDrawable();
        tileBg.setCornerRadius(dp(12));
        tileBg.setColor(qsTileBg());
        tileBg.setStroke(dp(1), qsTileStroke());
        tile.setBackground(tileBg);
        tile.setClickable(true);

        TextView iconTv = new TextView(this);
        iconTv.setText(icon); iconTv.setTextSize(18);
        iconTv.setGravity(Gravity.CENTER); tile.addView(iconTv);

        TextView labelTv = new TextView(this);
        labelTv.setText(label); labelTv.setTextSize(11);
        labelTv.setTextColor(qsTextMain());
        labelTv.setGravity(Gravity.CENTER);
        labelTv.setSingleLine(true);
        tile.addView(labelTv);

        // 三档状态显示
        TextView gearTv = new TextView(this);
        gearTv.setText("关"); gearTv.setTextSize(11);
        gearTv.setTextColor(qsTextMuted());
        gearTv.setGravity(Gravity.CENTER);
        gearTv.setTypeface(Typeface.DEFAULT_BOLD);
        tile.addView(gearTv);

        int[] gear = {0}; // 0=关, 1=1档, 2=2档

        tile.setOnClickListener(v -> {
            // Cycles 0→1→2→0; from 2 a tap gives 0 and sends cmdOff. Every tap sends a command,
            // and the gear is never read back from the car.
            gear[0] = (gear[0] + 1) % 3;
            String cmd, gearText;
            int gearColor, bgColor;
            switch (gear[0]) {
                case 1: cmd = cmd1; gearText = "1档"; gearColor = qsCol("#4ADE80", "#16A34A"); bgColor = Color.parseColor("#1A4ADE80"); break;
                case 2: cmd = cmd2; gearText = "2档"; gearColor = Color.parseColor("#FBBF24"); bgColor = Color.parseColor("#1AFBBF24"); break;
                default: cmd = cmdOff; gearText = "关"; gearColor = qsTextMuted(); bgColor = qsTileBg(); break;
            }
            gearTv.setText(gearText); gearTv.setTextColor(gearColor);
            ((GradientDrawable) tile.getBackground()).setColor(bgColor);
            sendDiplusCmd(cmd);
        });
        return tile;
    }

    // ---- 折叠分类 ----
    private static class QsCategory {
        String name, icon;
        LinearLayout container;
        List<View> tiles = new ArrayList<>();
        boolean expanded = true;
        QsCategory(String n, String i) { name = n; icon = i; }
    }

    /**
     * cat.tiles is laid out once here, so tiles must be added before this call; later additions
     * are never shown.
     */
    private void addCategory(LinearLayout content, QsCategory cat) {
        // header
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(4), dp(8), dp(4), dp(4));
        header.setClickable(true);
        TextView catIcon = new TextView(this);
        catIcon.setText(cat.icon + " "); catIcon.setTextSize(13);
        header.addView(catIcon);
        TextView catLabel = new TextView(this);
        catLabel.setText(cat.name); catLabel.setTextSize(13);
        catLabel.setTextColor(Color.parseColor("#94A3B8"));
        catLabel.setTypeface(Typeface.DEFAULT_BOLD);
        catLabel.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        header.addView(catLabel);
        TextView arrow = new TextView(this);
        arrow.setText("▾"); arrow.setTextSize(12); arrow.setTextColor(Color.parseColor("#6B7280"));
        header.addView(arrow);
        content.addView(header);

        // grid container
        LinearLayout grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        content.addView(grid);

        // 折叠/展开
        header.setOnClickListener(v -> {
            cat.expanded = !cat.expanded;
            arrow.setText(cat.expanded ? "▾" : "▸");
            grid.setVisibility(cat.expanded ? View.VISIBLE : View.GONE);
        });

        // 填充卡片：两列，滑块占满一行
        LinearLayout currentRow = null;
        for (int i = 0; i < cat.tiles.size(); i++) {
            View tile = cat.tiles.get(i);
            boolean isSlider = hasSeekBar(tile);
            // A slider always starts a fresh row, and so does the first tile after a full row or a
            // slider. Example: toggle, slider, toggle, toggle, toggle gives rows [T], [S], [T,T],
            // [T].
            if (isSlider || currentRow == null) {
                currentRow = new LinearLayout(this);
                currentRow.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
                rowLp.bottomMargin = dp(6);
                currentRow.setLayoutParams(rowLp);
                grid.addView(currentRow);
            }
            if (isSlider) {
                LinearLayout.LayoutParams tileLp = new LinearLayout.LayoutParams(-1, -2);
                tile.setLayoutParams(tileLp);
                currentRow.addView(tile);
                currentRow = null; // 下一个卡片开启新行
            } else {
                LinearLayout.LayoutParams tileLp = new LinearLayout.LayoutParams(0, -2, 1f);
                // Only the first tile in a row gets the 6 dp gap. A row left with one toggle lets
                // it take the full width minus that gap.
                tileLp.rightMargin = (currentRow.getChildCount() == 0) ? dp(6) : 0;
                tile.setLayoutParams(tileLp);
                currentRow.addView(tile);
                if (currentRow.getChildCount() >= 2) currentRow = null;
            }
        }
    }

    private boolean hasSeekBar(View v) {
        // Searches descendants recursively; any SeekBar anywhere inside marks the tile as a
        // full-width slider.
        if (v instanceof SeekBar) return true;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++)
                if (hasSeekBar(vg.getChildAt(i))) return true;
        }
        return false;
    }

    // ---- 快捷开关 → diplus 命令 ----
    /**
     * 单击 toggle：不弹窗，直接发 diplus 命令。界面先乐观翻转，约 800ms 后读取状态确认，
     * 图标绿=开/灰=关。
     * @param label     开关名（同时作为读取状态的参数名）
     * @param cmdOff    toggle 关闭的 diplus CMD 字符串
     * @param cmdOn     toggle 打开的 diplus CMD 字符串
     */
    private View qsToggle(String label, String icon, String cmdOff, String cmdOn) {
        // Defaults to no park-gear requirement.
        return qsToggle(label, icon, cmdOff, cmdOn, false);
    }

    private View qsToggle(String label, String icon, String cmdOff, String cmdOn, boolean requireParkToOpen) {
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.HORIZONTAL);
        tile.setGravity(Gravity.CENTER_VERTICAL);
        tile.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable tileBg = new GradientDrawable();
        tileBg.setCornerRadius(dp(12));
        tileBg.setColor(qsTileBg());
        tileBg.setStroke(dp(1), qsTileStroke());
        tile.setBackground(tileBg);
        tile.setClickable(true);

        TextView iconTv = new TextView(this);
        iconTv.setText(icon); iconTv.setTextSize(16);
        iconTv.setPadding(0, 0, dp(8), 0);
        tile.addView(iconTv);

        TextView labelTv = new TextView(this);
        labelTv.setText(label); labelTv.setTextSize(12);
        labelTv.setTextColor(qsTextMain());
        labelTv.setSingleLine(true); labelTv.setEllipsize(TextUtils.TruncateAt.END);
        labelTv.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        tile.addView(labelTv);

        // 状态圆点：绿=开，灰=关
        TextView dot = new TextView(this);
        dot.setText("●"); dot.setTextSize(10);
        dot.setTextColor(qsTextMuted());
        dot.setPadding(dp(4), 0, 0, 0);
        tile.addView(dot);

        // One-element arrays give the lambdas below a shared, mutable state without fields.
        boolean[] state = {false};
        // Keyed by label, so a second toggle with the same label replaces the earlier dot. The
        // LinkedHashMap keeps the original insertion position.
        qsTileViews.put(label, dot);

        // Resolved once from the theme in effect when the tile is built. qsTextMuted and qsTileBg
        // inside applyState are read again on every run.
        int onColor = qsCol("#4ADE80", "#16A34A");
        int onBg = Color.parseColor("#1A4ADE80");

        // 更新视觉（绿灯 + 背景色）
        Runnable[] applyState = new Runnable[1];
        applyState[0] = () -> {
            dot.setTextColor(state[0] ? onColor : qsTextMuted());
            ((GradientDrawable) tile.getBackground()).setColor(state[0] ? onBg : qsTileBg());
            labelTv.setText(state[0] ? label + " 开" : label);
            labelTv.setTextColor(state[0] ? onColor : qsTextMain());
        };

        // 单击：直接发 diplus 命令；需 P 档才能打开时先检查档位
        tile.setOnClickListener(v -> {
            boolean currentlyOn = state[0];
            // The gear check applies only when turning on; turning off never checks. The state is
            // not flipped until P is confirmed, so when not in P the tile stays as it was and no
            // command is sent. This path skips the 800 ms read-back.
            if (requireParkToOpen && !currentlyOn) {
                new Thread(() -> {
                    boolean park = isParkGear(fetchValSync("档位"));
                    handler.post(() -> {
                        if (!park) {
                            Toast.makeText(this, "请在 P 档下打开" + label, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        state[0] = true;
                        applyState[0].run();
                        sendDiplusCmd(cmdOn);
                    });
                }).start();
                return;
            }
            String cmd = currentlyOn ? cmdOff : cmdOn;
            // 乐观翻转
            state[0] = !state[0];
            applyState[0].run();
            sendDiplusCmd(cmd);
            // 约 800ms 后读取一次状态确认
            handler.postDelayed(() -> new Thread(() -> {
                String val = fetchValSync(label);
                handler.post(() -> {
                    // An empty reading keeps the optimistic state instead of forcing the tile off;
                    // any other value overrides what the tap set.
                    state[0] = val.isEmpty() ? state[0] : isStatusOn(val);
                    applyState[0].run();
                });
            }).start(), 800);
        });

        // 将状态刷新加入批量刷新列表
        qsRefreshers.add(() -> {
            String val = fetchValSync(label);
            handler.post(() -> {
                if (!val.isEmpty()) { state[0] = isStatusOn(val); applyState[0].run(); }
            });
        });

        return tile;
    }

    /** 单次操作按钮：点击直接发 diplus 命令，不弹窗 */
    private View qsAction(String label, String icon, String cmd) {
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.HORIZONTAL);
        tile.setGravity(Gravity.CENTER);
        tile.setPadding(dp(6), dp(8), dp(6), dp(8));
        GradientDrawable tileBg = new GradientDrawable();
        tileBg.setCornerRadius(dp(12));
        tileBg.setColor(qsTileBg());
        tileBg.setStroke(dp(1), qsTileStroke());
        tile.setBackground(tileBg);
        tile.setClickable(true);
        TextView iconTv = new TextView(this);
        iconTv.setText(icon); iconTv.setTextSize(14);
        iconTv.setPadding(0, 0, dp(4), 0);
        tile.addView(iconTv);
        TextView labelTv = new TextView(this);
        labelTv.setText(label); labelTv.setTextSize(11);
        labelTv.setTextColor(qsTextMain());
        labelTv.setSingleLine(true); labelTv.setEllipsize(TextUtils.TruncateAt.END);
        tile.addView(labelTv);
        tile.setOnClickListener(v -> {
            // 点击闪烁反馈（不显示开关状态 — 一次性动作不需要状态灯）
            ((GradientDrawable) tile.getBackground()).setColor(Color.parseColor("#3360A5FA"));
            sendDiplusCmd(cmd);
            // 短延迟恢复底色
            handler.postDelayed(() -> ((GradientDrawable) tile.getBackground()).setColor(qsTileBg()), 300);
        });
        return tile;
    }

    private View qsSlider(String label, String icon, int min, int max, int init, String cmdPrefix) {
        return qsSlider(label, icon, min, max, init, cmdPrefix, null, "");
    }

    private View qsSlider(String label, String icon, int min, int max, int init, String cmdPrefix, String readKey) {
        return qsSlider(label, icon, min, max, init, cmdPrefix, readKey, "");
    }

}
