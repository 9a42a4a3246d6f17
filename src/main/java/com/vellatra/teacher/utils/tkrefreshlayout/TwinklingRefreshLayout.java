/*
 * Turns vertical drags on its wrapped list into pull-to-refresh and pull-up-to-load gestures.
 * Touch events pass through onInterceptTouchEvent and onTouchEvent into beginDrag, which picks the
 * direction. Moves then go to setOffset, which translates the list, header box and footer
 * together. On release the layout chooses startRefresh, startLoadMore or animateTo(0). The
 * refreshing and loading flags stay set until the matching finish call, and while either is set no
 * new drag can begin. All movement goes through offset, in pixels, which is positive when the list
 * is pulled down.
 */
package com.vellatra.teacher.utils.tkrefreshlayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Wraps one scrolling child (the list). Pulling it down from its top past the header height and letting go
 * refreshes; pulling it up from its end past that height loads more.
 * The header/footer stay shown until finishRefreshing()/finishLoadmore().
 */
public class TwinklingRefreshLayout extends FrameLayout {
    private final int threshold;
    private final int touchSlop;
    private final FrameLayout headerBox;
    private final TextView footer;
    private View content;
    private IHeaderView header;
    private RefreshListenerAdapter listener;
    private boolean refreshing, loading, dragging, pullDown;
    private float downY, offset;
    private ValueAnimator animator;

    public TwinklingRefreshLayout(Context context) {
        this(context, null);
    }

    public TwinklingRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sixty density-independent pixels in px, e.g. 120 at density 2. It is the header and
        // footer height, the release distance and the offset held while busy.
        threshold = (int) (60 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerBox = new FrameLayout(context);
        footer = new TextView(context);
        footer.setGravity(Gravity.CENTER);
        footer.setTextColor(0xff777777);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Must be read before the two addView calls below. They insert at index 0 and push the XML
        // child to index 2, so it is drawn last, over the header and footer.
        content = getChildAt(0);
        addView(footer, 0, new LayoutParams(LayoutParams.MATCH_PARENT, threshold, Gravity.BOTTOM));
        addView(headerBox, 0, new LayoutParams(LayoutParams.MATCH_PARENT, threshold, Gravity.TOP));
        // Puts the header one threshold above the top and the footer one threshold below the
        // bottom, both out of view.
        setOffset(0);
    }

    public void setHeaderView(IHeaderView headerView) {
        header = headerView;
        // Drops any earlier header view so only one fills the box.
        headerBox.removeAllViews();
        headerBox.addView(headerView.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnRefreshListener(RefreshListenerAdapter refreshListener) {
        listener = refreshListener;
    }

    /** Shows the header and asks the listener for fresh data (again, if a refresh is under way). */
    public void startRefresh() {
        refreshing = true;
        animateTo(threshold);
        if (header != null) header.startAnim();
        if (listener != null) listener.onRefresh(this);
    }

    public void finishRefreshing() {
        refreshing = false;
        if (header != null) header.reset();
        // While a finger is still dragging, the release handling in onTouchEvent decides where the
        // list goes instead.
        if (!dragging) animateTo(0);
    }

    public void finishLoadmore() {
        loading = false;
        if (!dragging) animateTo(0);
    }

    private void startLoadMore() {
        loading = true;
        animateTo(-threshold);
        footer.setText("正在加载…");
        if (listener != null) listener.onLoadMore(this);
    }

    private boolean busy() {
        // Before inflation there is no content to test for scrolling, so drags are refused.
        return refreshing || loading || content == null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            beginDrag(ev.getY());
        }
        // Once true, the rest of the gesture is taken from the child and delivered to
        // onTouchEvent.
        return dragging;
    }

    /** A drag starts when the list is moved past its top (down) or past its end (up). */
    private void beginDrag(float y) {
        if (dragging || busy()) return;
        float dy = y - downY;
        // canScrollVertically(-1) returns false when the list is at its top; the finger must also
        // have moved more than touchSlop.
        if (dy > touchSlop && !content.canScrollVertically(-1)) {
            pullDown = true;
        } else if (dy < -touchSlop && !content.canScrollVertically(1)) {
            pullDown = false;
            footer.setText("上拉加载更多");
        } else {
            return;
        }
        dragging = true;
        // Rebasing downY makes the pull start from zero instead of jumping by the slop already
        // moved.
        downY = y;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                // Claims the gesture even when no child took the down, so the later moves arrive
                // here.
                return true;
            case MotionEvent.ACTION_MOVE:
                beginDrag(ev.getY());
                if (dragging) {
                    // Halving gives resistance. With threshold 120 px, a finger 300 px down gives
                    // offset 150, past 120, so release refreshes; 200 px gives 100, which springs
                    // back.
                    float pulled = (ev.getY() - downY) / 2;
                    // Each direction is clamped to its own side, up to twice the threshold, so
                    // moving back past the start stops at zero instead of flipping direction.
                    setOffset(pullDown ? Math.min(Math.max(pulled, 0), 2 * threshold)
                            : Math.max(Math.min(pulled, 0), -2 * threshold));
                }
                return true;
            case MotionEvent.ACTION_UP:
            // A cancel is handled like a release, so it too can start a refresh or a load.
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (pullDown && offset >= threshold) startRefresh();
                    else if (!pullDown && -offset >= threshold) startLoadMore();
                    else animateTo(0);
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void animateTo(float target) {
        // Cancelling first keeps two animators from writing offset at once.
        if (animator != null) animator.cancel();
        // Starts from the current offset, so an interrupted animation carries on without a jump.
        animator = ValueAnimator.ofFloat(offset, target).setDuration(200);
        animator.addUpdateListener(a -> setOffset((Float) a.getAnimatedValue()));
        animator.start();
    }

    private void setOffset(float value) {
        offset = value;
        if (content != null) content.setTranslationY(value);
        // The header box sits right above the content's top edge, so at offset equal to threshold
        // it is fully shown at the top.
        headerBox.setTranslationY(value - threshold);
        // The footer is laid out at the bottom and starts one threshold below it; it is fully
        // shown when offset reaches minus threshold.
        footer.setTranslationY(threshold + value);
        // Only live downward drags report progress, so animations after release leave the header
        // alone. For example, offset 90 with threshold 120 reports 0.75.
        if (dragging && pullDown && header != null) header.onPullingDown(value / threshold);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops update callbacks from moving views once the layout is gone.
        if (animator != null) animator.cancel();
        super.onDetachedFromWindow();
    }
}
