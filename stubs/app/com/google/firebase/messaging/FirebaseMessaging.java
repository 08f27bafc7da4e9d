/* Stand-in for Firebase Messaging (see FirebaseMessagingService): this device's push token, made once per process. */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    /**
     * Random; a real token is issued by Firebase's servers.
     */
    private final String token = "fcm-" + UUID.randomUUID();

    private FirebaseMessaging() { }

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public Task<String> getToken() { return new Task<>(() -> token); }
}
