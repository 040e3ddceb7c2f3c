/*
 * Keeps the app's session, lock, update, push and permission state in a private SharedPreferences
 * file and exposes it through typed getters and setters. Every getter falls back to an empty
 * string, false or 0, so callers test for emptiness rather than null. Writes use apply, so they
 * reach memory at once and disk asynchronously. The device id is the only value that survives
 * clear, so it stays the same across sign-outs.
 */
package uk.lornenia.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import java.util.UUID;

final class AppState {
    private static final String PREFS = "lornenia_secure_state";
    private final SharedPreferences prefs;

    AppState(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Created on first use from two random UUIDs joined by a dash, 73 characters in all; later
     * calls return the stored value.
     */
    String deviceId() {
        String id = prefs.getString("device_id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString() + "-" + UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    String deviceName() { return Build.MANUFACTURER + " " + Build.MODEL; }
    /**
     * A session is active only when the token, API base and portal URL are all non-empty; role and
     * name are not required.
     */
    boolean active() { return !sessionToken().isEmpty() && !apiBase().isEmpty() && !portalUrl().isEmpty(); }
    String sessionToken() { return prefs.getString("session_token", ""); }
    String apiBase() { return prefs.getString("api_base", ""); }
    String portalUrl() { return prefs.getString("portal_url", ""); }
    String role() { return prefs.getString("role", ""); }
    String name() { return prefs.getString("name", ""); }

    /**
     * Writes all five values in one edit; a null argument removes that key, so its getter then
     * returns an empty string.
     */
    void activate(String token, String apiBase, String portalUrl, String role, String name) {
        prefs.edit()
            .putString("session_token", token)
            .putString("api_base", apiBase)
            .putString("portal_url", portalUrl)
            .putString("role", role)
            .putString("name", name)
            .apply();
    }

    /**
     * Unlike activate, only non-empty values overwrite, so a partial update cannot blank the
     * stored portal URL, role or name.
     */
    void updatePortal(String portalUrl, String role, String name) {
        SharedPreferences.Editor editor = prefs.edit();
        if (portalUrl != null && !portalUrl.isEmpty()) editor.putString("portal_url", portalUrl);
        if (role != null && !role.isEmpty()) editor.putString("role", role);
        if (name != null && !name.isEmpty()) editor.putString("name", name);
        editor.apply();
    }

    boolean secureRole() {
        return "OWNER".equals(role()) || "OPERATIONS_MANAGER".equals(role());
    }

    boolean driverRole() {
        return "DRIVER".equals(role());
    }

    /**
     * Reads as off whenever no session is active, even if the stored flag is true.
     */
    boolean appLockEnabled() {
        return active() && prefs.getBoolean("app_lock_enabled", false);
    }

    /**
     * Turning the lock on or off also drops the last unlock time, so a new unlock is needed after
     * it is re-enabled.
     */
    void setAppLockEnabled(boolean enabled) {
        prefs.edit()
            .putBoolean("app_lock_enabled", enabled)
            .remove("secure_unlock_elapsed")
            .apply();
    }

    void recordSecureUnlock() {
        prefs.edit().putLong("secure_unlock_elapsed", SystemClock.elapsedRealtime()).apply();
    }

    /**
     * elapsedRealtime restarts at reboot; the now >= unlockedAt test rejects an older timestamp
     * larger than the new clock. Unlocked at 10,000 ms, now 70,000 and a limit of 60,000 give an
     * age of 60,000, still fresh. A negative limit counts as 0.
     */
    boolean secureUnlockFresh(long maxAgeMillis) {
        long unlockedAt = prefs.getLong("secure_unlock_elapsed", 0L);
        long now = SystemClock.elapsedRealtime();
        return unlockedAt > 0 && now >= unlockedAt && now - unlockedAt <= Math.max(0L, maxAgeMillis);
    }

    void clearSecureUnlock() {
        prefs.edit().remove("secure_unlock_elapsed").apply();
    }

    void setPendingUpdateApk(String path) {
        prefs.edit().putString("pending_update_apk", safe(path)).apply();
    }

    String pendingUpdateApk() { return prefs.getString("pending_update_apk", ""); }
    void clearPendingUpdateApk() { prefs.edit().remove("pending_update_apk").apply(); }


    void savePushConfig(boolean enabled, String projectId, String applicationId, String apiKey, String senderId) {
        prefs.edit()
            .putBoolean("push_enabled", enabled)
            .putString("push_project_id", safe(projectId))
            .putString("push_application_id", safe(applicationId))
            .putString("push_api_key", safe(apiKey))
            .putString("push_sender_id", safe(senderId))
            .apply();
    }

    /**
     * Push counts as configured only when the flag is set and all four values are non-empty after
     * trimming.
     */
    boolean pushConfigured() {
        return prefs.getBoolean("push_enabled", false)
            && !pushProjectId().isEmpty()
            && !pushApplicationId().isEmpty()
            && !pushApiKey().isEmpty()
            && !pushSenderId().isEmpty();
    }

    String pushProjectId() { return prefs.getString("push_project_id", ""); }
    String pushApplicationId() { return prefs.getString("push_application_id", ""); }
    String pushApiKey() { return prefs.getString("push_api_key", ""); }
    String pushSenderId() { return prefs.getString("push_sender_id", ""); }
    String registeredPushToken() { return prefs.getString("registered_push_token", ""); }
    void setRegisteredPushToken(String token) { prefs.edit().putString("registered_push_token", safe(token)).apply(); }


    /**
     * The key is built per permission, so each one is tracked on its own; a null permission shares
     * the key with an empty one.
     */
    void markPermissionRequested(String permission) {
        prefs.edit().putBoolean("permission_requested_" + safe(permission), true).apply();
    }

    boolean permissionRequested(String permission) {
        return prefs.getBoolean("permission_requested_" + safe(permission), false);
    }

    boolean permissionSetupAcknowledged() {
        return prefs.getBoolean("permission_setup_acknowledged", false);
    }

    void setPermissionSetupAcknowledged(boolean acknowledged) {
        prefs.edit().putBoolean("permission_setup_acknowledged", acknowledged).apply();
    }

    private String safe(String value) { return value == null ? "" : value.trim(); }

    /**
     * Reads the device id, creating it if absent, before the wipe; Editor.clear runs before the
     * put in the same edit, so the id survives.
     */
    void clear() {
        String deviceId = deviceId();
        prefs.edit().clear().putString("device_id", deviceId).apply();
    }
}
