/*
 * Checks that activating the app from an ops deep link creates the four notification channels. It
 * also checks that the push token the app stores matches the one the portal stub received.
 */
package uk.lornenia.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.lornenia.stub.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Before public void setUp() { Host.fresh(); }

    @Test public void channelsExistAndTheServerGetsTheToken() {
        shadowOf((Application) Host.context()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The link carries the stub's activation code and host as query parameters.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("lornenia://activate?code=" + PortalStub.ACTIVATE_OPS + "&server=" + PortalStub.HOST));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        Set<String> channels = shadowOf(a.getSystemService(NotificationManager.class)).getNotificationChannels()
                .stream().map(NotificationChannel::getId).collect(Collectors.toSet());
        // Set equality ignores order but fails on any missing or extra channel ID.
        assertEquals(Set.of("lornenia_jobs", "lornenia_finance", "lornenia_chat", "lornenia_updates"), channels);

        AppState state = new AppState(a);
        // An empty token means nothing is registered yet, so the test idles until registration has
        // finished.
        Host.idleUntil(() -> !state.registeredPushToken().isEmpty());
        assertEquals(state.registeredPushToken(), PortalStub.pushToken(PortalStub.OPS));
    }
}
