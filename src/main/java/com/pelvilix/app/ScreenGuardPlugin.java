/*
 * Adds or clears FLAG_SECURE on the activity window and resolves only after the change is made.
 */
package com.pelvilix.app;

import android.view.WindowManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Bridge API the web app calls to toggle FLAG_SECURE: while a window is
 * secure, screenshots are blocked and the system task switcher and casting
 * show the window as blank.
 */
@CapacitorPlugin(name = "ScreenGuard")
public class ScreenGuardPlugin extends Plugin {

    @PluginMethod
    public void setSecure(PluginCall call) {
        // A missing or null enabled argument becomes false, so by default the flag is cleared.
        final boolean secure = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        // Window flags are changed on the UI thread; resolving inside the lambda makes the promise
        // wait for that change.
        getActivity().runOnUiThread(() -> {
            if (secure) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
            call.resolve();
        });
    }
}
