/*
 * Records which optional server plugins are enabled and, when PlaceholderAPI is present, looks up
 * its setPlaceholders method by reflection so placeholder text can be filled without a
 * compile-time link. refresh rebuilds both the state list and the cached method handle that
 * applyPlaceholderApi then uses.
 */
package dev.dorvirex.chat.integration;

import dev.dorvirex.chat.DorvirexChatPlugin;
import dev.dorvirex.chat.bootstrap.PluginService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public final class IntegrationRegistry implements PluginService {
    private final DorvirexChatPlugin plugin;
    private final List<IntegrationState> states = new ArrayList<>();
    private Method papiSetPlaceholders;

    public IntegrationRegistry(DorvirexChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        refresh();
    }

    public void refresh() {
        // Clearing first keeps one entry per plugin across repeated refreshes; entries are added
        // in call order, with PlaceholderAPI last.
        states.clear();
        detect("LuckPerms");
        detect("Vault");
        detect("ProtocolLib");
        detect("Geyser-Spigot");
        detect("floodgate");
        refreshPlaceholderApi();
    }

    public List<IntegrationState> states() {
        // Callers get an unmodifiable copy, so later refreshes do not change a list they hold.
        return List.copyOf(states);
    }

    public boolean enabled(String name) {
        for (int index = 0; index < states.size(); index++) {
            IntegrationState state = states.get(index);
            if (state.name().equalsIgnoreCase(name)) {
                return state.enabled();
            }
        }
        // Names that were never detected count as disabled.
        return false;
    }

    public String applyPlaceholderApi(Player player, String text) {
        Method method = papiSetPlaceholders;
        // Text without a percent sign cannot hold a placeholder, so the reflective call is
        // skipped.
        if (method == null || text.indexOf('%') < 0) {
            return text;
        }
        try {
            Object value = method.invoke(null, player, text);
            return value instanceof String string ? string : text;
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().warning("PlaceholderAPI failed: " + exception.getMessage());
            // After one failure the handle is dropped, so text passes through unchanged until the
            // next refresh finds the method again.
            papiSetPlaceholders = null;
            return text;
        }
    }

    private void detect(String pluginName) {
        states.add(new IntegrationState(pluginName, plugin.getServer().getPluginManager().isPluginEnabled(pluginName)));
    }

    private void refreshPlaceholderApi() {
        boolean enabled = plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI");
        states.add(new IntegrationState("PlaceholderAPI", enabled));
        if (!enabled) {
            papiSetPlaceholders = null;
            return;
        }
        try {
            Class<?> papi = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
            // The static method is later invoked with a null receiver, a player and the text.
            papiSetPlaceholders = papi.getMethod("setPlaceholders", Player.class, String.class);
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().warning("PlaceholderAPI is present but unavailable: " + exception.getMessage());
            papiSetPlaceholders = null;
        }
    }
}
