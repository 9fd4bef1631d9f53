// Stand-in for the Facebook SDK 3 (sign-in service, not rebuilt): a token string and its permissions.
package com.facebook;

import java.util.Date;
import java.util.List;

public class AccessToken {
    private final String mToken;

    AccessToken(String token) {
        mToken = token;
    }

    public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime,
            Date lastRefreshTime, AccessTokenSource accessTokenSource, List<String> permissions) {
        return new AccessToken(accessToken);
    }

    public String getToken() {
        return mToken;
    }
}
