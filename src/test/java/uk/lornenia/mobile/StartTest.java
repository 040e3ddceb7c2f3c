/*
 * Checks the first screen on a phone with no session. It shows the sign-in form when online and an
 * offline home when not, and that home leads to sign-in once the phone is back online.
 */
package uk.lornenia.mobile;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before public void setUp() { Host.fresh(); }

    /** A new phone online opens the sign-in screen; offline it opens the offline home, which leads to sign-in once online. */
    @Test public void startsAtSignInOnlineAndOfflineHomeOffline() {
        MainActivity online = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.screen(online), Host.screen(online).contains("[button] Open Owner Cabinet"));
        // Going offline before the second activity is built makes that activity start offline.
        Host.online(false);
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        String screen = Host.screen(offline);
        assertTrue(screen, screen.contains("You're offline") && screen.contains("[button] Continue to sign in"));
        Host.online(true);
        // The same offline activity switches to the form once online, without being rebuilt.
        Host.tap(offline, "Continue to sign in");
        assertTrue(Host.screen(offline).contains("[button] Open Owner Cabinet"));
    }
}
