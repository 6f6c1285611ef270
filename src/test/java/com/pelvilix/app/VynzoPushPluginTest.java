/*
 * Robolectric tests drive the VynzoPush plugin through AppHost calls and listeners, and feed it
 * simulated FCM intents handed to VynzoMessagingService, then check the active notifications by
 * tag. Each test sets the shared app field before call, shown or tap read it, and some tests
 * replace it by starting the app again. ownerInBackground binds OWNER, grants the notification
 * permission and then pauses the activity, so later pushes arrive while the app is in the
 * background. Push ids and user ids both take OWNER or OTHER, so a tag such as "call:" + OWNER
 * names the push id, not the user.
 */
package com.pelvilix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class VynzoPushPluginTest {
    private static final String OWNER = "0b9a4c57-3f0e-4a43-9d7e-2f1c5d0a9b11";
    private static final String OTHER = "6f1d2e3c-4b5a-4978-8695-a4b3c2d1e0f9";
    /**
     * Null until a test or ownerInBackground starts the app; calls made before that throw
     * NullPointerException.
     */
    private AppHost app;

    private JSONObject call(String method, String options) throws Exception {
        return app.call("VynzoPush", method, options);
    }

    /** The app runs in the background for this owner, with notifications allowed. */
    private void ownerInBackground() throws Exception {
        app = AppHost.start(AppHost.launcher());
        // The owner is bound and the permission granted before pause, so only the backgrounded
        // state differs when pushes start arriving.
        call("setOwner", "{\"userId\":\"" + OWNER + "\"}");
        shadowOf(app.activity().getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.controller.pause();
    }

    /** FCM hands a message to the app's messaging service, as Firebase's receiver does. */
    private static void deliver(String action, String... extras) {
        Intent intent = new Intent(action);
        // Extras are read as key and value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        // A new service instance handles each delivery, so nothing stays in a service between
        // pushes.
        Robolectric.setupService(VynzoMessagingService.class).handleIntent(intent);
    }

    private static void push(String type, String id, String userId) {
        // The expiry is epoch milliseconds 100 000 ahead of now, so each push starts well inside
        // its lifetime.
        deliver("com.google.android.c2dm.intent.RECEIVE", "type", type, "id", id, "user_id", userId,
            "expires_at", String.valueOf(System.currentTimeMillis() + 100_000));
    }

    private Map<String, Notification> shown() {
        Map<String, Notification> byTag = new HashMap<>();
        for (StatusBarNotification n : app.activity().getSystemService(NotificationManager.class).getActiveNotifications()) {
            // A later notification with the same tag overwrites the earlier entry, so the size
            // counts distinct tags.
            byTag.put(n.getTag(), n.getNotification());
        }
        return byTag;
    }

    @Test
    public void registerAsksForPermissionSettlesAndReportsTheInstallationId() throws Exception {
        app = AppHost.start(AppHost.launcher());
        String listener = app.listen("VynzoPush", "registration");
        ShadowActivity activity = shadowOf(app.activity());
        String denied = app.post("VynzoPush", "register", "{}");
        // The post settles later, so the test waits until the permission request has actually been
        // made.
        AppHost.await(() -> activity.getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // Answering DENIED settles the pending register call with the error checked next.
        app.activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Notification permission was not granted.", AppHost.error(app.next(denied)));

        shadowOf(app.activity().getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        var settings = shadowOf(app.activity().getSystemService(NotificationManager.class));
        settings.setNotificationsEnabled(false);
        // With the permission granted, disabled app notifications are still reported as a separate
        // error.
        assertEquals("Notifications are disabled in Android settings.", AppHost.error(call("register", "{}")));
        settings.setNotificationsEnabled(true);
        // Without Google Play services the real SDK's registration fails, and the call settles.
        assertEquals("Could not register this device for notifications.", AppHost.error(call("register", "{}")));

        // The token from FCM_REGISTERED is reported as installationId both to the listener and by
        // getRegistration.
        deliver("com.google.firebase.messaging.FCM_REGISTERED", "token", "fid-7");
        assertEquals("fid-7", app.next(listener).getJSONObject("data").getString("installationId"));
        assertEquals("fid-7", call("getRegistration", "{}").getJSONObject("data").getString("installationId"));
    }

    @Test
    public void deviceCredentialsAreMadeOnceAndKept() throws Exception {
        app = AppHost.start(AppHost.launcher());
        JSONObject first = call("getRegistration", "{}").getJSONObject("data");
        // The regex accepts 8-4-4-4-12 hex digits, the UUID text form.
        assertTrue(first.getString("deviceId").matches("\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}"));
        // The regex accepts 43 URL-safe base64 characters, the unpadded length for 32 bytes.
        assertTrue(first.getString("deviceSecret").matches("[A-Za-z0-9_-]{43}"));
        assertTrue(first.getBoolean("enabled"));
        // Starting again must return the same id and secret, so both are kept across app starts.
        app = AppHost.start(AppHost.launcher());
        JSONObject later = call("getRegistration", "{}").getJSONObject("data");
        assertEquals(first.getString("deviceId"), later.getString("deviceId"));
        assertEquals(first.getString("deviceSecret"), later.getString("deviceSecret"));
    }

    @Test
    public void ownerIsBoundAndSignOutClearsNotifications() throws Exception {
        ownerInBackground();
        // An id that is not UUID-shaped is rejected, and the next line shows the bound owner stays
        // unchanged.
        assertEquals("Invalid notification account.", AppHost.error(call("setOwner", "{\"userId\":\"0b9a4c57\"}")));
        assertEquals(OWNER, call("getRegistration", "{}").getJSONObject("data").getString("ownerId"));
        push("message", OTHER, OWNER);
        assertEquals(1, shown().size());
        // A null userId signs out: ownerId disappears and every shown notification is cancelled.
        assertTrue(call("setOwner", "{\"userId\":null}").getBoolean("success"));
        assertFalse(call("getRegistration", "{}").getJSONObject("data").has("ownerId"));
        assertTrue(shown().isEmpty());
    }

    @Test
    public void pushesForTheOwnerAreShownAndCallEndStopsTheRinging() throws Exception {
        ownerInBackground();
        // The first push is addressed to OTHER and is dropped, which leaves two notifications from
        // three pushes.
        push("message", OWNER, OTHER);
        push("live_started", OTHER, OWNER);
        push("video_call", OWNER, OWNER);
        Map<String, Notification> shown = shown();
        assertEquals(2, shown.size());
        Notification live = shown.get("live:" + OTHER);
        assertEquals("vynzo_live", live.getChannelId());
        // The assertion allows a timeout between 89 000 and 90 000 ms, even though the push
        // expires 100 000 ms ahead.
        assertTrue(live.getTimeoutAfter() > 89_000 && live.getTimeoutAfter() <= 90_000);
        Notification call = shown.get("call:" + OWNER);
        assertEquals("Incoming video call", call.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(call.getTimeoutAfter() <= 45_000);
        assertTrue((call.flags & Notification.FLAG_INSISTENT) != 0);
        assertEquals("Calls", app.activity().getSystemService(NotificationManager.class)
            .getNotificationChannel("vynzo_calls").getName().toString());

        // After call_end for push id OWNER, a later voice_call with that id leaves the call tag
        // absent as well.
        push("call_end", OWNER, OWNER);
        push("voice_call", OWNER, OWNER);
        assertNull(shown().get("call:" + OWNER));
        // Once resumed, a message push shows no notification.
        app.controller.resume();
        push("message", OTHER, OWNER);
        assertNull(shown().get("message:" + OTHER));
    }

    @Test
    public void expiryBroadcastCancelsOnlyAValidCall() throws Exception {
        ownerInBackground();
        push("voice_call", OTHER, OWNER);
        // A partial id does not match, so the call stays shown; the full id on the next broadcast
        // cancels it.
        app.activity().sendBroadcast(new Intent(app.activity(), PushExpiryReceiver.class).putExtra("push_id", "6f1d2e3c"));
        // The broadcast reaches the receiver only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shown().size());
        app.activity().sendBroadcast(new Intent(app.activity(), PushExpiryReceiver.class).putExtra("push_id", OTHER));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown().isEmpty());
    }

    @Test
    public void tappedNotificationIsCancelledAndReportedOnce() throws Exception {
        ownerInBackground();
        push("message", OTHER, OWNER);
        push("voice_call", OWNER, OWNER);
        String listener = app.listen("VynzoPush", "notificationOpen");
        // Tapping reports type and id, and cancels only the tapped notification, so the call
        // notification remains.
        app.controller.newIntent(tap("message:" + OTHER));
        JSONObject opened = app.next(listener).getJSONObject("data");
        assertEquals("message", opened.getString("type"));
        assertEquals(OTHER, opened.getString("id"));
        assertEquals(1, shown().size());

        Intent callTap = tap("call:" + OWNER);
        // Starting cold with the call's tap intent still reports the open and cancels the call.
        app = AppHost.start(callTap);
        listener = app.listen("VynzoPush", "notificationOpen");
        assertEquals("voice_call", app.next(listener).getJSONObject("data").getString("type"));
        assertTrue(shown().isEmpty());
        app.controller.newIntent(callTap);
        // The pause leaves time for any late event, so the empty drain shows a repeated tap is not
        // reported again.
        Thread.sleep(200);
        assertTrue(app.drain().isEmpty());
    }

    private Intent tap(String tag) {
        // A tag that is not shown gives null and throws NullPointerException here.
        return shadowOf(shown().get(tag).contentIntent).getSavedIntent();
    }

    @Test
    public void syncClearsOnlyReadConversationMessages() throws Exception {
        ownerInBackground();
        push("message", OWNER, OWNER);
        push("message", OTHER, OWNER);
        push("voice_call", OTHER, OWNER);
        // A before value 60 s in the future covers every message already pushed.
        String read = "\"readConversationIds\":[\"" + OWNER + "\"],\"before\":" + (System.currentTimeMillis() + 60_000);
        assertEquals("Notification account changed. Please sign in again.",
            AppHost.error(call("syncUnreadNotifications", "{\"userId\":\"" + OTHER + "\"," + read + "}")));
        // A before of 5 with no readConversationIds is rejected.
        assertEquals("Invalid unread notification state.",
            AppHost.error(call("syncUnreadNotifications", "{\"userId\":\"" + OWNER + "\",\"before\":5}")));
        // A read conversation id that is not UUID-shaped is rejected even with a plausible before.
        assertEquals("Invalid read conversation.", AppHost.error(call("syncUnreadNotifications",
            "{\"userId\":\"" + OWNER + "\",\"readConversationIds\":[\"x\"],\"before\":1700000000000}")));
        assertTrue(call("syncUnreadNotifications", "{\"userId\":\"" + OWNER + "\"," + read + "}").getBoolean("success"));
        // Only the read conversation's message is cleared; the other message and the call stay.
        assertEquals(java.util.Set.of("message:" + OTHER, "call:" + OTHER), shown().keySet());
    }
}
