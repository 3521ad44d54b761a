// Stand-in for the Facebook SDK's LoginManager, written for this project: Facebook sign-in is not
// rebuilt, so there is never a session to end.
package com.facebook.login;

/**
 * Facebook login manager; logging out does nothing.
 */
public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Does nothing here, unlike the Facebook SDK, whose logOut clears the current access token and
     * profile.
     */
    public void logOut() {
    }
}
