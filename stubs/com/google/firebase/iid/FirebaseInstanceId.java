package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stands in for Firebase's com.google.firebase.iid.FirebaseInstanceId, which can't run here (it
 * needs Google Play services). The token is made once per process.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * Ready at once here; Firebase's getToken may return null until generated.
     */
    public String getToken() {
        return token;
    }
}
