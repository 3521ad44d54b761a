// Stand-in for Firebase's FirebaseInstanceId, written for this project: Firebase push is not
// rebuilt, so there is no token until one is set.
package com.google.firebase.iid;

/**
 * Holds this device's push token: null until setToken is called.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Gives only what setToken stored, unlike Firebase, which generates this token itself.
     */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
