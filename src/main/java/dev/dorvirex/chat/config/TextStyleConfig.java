/*
 * Text input modes, length limit and formatting permission nodes.
 */
package dev.dorvirex.chat.config;

public record TextStyleConfig(String playerMode, String adminMode, boolean trimSpaces, int maxLength, String minimessagePermission, String legacyPermission) {}
