package dev.dorvirex.chat.config;

import java.util.List;
import java.util.Map;

/**
 * Top-level texts of the active messages file; list values are kept apart.
 */
public record MessagesConfig(Map<String, String> messages, Map<String, List<String>> lists) {
    /**
     * Never null: a missing key gives an empty text here, and an empty list below.
     */
    public String message(String key) {
        return messages.getOrDefault(key, "");
    }

    public List<String> list(String key) {
        return lists.getOrDefault(key, List.of());
    }
}
