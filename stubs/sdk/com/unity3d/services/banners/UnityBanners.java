// Stand-in for Unity Ads banners. Neither placing nor loading a banner shows anything.
package com.unity3d.services.banners;

import android.app.Activity;

import com.unity3d.services.banners.view.BannerPosition;

public final class UnityBanners {
    private UnityBanners() {
    }

    public static void setBannerPosition(BannerPosition bannerPosition) {
    }

    public static void loadBanner(Activity activity, String placementId) {
        // No banner is fetched or drawn.
    }
}
