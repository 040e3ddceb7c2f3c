/*
 * Walks the permission setup list shown after sign-in while setup is unacknowledged: five items
 * for a driver and two for an owner. The answer helper stands in for Android's permission dialog.
 * Pause then resume mimics returning from system settings and redraws the list. Finishing setup
 * loads the portal, whose bridge reopens the privacy screen with channel sound and profile photo
 * buttons.
 */
package uk.lornenia.mobile;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import uk.lornenia.stub.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    @Before public void setUp() { Host.fresh(); }

    /** Driver: five items; each action asks Android or opens its settings screen, and coming back redraws setup. */
    @Test public void driverSetup() throws Exception {
        AppState state = Host.signIn(PortalStub.DRIVER);
        // Clearing the acknowledgement makes MainActivity show setup instead of the portal.
        state.setPermissionSetupAcknowledged(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity app = controller.get();
        // One item already counts as ready before any action.
        Host.idleUntilShows(app, "1 of 5 ready");
        assertEquals(5, items(app));

        Host.tap(app, "Allow");
        // After a denial the test taps Open Settings, which here opens the app's notification
        // settings.
        answer(app, POST_NOTIFICATIONS, false);
        Host.tap(app, "Open Settings");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        // The count is read after pause and resume, as on return from the settings screen.
        controller.pause().resume();
        assertTrue(Host.screen(app).contains("2 of 5 ready"));

        Host.tap(app, "Allow precise location");
        answer(app, ACCESS_FINE_LOCATION, true);
        // A grant through the dialog redraws the count at once, with no resume.
        assertTrue(Host.screen(app).contains("3 of 5 ready"));

        Host.tap(app, "Allow camera");
        answer(app, CAMERA, false);
        Host.tap(app, "Open Settings");
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The details screen opens for this app's own package URI.
        assertEquals("package:uk.lornenia.mobile", details.getDataString());
        shadowOf(app.getApplication()).grantPermissions(CAMERA);
        controller.pause().resume();

        Host.tap(app, "Allow background operation");
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        controller.pause().resume();
        // The battery exemption is set on the PowerManager shadow; after resume all five items
        // count as ready.
        assertTrue(Host.screen(app).contains("5 of 5 ready"));

        Host.tap(app, "Setup complete — Continue to LorneNia");
        // Continuing loads the portal URL held in AppState.
        assertEquals(state.portalUrl(), shadowOf(Host.webView(app)).getLastLoadedUrl());
    }

    /** Owner: two items; from the portal's ⚙ the sound buttons open their channels and the photo button its screen. */
    @Test public void ownerSetupAndPrivacyFromPortal() throws Exception {
        Host.signIn(PortalStub.OWNER).setPermissionSetupAcknowledged(false);
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idleUntilShows(app, "1 of 2 ready");
        assertEquals(2, items(app));
        Host.tap(app, "Allow");
        answer(app, POST_NOTIFICATIONS, true);
        Host.tap(app, "Setup complete — Continue to LorneNia");
        MainActivity.PortalBridge bridge = (MainActivity.PortalBridge)
                shadowOf(Host.webView(app)).getJavascriptInterface("LorneNiaAndroid");
        bridge.openPermissionsPrivacy();
        // Button labels paired with the channel ID each should open; these are the four IDs
        // PushTest expects.
        String[][] sounds = {{"Jobs & confirmations", "lornenia_jobs"}, {"Invoices & payments", "lornenia_finance"},
                {"Chat messages", "lornenia_chat"}, {"General updates", "lornenia_updates"}};
        for (String[] sound : sounds) {
            Host.tap(app, sound[0] + " sound");
            Intent channel = shadowOf(app).getNextStartedActivity();
            assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
            assertEquals(sound[1], channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        }
        Host.tap(app, "Change profile photo");
        assertEquals(ProfilePhotoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static int items(MainActivity app) {
        // Each item shows exactly one of these two status lines, so counting them counts the items
        // whatever their state.
        return (int) Arrays.stream(Host.screen(app).split("\n"))
                .filter(line -> line.equals("Allowed / Available") || line.equals("Permission required")).count();
    }

    /** Android's answer to the last permission request, as the system would give it. */
    private static void answer(MainActivity app, String permission, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        // Fails if the last request was for some other permission.
        assertTrue(Arrays.asList(request.requestedPermissions).contains(permission));
        // Granting in the shadow application first keeps later permission checks in step with the
        // reported result.
        if (granted) shadowOf(app.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission gets the same result, so a request naming several is answered
        // all one way.
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
}
