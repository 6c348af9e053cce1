/*
 * Holds one player's mute; active reports whether it still applies, and an expiry of zero or less
 * never lapses.
 */
package dev.dorvirex.chat.chat;

import java.util.UUID;

public record MuteEntry(UUID playerId, String playerName, long expiresAtMillis, String reason) {
    public boolean active(long nowMillis) {
        return expiresAtMillis <= 0L || expiresAtMillis > nowMillis;
    }
}
