/*
 * Turns a push's data map into a checked payload, or into null when the input is not accepted. The
 * id must be a canonical UUID. Message and call_end kinds carry no time budget. Call and
 * live-start kinds need an expires_at in the future, which is capped to a remaining time.
 */
package com.pelvilix.app;

import java.util.Map;
import java.util.UUID;

final class PushPayload {
    private static final long MAX_RING_MS = 45_000L;
    private static final long MAX_LIVE_ALERT_MS = 90_000L;

    final String kind;
    final String id;
    final long remainingMs;

    private PushPayload(String kind, String id, long remainingMs) {
        this.kind = kind; this.id = id; this.remainingMs = remainingMs;
    }

    static PushPayload parse(Map<String, String> data, long now) {
        String kind = data.get("type"), id = data.get("id");
        if (!validId(id)) return null;
        if ("message".equals(kind) || "call_end".equals(kind)) return new PushPayload(kind, id, 0);
        boolean live = "live_started".equals(kind);
        if (!live && !"voice_call".equals(kind) && !"video_call".equals(kind)) return null;
        try {
            // A missing expires_at reaches parseLong as null, which also throws
            // NumberFormatException and yields null.
            long expiresAt = Long.parseLong(data.get("expires_at"));
            if (expiresAt <= now) return null;
            long maxRemaining = live ? MAX_LIVE_ALERT_MS : MAX_RING_MS;
            // Example: with expires_at 100000 ms after now, a call gets 45000 and a live alert
            // gets 90000; with 30000 ms left, both get 30000.
            return new PushPayload(kind, id, Math.min(maxRemaining, expiresAt - now));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static boolean validId(String id) {
        if (id == null) return false;
        // The round-trip comparison rejects strings that fromString accepts but that are not in
        // canonical form, such as shortened groups.
        try { return UUID.fromString(id).toString().equalsIgnoreCase(id); }
        catch (IllegalArgumentException ignored) { return false; }
    }

    static boolean isForOwner(Map<String, String> data, String ownerId) {
        // The owner is checked first, so a null or malformed ownerId never matches.
        return validId(ownerId) && ownerId.equals(data.get("user_id"));
    }
}
