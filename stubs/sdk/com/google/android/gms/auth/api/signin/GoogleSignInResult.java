// Stand-in for Google Play services (sign-in). The outcome of a sign-in: a success carries the
// account, a failure carries none.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInResult {
    private final GoogleSignInAccount account;

    // Stand-in only: a null account means the sign-in failed.
    public GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
