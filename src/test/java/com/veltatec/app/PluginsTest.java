/*
 * Drives the Shell and Printer plugins end to end by posting JSON messages to Capacitor's
 * androidBridge interface and reading the fromNative script it answers with. PrintManager.print is
 * shadowed to record job names in a static list, and a call counter gives every message its own
 * callback id.
 */
package com.veltatec.app;

import static com.veltatec.app.MainActivityTest.GREEN;
import static com.veltatec.app.MainActivityTest.assertBars;
import static com.veltatec.app.MainActivityTest.launch;
import static com.veltatec.app.MainActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.print.IPrintManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.NoServiceWorkers.class, PluginsTest.PrintSpooler.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PluginsTest {
    // Static because Robolectric creates shadow instances itself; each print test clears it before
    // use.
    static final List<String> printed = new ArrayList<>();
    // Never reset, so callback ids stay unique across every test in a run.
    static int calls;

    // Robolectric has no print spooler: the stand-in keeps the names of the jobs handed to it.
    @Implements(PrintManager.class)
    public static class PrintSpooler {
        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            printed.add(name);
            return null;
        }
    }

    // Posts a call as the page's JS bridge does and tells whether Capacitor answered it with success.
    static boolean call(MainActivity activity, String plugin, String method, String options) {
        // Pre-increment makes the first id "1".
        String id = String.valueOf(++calls);
        ((MessageHandler) web(activity).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // The call may be handled on another looper and the plugins post back to the main thread,
        // so every looper is drained, then the main looper once more for anything posted to it
        // meanwhile.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        String answer = web(activity).getLastEvaluatedJavascript();
        // The last script must be the answer to this callback id; the assertion message shows the
        // script if it is not.
        assertTrue(answer, answer.startsWith("window.Capacitor.fromNative(") && answer.contains("\"callbackId\":\"" + id + "\""));
        return answer.contains("\"success\":true");
    }

    @Test
    public void theShellSetsAndResetsTheSystemBars() {
        MainActivity activity = launch(null).get();
        assertTrue(call(activity, "Shell", "setSystemBars",
            "{\"statusColor\":\"#112233\",\"navigationColor\":\"#445566\",\"darkIcons\":true}"));
        assertBars(activity, Color.parseColor("#112233"), Color.parseColor("#445566"), true);
        assertTrue(call(activity, "Shell", "resetSystemBars", "{}"));
        assertBars(activity, GREEN, GREEN, false);
    }

    @Test
    public void theShellRejectsABadColourAndKeepsTheBars() {
        MainActivity activity = launch(null).get();
        // "#12" cannot be parsed, and a missing navigationColor reaches parseColor as null; both
        // are rejected and the bars stay green.
        assertFalse(call(activity, "Shell", "setSystemBars", "{\"statusColor\":\"#12\",\"navigationColor\":\"#445566\"}"));
        assertFalse(call(activity, "Shell", "setSystemBars", "{\"statusColor\":\"#112233\"}"));
        assertBars(activity, GREEN, GREEN, false);
    }

    @Test
    public void thePrinterHandsThePageToThePrintFramework() {
        MainActivity activity = launch(null).get();
        // Turns the printing feature on and registers a print binder whose methods do nothing, so
        // the activity can obtain a PrintManager.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PRINTING, true);
        ShadowServiceManager.addBinderService(Context.PRINT_SERVICE, IPrintManager.class,
            ReflectionHelpers.createNullProxy(IPrintManager.class));
        printed.clear();
        assertTrue(call(activity, "Printer", "print", "{\"name\":\"Order 42\"}"));
        assertTrue(call(activity, "Printer", "print", "{}"));
        // The second call had no name, so its job carries the app_name string.
        assertEquals(List.of("Order 42", "VeltaTec"), printed);
    }

    @Test
    public void thePrinterRejectsWhenTheDeviceCannotPrint() {
        MainActivity activity = launch(null).get();
        // Without the feature the call must be rejected before anything reaches the print manager.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PRINTING, false);
        printed.clear();
        assertFalse(call(activity, "Printer", "print", "{}"));
        assertEquals(List.of(), printed);
    }
}
