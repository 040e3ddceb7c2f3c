/*
 * Checks the protected document viewers against the portal stub. The portal's download listener
 * and bridge calls start SecurePdfActivity or SecureImageActivity with the document URL. The
 * viewer downloads into a "secure-" file in the cache, and that file is gone once the viewer is
 * destroyed. A refused or wrong-type reply shows an error with Retry, and Retry downloads again
 * after the cookie is restored.
 */
package uk.lornenia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import uk.lornenia.stub.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class SecureViewerTest {
    @Before public void setUp() { Host.fresh(); }

    /** The portal's browser session cookie for the signed-in phone. */
    private static void cookie() {
        // The cookie value comes from the stub, derived from the session token stored at sign-in.
        // It is set for the portal origin, and without it the download is refused.
        CookieManager.getInstance().setCookie("https://portal.example", PortalStub.portalCookie(new AppState(Host.context()).sessionToken()));
    }

    /** A signed-in owner's portal with its browser cookie. */
    private static MainActivity portal() throws Exception {
        Host.signIn(PortalStub.OWNER);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        cookie();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The portal WebView may appear after setup returns, so the test waits for it before using
        // its bridge.
        Host.idleUntil(() -> Host.webView(main) != null);
        return main;
    }

    private static MainActivity.PortalBridge bridge(MainActivity main) {
        return (MainActivity.PortalBridge) shadowOf(Host.webView(main)).getJavascriptInterface("LorneNiaAndroid");
    }

    private static Intent pdf(String url) {
        return new Intent(Host.context(), SecurePdfActivity.class).putExtra("secure_pdf_url", url).putExtra("secure_pdf_title", "Manifest");
    }

    /** Waits until the viewer has finished downloading. */
    private static <T extends Activity> T settled(ActivityController<T> controller) {
        T activity = controller.setup().get();
        Host.idleUntil(() -> !Host.screen(activity).contains("Opening protected"));
        return activity;
    }

    private static File[] cached() {
        // Only names starting with "secure-" count, so other cache files do not change the counts.
        return Host.context().getCacheDir().listFiles((dir, name) -> name.startsWith("secure-"));
    }

    private static ImageView image(View view) {
        // Depth-first search that returns the first ImageView, or null when the tree has none. The
        // loop condition rechecks for a ViewGroup, so a plain view skips the loop.
        if (view instanceof ImageView) return (ImageView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ImageView found = image(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The download listener and openSecurePdf open the viewer, which downloads the PDF into its cache. */
    @Test public void opensProtectedPdfFromPortal() throws Exception {
        MainActivity main = portal();
        WebView web = Host.webView(main);
        String url = PortalStub.evidenceUrl("manifest-5101");
        // The next started activity is read with no idling, so the download listener starts the
        // viewer right away.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "ua", "attachment", "application/pdf", 0);
        Intent listened = shadowOf(main).getNextStartedActivity();
        assertEquals(SecurePdfActivity.class.getName(), listened.getComponent().getClassName());
        assertEquals(url, listened.getStringExtra("secure_pdf_url"));
        assertEquals(web.getSettings().getUserAgentString(), listened.getStringExtra("secure_pdf_browser_ua"));
        assertTrue(listened.hasExtra("secure_pdf_return_to_portal"));
        bridge(main).openSecurePdf(url, "Manifest");
        // Unlike the listener, the bridge call's start is awaited by idling.
        Host.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(url, opened.getStringExtra("secure_pdf_url"));
        assertEquals("Manifest", opened.getStringExtra("secure_pdf_title"));

        ActivityController<SecurePdfActivity> viewer = Robolectric.buildActivity(SecurePdfActivity.class, opened);
        String screen = Host.screen(settled(viewer));
        assertTrue(screen, screen.contains("Manifest") && !screen.contains("HTTP") && !screen.contains("did not send"));
        assertEquals(1, cached().length);
        // ISO-8859-1 maps each byte to one char, so the first four characters are the first four
        // bytes: the PDF file header.
        assertEquals("%PDF", new String(Files.readAllBytes(cached()[0].toPath()), "ISO-8859-1").substring(0, 4));
        Host.tap(viewer.get(), "‹");
        // The back arrow finishes the viewer, but the cached file is checked only after destroy,
        // where it must be gone.
        assertTrue(viewer.get().isFinishing());
        viewer.destroy();
        assertEquals(0, cached().length);
    }

    /** openSecureImage opens the viewer, which shows the decoded image under its title. */
    @Test public void opensProtectedImage() throws Exception {
        MainActivity main = portal();
        bridge(main).openSecureImage(PortalStub.evidenceUrl("eod-5101"), "Proof of delivery");
        Host.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SecureImageActivity.class.getName(), opened.getComponent().getClassName());
        SecureImageActivity viewer = settled(Robolectric.buildActivity(SecureImageActivity.class, opened));
        assertTrue(Host.screen(viewer), Host.screen(viewer).startsWith("[button] ‹\nProof of delivery\n"));
        ImageView shown = image(viewer.getWindow().getDecorView());
        // A positive intrinsic width shows the downloaded bytes were decoded into an image.
        assertTrue(shown.getDrawable().getIntrinsicWidth() > 0);
    }

    /** A refused download or a reply that is not a PDF shows the error and Retry; Retry downloads again. */
    @Test public void refusedOrNotPdfShowsErrorAndRetry() throws Exception {
        Host.signIn(PortalStub.OWNER);
        // With no cookie the stub answers HTTP 403 and nothing is cached.
        CookieManager.getInstance().removeAllCookies(null);
        SecurePdfActivity refused = settled(Robolectric.buildActivity(SecurePdfActivity.class, pdf(PortalStub.evidenceUrl("manifest-5101"))));
        assertTrue(Host.screen(refused), Host.screen(refused).contains("HTTP 403") && Host.screen(refused).contains("[button] Retry"));
        assertEquals(0, cached().length);
        // Restoring the cookie before Retry lets the second download succeed on the same activity.
        cookie();
        Host.tap(refused, "Retry");
        Host.idleUntil(() -> !Host.screen(refused).contains("Opening protected"));
        assertFalse(Host.screen(refused), Host.screen(refused).contains("HTTP 403"));
        assertEquals(1, cached().length);

        // eod-5101 is the image used in opensProtectedImage, so the PDF viewer gets a reply that
        // is not a PDF.
        SecurePdfActivity notPdf = settled(Robolectric.buildActivity(SecurePdfActivity.class, pdf(PortalStub.evidenceUrl("eod-5101"))));
        assertTrue(Host.screen(notPdf), Host.screen(notPdf).contains("The portal did not send a PDF.\n[button] Retry"));
    }
}
