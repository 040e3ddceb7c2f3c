/*
 * Exercises device verification for a signed-in owner whose device is marked as having a screen
 * lock. It covers turning app lock on and off, the prompt on opening and after time away, and
 * locked chat and profile screens. It also covers onboarding signatures and the private vault.
 * Tests call the app through the WebView's JavaScript bridge and answer the biometric prompt with
 * confirm. They read outcomes from the last evaluated script, the loaded URL, toasts or the screen
 * text.
 */
package uk.lornenia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import uk.lornenia.stub.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class SecureUnlockTest {
    /**
     * Long enough to be accepted, unlike the "short" nonce that onboardingSignature expects to be
     * rejected.
     */
    private static final String NONCE = "nonce_0123456789abcdefghij";

    @Before public void setUp() { Host.fresh(); }

    /** An owner with a screen lock, signed in, the lock on or off; the app opened. */
    private ActivityController<MainActivity> open(boolean lock) throws Exception {
        // The lock setting is stored before the activity is built, so MainActivity sees it on its
        // first start.
        Host.signIn(PortalStub.OWNER).setAppLockEnabled(lock);
        shadowOf((Application) Host.context()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The device must be marked secure for the lock to turn on; appLockFromPermissionsPrivacy
        // shows the refusal once the mark is removed.
        secure(true);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void secure(boolean secure) {
        shadowOf(Host.context().getSystemService(KeyguardManager.class)).setIsDeviceSecure(secure);
    }

    private static MainActivity.PortalBridge bridge(MainActivity a) {
        return (MainActivity.PortalBridge) shadowOf(Host.webView(a)).getJavascriptInterface("LorneNiaAndroid");
    }

    private static String js(MainActivity a) {
        // String.valueOf turns a null last script into "null", so the contains checks work before
        // any script has run.
        return String.valueOf(shadowOf(Host.webView(a)).getLastEvaluatedJavascript());
    }

    /** Waits for the badge scripts (chat, then 🔔) that would otherwise replace the page's last script. */
    private static MainActivity settled(MainActivity a) {
        Host.idleUntil(() -> js(a).contains("lm-native-events-badge"));
        return a;
    }

    private static void confirm(boolean ok) {
        if (ok) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        else ShadowBiometricPrompt.cancelCurrentSession();
        // Idling the main looper runs the prompt's callbacks before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test public void appLockFromPermissionsPrivacy() throws Exception {
        MainActivity a = open(false).get();
        bridge(a).openPermissionsPrivacy();
        Host.tap(a, "Turn on app lock");
        confirm(true);
        assertTrue(Host.screen(a).contains("LorneNia app lock is on"));
        Host.tap(a, "Turn off app lock");
        assertTrue(Host.screen(a).contains("LorneNia app lock is off"));
        secure(false);
        Host.tap(a, "Turn on app lock");
        assertTrue(Host.screen(a), Host.screen(a).contains("App lock is off\nSet up a screen lock"));
    }

    @Test public void lockAsksOnOpeningAndAfterFifteenMinutesAway() throws Exception {
        ActivityController<MainActivity> main = open(true);
        MainActivity a = main.get();
        // While the app is locked no portal WebView exists; one appears only after a successful
        // unlock.
        assertNull(Host.webView(a));
        confirm(false);
        assertTrue(Host.screen(a).contains("LorneNia locked"));
        Host.tap(a, "Unlock");
        confirm(true);
        assertNotNull(Host.webView(a));
        main.pause();
        // Fifteen minutes away resumes with no prompt. Sixteen minutes, counted from the last
        // resume, brings the prompt back, so the limit lies strictly above fifteen minutes.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        main.resume();
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        main.pause();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(16));
        main.resume();
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());

        ActivityController<ChatActivity> locked = Robolectric.buildActivity(ChatActivity.class).setup();
        // A chat opened while locked must not show its Send button before verification.
        locked.newIntent(new Intent().putExtra("thread_key", "job-5101")); // a chat notification tapped meanwhile
        assertFalse(Host.screen(locked.get()).contains("[button] Send"));
        Activity chat = locked.get();
        confirm(false);
        assertTrue(chat.isFinishing());
        assertEquals("LorneNia Chat remains locked.", ShadowToast.getTextOfLatestToast());
        Activity photo = Robolectric.buildActivity(ProfilePhotoActivity.class).setup().get();
        confirm(false);
        assertTrue(photo.isFinishing());
        assertEquals("LorneNia profile remains locked.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void onboardingSignature() throws Exception {
        MainActivity a = settled(open(false).get());
        bridge(a).confirmOnboardingSignature("Sign the driver agreement", PortalStub.PROOF_URL, NONCE);
        confirm(true);
        // On success the page's completion function is called with a string argument.
        Host.idleUntil(() -> js(a).contains("window.LorneNiaOnboardingBiometricComplete(\""));
        // A nonce this short is rejected before any prompt, with a toast and the failure callback
        // and no confirm needed.
        bridge(a).confirmOnboardingSignature("Sign", PortalStub.PROOF_URL, "short");
        assertEquals("Secure onboarding verification request is invalid.", ShadowToast.getTextOfLatestToast());
        assertTrue(js(a).contains("LorneNiaOnboardingBiometricFailed"));
        bridge(a).confirmOnboardingSignature("Sign", PortalStub.PROOF_URL, NONCE);
        confirm(false);
        assertEquals("Device verification was cancelled.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void privateVault() throws Exception {
        MainActivity a = settled(open(false).get());
        String portal = shadowOf(Host.webView(a)).getLastLoadedUrl();
        bridge(a).unlockPrivateVault(PortalStub.VAULT_VERIFY_URL, NONCE);
        confirm(true);
        // A successful unlock reloads the portal at the previous URL with a vault parameter joined
        // by "&".
        Host.idleUntil(() -> !portal.equals(shadowOf(Host.webView(a)).getLastLoadedUrl()));
        assertTrue(shadowOf(Host.webView(a)).getLastLoadedUrl().startsWith(portal + "&vault="));
        bridge(a).unlockPrivateVault(PortalStub.VAULT_VERIFY_URL, NONCE);
        confirm(false);
        assertTrue(js(a).contains("LorneNiaVaultNativeFailed"));
        bridge(a).autofillVaultCode("482913");
        // The code is not written into the page before verification; only after confirm(true) does
        // a script fill the input with it.
        assertFalse(js(a).contains("482913"));
        confirm(true);
        assertTrue(js(a).contains("i.value='482913'"));
    }
}
