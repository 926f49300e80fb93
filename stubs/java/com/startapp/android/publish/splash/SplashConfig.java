// Stand-in for the StartApp ad service's splash settings: the splash shows nothing, so the theme is
// not kept.
package com.startapp.android.publish.splash;

public class SplashConfig {

    public enum Theme { BLAZE }

    public SplashConfig setTheme(Theme theme) {
        return this;
    }
}
