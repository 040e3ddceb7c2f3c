/*
 * The host's part, for the start and the tests: Robolectric plays the phone. It starts the stand-in
 * LorneNia server, sets the phone's network, idles the main looper while the app's executors work
 * and reads the screen back as a user sees it. It holds no app logic.
 */
package uk.lornenia.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import uk.lornenia.stub.PortalStub;

final class Host {
    private Host() {}

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in server with its seed and puts the phone online. */
    static void fresh() {
        PortalStub.start();
        PortalStub.reset();
        online(true);
        // FileProvider keeps each authority's folders in a static cache, while Robolectric gives
        // every test a new data folder: forget the last test's.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }

    /** Online is a network with INTERNET and VALIDATED over Wi-Fi; offline is one without them. */
    static void online(boolean online) {
        ConnectivityManager manager = context().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            if (online) {
                callback.onAvailable(manager.getActiveNetwork());
                callback.onCapabilitiesChanged(manager.getActiveNetwork(), capabilities);
            } else {
                callback.onLost(manager.getActiveNetwork());
            }
        }
    }

    /** Signs an account in on this phone as the app's own password sign-in and activation do. */
    static AppState signIn(String email) throws Exception {
        AppState state = new AppState(context());
        JSONObject login = Api.post("https://portal.example/wp-json/lornenia-owner-login/v1/login",
                new JSONObject().put("email", email).put("password", PortalStub.PASSWORD)
                        .put("device_id", state.deviceId()), "", "");
        JSONObject session = Api.post(login.getString("server") + "/wp-json/lornenia-mobile/v1/activate",
                new JSONObject().put("code", login.getString("activation_code"))
                        .put("device_id", state.deviceId()), "", "");
        state.activate(session.getString("session_token"), session.getString("api_base"),
                session.getString("portal_url"), session.getString("role"), session.getString("name"));
        state.setPermissionSetupAcknowledged(true);
        return state;
    }

    /** Idles the main looper until the condition holds, while the app's executors do their work. */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for the screen");
            try {
                Thread.sleep(20);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
    }

    /** Idles until the activity's screen shows the given text. */
    static void idleUntilShows(Activity activity, String text) {
        idleUntil(() -> screen(activity).contains(text));
    }

    /** The screen's texts, buttons, hints and WebView URL, one a line, in order. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        read(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void read(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) {
            out.append("[web] ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        } else if (view instanceof EditText) {
            EditText edit = (EditText) view;
            out.append("[field] ").append(edit.getText().length() > 0 ? edit.getText() : "(" + edit.getHint() + ")").append('\n');
        } else if (view instanceof Button) {
            out.append("[button] ").append(((Button) view).getText()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) read(group.getChildAt(i), out);
        }
    }

    /** Finds the first visible view whose text starts with the given text. */
    static TextView find(Activity activity, String text) {
        TextView found = find(activity.getWindow().getDecorView(), text);
        if (found == null) throw new AssertionError("No \"" + text + "\" on the screen:\n" + screen(activity));
        return found;
    }

    private static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the first visible view whose text starts with the given text, then idles. */
    static void tap(Activity activity, String text) {
        find(activity, text).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The first WebView on the screen, or null. */
    static WebView webView(Activity activity) {
        return webView(activity.getWindow().getDecorView());
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = webView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
