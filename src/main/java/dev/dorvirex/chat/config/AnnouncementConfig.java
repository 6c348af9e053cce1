/*
 * Record pairing a global announcement switch with the announcement definitions.
 */
package dev.dorvirex.chat.config;

import java.util.List;

public record AnnouncementConfig(
        boolean enabled,
        List<AnnouncementDefinition> announcements
) {
}
