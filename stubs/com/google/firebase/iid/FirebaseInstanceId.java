package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase Instance ID (firebase-iid is not served): the app instance's messaging
 * token is an id made on this device once per process. Called members only.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}
