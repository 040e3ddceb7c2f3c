package uk.lornenia.mobile;

import android.app.Activity;
import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * Asks the user to confirm with the device's biometrics or screen lock. Callbacks run on the
 * activity's main executor; onFailure runs when the device has no screen lock or the prompt ends
 * in an error or a cancel.
 */
final class SecureUnlock {
    private SecureUnlock() {}

    static void authenticate(Activity activity, Runnable onSuccess, Runnable onFailure) {
        prompt(activity, "Unlock LorneNia", "Confirm it's you to open LorneNia", onSuccess, onFailure);
    }

    static void authenticateOnboarding(Activity activity, Runnable onSuccess, Runnable onFailure) {
        prompt(activity, "Confirm onboarding signature", "Confirm it's you to sign your onboarding documents",
                onSuccess, onFailure);
    }

    static void authenticatePrivateVault(Activity activity, Runnable onSuccess, Runnable onFailure) {
        prompt(activity, "Unlock private documents", "Confirm it's you to open your private documents",
                onSuccess, onFailure);
    }

    private static void prompt(Activity activity, String title, String subtitle, Runnable onSuccess, Runnable onFailure) {
        // The device credential can be offered from Android 10; without a screen lock there is nothing to confirm.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || !activity.getSystemService(KeyguardManager.class).isDeviceSecure()) {
            onFailure.run();
            return;
        }
        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity).setTitle(title).setSubtitle(subtitle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        } else {
            builder.setDeviceCredentialAllowed(true);
        }
        builder.build().authenticate(new CancellationSignal(), activity.getMainExecutor(),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        onSuccess.run();
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence message) {
                        onFailure.run();
                    }
                });
    }
}
