// Stands in for the Paper server API.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers the listener's public methods marked @EventHandler. */
    void registerEvents(Listener listener, Plugin plugin);

    boolean isPluginEnabled(String name);
}
