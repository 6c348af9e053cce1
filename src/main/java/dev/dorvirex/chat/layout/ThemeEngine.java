/*
 * Resolves a session's active theme from the most recently applied config snapshot and answers
 * token, id and theme-list queries against it. The snapshot is volatile and each method reads it
 * once into a local, so one call never mixes two snapshots; before any snapshot, queries return
 * empty or none values.
 */
package dev.dorvirex.chat.layout;

import dev.dorvirex.chat.config.ConfigSnapshot;
import dev.dorvirex.chat.config.ThemeDefinition;
import dev.dorvirex.chat.player.PlayerSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ThemeEngine {
    private volatile ConfigSnapshot snapshot;

    public void applySnapshot(ConfigSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    public String token(PlayerSession session, String token) {
        ConfigSnapshot current = snapshot;
        if (current == null) {
            return "";
        }
        ThemeDefinition theme = activeTheme(current, session);
        // Token names are lowercased before lookup, so only lowercase keys in a theme's token map
        // can be found; a missing token yields an empty string.
        return theme.tokens().getOrDefault(token.toLowerCase(Locale.ROOT), "");
    }

    public String activeThemeId(PlayerSession session) {
        ConfigSnapshot current = snapshot;
        if (current == null) {
            return "none";
        }
        return activeTheme(current, session).id();
    }

    public boolean hasTheme(String id) {
        ConfigSnapshot current = snapshot;
        return current != null && current.themes().containsKey(id.toLowerCase(Locale.ROOT));
    }

    public List<String> themeIds() {
        ConfigSnapshot current = snapshot;
        if (current == null) {
            return List.of();
        }
        List<String> ids = new ArrayList<>(current.themes().keySet());
        // A new list on each call, sorted case-insensitively, so the studio's theme cycling order
        // does not depend on map iteration order.
        ids.sort(String::compareToIgnoreCase);
        return ids;
    }

    private ThemeDefinition activeTheme(ConfigSnapshot snapshot, PlayerSession session) {
        String override = session.themeOverride();
        if (override != null) {
            ThemeDefinition selected = snapshot.themes().get(override);
            if (selected != null) {
                return selected;
            }
        }
        ThemeDefinition configured = snapshot.themes().get(snapshot.global().defaultTheme());
        if (configured != null) {
            return configured;
        }
        // Fall back to the first available theme
        for (Map.Entry<String, ThemeDefinition> entry : snapshot.themes().entrySet()) {
            // Which theme counts as first depends on the themes map's iteration order.
            return entry.getValue();
        }
        return new ThemeDefinition("none", "none", Map.of());
    }
}
