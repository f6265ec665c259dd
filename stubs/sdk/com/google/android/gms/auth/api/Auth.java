// Stand-in for Google Play services (auth). Turns a sign-in activity result into a
// GoogleSignInResult: a non-null intent is a success whose account becomes the last signed-in
// one; a null intent is a failure.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

public final class Auth {
    public static final SignInApi GoogleSignInApi = new SignInApi();

    private Auth() {
    }

    public static final class SignInApi {
        private SignInApi() {
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent intent) {
            if (intent == null) {
                return new GoogleSignInResult(null);
            }
            // Any non-null intent is a success; the SDK reads the sign-in status the intent
            // carries.
            GoogleSignInAccount account = new GoogleSignInAccount();
            GoogleSignIn.setLastSignedInAccount(account);
            return new GoogleSignInResult(account);
        }
    }
}
