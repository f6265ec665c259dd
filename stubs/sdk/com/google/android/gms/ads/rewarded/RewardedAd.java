// Stand-in for Google Mobile Ads (AdMob) rewarded ads. Loading makes the ad ready at once;
// showing a ready ad opens it, grants one reward and closes it, leaving it not ready.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public final class RewardedAd {
    // The real SDK's "ad not ready" error code.
    private static final int ERROR_NOT_READY = 2;

    private static final RewardItem REWARD = new RewardItem() {
    };

    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        loaded = true;
        if (callback != null) {
            callback.onRewardedAdLoaded();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        if (!loaded) {
            if (callback != null) {
                callback.onRewardedAdFailedToShow(ERROR_NOT_READY);
            }
            return;
        }
        loaded = false;
        if (callback != null) {
            callback.onRewardedAdOpened();
            callback.onUserEarnedReward(REWARD);
            // All three run at once; the SDK grants the reward only after the video is watched and
            // closes only when the user dismisses it.
            callback.onRewardedAdClosed();
        }
    }
}
