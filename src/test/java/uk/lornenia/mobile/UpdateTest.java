/*
 * Tests the mandatory update flow for a signed-in owner. The stub offers a newer version and its
 * package bytes, and the app downloads them and checks the SHA-256. It asks for the
 * unknown-sources permission when needed, then opens the installer on the saved file through its
 * FileProvider URI. A checksum mismatch stops the flow before any activity starts.
 */
package uk.lornenia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import uk.lornenia.stub.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Package bytes served by the stub; the test only compares them with the saved file.
     */
    private static final byte[] APK = "LorneNia 1.1.56 signed package".getBytes(StandardCharsets.UTF_8);

    @Before public void setUp() throws Exception {
        Host.fresh();
        Host.signIn(PortalStub.OWNER);
    }

    /** A newer version downloads, passes its SHA-256, asks for the install permission first, then opens the installer; Back only backgrounds. */
    @Test public void mandatoryUpdateInstalls() throws Exception {
        PortalStub.enableUpdate("1.1.56", APK);
        // Without install permission the app first sends the user to this app's unknown-sources
        // settings.
        shadowOf(Host.context().getPackageManager()).setCanRequestPackageInstalls(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity app = controller.get();
        Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:uk.lornenia.mobile", settings.getDataString());
        assertTrue(Host.screen(app).contains("Version 1.1.56 is ready."));
        // Back moves the task to the background instead of finishing, so the app stays on the
        // update screen.
        app.onBackPressed();
        assertTrue(shadowOf(app).isTaskMovedToBack());
        assertFalse(app.isFinishing());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Resuming after the permission is granted opens the installer for the file saved in the
        // external Downloads directory.
        controller.pause().resume();
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content://uk.lornenia.mobile.fileprovider/update_downloads/LorneNia-update.apk", installer.getDataString());
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "LorneNia-update.apk");
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
    }

    /** A download whose SHA-256 differs from the server's is refused and nothing is installed. */
    @Test public void wrongChecksumIsRefused() {
        // The third argument is the checksum the stub reports; this one fails the app's check.
        PortalStub.enableUpdate("1.1.56", APK, "0".repeat(64));
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idleUntilShows(app, "Update security check failed.");
        // Null means neither an installer nor a settings screen was started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
