/*
 * Stand-in for Firebase's instance id: no push registration here, so there is no token.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Always null, unlike Firebase, which returns the token once it is generated.
     */
    public String getToken() {
        return null;
    }
}
