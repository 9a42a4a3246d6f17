/*
 * Draws a vertical list of strings scrolled by offset, a pixel position where row i is centred
 * when offset equals i times rowHeight. Touch moves change offset through moveTo, which clamps it
 * and reports selecting whenever the nearest row changes. Release starts an animation to a whole
 * row, and its end calls settle, which records selected and reports endSelect. setData and
 * setDefault set the position directly. stop cancels any running animation first, so that
 * animation cannot settle afterwards.
 */
package com.vellatra.teacher.weight;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import java.util.ArrayList;

/**
 * A scroll wheel of texts: five rows shown, the middle one is the selection. Dragging or flinging moves it;
 * when it settles on a row, endSelect(index, text) is called.
 */
public class WheelView extends View {
    public interface OnSelectListener {
        void endSelect(int id, String text);

        void selecting(int id, String text);
    }

    private static final int ROWS = 5;
    private final ArrayList<String> items = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float rowHeight;
    private final float textSize;
    /**
     * Kept between 0 and (size - 1) * rowHeight by moveTo.
     */
    private float offset;
    /**
     * selected is the last settled row, read by getSelectedText. shown is the row nearest the
     * centre during motion, kept so that selecting fires only on changes.
     */
    private int selected;
    private int shown;
    private float lastY;
    private VelocityTracker tracker;
    private ValueAnimator animator;
    private OnSelectListener listener;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        rowHeight = 40 * density;
        textSize = 16 * getResources().getDisplayMetrics().scaledDensity;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(ArrayList<String> data) {
        stop();
        items.clear();
        // The items are copied, so later changes to data don't reach the wheel; null leaves it
        // empty.
        if (data != null) items.addAll(data);
        // Resets to the first row without calling endSelect.
        selected = shown = 0;
        offset = 0;
        invalidate();
    }

    /** Selects the row at index; an index outside the data is ignored. */
    public void setDefault(int index) {
        if (index < 0 || index >= items.size()) return;
        stop();
        // Jumps without animation; settle then reports endSelect for this row.
        offset = index * rowHeight;
        settle(index);
    }

    public void setDefault(String text) {
        // indexOf gives -1 for absent text, which the int overload ignores. With duplicates, the
        // first match wins.
        setDefault(items.indexOf(text));
    }

    public String getSelectedText() {
        // Empty data gives an empty string instead of failing on index 0.
        return selected < items.size() ? items.get(selected) : "";
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        listener = onSelectListener;
    }

    private void stop() {
        // ValueAnimator.cancel also calls onAnimationEnd, so the end listener set in onTouchEvent
        // checks its own cancelled flag before settling.
        if (animator != null) animator.cancel();
        animator = null;
    }

    private void settle(int index) {
        selected = shown = index;
        invalidate();
        // Callers pass an index already checked against items.
        if (listener != null) listener.endSelect(index, items.get(index));
    }

    private void moveTo(float value) {
        // With no items the upper bound is negative, so the result is 0.
        offset = Math.max(0, Math.min(value, (items.size() - 1) * rowHeight));
        // Takes the nearest row: with rowHeight 80, offset 130 gives 1.625, which rounds to 2.
        int index = Math.round(offset / rowHeight);
        // The size check keeps an empty list from reporting row 0.
        if (index != shown && index < items.size()) {
            shown = index;
            if (listener != null) listener.selecting(index, items.get(index));
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (rowHeight * ROWS), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float center = getHeight() / 2f;
        paint.setColor(0xffdddddd);
        paint.setStrokeWidth(2);
        // The two lines frame the middle row, which holds the selection.
        canvas.drawLine(0, center - rowHeight / 2, getWidth(), center - rowHeight / 2, paint);
        canvas.drawLine(0, center + rowHeight / 2, getWidth(), center + rowHeight / 2, paint);
        for (int i = 0; i < items.size(); i++) {
            // Row i sits i rows below the centre, shifted up by offset.
            float y = center + i * rowHeight - offset;
            float distance = Math.abs(y - center) / rowHeight;
            // Rows more than 3.5 rows from the centre fall outside the five-row window and are
            // skipped.
            if (distance > ROWS / 2f + 1) continue;
            // Scale drops 0.15 per row from 1.2 at the centre, e.g. 1.05 one row away, and never
            // goes below 0.7.
            paint.setTextSize(textSize * Math.max(0.7f, 1.2f - 0.15f * distance));
            paint.setColor(distance < 0.5f ? 0xff333333 : 0xff999999);
            // ascent is negative, so subtracting the mean of ascent and descent puts the text's
            // vertical middle on y.
            canvas.drawText(items.get(i), getWidth() / 2f, y - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With nothing to select, touches get the default handling.
        if (items.isEmpty()) return super.onTouchEvent(event);
        if (tracker == null) tracker = VelocityTracker.obtain();
        tracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stop();
                lastY = event.getY();
                // Keeps a scrolling parent from taking the drag away from the wheel.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger up increases offset, which brings later rows to the centre.
                moveTo(offset + lastY - event.getY());
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracker.computeCurrentVelocity(1000);
                // Velocity is in px per second, negative when the finger moves up, so it is
                // negated. The wheel coasts the distance it would cover in 0.2 s. For example,
                // with rowHeight 80 and offset 100, a finger moving up at 1000 px/s gives fling
                // 200 and target round(300 / 80) = 4.
                float fling = -tracker.getYVelocity() * 0.2f;
                tracker.recycle();
                tracker = null;
                // Clamped to a real row, so a hard fling stops at the first or last item.
                int target = Math.max(0, Math.min(items.size() - 1, Math.round((offset + fling) / rowHeight)));
                animator = ValueAnimator.ofFloat(offset, target * rowHeight).setDuration(250);
                animator.addUpdateListener(a -> moveTo((Float) a.getAnimatedValue()));
                animator.addListener(new AnimatorListenerAdapter() {
                    private boolean cancelled;

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        cancelled = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Skipped when stop or a new touch cancelled this run, so a superseded
                        // animation never reports a selection.
                        if (!cancelled) settle(target);
                    }
                });
                animator.start();
                break;
        }
        // Every event is consumed while there are items.
        return true;
    }
}
