/*
 * Reacts to interstitial ad load failures for MainActivity. On a no-fill error it replaces the
 * activity's ad with a fresh InterstitialAd, attaches itself as that ad's listener and requests
 * again with the activity's shared adRequest. A network error is only logged as an analytics
 * event, and other codes are ignored.
 */
package com.lanrato.loopr;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

class InterstitialAdListener extends AdListener {
    final MainActivity activity;

    InterstitialAdListener(MainActivity context) {
        activity = context;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
            activity.interstitialAd = new InterstitialAd(activity);
            activity.interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            activity.interstitialAd.setAdListener(this);
            activity.interstitialAd.loadAd(activity.adRequest);
        } else if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
            FlurryAgent.logEvent("Ad_Network_Error");
        }
    }

    @Override
    public void onAdLoaded() {
    }
}
