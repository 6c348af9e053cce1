/*
 * One warning given to a player, as WarningService stores it.
 */
package dev.dorvirex.chat.moderation;

import java.util.UUID;

public record WarningEntry(UUID moderatorId, String moderatorName, UUID targetId, String targetName, String reason, long createdAtMillis) {
}
