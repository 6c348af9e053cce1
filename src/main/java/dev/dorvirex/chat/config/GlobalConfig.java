/*
 * Settings read mainly from config.yml, with flags, rules and broadcast settings taken from their
 * own files.
 */
package dev.dorvirex.chat.config;

import java.util.Map;

public record GlobalConfig(
        int configVersion,
        boolean debug,
        String defaultTheme,
        String defaultChannel,
        int localRadius,
        boolean mentionSound,
        String locale,
        TextStyleConfig textStyle,
        BroadcastConfig broadcast,
        Map<String, Boolean> features,
        Map<String, String> prefixes,
        Map<String, String> eventMessages,
        RulesConfig rules
) {
    /**
     * A feature absent from the map counts as enabled. Keys are lowercased when loaded, so the id
     * must be lowercase to match.
     */
    public boolean feature(String id) {
        return features.getOrDefault(id, true);
    }
}
