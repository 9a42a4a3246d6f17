// Stand-in for the Shanyan one-key login SDK's page config (not served); see OneKeyLoginManager.
// The stand-in never shows the page, so the config holds nothing.
package com.chuanglan.shanyan_sdk.tool;

public class ShanYanUIConfig {
    public static class Builder {
        public ShanYanUIConfig build() {
            return new ShanYanUIConfig();
        }
    }
}
