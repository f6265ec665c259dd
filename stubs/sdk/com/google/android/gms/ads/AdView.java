// Stand-in for Google Mobile Ads (AdMob). A plain, empty View that takes a banner size, unit id
// and request, so it can be placed in a layout; it keeps none of them and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * A plain View here; the SDK's AdView is a ViewGroup.
 */
public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        // Nothing to fetch or draw.
    }
}
