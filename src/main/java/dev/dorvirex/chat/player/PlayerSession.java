package dev.dorvirex.chat.player;

import java.util.Deque;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * One online player's chat state. The async chat thread reads it too, hence the volatile fields
 * and concurrent collections.
 */
public final class PlayerSession {
    private final Set<UUID> ignored = ConcurrentHashMap.newKeySet();
    /**
     * Recent accepted messages, oldest first, kept by ChatRuleService.
     */
    private final Deque<SentMessage> history = new ConcurrentLinkedDeque<>();
    /**
     * This default holds until PlayerDataService loads a saved channel.
     */
    private volatile String channel = "global";
    private volatile String themeOverride;
    private volatile UUID replyTarget;
    private volatile boolean socialSpy;
    private volatile boolean commandSpy;

    public String channel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * Null when the player has not picked a theme.
     */
    public String themeOverride() {
        return themeOverride;
    }

    public void setThemeOverride(String themeOverride) {
        this.themeOverride = themeOverride;
    }

    public boolean ignored(UUID player) {
        return ignored.contains(player);
    }

    public Set<UUID> ignoredPlayers() {
        // Returns a copy, so callers can iterate while ignores change.
        return Set.copyOf(ignored);
    }

    /**
     * Returns true when the player was added, false when removed.
     */
    public boolean toggleIgnore(UUID player) {
        // Removing first tells in one call whether the player was already ignored.
        if (ignored.remove(player)) {
            return false;
        }
        ignored.add(player);
        return true;
    }

    public UUID replyTarget() {
        return replyTarget;
    }

    public void setReplyTarget(UUID replyTarget) {
        this.replyTarget = replyTarget;
    }

    public boolean socialSpy() {
        return socialSpy;
    }

    public void setSocialSpy(boolean socialSpy) {
        this.socialSpy = socialSpy;
    }

    public boolean commandSpy() {
        return commandSpy;
    }

    public void setCommandSpy(boolean commandSpy) {
        this.commandSpy = commandSpy;
    }

    public Deque<SentMessage> history() {
        return history;
    }

    public int cacheSize() {
        return history.size();
    }

    /**
     * One accepted message; timeMillis is wall-clock time from System.currentTimeMillis.
     */
    public record SentMessage(String channel, String text, long timeMillis) {
    }
}
