/*
 * Record holding two chat limits: a cooldown in milliseconds and slowmode in seconds.
 */
package dev.dorvirex.chat.config;

public record ChannelRuleConfig(
        long cooldownMillis,
        int slowmodeSeconds
) {
}
