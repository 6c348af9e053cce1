/*
 * Global anti-spam limits plus per-channel overrides for cooldown and slowmode.
 */
package dev.dorvirex.chat.config;

import java.util.Map;

public record RulesConfig(long cooldownMillis, long duplicateWindowMillis, int duplicateLimit, long floodWindowMillis, int floodLimit, int capsMinLength, int capsMaxPercent, int slowmodeSeconds, Map<String, ChannelRuleConfig> channelRules) {
    /**
     * A missing rule or a negative value, including the -1 stored for absent keys, falls back to
     * the global value. A per-channel 0 really does disable the cooldown.
     */
    public long cooldownMillis(String channel) {
        ChannelRuleConfig rule = channelRules.get(channel);
        return rule == null || rule.cooldownMillis() < 0L ? cooldownMillis : rule.cooldownMillis();
    }

    /**
     * Same fallback as cooldownMillis. The channel id must be lowercase, matching the keys stored
     * by the loader.
     */
    public int slowmodeSeconds(String channel) {
        ChannelRuleConfig rule = channelRules.get(channel);
        return rule == null || rule.slowmodeSeconds() < 0 ? slowmodeSeconds : rule.slowmodeSeconds();
    }
}
