/*
 * Bridges push notifications to the Capacitor web layer: it requests permission and registers with
 * Firebase, returns stored ids and per-device credentials, sets the owner account, clears read
 * message notifications and reports taps on notifications. It shares the "vynzo_push" preferences
 * with VynzoMessagingService. A weak static reference to the loaded instance lets the service send
 * registration events, and a volatile foreground flag, toggled on resume and pause, tells the
 * service to skip notifications. Notification-open intents are handled both when the plugin loads
 * and on new intents.
 */
package com.pelvilix.app;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

@CapacitorPlugin(
    name = "VynzoPush",
    permissions = @Permission(
        alias = "notifications",
        strings = Manifest.permission.POST_NOTIFICATIONS
    )
)
public class VynzoPushPlugin extends Plugin {
    /**
     * A weak reference keeps this static from holding the plugin alive; it yields null until load
     * runs and after collection.
     */
    private static WeakReference<VynzoPushPlugin> instance = new WeakReference<>(null);
    /**
     * This flag is volatile because the messaging service reads it from another thread.
     */
    private static volatile boolean foreground;

    @Override
    public void load() {
        instance = new WeakReference<>(this);
        // This handles a cold start caused by tapping a notification.
        handleIntent(getActivity().getIntent());
    }

    @Override
    protected void handleOnResume() { super.handleOnResume(); foreground = true; }

