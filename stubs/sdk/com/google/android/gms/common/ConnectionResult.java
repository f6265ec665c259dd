// Stand-in for Google Play services (common). Only the SUCCESS status code is needed here.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
