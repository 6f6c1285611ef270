/*
 * Unit tests, without Robolectric, of PushPayload.parse at a fixed now of 1,000,000 ms, and of
 * VynzoPushPlugin.shouldClearMessageNotification.
 */
package com.pelvilix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class PushRulesTest {
    private static final String ID = "0b9a4c57-3f0e-4a43-9d7e-2f1c5d0a9b11";

    private static PushPayload parse(String type, String id, String expiresAt) {
        return PushPayload.parse(expiresAt == null ? Map.of("type", type, "id", id)
            : Map.of("type", type, "id", id, "expires_at", expiresAt), 1_000_000L);
    }

    @Test
    public void payloadNeedsACanonicalIdAKnownKindAndAFutureExpiry() {
        // With 100,000 ms left, voice_call yields 45,000 and live_started yields 90,000; for
        // video_call, 30,000 ms left yields exactly 30,000.
        assertEquals(45_000, parse("voice_call", ID, "1100000").remainingMs);
        assertEquals(90_000, parse("live_started", ID, "1100000").remainingMs);
        assertEquals(30_000, parse("video_call", ID, "1030000").remainingMs);
        // An expiry equal to now, a non-numeric expiry, and an unknown kind each give null.
        assertNull(parse("voice_call", ID, "1000000"));
        assertNull(parse("voice_call", ID, "soon"));
        assertNull(parse("reaction", ID, "1100000"));
        // The id's first group has seven hex digits instead of eight, so it is rejected.
        assertNull(parse("message", "b9a4c57-3f0e-4a43-9d7e-2f1c5d0a9b11", null));
    }

    @Test
    public void onlyReadMessagesPostedByTheCutoffAreCleared() {
        Set<String> read = Set.of(ID);
        // A read message posted at 500 with a cutoff of 500 is cleared; at 501 it is not, and a
        // null tag never is.
        assertTrue(VynzoPushPlugin.shouldClearMessageNotification("message:" + ID, 500, 500, read));
        assertFalse(VynzoPushPlugin.shouldClearMessageNotification("message:" + ID, 501, 500, read));
        assertFalse(VynzoPushPlugin.shouldClearMessageNotification(null, 1, 500, read));
    }
}
