/*
 * Copies players' commands to staff who have command spy turned on. The handler listens at MONITOR
 * priority without ignoreCancelled, so it runs after other handlers and also reports commands they
 * cancelled, and it never changes the event. enable and disable register and unregister the
 * listener, and applySnapshot swaps the config the handler reads.
 */
package dev.dorvirex.chat.chat;

import dev.dorvirex.chat.DorvirexChatPlugin;
import dev.dorvirex.chat.bootstrap.PluginService;
import dev.dorvirex.chat.config.CommandSpyConfig;
import dev.dorvirex.chat.config.ConfigSnapshot;
import dev.dorvirex.chat.player.PlayerSessionManager;
import dev.dorvirex.chat.render.MessageService;

import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public final class CommandSpyService implements PluginService, Listener {
    private final DorvirexChatPlugin plugin;
    private final PlayerSessionManager sessions;
    private final MessageService messages;
    private volatile ConfigSnapshot snapshot;

    public CommandSpyService(DorvirexChatPlugin plugin, PlayerSessionManager sessions, MessageService messages) {
        this.plugin = plugin;
        this.sessions = sessions;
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

    public void applySnapshot(ConfigSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        ConfigSnapshot current = snapshot;
        // Command spy must be on as a global feature and also enabled in its own section.
        if (current == null || !current.global().feature("command-spy")) {
            return;
        }

        CommandSpyConfig config = current.commandSpy();
        if (!config.enabled()) {
            return;
        }

        Player sender = event.getPlayer();
        // A blank bypass permission means no player is exempt.
        if (!config.bypassPermission().isBlank() && sender.hasPermission(config.bypassPermission())) {
            return;
        }

        String command = commandWithoutSlash(event.getMessage());
        if (command.isBlank() || hidden(config, command)) {
            return;
        }

        // The player name and command are escaped so typed < characters cannot add tags; the
        // format template's own tags are kept.
        String rendered = config.format()
            .replace("{player}", escape(sender.getName()))
            .replace("{command}", escape(command));

        // A receiver needs both the spy permission and command spy turned on in their session; the
        // sender never sees their own command.
        for (Player target : plugin.getServer().getOnlinePlayers()) {
            if (target.equals(sender)
                || !target.hasPermission(config.permission())
                || !sessions.session(target).commandSpy()) {
                continue;
            }

            target.sendMessage(messages.raw(rendered));
        }
    }

    private boolean hidden(CommandSpyConfig config, String command) {
        // Checks the lowercased first word. For a namespaced root such as minecraft:tell it also
        // checks the part after the colon, so hiding tell hides both forms; a root ending in a
        // colon has nothing after it to check.
        String root = root(command);
        if (config.hidden(root)) {
            return true;
        }
        int namespace = root.indexOf(':');
        return namespace >= 0 && namespace + 1 < root.length() && config.hidden(root.substring(namespace + 1));
    }

    private String commandWithoutSlash(String message) {
        // Surrounding whitespace is stripped before the slash is removed, and only one slash is
        // removed, so "//wand" gives "/wand".
        String command = message.strip();
        if (command.startsWith("/")) {
            command = command.substring(1);
        }
        return command;
    }

    private String root(String command) {
        int space = command.indexOf(' ');
        String root = space < 0 ? command : command.substring(0, space);
        return root.toLowerCase(Locale.ROOT);
    }

    private String escape(String input) {
        // Backslashes are doubled before < is escaped, so the added escape is not itself doubled.
        return input.replace("\\", "\\\\").replace("<", "\\<");
    }
}
