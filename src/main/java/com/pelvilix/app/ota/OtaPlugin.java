/*
 * Exposes OtaManager to the web layer as the Capacitor plugin Ota and schedules background update
 * checks. A check starts when the plugin loads, and again on resume once 30 minutes have passed
 * since the last one finished. Each check runs checkAndStage on its own thread, and the checking
 * flag keeps two from overlapping. The web app reports a successful start through notifyReady, and
 * applyUpdate recreates the activity when a newer version is staged.
 */
package com.pelvilix.app.ota;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Ota")
public class OtaPlugin extends Plugin {

    private static final long MIN_CHECK_INTERVAL_MS = 30 * 60 * 1000;

    private volatile long lastCheck = 0;
    private volatile boolean checking = false;

    @Override
    public void load() {
        runCheck(null);
    }

    @Override
    protected void handleOnResume() {
        if (System.currentTimeMillis() - lastCheck > MIN_CHECK_INTERVAL_MS) {
            runCheck(null);
        }
    }

    /**
     * synchronized makes the test and set of checking atomic for this plugin instance; a request
     * that arrives while a check runs gets the status busy, and no thread starts.
     */
    private synchronized void runCheck(PluginCall call) {
        if (checking) {
            if (call != null) call.resolve(info("busy"));
            return;
        }
        checking = true;
        new Thread(() -> {
            OtaManager.Result result = OtaManager.checkAndStage(getContext());
            // lastCheck is stamped when the check ends, whatever its result, so resume waits 30
            // minutes from then.
            lastCheck = System.currentTimeMillis();
            checking = false;
            // Result names are sent lower-cased, so STAGED reaches the web side as staged.
            if (call != null) call.resolve(info(result.name().toLowerCase()));
        }, "vynzo-ota").start();
    }

    private JSObject info(String status) {
        JSObject result = new JSObject();
        result.put("status", status);
        result.put("version", OtaManager.currentVersion(getContext()));
        result.put("stagedVersion", OtaManager.stagedVersion(getContext()));
        return result;
    }

    @PluginMethod
    public void notifyReady(PluginCall call) {
        OtaManager.markReady(getContext());
        call.resolve();
    }

    @PluginMethod
    public void checkNow(PluginCall call) {
        runCheck(call);
    }

    @PluginMethod
    public void getInfo(PluginCall call) {
        try {
            PackageInfo pkg = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            JSObject result = info("info");
            result.put("appVersion", pkg.versionName);
            result.put("appBuild", PackageInfoCompat.getLongVersionCode(pkg));
            call.resolve(result);
        } catch (PackageManager.NameNotFoundException e) {
            call.reject("Could not read the installed application version.", e);
        }
    }

    @PluginMethod
    public void applyUpdate(PluginCall call) {
        // Only a staged version above the active one counts; both read 0 when unset.
        if (OtaManager.stagedVersion(getContext()) <= OtaManager.currentVersion(getContext())) {
            call.reject("No update is ready to apply.");
            return;
        }
        // Resolves the call first, then recreates the activity on the UI thread.
        call.resolve();
        getActivity().runOnUiThread(() -> getActivity().recreate());
    }
}
