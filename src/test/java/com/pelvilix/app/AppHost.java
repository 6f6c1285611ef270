/*
 * Starts the app under Robolectric as Android does and plays the web layer: posts its bridge
 * messages and reads the replies and events sent back as window.Capacitor.fromNative(...).
 * Its two shadows stand in for the WebView provider that Robolectric lacks.
 */
package com.pelvilix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWebView;

public final class AppHost {
    static final List<String> scripts = new CopyOnWriteArrayList<>();
    final ActivityController<MainActivity> controller;
    private int nextCallback;

    private AppHost(ActivityController<MainActivity> controller) { this.controller = controller; }

    static Intent launcher() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    static AppHost start(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // A device without a framework credential service: Credential Manager then takes the
        // password manager that the manifest declares.
        ShadowServiceManager.setServiceAvailability("credential", false);
        // Android starts the app's manifest providers before its activity; Robolectric does not.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.pelvilix.app.firebaseinitprovider");
        scripts.clear();
        return new AppHost(Robolectric.buildActivity(MainActivity.class, intent).setup());
    }

    MainActivity activity() { return controller.get(); }

    Bridge bridge() { return activity().getBridge(); }

    /** Capacitor.Plugins.[plugin].[method](options); returns the callback id. */
    String post(String plugin, String method, String options) {
        String id = "cb" + (++nextCallback);
        MessageHandler handler = (MessageHandler) shadowOf(bridge().getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Posts a call and waits for its reply: {success, data} or {success:false, error}. */
    JSONObject call(String plugin, String method, String options) throws Exception {
        return next(post(plugin, method, options));
    }

    /** addListener for an event; each event is read with next(id). */
    String listen(String plugin, String event) {
        return post(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
    }

    /** Waits for the next message the bridge sent to a callback id, and consumes it. */
    JSONObject next(String callbackId) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : scripts) {
                JSONObject message = reply(script);
                if (message != null && callbackId.equals(message.getString("callbackId")) && scripts.remove(script)) return message;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("No reply for " + callbackId);
    }

    /** Idles the main thread until the condition holds. */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 4000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    static String error(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getString("message");
    }

    /** Every message the bridge has sent and no one has read yet. */
    List<JSONObject> drain() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> messages = new java.util.ArrayList<>();
        for (String script : scripts) {
            if (reply(script) != null && scripts.remove(script)) messages.add(reply(script));
        }
        return messages;
    }

    /** The message in a window.Capacitor.fromNative(...) script; null for other scripts. */
    private static JSONObject reply(String script) throws Exception {
        String call = "window.Capacitor.fromNative(";
        return script.startsWith(call) ? new JSONObject(script.substring(call.length(), script.length() - 1)) : null;
    }

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
