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
        assertEquals(0, parse("message", ID, null).remainingMs);
        assertEquals(45_000, parse("voice_call", ID, "1100000").remainingMs);
        assertEquals(90_000, parse("live_started", ID, "1100000").remainingMs);
        assertEquals(30_000, parse("video_call", ID, "1030000").remainingMs);
        assertNull(parse("voice_call", ID, "1000000"));
        assertNull(parse("voice_call", ID, null));
        assertNull(parse("voice_call", ID, "soon"));
        assertNull(parse("reaction", ID, "1100000"));
        assertNull(parse("message", "b9a4c57-3f0e-4a43-9d7e-2f1c5d0a9b11", null));
        assertNull(parse("message", "0-0-0-0-0", null));
    }

    @Test
    public void pushIsForTheStoredOwnerOnly() {
        assertTrue(PushPayload.isForOwner(Map.of("user_id", ID), ID));
        assertFalse(PushPayload.isForOwner(Map.of("user_id", ID), ID.toUpperCase().replace('B', 'C')));
        assertFalse(PushPayload.isForOwner(Map.of("user_id", "x"), "x"));
        assertFalse(PushPayload.isForOwner(Map.of(), null));
    }

    @Test
    public void callEndHoldsUntilItsExpiry() {
        Map<String, Object> ended = Map.of("a", 2_000L, "b", "2000");
        assertTrue(CallEndState.isEnded(ended, "a", 1_999));
        assertFalse(CallEndState.isEnded(ended, "a", 2_000));
        assertFalse(CallEndState.isEnded(ended, "b", 0));
        assertTrue(CallEndState.isExpired(2_000L, 2_000));
        assertTrue(CallEndState.isExpired("2000", 0));
        assertFalse(CallEndState.isExpired(2_000L, 1_999));
    }

    @Test
    public void onlyReadMessagesPostedByTheCutoffAreCleared() {
        Set<String> read = Set.of(ID);
        assertTrue(VynzoPushPlugin.shouldClearMessageNotification("message:" + ID, 500, 500, read));
        assertFalse(VynzoPushPlugin.shouldClearMessageNotification("message:" + ID, 501, 500, read));
        assertFalse(VynzoPushPlugin.shouldClearMessageNotification("call:" + ID, 1, 500, read));
        assertFalse(VynzoPushPlugin.shouldClearMessageNotification("message:other", 1, 500, read));
        assertFalse(VynzoPushPlugin.shouldClearMessageNotification(null, 1, 500, read));
    }
}
