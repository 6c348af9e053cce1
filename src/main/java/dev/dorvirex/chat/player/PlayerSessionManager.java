package dev.dorvirex.chat.player;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * One session per player UUID, created on first use and dropped when the player quits.
 */
public final class PlayerSessionManager {
    private final Map<UUID, PlayerSession> sessions = new ConcurrentHashMap<>();

    public PlayerSession session(Player player) {
        // computeIfAbsent gives every thread the same session for a UUID. A call after remove
        // starts a fresh session with defaults.
        return sessions.computeIfAbsent(player.getUniqueId(), id -> new PlayerSession());
    }

    public void remove(UUID player) {
        sessions.remove(player);
    }
}
