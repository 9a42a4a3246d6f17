/*
 * Both callbacks do nothing by default, so subclasses override only what they need.
 */
package com.vellatra.teacher.utils.tkrefreshlayout;

public abstract class RefreshListenerAdapter {
    public void onRefresh(TwinklingRefreshLayout refreshLayout) {
    }

    public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
    }
}
