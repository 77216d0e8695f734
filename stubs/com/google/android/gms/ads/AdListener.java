// Stand-in for the AdMob SDK's AdListener, which can't be had here: callbacks that do nothing
// unless overridden. The stand-in InterstitialAd never calls them.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
