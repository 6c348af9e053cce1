/*
 * Picks a chat format override for a player by checking the configured format conditions in list
 * order and returning the first whose criteria all hold. A criterion list left empty imposes no
 * restriction; a non-empty list needs one case-insensitive match, and every placeholder entry must
 * equal its resolved value.
 */
package dev.dorvirex.chat.layout;

import dev.dorvirex.chat.config.ConfigSnapshot;
import dev.dorvirex.chat.config.FormatCondition;
import dev.dorvirex.chat.player.PlayerSession;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.entity.Player;

public final class ConditionEngine {
    public String formatOverride(ConfigSnapshot snapshot, Player player, PlayerSession session) {
        List<FormatCondition> conditions = snapshot.formatConditions();
        for (int index = 0; index < conditions.size(); index++) {
            FormatCondition condition = conditions.get(index);
            // Conditions with a blank format are skipped so they can never win, and the empty
            // string returned at the end means no override applies.
            if (condition.format().isBlank()) {
                continue;
            }
            if (matches(snapshot, player, session, condition)) {
                return condition.format();
            }
        }
        return "";
    }

    private boolean matches(ConfigSnapshot snapshot, Player player, PlayerSession session, FormatCondition condition) {
        if (!condition.worlds().isEmpty() && !contains(condition.worlds(), player.getWorld().getName())) {
            return false;
        }
        if (!condition.permissions().isEmpty() && !hasAnyPermission(player, condition.permissions())) {
            return false;
        }
        if (!condition.groups().isEmpty() && !contains(condition.groups(), group(player))) {
            return false;
        }
        if (!condition.gamemodes().isEmpty() && !contains(condition.gamemodes(), player.getGameMode().name())) {
            return false;
        }
        Map<String, String> placeholders = condition.placeholders();
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // Unknown placeholder ids resolve to an empty string, so they only match an expected
            // value that is itself empty.
            String actual = placeholder(snapshot, player, session, entry.getKey());
            if (!actual.equalsIgnoreCase(entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    private String placeholder(ConfigSnapshot snapshot, Player player, PlayerSession session, String id) {
        return switch (id.toLowerCase(Locale.ROOT)) {
            case "world" -> player.getWorld().getName();
            case "group" -> group(player);
            case "channel" -> session.channel();
            // Without a session override the configured default theme id is used, even when no
            // theme with that id exists.
            case "theme" -> session.themeOverride() == null ? snapshot.global().defaultTheme() : session.themeOverride();
            case "gamemode" -> player.getGameMode().name();
            default -> "";
        };
    }

    private boolean hasAnyPermission(Player player, List<String> permissions) {
        for (int index = 0; index < permissions.size(); index++) {
            if (player.hasPermission(permissions.get(index))) {
                return true;
            }
        }
        return false;
    }

    private boolean contains(List<String> values, String expected) {
        for (int index = 0; index < values.size(); index++) {
            if (values.get(index).equalsIgnoreCase(expected)) {
                return true;
            }
        }
        return false;
    }

    private String group(Player player) {
        // Checks run from highest to lowest, so the first granted permission decides: a player
        // holding both the admin and vip nodes counts as admin. Anyone with none of them is
        // default.
        if (player.hasPermission("dorvirex.group.owner")) {
            return "owner";
        }
        if (player.hasPermission("dorvirex.group.admin")) {
            return "admin";
        }
        if (player.hasPermission("dorvirex.group.staff")) {
            return "staff";
        }
        if (player.hasPermission("dorvirex.group.vip")) {
            return "vip";
        }
        return "default";
    }
}
