// Stand-in for Google Mobile Ads (AdMob) rewarded ads. Callbacks while a rewarded ad is shown;
// each does nothing unless overridden.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdCallback {
    public void onRewardedAdOpened() {
    }

    public void onRewardedAdFailedToShow(int errorCode) {
    }

    public void onUserEarnedReward(RewardItem reward) {
    }

    public void onRewardedAdClosed() {
    }
}
