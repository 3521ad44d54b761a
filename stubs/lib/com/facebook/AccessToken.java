// Stand-in for the Facebook SDK's AccessToken, written for this project: Facebook sign-in is not
// rebuilt, so no Facebook session ever exists.
package com.facebook;

/**
 * A Facebook session token; there never is one.
 */
public final class AccessToken {

    private AccessToken() {
    }

    /**
     * Always null here, unlike the Facebook SDK, which returns the logged-in user's token.
     */
    public static AccessToken getCurrentAccessToken() {
        return null;
    }
}
