// Stands in for the Paper server API.
package org.bukkit.event.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/** The message, if not null after the handlers, goes to everyone. */
public class PlayerDeathEvent {
    private final Player player;
    private Component message;

    public PlayerDeathEvent(Player player, Component deathMessage) {
        this.player = player;
        this.message = deathMessage;
    }

    public Player getPlayer() {
        return player;
    }

    public Component deathMessage() {
        return message;
    }

    public void deathMessage(Component deathMessage) {
        this.message = deathMessage;
    }
}
