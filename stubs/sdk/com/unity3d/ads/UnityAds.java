// Stand-in for Unity Ads. Initialising records the listener; from then on every placement is
// ready, and showing one runs start then a completed finish on the listener.
package com.unity3d.ads;

import android.app.Activity;

public final class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED, INTERNAL_ERROR, SHOW_ERROR }

    private static volatile boolean initialized = false;
    private static volatile IUnityAdsListener listener = null;

    private UnityAds() {
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener adsListener, boolean testMode) {
        listener = adsListener;
        initialized = true;
    }

    public static boolean isReady(String placementId) {
        // Every placement is ready as soon as initialize returns; the SDK waits for each to load.
        return initialized;
    }

    public static void show(Activity activity, String placementId) {
        if (!isReady(placementId)) {
            return;
        }
        IUnityAdsListener current = listener;
        if (current != null) {
            current.onUnityAdsStart(placementId);
            current.onUnityAdsFinish(placementId, FinishState.COMPLETED);
        }
    }
}
