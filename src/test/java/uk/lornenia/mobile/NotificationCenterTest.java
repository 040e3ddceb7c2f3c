/*
 * Robolectric tests of NotificationCenterActivity, the owner's event list behind the portal's 🔔
 * button. openList signs in, opens MainActivity, and calls the bridge's openEvents. It then builds
 * the list from the intent that call started. The tests check the newest-first order and the ●
 * unread marks, and that tapping an event returns its deep link to MainActivity and marks it read,
 * so the events badge drops from 2 to 1. A failed load must show the access message with Retry.
 */
package uk.lornenia.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import uk.lornenia.stub.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {
    @Before public void setUp() { Host.fresh(); }

    /** The owner's portal, then the 🔔 button as the page calls it. */
    private NotificationCenterActivity openList(ActivityController<MainActivity> main) throws Exception {
        Host.signIn(PortalStub.OWNER);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The controller comes in unbuilt, so sign-in and the permission are in place before
        // MainActivity starts, and the caller keeps it for newIntent later.
        main.setup();
        Host.idleUntil(() -> Host.webView(main.get()) != null);
        ((MainActivity.PortalBridge) shadowOf(Host.webView(main.get())).getJavascriptInterface("LorneNiaAndroid")).openEvents();
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        // Pauses the portal, as it would be once the list is on top.
        main.pause();
        assertEquals(NotificationCenterActivity.class.getName(), started.getComponent().getClassName());
        NotificationCenterActivity list = Robolectric.buildActivity(NotificationCenterActivity.class, started).setup().get();
        Host.idleUntilShows(list, "Weekly summary ready");
        return list;
    }

    @Test public void bellListsEventsNewestFirstWithUnreadMarks() throws Exception {
        String screen = Host.screen(openList(Robolectric.buildActivity(MainActivity.class)));
        // Unread events begin with ●; read ones begin at a line start with no mark.
        int started = screen.indexOf("● Job 5101 started"), paid = screen.indexOf("\nInvoice 77 paid"),
                availability = screen.indexOf("● Availability updated"), summary = screen.indexOf("\nWeekly summary ready");
        // Rising positions prove the newest-first order, and 0 < started proves the first one was
        // found.
        assertTrue(screen, 0 < started && started < paid && paid < availability && availability < summary);
    }

    @Test public void tappingAnEventOpensItsLinkMarksItReadAndLowersTheBadge() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        NotificationCenterActivity list = openList(main);
        Host.tap(list, "● Job 5101 started");
        Intent back = shadowOf(list).getNextStartedActivity();
        // The list finishes itself after the tap.
        assertTrue(list.isFinishing());
        assertEquals(PortalStub.CONTROL_URL + "#job-5101", back.getStringExtra("deep_link"));
        // CLEAR_TOP with SINGLE_TOP brings the existing MainActivity back and does not start
        // another.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());

        // The deep link is handed to the same MainActivity through newIntent.
        main.newIntent(back).resume();
        WebView web = Host.webView(main.get());
        assertEquals(PortalStub.CONTROL_URL + "#job-5101", shadowOf(web).getLastLoadedUrl());
        // Before the page finishes, the badge still counts 2 unread.
        Host.idleUntil(() -> badge(web).contains("n.textContent='2'"));
        // Finishing the linked page marks evt-101 read, and the badge becomes 1.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        Host.idleUntil(() -> PortalStub.eventRead("evt-101") && badge(web).contains("n.textContent='1'"));
    }

    @Test public void failedLoadShowsTheMessageWithRetry() throws Exception {
        Host.signIn(PortalStub.OWNER);
        // Access is revoked before the list opens, so its first load fails.
        PortalStub.revoke(PortalStub.OWNER);
        NotificationCenterActivity list = Robolectric.buildActivity(NotificationCenterActivity.class).setup().get();
        Host.idleUntilShows(list, "Your LorneNia access has stopped");
        assertTrue(Host.screen(list).contains("[button] Retry"));
    }

    private static String badge(WebView web) {
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // Returns the last script only when it is the events badge update, else an empty string,
        // so contains checks on it fail.
        return js != null && js.contains("lm-native-events-badge") ? js : "";
    }
}
