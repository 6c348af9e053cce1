/*
 * Registers itself on enable and unregisters on disable. Each chat event is cancelled and its
 * text, flattened to plain characters, goes to ChatService.handleChat. Join, quit and death events
 * share eventMessage, which reads the snapshot that ChatService holds, checks the event's module
 * flag, fills {player} and renders the text through MessageService.raw. When eventMessage returns
 * null the event keeps the server's own message.
 */
package dev.dorvirex.chat.chat;

import dev.dorvirex.chat.DorvirexChatPlugin;
import dev.dorvirex.chat.bootstrap.PluginService;
import dev.dorvirex.chat.config.ConfigSnapshot;
import dev.dorvirex.chat.render.MessageService;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Hands chat to ChatService, which delivers it itself, and sets the configured join, quit and
 * death messages while their modules are on.
 */
public final class ChatListener implements PluginService, Listener {
    private final DorvirexChatPlugin plugin;
    private final ChatService chat;
    private final MessageService messages;

    public ChatListener(DorvirexChatPlugin plugin, ChatService chat, MessageService messages) {
        this.plugin = plugin;
        this.chat = chat;
        this.messages = messages;
    }

    @Override
    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void disable() {
        HandlerList.unregisterAll(this);
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        // Cancelling stops the server's own broadcast; without it each line would appear twice,
        // once from the server and once from ChatService.
        event.setCancelled(true);
        // Plain-text serialization drops any styling in the component, so only the typed
        // characters reach handleChat, and its rules and filters see exactly those.
        chat.handleChat(event.getPlayer(), PlainTextComponentSerializer.plainText().serialize(event.message()));
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Component message = eventMessage("join-messages", "join", event.getPlayer());
        if (message != null) event.joinMessage(message);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Component message = eventMessage("quit-messages", "quit", event.getPlayer());
        if (message != null) event.quitMessage(message);
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        Component message = eventMessage("death-messages", "death", event.getPlayer());
        if (message != null) event.deathMessage(message);
    }

    /**
     * Null leaves the server's own message: no snapshot yet, the module off, or a blank text.
     */
    private Component eventMessage(String module, String key, Player player) {
        ConfigSnapshot current = chat.snapshot();
        if (current == null || !current.global().feature(module)) {
            return null;
        }
        String text = current.global().eventMessages().getOrDefault(key, "");
        // isBlank also treats a whitespace-only text as unset. With the text "+ {player}", Alex
        // joining gives "+ Alex".
        return text.isBlank() ? null : messages.raw(text.replace("{player}", player.getName()));
    }
}
