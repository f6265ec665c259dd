// Stand-in for Google Play services (sign-in). Remembers the last signed-in account for the
// process (none until a sign-in succeeds) and hands out sign-in clients.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

public final class GoogleSignIn {
    private static volatile GoogleSignInAccount lastAccount = null;

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        // Held in memory only; the SDK's account survives process restarts.
        return lastAccount;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    // Stand-in only (not in the real SDK): lets Auth record a successful sign-in.
    public static void setLastSignedInAccount(GoogleSignInAccount account) {
        lastAccount = account;
    }
}
