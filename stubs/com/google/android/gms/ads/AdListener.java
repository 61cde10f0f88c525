package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads listener: the callbacks an ad load reports to. */
public abstract class AdListener {
    /**
     * The stub has only these two callbacks, unlike the real listener, which also has onAdOpened
     * and onAdClosed.
     */
    public void onAdFailedToLoad(int errorCode) {}

    public void onAdLoaded() {}
}
