/*
 * Gets this install's messaging token and, when the fetch succeeds, POSTs it as JSON with platform
 * "android" to the push register path under MainActivity.HOME. The WebView's cookies for HOME go
 * along, so the server can tie the token to the signed-in session. The HTTP work runs on one
 * shared worker thread.
 */
package cl.jalrinia.mobile;

import android.content.Context;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Sends this install's push token to the server with the session cookie, off the main thread. A
 * failure is dropped; the next page load sends again.
 */
final class PushRegistrar {
    /**
     * Static and single-threaded, so sends from repeated calls queue and run one at a time, in the
     * order their tokens arrived.
     */
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();

    static void refreshToken(Context context) {
        // Only a successful token fetch leads to a send; a failed fetch sends nothing.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> sender.execute(() -> send(token)));
    }

    private static void send(String token) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(MainActivity.HOME + "api/push/register").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            // With no cookie stored for HOME, the Cookie header is left out and the server gets an
            // anonymous request.
            String cookies = CookieManager.getInstance().getCookie(MainActivity.HOME);
            if (cookies != null && !cookies.isEmpty()) c.setRequestProperty("Cookie", cookies);
            try (OutputStream out = c.getOutputStream()) {
                out.write(new JSONObject().put("token", token).put("platform", "android").toString().getBytes(StandardCharsets.UTF_8));
            }
            // Reading the status forces the request to complete; the status and body are otherwise
            // ignored.
            c.getResponseCode();
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
