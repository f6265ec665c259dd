// Stand-in for Google Mobile Ads (AdMob). Ad event callbacks; both do nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }
}
