/*
 * Reads a map of call ids to Long expiry times: a call counts as ended only while its expiry lies
 * after now, and isExpired is the exact complement.
 */
package com.pelvilix.app;

import java.util.Map;

final class CallEndState {
    static final long RETENTION_MS = 60_000L;
    private CallEndState() {}

    static boolean isEnded(Map<String, ?> states, String callId, long now) {
        Object expiresAt = states.get(callId);
        return expiresAt instanceof Long && (Long) expiresAt > now;
    }

    static boolean isExpired(Object expiresAt, long now) {
        return !(expiresAt instanceof Long) || (Long) expiresAt <= now;
    }
}
