/*
 * Hosts the web portal inside a WebView and adds native screens around it for sign-in, device
 * activation, a mandatory self-update, permission setup, an offline fallback and an optional
 * device-authentication lock. Startup and each new intent go through handleIntent. It activates,
 * waits on an activation already running, shows password sign-in, or moves on to
 * checkForUpdateThenContinue, which shows the permission gate; the gate opens the portal once the
 * required permissions are granted and acknowledged. Screens are rebuilt by clearing the single
 * root layout, and flags such as nativePermissionsScreenOpen and updateScreenOpen record what is
 * showing so Back and onResume can pick the next step. Network work runs on single-thread
 * executors and returns through runOnUiThread, while a PortalBridge object and an injected page
 * script connect portal buttons and forms to native actions.
 */
package uk.lornenia.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Sent with sign-in, activation and onboarding requests, passed as current_version to the
     * update endpoint, and appended to the WebView and share-download user agents.
     */
    private static final String APP_VERSION = "1.1.55";
    /**
     * Base address used only for password sign-in, and as the activation server when the sign-in
     * reply has no server field; after activation, calls use the api base held in state.
     */
    private static final String LORNENIA_SERVER = "https://portal.example";
    /**
     * The three permission codes are the only ones onRequestPermissionsResult reacts to, and the
     * chooser code is the only one onActivityResult handles, so all four must stay distinct.
     */
    private static final int REQUEST_LOCATION = 1001;
    private static final int REQUEST_FILE_CHOOSER = 1002;
    private static final int REQUEST_NOTIFICATIONS = 1003;
    private static final int REQUEST_CAMERA = 1004;

    /**
     * Thirty minutes, 1,800,000 ms: on resume, an update check is skipped if the last one finished
     * less than this long ago.
     */
    private static final long UPDATE_CHECK_INTERVAL_MS = 30 * 60 * 1000L;
    /**
     * Fifteen minutes, 900,000 ms. It is the window in which a recorded unlock still counts, and
     * also how long the app may stay paused before onResume forces a new unlock.
     */
    private static final long BIOMETRIC_GRACE_MS = 15 * 60 * 1000L;
    /**
     * Period of the badge poll, which runs only between onResume and onPause.
     */
    private static final long CHAT_BADGE_POLL_MS = 30_000L;
    /**
     * Minimum gap after a successful session check before onResume starts another while the portal
     * is open.
     */
    private static final long SESSION_CHECK_INTERVAL_MS = 60_000L;

    /**
     * Static, so an activation keeps running and its flags stay visible if the activity is
     * recreated mid-activation; the new instance's awaitActivation polls these flags instead of
     * submitting the code again.
     */
    private static final ExecutorService activationExecutor = Executors.newSingleThreadExecutor();
    /**
     * Volatile because the activation worker writes them and the main thread reads them. An empty
     * activationFailure together with an active state is what awaitActivation treats as success.
     */
    private static volatile boolean activationInProgress;
    private static volatile String activationFailure = "";

    /**
     * The executor runs sign-in, session checks, the update download, read receipts, proof
     * requests and share preparation one at a time. updateExecutor runs only update checks and
     * badgeExecutor only badge fetches, so those never queue behind a download. All three are shut
     * down in onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ExecutorService updateExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService badgeExecutor = Executors.newSingleThreadExecutor();

    private AppState state;
    private LinearLayout root;
    private WebView webView;
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Set once an activation link has been acted on and saved across recreation, so a restored
     * activity drops the link's data instead of submitting the same code twice; onNewIntent resets
     * it for a fresh intent.
     */
    private boolean activationIntentConsumed;
    /**
     * True once the app lock has been satisfied in this process. It is cleared when the lock is
     * turned off, after a new activation, and after a long time in the background.
     */
    private boolean portalUnlocked;
    private boolean activityResumed;
    /**
     * Elapsed-realtime stamp taken in onPause when app lock is on, and reset to zero on every
     * resume; zero means there is no pause to measure.
     */
    private long backgroundedAtElapsed;
    /**
     * In-flight guards that stop a second update check or download from starting while one is
     * running.
     */
    private boolean updateCheckRunning;
    private boolean updateDownloadRunning;
    /**
     * Set just before leaving for a system screen, so onResume knows the return came from there
     * and redraws the install or permission step instead of running the normal resume path.
     */
    private boolean waitingForUpdateInstallPermission;
    private boolean waitingForSystemSettings;
    /**
     * Per-badge in-flight flags. Each is cleared on the UI thread when its result is rendered, so
     * the 30-second poll never stacks requests.
     */
    private boolean chatBadgeLoading;
    private boolean eventBadgeLoading;
    /**
     * Deep link and event id from notification extras. They are kept until a portal-host page
     * finishes loading and are then cleared together by markPendingEventRead; empty means none.
     */
    private String pendingDeepLink = "";
    private String pendingEventId = "";
    /**
     * Last update reply that reported an update. It is reused to redraw the update screen after a
     * failed install-permission or installer step.
     */
    private JSONObject pendingUpdateInfo;
    private long lastUpdateCheckElapsed;
    /**
     * Elapsed time of the last successful session check. It starts at zero, so the first eligible
     * resume always checks.
     */
    private long lastSessionCheckElapsed;
    /**
     * Set on the UI thread and cleared by the worker before it posts its result, so session checks
     * never overlap.
     */
    private boolean sessionCheckRunning;
    /**
     * Blocks a second Manifest and EOD share while the first is still being prepared or launched.
     */
    private boolean sharingJobEvidence;
    // True only while the native Permissions & Privacy screen replaces the portal; Back then returns to the portal or setup.
    private boolean nativePermissionsScreenOpen;
    // Portal container and its loading overlay.
    private FrameLayout portalFrame;
    private LinearLayout portalLoadingOverlay;
    private TextView portalLoadingText;
    private Button portalLoadingBack;
    /**
     * Invalidates delayed loading-timeout checks. showPortalLoading captures a new value;
     * hidePortalLoading and destroyWebView increment it, so older checks see a mismatch and do
     * nothing.
     */
    private long portalLoadGeneration;
    /**
     * Records whether the permissions screen is the settings variant opened from the portal or the
     * setup gate, so permission results and returns from system settings redraw the same variant.
     */
    private boolean permissionsScreenFromPortal;
    // Offline shell page that listens for reconnects.
    private WebView readyOfflinePortal;
    /**
     * Non-null only while a default-network callback is registered; stopOfflineReconnect clears it
     * before unregistering.
     */
    private OfflineReconnect offlineReconnect;

    /**
     * Main-thread handler shared by the badge loop and awaitActivation's polling;
     * removeCallbacks(chatBadgePoll) cancels only the badge loop.
     */
    private final Handler chatBadgeHandler = new Handler(Looper.getMainLooper());
    /**
     * Refreshes both badges and schedules itself again 30 seconds later. onResume removes any
     * queued copy before posting it, so only one loop runs.
     */
    private final Runnable chatBadgePoll = new Runnable() {
        @Override
        public void run() {
            refreshChatUnreadBadge();
            refreshEventUnreadBadge();
            chatBadgeHandler.postDelayed(this, CHAT_BADGE_POLL_MS);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        state = new AppState(this);
        // Starts unlocked only when app lock is on and state reports an unlock recorded within the
        // 15-minute grace. With app lock off the value is false, but ensureSecureUnlockThen then
        // skips the check entirely.
        portalUnlocked = state.appLockEnabled() && state.secureUnlockFresh(BIOMETRIC_GRACE_MS);
        buildRoot();
        PushSupport.ensureChannels(this);
        PushSupport.initialize(this, state);
        // After recreation, the saved flag means the activation link in the current intent was
        // already used; clearing the intent data keeps handleIntent from activating with the same
        // code again.
        activationIntentConsumed = savedInstanceState != null
                && savedInstanceState.getBoolean("activation_intent_consumed", false);
        if (activationIntentConsumed) {
            getIntent().setData(null);
        }
        handleIntent(getIntent());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("activation_intent_consumed", activationIntentConsumed);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent may carry a fresh activation link, so the consumed flag is reset and the
        // stored intent replaced before routing.
        activationIntentConsumed = false;
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Stops the badge loop and releases the WebView before shutting down the instance
        // executors; shutdownNow interrupts running tasks. The static activation executor is not
        // shut down here.
        chatBadgeHandler.removeCallbacks(chatBadgePoll);
        destroyWebView();
        executor.shutdownNow();
        updateExecutor.shutdownNow();
        badgeExecutor.shutdownNow();
        super.onDestroy();
    }

    private void buildRoot() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(238, 242, 247));
        applyBottomSystemBarInset();
        setContentView(root);
    }

    private void applyBottomSystemBarInset() {
        // Pads the bottom of root by the navigation bar height so buttons sit above it. API 30 and
        // later read the typed navigation-bar inset; older versions use the system-window inset.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int bottom = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? insets.getInsets(WindowInsets.Type.navigationBars()).bottom
                    : insets.getSystemWindowInsetBottom();
            view.setPadding(0, 0, 0, bottom);
            // Returning the insets unchanged leaves them available to child views.
            return insets;
        });
    }

    /**
     * Shared TextView factory: the size is in sp, while the padding values are raw pixels.
     */
    private TextView text(String value, int sizeSp, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(Color.rgb(11, 18, 32));
        view.setPadding(28, 18, 28, 18);
        if (bold) {
            view.setTypeface(null, Typeface.BOLD);
        }
        return view;
    }

    /**
     * Full-width button whose text keeps its case, with 28 by 12 pixel margins; the olive variants
     * build on it.
     */
    private Button button(String value) {
        Button button = new Button(this);
        button.setText(value);
        button.setTextSize(17);
        button.setAllCaps(false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(28, 12, 28, 12);
        button.setLayoutParams(params);
        return button;
    }

    /** Applies the olive background image, falling back to a dark colour. */
    private void applyOliveNativeBackground() {
        // Any exception while decoding the image or creating the drawable falls back to the plain
        // dark colour.
        try {
            BitmapDrawable background = new BitmapDrawable(getResources(),
                    BitmapFactory.decodeResource(getResources(), R.drawable.lmdh_native_olive_network_bg));
            background.setGravity(Gravity.FILL);
            root.setBackground(background);
        } catch (Exception ignored) {
            root.setBackgroundColor(Color.rgb(20, 24, 14));
        }
    }

    private TextView oliveText(String value, int sizeSp, boolean bold) {
        TextView view = text(value, sizeSp, bold);
        view.setTextColor(Color.rgb(248, 250, 252));
        return view;
    }

    /**
     * Dark translucent fill with alpha 238 of 255, rounded corners and a 2-pixel orange stroke,
     * meant for the dark and olive screens.
     */
    private Button oliveButton(String value) {
        Button button = button(value);
        button.setTextColor(Color.WHITE);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.argb(238, 37, 40, 25));
        drawable.setCornerRadius(22f);
        drawable.setStroke(2, Color.rgb(0xff, 0x79, 0x00));
        button.setBackground(drawable);
        return button;
    }

    /**
     * Routes with the offline gate at full strength, so first-time sign-in needs a validated
     * network.
     */
    private void handleIntent(Intent intent) {
        handleIntent(intent, false);
    }

    /**
     * Chooses the screen for an intent. Notification extras are stored first so they survive any
     * screen. Then an unactivated phone with no network gets the offline page, a portal-server
     * activation link starts activation, and otherwise an activation already running is awaited,
     * an active workspace goes to the update check, or sign-in is shown. With ignoreOfflineGate
     * true the network test needs internet capability but not validation.
     */
    private void handleIntent(Intent intent, boolean ignoreOfflineGate) {
        if (intent != null) {
            String deepLink = intent.getStringExtra("deep_link");
            String eventId = intent.getStringExtra("event_id");
            // Blank extras never overwrite an earlier pending value, so a later intent without
            // extras keeps the first deep link and event.
            if (deepLink != null && !deepLink.trim().isEmpty()) {
                pendingDeepLink = deepLink.trim();
            }
            if (eventId != null && !eventId.trim().isEmpty()) {
                pendingEventId = eventId.trim();
            }
        }

        // Only an activated workspace may open while offline.
        if (!state.active() && !activationInProgress
                && !portalNetworkAvailable(!ignoreOfflineGate)) {
            // Reached only when no workspace is active and no activation is running;
            // portalNetworkAvailable counts a missing ConnectivityManager or a runtime error as
            // online.
            showOfflineHome("Connect to the internet to sign in on this phone for the first time.");
            return;
        }

        // An activation link uses the scheme lornenia and the host activate, both compared without
        // regard to case, and carries code and server query parameters.
        Uri data = intent == null ? null : intent.getData();
        if (data != null && "lornenia".equalsIgnoreCase(data.getScheme())
                && "activate".equalsIgnoreCase(data.getHost())) {
            String code = data.getQueryParameter("code");
            String server = data.getQueryParameter("server");
            // Only a link to the LorneNia server activates; any other server is not contacted.
            if (code != null && server != null && GoldOffline.isLorneNia(Uri.parse(server))) {
                // The link is marked consumed and its data removed before activating, so a
                // recreated or re-routed activity cannot reuse the code.
                activationIntentConsumed = true;
                intent.setData(null);
                activate(code, server);
                return;
            }
        }

        // A link that failed the checks above falls through to the normal routing below.
        if (activationInProgress) {
            awaitActivation();
        } else if (state.active()) {
            checkForUpdateThenContinue(false);
        } else {
            showPasswordLogin();
        }
    }

    /**
     * Target of retries after an activation failure or lost access; it shows the password sign-in
     * form.
     */
    private void showActivationHelp() {
        showPasswordLogin();
    }

    /**
     * Replaces the screen with email and password fields. The button reads both fields when tapped
     * and hands them to passwordLogin.
     */
    private void showPasswordLogin() {
        nativePermissionsScreenOpen = false;
        root.removeAllViews();
        root.addView(text("LORNENIA", 27, true));
        root.addView(text("Secure Owner App", 19, true));
        root.addView(text("Sign in with the same email and password you use for your LorneNia company workspace.", 16, false));

        EditText email = new EditText(this);
        email.setHint("Email");
        email.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setSingleLine(true);
        LinearLayout.LayoutParams emailParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        emailParams.setMargins(28, 12, 28, 12);
        email.setLayoutParams(emailParams);
        root.addView(email);

        EditText password = new EditText(this);
        password.setHint("Password");
        password.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setSingleLine(true);
        LinearLayout.LayoutParams passwordParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        passwordParams.setMargins(28, 12, 28, 12);
        password.setLayoutParams(passwordParams);
        root.addView(password);

        Button signIn = button("Open Owner Cabinet");
        root.addView(signIn);
        signIn.setOnClickListener(view -> passwordLogin(email.getText().toString(), password.getText().toString()));
    }

    /**
     * Posts the credentials, with this device's id and name, to the fixed sign-in endpoint on the
     * executor. A 2xx reply must hold activation_code, which goes to activate with the reply's
     * server, or the fixed server when absent. A non-2xx status, a missing field or a network
     * error shows the failure with Try again back to the form. Only the email is trimmed; the
     * password is sent as typed.
     */
    private void passwordLogin(String email, String password) {
        String cleanEmail = email == null ? "" : email.trim();
        if (cleanEmail.isEmpty() || password == null || password.isEmpty()) {
            Toast.makeText(this, "Enter your email and password.", Toast.LENGTH_LONG).show();
            return;
        }
        root.removeAllViews();
        root.addView(text("Signing in to LorneNia…", 21, true));
        root.addView(new ProgressBar(this));
        executor.execute(() -> {
            try {
                JSONObject payload = new JSONObject()
                        .put("email", cleanEmail)
                        .put("password", password)
                        .put("device_id", state.deviceId())
                        .put("device_name", state.deviceName())
                        .put("app_version", APP_VERSION);
                JSONObject response = Api.post(LORNENIA_SERVER + "/wp-json/lornenia-owner-login/v1/login",
                        payload, "", "");
                // The HTTP status is read from the _http_status field; a missing field gives 0,
                // which fails the 2xx test.
                int status = response.optInt("_http_status");
                if (status < 200 || status >= 300) {
                    throw new IllegalStateException(response.optString("message", "Email or password not recognised."));
                }
                String code = response.getString("activation_code");
                String server = response.optString("server", LORNENIA_SERVER);
                // activate rebuilds views, so it is posted back to the UI thread.
                runOnUiThread(() -> activate(code, server));
            } catch (Exception ex) {
                runOnUiThread(() -> showMessage("Sign in failed", safeMessage(ex), "Try again", this::showPasswordLogin));
            }
        });
    }

    /**
     * Exchanges a one-time code for a session on the given server, with one activation at a time
     * across all instances; a second call only shows the waiting screen. On success the worker
     * stores the session and resets the setup acknowledgement so the new account sees the
     * permission screen. It then applies push settings, clears any unlock and continues to the
     * update check. On failure it records the message for awaitActivation and shows a retry
     * screen.
     */
    private void activate(String code, String server) {
        if (activationInProgress) {
            awaitActivation();
            return;
        }
        // Set on the UI thread before the task is submitted, so a recreation between submit and
        // worker start still sees an activation in progress.
        activationInProgress = true;
        activationFailure = "";
        nativePermissionsScreenOpen = false;
        root.removeAllViews();
        ProgressBar spinner = new ProgressBar(this);
        root.addView(text("Activating personal LorneNia access…", 21, true));
        root.addView(spinner);
        activationExecutor.execute(() -> {
            try {
                // Removes one trailing slash, so a server value ending in a slash is joined to the
                // endpoint path without a double slash.
                String apiBase = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
                JSONObject payload = new JSONObject()
                        .put("code", code)
                        .put("device_id", state.deviceId())
                        .put("device_name", state.deviceName())
                        .put("app_version", APP_VERSION)
                        .put("platform", "ANDROID_NATIVE")
                        .put("os_version", Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
                JSONObject response = Api.post(apiBase + "/wp-json/lornenia-mobile/v1/activate", payload, "", "");
                int status = response.optInt("_http_status");
                if (status < 200 || status >= 300) {
                    throw new IllegalStateException(response.optString("message", "Activation failed."));
                }
                // All five fields are read with getString before state.activate runs, so a 2xx
                // reply missing any of them throws and is reported as a failure before anything is
                // stored.
                state.activate(
                        response.getString("session_token"),
                        response.getString("api_base"),
                        response.getString("portal_url"),
                        response.getString("role"),
                        response.getString("name"));
                state.setPermissionSetupAcknowledged(false);
                applyPushConfig(response);
                PushSupport.initialize(this, state);
                // A new account starts locked: the in-memory flag and the recorded unlock are both
                // cleared, so an app lock that is on must be satisfied again.
                portalUnlocked = false;
                state.clearSecureUnlock();
                // The activity may have been destroyed while the request ran. The check skips UI
                // work on a dead instance, and a new instance learns the outcome through
                // awaitActivation.
                runOnUiThread(() -> {
                    if (!isDestroyed() && !isFinishing()) {
                        checkForUpdateThenContinue(false);
                    }
                });
            } catch (Exception error) {
                activationFailure = safeMessage(error);
                runOnUiThread(() -> {
                    if (!isDestroyed() && !isFinishing()) {
                        showMessage("Activation failed",
                                activationFailure + " Ask LorneNia for a new personal link if this link was already used or expired.",
                                "Try again",
                                this::showActivationHelp);
                    }
                });
            } finally {
                // Cleared in finally for both outcomes. On failure activationFailure is written
                // before this volatile write, so a poller that sees the flag drop also sees the
                // message.
                activationInProgress = false;
            }
        });
    }

    /**
     * Shows the waiting screen and polls the static activation flags every 150 ms on the main
     * handler until the worker finishes. Success needs an active state and an empty failure
     * message; otherwise the recorded message, or a generic one, is shown. Polling stops once the
     * activity is finishing or destroyed.
     */
    private void awaitActivation() {
        nativePermissionsScreenOpen = false;
        root.removeAllViews();
        root.addView(text("Activating personal LorneNia access…", 21, true));
        root.addView(new ProgressBar(this));
        chatBadgeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed() || isFinishing()) {
                    return;
                }
                if (activationInProgress) {
                    chatBadgeHandler.postDelayed(this, 150L);
                    return;
                }
                if (state.active() && activationFailure.isEmpty()) {
                    checkForUpdateThenContinue(false);
                } else {
                    String failure = activationFailure.isEmpty()
                            ? "Activation could not be completed." : activationFailure;
                    showMessage("Activation failed", failure, "Try again", MainActivity.this::showActivationHelp);
                }
            }
        }, 150L);
    }

    /**
     * Returns the exception's message, or a fixed activation text when the exception or its
     * message is null; callers outside activation get that same fallback text.
     */
    private String safeMessage(Exception error) {
        return error == null || error.getMessage() == null
                ? "Activation could not be completed." : error.getMessage();
    }

    /**
     * Saves the push block of an activation or session reply. A reply without a push object leaves
     * the stored config untouched, and missing fields default to disabled or empty strings.
     */
    private void applyPushConfig(JSONObject response) {
        JSONObject config = response == null ? null : response.optJSONObject("push");
        if (config == null) {
            return;
        }
        state.savePushConfig(
                config.optBoolean("enabled", false),
                config.optString("project_id", ""),
                config.optString("application_id", ""),
                config.optString("api_key", ""),
                config.optString("sender_id", ""));
    }

    private boolean locationGranted() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean cameraGranted() {
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Needs the app-level notification switch on every version, and from API 33 the runtime
     * POST_NOTIFICATIONS grant as well; without a NotificationManager the switch counts as on.
     */
    private boolean notificationGranted() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        boolean channelsAllowed = manager == null || manager.areNotificationsEnabled();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return channelsAllowed;
        }
        return checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED && channelsAllowed;
    }

    /**
     * Counts as granted when the app is exempt from battery optimisation, or when no PowerManager
     * is available.
     */
    private boolean batteryAccessGranted() {
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        return power == null || power.isIgnoringBatteryOptimizations(getPackageName());
    }

    /**
     * Drivers need all four. The Photos/Files entry on the screen goes through the system picker
     * and has no check here.
     */
    private boolean driverPermissionsComplete() {
        return notificationGranted()
                && locationGranted()
                && cameraGranted()
                && batteryAccessGranted();
    }

    /**
     * Roles other than driver need only notifications.
     */
    private boolean requiredPermissionsComplete() {
        return state.driverRole()
                ? driverPermissionsComplete()
                : notificationGranted();
    }

    /**
     * Moves on to the permission gate and checks the update endpoint in the background. With
     * afterResume false the gate is shown at once and a check runs unless one is in flight or no
     * transport exists. With afterResume true the screen is left alone and the check is skipped
     * within 30 minutes of the last one. A 2xx reply with update_available true replaces the
     * current screen with the mandatory update; errors and other statuses are ignored.
     */
    private void checkForUpdateThenContinue(boolean afterResume) {
        if (!state.active()) {
            showActivationHelp();
            return;
        }
        if (!afterResume) {
            // Entering by this path means the update screen is not showing, so Back behaves
            // normally until an update is found.
            updateScreenOpen = false;
            showPermissionGate();
        }
        if (updateCheckRunning) {
            return;
        }
        // Example: last check at elapsed 10,000,000 ms and a resume at 11,000,000 is 1,000,000 ms
        // later, under 1,800,000, so no request is made. A value of 0 means no check has finished
        // yet.
        if (afterResume
                && lastUpdateCheckElapsed > 0
                && SystemClock.elapsedRealtime() - lastUpdateCheckElapsed < UPDATE_CHECK_INTERVAL_MS) {
            return;
        }
        // networkAvailable looks only for a cellular, Wi-Fi or Ethernet transport, not for
        // validation, and treats errors as online.
        if (!networkAvailable()) {
            return;
        }
        updateCheckRunning = true;
        updateExecutor.execute(() -> {
            JSONObject result = null;
            try {
                result = Api.getFast(state.apiBase()
                                + "/update?current_version=" + Uri.encode(APP_VERSION),
                        state.sessionToken(), state.deviceId());
                int status = result.optInt("_http_status");
                if (status < 200 || status >= 300) {
                    result = null;
                }
            } catch (Exception ignored) {
                result = null;
            }
            // Both fields are updated even after a failed request, so a failure still waits out
            // the interval on later resumes.
            updateCheckRunning = false;
            lastUpdateCheckElapsed = SystemClock.elapsedRealtime();
            if (result != null && result.optBoolean("update_available", false)) {
                JSONObject updateInfo = result;
                runOnUiThread(() -> {
                    pendingUpdateInfo = updateInfo;
                    showMandatoryUpdate(updateInfo, true);
                });
            }
        });
    }

    /**
     * True while the mandatory update screen is showing, which makes Back move the task to the
     * background; only checkForUpdateThenContinue(false) clears it.
     */
    private boolean updateScreenOpen;

    /**
     * Tears down the portal and shows the update screen. If a stored download path points to an
     * existing file the button continues installation; otherwise it starts the download. With
     * automatic true that step starts at once; with false, used after a failed or declined install
     * step, it waits for a tap.
     */
    private void showMandatoryUpdate(JSONObject update, boolean automatic) {
        updateScreenOpen = true;
        nativePermissionsScreenOpen = false;
        destroyWebView();
        root.removeAllViews();
        // A null update object shows the version as new.
        String version = update == null ? "new" : update.optString("latest_version", "new");
        root.addView(text("LorneNia update required", 26, true));
        root.addView(text("Version " + version + " is ready. LorneNia will download the signed update automatically. Android will then ask you to confirm the update. Your account, activation and work data stay in place.", 16, false));
        ProgressBar progress = new ProgressBar(this);
        root.addView(progress);
        TextView status = text("Preparing update…", 15, true);
        root.addView(status);
        Button retry = button("Download update now");
        retry.setVisibility(View.GONE);
        root.addView(retry);

        // An empty stored path means nothing was downloaded; a stored path whose file is gone
        // falls to the download branch.
        File pending = state.pendingUpdateApk().isEmpty() ? null : new File(state.pendingUpdateApk());
        if (pending != null && pending.isFile()) {
            status.setText("Update downloaded. Android permission/confirmation is required to install it.");
            retry.setText("Continue installation");
            retry.setVisibility(View.VISIBLE);
            retry.setOnClickListener(view -> continuePendingUpdateInstall());
            if (automatic) {
                continuePendingUpdateInstall();
            }
        } else {
            retry.setText("Download update now");
            retry.setOnClickListener(view -> startUpdateDownload(update, status, retry));
            if (automatic) {
                startUpdateDownload(update, status, retry);
            }
        }
    }

    /**
     * Downloads the package to a fixed file name in the app's external Downloads directory, or a
     * cache updates directory when that is unavailable. When the reply gives sha256, the file's
     * hex digest must match or the file is deleted; without sha256 the comparison is skipped. On
     * success the path is stored and installation continues; on failure the message is shown with
     * the retry button.
     */
    private void startUpdateDownload(JSONObject update, TextView status, Button retry) {
        // A running download ignores further taps, and a null update does nothing.
        if (updateDownloadRunning || update == null) {
            return;
        }
        String downloadUrl = update.optString("download_url", "");
        if (downloadUrl.isEmpty()) {
            status.setText("Update download link is unavailable.");
            retry.setVisibility(View.VISIBLE);
            return;
        }
        updateDownloadRunning = true;
        retry.setVisibility(View.GONE);
        status.setText("Downloading LorneNia " + update.optString("latest_version", "update") + "…");
        executor.execute(() -> {
            String failure = null;
            File file = null;
            try {
                File directory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (directory == null) {
                    directory = new File(getCacheDir(), "updates");
                }
                file = new File(directory, "LorneNia-update.apk");
                Api.download(downloadUrl, file);
                // Trimmed and lower-cased because sha256() produces lower-case hex.
                String expected = update.optString("sha256", "").trim().toLowerCase();
                if (!expected.isEmpty() && !expected.equals(sha256(file))) {
                    throw new IllegalStateException("Update security check failed.");
                }
                // The path is stored only after the hash check, so continuePendingUpdateInstall
                // only finds files that passed it.
                state.setPendingUpdateApk(file.getAbsolutePath());
            } catch (Exception exception) {
                failure = exception.getMessage() == null ? "Update download failed." : exception.getMessage();
                if (file != null) {
                    try {
                        file.delete();
                    } catch (Exception ignored) {
                    }
                }
            }
            // Cleared on the worker before the result is posted, so a retry tap after a failure
            // can start a new download.
            updateDownloadRunning = false;
            final String finalFailure = failure;
            runOnUiThread(() -> {
                if (finalFailure != null) {
                    status.setText(finalFailure + " Check your internet connection and try again.");
                    retry.setVisibility(View.VISIBLE);
                } else {
                    status.setText("Update downloaded. Opening Android installer…");
                    continuePendingUpdateInstall();
                }
            });
        });
    }

    /**
     * Streams the file in 32 KiB chunks and renders the digest as 64 lower-case hex characters.
     * The & 0xff turns a signed byte such as -12 into 244, which formats as f4 rather than a
     * sign-extended value.
     */
    private String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream stream = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder builder = new StringBuilder();
        for (byte value : digest.digest()) {
            builder.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    /**
     * Installs the stored package if there is one. A stored path whose file is missing is
     * forgotten and, when update info is known, the update screen is redrawn so the download can
     * run again. Without permission to install packages it opens that system screen and sets a
     * flag so onResume comes back here; only if that screen cannot open is a message shown
     * pointing to app settings.
     */
    private void continuePendingUpdateInstall() {
        String path = state.pendingUpdateApk();
        if (path == null || path.isEmpty()) {
            return;
        }
        File file = new File(path);
        if (!file.isFile()) {
            state.clearPendingUpdateApk();
            if (pendingUpdateInfo != null) {
                showMandatoryUpdate(pendingUpdateInfo, false);
            }
            return;
        }
        if (!getPackageManager().canRequestPackageInstalls()) {
            waitingForUpdateInstallPermission = true;
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())));
            } catch (Exception exception) {
                showMessage("Allow LorneNia updates",
                        "Android must allow LorneNia to install its own signed updates. Open app settings and enable Install unknown apps for LorneNia.",
                        "Open Settings",
                        this::openApplicationSettings);
            }
            return;
        }
        launchUpdateInstaller(file);
    }

    /**
     * Passes the package to the system installer through the file provider with a read grant on
     * the content URI. The stored path is cleared before starting, so returning to the app does
     * not start the installer again by itself. On failure the redrawn update screen therefore
     * offers a fresh download, and a toast explains.
     */
    private void launchUpdateInstaller(File file) {
        try {
            Uri uri = FileProvider.getUriForFile(this, "uk.lornenia.mobile.fileprovider", file);
            Intent installer = new Intent(Intent.ACTION_VIEW);
            installer.setDataAndType(uri, "application/vnd.android.package-archive");
            installer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            state.clearPendingUpdateApk();
            startActivity(installer);
        } catch (Exception exception) {
            if (pendingUpdateInfo != null) {
                showMandatoryUpdate(pendingUpdateInfo, false);
            }
            Toast.makeText(this, "Android could not open the LorneNia update installer.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Central step after activation and the update check. It refreshes push channels and registers
     * the token when notifications are allowed. The portal opens only when the role's required
     * permissions are granted and the continue button has been pressed once; otherwise the setup
     * variant of the permissions screen is shown.
     */
    private void showPermissionGate() {
        if (!state.active()) {
            showActivationHelp();
            return;
        }
        PushSupport.ensureChannels(this);
        PushSupport.initialize(this, state);
        if (notificationGranted()) {
            PushSupport.registerCurrentToken(this, state);
        }
        if (requiredPermissionsComplete() && state.permissionSetupAcknowledged()) {
            nativePermissionsScreenOpen = false;
            openPortalInstantlyAndValidate();
            return;
        }
        // Marks the screen as the setup gate, so permission results and returns from settings come
        // back here rather than to the settings variant.
        permissionsScreenFromPortal = false;
        showPermissionsPrivacy(false);
    }

    /**
     * Opens the portal at once, as the offline shell when the network is not validated, and only
     * on a validated network checks the session quietly; a revoked session then replaces the
     * portal with the access-stopped notice.
     */
    private void openPortalInstantlyAndValidate() {
        if (!state.active()) {
            showActivationHelp();
            return;
        }
        // Show the portal first and validate the session in the background.
        ensureSecureUnlockThenShowPortal();
        if (portalNetworkAvailable()) {
            validateSessionThenOpen(true);
        }
    }

    /** A native offline destination that does not depend on WebView DNS/network behaviour. */
    private void showOfflineHome(String detail) {
        nativePermissionsScreenOpen = false;
        root.removeAllViews();
        destroyWebView();
        root.addView(text("LorneNia", 27, true));
        root.addView(text("You're offline", 19, true));
        root.addView(text(detail, 16, false));
        Button retry = oliveButton(state.active() ? "Try again" : "Continue to sign in");
        // Active workspaces retry the online portal. Otherwise the button re-runs intent routing
        // with the offline gate relaxed, which needs internet capability but not validation, so a
        // network Android has not validated yet can still proceed.
        retry.setOnClickListener(view -> {
            if (state.active()) {
                retryOnlinePortal();
            } else if (portalNetworkAvailable(false)) {
                handleIntent(getIntent(), true);
            } else {
                Toast.makeText(this, "There is still no internet connection.", Toast.LENGTH_SHORT).show();
            }
        });
        root.addView(retry);
    }

    /**
     * Builds the Permissions & Privacy screen. With appendPrivacy true it is the settings variant
     * opened from the portal, which adds the app lock toggle on API 29 and later, profile photo
     * and notification sound buttons, and a Back button when something is missing; false is the
     * setup gate. The continue button appears only when required permissions are complete, and it
     * records the acknowledgement that showPermissionGate needs.
     */
    private void showPermissionsPrivacy(boolean appendPrivacy) {
        if (!state.active()) {
            showActivationHelp();
            return;
        }
        nativePermissionsScreenOpen = true;
        // Set here as well, so a permission dialog or settings visit started from this screen
        // returns to the same variant.
        permissionsScreenFromPortal = appendPrivacy;
        root.removeAllViews();
        applyOliveNativeBackground();

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, 8, 0, 36);
        scroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 gives the scroll view all the vertical space left in root.
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f));

        content.addView(oliveText(appendPrivacy ? "Settings" : "LorneNia setup", 16, true));
        content.addView(oliveText("Permissions & Privacy", 27, true));

        // The app lock row is offered only in the settings variant and only on API 29 (Q) and
        // later.
        if (appendPrivacy && state.active() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean lockEnabled = state.appLockEnabled();
            content.addView(oliveText(lockEnabled ? "LorneNia app lock is on" : "LorneNia app lock is off", 19, true));
            content.addView(oliveText(
                    "Optional extra confirmation with your fingerprint, face or device PIN when opening LorneNia.",
                    14, false));
            Button lockButton = oliveButton(lockEnabled ? "Turn off app lock" : "Turn on app lock");
            lockButton.setOnClickListener(view -> toggleAppLock());
            content.addView(lockButton);
        }

        if (state.driverRole()) {
            // Counts five items, with Photos/Files always counted because it needs no grant.
            // Example: notifications and camera allowed, location and battery not, gives 1 + 0 + 1
            // + 1 + 0 = 3, shown as 3 of 5 ready.
            int completed = (notificationGranted() ? 1 : 0)
                    + (locationGranted() ? 1 : 0)
                    + (cameraGranted() ? 1 : 0)
                    + 1
                    + (batteryAccessGranted() ? 1 : 0);
            content.addView(
                    oliveText(completed + " of 5 ready", 18, true));
            content.addView(oliveText(
                    "LorneNia needs these permissions for work. Tracking is never started just because the app is installed: location is used only for an active work journey after you press On My Way, and the foreground tracking service stops when you arrive, the job ends, access is revoked or the safety timeout is reached.",
                    15, false));

            addPermissionItem(content,
                    "Notifications",
                    "Used for new jobs, confirmation requests, job changes, invoices and payments.",
                    notificationGranted(),
                    notificationActionLabel(),
                    this::requestNotificationsOrOpenSettings);

            addPermissionItem(content,
                    "Location",
                    "Precise location is used only for active work journeys after you press On My Way.",
                    locationGranted(),
                    locationActionLabel(),
                    this::requestLocationOrOpenSettings);

            addPermissionItem(content,
                    "Camera",
                    "Used for POD, receipts, compliance documents, damage photos and other work evidence.",
                    cameraGranted(),
                    cameraActionLabel(),
                    this::requestCameraOrOpenSettings);

            // Passed as granted with no label or action, so the card shows as available and gets
            // no button.
            addPermissionItem(content,
                    "Photos / Files",
                    "Available through Android's secure system picker. LorneNia does not request full access to your phone storage; you choose the specific work file or photo to upload.",
                    true, null, null);

            // The label becomes null once the exemption is held, and addPermissionItem adds no
            // button without a label.
            addPermissionItem(content,
                    "Background tracking",
                    "Allows the active On My Way GPS journey to continue reliably with the screen locked. LorneNia uses a visible foreground location service rather than permanent Always location access.",
                    batteryAccessGranted(),
                    batteryAccessGranted() ? null : "Allow background operation",
                    this::openBatteryAccess);
        } else {
            // Java adds the two integers before joining the text, so with notifications allowed
            // this reads 2 of 2 ready, otherwise 1 of 2 ready.
            content.addView(oliveText((notificationGranted() ? 1 : 0) + 1 + " of 2 ready", 18, true));
            content.addView(oliveText(
                    "Owner and Operations Manager access only needs work notifications plus the secure Android file picker. Driver-only tracking permissions are not requested for management accounts.",
                    15, false));

            addPermissionItem(content,
                    "Notifications",
                    "Used for driver confirmations, important job changes, invoices, payments and operational alerts.",
                    notificationGranted(),
                    notificationActionLabel(),
                    this::requestNotificationsOrOpenSettings);

            addPermissionItem(content,
                    "Photos / Files",
                    "Available through Android's secure system picker without full storage access.",
                    true, null, null);
        }

        // Reports only whether push settings are stored; it does not affect whether the user can
        // continue.
        content.addView(oliveText(state.pushConfigured()
                        ? "Push service: configured" : "Push service: awaiting Owner Firebase setup",
                14, false));

        if (appendPrivacy) {
            content.addView(oliveText("Profile", 20, true));
            content.addView(oliveText(
                    "Your photo is used in LorneNia Chat and beside messages. Each user can change only their own profile photo.",
                    14, false));
            Button profileButton = oliveButton("Change profile photo");
            profileButton.setOnClickListener(view -> startActivity(new Intent(this, ProfilePhotoActivity.class)));
            content.addView(profileButton);

            content.addView(oliveText("Notification sounds", 20, true));
            content.addView(oliveText(
                    "Android lets each user choose a different sound for each LorneNia notification channel.",
                    14, false));
            Button jobsSound = oliveButton("Jobs & confirmations sound");
            jobsSound.setOnClickListener(view -> openNotificationChannelSettings(PushSupport.CHANNEL_JOBS));
            content.addView(jobsSound);
            Button financeSound = oliveButton("Invoices & payments sound");
            financeSound.setOnClickListener(view -> openNotificationChannelSettings(PushSupport.CHANNEL_FINANCE));
            content.addView(financeSound);
            Button chatSound = oliveButton("Chat messages sound");
            chatSound.setOnClickListener(view -> openNotificationChannelSettings(PushSupport.CHANNEL_CHAT));
            content.addView(chatSound);
            Button generalSound = oliveButton("General updates sound");
            generalSound.setOnClickListener(view -> openNotificationChannelSettings(PushSupport.CHANNEL_UPDATES));
            content.addView(generalSound);
        }

        // With permissions missing neither variant offers a continue button. In setup mode, Back
        // goes through showPermissionGate, which shows this screen again.
        if (requiredPermissionsComplete()) {
            Button continueButton = oliveButton(appendPrivacy
                    ? "Back to LorneNia"
                    : "Setup complete — Continue to LorneNia");
            continueButton.setOnClickListener(view -> {
                // The acknowledgement is stored before the portal opens, so later gates skip this
                // screen while the permissions stay granted.
                state.setPermissionSetupAcknowledged(true);
                nativePermissionsScreenOpen = false;
                PushSupport.registerCurrentToken(this, state);
                openPortalInstantlyAndValidate();
            });
            content.addView(continueButton);
        } else {
            content.addView(oliveText(
                    "Permission required: LorneNia will not silently continue with missing work permissions. Allow the required item above or use Open Settings.",
                    14, true));
            if (appendPrivacy) {
                Button back = oliveButton("Back");
                // Goes through the gate, which opens the portal only when both permissions and
                // acknowledgement are satisfied.
                back.setOnClickListener(view -> showPermissionGate());
                content.addView(back);
            }
        }
    }

    /**
     * Adds one card: title, a status line in green when granted or orange when not, and the
     * explanation. A button is added only when the item is not granted and both label and action
     * are given. The root parameter is the content column passed in, not the activity's root
     * field.
     */
    private void addPermissionItem(LinearLayout root,
            String title,
            String detail,
            boolean granted,
            String actionLabel,
            Runnable action) {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.argb(236, 39, 43, 27));
        drawable.setCornerRadius(24f);
        drawable.setStroke(1, Color.argb(150, 0xff, 0xaa, 0x46));
        item.setBackground(drawable);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setMargins(22, 10, 22, 10);
        item.setLayoutParams(layout);
        item.setPadding(10, 8, 10, 10);

        item.addView(oliveText(title, 19, true));
        TextView status = oliveText(granted ? "Allowed / Available" : "Permission required", 15, true);
        status.setTextColor(granted ? Color.rgb(134, 239, 172) : Color.rgb(253, 186, 116));
        item.addView(status);
        TextView body = oliveText(detail, 14, false);
        body.setTextColor(Color.rgb(226, 232, 240));
        item.addView(body);
        if (!granted && actionLabel != null && action != null) {
            Button button = oliveButton(actionLabel);
            button.setOnClickListener(view -> action.run());
            item.addView(button);
        }
        root.addView(item);
    }

    /**
     * Before API 33 notifications can only be changed in settings. From 33, Allow is offered until
     * the app has asked once, and again while Android says a rationale may be shown; after that
     * the label is Open Settings. Returns null when already granted.
     */
    private String notificationActionLabel() {
        if (notificationGranted()) {
            return null;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return "Open Settings";
        }
        if (!state.permissionRequested("notifications")) {
            return "Allow";
        }
        if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            return "Allow";
        }
        return "Open Settings";
    }

    /**
     * Same pattern as notifications: Allow until asked once or while a rationale may be shown,
     * then Open Settings.
     */
    private String locationActionLabel() {
        if (locationGranted()) {
            return null;
        }
        if (!state.permissionRequested("location")) {
            return "Allow precise location";
        }
        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return "Allow precise location";
        }
        return "Open Settings";
    }

    private String cameraActionLabel() {
        if (cameraGranted()) {
            return null;
        }
        if (!state.permissionRequested("camera")) {
            return "Allow camera";
        }
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            return "Allow camera";
        }
        return "Open Settings";
    }

    /**
     * Mirrors notificationActionLabel so the action matches the label shown. The request is
     * recorded before the dialog, so after a refusal the rationale check decides whether the app
     * can still ask.
     */
    private void requestNotificationsOrOpenSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || (state.permissionRequested("notifications")
                && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))) {
            openAppNotificationSettings();
            return;
        }
        state.markPermissionRequested("notifications");
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                REQUEST_NOTIFICATIONS);
    }

    /**
     * Asks for fine and coarse location together, but only fine location counts as granted
     * elsewhere.
     */
    private void requestLocationOrOpenSettings() {
        if (state.permissionRequested("location")
                && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            openApplicationSettings();
            return;
        }
        state.markPermissionRequested("location");
        requestPermissions(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        }, REQUEST_LOCATION);
    }

    private void requestCameraOrOpenSettings() {
        if (state.permissionRequested("camera")
                && !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            openApplicationSettings();
            return;
        }
        state.markPermissionRequested("camera");
        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    /**
     * Tries the per-app exemption dialog first, then the general battery optimisation list, then
     * the app details page; the waiting flag makes onResume redraw the permissions screen
     * afterwards.
     */
    private void openBatteryAccess() {
        waitingForSystemSettings = true;
        try {
            startActivity(new Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception ignored) {
            try {
                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (Exception stillIgnored) {
                openApplicationSettings();
            }
        }
    }

    /**
     * Sets the waiting flag so the permissions screen is redrawn when the user comes back from app
     * details.
     */
    private void openApplicationSettings() {
        waitingForSystemSettings = true;
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
    }

    private void openAppNotificationSettings() {
        waitingForSystemSettings = true;
        try {
            startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
        } catch (Exception ignored) {
            openApplicationSettings();
        }
    }

    /**
     * Opens the settings of one notification channel, where its sound is chosen, and forces the
     * return to the settings variant, since these buttons appear only there.
     */
    private void openNotificationChannelSettings(String channelId) {
        waitingForSystemSettings = true;
        permissionsScreenFromPortal = true;
        try {
            startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                    .putExtra(Settings.EXTRA_CHANNEL_ID, channelId));
        } catch (Exception ignored) {
            openAppNotificationSettings();
        }
    }

    /**
     * Any of the three permission results redraws the screen the request came from, so status
     * lines and buttons show the new grants; the result arrays themselves are not read.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION
                || requestCode == REQUEST_NOTIFICATIONS
                || requestCode == REQUEST_CAMERA) {
            if (permissionsScreenFromPortal) {
                showPermissionsPrivacy(true);
            } else {
                showPermissionGate();
            }
        }
    }

    /** Confirms that this mobile session has not been revoked. Transient failures do not sign anybody out. */
    private void validateSessionThenOpen(boolean quiet) {
        if (!state.active() || sessionCheckRunning) {
            return;
        }
        // With quiet false a progress screen is shown and the portal opens after the check; with
        // quiet true the current screen is left alone and only revocation changes it.
        sessionCheckRunning = true;
        if (!quiet) {
            nativePermissionsScreenOpen = false;
            root.removeAllViews();
            ProgressBar progress = new ProgressBar(this);
            root.addView(text("Opening secure LorneNia…", 21, true));
            root.addView(progress);
        }
        executor.execute(() -> {
            boolean revoked = false;
            try {
                JSONObject session = Api.getFast(state.apiBase() + "/me", state.sessionToken(), state.deviceId());
                int status = session.optInt("_http_status");
                // Only 401 and 403 count as revocation. Other non-2xx statuses and exceptions keep
                // the stored session and record no check time, so the next eligible resume tries
                // again.
                if (status == 401 || status == 403) {
                    revoked = true;
                } else if (status >= 200 && status < 300) {
                    // A 2xx reply refreshes portal address, role and name, push settings and, when
                    // notifications are allowed, the push token.
                    state.updatePortal(session.optString("portal_url"), session.optString("role"), session.optString("name"));
                    applyPushConfig(session);
                    PushSupport.initialize(this, state);
                    if (notificationGranted()) {
                        PushSupport.registerCurrentToken(this, state);
                    }
                    lastSessionCheckElapsed = SystemClock.elapsedRealtime();
                }
            } catch (Exception ignored) {
                // Preserve the locally stored credential when the network itself is temporarily unavailable.
            }
            final boolean accessStopped = revoked;
            sessionCheckRunning = false;
            runOnUiThread(() -> {
                if (accessStopped) {
                    // Revocation stops journey tracking, wipes stored state and tears down the
                    // portal before showing the notice.
                    stopService(new Intent(this, JourneyTrackingService.class));
                    state.clear();
                    destroyWebView();
                    showAccessStopped();
                } else if (!quiet) {
                    ensureSecureUnlockThenShowPortal();
                }
            });
        });
    }

    private void showAccessStopped() {
        showMessage("LorneNia access stopped",
                "This phone no longer has access to LorneNia. Contact the Owner if access should be restored. A new personal activation link will be required.",
                "OK", this::showActivationHelp);
    }

    /**
     * Turning the lock off needs no authentication. Turning it on requires a successful device
     * authentication, which also counts as a fresh unlock; failure or cancel shows a message
     * leading back to settings.
     */
    private void toggleAppLock() {
        if (state.appLockEnabled()) {
            state.setAppLockEnabled(false);
            portalUnlocked = false;
            showPermissionsPrivacy(true);
            return;
        }
        SecureUnlock.authenticate(this,
                () -> {
                    state.setAppLockEnabled(true);
                    state.recordSecureUnlock();
                    portalUnlocked = true;
                    showPermissionsPrivacy(true);
                },
                () -> showMessage("App lock is off",
                        "Set up a screen lock on this device and confirm it to enable LorneNia app lock.",
                        "Back to settings",
                        () -> showPermissionsPrivacy(true)));
    }

    private void ensureSecureUnlockThenShowPortal() {
        ensureSecureUnlockThen(this::showPortal);
    }

    /**
     * Runs the action directly when app lock is off. Otherwise an unlock recorded within the
     * 15-minute grace marks the process unlocked without a prompt. Failing that, device
     * authentication runs the action on success, and on failure shows a locked screen whose Unlock
     * button retries with the same action.
     */
    private void ensureSecureUnlockThen(Runnable action) {
        if (!state.appLockEnabled()) {
            action.run();
            return;
        }
        if (!portalUnlocked && state.secureUnlockFresh(BIOMETRIC_GRACE_MS)) {
            portalUnlocked = true;
        }
        if (portalUnlocked) {
            action.run();
            return;
        }
        SecureUnlock.authenticate(this, () -> {
            portalUnlocked = true;
            state.recordSecureUnlock();
            action.run();
        }, () -> showMessage("LorneNia locked",
                "Confirm with your device to open LorneNia.", "Unlock",
                () -> ensureSecureUnlockThen(action)));
    }

    /**
     * Releases the current portal and every reference to its frame and overlay. The reconnect
     * callback and readyOfflinePortal are cleared first so network events cannot reach a dead
     * page, and the generation bump cancels any pending loading timeout.
     */
    private void destroyWebView() {
        stopOfflineReconnect();
        readyOfflinePortal = null;
        if (webView == null) {
            return;
        }
        try {
            webView.removeJavascriptInterface("LorneNiaAndroid");
            webView.stopLoading();
            webView.destroy();
        } catch (Exception ignored) {
        }
        webView = null;
        portalFrame = null;
        portalLoadingOverlay = null;
        portalLoadingText = null;
        portalLoadingBack = null;
        portalLoadGeneration++;
    }

    /**
     * Builds the native loading layer shown above the WebView, with a way back if
     * the page takes too long to appear.
     */
    private LinearLayout buildPortalLoadingOverlay() {
        LinearLayout overlay = new LinearLayout(this);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setGravity(Gravity.CENTER);
        overlay.setPadding(34, 34, 34, 34);
        overlay.setBackgroundColor(Color.rgb(7, 11, 7));
        // Clickable and focusable so taps do not reach the WebView underneath while the page
        // loads.
        overlay.setClickable(true);
        overlay.setFocusable(true);

        ProgressBar spinner = new ProgressBar(this);
        LinearLayout.LayoutParams spinnerLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        spinnerLayout.setMargins(0, 0, 0, 18);
        spinner.setLayoutParams(spinnerLayout);
        overlay.addView(spinner);

        // Kept in fields so showPortalLoading and its timeout can reset or change the text.
        portalLoadingText = oliveText("Opening LorneNia…", 17, true);
        portalLoadingText.setGravity(Gravity.CENTER);
        portalLoadingText.setPadding(12, 6, 12, 12);
        overlay.addView(portalLoadingText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView note = oliveText("Please wait. LorneNia remains open while this page loads.",
                13, false);
        note.setGravity(Gravity.CENTER);
        note.setTextColor(Color.rgb(185, 198, 181));
        note.setPadding(20, 0, 20, 12);
        overlay.addView(note, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        portalLoadingBack = oliveButton("Back to LorneNia");
        portalLoadingBack.setVisibility(View.GONE);
        // Stops the load, then goes back in history when possible, or otherwise reloads the portal
        // home.
        portalLoadingBack.setOnClickListener(view -> {
            if (webView == null) {
                return;
            }
            try {
                webView.stopLoading();
                if (webView.canGoBack()) {
                    webView.goBack();
                } else if (state.active() && state.portalUrl() != null && !state.portalUrl().isEmpty()) {
                    webView.loadUrl(state.portalUrl());
                }
            } catch (Exception ignored) {
            }
        });
        overlay.addView(portalLoadingBack);
        return overlay;
    }

    /**
     * Shows the overlay for a new page and arms a 7-second check tied to this load's generation.
     * If the overlay is still up then: an offline shell gives way to the native offline page; a
     * portal-host page without a validated network switches to the offline shell; anything else
     * changes the text and reveals the Back button.
     */
    private void showPortalLoading(String url, boolean offlineShell) {
        if (portalLoadingOverlay == null) {
            return;
        }
        final long generation = ++portalLoadGeneration;
        if (portalLoadingText != null) {
            portalLoadingText.setText("Opening LorneNia…");
        }
        if (portalLoadingBack != null) {
            portalLoadingBack.setVisibility(View.GONE);
        }
        portalLoadingOverlay.setVisibility(View.VISIBLE);
        portalLoadingOverlay.bringToFront();
        // Example: two loads start within seven seconds at generations 5 and 6; when the first
        // check runs, portalLoadGeneration is 6 or higher, so only the second check can act.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (generation != portalLoadGeneration || portalLoadingOverlay == null
                    || portalLoadingOverlay.getVisibility() != View.VISIBLE) {
                return;
            }
            if (offlineShell) {
                showOfflineHome("Offline Work could not open. Try again when connected.");
                return;
            }
            Uri pending = url == null ? null : Uri.parse(url);
            if (pending != null && GoldOffline.isLorneNia(pending) && !portalNetworkAvailable()) {
                showPortal(true);
                return;
            }
            if (portalLoadingText != null) {
                portalLoadingText.setText("Still opening…");
            }
            if (portalLoadingBack != null) {
                portalLoadingBack.setVisibility(View.VISIBLE);
            }
        }, 7_000L);
    }

    /**
     * The increment cancels the pending timeout even if the overlay is shown again later for
     * another page.
     */
    private void hidePortalLoading() {
        portalLoadGeneration++;
        if (portalLoadingOverlay != null) {
            portalLoadingOverlay.setVisibility(View.GONE);
        }
        if (portalLoadingBack != null) {
            portalLoadingBack.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the offline shell whenever the active network is not validated.
     */
    private void showPortal() {
        showPortal(!portalNetworkAvailable());
    }

    private void showPortal(boolean offlineShell) {
        showPortal(offlineShell, false);
    }

    /**
     * Builds a fresh WebView for the live portal or the offline shell. The shell needs an active
     * workspace and a launch address from GoldOffline; without one the native offline page is
     * shown. The live portal gets the native bridge, a download handler and a user agent tag with
     * version and role. It loads the pending deep link when that is on the portal host, else the
     * stored portal address, passed through GoldOffline.directOnlineRetry when recoveryNavigation
     * is true.
     */
    private void showPortal(boolean offlineShell, boolean recoveryNavigation) {
        Uri offlineLaunch = offlineShell && state.active()
                ? GoldOffline.launchUrl(state.portalUrl()) : null;
        if (offlineShell && offlineLaunch == null) {
            showOfflineHome("Connect to the internet to open this workspace.");
            return;
        }
        nativePermissionsScreenOpen = false;
        root.removeAllViews();
        // The old view is destroyed before the new one is assigned, so its leftover callbacks fail
        // the view == webView checks below and are ignored.
        destroyWebView();
        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(7, 11, 7));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        // Mixed content is never allowed, so HTTP subresources on an HTTPS page are blocked.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // SecurePdfActivity receives this same extended agent through an intent extra when it
        // opens protected PDFs.
        settings.setUserAgentString(settings.getUserAgentString()
                + " LorneNiaNative/" + APP_VERSION
                + " role/" + state.role());

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(webView, true);
        // The offline shell does not receive the native bridge.
        if (!offlineShell) {
            webView.addJavascriptInterface(new PortalBridge(), "LorneNiaAndroid");
        }
        webView.setWebChromeClient(new LorneNiaChromeClient());
        final Uri offlineTarget = offlineLaunch;
        webView.setWebViewClient(new WebViewClient() {
            // Becomes true when the first page of this WebView is visible; before that, an
            // ERROR_UNKNOWN main-frame error also switches to the offline shell.
            private boolean portalCommitted;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // The view check ignores callbacks from a WebView that has already been replaced.
                if (view == webView) {
                    showPortalLoading(url, offlineShell);
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                if (view != webView) {
                    return;
                }
                portalCommitted = true;
                hidePortalLoading();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (view != webView) {
                    return;
                }
                hidePortalLoading();
                if (offlineShell) {
                    // Only the launch page itself arms the reconnect listener, and
                    // startOfflineReconnect does so only while the activity is resumed.
                    if (GoldOffline.isLaunchPage(offlineTarget, url)) {
                        readyOfflinePortal = view;
                        startOfflineReconnect();
                    }
                    return;
                }
                // A blank main page is undone by going back or reloading the portal home, and gets
                // no bridge script.
                if (url != null && url.startsWith("about:blank")) {
                    recoverFromBlankNavigation(view);
                    return;
                }
                injectNativeBridge(view);
                // The pending event is marked read once a portal-host page finishes, which also
                // clears the pending deep link.
                if (!pendingEventId.isEmpty() && isSafeDeepLink(url)) {
                    markPendingEventRead();
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Live portal requests go to the network unchanged. In offline mode every request
                // is passed to GoldOffline.response with the app assets and the launch address,
                // and its result is returned to the WebView.
                if (!offlineShell) {
                    return null;
                }
                return GoldOffline.response(getAssets(), offlineTarget, request);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame errors on portal-host addresses are handled; subresource and
                // other-host errors are left to the page.
                if (view != webView || !request.isForMainFrame()
                        || !GoldOffline.isLorneNia(request.getUrl())) {
                    return;
                }
                if (offlineShell) {
                    showOfflineHome("Offline Work could not open. Try again when connected.");
                } else if (isPortalNetworkError(error.getErrorCode())
                        || (!portalCommitted && error.getErrorCode() == WebViewClient.ERROR_UNKNOWN)) {
                    // A connect, DNS, timeout or I/O failure, or an unknown error before anything
                    // was shown, replaces the live portal with the offline shell.
                    showPortal(true);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // No link navigates inside the offline shell; a main-frame navigation instead
                // tries to return to the live portal.
                if (offlineShell) {
                    if (view == webView && request.isForMainFrame()) {
                        retryOnlinePortal();
                    }
                    return true;
                }
                return handlePortalNavigation(view, request == null ? null : request.getUrl());
            }

            // String form of the same callback, with the same routing.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (offlineShell) {
                    if (view == webView) {
                        retryOnlinePortal();
                    }
                    return true;
                }
                return handlePortalNavigation(view, url == null ? null : Uri.parse(url));
            }
        });
        // Downloads take one of three paths. PDFs carrying any of four private-evidence query
        // parameters open in SecurePdfActivity. Image streams with lmdh_profile_private_stream=1
        // and signature and expiry parameters are saved through SecureDocumentSaver. Anything else
        // goes to whichever app handles the address, with a toast if that fails.
        webView.setDownloadListener((url, userAgent, disposition, mimeType, contentLength) -> {
            try {
                Uri downloadUri = Uri.parse(url == null ? "" : url);
                boolean protectedPdf = "application/pdf".equalsIgnoreCase(mimeType)
                        && (downloadUri.getQueryParameter("lmdh_driver_private_evidence") != null
                            || downloadUri.getQueryParameter("lmdh_private_evidence") != null
                            || downloadUri.getQueryParameter("lmv2_tenant_receipt") != null
                            || downloadUri.getQueryParameter("lm_scv2_private_file") != null);
                if (protectedPdf) {
                    Intent protectedIntent = new Intent(this, SecurePdfActivity.class);
                    protectedIntent.putExtra("secure_pdf_url", url);
                    protectedIntent.putExtra("secure_pdf_title", "Private document PDF");
                    protectedIntent.putExtra("secure_pdf_browser_ua", webView.getSettings().getUserAgentString());
                    // Computed before the viewer starts, so the portal behind it may already be
                    // reloading its home page when the viewer closes.
                    protectedIntent.putExtra("secure_pdf_return_to_portal", preparePortalAfterDocument(url));
                    startActivity(protectedIntent);
                    return;
                }
                boolean protectedInlineImage = "1".equals(downloadUri.getQueryParameter("lmdh_profile_private_stream"))
                        && downloadUri.getQueryParameter("stream_sig") != null
                        && downloadUri.getQueryParameter("stream_exp") != null;
                if (protectedInlineImage) {
                    SecureDocumentSaver.save(this, url, "LorneNia document", mimeType);
                    return;
                }
                startActivity(new Intent(Intent.ACTION_VIEW, downloadUri));
            } catch (Exception ignored) {
                Toast.makeText(this, "Unable to open download.", Toast.LENGTH_LONG).show();
            }
        });

        portalFrame = new FrameLayout(this);
        portalFrame.setBackgroundColor(Color.rgb(7, 11, 7));
        portalFrame.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        portalLoadingOverlay = buildPortalLoadingOverlay();
        portalFrame.addView(portalLoadingOverlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The offline shell gets a native button above the frame, so returning online does not
        // depend on the shell page.
        if (offlineShell) {
            Button retryOnline = oliveButton("Open LorneNia online");
            retryOnline.setOnClickListener(view -> retryOnlinePortal());
            root.addView(retryOnline);
        }
        root.addView(portalFrame, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f));
        // Secure roles keep the screen on while the portal is shown; onPause clears the flag and
        // onResume sets it again when a portal exists.
        if (state.secureRole()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // A pending deep link is used only when isSafeDeepLink accepts it; any other value falls
        // back to the stored portal address.
        String deepLink = isSafeDeepLink(pendingDeepLink) ? pendingDeepLink : state.portalUrl();
        if (recoveryNavigation) {
            deepLink = GoldOffline.directOnlineRetry(deepLink);
        }
        // offlineTarget cannot be null here, because the offline branch returned earlier when no
        // launch address existed.
        webView.loadUrl(offlineShell ? offlineTarget.toString() : deepLink);
    }

    /**
     * Leaves the offline shell for the live portal. Internet capability without validation is
     * enough to try. The unlock check runs first, and the active state is checked again inside it
     * because authentication can finish later, after the session may have been cleared.
     */
    private void retryOnlinePortal() {
        if (!state.active()) {
            showActivationHelp();
        } else if (portalNetworkAvailable(false)) {
            ensureSecureUnlockThen(() -> {
                if (!state.active()) {
                    showActivationHelp();
                } else {
                    showPortal(false, true);
                    validateSessionThenOpen(true);
                }
            });
        } else {
            Toast.makeText(this, "There is still no internet connection.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Accepts only http or https addresses whose host equals the stored portal host, ignoring
     * case, port and path. Blank or relative values, any host that differs even as a subdomain,
     * and every address while inactive are rejected.
     */
    private boolean isSafeDeepLink(String value) {
        if (value == null || value.trim().isEmpty() || !state.active()) {
            return false;
        }
        try {
            Uri deepLink = Uri.parse(value.trim());
            Uri portal = Uri.parse(state.portalUrl());
            String scheme = deepLink.getScheme() == null ? "" : deepLink.getScheme().toLowerCase();
            String host = deepLink.getHost() == null ? "" : deepLink.getHost().toLowerCase();
            String portalHost = portal.getHost() == null ? "" : portal.getHost().toLowerCase();
            return ("https".equals(scheme) || "http".equals(scheme))
                    && !host.isEmpty()
                    && host.equals(portalHost);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Takes the pending event id and clears both pending values first, so a later page load does
     * not post again. Errors from the read post are ignored, and the event badge is refreshed
     * either way.
     */
    private void markPendingEventRead() {
        String eventId = pendingEventId;
        pendingEventId = "";
        pendingDeepLink = "";
        if (eventId.isEmpty() || !state.active()) {
            return;
        }

        executor.execute(() -> {
            try {
                Api.post(
                        state.apiBase() + "/events/read",
                        new JSONObject().put("event_id", eventId),
                        state.sessionToken(),
                        state.deviceId());
            } catch (Exception ignored) {
            }
            runOnUiThread(this::refreshEventUnreadBadge);
        });
    }

    /**
     * Returns true when the navigation was handled natively and the WebView must not load it. A
     * my-availability fragment on any address opens the native availability screen, about:blank is
     * undone, and everything else goes to handleExternalUri.
     */
    private boolean handlePortalNavigation(WebView view, Uri uri) {
        if (uri == null) {
            return false;
        }
        String fragment = uri.getFragment() == null ? "" : uri.getFragment().trim();
        if ("my-availability".equalsIgnoreCase(fragment)) {
            startActivity(new Intent(this, NativeAvailabilityActivity.class));
            return true;
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        if ("about".equals(scheme) && "blank".equalsIgnoreCase(uri.getSchemeSpecificPart())) {
            recoverFromBlankNavigation(view);
            return true;
        }
        return handleExternalUri(uri);
    }

    /**
     * Reloads the portal home when the current page is blank, is the document itself, or
     * is a protected handoff page, and clears a matching pending deep link. Returns whether
     * a reload was started.
     */
    private boolean preparePortalAfterDocument(String documentUrl) {
        if (webView == null || !state.active()) {
            return false;
        }
        String current = webView.getUrl();
        String deepLink = pendingDeepLink;
        boolean blocked = current == null || current.startsWith("about:blank");
        Uri currentUri = blocked ? null : Uri.parse(current);
        // A protected handoff is a page carrying one of the four private-evidence parameters that
        // was opened straight from the pending deep link, with no history behind it.
        boolean protectedHandoff = currentUri != null
                && currentUri.isHierarchical()
                && (currentUri.getQueryParameter("lmdh_driver_private_evidence") != null
                    || currentUri.getQueryParameter("lmdh_private_evidence") != null
                    || currentUri.getQueryParameter("lmv2_tenant_receipt") != null
                    || currentUri.getQueryParameter("lm_scv2_private_file") != null)
                && !deepLink.isEmpty()
                && deepLink.equals(current)
                && !webView.canGoBack();
        // Also reloads when the document being opened is itself the current page and there is no
        // way back.
        boolean returnedToProtectedPage = documentUrl != null
                && documentUrl.equals(current)
                && !webView.canGoBack();
        // The && binds tighter than ||, so the pending deep link is cleared when it equals the
        // document, or on any protected handoff.
        if (documentUrl != null && documentUrl.equals(deepLink) || protectedHandoff) {
            pendingDeepLink = "";
        }
        Intent intent = getIntent();
        if (intent != null) {
            String intentDeepLink = intent.getStringExtra("deep_link");
            // The launch intent's deep_link extra is removed in the same cases, so routing
            // getIntent again does not reopen the document.
            if (documentUrl != null && documentUrl.equals(intentDeepLink)
                    || protectedHandoff && deepLink.equals(intentDeepLink)) {
                intent.removeExtra("deep_link");
            }
        }
        // Example: a PDF opened from a page that has history and differs from the document keeps
        // that page; one opened while the page is about:blank reloads the portal home.
        boolean needsReload = blocked || returnedToProtectedPage || protectedHandoff;
        if (needsReload) {
            webView.loadUrl(state.portalUrl());
        }
        return needsReload;
    }

    /**
     * Same recovery as the loading overlay's Back button: stop, go back if possible, else reload
     * the portal home.
     */
    private void recoverFromBlankNavigation(WebView view) {
        if (view == null) {
            return;
        }
        try {
            view.stopLoading();
            if (view.canGoBack()) {
                view.goBack();
            } else if (state.active() && state.portalUrl() != null && !state.portalUrl().isEmpty()) {
                view.loadUrl(state.portalUrl());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Matches the whatsapp scheme, or http and https addresses on wa.me or whatsapp.com and their
     * subdomains; a host such as xwa.me does not match, because only the dotted suffix counts.
     */
    private boolean isWhatsAppUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        if ("whatsapp".equals(scheme)) {
            return true;
        }
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            return false;
        }
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
        return "wa.me".equals(host)
                || host.endsWith(".wa.me")
                || "whatsapp.com".equals(host)
                || host.endsWith(".whatsapp.com");
    }

    private boolean isPackageInstalled(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Tries the consumer package, then the business package, each only if installed, then any app
     * for the address. It returns true in all cases so the WebView never loads the address itself.
     */
    private boolean openWhatsAppUri(Uri uri) {
        if (uri == null) {
            return true;
        }
        String[] packages = new String[] { "com.whatsapp", "com.whatsapp.w4b" };
        for (String packageName : packages) {
            if (!isPackageInstalled(packageName)) {
                continue;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage(packageName);
                startActivity(intent);
                return true;
            } catch (Exception ignored) {
                // Try the next package, then the generic handler below.
            }
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception ignored) {
            Toast.makeText(this, "WhatsApp could not be opened on this device.", Toast.LENGTH_LONG).show();
        }
        return true;
    }

    /**
     * Returns false only for http and https, which the WebView then loads. The app's own lornenia
     * scheme is routed through handleIntent, so activation links in the page work; any other
     * scheme goes to the system, with a toast when no app can open it.
     */
    private boolean handleExternalUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        if (isWhatsAppUri(uri)) {
            return openWhatsAppUri(uri);
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return false;
        }
        if ("lornenia".equals(scheme)) {
            handleIntent(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception ignored) {
            Toast.makeText(this, "No app is available for this link.", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Runs a page script after each finished load. Window flags stop its document listeners from
     * being added twice: journey form submits call startJourney for on_my_way and stopJourney for
     * arrived or problem, lm-share-pod buttons call sharePod, and my-availability links open the
     * native screen. It also replaces window.print with native printing, tags the html element for
     * the theme, and adds the settings, chat and notifications buttons unless they already exist.
     */
    private void injectNativeBridge(WebView view) {
        view.evaluateJavascript("(function(){"
                + "if(!window.__lmNativeJourneyBridge){"
                + "window.__lmNativeJourneyBridge=1;"
                + "document.addEventListener('submit',function(e){"
                + "var f=e.target;if(!f||!f.querySelector)return;"
                + "var a=f.querySelector('input[name=assignment_id]'),r=f.querySelector('input[name=journey_response]');"
                + "if(!a||!r)return;"
                + "if(r.value==='on_my_way'){LorneNiaAndroid.startJourney(a.value);}"
                + "if(r.value==='arrived'||r.value==='problem'){LorneNiaAndroid.stopJourney(a.value);}"
                + "},true);}"
                + "if(!window.__lmNativePodShare){"
                + "window.__lmNativePodShare=1;"
                + "document.addEventListener('click',function(e){"
                + "var b=e.target&&e.target.closest?e.target.closest('.lm-share-pod'):null;"
                + "if(!b)return;"
                + "if(!window.LorneNiaAndroid||typeof LorneNiaAndroid.sharePod!=='function')return;"
                + "var u=b.dataset.url||'',c=b.dataset.caption||'',f=b.dataset.filename||'LorneNia-POD.jpg';"
                + "if(!u)return;"
                + "e.preventDefault();e.stopPropagation();if(e.stopImmediatePropagation)e.stopImmediatePropagation();"
                + "LorneNiaAndroid.sharePod(u,c,f);"
                + "},true);}"
                + "if(!window.__lmNativeAvailabilityBridge){"
                + "window.__lmNativeAvailabilityBridge=1;"
                + "var lmOpenAvailability=function(){if(window.LorneNiaAndroid&&typeof LorneNiaAndroid.openAvailability==='function'){LorneNiaAndroid.openAvailability();return true;}return false;};"
                + "document.addEventListener('click',function(e){"
                + "var a=e.target&&e.target.closest?e.target.closest('a[href]'):null;if(!a)return;"
                + "var h=(a.getAttribute('href')||'');try{var u=new URL(h,window.location.href);if((u.hash||'')==='#my-availability'&&lmOpenAvailability()){e.preventDefault();e.stopPropagation();if(e.stopImmediatePropagation)e.stopImmediatePropagation();}}catch(x){}"
                + "},true);"
                + "if((window.location.hash||'')==='#my-availability'){try{history.replaceState(null,'',window.location.pathname+window.location.search);}catch(x){}setTimeout(lmOpenAvailability,0);}"
                + "}"
                + "window.print=function(){LorneNiaAndroid.printPage();};"
                + "document.documentElement.classList.add('lornenia-native-app');"
                + "if(!document.getElementById('lm-native-permissions-button')){"
                + "var b=document.createElement('button');"
                + "b.id='lm-native-permissions-button';b.type='button';b.setAttribute('aria-label','Permissions & Privacy');b.textContent='⚙';"
                + "b.style.cssText='position:fixed;left:78px;bottom:78px;z-index:2147483647;width:48px;height:48px;border:0;border-radius:24px;background:#ff7900;color:#080b10;font-size:25px;font-weight:900;box-shadow:0 5px 18px rgba(0,0,0,.28)';"
                + "b.onclick=function(){LorneNiaAndroid.openPermissionsPrivacy();};document.body.appendChild(b);"
                + "}"
                + "if(!document.getElementById('lm-native-chat-button')){"
                + "var c=document.createElement('button');"
                + "c.id='lm-native-chat-button';c.type='button';c.setAttribute('aria-label','LorneNia Chat');c.textContent='💬';"
                + "c.style.cssText='position:fixed;left:14px;bottom:76px;z-index:2147483647;width:52px;height:52px;border:2px solid #ff7900;border-radius:26px;background:#080b10;color:#fff;font-size:24px;font-weight:900;box-shadow:0 5px 18px rgba(0,0,0,.28);overflow:visible';"
                + "var n=document.createElement('span');n.id='lm-native-chat-badge';"
                + "n.style.cssText='display:none;position:absolute;right:-7px;top:-7px;min-width:23px;height:23px;padding:0 5px;box-sizing:border-box;border-radius:12px;background:#dc2626;color:#fff;font:800 12px/23px Arial,sans-serif;text-align:center;border:2px solid #fff';"
                + "c.appendChild(n);c.onclick=function(){LorneNiaAndroid.openChat();};document.body.appendChild(c);"
                + "}"
                + "if(!document.getElementById('lm-native-events-button')){"
                + "var e=document.createElement('button');"
                + "e.id='lm-native-events-button';e.type='button';e.setAttribute('aria-label','Notifications');e.textContent='🔔';"
                + "e.style.cssText='position:fixed;left:140px;bottom:76px;z-index:2147483647;width:52px;height:52px;border:2px solid #ff7900;border-radius:26px;background:#080b10;color:#fff;font-size:23px;font-weight:900;box-shadow:0 5px 18px rgba(0,0,0,.28);overflow:visible';"
                + "var eb=document.createElement('span');eb.id='lm-native-events-badge';"
                + "eb.style.cssText='display:none;position:absolute;right:-7px;top:-7px;min-width:23px;height:23px;padding:0 5px;box-sizing:border-box;border-radius:12px;background:#ef4444;color:#fff;font:800 12px/23px Arial,sans-serif;text-align:center;border:2px solid #fff';"
                + "e.appendChild(eb);e.onclick=function(){LorneNiaAndroid.openEvents();};document.body.appendChild(e);"
                + "}"
                + "})();", ignored -> {
            // Runs in the callback, after the script has created the badge spans that the badge
            // scripts look up.
            injectNativeThemeLock(view);
            refreshChatUnreadBadge();
            refreshEventUnreadBadge();
        });
    }

    /** Injects the dark native theme stylesheet into the portal page. */
    private void injectNativeThemeLock(WebView view) {
        if (view == null) {
            return;
        }
        // Every rule is scoped under the lornenia-native-app class, so it applies only once that
        // class is on the html element.
        String css = "html.lornenia-native-app,html.lornenia-native-app body{"
                + "background:#070b07!important;color:#f6f9f4!important;color-scheme:dark!important;}"
                + "html.lornenia-native-app body{min-height:100%!important;"
                + "padding-bottom:max(150px,calc(118px + env(safe-area-inset-bottom)))!important;}"
                + "html.lornenia-native-app body .card,html.lornenia-native-app body .hub-category,"
                + "html.lornenia-native-app body .hub-launch,html.lornenia-native-app body .hub-action-item,"
                + "html.lornenia-native-app body .hub-action-centre,html.lornenia-native-app body .lmdh-panel-host,"
                + "html.lornenia-native-app body details,html.lornenia-native-app body .notice{"
                + "background:#101810!important;color:#f6f9f4!important;border-color:#384839!important;}"
                + "html.lornenia-native-app body h1,html.lornenia-native-app body h2,html.lornenia-native-app body h3,"
                + "html.lornenia-native-app body h4,html.lornenia-native-app body strong,html.lornenia-native-app body b,"
                + "html.lornenia-native-app body label{color:#f6f9f4!important;}"
                + "html.lornenia-native-app body .muted,html.lornenia-native-app body small,html.lornenia-native-app body p{color:#becbbe!important;}"
                + "html.lornenia-native-app body input,html.lornenia-native-app body select,"
                + "html.lornenia-native-app body textarea{background:#0d150e!important;color:#f6f9f4!important;"
                + "border-color:#536554!important;}"
                + "html.lornenia-native-app body input::placeholder,html.lornenia-native-app body textarea::placeholder{"
                + "color:#9fac9f!important;opacity:1!important;}"
                + "html.lornenia-native-app body #my-availability,html.lornenia-native-app body #my-availability *{"
                + "text-shadow:none!important;}"
                + "html.lornenia-native-app body #my-availability .availability-kpi,"
                + "html.lornenia-native-app body #my-availability .availability-month-nav a,"
                + "html.lornenia-native-app body #my-availability .availability-month-nav span,"
                + "html.lornenia-native-app body #my-availability .availability-day button,"
                + "html.lornenia-native-app body #my-availability .availability-day-static,"
                + "html.lornenia-native-app body #my-availability .availability-note{background:#101810!important;color:#f6f9f4!important;}"
                + "html.lornenia-native-app body #my-availability .availability-day.available button{border-color:#30d158!important;}"
                + "html.lornenia-native-app body #my-availability .availability-day.unavailable button{border-color:#ff453a!important;}"
                + "html.lornenia-native-app body #my-availability .availability-day.holiday button{border-color:#ffb800!important;}"
                + "html.lornenia-native-app body #my-availability .availability-day.booked_lornenia button,"
                + "html.lornenia-native-app body #my-availability .availability-day.booked_lornenia .availability-day-static{border-color:#409cff!important;}"
                + "html.lornenia-native-app body #my-availability .availability-day.booked_external button{border-color:#bf5af2!important;}"
                + "html.lornenia-native-app body #my-availability .availability-day.unknown button{border-color:#8e968d!important;}"
                + "html.lornenia-native-app body #my-availability .availability-day strong,"
                + "html.lornenia-native-app body #my-availability .availability-day small,"
                + "html.lornenia-native-app body #my-availability .availability-kpi strong,"
                + "html.lornenia-native-app body #my-availability .availability-kpi small{color:#f6f9f4!important;opacity:1!important;}";
        // Backslashes are doubled before single quotes are escaped; in the other order the
        // backslash added for each quote would itself be doubled and end the string early. The
        // style element is reused by id, so repeated loads replace its text instead of adding more
        // elements.
        String js = "(function(){var s=document.getElementById('lm-native-theme-lock-v1129');if(!s){s=document.createElement('style');"
                + "s.id='lm-native-theme-lock-v1129';document.head.appendChild(s);}"
                + "s.textContent='" + css.replace("\\", "\\\\").replace("'", "\\'") + "';"
                + "document.documentElement.classList.add('lornenia-native-app');})();";
        view.evaluateJavascript(js, null);
    }

    /**
     * Fetches the chat unread total in the background and renders it; a failure or non-2xx reply
     * renders 0, which hides the badge. Nothing is fetched while a fetch is running, without a
     * portal, or while inactive.
     */
    private void refreshChatUnreadBadge() {
        if (chatBadgeLoading || webView == null || !state.active()) {
            return;
        }
        chatBadgeLoading = true;
        badgeExecutor.execute(() -> {
            int unread = 0;
            try {
                JSONObject response = Api.getFast(state.apiBase() + "/chat/threads",
                        state.sessionToken(), state.deviceId());
                int status = response.optInt("_http_status");
                if (status >= 200 && status < 300) {
                    unread = Math.max(0, response.optInt("unread_total", 0));
                }
            } catch (Exception ignored) {
            }
            final int finalUnread = unread;
            runOnUiThread(() -> {
                chatBadgeLoading = false;
                renderChatUnreadBadge(finalUnread);
            });
        });
    }

    private void renderChatUnreadBadge(int unread) {
        if (webView == null) {
            return;
        }
        int safeUnread = Math.max(0, unread);
        // Example: 7 shows 7, 150 shows 99+, and 0 or less hides the badge. The label only ever
        // holds digits or 99+, so it sits directly inside the quoted script text.
        String label = safeUnread > 99 ? "99+" : String.valueOf(safeUnread);
        String js = "(function(){var n=document.getElementById('lm-native-chat-badge');if(!n)return;"
                + "if(" + safeUnread + ">0){n.textContent='" + label + "';n.style.display='block';}"
                + "else{n.textContent='';n.style.display='none';}})();";
        webView.evaluateJavascript(js, null);
    }

    /**
     * Same flow as the chat badge, using unread_count from the events endpoint and its own
     * in-flight flag.
     */
    private void refreshEventUnreadBadge() {
        if (eventBadgeLoading || webView == null || !state.active()) {
            return;
        }
        eventBadgeLoading = true;
        badgeExecutor.execute(() -> {
            int unread = 0;
            try {
                JSONObject response = Api.getFast(state.apiBase() + "/events",
                        state.sessionToken(), state.deviceId());
                int status = response.optInt("_http_status");
                if (status >= 200 && status < 300) {
                    unread = Math.max(0, response.optInt("unread_count", 0));
                }
            } catch (Exception ignored) {
            }
            final int finalUnread = unread;
            runOnUiThread(() -> {
                eventBadgeLoading = false;
                renderEventUnreadBadge(finalUnread);
            });
        });
    }

    private void renderEventUnreadBadge(int unread) {
        if (webView == null) {
            return;
        }
        int safeUnread = Math.max(0, unread);
        String label = safeUnread > 99 ? "99+" : String.valueOf(safeUnread);
        String js = "(function(){var n=document.getElementById('lm-native-events-badge');if(!n)return;"
                + "if(" + safeUnread + ">0){n.textContent='" + label + "';n.style.display='block';}"
                + "else{n.textContent='';n.style.display='none';}})();";
        webView.evaluateJavascript(js, null);
    }

    /**
     * Methods exposed to page scripts as LorneNiaAndroid, and only in the live portal. The WebView
     * calls them on its own background thread, so anything that touches views or starts screens
     * first posts to the UI thread.
     */
    public final class PortalBridge {
        /**
         * Starts the foreground tracking service only for a positive numeric assignment id and
         * only when fine location is granted; text that is not a number, or zero, is ignored.
         */
        @JavascriptInterface
        public void startJourney(String assignmentId) {
            int jobId;
            try {
                jobId = Integer.parseInt(assignmentId);
            } catch (Exception ignored) {
                return;
            }
            if (jobId <= 0 || !locationGranted()) {
                return;
            }
            Intent intent = JourneyTrackingService.startIntent(MainActivity.this, jobId);
            try {
                startForegroundService(intent);
            } catch (IllegalStateException | SecurityException exception) {
                // Android may reject a foreground service start.
                Log.w("LorneNia", "Could not start native journey tracking", exception);
            }
        }

        @JavascriptInterface
        public void stopJourney(String assignmentId) {
            // Stops the tracking service whatever assignment id is given.
            stopService(new Intent(MainActivity.this, JourneyTrackingService.class));
        }

        @JavascriptInterface
        public void printPage() {
            // Backs the replaced window.print; the current page goes to the system print service,
            // if one exists.
            runOnUiThread(() -> {
                if (webView == null) {
                    return;
                }
                PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);
                if (printManager != null) {
                    printManager.print("LorneNia document", webView.createPrintDocumentAdapter("LorneNia"), null);
                }
            });
        }

        /**
         * These open native screens, posting to the UI thread because bridge calls arrive on a
         * WebView thread.
         */
        @JavascriptInterface
        public void openPermissionsPrivacy() {
            runOnUiThread(() -> showPermissionsPrivacy(true));
        }

        @JavascriptInterface
        public void openChat() {
            runOnUiThread(() -> startActivity(new Intent(MainActivity.this, ChatActivity.class)));
        }

        @JavascriptInterface
        public void openEvents() {
            runOnUiThread(() -> startActivity(new Intent(MainActivity.this, NotificationCenterActivity.class)));
        }

        @JavascriptInterface
        public void openAvailability() {
            runOnUiThread(() -> startActivity(new Intent(MainActivity.this, NativeAvailabilityActivity.class)));
        }

        /**
         * Opens a protected PDF in SecurePdfActivity with the portal's user agent and whether the
         * portal behind it is being reloaded. A null title gets a default, and a blank one stays
         * blank.
         */
        @JavascriptInterface
        public void openSecurePdf(String documentUrl, String title) {
            if (documentUrl == null || documentUrl.trim().isEmpty()) {
                return;
            }
            final String url = documentUrl.trim();
            final String label = title == null ? "Protected PDF" : title.trim();
            runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(MainActivity.this, SecurePdfActivity.class);
                    intent.putExtra("secure_pdf_url", url);
                    intent.putExtra("secure_pdf_title", label);
                    // If the portal was torn down before this runs, the resulting exception is
                    // caught and the toast is shown.
                    intent.putExtra("secure_pdf_browser_ua", webView.getSettings().getUserAgentString());
                    intent.putExtra("secure_pdf_return_to_portal", preparePortalAfterDocument(url));
                    startActivity(intent);
                } catch (Exception ignored) {
                    Toast.makeText(MainActivity.this, "Could not open protected PDF.", Toast.LENGTH_LONG).show();
                }
            });
        }

        @JavascriptInterface
        public void openSecureImage(String documentUrl, String title) {
            if (documentUrl == null || documentUrl.trim().isEmpty()) {
                return;
            }
            final String url = documentUrl.trim();
            final String label = title == null ? "Protected image" : title.trim();
            runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(MainActivity.this, SecureImageActivity.class);
                    intent.putExtra("secure_image_url", url);
                    intent.putExtra("secure_image_title", label);
                    startActivity(intent);
                } catch (Exception ignored) {
                    Toast.makeText(MainActivity.this, "Could not open protected image.", Toast.LENGTH_LONG).show();
                }
            });
        }

        /**
         * Hands a protected document to SecureDocumentSaver on the UI thread, with a default title
         * and an empty type when they are null.
         */
        @JavascriptInterface
        public void saveSecureDocument(String documentUrl, String title, String expectedMimeType) {
            if (documentUrl == null || documentUrl.trim().isEmpty()) {
                return;
            }
            final String url = documentUrl.trim();
            final String label = title == null ? "LorneNia document" : title.trim();
            final String mimeType = expectedMimeType == null ? "" : expectedMimeType.trim();
            runOnUiThread(() -> SecureDocumentSaver.save(MainActivity.this, url, label, mimeType));
        }

        /**
         * Confirms onboarding with device authentication, posts the challenge to the portal
         * and passes the returned proof to the page.
         */
        @JavascriptInterface
        public void confirmOnboardingSignature(String challenge, String proofUrl, String nonce) {
            if (challenge == null || proofUrl == null || nonce == null) {
                return;
            }
            final String proofChallenge = challenge.trim();
            final String url = proofUrl.trim();
            final String proofNonce = nonce.trim();
            // Rejects a challenge longer than 160 characters, a proof address off the portal host,
            // or a nonce that is not 24 to 120 letters, digits, underscores or hyphens.
            if (proofChallenge.isEmpty()
                    || proofChallenge.length() > 160
                    || !state.active()
                    || !isSafeDeepLink(url)
                    || !proofNonce.matches("^[A-Za-z0-9_-]{24,120}$")) {
                runOnUiThread(() -> notifyOnboardingFailure("Secure onboarding verification request is invalid."));
                return;
            }

            runOnUiThread(() -> SecureUnlock.authenticateOnboarding(MainActivity.this, () -> {
                executor.execute(() -> {
                    try {
                        // The payload's challenge field is filled with the validated nonce; the
                        // trimmed challenge argument is only length-checked.
                        JSONObject payload = new JSONObject()
                                .put("challenge", proofNonce)
                                .put("app_version", APP_VERSION)
                                .put("platform", "ANDROID_NATIVE");
                        JSONObject response = Api.post(url, payload, state.sessionToken(), state.deviceId());
                        int status = response.optInt("_http_status");
                        String proof = response.optString("proof", "");
                        // The proof must match the same pattern as the nonce before it goes into
                        // the script, and JSONObject.quote then writes it as a quoted string
                        // literal.
                        if (status < 200 || status >= 300
                                || !response.optBoolean("success", false)
                                || !proof.matches("^[A-Za-z0-9_-]{24,120}$")) {
                            throw new IllegalStateException(response.optString(
                                    "message", "Device verification could not confirm onboarding."));
                        }
                        String script = "try{if(window.LorneNiaOnboardingBiometricComplete)"
                                + "window.LorneNiaOnboardingBiometricComplete(" + JSONObject.quote(proof) + ");"
                                + "}catch(e){}";
                        runOnUiThread(() -> {
                            if (webView != null) {
                                webView.evaluateJavascript(script, null);
                            }
                        });
                    } catch (Exception ex) {
                        runOnUiThread(() -> notifyOnboardingFailure(safeMessage(ex)));
                    }
                });
            }, () -> notifyOnboardingFailure("Device verification was cancelled.")));
        }

        /**
         * Shows a toast and, when a portal exists, calls the page's failure hook if it is defined;
         * the try in the script ignores page errors.
         */
        private void notifyOnboardingFailure(String message) {
            String detail = message == null || message.trim().isEmpty()
                    ? "Verification was not completed." : message.trim();
            Toast.makeText(MainActivity.this, detail, Toast.LENGTH_LONG).show();
            if (webView == null) {
                return;
            }
            String script = "try{if(window.LorneNiaOnboardingBiometricFailed)"
                    + "window.LorneNiaOnboardingBiometricFailed(" + JSONObject.quote(detail) + ");"
                    + "}catch(e){}";
            webView.evaluateJavascript(script, null);
        }

        /** Unlocks the private vault after device authentication and loads the returned portal address. */
        @JavascriptInterface
        public void unlockPrivateVault(String verifyUrl, String challenge) {
            if (verifyUrl == null || challenge == null) {
                return;
            }
            final String url = verifyUrl.trim();
            final String vaultChallenge = challenge.trim();
            // Both the verify address and, after the reply, the returned return_url must be on the
            // portal host; the challenge must be 24 to 120 letters, digits, underscores or
            // hyphens.
            if (!state.active() || !isSafeDeepLink(url)
                    || !vaultChallenge.matches("^[A-Za-z0-9_-]{24,120}$")) {
                runOnUiThread(() -> notifyNativeVaultFailure("Secure LorneNia verification request is invalid."));
                return;
            }
            runOnUiThread(() -> SecureUnlock.authenticatePrivateVault(MainActivity.this, () -> {
                executor.execute(() -> {
                    try {
                        JSONObject payload = new JSONObject()
                                .put("challenge", vaultChallenge)
                                .put("app_version", APP_VERSION)
                                .put("platform", "ANDROID_NATIVE");
                        JSONObject response = Api.post(url, payload, state.sessionToken(), state.deviceId());
                        int status = response.optInt("_http_status");
                        if (status < 200 || status >= 300 || !response.optBoolean("success", false)) {
                            throw new IllegalStateException(response.optString(
                                    "message", "Device verification could not unlock the Vault."));
                        }
                        // A missing return_url is an empty string, which isSafeDeepLink rejects,
                        // so the failure path runs.
                        String returnUrl = response.optString("return_url", "");
                        if (!isSafeDeepLink(returnUrl)) {
                            throw new IllegalStateException("Secure return address was rejected.");
                        }
                        runOnUiThread(() -> {
                            if (webView != null) {
                                webView.loadUrl(returnUrl);
                            }
                        });
                    } catch (Exception ex) {
                        runOnUiThread(() -> notifyNativeVaultFailure(safeMessage(ex)));
                    }
                });
            }, () -> notifyNativeVaultFailure("Device verification was cancelled. Try again or use email verification.")));
        }

        private void notifyNativeVaultFailure(String message) {
            String detail = message == null || message.trim().isEmpty()
                    ? "Verification was not completed." : message.trim();
            Toast.makeText(MainActivity.this, detail, Toast.LENGTH_LONG).show();
            if (webView == null) {
                return;
            }
            String script = "try{if(window.LorneNiaVaultNativeFailed)"
                    + "window.LorneNiaVaultNativeFailed(" + JSONObject.quote(detail) + ");"
                    + "}catch(e){}";
            webView.evaluateJavascript(script, null);
        }

        /**
         * Accepts exactly six digits; after device authentication it fills the vault code input,
         * fires input and change events so page scripts see the value, and submits the form,
         * through requestSubmit when available so submit handlers run. The strict digit check is
         * what allows the code to sit directly in the script.
         */
        @JavascriptInterface
        public void autofillVaultCode(String code) {
            if (code == null || !code.matches("^[0-9]{6}$")) {
                return;
            }
            runOnUiThread(() -> SecureUnlock.authenticatePrivateVault(MainActivity.this, () -> {
                if (webView == null) {
                    return;
                }
                String script = "(function(){var i=document.getElementById('lmdh-vault-code')||"
                        + "document.querySelector('input[name=\\\"vault_code\\\"]');if(!i)return;"
                        + "i.value='" + code + "';"
                        + "try{i.dispatchEvent(new Event('input',{bubbles:true}));"
                        + "i.dispatchEvent(new Event('change',{bubbles:true}));}catch(e){}"
                        + "var f=i.form||document.getElementById('lmdh-vault-unlock-form');"
                        + "if(f){if(typeof f.requestSubmit==='function')f.requestSubmit();else f.submit();}})();";
                webView.evaluateJavascript(script, null);
            }, () -> Toast.makeText(MainActivity.this,
                    "Private documents remain locked. You can enter the email code manually.", Toast.LENGTH_LONG).show()));
        }

        /**
         * Decodes a base64 data address from the page into a cache file and shares it. Example:
         * data:image/png;base64,... gives metadata image/png;base64 and type image/png; only image
         * types and PDF pass. The ;base64 check also ensures a semicolon exists for the type
         * split, and a timestamp prefix keeps file names distinct.
         */
        @JavascriptInterface
        public void shareLocalAttachment(String dataUrl, String caption, String fileName) {
            if (dataUrl == null || dataUrl.trim().isEmpty()) {
                return;
            }
            final String value = dataUrl.trim();
            final String message = caption == null ? "" : caption.trim();
            final String requestedName = fileName == null ? "LorneNia-attachment.jpg" : fileName.trim();
            executor.execute(() -> {
                File output = null;
                try {
                    int comma = value.indexOf(',');
                    if (!value.startsWith("data:") || comma < 0) {
                        throw new IllegalArgumentException("Invalid local attachment");
                    }
                    String metadata = value.substring(5, comma);
                    String encoded = value.substring(comma + 1);
                    if (!metadata.contains(";base64")) {
                        throw new IllegalArgumentException("Attachment is not base64 encoded");
                    }
                    String detectedMime = metadata.substring(0, metadata.indexOf(';')).trim().toLowerCase();
                    if (!detectedMime.startsWith("image/") && !"application/pdf".equals(detectedMime)) {
                        throw new IllegalArgumentException("Unsupported attachment type");
                    }
                    byte[] data = Base64.decode(encoded, Base64.DEFAULT);
                    if (data.length <= 0) {
                        throw new IllegalArgumentException("Attachment is empty");
                    }
                    File directory = new File(getCacheDir(), "updates");
                    if (!directory.exists() && !directory.mkdirs()) {
                        throw new IllegalStateException("Cannot create share cache");
                    }
                    // Example: my photo(1).jpg becomes my_photo_1_.jpg; a name that is blank after
                    // trimming falls back to the default.
                    String safeName = requestedName.replaceAll("[^A-Za-z0-9._-]", "_");
                    if (safeName.isEmpty()) {
                        safeName = "LorneNia-attachment.jpg";
                    }
                    output = new File(directory, "local-share-" + System.currentTimeMillis() + "-" + safeName);
                    try (FileOutputStream stream = new FileOutputStream(output)) {
                        stream.write(data);
                        stream.flush();
                    }
                    // Every file provider call in this class uses this same authority string.
                    Uri uri = FileProvider.getUriForFile(
                            MainActivity.this,
                            "uk.lornenia.mobile.fileprovider",
                            output);
                    runOnUiThread(() -> sharePodUri(uri, detectedMime, message));
                } catch (Exception ex) {
                    final String detail = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
                    runOnUiThread(() -> Toast.makeText(
                            MainActivity.this,
                            "Could not attach selected file: " + detail,
                            Toast.LENGTH_LONG).show());
                    // Only an empty leftover file is deleted; a file already fully written stays
                    // in the cache after a later failure.
                    if (output != null && output.exists() && output.length() == 0) {
                        //noinspection ResultOfMethodCallIgnored
                        output.delete();
                    }
                }
            });
        }

        /** Shares the Manifest and EOD files together, preferring WhatsApp. */
        @JavascriptInterface
        public void shareJobEvidence(String firstUrl, String firstFilename,
                String secondUrl, String secondFilename, String caption) {
            runOnUiThread(() -> {
                // Does nothing unless the workspace is active, no share is in progress and the
                // portal currently shows a portal-host page.
                if (!state.active() || sharingJobEvidence || webView == null
                        || webView.getUrl() == null
                        || !GoldOffline.isLorneNia(Uri.parse(webView.getUrl()))) {
                    return;
                }
                // Both addresses must be private streams, and their lmdh_driver_private_evidence
                // values must differ, so one file is not sent twice.
                if (!JobEvidenceShare.isPrivateStream(firstUrl) || !JobEvidenceShare.isPrivateStream(secondUrl)
                        || Uri.parse(firstUrl).getQueryParameter("lmdh_driver_private_evidence")
                            .equals(Uri.parse(secondUrl).getQueryParameter("lmdh_driver_private_evidence"))) {
                    Toast.makeText(MainActivity.this, "Could not prepare both job files.", Toast.LENGTH_LONG).show();
                    return;
                }
                // Cookies for both addresses are read on the UI thread and passed to the worker,
                // which builds the share through JobEvidenceShare.
                CookieManager cookies = CookieManager.getInstance();
                String firstCookie = cookies.getCookie(firstUrl);
                String secondCookie = cookies.getCookie(secondUrl);
                sharingJobEvidence = true;
                executor.execute(() -> {
                    try {
                        Intent share = JobEvidenceShare.prepare(MainActivity.this,
                                firstUrl, firstFilename, firstCookie,
                                secondUrl, secondFilename, secondCookie, caption);
                        runOnUiThread(() -> {
                            try {
                                if (!state.active() || isFinishing() || isDestroyed()) {
                                    return;
                                }
                                // Tries the consumer package, then the business package, then a
                                // chooser; the finally block clears the in-progress flag however
                                // this ends.
                                if (!openJobShareInWhatsApp(share, "com.whatsapp")
                                        && !openJobShareInWhatsApp(share, "com.whatsapp.w4b")) {
                                    startActivity(Intent.createChooser(share, "Share Manifest & EOD"));
                                }
                            } catch (RuntimeException ignored) {
                                Toast.makeText(MainActivity.this, "Sharing is unavailable on this device.", Toast.LENGTH_LONG).show();
                            } finally {
                                sharingJobEvidence = false;
                            }
                        });
                    } catch (Exception exception) {
                        runOnUiThread(() -> {
                            sharingJobEvidence = false;
                            Toast.makeText(MainActivity.this,
                                    "Could not attach both files. Tap to try again.", Toast.LENGTH_LONG).show();
                        });
                    }
                });
            });
        }

        /**
         * Copies the share with a target package and starts it only if that package resolves it;
         * an unresolved or missing target returns false so the caller tries the next one.
         */
        private boolean openJobShareInWhatsApp(Intent share, String whatsAppPackage) {
            Intent directShare = new Intent(share).setPackage(whatsAppPackage);
            if (directShare.resolveActivity(getPackageManager()) == null) {
                return false;
            }
            try {
                startActivity(directShare);
                return true;
            } catch (ActivityNotFoundException ignored) {
                return false;
            }
        }

        /**
         * Downloads one evidence file with the page's cookies for that address and shares it.
         * Redirects are followed, with 15-second connect and 30-second read timeouts; a non-2xx
         * status, an HTML reply or an empty body fails. Owners see a diagnostic toast with the
         * stage, whether a cookie was sent, the bytes written and the error; other roles see only
         * the error text.
         */
        @JavascriptInterface
        public void sharePod(String evidenceUrl, String caption, String filename) {
            if (evidenceUrl == null || evidenceUrl.trim().isEmpty()) {
                return;
            }
            final String url = evidenceUrl.trim();
            final String message = caption == null ? "" : caption.trim();
            final String suggestedName = filename == null ? "LorneNia-EOD.jpg" : filename.trim();
            runOnUiThread(() -> {
                // The cookie is read on the UI thread before the download runs on the executor.
                String cookie = CookieManager.getInstance().getCookie(url);
                executor.execute(() -> {
                    File output = null;
                    HttpURLConnection connection = null;
                    try {
                        File directory = new File(getCacheDir(), "updates");
                        if (!directory.exists() && !directory.mkdirs()) {
                            throw new IllegalStateException("Cannot create share cache");
                        }
                        String safeName = suggestedName.replaceAll("[^A-Za-z0-9._-]", "_");
                        if (safeName.isEmpty()) {
                            safeName = "LorneNia-EOD.jpg";
                        }
                        output = new File(directory, "eod-share-" + System.currentTimeMillis() + "-" + safeName);
                        connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setInstanceFollowRedirects(true);
                        connection.setConnectTimeout(15_000);
                        connection.setReadTimeout(30_000);
                        connection.setRequestProperty("User-Agent", "LorneNiaNative/" + APP_VERSION);
                        connection.setRequestProperty("Accept", "image/*,application/pdf,*/*;q=0.8");
                        if (cookie != null && !cookie.trim().isEmpty()) {
                            connection.setRequestProperty("Cookie", cookie);
                        }
                        int status = connection.getResponseCode();
                        if (status < 200 || status >= 300) {
                            throw new IllegalStateException("HTTP " + status + " type=" + connection.getContentType());
                        }
                        String contentType = connection.getContentType();
                        // Keeps only the media type; for example image/jpeg; charset=binary
                        // becomes image/jpeg.
                        String mediaType = contentType == null ? "" : contentType.split(";", 2)[0].trim().toLowerCase();
                        if (mediaType.contains("text/html")) {
                            throw new IllegalStateException("server returned HTML instead of file; HTTP=" + status + " type=" + mediaType);
                        }
                        try (InputStream input = connection.getInputStream();
                             FileOutputStream stream = new FileOutputStream(output)) {
                            byte[] buffer = new byte[16 * 1024];
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                stream.write(buffer, 0, read);
                            }
                            stream.flush();
                        }
                        if (output.length() <= 0) {
                            throw new IllegalStateException("downloaded EOD file is empty");
                        }
                        Uri uri = FileProvider.getUriForFile(
                            MainActivity.this,
                            "uk.lornenia.mobile.fileprovider",
                            output);
                        final String finalMimeType = podMimeType(contentType, safeName);
                        runOnUiThread(() -> sharePodUri(uri, finalMimeType, message));
                    } catch (Exception ex) {
                        final String safeDetail = ex.getMessage() != null && !ex.getMessage().trim().isEmpty()
                                ? ex.getMessage().trim() : ex.getClass().getSimpleName();
                        final boolean isOwner = "OWNER".equals(state.role());
                        final String ownerDiagnostic = "OWNER | stage=download/share | cookie="
                                + ((cookie != null && !cookie.trim().isEmpty()) ? "YES" : "NO")
                                + " | bytes=" + ((output != null && output.exists()) ? output.length() : -1)
                                + " | error=" + ex.getClass().getSimpleName() + ": " + safeDetail;
                        runOnUiThread(() -> Toast.makeText(
                            MainActivity.this,
                            isOwner ? ownerDiagnostic : "Could not attach End of Day file: " + safeDetail,
                            Toast.LENGTH_LONG).show());
                        if (output != null && output.exists() && output.length() == 0) {
                            //noinspection ResultOfMethodCallIgnored
                            output.delete();
                        }
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                });
            });
        }
        /**
         * Uses the reply's type when it is an image or PDF, otherwise the file extension. For
         * example an application/octet-stream reply for a .webp name gives image/webp, and any
         * unknown extension falls back to image/jpeg.
         */
        private String podMimeType(String contentType, String filename) {
            String normalized = contentType == null ? "" : contentType.split(";", 2)[0].trim().toLowerCase();
            if (normalized.startsWith("image/") || "application/pdf".equals(normalized)) {
                return normalized;
            }
            String safe = filename == null ? "" : filename.toLowerCase();
            if (safe.endsWith(".png")) return "image/png";
            if (safe.endsWith(".webp")) return "image/webp";
            if (safe.endsWith(".pdf")) return "application/pdf";
            return "image/jpeg";
        }

        /**
         * Sends the file with an optional caption, directly to the consumer or business messaging
         * package when installed, else through a chooser. The URI goes in both the stream extra
         * and the clip data with a read grant, so the receiving app can open the content URI.
         */
        private void sharePodUri(Uri uri, String mimeType, String message) {
            try {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType(mimeType == null || mimeType.isEmpty() ? "image/*" : mimeType);
                share.putExtra(Intent.EXTRA_STREAM, uri);
                if (message != null && !message.isEmpty()) {
                    share.putExtra(Intent.EXTRA_TEXT, message);
                }
                ClipData clipData = ClipData.newUri(getContentResolver(), "LorneNia End of Day", uri);
                share.setClipData(clipData);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (isPackageInstalled("com.whatsapp")) {
                    share.setPackage("com.whatsapp");
                    startActivity(share);
                } else if (isPackageInstalled("com.whatsapp.w4b")) {
                    share.setPackage("com.whatsapp.w4b");
                    startActivity(share);
                } else {
                    startActivity(Intent.createChooser(share, "Share End of Day"));
                }
            } catch (Exception ex) {
                Toast.makeText(MainActivity.this, "WhatsApp sharing is unavailable on this device.", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Same test as the activity's helper: a package that is not installed throws, which
         * reports false.
         */
        private boolean isPackageInstalled(String packageName) {
            try {
                getPackageManager().getPackageInfo(packageName, 0);
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }

        // Version and feature flags queried by the portal.
        @JavascriptInterface public String appVersion() { return APP_VERSION; }
        /**
         * Both invoice flags are constant true answers for page feature checks.
         */
        @JavascriptInterface public boolean supportsCustomerInvoicePdfV1() { return true; }
        @JavascriptInterface public boolean supportsInvoicePdfV1() { return true; }
    }

    /**
     * Default-network callback for the offline shell. It dispatches lornenia:offline-reconnect to
     * the shell page when a usable network appears, or when the same one becomes validated. It
     * acts only while it is the registered callback, the activity is resumed and its shell WebView
     * is still current and ready.
     */
    private final class OfflineReconnect extends ConnectivityManager.NetworkCallback {
        private final ConnectivityManager manager;
        private final WebView portal;
        private Network previousNetwork;
        private boolean previouslyValidated;

        OfflineReconnect(ConnectivityManager manager, WebView portal) {
            this.manager = manager;
            this.portal = portal;
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            // Network callbacks arrive off the main thread.
            runOnUiThread(this::refresh);
        }

        @Override
        public void onLost(Network network) {
            // Runs on the UI thread like refresh, so the remembered network is only read and
            // written there; forgetting it makes that network's return count as new.
            runOnUiThread(() -> {
                if (network.equals(previousNetwork)) {
                    previousNetwork = null;
                    previouslyValidated = false;
                }
            });
        }

        private void refresh() {
            if (offlineReconnect != this || !activityResumed || webView != portal
                    || readyOfflinePortal != portal) {
                return;
            }
            Network network;
            NetworkCapabilities capabilities;
            try {
                network = manager.getActiveNetwork();
                capabilities = network == null ? null : manager.getNetworkCapabilities(network);
            } catch (RuntimeException ignored) {
                return;
            }
            // A network without internet capability resets the memory, so the next usable network
            // triggers a retry.
            if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                previousNetwork = null;
                previouslyValidated = false;
                return;
            }

            boolean validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            // Retry on a new usable Network, and again when the same Network finishes validation.
            boolean shouldRetry = !network.equals(previousNetwork) || (validated && !previouslyValidated);
            // Example: network A appears unvalidated and differs from the stored null, so the page
            // is told; A then validates, so it is told again; later callbacks for validated A
            // change nothing.
            previousNetwork = network;
            previouslyValidated = validated;
            if (shouldRetry) {
                portal.evaluateJavascript(
                        "window.dispatchEvent(new Event('lornenia:offline-reconnect'));", null);
            }
        }
    }

    // Unregisters the reconnect callback, if any.
    private void stopOfflineReconnect() {
        OfflineReconnect reconnect = offlineReconnect;
        // The field is cleared before unregistering, so a refresh already queued fails its
        // offlineReconnect != this check and does nothing.
        offlineReconnect = null;
        if (reconnect == null) {
            return;
        }
        try {
            reconnect.manager.unregisterNetworkCallback(reconnect);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Handles new-window requests, geolocation prompts and file choosers for the portal WebView.
     */
    private final class LorneNiaChromeClient extends WebChromeClient {
        /**
         * A new window gets a throwaway WebView whose first navigation is routed: into the main
         * portal when it is on the portal host, out to another app for non-web schemes, or loaded
         * in the main portal otherwise; the throwaway is then destroyed. Without a transport in
         * the message the window is declined.
         */
        @Override
        public boolean onCreateWindow(WebView sourceView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            if (resultMsg == null || !(resultMsg.obj instanceof WebView.WebViewTransport)) {
                return false;
            }
            // A temporary WebView captures the new window's first navigation and routes it.
            WebView temporary = new WebView(MainActivity.this);
            temporary.getSettings().setJavaScriptEnabled(true);
            temporary.setWebViewClient(new WebViewClient() {
                private boolean route(Uri uri) {
                    if (uri == null) {
                        return true;
                    }
                    if (isSafeDeepLink(uri.toString())) {
                        runOnUiThread(() -> webView.loadUrl(uri.toString()));
                    } else {
                        // handleExternalUri returns false for http and https, so web addresses on
                        // other hosts load in the main portal.
                        runOnUiThread(() -> { if (!handleExternalUri(uri)) webView.loadUrl(uri.toString()); });
                    }
                    try {
                        temporary.destroy();
                    } catch (Exception ignored) {
                    }
                    return true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return route(request == null ? null : request.getUrl());
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return route(url == null ? null : Uri.parse(url));
                }
            });
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(temporary);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The page gets geolocation only when the app holds fine location, and the answer is
            // not remembered.
            callback.invoke(origin, locationGranted(), false);
        }

        /**
         * Opens a document picker for any type, allowing several files when the page asks for
         * multiple. The camera is added as an extra choice when camera permission is granted and a
         * camera app exists. Returning true means onActivityResult will answer the callback; if
         * the picker cannot start, the callback is dropped and false is returned.
         */
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            if (filePathCallback != null) {
                // A chooser still pending is answered with null first, so the page's earlier
                // request resolves as cancelled before the new one replaces it.
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = callback;
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                    params != null && params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
            Intent picker = Intent.createChooser(intent, "Choose file to upload");
            if (cameraGranted()) {
                Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (camera.resolveActivity(getPackageManager()) != null) {
                    picker.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {camera});
                }
            }
            try {
                startActivityForResult(picker, REQUEST_FILE_CHOOSER);
                return true;
            } catch (Exception ignored) {
                filePathCallback = null;
                return false;
            }
        }
    }

    /**
     * Turns the picker result into the URI array the page expects: several items from clip data,
     * one from the data URI, or a camera thumbnail from the data extra saved as a JPEG cache file
     * at quality 92. A cancel, an empty result or a save error gives null, and the callback is
     * cleared so each chooser is answered once.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_FILE_CHOOSER || filePathCallback == null) {
            return;
        }
        Uri[] result = null;
        if (resultCode == RESULT_OK) {
            if (data != null && data.getClipData() != null) {
                ClipData clip = data.getClipData();
                result = new Uri[clip.getItemCount()];
                for (int index = 0; index < clip.getItemCount(); index++) {
                    result[index] = clip.getItemAt(index).getUri();
                }
            } else if (data != null && data.getData() != null) {
                result = new Uri[]{data.getData()};
            } else if (data != null && data.getExtras() != null
                    && data.getExtras().get("data") instanceof Bitmap) {
                try {
                    Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                    File temporary = new File(getCacheDir(), "lornenia-camera-" + System.currentTimeMillis() + ".jpg");
                    try (FileOutputStream stream = new FileOutputStream(temporary)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 92, stream);
                    }
                    result = new Uri[]{Uri.fromFile(temporary)};
                } catch (Exception ignored) {
                    result = null;
                }
            }
        }
        filePathCallback.onReceiveValue(result);
        filePathCallback = null;
    }

    /**
     * Full-screen message with at most one action, added only when both label and runnable are
     * given. The plain dark background replaces any image left by the permissions screen.
     */
    private void showMessage(String title, String message, String action, Runnable actionRunnable) {
        nativePermissionsScreenOpen = false;
        root.removeAllViews();
        root.setBackgroundColor(Color.rgb(7, 11, 7));
        root.addView(oliveText(title, 24, true));
        root.addView(oliveText(message == null ? "" : message, 16, false));
        if (action != null && actionRunnable != null) {
            Button button = oliveButton(action);
            button.setOnClickListener(view -> actionRunnable.run());
            root.addView(button);
        }
    }

    /**
     * True when the active network has a cellular, Wi-Fi or Ethernet transport, without checking
     * internet capability or validation; a missing ConnectivityManager or any exception counts as
     * available.
     */
    private boolean networkAvailable() {
        try {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (manager == null) {
                return true;
            }
            Network active = manager.getActiveNetwork();
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(active);
            return capabilities != null
                    && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * Whether the active network has internet capability and, by default, has also been
     * validated by Android.
     */
    private boolean portalNetworkAvailable() {
        return portalNetworkAvailable(true);
    }

    /**
     * Example: a Wi-Fi network with internet capability that Android has not validated returns
     * false by default and true with requireValidated false.
     */
    private boolean portalNetworkAvailable(boolean requireValidated) {
        try {
            ConnectivityManager manager = (ConnectivityManager)
                    getSystemService(CONNECTIVITY_SERVICE);
            if (manager == null) {
                return true;
            }
            Network active = manager.getActiveNetwork();
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(active);
            return capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && (!requireValidated
                        || capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        } catch (RuntimeException ignored) {
            return true;
        }
    }

    /** Registers a network callback while the offline shell page is shown and the activity is resumed. */
    private void startOfflineReconnect() {
        if (!activityResumed || readyOfflinePortal == null || offlineReconnect != null) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (manager == null) {
            return;
        }
        OfflineReconnect reconnect = new OfflineReconnect(manager, readyOfflinePortal);
        try {
            manager.registerDefaultNetworkCallback(reconnect);
            // The field is set only after registration succeeds, and the immediate refresh checks
            // the current network without waiting for a first callback.
            offlineReconnect = reconnect;
        } catch (RuntimeException ignored) {
            return;
        }
        reconnect.refresh();
    }

    /**
     * Only these four codes count as a lost connection; other codes switch to the offline shell
     * only as ERROR_UNKNOWN before the first page shows.
     */
    private boolean isPortalNetworkError(int errorCode) {
        return errorCode == WebViewClient.ERROR_CONNECT
                || errorCode == WebViewClient.ERROR_HOST_LOOKUP
                || errorCode == WebViewClient.ERROR_TIMEOUT
                || errorCode == WebViewClient.ERROR_IO;
    }

    /**
     * Runs in a fixed order: lock check, badge loop, returns from install or settings screens, and
     * only then the update check, offline reconnect and periodic session check. Example with app
     * lock on: paused at elapsed 1,000,000 and resumed at 2,000,000 is 1,000,000 ms, over the
     * 900,000 ms grace, so the unlock is cleared and an open portal is rebuilt behind a new
     * authentication.
     */
    @Override
    protected void onResume() {
        super.onResume();
        activityResumed = true;
        long now = SystemClock.elapsedRealtime();
        boolean lockAfterBackgrounding = state != null && state.appLockEnabled()
                && backgroundedAtElapsed > 0
                && now >= backgroundedAtElapsed
                && now - backgroundedAtElapsed > BIOMETRIC_GRACE_MS;
        // Reset on every resume so only the latest pause is measured.
        backgroundedAtElapsed = 0;
        if (lockAfterBackgrounding) {
            portalUnlocked = false;
            state.clearSecureUnlock();
            // Only an open portal is torn down; other screens stay, and the lock applies when the
            // portal next opens.
            if (webView != null) {
                destroyWebView();
                ensureSecureUnlockThenShowPortal();
                return;
            }
        } else if (state != null && state.secureRole() && webView != null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        chatBadgeHandler.removeCallbacks(chatBadgePoll);
        chatBadgeHandler.post(chatBadgePoll);
        // These early returns mean a return from a system screen skips the update and session
        // checks on that resume.
        if (waitingForUpdateInstallPermission) {
            waitingForUpdateInstallPermission = false;
            if (getPackageManager().canRequestPackageInstalls()) {
                continuePendingUpdateInstall();
            } else if (pendingUpdateInfo != null) {
                showMandatoryUpdate(pendingUpdateInfo, false);
            }
            return;
        }
        if (waitingForSystemSettings) {
            waitingForSystemSettings = false;
            if (permissionsScreenFromPortal) {
                showPermissionsPrivacy(true);
            } else {
                showPermissionGate();
            }
            return;
        }
        if (state.active()) {
            checkForUpdateThenContinue(true);
        }
        startOfflineReconnect();
        // Resume-driven session checks need a live portal and a validated network, and wait at
        // least a minute after the last successful check.
        if (webView != null
                && state.active()
                && portalNetworkAvailable()
                && !sessionCheckRunning
                && SystemClock.elapsedRealtime() - lastSessionCheckElapsed > SESSION_CHECK_INTERVAL_MS) {
            validateSessionThenOpen(true);
        }
    }

    /**
     * Stops the reconnect listener and badge loop, clears keep-screen-on, and records the pause
     * time for the lock check only when app lock is on.
     */
    @Override
    protected void onPause() {
        activityResumed = false;
        stopOfflineReconnect();
        chatBadgeHandler.removeCallbacks(chatBadgePoll);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (state != null && state.appLockEnabled()) {
            backgroundedAtElapsed = SystemClock.elapsedRealtime();
        }
        super.onPause();
    }

    /**
     * Order of Back handling: the mandatory update keeps the task in the background. The native
     * permissions screen returns to the portal when everything is ready, or else to the gate. Then
     * WebView history is used, and finally the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (updateScreenOpen) {
            // The update is mandatory; move the task to the background instead of closing it.
            moveTaskToBack(true);
            return;
        }
        if (nativePermissionsScreenOpen) {
            nativePermissionsScreenOpen = false;
            if (state.active()
                    && state.permissionSetupAcknowledged()
                    && requiredPermissionsComplete()) {
                showPortal();
            } else {
                showPermissionGate();
            }
            return;
        }
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }
}
