// Stand-in for the Vungle SDK. Result of Vungle.init.
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface InitCallback {
    void onSuccess();

    void onAutoCacheAdAvailable(String placementId);

    void onError(VungleException exception);
}
