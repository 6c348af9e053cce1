// Stands in for the Paper server API.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.audience.ForwardingAudience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Its audiences are every online player and the console. */
public interface Server extends ForwardingAudience {
    Collection<? extends Player> getOnlinePlayers();

    /** The online player with that name in any letter case, or null. */
    Player getPlayerExact(String name);

    Player getPlayer(UUID id);

    /** A player who has joined since the start, by name in any letter case, or null; no look-up elsewhere. */
    OfflinePlayer getOfflinePlayerIfCached(String name);

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    Inventory createInventory(InventoryHolder holder, int size, Component title);
}
