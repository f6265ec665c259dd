// Stand-in for Google Mobile Ads (AdMob). A banner size in dp (BANNER is 320x50); nothing reads
// the numbers, so none are kept.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    public AdSize(int width, int height) {
    }
}
