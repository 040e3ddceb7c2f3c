package uk.lornenia.mobile;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import uk.lornenia.stub.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    private AppState state;

    @Before public void setUp() throws Exception {
        Host.fresh();
        state = Host.signIn(PortalStub.OWNER);
        shadowOf((Application) Host.context()).grantPermissions(POST_NOTIFICATIONS);
    }

    /** The stored portal_url opens with the bridge and /me refreshes it; a safe deep link opens instead, another host does not. */
    @Test public void portalOpensAndMeRefreshes() {
        String portal = state.portalUrl();
        state.updatePortal("https://portal.example/?stale=1", "STALE", "Stale Name");
        MainActivity app = open(new Intent());
        WebView web = Host.webView(app);
        assertEquals("https://portal.example/?stale=1", shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("LorneNiaAndroid"));
        Host.idleUntil(() -> portal.equals(state.portalUrl()));
        assertEquals("OWNER", state.role());
        assertEquals("Olivia Owner", state.name());
        String job = portal + "#job-5101";
        assertEquals(job, shadowOf(Host.webView(open(new Intent().putExtra("deep_link", job)))).getLastLoadedUrl());
        MainActivity other = open(new Intent().putExtra("deep_link", "https://elsewhere.example/"));
        assertEquals(portal, shadowOf(Host.webView(other)).getLastLoadedUrl());
    }

    /** A revoked session stops access, clears the stored session and stops journey tracking. */
    @Test public void revokedSessionStopsAccess() {
        PortalStub.revoke(PortalStub.OWNER);
        MainActivity app = open(new Intent());
        Host.idleUntilShows(app, "LorneNia access stopped");
        assertFalse(state.active());
        assertEquals(JourneyTrackingService.class.getName(),
                shadowOf(app.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * The chat and 🔔 badges show the unread counts (the seeded owner has 4 unread chat messages
     * and 2 unread events); an event opened through its deep link (evt-101) is marked read.
     */
    @Test public void badgesAndEventReadThroughDeepLink() throws Exception {
        String link = state.portalUrl() + "#job-5101";
        MainActivity app = open(new Intent().putExtra("deep_link", link).putExtra("event_id", "evt-101"));
        WebView web = Host.webView(app);
        awaitScript(web, "lm-native-chat-badge');", "n.textContent='4'");
        awaitScript(web, "lm-native-events-badge');", "n.textContent='2'");
        shadowOf(web).getWebViewClient().onPageFinished(web, link);
        awaitScript(web, "lm-native-events-badge');", "n.textContent='1'");
        assertTrue(PortalStub.eventRead("evt-101"));
    }

    private MainActivity open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent.setClass(Host.context(), MainActivity.class)).setup().get();
    }

    /**
     * Runs the main looper a task at a time, noting each script given to the page from now on, until one
     * holds all parts; when nothing comes for a second it lets the 30 s badge poll run again.
     */
    private static void awaitScript(WebView web, String... parts) throws Exception {
        List<String> seen = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 15000, quietSince = System.currentTimeMillis();
        while (seen.stream().noneMatch(script -> List.of(parts).stream().allMatch(script::contains))) {
            assertTrue("No script with " + List.of(parts) + " in " + seen, System.currentTimeMillis() < end);
            if (!looper.isIdle()) {
                looper.runOneTask();
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 1000) {
                looper.idleFor(Duration.ofSeconds(31));
                quietSince = System.currentTimeMillis();
            } else {
                Thread.sleep(5);
            }
            String script = String.valueOf(shadowOf(web).getLastEvaluatedJavascript());
            if (seen.isEmpty() || !script.equals(seen.get(seen.size() - 1))) seen.add(script);
        }
    }
}
