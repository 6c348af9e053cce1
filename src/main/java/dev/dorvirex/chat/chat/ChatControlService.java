package dev.dorvirex.chat.chat;

/**
 * Holds the chat lock; unlocked at start.
 */
public final class ChatControlService {
    /**
     * Volatile, so a lock set by a command is seen at once by the chat thread.
     */
    private volatile boolean locked;

    public boolean locked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
