/*
 * Shows an internal chat screen built entirely in code: a list of conversation threads grouped
 * into people, active jobs and archived jobs, and a message view for one thread with quick
 * replies, a compose box and a file attachment. Creation first checks that access is active and,
 * when enabled, passes the app lock, then opens either the list or the thread named by the
 * launching intent. All server calls go through Api on one background thread and hand results back
 * to the main thread, which clears and rebuilds the root layout. Avatar pictures load on a
 * separate small pool with an in-memory cache. The field threadKey decides which screen is
 * current, with empty meaning the list, and a repeating handler task reloads the open thread every
 * eight seconds while the activity is resumed.
 */
package uk.lornenia.mobile;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatActivity extends Activity {
    /**
     * Request code handed to startActivityForResult by chooseAttachment and matched again in
     * onActivityResult; results with any other code are ignored.
     */
    private static final int REQUEST_ATTACHMENT = 2401;
    /**
     * Delay between automatic reloads of the open thread, 8000 ms or eight seconds, used both for
     * the first post and for each repeat.
     */
    private static final long POLL_MS = 8000L;

    private AppState state;
    private LinearLayout root;
    /**
     * Built fresh by showMessagesScreen each time a thread opens and null until then;
     * renderMessages returns early while it is null.
     */
    private LinearLayout messagesBox;
    private ScrollView messagesScroll;
    private EditText compose;
    private TextView attachmentLabel;
    /**
     * One thread runs every list fetch, message fetch and send in submission order, so a send
     * queued behind a slow load starts only after that load finishes.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Up to three avatar downloads run at once, apart from the main executor, so image downloads
     * do not queue behind message calls.
     */
    private final ExecutorService avatarExecutor = Executors.newFixedThreadPool(3);
    /**
     * Decoded avatars keyed by trimmed URL, kept for the life of this activity so redrawn rows
     * reuse them instead of downloading again.
     */
    private final ConcurrentHashMap<String, Bitmap> avatarCache = new ConcurrentHashMap<>();
    /**
     * Bound to the main looper, so the poll task and each of its reposts run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * An empty string means the thread list is showing; any other value is the open thread and is
     * sent as the thread_key query or body field.
     */
    private String threadKey = "";
    private String threadTitle = "Internal Chat";
    private Uri attachmentUri;
    private String attachmentName = "";
    private String attachmentMime = "";
    /**
     * Guard so only one message fetch is in flight; set in refreshMessages and cleared on the UI
     * thread when the reply or error arrives.
     */
    private boolean loadingMessages = false;
    /**
     * Kept across renderThreads calls, including those after a fresh list fetch, so the archive
     * stays open or shut until toggled again.
     */
    private boolean archiveExpanded = false;
    /**
     * Set once the active check and the app lock have been passed.
     */
    private boolean entered = false;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resize mode lets the window shrink when the keyboard opens so the compose row stays
        // visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        state = new AppState(this);
        // The insets listener is attached before setContentView so it is already in place when the
        // window first dispatches insets.
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); applyOliveNativeBackground(); applySystemBarInsets(); setContentView(root);
        // Stops here with entered left false, so the Retry button on the error screen recreates
        // the activity and repeats this check.
        if (!state.active()) { showError("LorneNia access is not active on this phone."); return; }
        // A missing extra becomes empty, which opens the thread list.
        threadKey = getIntent().getStringExtra("thread_key"); if (threadKey == null) threadKey = "";
        if (state.appLockEnabled()) {
            // Both callbacks are wrapped in runOnUiThread so screen changes happen on the main
            // thread whichever thread the unlock reports on; a failed unlock shows a notice and
            // closes the activity.
            SecureUnlock.authenticate(this, () -> runOnUiThread(this::enterChat), () -> runOnUiThread(() -> { Toast.makeText(this,"LorneNia Chat remains locked.",Toast.LENGTH_LONG).show(); finish(); }));
        } else enterChat();
    }

    /**
     * Marks the chat as entered before drawing, so the poll task and onNewIntent may act from now
     * on.
     */
    private void enterChat() { entered = true; if (threadKey.isEmpty()) showThreads(); else showMessagesScreen(); }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent); setIntent(intent);
        // A blank or missing key leaves the current screen as it is. Only a real key switches to
        // that thread, and only once the chat has been entered; while the app lock is pending the
        // key waits for the unlock, and an inactive phone ignores it.
        String key = intent.getStringExtra("thread_key"); if (key != null && !key.trim().isEmpty() && state.active()) { threadKey = key.trim(); if (entered) showMessagesScreen(); }
    }
    /**
     * Removing before posting keeps a single poll chain even if resume runs again; the chain may
     * start before the unlock, since the task itself checks entered.
     */
    @Override protected void onResume() { super.onResume(); handler.removeCallbacks(poll); handler.postDelayed(poll, POLL_MS); }
    @Override protected void onPause() { handler.removeCallbacks(poll); super.onPause(); }
    /**
     * The poll is stopped first, then shutdownNow interrupts running work and drops queued calls
     * and downloads.
     */
    @Override protected void onDestroy() { handler.removeCallbacks(poll); executor.shutdownNow(); avatarExecutor.shutdownNow(); super.onDestroy(); }

    // Periodically reloads the open thread while the activity is visible.
    private final Runnable poll = new Runnable() { @Override public void run() { if (entered && !threadKey.isEmpty()) refreshMessages(false); handler.postDelayed(this, POLL_MS); } };
    /**
     * Shared text factory: size in sp, dark slate colour and 16/10 dp padding by default, which
     * callers override for light text on the dark background.
     */
    private TextView text(String value, int sp, boolean bold) { TextView v = new TextView(this); v.setText(value); v.setTextSize(sp); v.setTextColor(Color.rgb(15,23,42)); v.setPadding(dp(16), dp(10), dp(16), dp(10)); if (bold) v.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return v; }
    /**
     * Rounded dark fill with a 1 dp orange border; callers such as header replace the background
     * with transparent for bare icon buttons.
     */
    private Button button(String value) { Button b = new Button(this); b.setText(value); b.setAllCaps(false); b.setTextSize(15); b.setTextColor(Color.WHITE); GradientDrawable d = new GradientDrawable(); d.setColor(Color.argb(238,37,40,25)); d.setCornerRadius(dp(12)); d.setStroke(dp(1), Color.rgb(255,121,0)); b.setBackground(d); return b; }
    /**
     * Converts dp to pixels with rounding; on a 2.625 density screen dp(16) is 16 × 2.625 = 42 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private void applyOliveNativeBackground() {
        // If the resource cannot be decoded or set, the catch paints a solid dark colour instead.
        try { BitmapDrawable drawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.lmdh_native_olive_network_bg)); drawable.setGravity(Gravity.FILL); root.setBackground(drawable); } catch (Exception ignored) { root.setBackgroundColor(Color.rgb(20,24,14)); }
    }
    private void applySystemBarInsets() {
        // Padding the root by the bar and keyboard insets keeps the header below the status bar
        // and the compose row above the navigation bar or keyboard.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int top=0,bottom=0;
            // From Android 11 on, the bottom inset is the larger of the navigation bar and the
            // keyboard, so with a 48 px bar and a 700 px keyboard the root is padded by 700 px,
            // not 748 px.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { Insets systemBars = insets.getInsets(WindowInsets.Type.systemBars()); Insets ime = insets.getInsets(WindowInsets.Type.ime()); top=systemBars.top; bottom=Math.max(systemBars.bottom, ime.bottom); }
            else { top=insets.getSystemWindowInsetTop(); bottom=insets.getSystemWindowInsetBottom(); }
            // Returning the insets as received lets child views still see them.
            v.setPadding(0, top, 0, bottom); return insets;
        });
    }

    /**
     * A negative count omits the number; renderThreads always passes a length, so an empty group
     * still reads "People  0".
     */
    private TextView sectionTitle(String value, int count) { TextView v = text(value + (count >= 0 ? "  " + count : ""), 15, true); v.setPadding(dp(6), dp(14), dp(6), dp(4)); v.setTextColor(Color.rgb(241,245,249)); return v; }
    private TextView muted(String value) { TextView v = text(value, 13, false); v.setPadding(dp(8), dp(4), dp(8), dp(10)); v.setTextColor(Color.rgb(203,213,225)); return v; }
    /**
     * Takes the first letter of up to two whitespace-separated words, upper-cased: "jo  bloggs
     * smith" gives "JB", and a null or blank name gives "LM".
     */
    private String initials(String name) {
        String value = name == null ? "" : name.trim(); if (value.isEmpty()) return "LM";
        String[] parts = value.split("\\s+"); StringBuilder out = new StringBuilder();
        for (String p : parts) { if (!p.isEmpty()) { out.append(Character.toUpperCase(p.charAt(0))); if (out.length() >= 2) break; } }
        return out.length() == 0 ? "LM" : out.toString();
    }
    /**
     * Thread-list avatar: 56 dp with an orange ring.
     */
    private View avatarView(String name, String avatarUrl) { return avatarView(name, avatarUrl, 56, Color.rgb(255,121,0)); }
    /**
     * Message avatar: 38 dp, ringed in the sender's accent colour.
     */
    private View messageAvatarView(String name, String avatarUrl, int accent) { return avatarView(name, avatarUrl, 38, accent); }
    /**
     * Stacks an image over an initials circle inside a coloured ring; the 2 dp padding leaves the
     * ring visible around both.
     */
    private View avatarView(String name, String avatarUrl, int size, int accent) {
        FrameLayout holder = new FrameLayout(this);
        LinearLayout.LayoutParams holderParams = new LinearLayout.LayoutParams(dp(size), dp(size));
        holder.setLayoutParams(holderParams);
        GradientDrawable ring = new GradientDrawable(); ring.setShape(GradientDrawable.OVAL); ring.setColor(accent);
        holder.setBackground(ring); holder.setPadding(dp(2), dp(2), dp(2), dp(2));

        // Avatars of 40 dp or less, such as the 38 dp message avatar, get 11 sp initials; the 56
        // dp list avatar gets 16 sp.
        TextView fallback = text(initials(name), size <= 40 ? 11 : 16, true);
        fallback.setGravity(Gravity.CENTER); fallback.setTextColor(Color.WHITE); fallback.setPadding(0, 0, 0, 0);
        GradientDrawable fill = new GradientDrawable(); fill.setShape(GradientDrawable.OVAL); fill.setColor(Color.rgb(15,23,42));
        fallback.setBackground(fill);
        holder.addView(fallback, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable clip = new GradientDrawable(); clip.setShape(GradientDrawable.OVAL); clip.setColor(Color.rgb(226,232,240));
        // The image stays hidden until a bitmap arrives, so the initials show while loading and
        // whenever the download fails.
        image.setBackground(clip); image.setClipToOutline(true); image.setVisibility(View.GONE);
        holder.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (avatarUrl != null && !avatarUrl.trim().isEmpty()) loadAvatar(image, avatarUrl.trim());
        return holder;
    }
    private void loadAvatar(ImageView target, String url) {
        // The tag is set before the cache lookup so the later callback can tell whether this view
        // still wants this URL.
        target.setTag(url);
        Bitmap cached = avatarCache.get(url);
        // Cache hits are shown at once on the calling thread with no download.
        if (cached != null) { target.setImageBitmap(cached); target.setVisibility(View.VISIBLE); return; }
        avatarExecutor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Ten-second connect and read limits keep a stalled server from holding one of the
                // three pool threads for long.
                connection.setConnectTimeout(10000); connection.setReadTimeout(10000); connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("User-Agent", "LorneNia-Android/1.1.30"); connection.connect();
                int status = connection.getResponseCode();
                // A non-2xx status leaves the initials in place and caches nothing, so the next
                // render tries again.
                if (status < 200 || status >= 300) return;
                try (InputStream in = connection.getInputStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap == null) return;
                    // Caching happens before the UI check, so a bitmap fetched for a view that has
                    // since been replaced is still reused by later rows.
                    avatarCache.put(url, bitmap);
                    // Only apply if the view has not been reused for another avatar meanwhile.
                    runOnUiThread(() -> { Object currentTag = target.getTag(); if (currentTag != null && url.equals(currentTag.toString())) { target.setImageBitmap(bitmap); target.setVisibility(View.VISIBLE); } });
                }
            } catch (Exception ignored) { }
            finally { if (connection != null) connection.disconnect(); }
        });
    }
    /**
     * Builds one tappable row for a thread entry; tapping it sets the thread key and title and
     * opens the message screen.
     */
    private View threadCard(JSONObject item) {
        // The avatar uses the driver name when present, otherwise the thread title; missing fields
        // fall back to defaults such as "Chat" for the title and 0 unread.
        String key = item.optString("thread_key"); String title = item.optString("title", "Chat"); String subtitle = item.optString("subtitle", ""); String last = item.optString("last_message", ""); String when = item.optString("last_at", ""); String avatarUrl = item.optString("avatar_url", ""); String driverName = item.optString("driver_name", ""); String avatarName = driverName.isEmpty() ? title : driverName; int unread = item.optInt("unread", 0);
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(14),dp(12),dp(14),dp(12));
        // Threads with unread messages get an orange border, others a muted one.
        GradientDrawable d = new GradientDrawable(); d.setColor(Color.argb(238,39,43,27)); d.setCornerRadius(dp(14)); d.setStroke(dp(1), unread > 0 ? Color.rgb(255,121,0) : Color.rgb(112,116,88)); row.setBackground(d);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); p.setMargins(0,dp(6),0,dp(6)); row.setLayoutParams(p);
        row.addView(avatarView(avatarName, avatarUrl));
        LinearLayout texts = new LinearLayout(this); texts.setOrientation(LinearLayout.VERTICAL); texts.setPadding(0,0,0,0);
        LinearLayout titleRow = new LinearLayout(this); titleRow.setOrientation(LinearLayout.HORIZONTAL); titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView head = text(title, 16, true); head.setTextColor(Color.WHITE); head.setPadding(0,0,dp(8),dp(3)); titleRow.addView(head, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The red count badge appears only when unread is above zero.
        if (unread > 0) { TextView badge = text(String.valueOf(unread), 12, true); badge.setTextColor(Color.WHITE); badge.setGravity(Gravity.CENTER); badge.setPadding(dp(7),dp(2),dp(7),dp(2)); GradientDrawable bd = new GradientDrawable(); bd.setColor(Color.rgb(220,38,38)); bd.setCornerRadius(dp(14)); badge.setBackground(bd); titleRow.addView(badge, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(28))); }
        texts.addView(titleRow);
        if (!subtitle.isEmpty()) { TextView sub = text(subtitle, 12, false); sub.setPadding(0,0,0,dp(4)); sub.setTextColor(Color.rgb(203,213,225)); texts.addView(sub); }
        // An empty last message shows a placeholder in a dimmer grey.
        TextView body = text(last.isEmpty() ? "No messages yet" : last, 14, false); body.setPadding(0,0,0,0); body.setTextColor(last.isEmpty() ? Color.rgb(148,163,184) : Color.rgb(248,250,252)); texts.addView(body);
        if (!when.isEmpty()) { TextView time = text(when, 11, false); time.setPadding(0,dp(4),0,0); time.setTextColor(Color.rgb(148,163,184)); texts.addView(time); }
        row.addView(texts, new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        // The title is copied so the header shows it at once; refreshMessages may replace it with
        // the server's title once messages load.
        row.setOnClickListener(v -> { threadKey = key; threadTitle = title; showMessagesScreen(); });
        return row;
    }

    // Blends the colour towards white; amount 0 keeps the colour, 1 gives white.
    private int mixWithWhite(int color, float amount) {
        // Clamping keeps amounts outside 0..1 from pushing channel values beyond 0..255.
        float f = Math.max(0f, Math.min(1f, amount));
        // Each channel moves linearly towards 255: red 37 at amount 0.78 gives 37 × 0.22 + 255 ×
        // 0.78 = 207.04, rounded to 207.
        int r = Math.round(Color.red(color) * (1f - f) + 255 * f);
        int g = Math.round(Color.green(color) * (1f - f) + 255 * f);
        int b = Math.round(Color.blue(color) * (1f - f) + 255 * f);
        return Color.rgb(r, g, b);
    }
    /**
     * Picks a colour per sender: the owner, matched by identity key or role, gets orange; system
     * messages and those with no sender key get slate grey; everyone else gets one of ten fixed
     * colours chosen from their key.
     */
    private int senderAccent(JSONObject message) {
        String senderKey = message == null ? "" : message.optString("sender_identity_key", "").trim();
        String role = message == null ? "" : message.optString("sender_role", "").trim().toUpperCase(Locale.ROOT);
        if ("owner".equalsIgnoreCase(senderKey) || "OWNER".equals(role)) return Color.rgb(236,104,0);
        if ("SYSTEM".equals(role) || senderKey.isEmpty()) return Color.rgb(100,116,139);
        int[] palette = new int[] {
            Color.rgb(37,99,235), Color.rgb(5,150,105), Color.rgb(124,58,237), Color.rgb(8,145,178), Color.rgb(219,39,119),
            Color.rgb(202,138,4), Color.rgb(79,70,229), Color.rgb(13,148,136), Color.rgb(190,24,93), Color.rgb(22,163,74)
        };
        // Masking off the sign bit keeps the hash non-negative so the modulo is a valid index; the
        // key "a" hashes to 97, and 97 % 10 = 7 picks rgb(13,148,136). The same key always maps to
        // the same colour.
        int hash = senderKey.hashCode() & Integer.MAX_VALUE;
        return palette[hash % palette.length];
    }
    private GradientDrawable bubble(int accent, boolean own) {
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(dp(15));
        // Own bubbles are tinted less, at 0.78 with a 2 dp border, against 0.90 and 1 dp for
        // others; blue rgb(37,99,235) gives fills of rgb(207,221,251) and rgb(233,239,253).
        d.setColor(mixWithWhite(accent, own ? 0.78f : 0.90f));
        d.setStroke(dp(own ? 2 : 1), accent);
        return d;
    }
    /**
     * Adds the top bar to root, so callers clear root first. In a thread the back arrow returns to
     * the list; on the list it closes the activity, and only the list shows the Photo button.
     */
    private void header(String title, boolean inThread) {
        LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(8),dp(8),dp(8),dp(8)); top.setBackgroundColor(Color.rgb(8,11,16));
        // Clearing threadKey before showThreads also stops the poll from reloading the thread just
        // left.
        Button back = button("‹"); back.setTextSize(28); back.setTextColor(Color.WHITE); back.setBackgroundColor(Color.TRANSPARENT); back.setOnClickListener(v -> { if (inThread) { threadKey=""; showThreads(); } else finish(); });
        top.addView(back, new LinearLayout.LayoutParams(dp(56), dp(50)));
        TextView t = text(title, 19, true); t.setTextColor(Color.WHITE); top.addView(t, new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        if (!inThread) { Button photo = button("Photo"); photo.setTextSize(13); photo.setTextColor(Color.WHITE); photo.setBackgroundColor(Color.TRANSPARENT); photo.setOnClickListener(v -> startActivity(new Intent(this, ProfilePhotoActivity.class))); top.addView(photo, new LinearLayout.LayoutParams(dp(72), dp(46))); }
        root.addView(top);
    }

    private void showThreads() {
        // Stops the poll because no thread is open, clears the screen and shows a spinner until
        // the fetch returns.
        handler.removeCallbacks(poll); root.removeAllViews(); header("LorneNia Chat", false);
        TextView intro = text("Internal only: Owner / Operations Manager ↔ Driver. Customer communication stays in WhatsApp.", 13, false); intro.setTextColor(Color.rgb(203,213,225)); root.addView(intro); ProgressBar p=new ProgressBar(this); root.addView(p);
        // The status arrives as _http_status in the JSON; a missing field reads as 0 and fails
        // like any non-2xx code, and showError gets the server message or a default text.
        executor.execute(() -> { try { JSONObject data=Api.get(state.apiBase()+"/chat/threads", state.sessionToken(), state.deviceId()); int code=data.optInt("_http_status"); if(code<200||code>=300) throw new Exception(data.optString("message","Chat could not be loaded.")); JSONArray threads=data.optJSONArray("threads"); runOnUiThread(() -> renderThreads(threads)); } catch(Exception e){ runOnUiThread(() -> showError(e.getMessage())); } });
    }
    /**
     * Redraws the whole list from the given array; the archive toggle calls it again with the same
     * array, without fetching.
     */
    private void renderThreads(JSONArray threads) {
        root.removeAllViews(); header("LorneNia Chat", false); TextView intro = text("Internal only. Customers remain on WhatsApp.", 13, false); intro.setTextColor(Color.rgb(203,213,225)); root.addView(intro);
        ScrollView sv=new ScrollView(this); LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(10),dp(2),dp(10),dp(18));
        JSONArray people = new JSONArray(); JSONArray activeJobs = new JSONArray(); JSONArray archivedJobs = new JSONArray();
        // Entries of type "job" split into archived and active by their archived flag; every other
        // type, including a missing one, counts as a person. Null entries are skipped.
        if (threads != null) for (int i=0; i<threads.length(); i++) { JSONObject item=threads.optJSONObject(i); if(item==null) continue; if("job".equals(item.optString("type"))) { if(item.optBoolean("archived", false)) archivedJobs.put(item); else activeJobs.put(item); } else people.put(item); }
        box.addView(sectionTitle("People", people.length())); if(people.length()==0) box.addView(muted("No direct conversations are available.")); else for(int i=0;i<people.length();i++){ JSONObject item=people.optJSONObject(i); if(item!=null) box.addView(threadCard(item)); }
        box.addView(sectionTitle("Active Job Chats", activeJobs.length())); if(activeJobs.length()==0) box.addView(muted("No active job chats right now.")); else for(int i=0;i<activeJobs.length();i++){ JSONObject item=activeJobs.optJSONObject(i); if(item!=null) box.addView(threadCard(item)); }
        // The archive section appears only when archived chats exist; its label sums their unread
        // counts, so three archived chats with 2, 1 and 0 unread read "▸ Archived Job Chats (3) ·
        // 3 unread" while collapsed.
        if(archivedJobs.length()>0){ int unread=0; for(int i=0;i<archivedJobs.length();i++){ JSONObject item=archivedJobs.optJSONObject(i); if(item!=null) unread += item.optInt("unread",0); } String label=(archiveExpanded? "▾ " : "▸ ") + "Archived Job Chats (" + archivedJobs.length() + ")"; if(unread>0) label += " · " + unread + " unread"; Button toggle=button(label); toggle.setTextSize(14); toggle.setOnClickListener(v -> { archiveExpanded=!archiveExpanded; renderThreads(threads); }); LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(50)); tp.setMargins(0,dp(12),0,dp(4)); box.addView(toggle,tp); if(archiveExpanded) for(int i=0;i<archivedJobs.length();i++){ JSONObject item=archivedJobs.optJSONObject(i); if(item!=null) box.addView(threadCard(item)); } }
        // Shown only when all three groups are empty, after the per-section notes.
        if(people.length()==0 && activeJobs.length()==0 && archivedJobs.length()==0) box.addView(muted("No chat threads are available yet."));
        sv.addView(box); root.addView(sv,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
    }

    private void showMessagesScreen() {
        // The message list takes all leftover height with weight 1, so the quick replies, notice
        // and compose row stay pinned below it.
        root.removeAllViews(); header(threadTitle, true); messagesScroll=new ScrollView(this); messagesBox=new LinearLayout(this); messagesBox.setOrientation(LinearLayout.VERTICAL); messagesBox.setPadding(dp(10),dp(8),dp(10),dp(8)); messagesScroll.addView(messagesBox); root.addView(messagesScroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        HorizontalScrollView quickScroll = new HorizontalScrollView(this); quickScroll.setHorizontalScrollBarEnabled(false); LinearLayout quickRow = new LinearLayout(this); quickRow.setOrientation(LinearLayout.HORIZONTAL);
        // A quick reply replaces the compose text rather than appending, and moves the cursor to
        // the end.
        String[] quick = new String[] { "On my way", "Running late", "Arrived", "Problem", "Call me", "POD uploaded" }; for (String label : quick) { Button qb=button(label); qb.setOnClickListener(v -> { compose.setText(label); compose.setSelection(compose.length()); }); quickRow.addView(qb,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(48))); }
        quickScroll.addView(quickRow); root.addView(quickScroll);
        attachmentLabel=text("",12,false); attachmentLabel.setTextColor(Color.rgb(203,213,225)); attachmentLabel.setVisibility(View.GONE); root.addView(attachmentLabel);
        TextView protectedNotice = text("POD, receipts and evidence stay in their existing secure LorneNia upload screens. Chat is for operational messages.",11,false); protectedNotice.setTextColor(Color.rgb(203,213,225)); root.addView(protectedNotice);
        LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.BOTTOM); row.setPadding(dp(6),dp(4),dp(6),dp(8));
        Button attach=button("📎"); attach.setOnClickListener(v -> chooseAttachment()); row.addView(attach,new LinearLayout.LayoutParams(dp(52),dp(56)));
        // Compose grows from 2 to 8 lines, 58 to 176 dp tall; on focus the list scrolls to the
        // bottom after 180 ms, giving the keyboard time to resize the window first.
        compose=new EditText(this); compose.setHint("Message LorneNia…"); compose.setSingleLine(false); compose.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES); compose.setGravity(Gravity.TOP | Gravity.START); compose.setMinLines(2); compose.setMaxLines(8); compose.setMinHeight(dp(58)); compose.setMaxHeight(dp(176)); compose.setVerticalScrollBarEnabled(true); compose.setHorizontallyScrolling(false); compose.setPadding(dp(12),dp(10),dp(12),dp(10)); compose.setOnFocusChangeListener((v, focus) -> { if (focus && messagesScroll != null) messagesScroll.postDelayed(() -> messagesScroll.fullScroll(View.FOCUS_DOWN), 180); }); row.addView(compose,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        Button send=button("Send"); send.setOnClickListener(v -> sendMessage()); row.addView(send,new LinearLayout.LayoutParams(dp(82),dp(56))); root.addView(row);
        // Loads the thread with a spinner and restarts the poll chain, so the first automatic
        // reload comes a full interval after opening.
        refreshMessages(true); handler.removeCallbacks(poll); handler.postDelayed(poll,POLL_MS);
    }
    /**
     * Fetches the open thread's messages; showLoader adds a spinner only while the list is still
     * empty, so polls redraw without a spinner.
     */
    private void refreshMessages(boolean showLoader) {
        // Returns at once with no thread open or while a fetch is already running, so polls and
        // post-send refreshes never overlap.
        if(threadKey.isEmpty()||loadingMessages) return; loadingMessages=true; if(showLoader && messagesBox!=null && messagesBox.getChildCount()==0) messagesBox.addView(new ProgressBar(this));
        // The thread key is copied before the background fetch. When the reply arrives, the
        // loading flag is cleared first and only then is the key compared, so a reply for a thread
        // the user has already left is dropped, releases the guard and loads the thread now open.
        // A matching reply updates the title, clears that thread's notification and redraws the
        // messages.
        String key=threadKey; executor.execute(() -> { try{ String enc=URLEncoder.encode(key,StandardCharsets.UTF_8.name()); JSONObject data=Api.get(state.apiBase()+"/chat/messages?thread_key="+enc,state.sessionToken(),state.deviceId()); int code=data.optInt("_http_status"); if(code<200||code>=300) throw new Exception(data.optString("message","Chat messages could not be loaded.")); JSONObject thread=data.optJSONObject("thread"); JSONArray messages=data.optJSONArray("messages"); runOnUiThread(() -> { loadingMessages=false; if(!key.equals(threadKey)) { refreshMessages(true); return; } if(thread!=null) threadTitle=thread.optString("title",threadTitle); PushSupport.clearChatNotification(this,key); renderMessages(messages); }); } catch(Exception e){ runOnUiThread(() -> { loadingMessages=false; Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show(); }); } });
    }
    /**
     * Rebuilds every message row from scratch each time, so after the first load avatars come from
     * the cache.
     */
    private void renderMessages(JSONArray messages) {
        if(messagesBox==null) return; messagesBox.removeAllViews();
        // A null or empty array shows a single placeholder line.
        if(messages==null||messages.length()==0){ TextView empty=text("No messages yet. Start the internal conversation here.",14,false); empty.setTextColor(Color.rgb(203,213,225)); messagesBox.addView(empty); }
        else for(int i=0;i<messages.length();i++){ JSONObject m=messages.optJSONObject(i); if(m==null) continue; boolean own=m.optBoolean("mine",false); int accent=senderAccent(m); String sender=m.optString("sender_name","LorneNia"); String senderPhoto=m.optString("sender_avatar_url",""); LinearLayout line=new LinearLayout(this); line.setOrientation(LinearLayout.HORIZONTAL); line.setGravity(own ? Gravity.END : Gravity.START); LinearLayout.LayoutParams lineParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); lineParams.setMargins(0,dp(4),0,dp(4)); line.setLayoutParams(lineParams);
            View photo=messageAvatarView(sender, senderPhoto, accent); LinearLayout.LayoutParams photoP=new LinearLayout.LayoutParams(dp(38),dp(38)); if(own) photoP.setMargins(dp(8),dp(4),0,0); else photoP.setMargins(0,dp(4),dp(8),0);
            // Each bubble is set to 72% of the screen width in pixels, so on a 1080 px screen it
            // is 777 px wide whatever the text length.
            LinearLayout bubble=new LinearLayout(this); bubble.setOrientation(LinearLayout.VERTICAL); bubble.setPadding(dp(12),dp(8),dp(12),dp(8)); bubble.setBackground(bubble(accent,own)); LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); bp.width=(int)(getResources().getDisplayMetrics().widthPixels*0.72f); bubble.setLayoutParams(bp);
            TextView name=text(sender,12,true); name.setPadding(0,0,0,dp(3)); name.setTextColor(accent); bubble.addView(name); String body=m.optString("body",""); if(!body.isEmpty()){ TextView bodyText=text(body,15,false); bodyText.setPadding(0,0,0,0); bubble.addView(bodyText);}
            // An attachment button appears only when a URL is present; it shows the file name, or
            // a generic label when the name is blank.
            String url=m.optString("attachment_url",""); String attName=m.optString("attachment_name",""); if(!url.isEmpty()){ Button a=button("📎 " + (attName.isEmpty()?"Open attachment":attName)); a.setOnClickListener(v -> openUrl(url)); bubble.addView(a);}
            TextView time=text(m.optString("created_at",""),10,false); time.setPadding(0,dp(4),0,0); time.setTextColor(Color.rgb(71,85,105)); bubble.addView(time);
            // Own messages put the avatar after the bubble and others before it, so the avatar
            // sits on the outer edge.
            if(own){ line.addView(bubble); line.addView(photo,photoP); } else { line.addView(photo,photoP); line.addView(bubble); }
            messagesBox.addView(line);
        }
        // Posted so the scroll happens after the new rows are laid out; scrolling at once would
        // use the old height.
        messagesScroll.post(() -> messagesScroll.fullScroll(View.FOCUS_DOWN));
    }
    /**
     * Opens the system document picker for any openable file, narrowed by EXTRA_MIME_TYPES to
     * JPEG, PNG, WebP and PDF.
     */
    private void chooseAttachment(){ Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("*/*"); intent.putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"image/jpeg","image/png","image/webp","application/pdf"}); startActivityForResult(Intent.createChooser(intent,"Attach to LorneNia Chat"),REQUEST_ATTACHMENT); }
    /**
     * A new pick replaces any earlier one, while a cancelled pick or empty result leaves the
     * current attachment unchanged; a blank display name becomes "attachment".
     */
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){ super.onActivityResult(requestCode,resultCode,data); if(requestCode==REQUEST_ATTACHMENT&&resultCode==RESULT_OK&&data!=null&&data.getData()!=null){ attachmentUri=data.getData(); attachmentMime=getContentResolver().getType(attachmentUri); attachmentName=displayName(attachmentUri); if(attachmentName.isEmpty()) attachmentName="attachment"; attachmentLabel.setText("Attached: "+attachmentName+" · tap 📎 to replace"); attachmentLabel.setVisibility(View.VISIBLE);} }
    /**
     * Asks the content provider for the display name; a null cursor, no row or any query error
     * yields an empty string.
     */
    private String displayName(Uri uri){ try(Cursor c=getContentResolver().query(uri,new String[]{OpenableColumns.DISPLAY_NAME},null,null,null)){ if(c!=null&&c.moveToFirst()) return c.getString(0);}catch(Exception ignored){} return ""; }
    /**
     * The thread key, compose box and attachment fields are copied before the upload so leaving
     * the thread or a new pick during sending cannot mix into this request. Disabling the box
     * blocks a second send until this one ends. On failure the text and attachment are kept for
     * another try. The refresh after success is skipped if a load is already running, and the
     * new message then shows on the next poll.
     */
    private void sendMessage(){ if(compose!=null&&!compose.isEnabled()) return; String body=compose==null?"":compose.getText().toString().trim(); if(body.isEmpty()&&attachmentUri==null){Toast.makeText(this,"Enter a message or attach a file.",Toast.LENGTH_SHORT).show(); return;} Uri uri=attachmentUri; String name=attachmentName; String mime=attachmentMime; String key=threadKey; EditText box=compose; box.setEnabled(false); executor.execute(() -> { try { JSONObject data; if(uri!=null) data=Api.postMultipart(this,state.apiBase()+"/chat/send",state.sessionToken(),state.deviceId(),key,body,uri,name,mime); else data=Api.post(state.apiBase()+"/chat/send",new JSONObject().put("thread_key",key).put("body",body),state.sessionToken(),state.deviceId()); int code=data.optInt("_http_status"); if(code<200||code>=300) throw new Exception(data.optString("message","Message could not be sent.")); runOnUiThread(() -> { box.setText(""); box.setEnabled(true); attachmentUri=null; attachmentName=""; attachmentMime=""; attachmentLabel.setText(""); attachmentLabel.setVisibility(View.GONE); refreshMessages(false); }); } catch(Exception e){ runOnUiThread(() -> { box.setEnabled(true); Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show(); }); } }); }
    /**
     * Hands the URL to whatever app handles ACTION_VIEW; if that fails, the exception is caught
     * and a short toast is shown.
     */
    private void openUrl(String url){ try{ startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));}catch(Exception e){Toast.makeText(this,"Unable to open attachment.",Toast.LENGTH_SHORT).show();} }
    /**
     * A null error message shows a general text, and Retry reloads the thread list, or starts the
     * chat again with its active check and app lock when it was never entered.
     */
    private void showError(String message){ root.removeAllViews(); header("LorneNia Chat", false); root.addView(text(message==null?"Chat is unavailable.":message,16,false)); Button r=button("Retry"); r.setOnClickListener(v -> { if (entered) showThreads(); else recreate(); }); root.addView(r); }
    /**
     * Matches the header back arrow: inside a thread it returns to the list, and on the list it
     * closes as usual.
     */
    @Override public void onBackPressed(){ if(!threadKey.isEmpty()){ threadKey=""; showThreads(); } else super.onBackPressed(); }
}
