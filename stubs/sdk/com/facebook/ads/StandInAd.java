// Stand-in for Facebook Audience Network: what its interstitials and rewarded videos share.
// Loading makes the ad ready at once and calls onAdLoaded; showing a ready ad plays it through
// the listener (see each kind), leaving it not ready. After destroy() the ad is invalidated and
// does nothing.
package com.facebook.ads;

abstract class StandInAd<L> implements Ad {
    private L listener;
    private boolean loaded;
    private boolean destroyed;

    /** Tells the listener that the ad has loaded. */
    abstract void loaded(L listener);

    /** Tells the listener that the ad has played to its end. */
    abstract void played(L listener);

    public void setAdListener(L listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (destroyed) {
            return;
        }
        // Ready at once with no fetch, and onError is never called; the SDK loads over the network
        // and reports failures through onError.
        loaded = true;
        if (listener != null) {
            loaded(listener);
        }
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return destroyed;
    }

    public void show() {
        if (!loaded || destroyed) {
            return;
        }
        loaded = false;
        if (listener != null) {
            played(listener);
        }
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        listener = null;
    }
}
