// Stand-in for Google Mobile Ads (AdMob) rewarded ads. Load result callbacks; each does nothing
// unless overridden.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {
    public void onRewardedAdLoaded() {
    }

    public void onRewardedAdFailedToLoad(int errorCode) {
    }
}
