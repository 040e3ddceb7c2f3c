/*
 * Shows the signed-in driver's availability for one month and lets them change free days. onCreate
 * checks AppState.active and, with the app lock on, SecureUnlock before calling showMonth.
 * showMonth fetches /availability?month=YYYY-MM on a single-thread executor and hands the days
 * array to renderDays, which draws a summary and one row per day. A tap on a free row calls save,
 * which posts the next status and, on success, writes it into the same day object and redraws. The
 * month field and the days array are read by the UI-thread callbacks, and replies are applied only
 * while they still match them.
 */
package uk.lornenia.mobile;

import android.app.Activity;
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

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in driver's availability, one month at a time. A tap on a day that is not booked
 * moves it to the next of available, unavailable and holiday and saves it; booked days are fixed.
 */
public final class NativeAvailabilityActivity extends Activity {
    /**
     * STATUSES, LABELS and COLOURS share one index: 0 to 2 form the tap cycle, 3 and 4 are booked
     * and fixed, and 5 is where any unrecognised status string lands.
     */
    private static final String[] STATUSES = { "available", "unavailable", "holiday", "booked_lornenia", "booked_external", "unknown" };
    private static final String[] LABELS = { "Available", "Unavailable", "Holiday", "Booked LorneNia", "Booked external", "Unknown" };
    // The border colours the portal's availability section gets from MainActivity.injectNativeThemeLock.
    private static final int[] COLOURS = { Color.rgb(0x30,0xd1,0x58), Color.rgb(0xff,0x45,0x3a), Color.rgb(0xff,0xb8,0x00), Color.rgb(0x40,0x9c,0xff), Color.rgb(0xbf,0x5a,0xf2), Color.rgb(0x8e,0x96,0x8d) };

