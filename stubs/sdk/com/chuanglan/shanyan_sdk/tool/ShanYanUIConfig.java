// Stand-in for the Shanyan one-key login SDK's page config (not served); see OneKeyLoginManager.
// It holds the few settings ConfigUtils gives; the stand-in never shows the page.
package com.chuanglan.shanyan_sdk.tool;

public class ShanYanUIConfig {
    String navText;
    String logBtnText;
    int logBtnBackgroundColor;

    public static class Builder {
        private final ShanYanUIConfig config = new ShanYanUIConfig();

        public Builder setNavText(String text) {
            config.navText = text;
            return this;
        }

        public Builder setLogBtnText(String text) {
            config.logBtnText = text;
            return this;
        }

        public Builder setLogBtnBackgroundColor(int color) {
            config.logBtnBackgroundColor = color;
            return this;
        }

        public ShanYanUIConfig build() {
            return config;
        }
    }
}
