// Stand-in for Google Mobile Ads (AdMob) interstitials. Loading makes the ad ready at once and
// calls onAdLoaded; showing a ready ad just closes it (onAdClosed) and leaves it not ready.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        if (listener != null) {
            // Closed at once; the SDK calls onAdClosed only when the user dismisses the ad.
            listener.onAdClosed();
        }
    }
}