    /**
     * One worker thread, so month loads and saves run one after another.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private AppState state;
    private LinearLayout root;
    /**
     * Starts at the current month; Previous and Next move it and reload.
     */
    private YearMonth month = YearMonth.now();
    /**
     * The shown month's days as the server sent them; a saved day's status is replaced in place.
     */
    private JSONArray days;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        state = new AppState(this);
        // The background and inset padding are set on the root before setContentView, so they are
        // in place from the start.
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); applyOliveNativeBackground(); applySystemBarInsets(); setContentView(root);
        // Without an active session the screen closes before anything is fetched.
        if (!state.active()) { Toast.makeText(this, "LorneNia access is not active on this phone.", Toast.LENGTH_LONG).show(); finish(); return; }
        if (state.appLockEnabled()) {
            // Both unlock callbacks hop to the UI thread, and a failed unlock closes the screen.
            SecureUnlock.authenticate(this, () -> runOnUiThread(this::showMonth), () -> runOnUiThread(() -> { Toast.makeText(this, "My availability remains locked.", Toast.LENGTH_LONG).show(); finish(); }));
        } else showMonth();
    }

    /**
     * shutdownNow also attempts to interrupt a load or save still in progress.
     */
    @Override protected void onDestroy() { executor.shutdownNow(); super.onDestroy(); }

    private TextView text(String value, int sp, boolean bold) { TextView v = new TextView(this); v.setText(value); v.setTextSize(sp); v.setTextColor(Color.rgb(246,249,244)); v.setPadding(dp(16), dp(10), dp(16), dp(10)); if (bold) v.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return v; }
    private Button button(String value) { Button b = new Button(this); b.setText(value); b.setAllCaps(false); b.setTextSize(15); b.setTextColor(Color.WHITE); GradientDrawable d = new GradientDrawable(); d.setColor(Color.argb(238,37,40,25)); d.setCornerRadius(dp(12)); d.setStroke(dp(1), Color.rgb(255,121,0)); b.setBackground(d); return b; }
    /**
     * Converts dp to pixels with rounding: 16 dp gives 32 px at density 2.0 and 24 px at 1.5.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private void applyOliveNativeBackground() {
        // If the background image cannot be decoded or set, a flat dark colour is used instead.
        try { BitmapDrawable drawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.lmdh_native_olive_network_bg)); drawable.setGravity(Gravity.FILL); root.setBackground(drawable); } catch (Exception ignored) { root.setBackgroundColor(Color.rgb(20,24,14)); }
    }
    private void applySystemBarInsets() {
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            // On Android 11 and later the system-bar insets come from the Insets API, and earlier
            // from the older getters; either way only top and bottom padding are applied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { Insets bars = insets.getInsets(WindowInsets.Type.systemBars()); v.setPadding(0, bars.top, 0, bars.bottom); }
            else v.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
            return insets;
        });
    }
    /**
     * The header is rebuilt on every redraw, so the month title follows the month field.
     */
    private void header() {
        LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(8),dp(8),dp(8),dp(8)); top.setBackgroundColor(Color.rgb(8,11,16));
        Button back = button("‹"); back.setTextSize(28); back.setBackgroundColor(Color.TRANSPARENT); back.setOnClickListener(v -> finish());
        top.addView(back, new LinearLayout.LayoutParams(dp(56), dp(50)));
        top.addView(text("My availability", 19, true), new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        root.addView(top);
        LinearLayout nav = new LinearLayout(this); nav.setOrientation(LinearLayout.HORIZONTAL); nav.setGravity(Gravity.CENTER_VERTICAL); nav.setPadding(dp(10),dp(6),dp(10),dp(2));
        // A month change reloads at once; a reply still arriving for the old month is then dropped
        // by the check in showMonth.
        Button previous = button("‹ Previous"); previous.setOnClickListener(v -> { month = month.minusMonths(1); showMonth(); }); nav.addView(previous);
        TextView name = text(month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.UK)), 17, true); name.setGravity(Gravity.CENTER); nav.addView(name, new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        Button next = button("Next ›"); next.setOnClickListener(v -> { month = month.plusMonths(1); showMonth(); }); nav.addView(next);
        root.addView(nav);
    }

    private void showMonth() {
        root.removeAllViews(); header(); root.addView(new ProgressBar(this));
        // The month is copied so that a reply for a month the user has already left is dropped.
        YearMonth shown = month;
        // A reply outside 200 to 299 throws with the server's message or a default, and a missing
        // days array becomes an empty one. Both results and errors are applied only if the user is
        // still on the requested month, so a slow May reply arriving after Next to June is
        // discarded.
        executor.execute(() -> { try { JSONObject data=Api.get(state.apiBase()+"/availability?month="+shown, state.sessionToken(), state.deviceId()); int code=data.optInt("_http_status"); if(code<200||code>=300) throw new Exception(data.optString("message","Availability could not be loaded.")); JSONArray list=data.optJSONArray("days"); runOnUiThread(() -> { if(shown.equals(month)) { days=list==null?new JSONArray():list; renderDays(); } }); } catch(Exception e){ runOnUiThread(() -> { if(shown.equals(month)) showError(e.getMessage()); }); } });
    }
    /**
     * A linear lookup in which an unrecognised or empty status maps to the last index, Unknown, so
     * "pending" gives 5.
     */
    private int index(String status) { for (int i=0;i<STATUSES.length;i++) if (STATUSES[i].equals(status)) return i; return STATUSES.length-1; }
    private void renderDays() {
        root.removeAllViews(); header();
        // Counts days per status slot for the summary line.
        int[] counts=new int[STATUSES.length]; for(int i=0;i<days.length();i++) counts[index(days.optJSONObject(i).optString("status"))]++;
        // Labels are joined with " · " and broken onto a new line before index 3, for example
        // Available 10 · Unavailable 2 · Holiday 1, then Booked LorneNia 3 · Booked external 0 ·
        // Unknown 14 on the next line.
        StringBuilder kpis=new StringBuilder(); for(int i=0;i<STATUSES.length;i++) kpis.append(i==0?"":i==3?"\n":" · ").append(LABELS[i]).append(' ').append(counts[i]);
        root.addView(text(kpis.toString(),13,false));
        ScrollView sv=new ScrollView(this); LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(10),dp(2),dp(10),dp(18));
        for(int i=0;i<days.length();i++) box.addView(dayRow(days.optJSONObject(i)));
        // Weight 1 with zero height lets the scroll view take the height left under the header and
        // the summary.
        sv.addView(box); root.addView(sv,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
    }
    /**
     * Booked days are plain text, like the portal's static days; the others are buttons that save
     * the next status.
     */
    private TextView dayRow(JSONObject day) {
        // LocalDate.parse needs an ISO yyyy-MM-dd date here; any other form throws while the row
        // is built.
        String date=day.optString("date"); int s=index(day.optString("status")); boolean booked=s==3||s==4;
        String label=LocalDate.parse(date).format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.UK))+" · "+LABELS[s];
        // Booked rows are plain TextViews and the rest are Buttons; both get the same text colour,
        // and the border colour comes from the status slot.
        TextView row=booked ? text(label,15,false) : button(label); row.setTextColor(Color.rgb(246,249,244)); row.setGravity(Gravity.CENTER_VERTICAL|Gravity.START);
        GradientDrawable d=new GradientDrawable(); d.setColor(Color.rgb(16,24,16)); d.setCornerRadius(dp(12)); d.setStroke(dp(2), COLOURS[s]); row.setBackground(d);
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); p.setMargins(0,dp(4),0,dp(4)); row.setLayoutParams(p);
        // (s+1)%3 cycles available to unavailable to holiday and back to available, and an Unknown
        // day (5) goes to 6 % 3 = 0, which is available.
        if(!booked) row.setOnClickListener(v -> save(day, STATUSES[(s+1)%3]));
        return row;
    }
    /**
     * The day changes on screen only after the server has stored it, so a failed save leaves it
     * as it was. The list is redrawn only if its month is still the one shown.
     */
    private void save(JSONObject day, String status) {
        // The current days array is kept so that, when the reply arrives, the code can tell
        // whether another month has been loaded meanwhile.
        String date=day.optString("date"); JSONArray list=days;
        // On success the server's returned status, or the requested one if the reply has none, is
        // written into the same day object. The list is redrawn only if days is still that same
        // array, since loading another month replaces it. A failure only shows a toast.
        executor.execute(() -> { try { JSONObject data=Api.post(state.apiBase()+"/availability", new JSONObject().put("date",date).put("status",status), state.sessionToken(), state.deviceId()); int code=data.optInt("_http_status"); if(code<200||code>=300) throw new Exception(data.optString("message","Availability could not be saved.")); runOnUiThread(() -> { try { day.put("status", data.optString("status", status)); } catch(Exception ignored) { } if(list==days) renderDays(); }); } catch(Exception e){ runOnUiThread(() -> Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show()); } });
    }
    /**
     * Retry reloads whichever month the month field holds.
     */
    private void showError(String message){ root.removeAllViews(); header(); root.addView(text(message==null?"Availability is unavailable.":message,16,false)); Button r=button("Retry"); r.setOnClickListener(v -> showMonth()); root.addView(r); }
}
