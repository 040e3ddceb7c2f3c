/*
 * Drives the profile photo screen for a signed-in driver against the portal stub. It waits for the
 * current photo, uploads a picked image and compares it byte for byte with what the stub stored,
 * and checks that an oversized image is refused on the screen. Last, it checks a screen that was
 * destroyed while the stub was still holding its reply.
 */
package uk.lornenia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import uk.lornenia.stub.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class ProfilePhotoTest {
    @Before public void setUp() { Host.fresh(); }

    @Test public void aChosenPhotoIsSavedAndAnOversizedOneRefused() throws Exception {
        Host.signIn(PortalStub.DRIVER);
        ProfilePhotoActivity a = Robolectric.buildActivity(ProfilePhotoActivity.class).setup().get();
        Host.idleUntilShows(a, "Current photo from your LorneNia profile");
        // Each element of the screen text is on its own line, so this checks for the name line
        // directly followed by the role line.
        assertTrue(Host.screen(a).contains("Dana Driver\nDriver\n"));

        byte[] photo = choose(a, 4096);
        Host.idleUntilShows(a, "Selected: profile.jpg");
        Host.tap(a, "Save profile photo");
        Host.idleUntilShows(a, "Photo saved. It will now appear beside your LorneNia messages.");
        // The bytes the stub stored must equal the picked file exactly, so the upload sends the
        // file unchanged.
        assertArrayEquals(photo, PortalStub.profilePhotoBytes(PortalStub.DRIVER));

        // 8 * 1024 * 1024 + 1 is 8,388,609 bytes, one byte over 8 MiB and the smallest size that
        // should be refused.
        choose(a, 8 * 1024 * 1024 + 1);
        Host.tap(a, "Save profile photo");
        Host.idleUntilShows(a, "Profile photo must be 8 MB or smaller.");

        ActivityController<ProfilePhotoActivity> left;
        synchronized (PortalStub.class) { // the server holds its reply until the screen is gone
            left = Robolectric.buildActivity(ProfilePhotoActivity.class).setup();
            left.pause().stop().destroy();
        }
        // Once the lock is released, the held reply reaches an activity that is already destroyed,
        // and the test waits for this text on that activity.
        Host.idleUntilShows(left.get(), "Current LorneNia profile photo");
    }

    /** Picks a JPEG of that size as the system picker would hand it back. */
    private static byte[] choose(ProfilePhotoActivity a, int size) throws Exception {
        byte[] bytes = new byte[size];
        // The first three bytes are the JPEG start marker; the rest stay zero.
        bytes[0] = (byte) 0xFF;
        bytes[1] = (byte) 0xD8;
        bytes[2] = (byte) 0xFF;
        File file = File.createTempFile("photo", ".jpg");
        Files.write(file.toPath(), bytes);
        Host.tap(a, "Choose / Change photo");
        // getNextStartedActivityForResult takes the request started by the preceding tap, so each
        // call needs its own tap first. RESULT_OK with the file URI is what the picker would
        // return.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        return bytes;
    }
}
