/*
 * Rule matching players by world, permission, group or gamemode to a format id.
 */
package dev.dorvirex.chat.config;

import java.util.List;
import java.util.Map;

public record FormatCondition(String id, String format, List<String> worlds, List<String> permissions, List<String> groups, List<String> gamemodes, Map<String, String> placeholders) {}
