// Stand-in for Facebook Audience Network interstitials (see StandInAd). A shown ad is displayed
// then dismissed.
package com.facebook.ads;

import android.content.Context;

public final class InterstitialAd extends StandInAd<InterstitialAdListener> {
    public InterstitialAd(Context context, String placementId) {
    }

    @Override
    void loaded(InterstitialAdListener listener) {
        listener.onAdLoaded(this);
    }

    @Override
    void played(InterstitialAdListener listener) {
        listener.onInterstitialDisplayed(this);
        // Dismissed at once, where the SDK waits for the user to close it.
        listener.onInterstitialDismissed(this);
    }
}
