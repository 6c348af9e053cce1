/*
 * Registers itself for join and quit. On join it reads data/players/<uuid>.yml, if the file
 * exists, into the player's session: channel, theme, both spy toggles and the ignore list. On quit
 * it writes the session back through save and then drops the session. save is public, so it can
 * also be called while the player is online.
 */
package dev.dorvirex.chat.player;

import dev.dorvirex.chat.DorvirexChatPlugin;
import dev.dorvirex.chat.bootstrap.PluginService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Keeps each player's channel, theme, spy toggles and ignores in data/players/<uuid>.yml, loaded
 * on join and saved on quit, so they survive a rejoin.
 */
public final class PlayerDataService implements PluginService, Listener {
    private final DorvirexChatPlugin plugin;
    private final PlayerSessionManager sessions;

    public PlayerDataService(DorvirexChatPlugin plugin, PlayerSessionManager sessions) {
        this.plugin = plugin;
        this.sessions = sessions;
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
    public void onJoin(PlayerJoinEvent event) {
        File file = file(event.getPlayer().getUniqueId());
        // With no file, as on a first join, the session keeps its defaults.
        if (!file.isFile()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        PlayerSession session = sessions.session(event.getPlayer());
        // A missing key keeps the session's current channel, "global" for a new session.
        session.setChannel(yaml.getString("channel", session.channel()));
        // Defaults to null, which PlayerSession treats as "no theme picked".
        session.setThemeOverride(yaml.getString("theme", null));
        session.setSocialSpy(yaml.getBoolean("social-spy", false));
        session.setCommandSpy(yaml.getBoolean("command-spy", false));
        for (String ignored : yaml.getStringList("ignored")) {
            UUID id = UUID.fromString(ignored);
            // toggleIgnore would remove an id that is already present, so the check makes loading
            // only ever add.
            if (!session.ignored(id)) session.toggleIgnore(id);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Saving must come before remove: sessions.session would otherwise create a fresh session,
        // and its defaults would be written over the stored data.
        save(event.getPlayer());
        sessions.remove(event.getPlayer().getUniqueId());
    }

    public void save(Player player) {
        PlayerSession session = sessions.session(player);
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("channel", session.channel());
        // Setting null removes the key in Bukkit's YAML, so a player with no theme gets no theme
        // line, and onJoin reads null back.
        yaml.set("theme", session.themeOverride());
        yaml.set("social-spy", session.socialSpy());
        yaml.set("command-spy", session.commandSpy());
        List<String> ignored = new ArrayList<>();
        for (UUID id : session.ignoredPlayers()) ignored.add(id.toString());
        yaml.set("ignored", ignored);
        try {
            yaml.save(file(player.getUniqueId()));
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not save player data of " + player.getName(), exception);
        }
    }

    private File file(UUID player) {
        return new File(plugin.getDataFolder(), "data/players/" + player + ".yml");
    }
}
