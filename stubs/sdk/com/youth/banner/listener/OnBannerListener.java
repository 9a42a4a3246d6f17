// Stand-in for the youth banner 1.4 API (not served at that version); see Banner.
package com.youth.banner.listener;

public interface OnBannerListener {
    /** position: 0-based index into the list given to setImages. */
    void OnBannerClick(int position);
}
