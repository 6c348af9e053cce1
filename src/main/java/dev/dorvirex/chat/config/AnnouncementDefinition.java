/*
 * Record holding one announcement's id, switch, mode, tick timings, random flag and messages.
 */
package dev.dorvirex.chat.config;

import java.util.List;

public record AnnouncementDefinition(
        String id,
        boolean enabled,
        String mode,
        int intervalTicks,
        int initialDelayTicks,
        boolean random,
        List<String> messages
) {
}
