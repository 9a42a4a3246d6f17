/*
 * Implements the header callbacks with a spinner and one text line. Pulling updates the text,
 * startAnim shows the spinner, and reset hides it again.
 */
package com.vellatra.teacher.utils.tkrefreshlayout.header;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vellatra.teacher.utils.tkrefreshlayout.IHeaderView;

/** A header with a spinner and a line of text: 下拉刷新, 释放刷新, 正在刷新. */
public class SinaRefreshView extends LinearLayout implements IHeaderView {
    private final ProgressBar progress;
    private final TextView text;

    public SinaRefreshView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        // 20 dp in px. It is the spinner's square size and, halved, the gap before the text.
        int size = (int) (20 * getResources().getDisplayMetrics().density);
        progress = new ProgressBar(context);
        progress.setVisibility(GONE);
        addView(progress, new LayoutParams(size, size));
        text = new TextView(context);
        text.setTextColor(0xff777777);
        text.setPadding(size / 2, 0, 0, 0);
        addView(text);
        // Starts in the idle state the layout expects before any pull.
        reset();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onPullingDown(float fraction) {
        // Fraction 1 matches the layout's release point, where the offset reaches the header
        // height.
        text.setText(fraction >= 1f ? "释放刷新" : "下拉刷新");
    }

    @Override
    public void startAnim() {
        progress.setVisibility(VISIBLE);
        text.setText("正在刷新");
    }

    @Override
    public void reset() {
        progress.setVisibility(GONE);
        text.setText("下拉刷新");
    }
}
