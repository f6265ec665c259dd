// Stand-in for Unity Ads. Callbacks for ad readiness, start, errors and finish.
package com.unity3d.ads;

public interface IUnityAdsListener {
    void onUnityAdsReady(String placementId);

    void onUnityAdsStart(String placementId);

    void onUnityAdsError(UnityAds.UnityAdsError error, String message);

    void onUnityAdsFinish(String placementId, UnityAds.FinishState result);
}
