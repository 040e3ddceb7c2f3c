/*
 * Displays one protected PDF. onCreate reads the URL, title and browser User-Agent from the
 * intent, picks a fresh cache file, and puts the screen behind the device unlock when app lock is
 * on. load works on a single background thread: download fetches the file and checks its header,
 * then PdfRenderer draws each page into a screen-wide bitmap that is posted to the UI column in
 * page order. The static download is shared with SecureImageActivity; it sends the WebView's
 * cookie and, for the portal's host, the session token and device id. Any failure ends as a
 * message with Retry, and onDestroy stops the worker and deletes the file.
 */
package uk.lornenia.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows a protected portal PDF. It is downloaded as the portal's browser session would fetch it,
 * kept only in the app's private cache while the screen is open, and its pages are rendered one
 * under another. MainActivity stays beneath (having reloaded the portal already when
 * secure_pdf_return_to_portal is set), so closing is a plain finish.
 */
public final class SecurePdfActivity extends Activity {
    /**
     * A single thread makes page rendering and any retry run one after another against the same
     * file.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private AppState state;
    private LinearLayout root;
    private LinearLayout content;
    private String url;
    /**
     * Sent as the User-Agent header; when null or empty this code sets no User-Agent.
     */
    private String browserUa;
    private File file;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        state = new AppState(this);
        url = getIntent().getStringExtra("secure_pdf_url");
        browserUa = getIntent().getStringExtra("secure_pdf_browser_ua");
        String title = getIntent().getStringExtra("secure_pdf_title");
        // nanoTime gives each creation its own file name in the private cache.
        file = new File(getCacheDir(), "secure-" + System.nanoTime() + ".pdf");
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        applyOliveNativeBackground();
        setContentView(root);
        // Until the prompt succeeds only the background is shown; a failure or cancel finishes
        // with a toast and nothing is downloaded.
        if (state.appLockEnabled()) {
            SecureUnlock.authenticate(this,
                    () -> runOnUiThread(() -> showScreen(title)),
                    () -> runOnUiThread(() -> {
                        Toast.makeText(this, "Protected PDF remains locked.", Toast.LENGTH_LONG).show();
                        finish();
                    }));
        } else {
            showScreen(title);
        }
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts the worker and drops any queued retry before the cached PDF is
        // deleted.
        executor.shutdownNow();
        file.delete();
        super.onDestroy();
    }

    /**
     * e.g. at density 3, dp(54) = 162 and dp(8) = 24 pixels.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private void applyOliveNativeBackground() {
        try {
            BitmapDrawable drawable = new BitmapDrawable(
                    getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.lmdh_native_olive_network_bg));
            drawable.setGravity(Gravity.FILL);
            root.setBackground(drawable);
        } catch (Exception ignored) {
            // Used whenever building the image background throws.
            root.setBackgroundColor(Color.rgb(20, 24, 14));
        }
    }

    private TextView text(String value, int size, boolean bold) {
        TextView textView = new TextView(this);
        textView.setText(value);
        textView.setTextSize(size);
        textView.setTextColor(Color.rgb(248, 250, 252));
        textView.setPadding(dp(16), dp(9), dp(16), dp(9));
        if (bold) textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return textView;
    }

    private Button button(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.argb(238, 37, 40, 25));
        drawable.setCornerRadius(dp(12));
        drawable.setStroke(dp(1), Color.rgb(255, 121, 0));
        button.setBackground(drawable);
        button.setTextSize(15);
        return button;
    }

    private void showScreen(String title) {
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(8), dp(8), dp(8), dp(8));
        header.setBackgroundColor(Color.rgb(8, 11, 16));
        Button back = button("‹");
        back.setTextSize(28);
        back.setBackgroundColor(Color.TRANSPARENT);
        back.setOnClickListener(view -> finish());
        header.addView(back, new LinearLayout.LayoutParams(dp(56), dp(50)));
        header.addView(text(title == null ? "Protected PDF" : title, 19, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(header);
        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 lets the scroll view fill the height under the header.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        load();
    }

    /** Downloads, checks and renders the PDF; any failure shows its message with Retry. */
    private void load() {
        // Clearing first lets a Retry replace the earlier error and button.
        content.removeAllViews();
        content.addView(text("Opening protected PDF…", 15, false));
        executor.execute(() -> {
            try {
                download();
                try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))) {
                    // runOnUiThread from the worker posts to the main thread in order, so this
                    // clear runs before any page is added.
                    runOnUiThread(content::removeAllViews);
                    // Pages are drawn at the full screen width in pixels, so each one fills the
                    // width without scaling up.
                    int width = getResources().getDisplayMetrics().widthPixels;
                    // A PDF with zero pages leaves the column empty without an error.
                    for (int i = 0; i < renderer.getPageCount(); i++) {
                        // PdfRenderer allows only one open page at a time, so each page is closed
                        // by the try before the next openPage.
                        try (PdfRenderer.Page page = renderer.openPage(i)) {
                            // Height keeps the page's aspect ratio, e.g. width 1080 and a 612×792
                            // page give 1080*792/612 = 1397 after integer division; max keeps at
                            // least one row for a very wide page.
                            Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, width * page.getHeight() / page.getWidth()), Bitmap.Config.ARGB_8888);
                            // render draws only the page content, so the white fill stops blank
                            // areas being transparent over the dark background.
                            bitmap.eraseColor(Color.WHITE);
                            // Null clip and transform make the page scale to fill the whole
                            // bitmap.
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                            // Each page is posted on its own, so pages appear as they are
                            // rendered.
                            runOnUiThread(() -> {
                                ImageView image = new ImageView(this);
                                image.setAdjustViewBounds(true);
                                image.setImageBitmap(bitmap);
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                // An 8dp gap under each page separates them.
                                lp.setMargins(0, 0, 0, dp(8));
                                content.addView(image, lp);
                            });
                        }
                    }
                }
            } catch (Throwable error) {
                // The renderer's native failures are Errors, so they show here as well.
                String message = error.getMessage() == null ? "Could not open the protected PDF." : error.getMessage();
                // This post runs after any page posts already queued, so pages shown before a
                // failure are cleared too.
                runOnUiThread(() -> {
                    content.removeAllViews();
                    content.addView(text(message, 15, false));
                    Button retry = button("Retry");
                    retry.setOnClickListener(view -> load());
                    content.addView(retry, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54)));
                });
            }
        });
    }

    /** Fetches the PDF into the private cache and checks that it is one. */
    private void download() throws Exception {
        // A reply that copied zero bytes is reported as empty before the header check.
        if (download(state, url, browserUa, file, "PDF") == 0) throw new Exception("The portal sent an empty PDF.");
        byte[] head = new byte[4];
        // A file shorter than four bytes leaves zeros in head, so the check below fails.
        try (InputStream in = new FileInputStream(file)) { in.read(head); }
        // ISO-8859-1 maps each byte to one character, so the four bytes compare directly with the
        // PDF marker.
        if (!"%PDF".equals(new String(head, StandardCharsets.ISO_8859_1))) throw new Exception("The portal did not send a PDF.");
    }

    /**
     * Fetches a protected document into file as the portal's browser session would: its cookie,
     * the browser's User-Agent when given, and the session's credentials only for https on the
     * portal's own host. Returns the byte count; a refused reply throws with its status.
     */
    static long download(AppState state, String url, String userAgent, File file, String what) throws Exception {
        // openConnection does not connect yet, so every header below is set before getResponseCode
        // sends the request.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Waits up to 15 s to connect and 45 s for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(45000);
            if (userAgent != null && !userAgent.isEmpty()) connection.setRequestProperty("User-Agent", userAgent);
            // Reading the cookie from the WebView's store lets the download use the session that
            // is signed in on the page.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null && !cookie.trim().isEmpty()) connection.setRequestProperty("Cookie", cookie);
            // Only URLs that GoldOffline.isLorneNia accepts get the token and device id; any other
            // URL gets just the cookie and User-Agent.
            if (GoldOffline.isLorneNia(Uri.parse(url))) {
                if (!state.sessionToken().isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + state.sessionToken());
                if (!state.deviceId().isEmpty()) connection.setRequestProperty("X-LorneNia-Device", state.deviceId());
            }
            int code = connection.getResponseCode();
            // Any status outside 2xx, including an unfollowed redirect, throws, e.g. 403 for a PDF
            // gives "The portal refused this PDF (HTTP 403)."
            if (code < 200 || code >= 300) throw new Exception("The portal refused this " + what + " (HTTP " + code + ").");
            try (InputStream in = connection.getInputStream()) {
                // Returns the number of bytes copied, replacing a file left by an earlier attempt.
                return Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // Runs on success and on every thrown error.
            connection.disconnect();
        }
    }
}
