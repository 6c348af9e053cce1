/*
 * Immutable bundle of every parsed configuration part, built by ConfigManager.loadSnapshot after
 * checking that the default channel and default theme exist in the channels and themes maps.
 */
package dev.dorvirex.chat.config;

import java.util.List;
import java.util.Map;

public record ConfigSnapshot(
        GlobalConfig global,
        MessagesConfig messages,
        Map<String, ChannelDefinition> channels,
        Map<String, FormatDefinition> formats,
        Map<String, String> formatComponents,
        Map<String, ThemeDefinition> themes,
        List<FormatCondition> formatConditions,
        AnnouncementConfig announcements,
        CommandSpyConfig commandSpy,
        FilterConfig filters,
        StorageConfig storage
) {
}
