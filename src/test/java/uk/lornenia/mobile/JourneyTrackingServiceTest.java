/*
 * Robolectric tests of JourneyTrackingService, which tracks a driver's journey for a job. A
 * journey starts through the portal bridge's startJourney, and the service runs in the foreground
 * with an ongoing notification on the jobs channel, posting each GPS fix to the stub server. The
 * portal's injected script calls stopJourney when the job is marked arrived or problem. The
 * service also stops itself after a long run, on revoked access, and when the server has ended the
 * journey. Without the location permission nothing starts. The helpers portal, start and fix build
 * the portal, the service and a single location fix.
 */
package uk.lornenia.mobile;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import uk.lornenia.stub.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class JourneyTrackingServiceTest {
    private final Application app = (Application) Host.context();

    @Before public void setUp() { Host.fresh(); }

    @Test
    public void onMyWayTracksTheJobInTheForeground() throws Exception {
        // The bridge only asks for the service; the test then builds it from the captured intent
        // and runs create and startCommand itself.
        portalBridge().startJourney("5101");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(JourneyTrackingService.class.getName(), started.getComponent().getClassName());
        JourneyTrackingService service = Robolectric.buildService(JourneyTrackingService.class, started).create().startCommand(0, 1).get();
        Notification note = shadowOf(service).getLastForegroundNotification();
        assertEquals(PushSupport.CHANNEL_JOBS, note.getChannelId());
        assertTrue(note.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("5101"));
        // FLAG_ONGOING_EVENT keeps the tracking notification from being swiped away.
        assertTrue((note.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        fix();
        // The fix reaches the server as "lat,lng", here 51.5 and -0.125.
        Host.idleUntil(() -> PortalStub.journeyFixes("5101").contains("51.5,-0.125"));
        // An accepted fix on a live journey leaves the service running.
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void arrivedOrProblemStopsTracking() throws Exception {
        MainActivity activity = portal();
        WebView web = Host.webView(activity);
        // Finishing the page makes the activity inject its script, which is then read back.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        String script = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(script.contains("if(r.value==='arrived'||r.value==='problem'){LorneNiaAndroid.stopJourney(a.value);}"));
        ((MainActivity.PortalBridge) shadowOf(web).getJavascriptInterface("LorneNiaAndroid")).stopJourney("5101");
        // stopJourney stops the service from outside through stopService.
        assertEquals(JourneyTrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void stopsItselfOnRevokedAccessEndedJourneyAndTimeout() throws Exception {
        Host.signIn(PortalStub.DRIVER);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        ServiceController<JourneyTrackingService> timed = start();
        // Idling the main looper advances its clock, so 3 hours pass with the service still
        // running.
        ShadowLooper.idleMainLooper(3, TimeUnit.HOURS);
        assertFalse(shadowOf(timed.get()).isStoppedBySelf());
        ShadowLooper.idleMainLooper(2, TimeUnit.HOURS);
        // By 5 hours the service has stopped itself, so its time limit lies between 3 and 5 hours.
        assertTrue(shadowOf(timed.get()).isStoppedBySelf());
        timed.destroy();
        // Destroying the service removes its foreground state and all of its location listeners.
        assertTrue(shadowOf(timed.get()).isForegroundStopped());
        assertTrue(shadowOf(locations()).getLocationUpdateListeners().isEmpty());

        PortalStub.revoke(PortalStub.DRIVER);
        // With access revoked, the service stops itself once a fix is sent.
        stopsAfterAFix(start());
        // Starts again from Host.fresh with a new sign-in, so only the ended journey is tested.
        Host.fresh();
        Host.signIn(PortalStub.DRIVER);
        PortalStub.endJourney("5101");
        // A journey the server has ended also stops the service after its next fix.
        stopsAfterAFix(start());
    }

    @Test
    public void withoutLocationPermissionNothingStarts() throws Exception {
        MainActivity.PortalBridge bridge = portalBridge();
        // The permission is denied only after the portal opened, so the bridge call itself must
        // check it.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        bridge.startJourney("5101");
        assertNull(shadowOf(app).getNextStartedService());
    }

    private MainActivity.PortalBridge portalBridge() throws Exception {
        return (MainActivity.PortalBridge) shadowOf(Host.webView(portal())).getJavascriptInterface("LorneNiaAndroid");
    }

    /** A signed-in driver with the work permissions granted, on the portal screen. */
    private MainActivity portal() throws Exception {
        Host.signIn(PortalStub.DRIVER);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idleUntil(() -> Host.webView(activity) != null);
        return activity;
    }

    private ServiceController<JourneyTrackingService> start() {
        // Builds from the service's own startIntent for job 5101, with start flags 0 and start id
        // 1.
        return Robolectric.buildService(JourneyTrackingService.class, JourneyTrackingService.startIntent(app, 5101)).create().startCommand(0, 1);
    }

    private void stopsAfterAFix(ServiceController<JourneyTrackingService> service) {
        fix();
        Host.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        // The service is destroyed so its listener cannot take the next service's fix.
        service.destroy();
    }

    private LocationManager locations() {
        return app.getSystemService(LocationManager.class);
    }

    /** One GPS fix (the service asks for them 10 s apart, so one per service). */
    private void fix() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(51.5);
        location.setLongitude(-0.125);
        location.setAccuracy(8f);
        // The fix is stamped with the current time, with an 8 m accuracy.
        location.setTime(System.currentTimeMillis());
        shadowOf(locations()).simulateLocation(location);
    }
}
