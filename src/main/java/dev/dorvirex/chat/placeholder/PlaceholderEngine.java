package dev.dorvirex.chat.placeholder;

import dev.dorvirex.chat.config.ConfigSnapshot;
import dev.dorvirex.chat.integration.IntegrationRegistry;
import dev.dorvirex.chat.layout.ThemeEngine;
import dev.dorvirex.chat.player.PlayerSession;

import org.bukkit.entity.Player;

/**
 * Fills the placeholders of a format text. The message goes in last, so a player's text is never
 * expanded.
 */
public final class PlaceholderEngine {
    private static final String THEME = "{theme:";
    private final ThemeEngine themes;
    private final IntegrationRegistry integrations;

    public PlaceholderEngine(ThemeEngine themes, IntegrationRegistry integrations) {
        this.themes = themes;
        this.integrations = integrations;
    }

    public String resolveText(ConfigSnapshot snapshot, Player player, PlayerSession session, String text, String message) {
        String output = text.replace("{player}", player.getName()).replace("{world}", player.getWorld().getName());
        // Searching on after each inserted value means a token value is never expanded again.
        int start = output.indexOf(THEME);
        while (start >= 0) {
            int end = output.indexOf('}', start + THEME.length());
            // An unclosed "{theme:" stops the scan and is left as typed.
            if (end < 0) {
                break;
            }
            String value = themes.token(session, output.substring(start + THEME.length(), end));
            output = output.substring(0, start) + value + output.substring(end + 1);
            // For example, "{theme:label}[G]" with label "<#38bdf8>~" becomes "<#38bdf8>~[G]", and
            // the next search starts 10 characters on, after the inserted value.
            start = output.indexOf(THEME, start + value.length());
        }
        // PlaceholderAPI runs before {message} is filled, so "%player_name%" typed by a player
        // stays literal.
        output = integrations.applyPlaceholderApi(player, output);
        return output.replace("{message}", message);
    }
}
