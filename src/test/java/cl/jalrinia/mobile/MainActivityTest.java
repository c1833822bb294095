/*
 * Drives MainActivity under Robolectric through its lifecycle, WebView clients, JavaScript bridge
 * and PushService, and checks what follows: loaded URLs, evaluated scripts, started intents,
 * notifications, downloads and HTTP traffic. One loopback HttpServer for the whole class records
 * each request in requests and answers from replies. A URL stream handler factory sends every
 * https URL to that server, so the app's own connections reach it. Each test starts from reset,
 * calls launch, uses page to call bridge methods, await to wait for worker threads and idle or
 * idleFor to run main-looper tasks.
 */
package cl.jalrinia.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** What MainActivity does, driven as Android and the Nubexa page drive it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The base that the expected URLs are built from; its host never has to resolve, because every
     * https connection is sent to the loopback server.
     */
    private static final String HOME = "https://nubexa.example/";
    /** What the loopback server standing for nubexa.example saw: "METHOD uri | cookie | type | body". */
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    /** Its replies by path and query, else by path: "status body"; a query with "slow" waits first. */
    private static final Map<String, String> replies = new ConcurrentHashMap<>();
    /**
     * launch sets these; attach must be called again after recreate, because the recreated
     * activity lays out a new WebView.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;

    /**
     * Runs once per class, because URL.setURLStreamHandlerFactory may be set only once per JVM and
     * a second call throws an Error.
     */
    @BeforeClass public static void serve() throws IOException {
        // Port 0 lets the system choose a free port, which is read back further down.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets a parked "slow" request run beside the others instead of holding them
        // up.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
            // A missing header is logged as "null"; a share GET, for example, sends no
            // Content-Type and logs "… | cb_session=s1 | null | ".
            requests.add(x.getRequestMethod() + " " + x.getRequestURI() + " | " + x.getRequestHeaders().getFirst("Cookie") + " | " + x.getRequestHeaders().getFirst("Content-Type") + " | " + body);
            // String.valueOf turns a missing query into "null", which does not contain "slow"; a
            // share of the path "slow" is parked for 300 ms before its reply.
            if (String.valueOf(x.getRequestURI().getQuery()).contains("slow")) LockSupport.parkNanos(300_000_000L);
            // An exact path-plus-query key wins over a bare path key; a request matching neither
            // gets 404 with "{}", which is how the failed-share cases are produced.
            String reply = replies.getOrDefault(x.getRequestURI().toString(), replies.getOrDefault(x.getRequestURI().getPath(), "404 {}"));
            // A reply is a three-digit status, a space, then the body, so "200 hello" gives status
            // 200 and the body "hello".
            byte[] out = reply.substring(4).getBytes(UTF_8);
            x.sendResponseHeaders(Integer.parseInt(reply.substring(0, 3)), out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        server.start();
        // The setting that points https://nubexa.example/ at the loopback server.
        String host = server.getAddress().getAddress().getHostAddress();
        int port = server.getAddress().getPort();
        // Returning null for other protocols keeps their default handlers, so the http URL built
        // here opens normally and does not loop back into this factory. For https, the path and
        // query are kept and the host and port are swapped for the loopback server's.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException { return new URL("http", host, port, u.getFile()).openConnection(); }
        });
    }

    /**
     * requests and replies are static, so they must be cleared before every test or earlier
     * traffic would leak into its asserts.
     */
    @Before public void reset() throws Exception {
        requests.clear();
        replies.clear();
        grant(Manifest.permission.POST_NOTIFICATIONS);
        // FileProvider keeps each authority's roots statically, and each test has its own cache folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // Clearing this cache makes FileProvider build its roots again for the current
        // application, so shared file Uris resolve under this test's cache folder.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private void launch(Intent intent) {
        // setup takes the activity through create, start, resume and visible, so the WebView
        // exists when attach looks for it.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        attach();
    }

    /** Takes the controller's current activity and the WebView it laid out. */
    private void attach() {
        activity = controller.get();
        // Relies on the activity's layout: the content frame holds one container whose first child
        // is the WebView; a change to that layout breaks every test here.
        web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /**
     * A plain launcher intent with no data or chat alias, which the tests expect to open the home
     * page.
     */
    private void launch() { launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)); }

    /** Calls the page's window.JalriNiaAndroid.name(args). */
    private Object page(String name, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("JalriNiaAndroid");
        // The first public method with a matching name is called, so overloads are not told apart;
        // arguments must fit its parameters after unboxing, such as the int duration of
        // finishNativeVoice.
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
        // At most 500 rounds of roughly 10 ms, so about five seconds; each round runs the
        // main-looper tasks that worker threads posted, which is how their results reach the page.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        // A condition still false after the last round fails the test instead of hanging it.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Runs only tasks already due; posts delayed by the activity need idleFor, which moves the
     * paused clock.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static void idleFor(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    private static void grant(String permission) { shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission); }

    /**
     * String.valueOf gives "null" when nothing was evaluated, so comparisons never throw.
     */
    private String script() { return String.valueOf(shadowOf(web).getLastEvaluatedJavascript()); }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws Exception {
        Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        // The cast is unchecked; a wrong type at the call site fails only when the value is used.
        return (T) f.get(activity);
    }

    private ShadowNotificationManager notifications() { return shadowOf(activity.getSystemService(NotificationManager.class)); }

    private void answer(int code, String permission, int result) {
        // Fails the test if the activity asked with another request code; the codes seen below are
        // 909 for page media, 910 for the page's microphone question and 911 for a voice note.
        assertEquals(code, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(code, new String[] {permission}, new int[] {result});
        // The activity may answer the page through posted tasks, which this idle runs.
        idle();
    }

    /** The intent inside the next chooser the app started. */
    private Intent nextShareSheet() throws InterruptedException {
        // Waits, because the share sheet is started from a main-looper task after the download
        // finishes on a worker thread.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, so a second share needs a new chooser to be
        // started.
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private String read(Uri uri) throws IOException {
        // Goes through the content resolver, so the read passes through the app's FileProvider as
        // a receiving app's read would.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) { return new String(in.readAllBytes(), UTF_8); }
    }

    /** Starts a voice note and writes the bytes a microphone would have written. */
    private File record(String alias, int bytes) throws Exception {
        page("startNativeVoice", alias);
        // The MediaRecorder shadow keeps the path the activity chose; writing that file sets the
        // note's size, and the size decides the outcome: 100 bytes below gives the no-audio error,
        // 200 and 300 are uploaded.
        File note = new File(shadowOf((MediaRecorder) field("nativeVoiceRecorder")).getOutputPath());
        Files.write(note.toPath(), new byte[bytes]);
        return note;
    }

    private static String voiceError(String id, String message) {
        // Builds the script the activity evaluates, with id and message inside double quotes and
        // no escaping, so only plain text works as arguments.
        return "window.JalriNiaNativeVoiceError&&window.JalriNiaNativeVoiceError(\"" + id + "\",\"" + message + "\");";
    }

    private static WebResourceRequest navigation(String url) {
        // Every method of the proxy returns the Uri, so only getUrl may be called on it; a method
        // with another return type would fail the cast.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> Uri.parse(url));
    }

    /** A page's media request, answered into answer. */
    private static final class Media extends PermissionRequest {
        private final String origin;
        private final String[] resources;
        String answer = "none";

        Media(String origin, String... resources) { this.origin = origin; this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        /**
         * Records how many resources were granted, so a test can tell a full grant from a partial
         * one.
         */
        @Override public void grant(String[] granted) { answer = "granted " + granted.length; }
        @Override public void deny() { answer = "denied"; }
    }

    private ShadowBiometricManager biometrics() { return Shadow.extract(activity.getSystemService(android.hardware.biometrics.BiometricManager.class)); }

    /**
     * Filled with a chat alias through String.format and compared with the script the activity
     * evaluated.
     */
    private static final String OPEN_CHAT = "window.JalriNiaOpenChat && window.JalriNiaOpenChat(\"%s\")";

    @Test public void opensHomeWithLegacySessionChannelsAndInsets() {
        // The session cookie is set on the legacy origin only; the assert below checks it was
        // copied to HOME at launch.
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

    @Test public void opensTheChatOfANotification() throws Exception {
        // The alias is trimmed and its inner space is percent-encoded as %20 in the chat
        // parameter.
        launch(new Intent(Intent.ACTION_MAIN).putExtra("chat_alias", " ana b "));
        assertEquals(HOME + "?app=19&chat=ana%20b", shadowOf(web).getLastLoadedUrl());
        controller.recreate();
        attach();
        // After recreate the chat is opened by script, not by URL, and only once the clock passes
        // 450 ms.
        idleFor(450);
        assertEquals(String.format(OPEN_CHAT, "ana b"), script());
        // An intent arriving while the activity runs opens the chat at once, without moving the
        // clock.
        controller.newIntent(new Intent().putExtra("chat_alias", "luis"));
        assertEquals(String.format(OPEN_CHAT, "luis"), script());
    }

    @Test public void finishesOAuthSignInWithACode() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("jalrinia://oauth?code=X1")));
        assertEquals(HOME + "auth/android/callback?code=X1", shadowOf(web).getLastLoadedUrl());
        // An empty code is ignored and the last callback stays loaded.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jalrinia://oauth?code=")));
        assertEquals(HOME + "auth/android/callback?code=X1", shadowOf(web).getLastLoadedUrl());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jalrinia://oauth?code=Y2")));
        assertEquals(HOME + "auth/android/callback?code=Y2", shadowOf(web).getLastLoadedUrl());
    }

    @Test public void oauthRedirectWithoutCodeStartsAtHome() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("jalrinia://oauth")));
        assertEquals(HOME + "?app=19", shadowOf(web).getLastLoadedUrl());
    }

    @Test public void routesLinksByHostSchemeAndPathAndCancelsHttpAuth() {
        launch();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Pages on the home host, its www host and the legacy path stay inside the WebView.
        for (String stays : new String[] {HOME + "chats", "https://www.nubexa.example/", "https://legacy.nubexa.example/jalrinia/"}) {
            assertFalse(stays, client.shouldOverrideUrlLoading(web, navigation(stays)));
        }
        String[][] outside = {
            {HOME + "auth/google", HOME + "auth/google?platform=android"},
            {"https://legacy.nubexa.example/jalrinia/auth/google?next=1", "https://legacy.nubexa.example/jalrinia/auth/google?next=1&platform=android"},
            {"http://nubexa.example/", "http://nubexa.example/"},
            {"https://elsewhere.example/auth/google", "https://elsewhere.example/auth/google"},
        };
        for (String[] link : outside) {
            assertTrue(link[0], client.shouldOverrideUrlLoading(web, navigation(link[0])));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(link[1], opened.getDataString());
        }
        // With this, starting an activity no app can handle throws; the client still answers true,
        // so such links are consumed without crashing.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, navigation("nohandler:x")));
        assertTrue(client.shouldOverrideUrlLoading(web, navigation(HOME + "auth/google")));
        boolean[] cancelled = {false};
        // Only cancel is overridden, so the test sees whether the client refused the credential
        // prompt.
        client.onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, "nubexa.example", "Nubexa");
        assertTrue(cancelled[0]);
    }

    @Test public void grantsPageAudioAfterTheMicrophonePermission() {
        launch();
        Media audio = new Media(HOME, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(web).getWebChromeClient().onPermissionRequest(audio);
        // Audio waits for the system permission dialog, so nothing is answered yet.
        assertEquals("none", audio.answer);
        answer(909, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        assertEquals("granted 1", audio.answer);
    }

    @Test public void pageMediaRulesForOriginAndAudio() {
        launch();
        // The first origin only begins with the home host and is denied; video from the legacy
        // host is granted at once; a request with audio waits for the microphone permission.
        Media foreign = new Media("https://nubexa.example.evil/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        Media video = new Media("https://legacy.nubexa.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        Media audio = new Media("https://nubexa.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        for (Media m : new Media[] {foreign, video, audio}) shadowOf(web).getWebChromeClient().onPermissionRequest(m);
        assertEquals("denied", foreign.answer);
        assertEquals("granted 1", video.answer);
        answer(909, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_DENIED);
        // A refused microphone permission denies the whole request, video included.
        assertEquals("denied", audio.answer);
    }

    @Test public void uploadsPickedFilesOrNothing() {
        launch();
        List<Uri[]> picked = new ArrayList<>();
        Uri one = Uri.parse("content://docs/1");
        Uri two = Uri.parse("content://docs/2");
        ClipData several = ClipData.newRawUri("files", one);
        several.addItem(new ClipData.Item(two));
        Intent severalPicked = new Intent();
        severalPicked.setClipData(several);
        // Three rounds: a multi-select ClipData, a single data Uri, and a cancel with no result.
        Intent[] results = {severalPicked, new Intent().setData(one), null};
        for (Intent result : results) {
            assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, picked::add, null));
            ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(42, chooser.requestCode);
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            // A cancelled pick is delivered as RESULT_CANCELED with a null intent, which gives the
            // page a null array.
            shadowOf(activity).receiveResult(chooser.intent, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        }
        assertEquals(List.of(one, two), List.of(picked.get(0)));
        assertEquals(List.of(one), List.of(picked.get(1)));
        assertNull(picked.get(2));
    }

    @Test public void downloadsWithTheSessionCookie() {
        CookieManager.getInstance().setCookie(HOME, "cb_session=s1");
        launch();
        // The file name comes from the Content-Disposition header, not from the URL's last
        // segment.
        shadowOf(web).getDownloadListener().onDownloadStart(HOME + "files/7", "agent", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        assertEquals("report.pdf", request.getTitle().toString());
        assertTrue(request.getDestination().getPath().endsWith("/Download/report.pdf"));
        // The WebView's session cookie is copied into the download request's headers.
        assertTrue(request.getRequestHeaders().toString().contains("cb_session=s1"));
        assertEquals("Descargando archivo…", ShadowToast.getTextOfLatestToast());
    }

    @Test public void sharesOneFileOrTellsItFailed() throws Exception {
        CookieManager.getInstance().setCookie(HOME, "cb_session=s1");
        replies.put("/api/file?path=docs%2Fa.txt", "200 hello");
        launch();
        page("shareFile", "docs/a.txt", "a.txt");
        Intent send = nextShareSheet();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("cl.jalrinia.mobile.files", uri.getAuthority());
        assertEquals("hello", read(uri));
        // One GET carrying the session cookie and no content type; the path is percent-encoded in
        // the query.
        assertEquals(List.of("GET /api/file?path=docs%2Fa.txt | cb_session=s1 | null | "), requests);
        page("shareFile", "docs/gone.txt", "gone.txt");
        // The 404 for this path ends in a toast instead of a share sheet.
        await(() -> "No se pudo compartir".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void prefetchesIntoTheShareCache() throws Exception {
        replies.put("/api/file", "200 early");
        launch();
        page("prepareFile", "docs/b.txt", "b.txt");
        File cache = new File(activity.getCacheDir(), "shared-v3");
        // Prefetch saves into cache/shared-v3 under a name ending in "-b.txt"; the wait checks
        // there is exactly one such file.
        await(() -> cache.list() != null && cache.list().length == 1 && cache.list()[0].endsWith("-b.txt"));
        page("shareFile", "docs/b.txt", "b.txt");
        assertEquals("early", read(nextShareSheet().getParcelableExtra(Intent.EXTRA_STREAM)));
        // The share reuses the prefetched file, so the server saw only the prefetch request.
        assertEquals(1, requests.size());
    }

    @Test public void sharesSeveralFilesInOneSheet() throws Exception {
        replies.put("/api/file", "200 data");
        launch();
        // The second item is named "slow", so its fetch ends about 300 ms after the first.
        page("shareFiles", "[{\"path\":\"a\",\"name\":\"a.txt\",\"size\":4},{\"path\":\"slow\",\"name\":\"b.txt\",\"size\":4}]");
        Intent send = nextShareSheet();
        // Once both are fetched the page gets a progress call of 2 of 2 at 100 percent, then
        // Ready, in one script.
        assertEquals("window.JalriNiaShareProgress&&window.JalriNiaShareProgress(2,2,100,0);window.JalriNiaShareReady&&window.JalriNiaShareReady();", script());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // The ClipData lists the same two Uris as EXTRA_STREAM, so receiving apps can read either.
        assertEquals(2, send.getClipData().getItemCount());
        assertEquals("data", read(uris.get(1)));
    }

    @Test public void multiShareFailsForOneItemOrAFailedFetchAndStopsWhenCancelled() throws Exception {
        String error = "window.JalriNiaShareError&&window.JalriNiaShareError();";
        launch();
        page("shareFiles", "[{\"path\":\"a\",\"name\":\"a.txt\"}]");
        // A list of one item is refused at once, with no request sent.
        assertEquals(error, script());
        // Evaluating an empty script resets the last recorded script, so the next wait can only
        // match a new call.
        web.evaluateJavascript("", null);
        page("shareFiles", "[{\"path\":\"a\",\"name\":\"a.txt\"},{\"path\":\"b\",\"name\":\"b.txt\"}]");
        // Both items got 404 from the server, so the share fails only after both fetches.
        await(() -> error.equals(script()));
        replies.put("/api/file", "200 data");
        web.evaluateJavascript("", null);
        page("shareFiles", "[{\"path\":\"a\",\"name\":\"a.txt\"},{\"path\":\"slow\",\"name\":\"b.txt\"}]");
        page("cancelShare");
        // Cancelling does not stop fetches already sent: four requests in all, two from the failed
        // round and two here.
        await(() -> requests.size() == 4);
        // The sleep outlasts the 300 ms park of the slow request, so any late Ready or share sheet
        // would show up.
        Thread.sleep(500);
        idle();
        assertFalse(script().contains("Ready") || script().contains("Error"));
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test public void notifiesOnTheLoudOrSilentChannelAndOpensTheChat() throws Exception {
        launch();
        page("showChatNotification", "Ana", "hola", "ana");
        Notification loud = notifications().getAllNotifications().get(0);
        // Unmuted chat notifications use the loud channel and open MainActivity with the chat's
        // alias.
        assertEquals("jalrinia_alerts", loud.getChannelId());
        Intent open = shadowOf(loud.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("ana", open.getStringExtra("chat_alias"));
        idleFor(1);
        // Muting is kept and read back through the bridge before the next notification is shown.
        page("setNotificationsMuted", true);
        assertEquals(true, page("notificationsMuted"));
        page("showNotification", "", "aviso");
        List<Notification> shown = new ArrayList<>(notifications().getAllNotifications());
        shown.remove(loud);
        assertEquals(1, shown.size());
        assertEquals("jalrinia_silent", shown.get(0).getChannelId());
        // An empty title is shown as "Nubexa" on the silent channel.
        assertEquals("Nubexa", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void clearsAllNotifications() throws Exception {
        launch();
        page("showNotification", "a", "1");
        idleFor(1);
        page("showNotification", "b", "2");
        assertEquals(2, notifications().size());
        page("clearNotifications");
        assertEquals(0, notifications().size());
    }

    @Test public void asksForTheMicrophone() throws Exception {
        String answer = "window.JalriNiaMicrophonePermission&&window.JalriNiaMicrophonePermission(%s);";
        launch();
        page("requestMicrophonePermission");
        // 910 is the code for the page's own microphone question; a refusal is reported as false.
        answer(910, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_DENIED);
        assertEquals(String.format(answer, false), script());
        grant(Manifest.permission.RECORD_AUDIO);
        // With the permission already held, the answer is posted without a dialog, so idle is
        // needed before the check.
        page("requestMicrophonePermission");
        idle();
        assertEquals(String.format(answer, true), script());
    }

    @Test public void sendsAVoiceNote() throws Exception {
        grant(Manifest.permission.RECORD_AUDIO);
        CookieManager.getInstance().setCookie(HOME, "cb_session=s1");
        replies.put("/api/chats/ana/voice", "200 {\"id\":7}");
        launch();
        File note = record("ana", 200);
        // A duration of 0 seconds is sent to the server as duration=1.
        page("finishNativeVoice", "ana", 0, "n1");
        await(() -> script().contains("Sent"));
        assertEquals("window.JalriNiaNativeVoiceSent&&window.JalriNiaNativeVoiceSent(\"n1\",{\"id\":7});", script());
        // The body is the recorded file byte for byte, sent as audio/mp4 with the session cookie.
        assertEquals("PUT /api/chats/ana/voice?duration=1 | cb_session=s1 | audio/mp4 | " + new String(new byte[200], UTF_8), requests.get(0));
        // A successful upload deletes the recorded file.
        assertFalse(note.exists());
    }

    @Test public void voiceNoteNeedsAChatThePermissionAndAudio() throws Exception {
        launch();
        // A blank alias is refused before any permission request, and the error carries an empty
        // note id.
        page("startNativeVoice", " ");
        idle();
        assertEquals(voiceError("", "Abre un chat antes de grabar"), script());
        page("startNativeVoice", "ana");
        answer(911, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_DENIED);
        assertEquals(voiceError("", "Activa el permiso de micrófono para grabar"), script());
        grant(Manifest.permission.RECORD_AUDIO);
        record("ana", 100);
        page("finishNativeVoice", "ana", 2, "n2");
        idle();
        // A 100-byte recording counts as no audio even with a 2-second duration, and nothing is
        // uploaded.
        assertEquals(voiceError("n2", "No se grabó audio. Intenta nuevamente"), script());
        assertTrue(requests.isEmpty());
    }

    @Test public void voiceNoteShowsTheServerErrorAndIsRetried() throws Exception {
        grant(Manifest.permission.RECORD_AUDIO);
        // The server's JSON "error" text becomes the message passed to the page.
        replies.put("/api/chats/ana/voice", "413 {\"error\":\"Nota muy larga\"}");
        launch();
        File note = record("ana", 300);
        page("finishNativeVoice", "ana", 4, "n3");
        await(() -> voiceError("n3", "Nota muy larga").equals(script()));
        // A failed upload keeps the file, so retryNativeVoice can send it again.
        assertTrue(note.exists());
        replies.put("/api/chats/ana/voice", "200 {\"id\":8}");
        page("retryNativeVoice", "ana", 4, "n3");
        await(() -> script().contains("Sent"));
        assertEquals(2, requests.size());
        assertTrue(requests.get(1).startsWith("PUT /api/chats/ana/voice?duration=4 "));
    }

    @Test public void registersThePushTokenOnEachPageLoad() throws Exception {
        CookieManager.getInstance().setCookie(HOME, "cb_session=s1");
        launch();
        // Finishing a page load registers the token; the bridge call below registers it again.
        shadowOf(web).getWebViewClient().onPageFinished(web, HOME + "?app=19");
        await(() -> requests.size() == 1);
        page("registerPushToken");
        await(() -> requests.size() == 2);
        String sent = "POST /api/push/register | cb_session=s1 | application/json | ";
        assertTrue(requests.get(0).startsWith(sent));
        JSONObject body = new JSONObject(requests.get(0).substring(sent.length()));
        assertEquals("android", body.getString("platform"));
        assertFalse(body.getString("token").isEmpty());
        // Both requests carry the same token, cookie and body.
        assertEquals(requests.get(0), requests.get(1));
    }

    private void push(String id) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("id", id).putExtra("body", "hola").putExtra("chat_alias", "ana");
        // startCommand hands the intent to FirebaseMessagingService, which passes its extras to
        // onMessageReceived as the data map.
        Robolectric.buildService(PushService.class, message).create().startCommand(0, 1);
    }

    @Test public void showsAPushUnderItsIdUntilItIsResolved() throws Exception {
        launch();
        push("m1");
        // The notification id is the message id's hashCode, and a message with no title is shown
        // as "Nubexa".
        Notification shown = notifications().getNotification("m1".hashCode());
        assertEquals("Nubexa", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ana", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("chat_alias"));
        page("clearNotification", "m1");
        assertEquals(0, notifications().size());
        // clearNotification marked "m1" as resolved, so the same push is no longer shown.
        push("m1");
        assertEquals(0, notifications().size());
    }

    @Test public void locksTheAppOnlyAfterASuccessfulPrompt() throws Exception {
        launch();
        biometrics().setCanAuthenticate(true);
        assertEquals(true, page("isAppLockAvailable"));
        page("setAppLockEnabled", true);
        idle();
        // Enabling waits for a successful prompt, so the flag is still off right after the call.
        assertEquals(false, page("isAppLockEnabled"));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertEquals(true, page("isAppLockEnabled"));
        assertEquals("window.JalriNiaAppLockChanged&&window.JalriNiaAppLockChanged(true,\"Bloqueo activado correctamente\");", script());
        controller.pause().resume();
        // After pause and resume the WebView is hidden once 180 ms have passed, until the unlock
        // prompt succeeds.
        idleFor(180);
        assertEquals(View.INVISIBLE, web.getVisibility());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test public void appLockRulesForNoAuthenticatorAFailedUnlockAndDisabling() throws Exception {
        String changed = "window.JalriNiaAppLockChanged&&window.JalriNiaAppLockChanged(false,\"%s\");";
        launch();
        biometrics().setCanAuthenticate(false);
        page("setAppLockEnabled", true);
        idle();
        // Without an enrolled authenticator the lock stays off, the page is told why and no prompt
        // is opened.
        assertEquals(String.format(changed, "Configura una huella, rostro, PIN o clave en tu Samsung"), script());
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        biometrics().setCanAuthenticate(true);
        // Turns the lock on directly in preferences, skipping the enabling prompt, so the next
        // resume asks to unlock.
        activity.getSharedPreferences("jalrinia_security", Activity.MODE_PRIVATE).edit().putBoolean("app_lock_enabled", true).commit();
        controller.pause().resume();
        idleFor(180);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "no");
        idle();
        assertEquals(View.INVISIBLE, web.getVisibility());
        // A cancelled unlock keeps the page hidden and shows the locked dialog.
        assertEquals("Nubexa está bloqueado", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        page("setAppLockEnabled", false);
        idle();
        assertEquals(String.format(changed, "Bloqueo desactivado"), script());
        // Turning the lock off also closes the pending unlock prompt.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertEquals(false, page("isAppLockEnabled"));
    }

    @Test public void backGoesToThePageThenToHistory() {
        launch();
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals("window.JalriNiaBack ? (window.JalriNiaBack(), 'handled') : 'browser'", script());
        // The callback gets a JSON string, quotes included; "handled" means the page dealt with
        // back, so the WebView does not go back.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"handled\"");
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        activity.onBackPressed();
        // "browser" makes the activity call goBack on the WebView.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"browser\"");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test public void keepsStateDiscardsRecordingAndStopsWorkers() throws Exception {
        grant(Manifest.permission.RECORD_AUDIO);
        launch();
        shadowOf(web).pushEntryToHistory(HOME + "chats/ana");
        File note = record("ana", 200);
        controller.pause();
        idle();
        // Pausing during a recording cancels it, tells the page and deletes the file.
        assertEquals("window.JalriNiaNativeVoiceCancelled&&window.JalriNiaNativeVoiceCancelled();", script());
        assertFalse(note.exists());
        controller.resume().recreate();
        attach();
        // The recreated activity reloads the last history entry instead of the home page.
        assertEquals(HOME + "chats/ana", shadowOf(web).getLastLoadedUrl());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
        // Destroying the activity destroys the WebView and shuts down all three worker executors.
        for (String worker : new String[] {"voiceExecutor", "shareExecutor", "prefetchExecutor"}) assertTrue(((ExecutorService) field(worker)).isShutdown());
    }
}
