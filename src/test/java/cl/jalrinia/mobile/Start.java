/*
 * Starts MainActivity under Robolectric with either a launcher intent or a VIEW intent for the uri
 * property, plus an optional chat_alias extra, then prints the last URL loaded by the WebView it
 * finds under the content view.
 */
package cl.jalrinia.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity in its host, Robolectric, as Android does, from the launcher
 * intent or from -Duri=... and -Dchat_alias=..., and prints what its WebView loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        String uri = System.getProperty("uri", "");
        Intent intent = uri.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER) : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (System.getProperty("chat_alias") != null) intent.putExtra("chat_alias", System.getProperty("chat_alias"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The casts assume the activity's layout puts a ViewGroup at the content root and a
        // WebView as its first child; any other layout fails here.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Loaded: " + shadowOf((WebView) root.getChildAt(0)).getLastLoadedUrl());
    }
}
