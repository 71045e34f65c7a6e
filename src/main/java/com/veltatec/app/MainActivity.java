package com.veltatec.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

// Hosts the web app in a single Capacitor WebView and paints the system bars
// with one fixed rule:
//
//   - On local (bridge host) pages: brand green bars, white icons.
//   - On any other host: white bars, dark icons.
//
// The rule is applied per committed page (see isLocalPage).
public class MainActivity extends BridgeActivity {

    // smallestScreenWidthDp below 600 identifies a phone; phones are pinned
    // to portrait.
    private static final int TABLET_MIN_WIDTH_DP = 600;
    /**
     * The same green is the light color of the new orders channel.
     */
    static final int BRAND_GREEN = Color.parseColor("#047857");

    // True while super.load() runs, so onNewIntent ignores intents delivered
    // during it.
    private boolean loading = false;
    // Paints the status and navigation bar areas behind the content view.
    private final SystemBarsBackground barsBackground =
        new SystemBarsBackground(BRAND_GREEN, BRAND_GREEN);
    /**
     * The initial state matches a local page: green bars and light icons.
     */
    private int statusColor = BRAND_GREEN;
    private int navigationColor = BRAND_GREEN;
    private boolean darkIcons = false;
    private boolean onLocalPage = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // smallestScreenWidthDp does not change on rotation, so the check gives the same answer in
        // either orientation.
        if (getResources().getConfiguration().smallestScreenWidthDp < TABLET_MIN_WIDTH_DP) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Must be registered before super.onCreate(), which creates the bridge.
        registerPlugin(ShellPlugin.class);
        registerPlugin(PrinterPlugin.class);
        super.onCreate(savedInstanceState);
        layOutBetweenSystemBars();
        NotificationChannels.create(this);
        // Back presses go through onBack(), which lets the page handle them first.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBack();
            }
        });
    }

    @Override
    protected void load() {
        loading = true;
        super.load();
        loading = false;
        if (bridge == null) {
            return;
        }

        // Recolor the bars each time a new page becomes visible.
        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // Runs when the new page is about to draw, so the bars change together with the
                // visible content.
                onLocalPage = isLocalPage(url);
                resetSystemBars();
            }
        });

        // Open the launching intent's link if it is one of ours; with no own link, the WebView
        // keeps what super.load() loaded. The bridge's error URL is only for pages that fail to
        // load, so it is not a start page.
        Uri link = getIntent() != null ? getIntent().getData() : null;
        if (isOwnLink(link)) bridge.getWebView().loadUrl(link.toString());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applySystemBars();
    }

    private void layOutBetweenSystemBars() {
        Window window = getWindow();
        // Draw edge-to-edge and pad the content by the measured insets.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        // From Android 15 the window bar colors are ignored, so the color shown always comes from
        // barsBackground behind the transparent bars.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        // Contrast enforcement would put a scrim over the bars and tint the colors that
        // barsBackground paints.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
        View content = findViewById(android.R.id.content);
        content.setBackground(barsBackground);
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
            int types = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
            Insets bars = insets.getInsets(types);
            // While the keyboard is visible, pad the bottom up to the top of the IME.
            boolean keyboardVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
            int bottom = bars.bottom;
            if (keyboardVisible) {
                // The IME inset is measured from the window bottom and already covers the
                // navigation bar, so take the larger value rather than the sum. For example, nav
                // 48 and IME 300 give 300, not 348.
                bottom = Math.max(bottom, insets.getInsets(WindowInsetsCompat.Type.ime()).bottom);
            }
            view.setPadding(bars.left, bars.top, bars.right, bottom);
            // Only the top inset is passed on; it sizes the status bar band of the background.
            barsBackground.setStatusBarHeight(bars.top);
            // The padding above consumes these insets; children don't see them.
            return new WindowInsetsCompat.Builder(insets)
                .setInsets(types, Insets.NONE)
                .build();
        });
        // Requests an insets pass now, so the padding does not wait for the next layout.
        ViewCompat.requestApplyInsets(content);

        applySystemBars();
    }

    /**
     * The values are stored so that onConfigurationChanged reapplies the same bars.
     */
    void setSystemBars(int status, int navigation, boolean dark) {
        statusColor = status;
        navigationColor = navigation;
        darkIcons = dark;
        applySystemBars();
    }

    // Brand green with light icons on local pages; white with dark icons elsewhere.
    void resetSystemBars() {
        int tone = onLocalPage ? BRAND_GREEN : Color.WHITE;
        setSystemBars(tone, tone, !onLocalPage);
    }

    private void applySystemBars() {
        barsBackground.setColors(statusColor, navigationColor);

        Window window = getWindow();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        // A "light" appearance means dark icons, so this is true only on the white bars.
        controller.setAppearanceLightStatusBars(darkIcons);
        controller.setAppearanceLightNavigationBars(darkIcons);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // load() handles the launching intent itself, so intents that arrive while it runs are
        // dropped.
        if (loading || bridge == null || intent == null) return;
        Uri link = intent.getData();
        if (isOwnLink(link)) {
            bridge.getWebView().loadUrl(link.toString());
        }
    }

    private boolean isOwnLink(Uri link) {
        // Accepts only https links whose host matches the server URL host, ignoring case, or the
        // allow-navigation mask. It is false while there is no bridge.
        return link != null
            && "https".equals(link.getScheme())
            && link.getHost() != null
            && bridge != null
            && (link.getHost().equalsIgnoreCase(Uri.parse(bridge.getServerUrl()).getHost())
                || bridge.getAppAllowNavigationMask().matches(link.getHost()));
    }

    private boolean isLocalPage(String url) {
        // Null and about: URLs count as local, so blank pages keep the green bars.
        if (url == null || url.startsWith("about:")) return true;
        Uri uri = Uri.parse(url);
        return bridge != null && uri.getHost() != null && uri.getHost().equalsIgnoreCase(bridge.getHost());
    }

    // The page gets the first chance to handle Back. If it doesn't, the WebView
    // goes back only when the previous entry is a non-local page; otherwise the
    // user is asked to confirm exiting.
    private void onBack() {
        if (bridge == null) {
            finish();
            return;
        }
        WebView webView = bridge.getWebView();
        // evaluateJavascript returns the JSON-encoded result, so a handled press arrives as the
        // string "true". A missing handler or a thrown error yields false.
        String script = "(function(){try{return !!(window.__veltatecHandleBack && window.__veltatecHandleBack());}catch(e){return false;}})()";
        webView.evaluateJavascript(script, handled -> {
            if ("true".equals(handled)) return;
            WebBackForwardList history = webView.copyBackForwardList();
            int index = history.getCurrentIndex();
            WebHistoryItem previous = index > 0 ? history.getItemAtIndex(index - 1) : null;
            // Going back onto a local page counts as leaving, so the user is asked to confirm
            // instead. This also applies at the first history entry.
            if (!webView.canGoBack() || previous == null || isLocalPage(previous.getUrl())) confirmExit();
            else webView.goBack();
        });
    }

    private void confirmExit() {
        // The callback runs asynchronously; the activity may already be finishing and unable to
        // show a dialog.
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
            .setTitle(R.string.exit_title)
            .setMessage(R.string.exit_message)
            .setNegativeButton(R.string.exit_cancel, null)
            .setPositiveButton(R.string.exit_confirm, (dialog, which) -> finish())
            .show();
    }
}
