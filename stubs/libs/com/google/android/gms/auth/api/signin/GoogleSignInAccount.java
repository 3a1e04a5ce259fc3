// Stand-in for Google Sign-In's GoogleSignInAccount (play-services-auth): an account name.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String mEmail;

    GoogleSignInAccount(String email) {
        mEmail = email;
    }

    /** The account's name, as the sign-in screen gave it. */
    public String getEmail() {
        return mEmail;
    }
}
