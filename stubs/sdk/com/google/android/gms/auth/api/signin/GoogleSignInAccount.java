// Stand-in for Google Play services (sign-in). An opaque signed-in account; the game only passes
// it around and checks it for null.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    public GoogleSignInAccount() {
    }
}
