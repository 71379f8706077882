// Stand-in for the Facebook SDK's AccessToken (the sign-in service is not rebuilt): holds only the token string.
package com.facebook;

public class AccessToken {
    private final String mToken;

    public AccessToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
