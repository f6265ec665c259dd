// Stand-in for Unity Ads banners. Remembers the banner position; loading a banner shows nothing.
package com.unity3d.services.banners;

import android.app.Activity;

import com.unity3d.services.banners.view.BannerPosition;

public final class UnityBanners {
    private static volatile BannerPosition position = BannerPosition.NONE;

    private UnityBanners() {
    }

    public static void setBannerPosition(BannerPosition bannerPosition) {
        position = bannerPosition;
    }

    public static void loadBanner(Activity activity, String placementId) {
        // No banner is fetched or drawn.
    }
}
