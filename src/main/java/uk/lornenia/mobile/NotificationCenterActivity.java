/*
 * Lists the session's notification events and routes a tap back into the portal view. onCreate
 * checks AppState.active and, with the app lock on, SecureUnlock. showEvents then fetches /events
 * off the UI thread, and renderEvents builds one card per event object. A card tap starts
 * MainActivity with the event's deep_link and id as extras and closes this screen. A failed load
 * shows its message with a Retry button.
 */
package uk.lornenia.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list behind the portal's 🔔 button. Tapping an event hands its link and id back to
 * MainActivity, which opens the link in the portal and then marks the event read.
 */
public final class NotificationCenterActivity extends Activity {
    /**
     * One worker thread for the events request.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private AppState state;
    private LinearLayout root;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        state = new AppState(this);
        // The layout, background and inset handling are prepared before setContentView and before
        // the session check.
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); applyOliveNativeBackground();
        applySystemBarInsets();
        setContentView(root);
        // Without an active session the screen closes before any request.
        if (!state.active()) { Toast.makeText(this, "LorneNia access is not active on this phone.", Toast.LENGTH_LONG).show(); finish(); return; }
        if (state.appLockEnabled()) {
            // Both unlock outcomes return to the UI thread, and a failed unlock closes the screen.
            SecureUnlock.authenticate(this, () -> runOnUiThread(this::showEvents), () -> runOnUiThread(() -> { Toast.makeText(this, "Notifications remain locked.", Toast.LENGTH_LONG).show(); finish(); }));
        } else showEvents();
    }

    /**
     * shutdownNow also attempts to interrupt a request in progress.
     */
    @Override protected void onDestroy() { executor.shutdownNow(); super.onDestroy(); }

    /**
     * The shared text style; bold is applied only on request, which eventCard uses for unread
     * events.
     */
    private TextView text(String value, int sp, boolean bold) { TextView v = new TextView(this); v.setText(value); v.setTextSize(sp); v.setTextColor(Color.rgb(248,250,252)); v.setPadding(dp(16), dp(10), dp(16), dp(10)); if (bold) v.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return v; }
    private Button button(String value) { Button b = new Button(this); b.setText(value); b.setAllCaps(false); b.setTextSize(15); b.setTextColor(Color.WHITE); GradientDrawable d = new GradientDrawable(); d.setColor(Color.argb(238,37,40,25)); d.setCornerRadius(dp(12)); d.setStroke(dp(1), Color.rgb(255,121,0)); b.setBackground(d); return b; }
    /**
     * Converts dp to pixels with rounding, so 14 dp at density 2.0 gives 28 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private void applyOliveNativeBackground() {
        // If the background image cannot be decoded or set, a flat dark colour is used instead.
        try { BitmapDrawable drawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.lmdh_native_olive_network_bg)); drawable.setGravity(Gravity.FILL); root.setBackground(drawable); } catch (Exception ignored) { root.setBackgroundColor(Color.rgb(20,24,14)); }
    }
    private void applySystemBarInsets() {
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            // On Android 11 and later the bar insets come from the Insets API, and earlier from
            // the older getters; only top and bottom padding are applied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { Insets bars = insets.getInsets(WindowInsets.Type.systemBars()); v.setPadding(0, bars.top, 0, bars.bottom); }
            else v.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
            return insets;
        });
    }
    /**
     * Rebuilt on each redraw, because every screen state clears the root first.
     */
    private void header() {
        LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(8),dp(8),dp(8),dp(8)); top.setBackgroundColor(Color.rgb(8,11,16));
        Button back = button("‹"); back.setTextSize(28); back.setBackgroundColor(Color.TRANSPARENT); back.setOnClickListener(v -> finish());
        top.addView(back, new LinearLayout.LayoutParams(dp(56), dp(50)));
        top.addView(text("Notifications", 19, true), new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        root.addView(top);
    }

    /**
     * The loading state is the header plus a spinner until the reply is drawn.
     */
    private void showEvents() {
        root.removeAllViews(); header(); root.addView(new ProgressBar(this));
        // A reply outside 200 to 299 throws with the server's message or a default, and that
        // message reaches showError; a missing events array is passed on as null.
        executor.execute(() -> { try { JSONObject data=Api.get(state.apiBase()+"/events", state.sessionToken(), state.deviceId()); int code=data.optInt("_http_status"); if(code<200||code>=300) throw new Exception(data.optString("message","Notifications could not be loaded.")); JSONArray events=data.optJSONArray("events"); runOnUiThread(() -> renderEvents(events)); } catch(Exception e){ runOnUiThread(() -> showError(e.getMessage())); } });
    }
    private void renderEvents(JSONArray events) {
        root.removeAllViews(); header();
        ScrollView sv=new ScrollView(this); LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(10),dp(2),dp(10),dp(18));
        // A null or empty list shows a placeholder, and entries that are not JSON objects are
        // skipped.
        if(events==null||events.length()==0) box.addView(text("No notifications yet.",14,false));
        else for(int i=0;i<events.length();i++){ JSONObject e=events.optJSONObject(i); if(e!=null) box.addView(eventCard(e)); }
        sv.addView(box); root.addView(sv,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
    }
    /**
     * One card per event: title, body and time. Unread events get a "● " before the title, bold
     * text and an orange border.
     */
    private TextView eventCard(JSONObject e) {
        // An event with no read flag counts as unread; the title, body and created_at have
        // defaults, so a sparse event still renders.
        boolean unread=!e.optBoolean("read",false); String body=e.optString("body",""); String when=e.optString("created_at","");
        // Empty parts leave no blank line: an unread event titled "Job ready" with no body and a
        // time shows "● Job ready" with the time on the next line.
        TextView card=text((unread ? "● " : "")+e.optString("title","Notification")+(body.isEmpty()?"":"\n"+body)+(when.isEmpty()?"":"\n"+when),15,unread);
        // The border colour separates unread events, which get orange, from read ones.
        GradientDrawable d=new GradientDrawable(); d.setColor(Color.argb(238,39,43,27)); d.setCornerRadius(dp(14)); d.setStroke(dp(1), unread ? Color.rgb(255,121,0) : Color.rgb(112,116,88)); card.setBackground(d);
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); p.setMargins(0,dp(6),0,dp(6)); card.setLayoutParams(p);
        // CLEAR_TOP with SINGLE_TOP brings the running MainActivity forward, and its onNewIntent
        // takes the extras.
        card.setOnClickListener(v -> { startActivity(new Intent(this, MainActivity.class).putExtra("deep_link", e.optString("deep_link","")).putExtra("event_id", e.optString("id","")).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP)); finish(); });
        // The returned card is itself the tap target; a missing deep_link or id travels as an
        // empty string.
        return card;
    }
    /**
     * Retry repeats the whole load from the spinner state, and a null message shows a fixed
     * fallback text.
     */
    private void showError(String message){ root.removeAllViews(); header(); root.addView(text(message==null?"Notifications are unavailable.":message,16,false)); Button r=button("Retry"); r.setOnClickListener(v -> showEvents()); root.addView(r); }
}
