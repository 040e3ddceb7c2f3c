/*
 * Creates the app's notification channels, turns conversation ids into notification ids, and
 * registers this device's Firebase Cloud Messaging token with the server. registerCurrentToken
 * first makes sure a default FirebaseApp exists through initialize, building one from AppState's
 * stored push settings when none is present. It then asks FirebaseMessaging for the token and
 * passes it to registerToken. registerToken skips a token AppState already records and posts new
 * ones on a separate thread. The token is recorded only after a 2xx reply, so a failed attempt is
 * repeated on the next call.
 */
package uk.lornenia.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

/**
 * Notification channel setup, chat notification ids and FCM token registration with the LorneNia
 * API.
 */
final class PushSupport {
    /**
     * Channel ids for posting notifications; ensureChannels registers each with its name,
     * description and importance.
     */
    static final String CHANNEL_JOBS = "lornenia_jobs";
    static final String CHANNEL_FINANCE = "lornenia_finance";
    static final String CHANNEL_UPDATES = "lornenia_updates";
    static final String CHANNEL_CHAT = "lornenia_chat";

    private PushSupport() {}

    /**
     * Creating a channel whose id already exists updates its name and description but keeps the
     * importance the user may have changed.
     */
    static void ensureChannels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel jobs = new NotificationChannel(CHANNEL_JOBS, "Jobs & confirmations", NotificationManager.IMPORTANCE_HIGH);
        jobs.setDescription("New jobs, confirmation requests, job changes and cancellations.");
        manager.createNotificationChannel(jobs);
        NotificationChannel finance = new NotificationChannel(CHANNEL_FINANCE, "Invoices & payments", NotificationManager.IMPORTANCE_HIGH);
        finance.setDescription("Invoices, payment records, remittance and payment updates.");
        manager.createNotificationChannel(finance);
        NotificationChannel updates = new NotificationChannel(CHANNEL_UPDATES, "General LorneNia updates", NotificationManager.IMPORTANCE_DEFAULT);
        updates.setDescription("Other important work updates from LorneNia.");
        manager.createNotificationChannel(updates);
        NotificationChannel chat = new NotificationChannel(CHANNEL_CHAT, "LorneNia Chat", NotificationManager.IMPORTANCE_HIGH);
        chat.setDescription("New internal messages from the Owner, Operations Managers and drivers.");
        manager.createNotificationChannel(chat);
    }

    /**
     * Keeps the low 24 bits of the trimmed id's hashCode under a fixed 0x4C top byte, so a
     * conversation always maps to the same id. For example, a null or blank id hashes to 0 and
     * gives 0x4C000000. Two conversations share an id when their hashes agree in those 24 bits.
     */
    static int chatNotificationId(String conversationId) {
        String value = conversationId == null ? "" : conversationId.trim();
        return 0x4C000000 | (value.hashCode() & 0x00FFFFFF);
    }

    static void clearChatNotification(Context context, String conversationId) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            // Cancels whatever notification was posted under the id chatNotificationId gives for
            // this conversation.
            manager.cancel(chatNotificationId(conversationId));
        }
    }

    /**
     * Returns true when a default FirebaseApp already exists or can be built from AppState's push
     * settings, and false when push is not configured or building fails.
     */
    static boolean initialize(Context context, AppState state) {
        if (!state.pushConfigured()) return false;
        try {
            // getInstance throws when no default app has been initialized, which leads to building
            // one below.
            FirebaseApp.getInstance();
            return true;
        } catch (Exception ignored) {
            try {
                FirebaseOptions options = new FirebaseOptions.Builder()
                        .setProjectId(state.pushProjectId())
                        .setApplicationId(state.pushApplicationId())
                        .setApiKey(state.pushApiKey())
                        .setGcmSenderId(state.pushSenderId())
                        .build();
                // The application context is passed so the FirebaseApp does not keep a reference
                // to the caller's context.
                FirebaseApp.initializeApp(context.getApplicationContext(), options);
                return true;
            } catch (Exception ignoredToo) {
                return false;
            }
        }
    }

    static void registerCurrentToken(Context context, AppState state) {
        if (!state.active() || !initialize(context, state)) return;
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                // Only a non-blank token is passed on; a failed or empty result is dropped
                // silently.
                if (task.isSuccessful() && task.getResult() != null && !task.getResult().trim().isEmpty()) {
                    registerToken(context, state, task.getResult().trim());
                }
            });
        } catch (Exception ignored) {}
    }

    static void registerToken(Context context, AppState state, String token) {
        if (!state.active() || token == null || token.trim().isEmpty()) return;
        final String cleanToken = token.trim();
        // Skips the network call when this exact token is already recorded as registered.
        if (cleanToken.equals(state.registeredPushToken())) return;
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject()
                        .put("push_token", cleanToken)
                        .put("app_version", "1.1.30")
                        .put("platform", "FCM_ANDROID");
                JSONObject response = Api.post(state.apiBase() + "/push/register", body, state.sessionToken(), state.deviceId());
                int code = response.optInt("_http_status");
                // Because the token is stored only on a 2xx reply, the same token is sent again
                // after a failure.
                if (code >= 200 && code < 300) {
                    state.setRegisteredPushToken(cleanToken);
                }
            } catch (Exception ignored) {}
        }, "LorneNiaPushRegister").start();
    }
}
