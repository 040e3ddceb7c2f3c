/*
 * Robolectric tests of the portal bridge's shareJobEvidence call, which takes a job's two evidence
 * files and shares them from a signed-in driver's MainActivity. One test checks the chooser
 * intent, the downloaded file bytes, and a direct send to an app that accepts several files. The
 * others check the toast shown when the download fails without the portal cookie, and the toast
 * shown when a pair of URLs is refused. portal builds the activity and waits for its WebView.
 * share invokes the bridge method by reflection, and started waits for the next launched activity
 * and consumes it.
 */
package uk.lornenia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.PowerManager;
import android.webkit.CookieManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import uk.lornenia.stub.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class JobEvidenceShareTest {
    /**
     * Every share passes EOD as its second file; only the first URL varies.
     */
    private static final String MANIFEST = PortalStub.evidenceUrl("manifest-5101"), EOD = PortalStub.evidenceUrl("eod-5101");

    @Before public void setUp() { Host.fresh(); }

    @Test public void sharesBothFilesOfAJob() throws Exception {
        MainActivity activity = portal(true);
        share(activity, MANIFEST);
        Intent chooser = started(activity);
        // With no app registered for multi-file sends, the files go out through the system
        // chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent files = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("*/*", files.getType());
        assertEquals("Job 5101", files.getStringExtra(Intent.EXTRA_TEXT));
        // The read grant and the two ClipData items let the receiving app open both cached files.
        assertTrue((files.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(2, files.getClipData().getItemCount());
        List<Uri> uris = files.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        // The files are read as ISO-8859-1 so each byte maps to one char: the manifest begins with
        // the PDF signature and the EOD with the JPEG start bytes FF D8.
        assertTrue(saved(activity, uris.get(0)).startsWith("%PDF"));
        assertTrue(saved(activity, uris.get(1)).startsWith("\u00FF\u00D8"));

        ComponentName whatsApp = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
        var packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(whatsApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE, "*/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(whatsApp, filter);
        share(activity, MANIFEST);
        // With a matching app installed, the share goes straight to that package and no chooser is
        // used.
        assertEquals("com.whatsapp", started(activity).getPackage());
    }

    @Test public void failedDownloadAsksToTryAgain() throws Exception {
        // Without the portal cookie the download fails.
        share(portal(false), MANIFEST);
        // The download runs in the background, so the test waits for the toast.
        Host.idleUntil(() -> "Could not attach both files. Tap to try again.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void refusesSameOrNonPrivateEvidence() throws Exception {
        MainActivity activity = portal(true);
        // The three first URLs are the same file as the second, the manifest over plain http, and
        // an evidence URL with no id. All three get the preparation message, not the download one.
        for (String first : new String[] {EOD, MANIFEST.replace("https:", "http:"), "https://portal.example/?lmdh_driver_private_evidence="}) {
            // Clears the earlier toast so each case is judged by its own.
            ShadowToast.reset();
            share(activity, first);
            assertEquals("Could not prepare both job files.", ShadowToast.getTextOfLatestToast());
        }
    }

    /** A signed-in driver's portal, with or without the portal's browser cookie. */
    private static MainActivity portal(boolean cookie) throws Exception {
        AppState state = Host.signIn(PortalStub.DRIVER);
        Application app = (Application) Host.context();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // The cookie is set for the portal origin before the activity starts.
        if (cookie) CookieManager.getInstance().setCookie("https://portal.example", PortalStub.portalCookie(state.sessionToken()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The WebView appears after setup, so the test waits for it before looking up the bridge.
        Host.idleUntil(() -> Host.webView(activity) != null);
        return activity;
    }

    /** The portal page's bridge call: this file, then the job's EOD. */
    private static void share(MainActivity activity, String first) throws Exception {
        Object bridge = shadowOf(Host.webView(activity)).getJavascriptInterface("LorneNiaAndroid");
        // The bridge's exact five-string signature is looked up by name.
        var method = bridge.getClass().getMethod("shareJobEvidence", String.class, String.class, String.class, String.class, String.class);
        // setAccessible lets the call work even when the bridge class is not public.
        method.setAccessible(true);
        method.invoke(bridge, first, "Manifest 5101.pdf", EOD, "EOD 5101.jpg", "Job 5101");
    }

    private static String saved(MainActivity activity, Uri uri) throws Exception {
        // The shared URI's last path segment names the file under the cache's updates folder.
        return Files.readString(new File(activity.getCacheDir(), "updates/" + uri.getLastPathSegment()).toPath(), StandardCharsets.ISO_8859_1);
    }

    private static Intent started(MainActivity activity) {
        // peek leaves the intent in place while waiting; getNext then consumes it, so a second
        // share is read fresh.
        Host.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }
}
