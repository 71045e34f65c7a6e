/*
 * Exposes a Capacitor "Shell" plugin that colours the status and navigation bars for the page or
 * returns them to MainActivity's own colours. setSystemBars parses both colours before touching
 * anything, so bad input only rejects the call. Both methods then call MainActivity on the UI
 * thread and resolve afterwards, which assumes the plugin's activity is always a MainActivity.
 */
package com.veltatec.app;

import android.graphics.Color;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Lets the page set the system bars, and hand them back to MainActivity's rule.
@CapacitorPlugin(name = "Shell")
public class ShellPlugin extends Plugin {

    @PluginMethod
    public void setSystemBars(PluginCall call) {
        int status;
        int navigation;
        try {
            // parseColor accepts #RRGGBB and #AARRGGBB; "#12" throws IllegalArgumentException, as
            // PluginsTest checks.
            status = Color.parseColor(call.getString("statusColor"));
            navigation = Color.parseColor(call.getString("navigationColor"));
        } catch (RuntimeException e) {
            // A missing colour is null here; an exception thrown out of a plugin method would
            // crash the app, so the bars stay as they were.
            call.reject("statusColor and navigationColor must be #RRGGBB colours");
            return;
        }
        // With no darkIcons option the icons stay light.
        boolean dark = call.getBoolean("darkIcons", false);
        getActivity().runOnUiThread(() -> {
            ((MainActivity) getActivity()).setSystemBars(status, navigation, dark);
            call.resolve();
        });
    }

    @PluginMethod
    public void resetSystemBars(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            ((MainActivity) getActivity()).resetSystemBars();
            call.resolve();
        });
    }
}
