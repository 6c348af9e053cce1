// Stands in for the Paper server API.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] items;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    /** Null for an empty slot. */
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public int getSize() {
        return items.length;
    }

    public InventoryHolder getHolder(boolean useSnapshot) {
        return holder;
    }

    /** The title it was created with, which the server shows when it opens. */
    public Component title() {
        return title;
    }
}
