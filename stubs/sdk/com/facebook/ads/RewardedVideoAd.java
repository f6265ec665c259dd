// Stand-in for Facebook Audience Network rewarded videos (see StandInAd). A shown ad completes
// and closes.
package com.facebook.ads;

import android.content.Context;

public final class RewardedVideoAd extends StandInAd<RewardedVideoAdListener> {
    public RewardedVideoAd(Context context, String placementId) {
    }

    @Override
    void loaded(RewardedVideoAdListener listener) {
        listener.onAdLoaded(this);
    }

    @Override
    void played(RewardedVideoAdListener listener) {
        listener.onRewardedVideoCompleted();
        // Closed at once after completing, where the SDK waits for the user to close it.
        listener.onRewardedVideoClosed();
    }
}
