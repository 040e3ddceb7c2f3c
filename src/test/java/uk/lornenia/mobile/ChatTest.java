/*
 * Robolectric tests of ChatActivity against the PortalStub server, signed in as the owner. The
 * first test covers the grouped thread list, the collapsible archive, opening a job thread, and
 * sending text, a quick reply and a picked file. The second covers a send made while the thread is
 * switched, an empty send, and a revoked session. The helper send taps Send twice and then waits
 * for the server's message count, the cleared compose box and the shown text together. compose
 * finds the compose box by a depth-first search of the view tree, and inOrder checks that screen
 * text appears in the given sequence.
 */
package uk.lornenia.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import uk.lornenia.stub.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private static final String JOB = "job-5101";

    /**
     * Runs Host.fresh before every test, so each test signs in for itself.
     */
    @Before public void setUp() { Host.fresh(); }

    @Test public void threadsGroupAndAThreadSendsTextQuickReplyAndFile() throws Exception {
        Host.signIn(PortalStub.OWNER);
        ChatActivity a = Robolectric.buildActivity(ChatActivity.class).setup().get();
        // The list loads in the background, so the test waits for it before reading the screen.
        Host.idleUntilShows(a, "Active Job Chats  1");
        // The groups must appear as people, then active jobs, then the archive header, whose ▸
        // marks it as collapsed and which carries its thread and unread counts.
        inOrder(Host.screen(a), "People  1", "Dana Driver", "Active Job Chats  1", "Job 5101 · Leeds",
                "▸ Archived Job Chats (1) · 1 unread");
        assertFalse(Host.screen(a).contains("Job 4990 · Bristol"));
        // Tapping the header expands the archive and turns its marker to ▾; tapping again
        // collapses it.
        Host.tap(a, "▸ Archived");
        assertTrue(Host.screen(a).contains("Job 4990 · Bristol"));
        Host.tap(a, "▾ Archived");
        assertFalse(Host.screen(a).contains("Job 4990 · Bristol"));

        // Climbs from the title's view to its first clickable ancestor.
        View card = Host.find(a, "Job 5101 · Leeds");
        while (!card.isClickable()) card = (View) card.getParent(); // a tap on the title reaches its card
        card.performClick();
        Host.idleUntilShows(a, "Delivery note for 5101 attached.");
        // Each message follows its sender's name, and an attachment shows as a button.
        inOrder(Host.screen(a), "Oscar Ops", "Delivery note for 5101 attached.", "[button] 📎 Delivery-note-5101.pdf",
                "Dana Driver", "Loaded and leaving the depot now.");
        compose(a).setText("Trailer sealed, seal 4471");
        // The counts 4, 5 and 6 rise by one per send, so a double tap that sent twice would skip
        // past the awaited count.
        send(a, 4, "Trailer sealed, seal 4471");
        Host.tap(a, "Running late");
        send(a, 5, "Running late");
        // A temporary PDF whose bytes the picker result hands to the activity.
        File file = File.createTempFile("cmr", ".pdf");
        Files.write(file.toPath(), "%PDF-1.4 CMR 5101".getBytes());
        ((ViewGroup) compose(a).getParent()).getChildAt(0).performClick(); // 📎
        // Answers the picker the 📎 tap started, with the temp file's URI as the chosen data.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        // The attachment is listed as "attachment" and not under the temp file's name.
        assertTrue(Host.screen(a).contains("Attached: attachment"));
        send(a, 6, "[button] 📎 attachment");
    }

    @Test public void aSendStaysInItsThreadAndAnEmptySendAndAServerErrorAreShown() throws Exception {
        Host.signIn(PortalStub.OWNER);
        ActivityController<ChatActivity> chat;
        synchronized (PortalStub.class) { // the server holds its replies, so the send waits behind the first load
            chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("thread_key", JOB)).setup();
            compose(chat.get()).setText("Leaving the depot now");
            // This Send is tapped while the job thread is still loading.
            Host.tap(chat.get(), "Send");
            // The thread switches to the direct thread before the held send can finish.
            chat.newIntent(new Intent().putExtra("thread_key", "direct-owner-driver1"));
        }
        ChatActivity a = chat.get();
        // The job thread gains exactly one message and the direct thread keeps its 3, so the send
        // landed in the thread it was typed in.
        Host.idleUntil(() -> PortalStub.chatMessageCount(JOB) == 4 && PortalStub.chatMessageCount("direct-owner-driver1") == 3);
        Host.tap(a, "Send");
        // Send with an empty box and no file sends nothing and shows this toast.
        assertEquals("Enter a message or attach a file.", ShadowToast.getTextOfLatestToast());

        PortalStub.revoke(PortalStub.OWNER);
        // After the revoke, going back reloads the list, and that load fails with the access
        // message and a Retry button.
        Host.tap(a, "‹");
        Host.idleUntilShows(a, "[button] Retry");
        assertTrue(Host.screen(a).contains("Your LorneNia access has stopped on this phone."));
    }

    /** Taps Send twice, as a quick double tap does: the message is sent once. */
    private static void send(ChatActivity a, int count, String shown) {
        // The first tap goes straight to the view and the second goes through Host.tap, so both
        // arrive before the first send can complete.
        Host.find(a, "Send").performClick();
        Host.tap(a, "Send");
        // The trailing newline makes the shown text match a whole line.
        Host.idleUntil(() -> PortalStub.chatMessageCount(JOB) == count && compose(a).length() == 0
                && Host.screen(a).contains(shown + "\n"));
    }

    /**
     * Depth-first: returns the first EditText found, or null when the subtree holds none.
     */
    private static EditText compose(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = compose(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Searches from the window's decor view, so every view in the activity is covered.
     */
    private static EditText compose(Activity a) { return compose(a.getWindow().getDecorView()); }

    private static void inOrder(String screen, String... parts) {
        int at = 0;
        for (String part : parts) {
            // Each search starts where the previous part was found, so a part found only earlier
            // on the screen fails the check.
            at = screen.indexOf(part, at);
            assertTrue(part + " in order on:\n" + screen, at >= 0);
        }
    }
}
