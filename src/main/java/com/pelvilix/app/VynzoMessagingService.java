/*
 * Turns incoming push data into notifications for messages, live starts and voice or video calls,
 * or withdraws a call's notification when a call_end push arrives. Ended call ids are kept with an
 * expiry time in the "vynzo_ended_calls" preferences, so a call push for an already-ended call is
 * dropped. Each notification is tagged with its kind plus the push id and uses id 0, which lets
 * cancelCall and VynzoPushPlugin cancel it by tag. Tapping one opens MainActivity with ACTION_OPEN
 * and the kind and id as extras. Below API 26 an exact alarm to PushExpiryReceiver stands in for
 * the notification timeout on calls.
 */
package com.pelvilix.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class VynzoMessagingService extends FirebaseMessagingService {
    /**
     * These action and extra names are also read by VynzoPushPlugin.handleIntent, so both sides
     * must keep the same values.
     */
    static final String ACTION_OPEN = "com.pelvilix.app.OPEN_PUSH";
    static final String EXTRA_KIND = "push_kind";
    static final String EXTRA_ID = "push_id";
    private static final String MESSAGE_CHANNEL = "vynzo_messages";
    private static final String CALL_CHANNEL = "vynzo_calls";
    private static final String LIVE_CHANNEL = "vynzo_live";

    @Override
    public void onRegistered(String installationId) {
        // The id is stored so getRegistration can return it later, even when no plugin instance is
        // loaded to receive the event.
        getSharedPreferences("vynzo_push", MODE_PRIVATE).edit()
            .putString("installation_id", installationId).apply();
        VynzoPushPlugin.notifyRegistration(installationId);
    }

    @Override
    public void onMessageReceived(RemoteMessage remote) {
        // The owner id is written by VynzoPushPlugin.setOwner and is null after sign-out.
        String ownerId = getSharedPreferences("vynzo_push", MODE_PRIVATE).getString("owner_id", null);
        if (!PushPayload.isForOwner(remote.getData(), ownerId)) return;
        var push = PushPayload.parse(remote.getData(), System.currentTimeMillis());
        if (push == null) return;
        // The end is recorded before cancelling, so a voice_call or video_call push with the same
        // id that arrives later is dropped by the callHasEnded check below.
        if ("call_end".equals(push.kind)) {
            rememberCallEnd(push.id);
            cancelCall(this, push.id);
            return;
        }
        boolean live = "live_started".equals(push.kind);
        boolean voice = "voice_call".equals(push.kind);
        boolean video = "video_call".equals(push.kind);
        boolean call = voice || video;
        if (call && callHasEnded(push.id)) return;
        // Nothing is posted while the plugin's activity is resumed.
        if (VynzoPushPlugin.isForeground()) return;
        // From API 33, posting needs the runtime permission; without it the push is dropped
        // silently.
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) return;
        // Channels are created on every shown push, because creating a channel whose id already
        // exists does not reset its settings.
        createChannels();
        // Request code 0 is shared, but the data URI holds the kind and id, so each notification
        // gets its own PendingIntent and FLAG_UPDATE_CURRENT cannot overwrite another push's
        // extras.
        PendingIntent open = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class).setAction(ACTION_OPEN)
                .setData(Uri.parse("vynzo://push/" + push.kind + "/" + push.id))
                .putExtra(EXTRA_KIND, push.kind).putExtra(EXTRA_ID, push.id)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // For example, video_call selects the calls channel, the push_video_call title, maximum
        // priority and the call category.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, call ? CALL_CHANNEL : live ? LIVE_CHANNEL : MESSAGE_CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(getString(call ? (video ? R.string.push_video_call : R.string.push_voice_call)
                : live ? R.string.push_live_title : R.string.push_message_title))
            .setContentText(getString(call ? R.string.push_call_body
                : live ? R.string.push_live_body : R.string.push_message_body))
            .setContentIntent(open).setAutoCancel(true)
            .setPriority(call ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_HIGH)
            .setCategory(call ? NotificationCompat.CATEGORY_CALL : live ? NotificationCompat.CATEGORY_SOCIAL
                : NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        // remainingMs is computed by PushPayload.parse against the current time, and the timeout
        // dismisses the notification once it elapses.
        if (live) builder.setTimeoutAfter(push.remainingMs);
        if (call) builder.setTimeoutAfter(push.remainingMs)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            .setVibrate(new long[]{0, 800, 600, 800});
        var notification = builder.build();
        if (call) {
            // FLAG_INSISTENT repeats the ringtone until the notification is cancelled or opened.
            notification.flags |= Notification.FLAG_INSISTENT;
        }
        // The tag is, for example, "call:42"; a later push with the same kind and id replaces the
        // earlier notification.
        NotificationManagerCompat.from(this).notify((call ? "call:" : live ? "live:" : "message:") + push.id, 0, notification);
        // The notification timeout is not applied before API 26, so an alarm expires the call instead.
        if (call && Build.VERSION.SDK_INT < 26) {
            AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
            // Elapsed realtime makes the expiry immune to wall-clock changes, and the wakeup type
            // fires it even while the device sleeps.
            alarm.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + push.remainingMs,
                expiryIntent(this, push.id));
        }
    }

    /**
     * Expired entries are pruned on every write so the file does not grow. The stored value is the
     * time at which the entry expires, not the time the call ended.
     */
    private void rememberCallEnd(String callId) {
        var prefs = getSharedPreferences("vynzo_ended_calls", MODE_PRIVATE);
        long now = System.currentTimeMillis();
        var editor = prefs.edit();
        for (var entry : prefs.getAll().entrySet()) {
            if (CallEndState.isExpired(entry.getValue(), now)) editor.remove(entry.getKey());
        }
        editor.putLong(callId, now + CallEndState.RETENTION_MS).apply();
    }

    private boolean callHasEnded(String callId) {
        var prefs = getSharedPreferences("vynzo_ended_calls", MODE_PRIVATE);
        return CallEndState.isEnded(prefs.getAll(), callId, System.currentTimeMillis());
    }

    private static PendingIntent expiryIntent(Context context, String callId) {
        // The call id in the data URI makes this PendingIntent distinct per call, so cancelCall
        // can rebuild an equal one to cancel that call's alarm.
        return PendingIntent.getBroadcast(context, 0,
            new Intent(context, PushExpiryReceiver.class)
                .setData(Uri.parse("vynzo://push-expiry/" + callId)).putExtra(EXTRA_ID, callId),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The service calls this on call_end, and the plugin calls it when a call notification is
     * opened. Below API 26 it also clears the expiry alarm and the PendingIntent itself.
     */
    static void cancelCall(Context context, String callId) {
        NotificationManagerCompat.from(context).cancel("call:" + callId, 0);
        if (Build.VERSION.SDK_INT < 26) {
            AlarmManager alarm = (AlarmManager) context.getSystemService(ALARM_SERVICE);
            PendingIntent expiry = expiryIntent(context, callId);
            alarm.cancel(expiry);
            expiry.cancel();
        }
    }

    private void createChannels() {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        var messages = new NotificationChannel(MESSAGE_CHANNEL, getString(R.string.push_messages_channel),
            NotificationManager.IMPORTANCE_HIGH);
        var calls = new NotificationChannel(CALL_CHANNEL, getString(R.string.push_calls_channel),
            NotificationManager.IMPORTANCE_HIGH);
        var live = new NotificationChannel(LIVE_CHANNEL, getString(R.string.push_live_channel),
            NotificationManager.IMPORTANCE_HIGH);
        // From API 26 the channel's sound and vibration take the place of those set on the
        // builder.
        calls.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
        calls.enableVibration(true);
        calls.setVibrationPattern(new long[]{0, 800, 600, 800});
        manager.createNotificationChannel(messages);
        manager.createNotificationChannel(calls);
        manager.createNotificationChannel(live);
    }
}
