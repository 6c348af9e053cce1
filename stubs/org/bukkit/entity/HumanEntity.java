// Stands in for the Paper server API.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

public interface HumanEntity extends CommandSender {
    void openInventory(Inventory inventory);

    void closeInventory();
}
