/*
 * One player report as ReportService stores it in reports.yml.
 */
package dev.dorvirex.chat.moderation;

import java.util.UUID;

public record ReportEntry(long id, UUID reporterId, String reporterName, UUID targetId, String targetName, String reason, long createdAtMillis, String status, String closedBy) {
}
