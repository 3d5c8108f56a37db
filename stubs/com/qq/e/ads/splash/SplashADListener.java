package com.qq.e.ads.splash;

/** Stand-in for the ad service's splash listener. */
public interface SplashADListener {
    void onADDismissed();

    void onNoAD(int errorCode);

    void onADPresent();

    void onADClicked();
}
