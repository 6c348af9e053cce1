// Stands in for the Paper server API.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/** The message, if not null after the handlers, goes to everyone. */
public class PlayerQuitEvent {
    private final Player player;
    private Component message;

    public PlayerQuitEvent(Player player, Component quitMessage) {
        this.player = player;
        this.message = quitMessage;
    }

    public Player getPlayer() {
        return player;
    }

    public Component quitMessage() {
        return message;
    }

    public void quitMessage(Component quitMessage) {
        this.message = quitMessage;
    }
}
