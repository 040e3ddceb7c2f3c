/*
 * Covers the two ways to sign in against the portal stub: the email and password form, and an
 * activation deep link. Each test checks the screen text, then reads AppState from the context to
 * confirm the stored session.
 */
package uk.lornenia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import uk.lornenia.stub.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Before public void setUp() { Host.fresh(); }

    /** An empty field is refused, a wrong password shows the server's reason, the right one activates into setup. */
    @Test public void passwordSignIn() {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An empty password is refused at once with a toast, checked here with no idling.
        signIn(app, PortalStub.OWNER, "");
        assertEquals("Enter your email and password.", ShadowToast.getTextOfLatestToast());
        signIn(app, PortalStub.OWNER, "wrong-pass");
        // A wrong password shows the server's reason, and Try again returns to the form for the
        // next attempt.
        Host.idleUntilShows(app, "Sign in failed");
        assertTrue(Host.screen(app).contains("This email and password do not match a LorneNia account."));
        Host.tap(app, "Try again");
        signIn(app, PortalStub.OWNER, PortalStub.PASSWORD);
        Host.idleUntilShows(app, "Permissions & Privacy");
        AppState state = new AppState(Host.context());
        assertTrue(state.active());
        assertEquals("OWNER", state.role());
    }

    /** A link to another server is not followed; a good link stores the session and opens setup; the same (used) link fails with the server's reason. */
    @Test public void activationLink() {
        // A link naming a server other than the stub's host leaves the app on the sign-in form.
        MainActivity foreign = Robolectric.buildActivity(MainActivity.class, link("https://elsewhere.example")).setup().get();
        assertTrue(Host.screen(foreign).contains("[button] Open Owner Cabinet"));
        MainActivity app = Robolectric.buildActivity(MainActivity.class, link(PortalStub.HOST)).setup().get();
        // The driver link leads to the driver's five-item setup, matched here without its leading
        // count.
        Host.idleUntilShows(app, "of 5 ready");
        AppState state = new AppState(Host.context());
        assertTrue(state.active());
        assertEquals("Dana Driver", state.name());
        // Reusing the same link fails and shows the server's reason.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, link(PortalStub.HOST)).setup().get();
        Host.idleUntilShows(again, "Activation failed");
        assertTrue(Host.screen(again).contains("This activation link was already used or is not valid."));
    }

    private static Intent link(String server) {
        // The explicit component makes the link start MainActivity directly.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("lornenia://activate?code=" + PortalStub.ACTIVATE_DRIVER
                + "&server=" + server), Host.context(), MainActivity.class);
    }

    private static void signIn(MainActivity app, String email, String password) {
        List<EditText> fields = new ArrayList<>();
        fields(app.getWindow().getDecorView(), fields);
        // Relies on the email field coming before the password field in the view tree.
        fields.get(0).setText(email);
        fields.get(1).setText(password);
        Host.tap(app, "Open Owner Cabinet");
    }

    private static void fields(View view, List<EditText> out) {
        // A pre-order walk, so fields are collected in layout order.
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fields(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
