// Stand-in for Google Mobile Ads (AdMob) rewarded ads. The reward a user earned; the app reads
// nothing from it.
package com.google.android.gms.ads.rewarded;

/**
 * No type or amount here, unlike the SDK's RewardItem, which gives both.
 */
public interface RewardItem {
}
