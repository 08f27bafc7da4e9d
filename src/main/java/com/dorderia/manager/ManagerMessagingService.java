/*
 * Receives Firebase messaging callbacks and hands new registration tokens and incoming message
 * data straight to PushBridge, keeping no state of its own.
 */
package com.dorderia.manager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class ManagerMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        PushBridge.renewed(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        PushBridge.receive(this, message.getData());
    }
}
