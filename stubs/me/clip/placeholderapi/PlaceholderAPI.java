// Stands in for the PlaceholderAPI plug-in.
package me.clip.placeholderapi;

import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    /** Replaces %player_name% and %player_world%. */
    public static String setPlaceholders(Player player, String text) {
        return text.replace("%player_name%", player.getName()).replace("%player_world%", player.getWorld().getName());
    }
}
