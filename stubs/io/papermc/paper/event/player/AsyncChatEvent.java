// Stands in for the Paper server API.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** Fired for a chat line; unless cancelled the server delivers it itself. */
public class AsyncChatEvent implements Cancellable {
    private final Player player;
    /**
     * Fixed here; Paper's event also lets listeners replace the message.
     */
    private final Component message;
    private boolean cancelled;

    public AsyncChatEvent(Player player, Component message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }

    public Component message() {
        return message;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
