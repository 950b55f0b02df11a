package com.google.firebase.messaging;

import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for Firebase Messaging's topics: keeps the app's subscribed topics.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final Set<String> topics = new TreeSet<String>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }

    /**
     * getTopics exists only in this stub.
     */
    public synchronized Set<String> getTopics() {
        return new TreeSet<String>(topics);
    }
}
