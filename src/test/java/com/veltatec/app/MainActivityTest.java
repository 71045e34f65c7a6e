/*
 * Robolectric tests that launch MainActivity from an intent and check what it loads, which plugins
 * and orientation it sets, its notification channels, the bar colours drawn behind the content,
 * the content padding, later deep links and the Back key. The static helpers build the activity
 * with a WebView package set, feed it window insets, paint its background into a bitmap and press
 * Back with a scripted page answer; PluginsTest reuses them.
 */
package com.veltatec.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.CapConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics mode makes drawing the content background into a Bitmap produce real pixels,
 * which assertBars reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.NoServiceWorkers.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * HOME is the URL the tests expect on a plain start; FOREIGN is a page on another host.
     */
    static final String HOME = "https://app.veltatec.example";
    static final String FOREIGN = "https://pay.other.example/checkout";
    /**
     * The colour the tests expect for both bars on the app's own pages.
     */
    static final int GREEN = Color.parseColor("#047857");

    // Robolectric has no WebView engine, whose service worker controller the bridge asks for.
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // The controller has null web settings and ignores any client set on it.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * setup() runs the activity through create, start and resume, so the bridge and its WebView
     * exist on return.
     */
    static ActivityController<MainActivity> launch(String link) {
        return build(link).setup();
    }

    /**
     * Returns an unstarted controller so a test can change the activity before onCreate, as the
     * error-page test does.
     */
    static ActivityController<MainActivity> build(String link) {
        PackageInfo engine = new PackageInfo();
        engine.packageName = "com.google.android.webview";
        engine.versionName = "140.0.0";
        // Registers a current WebView package with a version before the activity is built.
        ShadowWebView.setCurrentWebViewPackage(engine);
        // A null link gives a VIEW intent with no data, the plain-start case.
        Intent intent = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
        return Robolectric.buildActivity(MainActivity.class, intent);
    }

    static ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView());
    }

    // Hands the insets to the decor view, as the system does, and returns the content view.
    static View applyInsets(MainActivity activity, int ime) {
        // Status strip 50 px, navigation bar 48 px; the keyboard inset is the given height and
        // counts as visible only when it is above zero.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 50, 0, 48))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, ime))
            .setVisible(WindowInsetsCompat.Type.ime(), ime > 0)
            .build();
        // Sent to the decor view so it reaches the content view through the normal dispatch.
        ViewCompat.dispatchApplyWindowInsets(activity.getWindow().getDecorView(), insets);
        return activity.findViewById(android.R.id.content);
    }

    // Checks the colours drawn in the status strip (50 px) and below it, and the icon style.
    static void assertBars(MainActivity activity, int status, int navigation, boolean darkIcons) {
        // Applying zero-keyboard insets first lays the background out against a 50 px status
        // strip.
        Drawable background = applyInsets(activity, 0).getBackground();
        // With a 200 px height, rows 0 to 49 are the status strip and row 50 is the first row of
        // the region below it.
        Bitmap bitmap = Bitmap.createBitmap(4, 200, Bitmap.Config.ARGB_8888);
        background.setBounds(0, 0, 4, 200);
        background.draw(new Canvas(bitmap));
        assertEquals(status, bitmap.getPixel(1, 49));
        assertEquals(navigation, bitmap.getPixel(1, 50));
        // A "light appearance" bar has dark icons, so darkIcons must match both flags.
        WindowInsetsControllerCompat icons = WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        assertEquals(darkIcons, icons.isAppearanceLightStatusBars());
        assertEquals(darkIcons, icons.isAppearanceLightNavigationBars());
    }

    static void commitPage(MainActivity activity, String url) {
        WebView webView = activity.getBridge().getWebView();
        // Calls the WebView client directly, as if a navigation to url had just become visible.
        shadowOf(webView).getWebViewClient().onPageCommitVisible(webView, url);
    }

    @Test
    public void startsTheWebAppWithItsPluginsInPortraitOnPhones() {
        // A null link loads HOME, both plugins are registered and, at the default phone size,
        // portrait is locked.
        MainActivity activity = launch(null).get();
        assertEquals(HOME, web(activity).getLastLoadedUrl());
        assertNotNull(activity.getBridge().getPlugin("Shell"));
        assertNotNull(activity.getBridge().getPlugin("Printer"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void keepsTheWebAppOnAPlainStartWhenAnErrorPageIsConfigured() {
        // The config field is swapped before setup so onCreate sees an error path; the start page
        // must still be HOME.
        ActivityController<MainActivity> controller = build(null);
        CapConfig config = new CapConfig.Builder(RuntimeEnvironment.getApplication())
            .setServerUrl(HOME).setHostname("app.veltatec.example").setErrorPath("offline.html").create();
        ReflectionHelpers.setField(controller.get(), "config", config);
        assertEquals(HOME, web(controller.setup().get()).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void leavesTabletsFreeToRotate() {
        // The sw600dp qualifier makes the device a tablet, where no orientation is requested.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, launch(null).get().getRequestedOrientation());
    }

    @Test
    public void createsTheNotificationChannels() {
        NotificationManager manager = launch(null).get().getSystemService(NotificationManager.class);
        // Each row is id, name and description; importance is a parallel array with the same
        // index.
        String[][] channels = {
            {"new_orders", "New orders", "A guest placed an order with the table QR code."},
            {"order_ready", "Order ready", "The kitchen marked an order ready to serve."},
            {"alerts", "Stock and account alerts", "Low stock, your VeltaTec plan, and test notifications."},
            {"daily_summary", "Daily summary", "Yesterday's sales, after your business day closes."},
        };
        int[] importance = {NotificationManager.IMPORTANCE_HIGH, NotificationManager.IMPORTANCE_HIGH,
            NotificationManager.IMPORTANCE_DEFAULT, NotificationManager.IMPORTANCE_LOW};
        for (int i = 0; i < channels.length; i++) {
            NotificationChannel channel = manager.getNotificationChannel(channels[i][0]);
            assertEquals(channels[i][1], channel.getName());
            assertEquals(channels[i][2], channel.getDescription());
            assertEquals(importance[i], channel.getImportance());
        }
        NotificationChannel newOrders = manager.getNotificationChannel("new_orders");
        // The sound is a raw resource URI built from the package name and the resource id.
        assertEquals(Uri.parse("android.resource://com.veltatec.app/" + R.raw.new_order_alert), newOrders.getSound());
        // Alternating off and on durations in milliseconds, starting at once.
        assertArrayEquals(new long[] {0, 250, 120, 250}, newOrders.getVibrationPattern());
        assertEquals(GREEN, newOrders.getLightColor());
        assertTrue(newOrders.shouldVibrate() && newOrders.shouldShowLights());
    }

    @Test
    public void paintsTheBarsForThePageAndReappliesThemOnAConfigurationChange() {
        ActivityController<MainActivity> controller = launch(null);
        MainActivity activity = controller.get();
        // The home page gets green bars with light icons; a page on another host gets white bars
        // with dark icons.
        assertBars(activity, GREEN, GREEN, false);
        commitPage(activity, FOREIGN);
        assertBars(activity, Color.WHITE, Color.WHITE, true);

        // Flipping the icon style by hand and then changing configuration shows the activity
        // reapplies its own bars.
        WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
            .setAppearanceLightStatusBars(false);
        controller.configurationChange(activity.getResources().getConfiguration());
        assertBars(activity, Color.WHITE, Color.WHITE, true);

        // The host is matched without regard to case, so this page counts as the app's own.
        commitPage(activity, "https://APP.veltatec.example/menu");
        assertBars(activity, GREEN, GREEN, false);
        commitPage(activity, FOREIGN);
        // about:blank and a null URL after a foreign page both bring the home colours back.
        commitPage(activity, "about:blank");
        assertBars(activity, GREEN, GREEN, false);
        commitPage(activity, FOREIGN);
        commitPage(activity, null);
        assertBars(activity, GREEN, GREEN, false);
    }

    @Test
    public void padsTheContentByTheBarsOrTheKeyboardWhicheverIsTaller() {
        MainActivity activity = launch(null).get();
        // With no keyboard the padding equals the bar insets: 50 on top, 48 at the bottom.
        View content = applyInsets(activity, 0);
        assertEquals(50, content.getPaddingTop());
        assertEquals(48, content.getPaddingBottom());
        // A 300 px keyboard is taller than the 48 px navigation bar, so it sets the bottom
        // padding.
        applyInsets(activity, 300);
        assertEquals(300, content.getPaddingBottom());
    }

    @Test
    public void opensOwnHttpsLinksAtLaunch() {
        // An https link on the app's host, in any case, is loaded unchanged; plain http and other
        // hosts fall back to HOME.
        String own = "https://App.VeltaTec.example/table/7";
        assertEquals(own, web(launch(own).get()).getLastLoadedUrl());
        assertEquals(HOME, web(launch("http://app.veltatec.example/table/7").get()).getLastLoadedUrl());
        assertEquals(HOME, web(launch(FOREIGN).get()).getLastLoadedUrl());
    }

    @Test
    public void opensOwnHttpsLinksThatArriveLater() {
        ActivityController<MainActivity> controller = launch(null);
        // None of these later intents may move the page off HOME.
        for (String other : new String[] {"http://app.veltatec.example/x", FOREIGN, null}) {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, other == null ? null : Uri.parse(other)));
            assertEquals(HOME, web(controller.get()).getLastLoadedUrl());
        }
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://APP.veltatec.example/orders")));
        assertEquals("https://APP.veltatec.example/orders", web(controller.get()).getLastLoadedUrl());
    }

    // Presses Back and plays the page's answer to window.__veltatecHandleBack.
    static void pressBack(MainActivity activity, String answer) {
        // The dispatcher must ask the page first by evaluating a script that names the handler.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("__veltatecHandleBack"));
        // The answer is the script's result as JSON text, such as "true", "false" or "null".
        web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
    }

    @Test
    public void backIsLeftToThePageWhenItHandlesIt() {
        MainActivity activity = launch(null).get();
        web(activity).pushEntryToHistory(FOREIGN);
        web(activity).pushEntryToHistory(HOME);
        web(activity).setCanGoBack(true);
        // A "true" answer means the page dealt with Back, so neither goBack nor a dialog may
        // follow.
        pressBack(activity, "true");
        assertEquals(0, web(activity).getGoBackInvocations());
        assertNull(ShadowDialog.getLatestDialog());
        // With "false" and history to return to, the WebView goes back once.
        pressBack(activity, "false");
        assertEquals(1, web(activity).getGoBackInvocations());
    }

    @Test
    public void backOnALocalPageAsksBeforeLeaving() {
        MainActivity activity = launch(null).get();
        web(activity).pushEntryToHistory(HOME + "/menu");
        web(activity).pushEntryToHistory(HOME + "/cart");
        web(activity).setCanGoBack(true);
        pressBack(activity, "false");
        assertEquals(0, web(activity).getGoBackInvocations());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Lets the work posted by the button click run before the activity state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        // "null", the answer when the handler does not exist, also asks before leaving; the
        // positive button finishes the activity.
        pressBack(activity, "null");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
