// Stand-in for Google Play services (sign-in). Only the games sign-in preset, for
// GoogleSignIn.getClient.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }
}
