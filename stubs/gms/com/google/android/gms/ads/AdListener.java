package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdListener, which no registry serves here: the callbacks that
 * AdView and InterstitialAd report to, each doing nothing unless overridden.
 */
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
