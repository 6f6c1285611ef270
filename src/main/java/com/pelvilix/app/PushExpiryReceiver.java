/*
 * On a broadcast that carries a push_id extra, passes that id to VynzoMessagingService.cancelCall,
 * but only if the id is a canonical UUID.
 */
package com.pelvilix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushExpiryReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String id = intent.getStringExtra(VynzoMessagingService.EXTRA_ID);
        if (PushPayload.validId(id)) VynzoMessagingService.cancelCall(context, id);
    }
}
