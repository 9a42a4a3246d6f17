package com.vellatra.teacher.utils.tkrefreshlayout;

import android.view.View;

/** The view shown above the list while it is pulled down and while it refreshes. */
public interface IHeaderView {
    View getView();

    /** fraction: pulled distance / refresh distance; from 1 on, letting go refreshes. */
    void onPullingDown(float fraction);

    void startAnim();

    void reset();
}
