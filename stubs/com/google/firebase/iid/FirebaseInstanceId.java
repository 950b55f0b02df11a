package com.google.firebase.iid;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Firebase Instance ID: makes one token per sender id and scope and keeps it until
 * it is deleted.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final Map<String, String> tokens = new HashMap<String, String>();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Makes the token locally and never throws, where Firebase fetches it over the network and can
     * throw IOException.
     */
    public synchronized String getToken(String senderId, String scope) {
        String key = senderId + "/" + scope;
        if (!tokens.containsKey(key)) {
            tokens.put(key, senderId + ":" + UUID.randomUUID());
        }
        return tokens.get(key);
    }

    public synchronized void deleteToken(String senderId, String scope) {
        tokens.remove(senderId + "/" + scope);
    }
}
