// Stand-in for the Vungle SDK. init succeeds at once; loading a placement makes it ready; playing
// a ready placement starts and completes it, leaving it not ready until loaded again.
package com.vungle.warren;

import android.content.Context;

import com.vungle.warren.error.VungleException;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Vungle {
    private static volatile boolean initialized = false;
    private static final Set<String> readyPlacements = ConcurrentHashMap.newKeySet();

    private Vungle() {
    }

    public static void init(String appId, Context context, InitCallback callback) {
        // Succeeds at once with any app id, never calling onError; the SDK starts asynchronously
        // and reports a bad id or network failure through onError.
        initialized = true;
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void loadAd(String placementId, LoadAdCallback callback) {
        if (!initialized || placementId == null) {
            if (callback != null) {
                callback.onError(placementId, new VungleException("Vungle is not initialized or placement is null"));
            }
            return;
        }
        readyPlacements.add(placementId);
        if (callback != null) {
            callback.onAdLoad(placementId);
        }
    }

    public static boolean canPlayAd(String placementId) {
        return initialized && placementId != null && readyPlacements.contains(placementId);
    }

    public static void playAd(String placementId, Object config, PlayAdCallback callback) {
        if (!canPlayAd(placementId)) {
            return;
        }
        readyPlacements.remove(placementId);
        if (callback != null) {
            callback.onAdStart(placementId);
            callback.onAdEnd(placementId, true, false);
        }
    }
}
