/*
 * Robolectric tests of NativeAvailabilityActivity, a driver's month-by-month calendar of day
 * statuses. It opens from the bridge's openAvailability and from a portal link to
 * #my-availability. It shows per-status counts, moves between months, and saves each day's next
 * status when tapped. Booked days stay as they are, and a failed save keeps the day as it was.
 * setUp signs in a driver, and onServer reads a day's stored status through Api, so each screen
 * result can be checked against the server.
 */
package uk.lornenia.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;
import android.webkit.WebView;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import uk.lornenia.stub.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class NativeAvailabilityTest {
    /**
     * Fixed when the test is made; every date is taken within this month or next to it.
     */
    private final YearMonth now = YearMonth.now();
    private AppState state;

    @Before public void setUp() throws Exception { Host.fresh(); state = Host.signIn(PortalStub.DRIVER); }

    private static NativeAvailabilityActivity open(Intent intent) {
        return Robolectric.buildActivity(NativeAvailabilityActivity.class, intent).setup().get();
    }

    private static NativeAvailabilityActivity open() {
        return open(new Intent(Host.context(), NativeAvailabilityActivity.class));
    }

    private static String day(LocalDate date) {
        // The label is the short weekday, the day number and the short month in UK form, then " ·
        // ", which is followed on screen by the day's status.
        return date.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.UK)) + " · ";
    }

    private String onServer(LocalDate date) throws Exception {
        // The month in the query is YearMonth's yyyy-MM text.
        JSONArray days = Api.get(state.apiBase() + "/availability?month=" + now, state.sessionToken(), state.deviceId()).getJSONArray("days");
        // The days array is in day order, so day N sits at index N-1.
        return days.getJSONObject(date.getDayOfMonth() - 1).getString("status");
    }

    @Test public void opensFromBridgeAndLinkOnThisMonthAndMovesBetweenMonths() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idleUntil(() -> Host.webView(main) != null);
        WebView web = Host.webView(main);
        ((MainActivity.PortalBridge) shadowOf(web).getJavascriptInterface("LorneNiaAndroid")).openAvailability();
        // The bridge call launches the calendar activity.
        assertEquals(NativeAvailabilityActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // true means the app handles the hub link itself, and that launch is the next started
        // activity, which is opened next.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PortalStub.HUB_URL + "#my-availability"));
        NativeAvailabilityActivity screen = open(shadowOf(main).getNextStartedActivity());

        // The seeded month holds 4+1+2+2+1 = 10 set days, so a 30-day month shows Unknown 20.
        Host.idleUntilShows(screen, "Available 4 · Unavailable 1 · Holiday 2\nBooked LorneNia 2 · Booked external 1 · Unknown " + (now.lengthOfMonth() - 10));
        String shown = Host.screen(screen);
        assertTrue(shown, shown.contains(now.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.UK))) && shown.contains(day(now.atDay(10)) + "Booked LorneNia"));
        Host.tap(screen, "Next ›");
        // The next month has its own data, with day 3 available.
        Host.idleUntilShows(screen, "[button] " + day(now.plusMonths(1).atDay(3)) + "Available");
        Host.tap(screen, "‹ Previous");
        // Two steps back reach the previous month, which has nothing set, so every count is 0 and
        // all its days are Unknown.
        Host.tap(screen, "‹ Previous");
        Host.idleUntilShows(screen, "Available 0 · Unavailable 0 · Holiday 0\nBooked LorneNia 0 · Booked external 0 · Unknown " + now.minusMonths(1).lengthOfMonth());
    }

    @Test public void tappingADaySavesTheNextStatus() throws Exception {
        NativeAvailabilityActivity screen = open();
        LocalDate available = now.atDay(3), holiday = now.atDay(24), unknown = now.atDay(1);
        Host.idleUntilShows(screen, day(available) + "Available");
        // Each tap moves a day to its next status: available becomes unavailable, while holiday
        // and unknown become available.
        Host.tap(screen, day(available));
        Host.idleUntilShows(screen, day(available) + "Unavailable");
        Host.tap(screen, day(holiday));
        Host.idleUntilShows(screen, day(holiday) + "Available");
        Host.tap(screen, day(unknown));
        Host.idleUntilShows(screen, day(unknown) + "Available");
        assertEquals("unavailable", onServer(available));
        assertEquals("available", onServer(holiday));
        // A freshly opened screen loads the saved status from the server.
        Host.idleUntilShows(open(), day(available) + "Unavailable");
    }

    @Test public void bookedDayStaysAndFailedSaveKeepsTheDay() throws Exception {
        NativeAvailabilityActivity screen = open();
        LocalDate booked = now.atDay(17), available = now.atDay(3);
        Host.idleUntilShows(screen, day(booked) + "Booked external");
        Host.tap(screen, day(booked));
        // Idles once so that any save from the tap would have run before the check.
        Host.idleUntil(() -> true);
        assertTrue(Host.screen(screen).contains(day(booked) + "Booked external"));
        // A booked external day is unchanged both on screen and on the server.
        assertEquals("booked_external", onServer(booked));

        PortalStub.revoke(PortalStub.DRIVER);
        Host.tap(screen, day(available));
        Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // With access revoked the save fails, and the access message is shown as a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your LorneNia access has stopped"));
        // The failed tap leaves the day's old status on screen.
        assertTrue(Host.screen(screen).contains(day(available) + "Available"));
    }
}
