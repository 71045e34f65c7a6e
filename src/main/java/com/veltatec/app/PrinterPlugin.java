/*
 * Exposes a Capacitor "Printer" plugin whose print method first checks that the device has the
 * printing feature and rejects the call if it does not. Otherwise it names the job and, on the UI
 * thread, hands the bridge's WebView to the system PrintManager.
 */
package com.veltatec.app;

import android.content.pm.PackageManager;
import android.print.PrintManager;
import android.webkit.WebView;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// window.print() does nothing in an Android WebView, so the page prints through this plugin.
@CapacitorPlugin(name = "Printer")
public class PrinterPlugin extends Plugin {

    @PluginMethod
    public void print(PluginCall call) {
        // Without the printing feature, PrintManager has no service and print() does nothing.
        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_PRINTING)) {
            call.reject("Printing is not available on this device");
            return;
        }
        // The job name falls back to the app_name string resource when the page sends no name, as
        // PluginsTest checks with an empty options object.
        String name = call.getString("name", getContext().getString(R.string.app_name));
        // WebView methods must run on the main thread; the call resolves as soon as the job is
        // handed over, not when printing ends.
        getActivity().runOnUiThread(() -> {
            WebView webView = getBridge().getWebView();
            PrintManager printManager = getActivity().getSystemService(PrintManager.class);
            // Null attributes leave page size and other settings to the print dialog.
            printManager.print(name, webView.createPrintDocumentAdapter(name), null);
            call.resolve();
        });
    }
}
