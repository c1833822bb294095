package cl.jalrinia.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Each job of MainActivity, driven as Android and the Nubexa page drive it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String HOME = "https://nubexa.example/";
    /** What the loopback server standing for nubexa.example saw: "METHOD uri | cookie | type | body". */
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    /** Its replies by path: "status body". */
    private static final Map<String, String> replies = new ConcurrentHashMap<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;

    @BeforeClass public static void serve() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
            requests.add(x.getRequestMethod() + " " + x.getRequestURI() + " | " + x.getRequestHeaders().getFirst("Cookie") + " | " + x.getRequestHeaders().getFirst("Content-Type") + " | " + body);
            String reply = replies.getOrDefault(x.getRequestURI().getPath(), "404 {}");
            byte[] out = reply.substring(4).getBytes(UTF_8);
            x.sendResponseHeaders(Integer.parseInt(reply.substring(0, 3)), out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        server.start();
        // The setting that points https://nubexa.example/ at the loopback server.
        String host = server.getAddress().getAddress().getHostAddress();
        int port = server.getAddress().getPort();
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException { return new URL("http", host, port, u.getFile()).openConnection(); }
        });
    }

    @Before public void reset() {
        requests.clear();
        replies.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    private void launch() { launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)); }

    /** Calls the page's window.JalriNiaAndroid.name(args). */
    private Object page(String name, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("JalriNiaAndroid");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Idles the main looper while the app's worker threads run, until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    private String script() { return shadowOf(web).getLastEvaluatedJavascript(); }

    @Test public void opensHomeWithLegacySessionChannelsAndInsets() {
        CookieManager.getInstance().setCookie("https://legacy.nubexa.example/jalrinia/", "cb_session=old");
        launch();
        assertEquals(HOME + "?app=19", shadowOf(web).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(HOME).contains("cb_session=old"));
        assertEquals(2, activity.getSystemService(NotificationManager.class).getNotificationChannels().size());
        ((View) web.getParent()).dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 40, 0, 20))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build());
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) web.getLayoutParams();
        assertEquals(40, p.topMargin);
        assertEquals(300, p.bottomMargin);
    }
}
