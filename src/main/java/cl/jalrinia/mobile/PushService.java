/*
 * Turns an incoming data message into a chat notification. A message without "id", or one whose id
 * is flagged resolved in MainActivity.SECURITY_PREFS, is dropped.
 */
package cl.jalrinia.mobile;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Shows a push message as MainActivity shows a page's notification, but under the number
 * id.hashCode(), so that the page's clearNotification(id) removes it. An id the page marked
 * resolved is not shown again.
 */
public class PushService extends FirebaseMessagingService {
    @Override public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String id = data.get("id");
        // The flag key is "resolved_" plus the id, so the page must write that exact key for a
        // repeated push to stay hidden.
        if (id == null || getSharedPreferences(MainActivity.SECURITY_PREFS, MODE_PRIVATE).getBoolean("resolved_" + id, false)) return;
        MainActivity.showCloudNotification(this, data.get("title"), data.get("body"), data.get("chat_alias"), id.hashCode());
    }
}
