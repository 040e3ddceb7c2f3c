/*
 * Robolectric tests drive the JavaScript bridge, WebViewClient, WebChromeClient and download
 * listener of a signed-in MainActivity against the portal stub. setUp starts from a fresh host and
 * signs in as the stub's owner. It waits until the activity has a WebView, takes the bridge
 * registered under the LorneNiaAndroid name, and stores the portal cookie for the stub host. Each
 * test calls a bridge or client method and checks the result it leaves: a started intent, a toast,
 * a loaded URL, a log line or bytes written. The helpers next and toast wait through
 * Host.idleUntil rather than checking once.
 */
package uk.lornenia.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import uk.lornenia.stub.PortalStub;

/** The portal page's bridge and WebView clients on a signed-in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * All four fields are rebuilt by setUp for each test.
     */
    private AppState state;
    private MainActivity a;
    private WebView web;
    private MainActivity.PortalBridge bridge;

    @Before public void setUp() throws Exception {
        Host.fresh();
        state = Host.signIn(PortalStub.OWNER);
        shadowOf((Application) Host.context()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // setup() takes the activity through create, start and resume.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The WebView may appear only after the looper runs, so the test waits for it.
        Host.idleUntil(() -> Host.webView(a) != null);
        web = Host.webView(a);
        // This is the object the page calls from JavaScript; the tests call its methods directly.
        bridge = (MainActivity.PortalBridge) shadowOf(web).getJavascriptInterface("LorneNiaAndroid");
        // Puts the signed-in session token in the cookie store, which the download paths read from
        // CookieManager.
        CookieManager.getInstance().setCookie(PortalStub.HOST, PortalStub.portalCookie(state.sessionToken()));
    }

    @Test public void printHandsThePageToPrintManager() {
        // Faking the page finish makes the activity inject its script, which must redirect
        // window.print to the bridge.
        shadowOf(web).getWebViewClient().onPageFinished(web, state.portalUrl());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.print=function(){LorneNiaAndroid.printPage();}"));
        bridge.printPage();
        // This host has no print service: PrintManager.print logs that instead of opening the dialog.
        Host.idleUntil(() -> !ShadowLog.getLogsForTag("PrintManager").isEmpty());
    }

    @Test public void protectedDocumentsSaveToDownloadsLorneNia() {
        // Robolectric's media provider cannot close its file on this JVM, so the two items get streams.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream(), jpg = new ByteArrayOutputStream();
        // These are the URIs of the first and second MediaStore inserts, in save order: PDF first,
        // then JPEG.
        shadowOf(a.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/downloads/1"), pdf);
        shadowOf(a.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/downloads/2"), jpg);
        // Expiry in Unix seconds, ten minutes ahead.
        long exp = System.currentTimeMillis() / 1000 + 600;
        bridge.saveSecureDocument(PortalStub.signedStreamUrl("contract.pdf", exp, false), "Contract", "application/pdf");
        toast("Saved to Downloads/LorneNia: contract.pdf");
        // The second file goes through the download listener, not the bridge, so both entry points
        // are covered.
        shadowOf(web).getDownloadListener().onDownloadStart(PortalStub.signedStreamUrl("licence.jpg", exp, true), "", "", "image/jpeg", 0);
        toast("Saved to Downloads/LorneNia: licence.jpg");
        assertTrue(pdf.toString().startsWith("%PDF"));
        // A JPEG starts with 0xFF; & 0xFF turns the signed byte -1 into 255 for the comparison.
        assertEquals(0xFF, jpg.toByteArray()[0] & 0xFF);
        // Index 1 is the second insert, the JPEG, and it must carry the Downloads/LorneNia
        // relative path.
        assertEquals("Download/LorneNia", shadowOf(a.getContentResolver()).getInsertStatements().get(1)
                .getContentValues().getAsString(MediaStore.Downloads.RELATIVE_PATH));

        // A foreign host is refused even with signature parameters, with the same message as an
        // unsigned portal link.
        bridge.saveSecureDocument("https://elsewhere.example/?lmdh_profile_private_stream=1&stream_sig=ab&stream_exp=" + exp, "", "");
        toast("This is not a valid protected LorneNia download.");
        // The next expected toast has the same text, so without this reset toast() would match the
        // old one at once.
        ShadowToast.reset();
        bridge.saveSecureDocument(PortalStub.HOST + "/?lmdh_profile_private_stream=1&file=badge.png&stream_exp=" + exp, "", "");
        toast("This is not a valid protected LorneNia download.");
        // exp - 1200 is ten minutes in the past; the stub answers 403 and the status shows in the
        // message.
        bridge.saveSecureDocument(PortalStub.signedStreamUrl("badge.png", exp - 1200, false), "", "");
        toast("Could not save protected document: Protected download HTTP 403");
    }

    @Test public void attachmentsShareToWhatsAppOrTheChooser() throws Exception {
        installWhatsApp();
        // Seven bytes starting with the PNG signature; all seven must come back unchanged from the
        // cached copy.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        bridge.shareLocalAttachment("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP), "Damage", "scuff 1.png");
        Intent share = next();
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals("Damage", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The space in the file name becomes an underscore, and some prefix ending in a hyphen
        // comes before the name.
        assertTrue(uri.getLastPathSegment().endsWith("-scuff_1.png"));
        // The shared file sits under the cache's updates folder, named by the URI's last path
        // segment.
        assertArrayEquals(png, Files.readAllBytes(new File(a.getCacheDir(), "updates/" + uri.getLastPathSegment()).toPath()));

        // Once that package is gone, sharing falls back to the system chooser.
        shadowOf(a.getPackageManager()).removePackage("com.whatsapp");
        bridge.sharePod(PortalStub.evidenceUrl("eod-5101"), "EOD 5101", "EOD-5101.jpg");
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The wrapped intent carries the JPEG type of the evidence file.
        assertEquals("image/jpeg", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getType());

        // A text/plain data URL is refused with a toast.
        bridge.shareLocalAttachment("data:text/plain;base64,aGk=", "", "note.txt");
        toast("Could not attach selected file: Unsupported attachment type");
    }

    @Test public void portalLinksOpenTheirApps() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false keeps the portal's own URL inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, PortalStub.CONTROL_URL + "#finance"));
        // The link is taken over, and with the package not yet installed it opens as a plain view
        // intent with no target package.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://wa.me/447700900123"));
        Intent generic = next();
        assertNull(generic.getPackage());
        assertEquals("https://wa.me/447700900123", generic.getDataString());
        installWhatsApp();
        // After installWhatsApp, the same kind of link targets the installed package.
        client.shouldOverrideUrlLoading(web, "whatsapp://send?phone=447700900123");
        assertEquals("com.whatsapp", next().getPackage());
        client.shouldOverrideUrlLoading(web, "tel:+447700900123");
        assertEquals("tel:+447700900123", next().getDataString());
        // With checkActivities on, starting an intent nothing resolves throws, which drives the
        // activity's no-app toast.
        shadowOf(a.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(web, "market://details?id=uk.lornenia.tools");
        toast("No app is available for this link.");

        web.loadUrl("about:blank");
        client.onPageFinished(web, "about:blank");
        // A blank page finishing sends the WebView back to the portal URL.
        assertEquals(state.portalUrl(), shadowOf(web).getLastLoadedUrl());

        // The stub rejects this used code, and the activity then shows the failure screen with its
        // reason.
        client.shouldOverrideUrlLoading(web, "lornenia://activate?code=USED-0000&server=" + PortalStub.HOST);
        Host.idleUntilShows(a, "Activation failed");
        assertTrue(Host.screen(a).contains("This activation link was already used or is not valid."));
    }

    @Test public void newWindowsFileChooserAndGeolocation() throws Exception {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        String job = PortalStub.CONTROL_URL + "#job-5101";
        // A portal link opened inside a popup loads in the main WebView.
        WebView popup = window(chrome);
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, job);
        assertEquals(job, shadowOf(web).getLastLoadedUrl());
        popup = window(chrome);
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "mailto:ops@lornenia.example");
        assertEquals("mailto:ops@lornenia.example", next().getDataString());
        popup = window(chrome);
        // An outside https link from a popup also ends up in the main WebView.
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "https://www.gov.uk/check-mot-history");
        assertEquals("https://www.gov.uk/check-mot-history", shadowOf(web).getLastLoadedUrl());

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // One resolvable camera app makes the picker carry exactly one initial intent.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Uri[][] picked = new Uri[1][];
        // true tells the WebView the chooser was handled and the callback will be called.
        assertTrue(chrome.onShowFileChooser(web, value -> picked[0] = value, null));
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(1, picker.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class).length);
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://docs/receipt-1"));
        // Two ClipData items must reach the page as two URIs.
        clip.addItem(new ClipData.Item(Uri.parse("content://docs/receipt-2")));
        Intent files = new Intent();
        files.setClipData(clip);
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, files);
        assertEquals(2, picked[0].length);
        chrome.onShowFileChooser(web, value -> picked[0] = value, null);
        picker = shadowOf(a).getNextStartedActivityForResult().intent;
        // A result holding only a "data" Bitmap must be saved to a non-empty file whose path is
        // returned.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        assertTrue(new File(picked[0][0].getPath()).length() > 0);

        boolean[] allowed = new boolean[1];
        // With location permission granted the origin is allowed.
        chrome.onGeolocationPermissionsShowPrompt(PortalStub.HOST, (origin, allow, retain) -> allowed[0] = allow);
        assertTrue(allowed[0]);
        // After the permission is denied, the callback gets allow false.
        shadowOf(a.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt(PortalStub.HOST, (origin, allow, retain) -> allowed[0] = allow);
        assertFalse(allowed[0]);
    }

    private WebView window(WebChromeClient chrome) {
        WebView.WebViewTransport transport = web.new WebViewTransport();
        // onCreateWindow must return true and put a new WebView in the transport; the arguments
        // say not a dialog, user gesture.
        assertTrue(chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        return transport.getWebView();
    }

    private void installWhatsApp() {
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(a.getPackageManager()).installPackage(whatsApp);
    }

    private Intent next() {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so each call to next returns a
        // newer one.
        Host.idleUntil(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        return started[0];
    }

    private static void toast(String text) {
        // Only the latest toast counts, so an earlier toast with the same text is matched only if
        // nothing came after it.
        Host.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
