/*
 * Record describing one chat channel: id, switch, permission, radius, same-world flag and format.
 */
package dev.dorvirex.chat.config;

public record ChannelDefinition(
        String id,
        boolean enabled,
        String permission,
        int radius,
        boolean sameWorld,
        String format
) {
}
