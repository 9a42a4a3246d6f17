// Stand-in for the Chuanglan Shanyan one-key login SDK (com.chuanglan.shanyan_sdk), a vendor AAR that is
// not served. One-key login needs the operator's gateway, which is not here, so every request is answered
// as unavailable (a code other than 1000) and the app stays on its SMS login.
package com.chuanglan.shanyan_sdk;

import com.chuanglan.shanyan_sdk.listener.OneKeyLoginListener;
import com.chuanglan.shanyan_sdk.listener.OpenLoginAuthListener;
import com.chuanglan.shanyan_sdk.tool.ShanYanUIConfig;

public class OneKeyLoginManager {
    public static final int CODE_UNAVAILABLE = 1023;
    private static final OneKeyLoginManager INSTANCE = new OneKeyLoginManager();

    public static OneKeyLoginManager getInstance() {
        return INSTANCE;
    }

    /** The page is never shown, so its look is not kept. */
    public void setAuthThemeConfig(ShanYanUIConfig config) {
    }

    /** The auth page never opens: both listeners hear that operator login is unavailable. */
    public void openLoginAuth(boolean autoFinish, OpenLoginAuthListener openListener, OneKeyLoginListener loginListener) {
        String msg = "{\"innerCode\":" + CODE_UNAVAILABLE + ",\"innerDesc\":\"运营商一键登录不可用\"}";
        if (openListener != null) openListener.getOpenLoginAuthStatus(CODE_UNAVAILABLE, msg);
        if (loginListener != null) loginListener.getOneKeyLoginStatus(CODE_UNAVAILABLE, msg);
    }

    /** No auth page is ever shown, so there is nothing to close. */
    public void finishAuthActivity() {
    }
}
