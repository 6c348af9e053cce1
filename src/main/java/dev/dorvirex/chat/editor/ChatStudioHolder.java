/*
 * Links a Chat Studio inventory to its holder so click handling can recognise it; setInventory
 * must run before getInventory, which otherwise throws.
 */
package dev.dorvirex.chat.editor;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class ChatStudioHolder implements InventoryHolder {
    private Inventory inventory;

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        if (inventory == null) {
            throw new IllegalStateException("Inventory is not assigned");
        }
        return inventory;
    }
}
