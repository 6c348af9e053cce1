package dev.dorvirex.chat.chat;

/**
 * Result of a chat check; the reason is empty when the message is allowed.
 */
public record ChatDecision(boolean allowed, String reason) {
    public static ChatDecision allow() {
        return new ChatDecision(true, "");
    }

    /**
     * The reason is the short text shown after the blocked-message prefix.
     */
    public static ChatDecision deny(String reason) {
        return new ChatDecision(false, reason);
    }
}
