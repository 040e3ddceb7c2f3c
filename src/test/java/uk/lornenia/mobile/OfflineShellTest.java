/*
 * Robolectric tests of MainActivity opened offline. The WebView then loads a local offline index,
 * which shouldInterceptRequest serves with its CSS, script and manifest under a reserved path, and
 * an "Open LorneNia online" button sits above it. Once back online, the portal returns either
 * through that button or when the page's reconnect event is followed by navigation to the
 * launcher. A stored portal with no launcher shows the offline home text. ScriptLog records every
 * script sent to the WebView, because the Robolectric shadow keeps only the last one.
 */
package uk.lornenia.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import uk.lornenia.stub.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class OfflineShellTest {
    private AppState state;

    @Before public void setUp() throws Exception {
        Host.fresh();
        state = Host.signIn(PortalStub.OWNER);
        // Grants notifications so MainActivity can open with the owner signed in.
        shadowOf((Application) Host.context()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test public void openedOfflineShowsOfflineWork() throws Exception {
        MainActivity activity = openOffline();
        WebView web = Host.webView(activity);
        String index = shadowOf(web).getLastLoadedUrl();
        // The screen starts with the online button, then the WebView showing the offline index.
        assertTrue(Host.screen(activity).startsWith("[button] Open LorneNia online\n[web] " + index));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The index is fetched as a main-frame request and comes from the app, not the network.
        String page = read(client.shouldInterceptRequest(web, request(index, true)));
        assertTrue(page.contains("LorneNia is offline"));
        for (String file : new String[] {"offline.css", "offline.js", "manifest.webmanifest"}) {
            assertTrue(page.contains("\"" + file + "\""));
            String asset = "https://portal.example/__lornenia_native_offline__/" + file;
            // Each file the page names is served non-empty under the reserved path.
            assertFalse(read(client.shouldInterceptRequest(web, request(asset, false))).isEmpty());
        }
    }

    /**
     * Installs ScriptLog for this test only, so every evaluated script is kept.
     */
    @Config(shadows = ScriptLog.class)
    @Test public void backOnlineBringsThePortalBack() throws Exception {
        MainActivity tapped = openOffline();
        Host.online(true);
        Host.tap(tapped, "Open LorneNia online");
        // Tapping the button once online loads the portal and removes the button.
        assertOnline(tapped);

        Host.online(false);
        MainActivity page = openOffline();
        WebView web = Host.webView(page);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Finishing the offline page starts the app's handling of it, so going online is noticed.
        client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        Host.online(true);
        List<String> scripts = ((ScriptLog) Shadow.extract(web)).scripts;
        // The activity sends the reconnect event to the page once the network is back.
        Host.idleUntil(() -> scripts.stream().anyMatch(script -> script.contains("'lornenia:offline-reconnect'")));
        // offline.js then navigates to the online launcher.
        assertTrue(client.shouldOverrideUrlLoading(web, request(state.portalUrl(), true)));
        // Overriding the launcher URL loads the portal, so the page returns to its online state.
        assertOnline(page);
    }

    @Test public void noLauncherOpensOfflineHome() throws Exception {
        state.updatePortal("https://portal.example/owner-cabinet/", "", "");
        // With this stored portal, the offline page shows its home text.
        Host.idleUntilShows(openOffline(), "You're offline");
    }

    /** Keeps every script given to a WebView: Robolectric's own shadow keeps only the last. */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        /**
         * Every script in call order, kept per shadowed WebView.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calls super after recording, so the shadow's last-script and callback handling still
            // work.
            super.evaluateJavascript(script, callback);
        }
    }

    private static MainActivity openOffline() {
        // Offline is set before the activity is built, so its first load takes the offline path.
        Host.online(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    private void assertOnline(MainActivity activity) {
        // The online load is the stored portal URL with &lmdh_confirm_device=webview appended.
        Host.idleUntilShows(activity, "[web] " + state.portalUrl() + "&lmdh_confirm_device=webview");
        assertFalse(Host.screen(activity).contains("Open LorneNia online"));
    }

    private static String read(WebResourceResponse response) throws Exception {
        // Reads the whole response body as UTF-8 text.
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // A minimal GET request for the client callbacks; it has no redirect, no gesture and null
        // headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
