// Stands in for the Paper server API.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/** The message, if not null after the handlers, goes to everyone. */
public class PlayerJoinEvent {
    private final Player player;
    private Component message;

    public PlayerJoinEvent(Player player, Component joinMessage) {
        this.player = player;
        this.message = joinMessage;
    }

    public Player getPlayer() {
        return player;
    }

    public Component joinMessage() {
        return message;
    }

    public void joinMessage(Component joinMessage) {
        this.message = joinMessage;
    }
}
