/*
 * Tags a moderation panel inventory with its target player's UUID so click handling can recognise
 * panels; it holds no inventory itself.
 */
package dev.dorvirex.chat.moderation;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class ModerationPanelHolder implements InventoryHolder {

    private final UUID targetId;

    public ModerationPanelHolder(final UUID targetId) {
        this.targetId = targetId;
    }

    public UUID targetId() {
        return this.targetId;
    }

    @Override
    public Inventory getInventory() {
        return null;
    }
}