    @Override
    protected void handleOnPause() { foreground = false; super.handleOnPause(); }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null || !VynzoMessagingService.ACTION_OPEN.equals(intent.getAction())) return;
        String kind = intent.getStringExtra(VynzoMessagingService.EXTRA_KIND);
        String id = intent.getStringExtra(VynzoMessagingService.EXTRA_ID);
        // The action is reset so a later handleIntent on the same Intent object returns at the
        // first check instead of reporting the tap twice.
        intent.setAction(Intent.ACTION_MAIN);
        // Only these four kinds with a valid id are reported; anything else is ignored after the
        // action reset.
        if (!PushPayload.validId(id)
                || (!"message".equals(kind) && !"live_started".equals(kind)
                    && !"voice_call".equals(kind) && !"video_call".equals(kind))) return;
        if ("message".equals(kind)) {
            NotificationManagerCompat.from(getContext()).cancel("message:" + id, 0);
        } else if ("live_started".equals(kind)) {
            NotificationManagerCompat.from(getContext()).cancel("live:" + id, 0);
        } else {
            // Both call kinds go through cancelCall so the pre-API-26 expiry alarm is cleared too.
            VynzoMessagingService.cancelCall(getContext(), id);
        }
        JSObject data = new JSObject();
        data.put("type", kind);
        data.put("id", id);
        // Passing true makes Capacitor retain the event until a listener is attached, so a tap
        // that launched the app still reaches the web layer.
        notifyListeners("notificationOpen", data, true);
    }

    static boolean isForeground() { return foreground; }

    static void notifyRegistration(String installationId) {
        VynzoPushPlugin plugin = instance.get();
        // Without a loaded plugin the event is dropped, but the service has already stored the id
        // for getRegistration.
        if (plugin == null) return;
        JSObject data = new JSObject();
        data.put("installationId", installationId);
        plugin.notifyListeners("registration", data, true);
    }

    @PluginMethod
    public void register(PluginCall call) {
        // Below API 33 no runtime permission is needed, so registration proceeds directly.
        if (Build.VERSION.SDK_INT >= 33 && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "permissionResult");
        } else {
            registerWithFirebase(call);
        }
    }

    @PluginMethod
    public synchronized void getRegistration(PluginCall call) {
        var prefs = getContext().getSharedPreferences("vynzo_push", Context.MODE_PRIVATE);
        String installationId = prefs.getString("installation_id", null);
        String deviceId = prefs.getString("device_id", null);
        String deviceSecret = prefs.getString("device_secret", null);
        if (deviceId == null || deviceSecret == null) {
            // 32 random bytes (256 bits) encode to 43 URL-safe base64 characters without padding.
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            deviceId = UUID.randomUUID().toString();
            deviceSecret = Base64.encodeToString(bytes, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
            // commit() is synchronous, so credentials are only returned once they are saved.
            if (!prefs.edit().putString("device_id", deviceId).putString("device_secret", deviceSecret).commit()) {
                call.reject("Could not save notification device credentials.");
                return;
            }
        }
        JSObject result = new JSObject();
        result.put("installationId", installationId);
        result.put("deviceId", deviceId);
        result.put("deviceSecret", deviceSecret);
        result.put("enabled", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        result.put("ownerId", prefs.getString("owner_id", null));
        call.resolve(result);
    }

    @PluginMethod
    public void syncUnreadNotifications(PluginCall call) {
        var prefs = getContext().getSharedPreferences("vynzo_push", Context.MODE_PRIVATE);
        String ownerId = prefs.getString("owner_id", null);
        String userId = call.getString("userId");
        JSONArray readValues = call.getArray("readConversationIds");
        Long before = call.getLong("before");
        // The caller must name the stored owner; no owner or a different user rejects the call
        // without touching notifications.
        if (ownerId == null || !ownerId.equals(userId)) {
            call.reject("Notification account changed. Please sign in again.");
            return;
        }
        if (readValues == null || before == null || before <= 0) {
            call.reject("Invalid unread notification state.");
            return;
        }
        Set<String> readConversationIds = new HashSet<>();
        try {
            // One invalid id rejects the whole call before any notification is cancelled.
            for (int i = 0; i < readValues.length(); i++) {
                String readConversationId = readValues.getString(i);
                if (!PushPayload.validId(readConversationId)) {
                    throw new JSONException("Invalid conversation.");
                }
                readConversationIds.add(readConversationId);
            }
        } catch (JSONException error) {
            call.reject("Invalid read conversation.", error);
            return;
        }
        var manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Capping at now keeps a future before value from clearing messages that arrive later; for
        // example, before = now + 60000 gives cutoff = now.
        long cutoff = Math.min(before, System.currentTimeMillis());
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            if (shouldClearMessageNotification(
                    notification.getTag(),
                    notification.getPostTime(),
                    cutoff,
                    readConversationIds
            )) {
                manager.cancel(notification.getTag(), notification.getId());
            }
        }
        call.resolve();
    }

    static boolean shouldClearMessageNotification(
            String tag,
            long postTime,
            long cutoff,
            Set<String> readConversationIds
    ) {
        // For example, with cutoff 2000 and {"c1"}, tag "message:c1" posted at 1000 is cleared.
        // Posted at 3000 it is kept, and "call:c1" is never cleared.
        if (tag == null || !tag.startsWith("message:") || postTime > cutoff) return false;
        return readConversationIds.contains(tag.substring("message:".length()));
    }

    @PluginMethod
    public void setOwner(PluginCall call) {
        String userId = call.getString("userId");
        // A null userId is allowed and means sign-out.
        if (userId != null && !PushPayload.validId(userId)) {
            call.reject("Invalid notification account.");
            return;
        }
        var editor = getContext()
            .getSharedPreferences("vynzo_push", Context.MODE_PRIVATE)
            .edit();
        if (userId == null) editor.remove("owner_id");
        else editor.putString("owner_id", userId);
        if (!editor.commit()) {
            call.reject("Could not save notification account.");
            return;
        }
        // On sign-out every notification from the app is removed once the cleared owner is saved.
        if (userId == null) NotificationManagerCompat.from(getContext()).cancelAll();
        call.resolve();
    }

    @PermissionCallback
    private void permissionResult(PluginCall call) {
        // This runs after the permission dialog triggered in register closes.
        if (getPermissionState("notifications") != PermissionState.GRANTED) {
            call.reject("Notification permission was not granted.");
            return;
        }
        registerWithFirebase(call);
    }

    private void registerWithFirebase(PluginCall call) {
        // The permission can be granted while notifications are still switched off in settings, so
        // this is checked separately.
        if (!NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
            call.reject("Notifications are disabled in Android settings.");
            return;
        }
        // This resolves without data; the installation id reaches the web layer through the
        // registration event sent from VynzoMessagingService.onRegistered.
        FirebaseMessaging.getInstance().register()
            .addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    call.reject("Could not register this device for notifications.", task.getException());
                    return;
                }
                call.resolve();
            });
    }
}
