// Stand-in for Firebase Cloud Messaging's message (see FirebaseMessagingService in stubs/): its
// data are the string extras it was delivered with.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle extras;

    public RemoteMessage(Bundle extras) { this.extras = extras; }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        // Keeps every string extra, while Firebase's getData leaves out reserved keys such as
        // from.
        for (String key : extras.keySet()) if (extras.get(key) instanceof String) data.put(key, extras.getString(key));
        return data;
    }
}
