/* Stand-in for Firebase Messaging's RemoteMessage (see FirebaseMessagingService): a data message's key/value pairs. */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) { this.data = Collections.unmodifiableMap(data); }

    public Map<String, String> getData() { return data; }
}
