// Stand-in for Google Mobile Ads (AdMob) rewarded ads. The reward a user earned.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    String getType();

    int getAmount();
}
